/*
 * Reads an HL7 v2.5.1 ORU^R01 result message with HAPI and exposes its patient, order,
 * observation, comment and provider fields as plain strings through the MessageHandler methods.
 * init must run first: it parses the body into the shared msg field and builds the terser that
 * getPdfFromObx55 reads. The accessors then walk msg by order index i, observation index j and
 * comment index k. Most of them catch any exception and return an empty string, zero or whatever
 * partial result they had built, so a missing segment yields a blank value rather than an error.
 * Timestamps pass through formatDateTime, which shapes the output to the precision of the HL7
 * value.
 */
package parser;

import ca.ralvivio.readhl7.DateUtils;
import ca.ralvivio.readhl7.Doit;
import ca.ralvivio.readhl7.MessageHandler;
import ca.ralvivio.readhl7.UtilDateUtilities;
import ca.ralvivio.readhl7.tools.JoinList;
import ca.ralvivio.readhl7.tools.Utils;
import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.v251.datatype.EI;
import ca.uhn.hl7v2.model.v251.datatype.IS;
import ca.uhn.hl7v2.model.v251.datatype.XCN;
import ca.uhn.hl7v2.model.v251.group.ORU_R01_ORDER_OBSERVATION;
import ca.uhn.hl7v2.model.v251.message.ORU_R01;
import ca.uhn.hl7v2.parser.CanonicalModelClassFactory;
import ca.uhn.hl7v2.parser.PipeParser;
import ca.uhn.hl7v2.util.Terser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;
import org.ga.log.ro.SimpleLogger;

public class ORU_R01v251Handler implements MessageHandler {
	private final boolean isTest = false;

	/**
	 * Stays null until init succeeds; getOBRCount, getSex and getSpecimenName have no catch, so
	 * they throw if called before init.
	 */
	ORU_R01 msg = null;
	/**
	 * Built over msg in init and read only by getPdfFromObx55, which fetches a value by terser
	 * path.
	 */
	private Terser terser;

	protected final static SimpleLogger logger = new SimpleLogger(ORU_R01v251Handler.class);

	static {
		// Runs once when the class loads, so every instance shares the level from Doit.LOG_LEVEL.
		logger.setDebugLevel(Doit.LOG_LEVEL);
	}

	

	@Override
	public void init(String hl7Body) throws HL7Exception {
		
		HapiContext context = new DefaultHapiContext();
		// The 2.5.1 canonical factory makes the parser build v2.5.1 model classes, which the casts
		// to the v2.5.1 ORU_R01 below rely on; a message of another type fails the cast with
		// ClassCastException.
		CanonicalModelClassFactory mcf = new CanonicalModelClassFactory("2.5.1");
		context.setModelClassFactory(mcf);

		// A Parser
		PipeParser pp = new PipeParser(mcf);

		try {
			// A body with no \r\n anywhere has every \n expanded to \r\n before parsing; a body
			// holding at least one \r\n pair is passed unchanged, whatever its other line ends
			// are.
			if(hl7Body.indexOf("\r\n")==-1)
				msg = (ORU_R01)pp.parse(hl7Body.replaceAll("\n", "\r\n"));
			else
				msg = (ORU_R01)pp.parse(hl7Body);
		
		
			// Validation is switched off and the body is parsed a second time, and msg keeps this
			// second result; an exception from the first parse leaves init before reaching here.
			pp.getParserConfiguration().setValidating(false);
			if(hl7Body.indexOf("\r\n")==-1)
				msg =  (ORU_R01)pp.parse(hl7Body.replaceAll("\n", "\r\n"));
			else
				msg =  (ORU_R01)pp.parse(hl7Body);
		
			terser = new Terser(msg);
		} finally {
			try {
				// The context is closed in finally whether parsing succeeds or throws; a close
				// failure is only printed, so it never replaces a parse exception.
				context.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public String getMsgType() {
		return "ORU_R01";
	}

	public String getMsgDate() {
		String date = null;
		String obrDate;
		try {
			// First pass: the first order whose results-status-change time (OBR-22) formats to a
			// non-empty date wins, and the loop stops there.
			int max = msg.getPATIENT_RESULT().getORDER_OBSERVATIONReps();
			for (int i = 0; i < max; i++) {
				obrDate = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getResultsRptStatusChngDateTime().getTime().getValue();
				if(StringUtils.isNotEmpty(obrDate)) {
					date = formatDateTime(obrDate);
					if(StringUtils.isNotEmpty(date))
						break;
				}
			}

			
			// Second pass, reached only if no OBR-22 formatted: the first order whose observation
			// time (OBR-7) formats is used instead.
			if (StringUtils.isEmpty(date)) {
				for (int i = 0; i < max; i++) {
					obrDate = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getObservationDateTime().getTime().getValue();
					if(StringUtils.isNotEmpty(obrDate)) {
						date = formatDateTime(obrDate);
						if(StringUtils.isNotEmpty(date))
							break;
					}
				}

			}

			// Just uses the current date in default just so we don't return an empty string.
			if(StringUtils.isEmpty(date))
				date = DateUtils.getDateTime(); 


		} catch (Exception e) {
			// Any exception, including formatDateTime throwing on an over-long timestamp, returns
			// an empty string rather than the current-time fallback above.
			logger.error("Could not retrieve message date : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));

			return "";
		}
		return date;
	}





	public String getMsgPriority() {
		return "";
	}

	public int getOBRCount() {
		// No catch here: this throws if init has not set msg.
		return msg.getPATIENT_RESULT().getORDER_OBSERVATIONReps();
	}

	public int getOBXCount(int i) {
		try {
			// Any exception, such as a bad index i, gives 0.
			return msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATIONReps();
		} catch (Exception e) {
			return 0;
		}
	}

	public String getOBRName(int i) {
		try {
			// Reads the text component of OBR-4 for order i.
			return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getUniversalServiceIdentifier().getText().getValue());
		} catch (Exception e) {
			return "";
		}
	}

	public String getTimeStamp(int i, int j) {
		try {
			String status = "";
			try {
				// The status read has its own try, so a failure here leaves status empty and the
				// method still returns the OBR-7 time.
				status = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationResultStatus().getValue());
			}catch(Exception e) {
			}
			if (status.equalsIgnoreCase("I"))
				return "";
			return formatDateTime(getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getObr7_ObservationDateTime().getTime().getValue()));
		} catch (Exception e) {
			return "";
		}
	}

	public boolean isOBXAbnormal(int i, int j) {
		try {
			String flag = getOBXAbnormalFlag(i, j);
			// Tests the space-joined flag text: "A" counts only as an exact match, while anything
			// starting with H or L counts, so "HH" and "LL" are true, "N" is false, and "N H" is
			// false because only its start is checked.
			if (flag.equals("A") || flag.startsWith("H") || flag.startsWith("L"))
				return true;
			else
				return false;
		} catch (Exception e) {
			return false;
		}
	}

	public String getOBXAbnormalFlag(int i, int j) {
		try {
			IS[] af = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getAbnormalFlags();
			StringBuilder sb = new StringBuilder();
			// Repetitions are joined with single spaces, and the trim below drops the trailing
			// one.
			for (IS is : af)
				sb.append(is.getValue()).append(" ");
			return getString(sb.toString().trim());
		} catch (Exception e) {
			return "";
		}
	}

	public String getObservationHeader(int i, int j) {
		try {
			// Reads OBR-24 of order i; j is not used, so every observation in an order shares one
			// header.
			return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getDiagnosticServSectID().getValue());
		} catch (Exception e) {
			return "";
		}
	}

	public String getOBXIdentifier(int i, int j) {
		// Reads the identifier component of OBX-3.
		try {
			return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationIdentifier().getIdentifier().getValue());
		} catch (Exception e) {
			return "";
		}
	}

	public String getOBXValueType(int i, int j) {
		try {
			// Reads OBX-2 for observation j of order i.
			return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getValueType().getValue());
		} catch (Exception e) {
			return "";
		}
	}
	
	public String getOBXName(int i, int j) {
		try {
			// Reads the text component of OBX-3.
			return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationIdentifier().getText().getValue());
		} catch (Exception e) {
			return "";
		}
	}

	public String getOBXResult(int i, int j) {
		String result = "";
		try {			
			StringBuilder sb = new StringBuilder();
			// m is the number of OBX-5 repetitions; each one yields at most one output line.
			int m = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationValue().length;
			for (int k = 0; k < m; k++) {
				// Terser.get(segment, field, repetition, component, subcomponent) reads component
				// 1 and then component 2 of repetition k.
				String s = Terser.get(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX(), 5, k, 1, 1);
				String ss = Terser.get(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX(), 5, k, 2, 1);
				if (ss != null) {
					// Component 2 replaces component 1 when component 1 is null or holds only
					// capital letters, digits and the characters + # > < , (empty also matches);
					// otherwise the two are joined with a space. So "POS^Positive" gives
					// "Positive" and "see^note" gives "see note".
					if (s == null || s.matches("[+#><A-Z0-9,]*"))
						s = ss;
					else
						s = s + " " + ss;
				}
				// A repetition whose components are both null adds no line; the others are joined
				// with \n.
				if(s!=null)
					sb.append(sb.length() == 0 ? s : "\n" + s);
			}
			result = sb.toString();
			return result;
		} catch (Exception e) {
			return "";

		}

	}

	public String getOBXReferenceRange(int i, int j) {
		try {
			// Reads OBX-7 as a whole value.
			return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getReferencesRange().getValue());
		} catch (Exception e) {
			return "";
		}
	}

	public String getOBXUnits(int i, int j) {
		// Reads the identifier component of OBX-6.
		try {
			return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getUnits().getIdentifier().getValue());
		} catch (Exception e) {
			return "";
		}
	}

	public String getOBXResultStatus(int i, int j) {
		String status = "";
		try {
			status = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationResultStatus().getValue());
			// Maps I, F and C to display text, ignoring case; any other code, such as P, is
			// returned as read. getOBXFinalResultCount relies on the exact text "Final" produced
			// here.
			if (status.equalsIgnoreCase("I"))
				status = "Attente";
			else if (status.equalsIgnoreCase("F"))
				status = "Final";
			else if (status.equalsIgnoreCase("C"))
				status = "Comm.";
			return status;
		} catch (Exception e) {
			// On error, status keeps whatever was assigned before the exception, which is an empty
			// string if the read itself failed.
			logger.error("Error retrieving obx result status : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
			return status;
		}
	}

	public int getOBXFinalResultCount() {
		int obrCount = getOBRCount();
		int count = 0;
		for (int i = 0; i < obrCount; i++) {
			int obxCount = getOBXCount(i);
			for (int j = 0; j < obxCount; j++) {
				if (getOBXResultStatus(i, j).equals("Final")) {
					count++;
				}
			}
		}
		return count;
	}

	public List<String> getHeaders() {
		List<String> headers = new ArrayList<String>();
		try {
			// Collects each order's OBR-24 section once, in first-seen order; an empty section is
			// kept too, once.
			for (int i = 0; i < msg.getPATIENT_RESULT().getORDER_OBSERVATIONReps(); i++) {
				String currentHeader = getObservationHeader(i, 0);
				if (!headers.contains(currentHeader)) {
					headers.add(currentHeader);
				}
			}
			return headers;
		} catch (Exception e) {
			logger.error("Could not create header list : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
			// A failure returns null rather than an empty list, so callers must check for null.
			return null;
		}
	}

	public int getOBRCommentCount(int i) {
		try {
			// Counts the NTE segments directly under order i; any exception gives 0.
			return msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getNTEReps();
		} catch (Exception e) {
			return 0;
		}
	}

	public String getOBRComment(int i, int j) {
		try {
			// Joins every NTE-3 repetition of comment j with \n, with null values turned into
			// empty strings. Because the separator depends on the builder's length, reps "a",
			// null, "b" give "a\n\nb", while reps null, "b" give "b".
			int m = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getNTE(j).getComment().length;
			StringBuilder sb = new StringBuilder();
			for (int l = 0; l < m; l++) {
				String s = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getNTE(j).getComment(l).getValue());
				sb.append(sb.length() == 0 ? s : "\n" + s);
			}
				
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	public int getOBXCommentCount(int i, int j) {
		int count = 0;
		try {
			count = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getNTEReps();
			// A single NTE whose first NTE-3 value is null is reported as 0 comments; on any error
			// the count read so far is logged and returned.
			if (count == 1) {
				String comment = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getNTE().getComment(0).getValue();
				if (comment == null) {
					count = 0;
				}
			}
		} catch (Exception e) {
			logger.error("Error retrieving obx comment count : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
		}
		return count;
	}

	public String getOBXComment(int i, int j, int k) {	
		try {
			// Joins the NTE-3 repetitions the same way as getOBRComment, but for comment k under
			// observation j.
			int m = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getNTE(k).getComment().length;
			StringBuilder sb = new StringBuilder();
			for (int l = 0; l < m; l++) {
				String s = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getNTE(k).getComment(l).getValue());			
				sb.append(sb.length() == 0 ? s : "\n" + s);
			}
			String result = sb.toString();
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}

	}

	public String getPatientName() {
		return getFirstName() + " " + getLastName();
	}

	public String getFirstName() {
		String name = null;
		try {
			// Reads the given name from the first PID-5 repetition; unlike most accessors, this
			// returns null rather than an empty string when the value is absent or the read fails.
			name = msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientName(0).getGivenName().getValue();
		} catch (Exception e) {
			e.printStackTrace();

		}
		return name;
	}

	public String getLastName() {
		String name = null;
		try {
			// Reads the surname from the first PID-5 repetition, returning null when it is absent
			// or on failure, as getFirstName does.
			name = msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientName(0).getFamilyName().getSurname().getValue();

		} catch (Exception e) {
			e.printStackTrace();
		}
		return name;

	}

	public String getDOB() {
		try {
			// Reads PID-7; an 8-digit birth date such as "19800304" comes back as "1980-03-04".
			return formatDateTime(getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getDateTimeOfBirth().getTime().getValue()));
		} catch (Exception e) {
			return "";
		}

	}

	public String getAge() {
		String age = "N/A";
		DateFormat formatter;
		Date date;

		String dob = getDOB();

		try {
			formatter = new SimpleDateFormat("yyyy-MM-dd");
			// Parses the yyyy-MM-dd date from getDOB. An empty DOB makes parse throw
			// ParseException, which is logged, and the age stays "N/A".
			date = formatter.parse(dob);
			String serviceD = getServiceDate();
			Date serviceDate = null;
			if (serviceD != null) {
				serviceDate = UtilDateUtilities.StringToDate(serviceD);

				// try using a format which is not dependent upon a locale specific string
				if (serviceDate == null) {
					// The service date from ORC-9 is tried a second time with a fixed pattern when
					// the first conversion returns null.
					serviceDate = UtilDateUtilities.getDateFromString(serviceD, "yyyy-MM-dd");
				}
			}

			age = UtilDateUtilities.calcAgeAtDate(date, serviceDate);

		} catch (ParseException e) {
			logger.error("Could not get age : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
		}
		return age;
	}

	public String getSex() {
		// Reads PID-8 with no catch, so this throws if msg is null.
		return getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getAdministrativeSex().getValue());

	}

	public String getHealthNum() {
		try {
			String nam = null;int i; String id;
			// Checks up to four PID-3 repetitions and stops at the first whose type code is null.
			// A repetition matches when its type code or its assigning-authority namespace is
			// RAMQNUMBER or CANQC; for example, reps of type MR, then of type JHN with authority
			// CANQC, return the second rep's ID number.
			for(i=0;i<4;i++) {
				 if((id =msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierList(i).getIdentifierTypeCode().getValue())!=null) {
					 if("RAMQNUMBER".equals(id) || "CANQC".equals(id) ) {
						 nam = msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierList(i).getIDNumber().getValue();
						 break;
					 }
					 id = msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierList(i).getAssigningAuthority().getHd1_NamespaceID().getValue();
					 if("RAMQNUMBER".equals(id) || "CANQC".equals(id) ) {
						 nam = msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierList(i).getIDNumber().getValue();
						 break;
					 } 
				 }else
					 break;
			}
			if(nam!=null)
				return nam;
			
			// Then checks up to four PID-4 repetitions, this time by type code only.
			for(i=0;i<4;i++) {
				 if((id =msg.getPATIENT_RESULT().getPATIENT().getPID().getAlternatePatientIDPID(i).getIdentifierTypeCode().getValue())!=null) {
					 if("RAMQNUMBER".equals(id) || "CANQC".equals(id) ) {
						 nam = msg.getPATIENT_RESULT().getPATIENT().getPID().getAlternatePatientIDPID(i).getIDNumber().getValue();
						 break;
					 } 
				 }else
					 break;
			}
			if(nam!=null)
				return nam;

			// With no match, the first PID-4 ID number is returned; any exception during the
			// searches falls back to the PID-2 ID number.
			return getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getAlternatePatientIDPID()[0].getIDNumber().getValue());
		} catch (Exception e) {
			try {
				return getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientID().getIDNumber().getValue());
			} catch (Exception e1) {
				logger.error("Exception finding health number : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
				return "";
			}
		}
	}

	public String getFileNum() {
		try {
			String no = null;
			String nam = getHealthNum();
			List<String> lst = new ArrayList<String>();
			// Gathers every non-empty ID number from PID-3 and then PID-4, skipping the one equal
			// to the health number. Values repeated across the two lists are all kept, and the
			// list goes to JoinList with a ", " separator.
			for(int i=0, len = msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierList().length;i<len;i++) 
				if(StringUtils.isNotEmpty(no=msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierList(i).getIDNumber().getValue())&&!no.equals(nam))
					lst.add(no);
			for(int i=0, len = msg.getPATIENT_RESULT().getPATIENT().getPID().getAlternatePatientIDPID().length;i<len;i++) 
				if(StringUtils.isNotEmpty(no=msg.getPATIENT_RESULT().getPATIENT().getPID().getAlternatePatientIDPID(i).getIDNumber().getValue())&&!no.equals(nam))
					lst.add(no);
			if(lst.isEmpty())
			  return "";
			return (new JoinList(", ", lst)).toString();
			} catch (Exception e) {
					try {
					return getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientID().getIDNumber().getValue());
				} catch (Exception e1) {
					logger.error("Exception finding health number : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
					return "";
				}
			}
		}
	

	public String getHomePhone() {
		String phone = "";
		try {
			// Takes up to five PID-13 repetitions and stops at the first one with an empty number,
			// so reps "5551234", "", "5559999" give only "5551234"; the numbers taken are joined
			// with ", ".
			for (int i = 0; i < 5 && !(getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getPhoneNumberHome(i).getTelephoneNumber().getValue()).equals("")); i++) {
				if (i == 0)
					phone = getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getPhoneNumberHome(i).getTelephoneNumber().getValue());
				else
					phone += ", " + getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getPhoneNumberHome(i).getTelephoneNumber().getValue());
			}
			return phone;
		} catch (Exception e) {
			logger.error("Could not return phone number : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
			return "";
		}
	}

	public String getWorkPhone() {
		String phone = "";
		try {
			// Same as getHomePhone, but over the PID-14 repetitions.
			for (int i = 0; i < 5 && !(getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getPhoneNumberBusiness(i).getTelephoneNumber().getValue()).equals("")); i++) {
				if (i == 0)
					phone = getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getPhoneNumberBusiness(i).getTelephoneNumber().getValue());
				else
					phone += ", " + getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getPhoneNumberBusiness(i).getTelephoneNumber().getValue());
			}
			return phone;
		} catch (Exception e) {
			logger.error("Could not return phone number : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
			return "";
		}
	}

	public String getPatientLocation() {

		String loc = "";
		try {
			// Uses the facility namespace of ORC-13 in the first order; when it is empty, or when
			// the ORC path throws, the MSH-4 namespace is used instead.
			loc = msg.getPATIENT_RESULT().getORDER_OBSERVATION().getORC().getOrc13_EntererSLocation().getFacility().getNamespaceID().getValue();
			if (StringUtils.isEmpty(loc))
				loc = getString(msg.getMSH().getSendingFacility().getNamespaceID().getValue());
		} catch (Exception e) {
			loc = getString(msg.getMSH().getSendingFacility().getNamespaceID().getValue());
		}
		return loc;
	}

	public String getServiceDate() {
		try {
			// Formats ORC-9 of the first order; any exception gives an empty string.
			return formatDateTime(getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getORC().getDateTimeOfTransaction().getTime().getValue()));
		} catch (Exception e) {
			return "";
		}
	}

	public String getOrderStatus() {	

		try {
			// Starts at F and scans OBR-25 of each order: the first C makes the result C, and the
			// first value other than F or X (empty included) makes it P; the scan stops at either.
			// So F, X, F gives "F", and F, "", C gives "P" because the empty value comes first.
			String status = "F";
			String s;
			int obrCount = msg.getPATIENT_RESULT().getORDER_OBSERVATIONReps();
			for (int i = 0; i < obrCount; i++) {
				s = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getResultStatus().getValue());
				if (s.equals("C")) {
					status = "C";
					break;
				} else if (!s.equals("F") && !s.equals("X")) {
					status = "P";
					break;
				}
			}
			return status;
		} catch (Exception e) {
			logger.error("Exception retrieving order status : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
			return "";
		}
	}

	public String getClientRef() {
		String docNum = "";

		try {
			// Collects the ID numbers of up to five OBR-16 providers in the first order, stopping
			// at the first empty one, joined with ", ".
			for (int i = 0; i < 5 && !(getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(i).getIDNumber().getValue()).equals("")); i++) {
				if (i == 0)
					docNum = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(i).getIDNumber().getValue());
				else
					docNum += ", " + getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(i).getIDNumber().getValue());
			}
			return docNum;
		} catch (Exception e) {
			logger.error("Could not return doctor id numbers : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
			return "";
		}
	}

	public String getAccessionNum() {

		String accessionNum = "";
		try {
			// Starts from ORC-2 and appends ORC-3 only when ORC-3 is non-empty and differs. So
			// "P1" and "F1" give "P1, F1", "" and "F1" give "F1", and "P1" and "P1" give "P1".
			accessionNum = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getORC().getPlacerOrderNumber().getEntityIdentifier().getValue());
			String fillOrder = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getORC().getFillerOrderNumber().getEntityIdentifier().getValue());
			if (StringUtils.isNotEmpty(fillOrder) && !accessionNum.equals(fillOrder)) {	
				String comma = StringUtils.isNotEmpty(accessionNum) && StringUtils.isNotEmpty(fillOrder)?", ":"";	
				accessionNum += comma + fillOrder;
			}
			return accessionNum;
			
		} catch (Exception e) {
			logger.error("Could not return accession number : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
			return "";
		}
	}

	public String getDocName() {
		String docName = "";
		String temp;

		try {
			// get name from OBR
			if ( msg != null && msg.getPATIENT_RESULT() != null && msg.getPATIENT_RESULT().getORDER_OBSERVATION() != null && msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR() != null) {
				// Takes up to ten OBR-16 names of the first order and stops at the first that
				// builds to an empty string. A name that already appears anywhere in the text so
				// far, even as part of a longer name, is skipped.
				for (int i = 0; i < 10 && msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(i) != null && !"".equals(getFullDocName(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(i))); i++) {
					temp = getFullDocName(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(i));
					if (temp != null) {
						if (i == 0)
							docName = temp;
						else if (docName.indexOf(temp) == -1)
							docName += ", " + temp;
					}
				}
			}
					
			return docName;
		} catch (Exception e) {
			logger.error("Could not return doctor names : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
			return docName;
		}
	}

	/**
	 * 
	 * @return : returns all the names of the cc doctors.
	 */
	public String getCCDocs() {
		String docName = "";
		String temp;

		try {
			// Same pattern over OBR-28 of order 0; a failure mid-loop returns the names gathered
			// so far.
			for (int i = 0; i < 10 && !"".equals(getFullDocName(msg.getPATIENT_RESULT().getORDER_OBSERVATION(0).getOBR().getResultCopiesTo(i))); i++) {
				temp = getFullDocName(msg.getPATIENT_RESULT().getORDER_OBSERVATION(0).getOBR().getResultCopiesTo(i));
				if (temp != null)
					if (i == 0)
						docName = temp;
					else if (docName.indexOf(temp) == -1)
						docName += ", " + temp;
			}
			return docName;
		} catch (Exception e) {
			logger.error("Could not return cc'ed doctors : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
			return docName;
		}
	}

	/**
	 * 
	 * @return : returns the id numbers of the doctor ordering the lab and of the cc'ed doctors
	 */
	public ArrayList<String> getDocNums() {
		ArrayList<String> docNums = new ArrayList<String>();
		String id;
		String providerId;

		try {
			// The first OBR-16 ID is added first, whatever value it holds. Then up to ten OBR-28
			// IDs are added, stopping at the first null and skipping any already in the list; an
			// exception keeps what was added.
			providerId = msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(0).getIDNumber().getValue();
			docNums.add(providerId);
			for (int i = 0; i < 10 && (id = msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getResultCopiesTo(i).getIDNumber().getValue()) != null; i++) {
				if (!docNums.contains(id))
					docNums.add(id);
			}

		} catch (Exception e) {
			logger.error("Could not return doctor nums : " + e.getMessage() + (e.getCause() != null ? e.getCause().getMessage() : ""));
		}
		return docNums;
	}

	public String audit() {
		return "";
	}

	/**
	 * Joins given name, further given names, surname, suffix and degree with single spaces,
	 * skipping null parts; for example, "Ann", null, "Lee", null, "MD" gives "Ann Lee MD".
	 */
	private String getFullDocName(XCN docSeg) {
		String docName = "";

		if (docSeg.getGivenName().getValue() != null)
			if ("".equals(docName))
				docName = docSeg.getGivenName().getValue();
			else
				docName += " " + docSeg.getGivenName().getValue();

		if (docSeg.getSecondAndFurtherGivenNamesOrInitialsThereof().getValue() != null)
			if ("".equals(docName))
				docName = docSeg.getSecondAndFurtherGivenNamesOrInitialsThereof().getValue();
			else
				docName += " " + docSeg.getSecondAndFurtherGivenNamesOrInitialsThereof().getValue();
		if (docSeg.getFamilyName().getSurname().getValue() != null)
			if ("".equals(docName))
				docName = docSeg.getFamilyName().getSurname().getValue();
			else
				docName += " " + docSeg.getFamilyName().getSurname().getValue();
		if (docSeg.getSuffixEgJRorIII().getValue() != null)
			if ("".equals(docName))
				docName = docSeg.getSuffixEgJRorIII().getValue();
			else
				docName += " " + docSeg.getSuffixEgJRorIII().getValue();
		if (docSeg.getDegreeEgMD().getValue() != null)
			if ("".equals(docName))
				docName = docSeg.getDegreeEgMD().getValue();
			else
				docName += " " + docSeg.getDegreeEgMD().getValue();

		return docName;
	}

	/**
	 * Fits the pattern to the input length. For example, "20230115" (8 chars) gives "yyyyMMdd",
	 * whose last letter 'd' cuts the output to "yyyy-MM-dd". "202301150830" (12 chars) ends in 'm'
	 * and gives "yyyy-MM-dd HH:mm". Fractional seconds and a zone offset are dropped first. Input
	 * still longer than 14 characters, or an empty one, makes substring or charAt throw, so every
	 * caller must catch.
	 */
	private String formatDateTime(String plain) {

		// Splitting on '.', '+' or '-' and keeping the head drops fractional seconds and any zone
		// offset, so "20230115083000.123-0500" becomes "20230115083000".
		plain = plain.split("[.+-]")[0];
		String dateFormat = "yyyyMMddHHmmss";// YYYY [MM [DD [HH [MM [SS]]]]]
		dateFormat = dateFormat.substring(0, plain.length());
		String stringFormat = "yyyy-MM-dd HH:mm:ss";
		// The last letter of the input pattern is looked up in the output pattern. For
		// "2023011508" it is 'H', giving "yyyy-MM-dd HH"; for six digits it is 'M', giving
		// "yyyy-MM". Upper-case M and lower-case m find different positions.
		stringFormat = stringFormat.substring(0, stringFormat.lastIndexOf(dateFormat.charAt(dateFormat.length() - 1)) + 1);

		Date date = UtilDateUtilities.StringToDate(plain, dateFormat);
		return UtilDateUtilities.DateToString(date, stringFormat);
	}

	/**
	 * Turns null into "" and trims, so callers can compare with equals without null checks.
	 */
	private String getString(String retrieve) {
		if (retrieve != null) {
			retrieve.replaceAll("^", " ");
			return retrieve.trim();
		}
		else

			return "";
	}

	public String getPrelDate() {
		try {
			List<String> lst = new ArrayList<String>();
			String s;
			// Gathers the encoded OBR-7 and ORC-9 of every order and sorts them as text. For
			// same-format timestamps this puts the earliest first, and a shorter prefix such as
			// "20230115" sorts before "202301150830".
			List<ORU_R01_ORDER_OBSERVATION> orderObserv = msg.getPATIENT_RESULT().getORDER_OBSERVATIONAll(); 
			for (ORU_R01_ORDER_OBSERVATION ord: orderObserv) {
				s = getString(ord.getOBR().getObr7_ObservationDateTime().encode());
				if(StringUtils.isNotEmpty(s)) lst.add(s);
				s = getString(ord.getORC().getOrc9_DateTimeOfTransaction().encode());
				if(StringUtils.isNotEmpty(s)) lst.add(s);
			}
			Collections.sort(lst);
			// With no timestamps at all, get(0) throws and the method returns an empty string.
			return formatDateTime(lst.get(0));
		} catch (Exception e) {
			logger.errorException(new Exception("Could not retrieve message date", e));

			return "";
		}
	}

	public String getOBRSpecimen(int i) {
		try {
			// Reads the collection method, source text and body-site text from OBR-15 and joins
			// them with " - ".
			String collMethod = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getObr15_SpecimenSource().getSpecimenCollectionMethod().getValue());
			String source = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getObr15_SpecimenSource().getSpecimenSourceNameOrCode().getCwe2_Text().getValue());
			String site = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getObr15_SpecimenSource().getSps4_BodySite().getCwe2_Text().getValue());
			String spec = (new JoinList(" - ", source, site, collMethod)).toString().trim();
			// The trimmed joined text is compared, ignoring case, with "whole blood" and "urine";
			// a match returns an empty string.
			if (spec.toLowerCase().equals("whole blood") || spec.toLowerCase().equals("urine"))
				return "";
			return spec;
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getOBXLoincIdentifier(int i, int j) {
		return null;
	}

	@Override
	public String getOBXEquipment(int i, int j) {
		String s = "";
		try {
			EI[] equipmentInstanceIdentifier = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getEquipmentInstanceIdentifier();
			// only the first entity ID is used
			if(equipmentInstanceIdentifier!= null && equipmentInstanceIdentifier.length > 0) {
				// Prefers the namespace ID of the first OBX-18 repetition; when that is blank, the
				// entity identifier is used instead.
				s = equipmentInstanceIdentifier[0].getEi2_NamespaceID().getValue();
				s = StringUtils.isBlank(s)? equipmentInstanceIdentifier[0].getEntityIdentifier().getValue():s;
			}
			
			return s;
		} catch (Exception e) {
			logger.errorException(new Exception("Error retrieving obx result status", e));
			return s;
		}
	}
	
	public String getOBXUserCheck(int i, int j) {
		try {
			// Reads OBX-13; blank text, or text shorter than four characters, returns an empty
			// string.
			String userAccCheck = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getUserDefinedAccessChecks().getValue();
					
			if(StringUtils.isBlank(userAccCheck) || userAccCheck.length() < 4)
				return "";
			// Text longer than 80 characters is wrapped by WordUtils at width 70 before the HTML
			// character replacement.
			if(userAccCheck.length() > 80)
				userAccCheck = WordUtils.wrap(userAccCheck, 70);
			
			return Utils.replaceCharToHtmlChar(userAccCheck);
		} catch (Exception e) {
			return "";
		}
	}

	@Override
	public String getSpecimenName(int j) {
		
			// Reads the text of SPM-7 in the first order's first specimen; j is not used, and
			// there is no catch.
			return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getSPECIMEN().getSPM().getSpm7_SpecimenCollectionMethod().getCwe2_Text().getValue());
	}

	@Override
	public String[] getDspLines() {
		
		String[] lines = null;
		try {
			// The encoded message ends segments with \r, which BufferedReader.readLine treats as a
			// line end, so each segment is read as one line.
			String s = msg.getMessage().encode();
			int l=0;
			 BufferedReader br = null;
			StringReader reader = new StringReader(s);
			br = new BufferedReader(reader);
			String ln; String dsp;
			List<String> lst = new ArrayList<String>();
			 while ((ln = br.readLine()) != null) { 
				 if(ln.startsWith("DSP")) {
					 l++;
					 dsp = "DSP|"+l+"||";
					 // Strips "DSP|<n>||", where n counts DSP lines seen so far, so DSP-1 must run
					 // 1, 2, 3 in order. The prefix is 7 characters up to the ninth line and 8
					 // from the tenth. Each pair of spaces becomes one "&nbsp;".
					 lst.add(ln.substring(dsp.length()).replaceAll("(  )", "&nbsp;"));
				 }
			 }
			 // No DSP segments gives an empty array; an exception leaves lines null, and null is
			 // returned.
			 lines = lst.toArray(new String[0]);
			 
		} catch (Exception e) {
			logger.errorException(new Exception("Could not return dsp lines", e));

			
		}
		return lines;
	}

	@Override
	public String getPdfFromObx55(int j) {
		String s = "";
		try {
			// The terser path finds the j-th SPECIMEN group and reads component 5 of its OBX-5;
			// any exception returns an empty string.
			String t = "/.SPECIMEN("+j+")/OBX-5-5";
			s = terser.get(t);
		  
		} catch (Exception e) {
			
		}
		return s;
	}

	@Override
	public String getPerformingOrganisation(int i, int j) {
		return null;
	}


}
