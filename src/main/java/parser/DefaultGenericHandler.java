package parser;

import ca.ralvivio.readhl7.ChainnedMessageAdapter;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

/**
 * Handler for any message that message_config.xml does not name: init parses the text whatever
 * its version and structure, and every getter reads the message's own segments.
 */
public class DefaultGenericHandler extends ChainnedMessageAdapter<Message> {

	public DefaultGenericHandler() {
		super(null);
	}

	@Override
	public String getMessageStructureType() {
		return hl7Message.getName();
	}

	@Override
	public Segment getMsh() {
		return firstSegment("MSH");
	}

	@Override
	public Segment getPid() {
		return firstSegment("PID");
	}
}
