/*
 * Declares the read-only view the converter uses on one HL7 lab message: init takes the raw
 * message text, then getters expose patient details, message header data, and order (OBR) and
 * observation (OBX) fields addressed by index. Per-order and per-observation counts let callers
 * loop over OBR indices and, within each, OBX indices.
 */
package ca.ralvivio.readhl7;

import ca.uhn.hl7v2.HL7Exception;

import java.util.ArrayList;
import java.util.List;

public interface MessageHandler {

    /**
     * A parse failure surfaces as HL7Exception to the caller of init.
     */
    void init(String msg) throws HL7Exception;

    String getMsgType();

    String getMsgDate();

    String getPrelDate();

    String getMsgPriority();

    int getOBRCount();

    /**
     * OBX indices are counted per OBR, so obxIndex is only meaningful together with its obrIndex.
     */
    int getOBXCount(int obrIndex);

    String getOBRName(int obrIndex);

    String getOBRSpecimen(int obrIndex);

    String getTimeStamp(int obrIndex, int obxIndex);

    boolean isOBXAbnormal(int obrIndex, int obxIndex);

    String getOBXAbnormalFlag(int obrIndex, int obxIndex);

    String getObservationHeader(int obrIndex, int obxIndex);

    String getOBXIdentifier(int obrIndex, int obxIndex);

    String getOBXLoincIdentifier(int obrIndex, int obxIndex);

    String getOBXValueType(int obrIndex, int obxIndex);

    String getOBXName(int obrIndex, int obxIndex);

    String getOBXResult(int obrIndex, int obxIndex);

    String getOBXReferenceRange(int obrIndex, int obxIndex);
    
    String getOBXUnits(int obrIndex, int obxIndex);

    String getOBXResultStatus(int obrIndex, int obxIndex);

    String getOBXEquipment(int obrIndex, int obxIndex);

    List<String> getHeaders();

    int getOBRCommentCount(int obrIndex);

    String getOBRComment(int obrIndex, int commentNum);

    int getOBXCommentCount(int obrIndex, int obxIndex);

    String getOBXComment(int obrIndex, int obxIndex, int comIdx);

    String getOBXUserCheck(int obrIndex, int obxIndex);

    String getPatientName();
    
    String getFirstName();

    String getLastName();

    String getDOB();

    String getAge();

    String getSex();

    String getHealthNum();

    String getFileNum();

    String getHomePhone();

    String getWorkPhone();

    String getPatientLocation();

    String getServiceDate();

    String getOrderStatus();

    int getOBXFinalResultCount();

    String getClientRef();

    /**
     * Main keeps only the trimmed text before the first comma of this value.
     */
    String getAccessionNum();

    String getDocName();
    
    String getCCDocs();
    
    ArrayList<String> getDocNums();

    String audit();

    String getSpecimenName(int obrIndex);

    String[] getDspLines();

    String getPdfFromObx55(int obxIndex);

    String getPerformingOrganisation(int obrIndex, int obxIndex);

}
