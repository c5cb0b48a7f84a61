/*
 * Adapts a parsed HAPI v2.4 ORU_R01 message to the shared handler base class. It reads MSH and PID
 * from the message and builds a structure label from the first order observation's notes. Several
 * accessors return null, and getFileNum returns an empty string.
 */
package ca.ralvivio.readhl7;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.v24.group.ORU_R01_ORDER_OBSERVATION;
import ca.uhn.hl7v2.model.v24.message.ORU_R01;
import ca.uhn.hl7v2.model.v24.segment.MSH;
import ca.uhn.hl7v2.model.v24.segment.NTE;
import ca.uhn.hl7v2.model.v24.segment.PID;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ORU_R01v24Handler extends ChainnedMessageAdapter<ORU_R01> {

  private static final Logger logger = Logger.getLogger(ORU_R01v24Handler.class.getName());

  public ORU_R01v24Handler(ORU_R01 hl7Message) {
    super(hl7Message);
  }

  /**
   * Only the first order observation of the first patient result is consulted.
   */
  private ORU_R01_ORDER_OBSERVATION getOrderObservation() throws HL7Exception {
    return hl7Message.getPATIENT_RESULT(0).getORDER_OBSERVATION(0);
  }

  /**
   * The first NTE whose comment type text is non-empty decides the label: a text of "CUMUL" gives
   * "ORU_R01:CUMUL". With no such NTE, or after a logged HL7Exception, the result is null.
   */
  @Override
  public String getMessageStructureType() {
    try {
      final ORU_R01_ORDER_OBSERVATION orderObservation = getOrderObservation();
      for (int i = 0; i < orderObservation.getNTEReps(); i++) {
        final NTE nte = orderObservation.getNTE(i);
        if (nte.getCommentType().getText().getValue() != null && nte.getCommentType().getText().getValue().length() > 0)
          return "ORU_R01:" + nte.getCommentType().getText().getValue();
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
    // Uses the index-free patient result accessor, not the first-result lookup used for notes.
    return hl7Message.getPATIENT_RESULT().getPATIENT().getPID();
  }

  @Override
  public String getFileNum() {
      // Returns an empty string rather than null, unlike the accessors below.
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
