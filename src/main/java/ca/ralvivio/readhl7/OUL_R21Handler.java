/*
 * Adapts a parsed HAPI v2.4 OUL_R21 message to the shared handler base class. It reads MSH and PID
 * from the message and builds a structure label from the order observation's notes. getDocName
 * returns the message version; getFileNum returns an empty string, and the remaining overrides
 * return null.
 */
package ca.ralvivio.readhl7;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.v24.group.OUL_R21_ORDER_OBSERVATION;
import ca.uhn.hl7v2.model.v24.message.OUL_R21;
import ca.uhn.hl7v2.model.v24.segment.MSH;
import ca.uhn.hl7v2.model.v24.segment.NTE;
import ca.uhn.hl7v2.model.v24.segment.PID;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OUL_R21Handler extends ChainnedMessageAdapter<OUL_R21> {
  /**
   * Log records from this class are filed under DataTypeUtils' logger name.
   */
  private static final Logger logger = Logger.getLogger(DataTypeUtils.class.getName());

  public OUL_R21Handler(OUL_R21 hl7Message) {
    super(hl7Message);
  }

  private OUL_R21_ORDER_OBSERVATION getOrderObservation() throws HL7Exception {
    // This message structure holds a single order observation group, so no index is needed.
    return hl7Message.getORDER_OBSERVATION();
  }

  /**
   * The first NTE with a non-empty comment type text gives "OUL_R21:" plus that text; otherwise,
   * or after a logged HL7Exception, the result is null.
   */
  @Override
  public String getMessageStructureType() {
    try {
      final OUL_R21_ORDER_OBSERVATION orderObservation = getOrderObservation();
      for (int i = 0; i < orderObservation.getNTEReps(); i++) {
        final NTE nte = orderObservation.getNTE(i);
        if (nte.getCommentType().getText().getValue() != null && nte.getCommentType().getText().getValue().length() > 0)
          return "OUL_R21:" + nte.getCommentType().getText().getValue();
      }
    } catch (HL7Exception e) {
      logger.log(Level.SEVERE, "Unexpected error", e);
    }
    return null;
  }

  @Override
  public MSH getMsh() {
    return hl7Message.getMSH();
  }

  @Override
  public PID getPid() {
    return hl7Message.getPATIENT().getPID();
  }

  @Override
  public String getDocName() {
    // Returns the HAPI message's version string.
    return hl7Message.getVersion();
  }
  
  @Override
  public String getFileNum() {
    return "";
  }

  @Override
  public String getPrelDate() {
    return null;
  }

  @Override
  public String getOBRSpecimen(final int obrIndex) {
    return null;
  }

  @Override
  public String getOBXEquipment(final int obrIndex, final int obxIndex) {
    return null;
  }

  @Override
  public String getOBXUserCheck(int obrIndex, int obxIndex) {
    return null;
  }

  @Override
  public String getSpecimenName(int obrIndex) {
    return null;
  }

  @Override
  public String[] getDspLines() {
    return null;
  }

  @Override
  public String getPdfFromObx55(int obxIndex) {
    return null;
  }

  @Override
  public String getPerformingOrganisation(int obrIndex, int obxIndex) {
    return null;
  }

  @Override
  public String getOBXLoincIdentifier(int obrIndex, int obxIndex) {
    return null;
  }

}
