/*
 * Reads a pipe-delimited HL7 ORU^R01 result message into HAPI's version 2.6 model and answers the
 * MessageHandler queries about it: patient demographics, ordering and copied providers, dates,
 * order status, and per-order (OBR) and per-observation (OBX) values and comments. init must run
 * first, because it stores the parsed message in msg, which the query methods read. The i and j
 * arguments of the OBR and OBX methods are zero-based repetition indexes of the order-observation
 * group and of the observation within it, bounded by getOBRCount and getOBXCount. Most getters
 * trim values with getString, turn HL7 timestamps into readable text with formatDateTime, and
 * return an empty string instead of throwing when a lookup fails. Some getters build on others:
 * getAge uses getDOB and getServiceDate, getFileNum leaves out the value of getHealthNum, and
 * getOBXFinalResultCount counts the labels produced by getOBXResultStatus.
 */
package parser;

import ca.ralvivio.readhl7.MessageHandler;
import ca.ralvivio.readhl7.UtilDateUtilities;
import ca.ralvivio.readhl7.tools.JoinList;
import ca.ralvivio.readhl7.tools.Utils;
import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.ExtraComponents;
import ca.uhn.hl7v2.model.Type;
import ca.uhn.hl7v2.model.Variable;
import ca.uhn.hl7v2.model.Varies;
import ca.uhn.hl7v2.model.v26.datatype.ED;
import ca.uhn.hl7v2.model.v26.datatype.EI;
import ca.uhn.hl7v2.model.v26.datatype.IS;
import ca.uhn.hl7v2.model.v26.datatype.XAD;
import ca.uhn.hl7v2.model.v26.datatype.XCN;
import ca.uhn.hl7v2.model.v26.datatype.XON;
import ca.uhn.hl7v2.model.v26.datatype.XPN;
import ca.uhn.hl7v2.model.v26.datatype.XTN;
import ca.uhn.hl7v2.model.v26.group.ORU_R01_ORDER_OBSERVATION;
import ca.uhn.hl7v2.model.v26.message.ORU_R01;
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
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.WordUtils;

public class ORU_R01v26Handler implements MessageHandler {

    @SuppressWarnings("unused")
    private final boolean isTest = false;
    /**
     * Parsed message set by init and read by the query methods; it stays null until init has run.
     */
    ORU_R01 msg = null;
    private Terser terser;
    Logger logger = Logger.getLogger(ORU_R01v26Handler.class.getName());

   /**
    * Parses the message body into version 2.6 model classes and keeps it, and a terser over it, in
    * the fields. A body whose structure is not ORU_R01 fails the cast and throws
    * ClassCastException; parse problems surface as HL7Exception to the caller.
    */
   @Override
   public void init(String hl7Body) throws HL7Exception
   {
      // create a context for the model classes
      HapiContext context = new DefaultHapiContext();

      // specify that we want to use the model classes for the HL7 (2.6) version
      CanonicalModelClassFactory mcf = new CanonicalModelClassFactory("2.6");
      // The canonical factory makes the parser build the 2.6 classes for the message instead of
      // classes chosen from its declared version, which is what lets the v26 ORU_R01 cast below
      // apply.
      context.setModelClassFactory(mcf);

      // now you can parse and process messages
      PipeParser p = context.getPipeParser();

      // With validation off, field values that break HL7 data-type rules are still parsed instead
      // of rejected.
      p.getParserConfiguration().setValidating(false);
      msg = (ORU_R01)p.parse(hl7Body);
      terser = new Terser(msg);

      try
      {
         // The parsed message stays usable after the context is closed; a failure while closing is
         // only printed, not rethrown.
         context.close();
      }
      catch (IOException e)
      {
         e.printStackTrace();
      }
   }

   @Override
   public String getMsgType() {
      return "ORU_R01";
   }

   /**
    * Returns the earliest OBR-7 or ORC-9 value across all orders. The raw strings are sorted
    * lexically, which puts HL7 timestamps of the same digit layout in time order, and the first
    * one is formatted. When no order has either field, lst.get(0) throws and the catch logs it and
    * returns "".
    */
   @Override
   public String getPrelDate() {
      try {
         List<String> lst = new ArrayList<String>();
         String s;
         
         List<ORU_R01_ORDER_OBSERVATION> orderObserv = msg.getPATIENT_RESULT().getORDER_OBSERVATIONAll();
         for(ORU_R01_ORDER_OBSERVATION ord : orderObserv) {
           s = getString(ord.getOBR().getObr7_ObservationDateTime().getValue());
           if(StringUtils.isNotEmpty(s)) { lst.add(s); }
           
           s = getString(ord.getORC().getOrc9_DateTimeOfTransaction().getValue());
           if(StringUtils.isNotEmpty(s)) { lst.add(s); }
         }
         
         Collections.sort(lst);
         return formatDateTime(lst.get(0));
      } catch(Exception e) {
         logger.log(Level.SEVERE, "Could not retrieve message date", e);
         return "";
      }
   }

   /**
    * Counterpart of getPrelDate that returns the latest value among MSH-7 and every order's OBR-6,
    * OBR-8 and ORC-15. It takes the last element after the lexical sort; when all are empty the
    * index -1 throws and "" is returned.
    */
   @Override
    public String getMsgDate() {
       try {
          List<String> lst = new ArrayList<String>();
          String s;
          
          s = getString(msg.getMSH().getMsh7_DateTimeOfMessage().getValue());

          if(StringUtils.isNotEmpty(s)) { lst.add(s); }
          
          List<ORU_R01_ORDER_OBSERVATION> orderObserv = msg.getPATIENT_RESULT().getORDER_OBSERVATIONAll();
          for(ORU_R01_ORDER_OBSERVATION ord : orderObserv) {
            s = getString(ord.getOBR().getObr6_RequestedDateTime().getValue());
            if(StringUtils.isNotEmpty(s)) { lst.add(s); }

            s = getString(ord.getOBR().getObr8_ObservationEndDateTime().getValue());
            if(StringUtils.isNotEmpty(s)) { lst.add(s); }

            s = getString(ord.getORC().getOrc15_OrderEffectiveDateTime().getValue());
            if(StringUtils.isNotEmpty(s)) { lst.add(s); }
          }
          
          Collections.sort(lst);
          return formatDateTime(lst.get(lst.size()-1));
       } catch(Exception e) {
          logger.log(Level.SEVERE, "Could not retrieve message date", e);
          return "";
       }
    }

   @Override
    public String getMsgPriority() {
        return "";
    }

    @Override
   public int getOBRCount() {
      // Number of ORDER_OBSERVATION groups, the upper bound for i in the per-order methods; there
      // is no exception handling here.
      return msg.getPATIENT_RESULT().getORDER_OBSERVATIONReps();
    }

    @Override
   public int getOBXCount(int i) {
      try {
         // Any exception yields 0, so loops over the observations of a bad order index run zero
         // times.
         return msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATIONReps();
      } catch (Exception e) { 
         return 0; 
      }
    }

    @Override
    public String getOBRName(int i) {
    	try {
    		// Joins the text of the universal service identifier with the text of the parent
    		// observation identifier (OBR-26), adding a space only when the second is non-empty.
    		// For example "Panel" and "" give "Panel", while "Panel" and "Sub" give "Panel Sub".
    		String obr3=getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getUniversalServiceIdentifier().getText().getValue());
    		String obr26_0=getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getParentResult().getParentObservationIdentifier().getText().getValue());
    		return obr3+(obr26_0.length() == 0 ? "":" " + obr26_0);
    	} catch (Exception e) { 
    		return ""; 
    	}
   }

   @Override
   public String getTimeStamp(int i, int j) {
      try {
         String status = "";
         try {
            status = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationResultStatus().getValue());
         } catch (Exception e2) { }
         
         // OBX-11 "I", in any case, returns no timestamp. A failure reading the status leaves it
         // "", and the date lookup still runs.
         if(status.equalsIgnoreCase("I")) { //segment does not contain a result yet
            return "";
         }
         
         // The variable is reused for the date: the analysis date-time (OBX-19) is preferred, with
         // the observation date-time (OBX-14) as the fallback.
         status = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getDateTimeOfTheAnalysis().getValue());
         if (StringUtils.isEmpty(status)) {
            status = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getDateTimeOfTheObservation().getValue());
         }
         return formatDateTime(status);
      } catch (Exception e) { 
         return ""; 
      }
   }

   @Override
   public boolean isOBXAbnormal(int i, int j) {
      try {
    	  // Only the exact string "A" counts as abnormal. Because getOBXAbnormalFlag joins
    	  // repetitions with spaces, "L A" gives false, and so does the "" returned on a lookup
    	  // failure.
    	  if (!getOBXAbnormalFlag(i, j).equals("A")) { return false; }
    	  else { return true; }
      } catch (Exception e) { 
         return false; 
      }
    }

   @Override
    public String getOBXAbnormalFlag(int i, int j) {
   	 try {
   		// Each OBX-8 repetition contributes the data of its first extra component when the parser
   		// stored one, and otherwise its own value. The pieces are joined with single spaces and
   		// trimmed, so flags "L" and "A" give "L A".
   		IS[] af=msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getAbnormalFlags();
   		StringBuilder sb=new StringBuilder();
   		for (IS is : af) {
   			String data=null;
   			ExtraComponents ec=is.getExtraComponents();
   			if(ec!=null && !ec.isEmpty()) {
   				Variable var=ec.getComponent(0);
   				if(var!=null && !var.isEmpty()) {
   					data=var.getData().toString();
   				}
   			}
   			if(data==null) { sb.append(is.getValue()).append(" "); }
   			else { sb.append(data).append(" ");	}
   		}
   		return getString(sb.toString().trim());
   	 } catch (Exception e) { 
   		 return ""; 
   	 }
   }

   @Override
   public String getOBRSpecimen(int i) {
      try {
    	  String collMethod=getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getObr15_SpecimenSource().getSpecimenCollectionMethod().getValue());

    	  String source=getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getObr15_SpecimenSource().getSpecimenSourceNameOrCode().getCwe2_Text().getValue());

    	  String site=getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getObr15_SpecimenSource().getSps4_BodySite().getCwe2_Text().getValue());

    	  // Parts come from OBR-15 in the order source text, body site text, then collection
    	  // method, separated by " - ".
    	  String spec=(new JoinList(" - ",source,site,collMethod)).toString().trim();

    	  // The joined text is compared whole and case-insensitively, so only a result that is
    	  // exactly "whole blood" or "urine" is blanked; "Urine - Site" is kept.
    	  if(spec.toLowerCase().equals("whole blood") || spec.toLowerCase().equals("urine")) { spec=""; }
    	  return spec;
      } catch (Exception e) { 
         return ""; 
      }
   }

   @Override
   public String getObservationHeader(int i, int j) {
      try {
         // The j argument is not used: the header is OBR-24 of order i, shared by all its
         // observations.
         return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getDiagnosticServSectID().getValue());
      } catch (Exception e) { 
         return "";
      }
   }

   @Override
   public String getOBXIdentifier(int i, int j) {
      try {
         // OBX-3 component 1, the observation identifier code.
         return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationIdentifier().getIdentifier().getValue());
      } catch (Exception e) { 
         return ""; 
      }
   }

   @Override
   public String getOBXLoincIdentifier(int i, int j) {
      try {
         // OBX-3 alternate identifier; getValueOrEmpty gives "" rather than null when it is
         // absent.
         return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationIdentifier().getAlternateIdentifier().getValueOrEmpty());
      } catch (Exception e) { 
         return ""; 
      }
   }

   @Override
   public String getOBXValueType(int i, int j) {
      try {
         // OBX-2 value type; getOBXResult uses it to choose its separator.
         return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getValueType().getValue());
      } catch (Exception e) { 
         return ""; 
      }
   }

   @Override
   public String getOBXName(int i, int j) {
      try {
         // Uses the text of OBX-3 and falls back to the string form of its first component when
         // the text is empty.
         String name = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationIdentifier().getText().getValueOrEmpty());
         if (name.length() == 0) {
            name = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationIdentifier().getComponent(0).toString());
         }
         return name;
      } catch (Exception e) { 
         return ""; 
      }
   }

   @Override
   public String getOBXResult(int i, int j) {
	   String result = "";
	   try {

		   String valueType = getOBXValueType(i,j);
		   // TX values are free text, so pieces go on separate lines; any other type, including
		   // the "" returned when the type lookup fails, is joined with spaces.
		   JoinList sb=new JoinList(valueType.equals("TX") ? "\n":" ");
		   int m=msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationValueReps();
		   for(int k=0;k<m;k++) {
			   // Terser.get reads OBX-5 repetition k, components 1 to 4, first subcomponent of
			   // each; an absent component comes back as null.
			   String s=Terser.get(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX(),5,k,1,1);
			   String ss=Terser.get(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX(),5,k,2,1);
			   String sss=Terser.get(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX(),5,k,3,1);
			   String ssss=Terser.get(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX(),5,k,4,1);
			   if(ss!=null) {
				   // When component 2 exists and component 1 holds only capital letters, digits,
				   // '+', '#' or commas (or nothing), component 1 is treated as a code and
				   // replaced by component 2; otherwise the two are joined with a space. For
				   // example "POS^Positive" gives "Positive", and "low^level" gives "low level".
				   if(s!=null && s.matches("[+#A-Z0-9,]*")) {
					   s=ss;
				   } else {
					   s=(s==null ? "" : s+" ")+ss;
				   }
			   }
			   if(s!=null) { sb.add(s); }
			   // Component 3 is left out when it ends with "TDCHU"; component 4 is added whenever
			   // it is present.
			   if(sss!=null && !sss.endsWith("TDCHU")) { sb.add(sss); }
			   if(ssss!=null) { sb.add(ssss); }
		   }
		   result = sb.toString();
		   return result;
      } catch (Exception e) { 
         return ""; 
      }
   }

   @Override
   public String getOBXReferenceRange(int i, int j) {
      try {
         // OBX-7 reference range, trimmed.
         return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getReferencesRange().getValue());
      } catch (Exception e) { 
         return ""; 
      }
   }

   @Override
   public String getOBXUnits(int i, int j) {
      try {
         // OBX-6 units, identifier component only.
         return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getUnits().getIdentifier().getValue());
      } catch (Exception e) { 
         return ""; 
      }
   }

   @Override
   public String getOBXResultStatus(int i, int j) {
      String status = "";
      try {
         status = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getObservationResultStatus().getValue());
         // Maps OBX-11 codes I, F and C, in any case, to display labels; any other code comes back
         // trimmed and unchanged. getOBXFinalResultCount compares against the "Final" label, so
         // renaming it here changes that count.
         if(status.equalsIgnoreCase("I")) {
            status = "Attente";
         } else if (status.equalsIgnoreCase("F")) {
            status = "Final";
         } else if (status.equalsIgnoreCase("C")) {
            status = "Comm.";
         }
         return status;
      } catch (Exception e) { 
         // Returns whatever status held before the failure, normally "".
         logger.log(Level.SEVERE, "Error retrieving obx result status", e);
         return status; 
      }
   }

   @Override
   public String getOBXEquipment(int i, int j) {
	   String s = "";
	   try {
		   // Only the first OBX-18 repetition is read: its namespace ID (EI-2) when not blank,
		   // otherwise its entity identifier (EI-1), which can be null.
		   EI[] equipmentInstanceIdentifier = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getEquipmentInstanceIdentifier();
		   if(equipmentInstanceIdentifier != null && equipmentInstanceIdentifier.length > 0) {
			   s = equipmentInstanceIdentifier[0].getEi2_NamespaceID().getValue();
			   s = StringUtils.isBlank(s) ? equipmentInstanceIdentifier[0].getEntityIdentifier().getValue() : s;
		   }
		   return s;
	   } catch (Exception e) { 
		   logger.log(Level.SEVERE, "Error retrieving obx result status", e);
		   return s;
	   }
   }
  
   /**
    * Counts the OBX results whose status is final.
    */
   @Override
   public int getOBXFinalResultCount() {
      int obrCount = getOBRCount();
      int count = 0;

      for (int i = 0; i < obrCount; i++) {
         int obxCount = getOBXCount(i);
         for (int j = 0; j < obxCount; j++) {
            // Depends on the exact "Final" label that getOBXResultStatus produces for OBX-11 "F".
            if (getOBXResultStatus(i, j).equals("Final")) {
               count++;
            }
         }
      }
      return count;
   }
   
   @Override
    public List<String> getHeaders() {
      List<String> headers = new ArrayList<String>();
      try {
         String currentHeader;
         // Collects distinct OBR-24 values in first-seen order, including "" for orders without
         // one; on an exception it returns null, not an empty list.
         for (int i = 0; i < msg.getPATIENT_RESULT().getORDER_OBSERVATIONReps(); ++i) {
            currentHeader = getObservationHeader(i, 0);
            if (!headers.contains(currentHeader)) {
               headers.add(currentHeader);
            }
         }
         return headers;
      } catch (Exception e) {
         logger.log(Level.SEVERE, "Could not create header list", e);
         return null;
      }
    }

   @Override
   public int getOBRCommentCount(int i) {

      try {
         // Counts only the NTE segments attached directly to the order group, not those under its
         // observations.
         return msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getNTEReps();
      } catch (Exception e) { 
         return 0; 
      }
   }

   @Override
   public String getOBRComment(int i, int j) {


      try {
         // Each repetition of NTE-3 becomes one line, and the joined text goes through
         // Utils.replaceCharToHtmlChar before being returned.
         int m=msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getNTE(j).getComment().length;
         JoinList jl=new JoinList("\n");
         for(int l=0;l<m;l++) {
        	 String s=msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getNTE(j).getComment(l).getValue();
        	 jl.add(s);
         }
         return Utils.replaceCharToHtmlChar(jl.toString());
      } catch (Exception e) { 
         return ""; 
      }
   }

   @Override
   public int getOBXCommentCount(int i, int j) {
	   int count = 0;
	   try {
		   // A single NTE whose first comment repetition is null is counted as zero. Failures are
		   // logged, and the count reached so far is returned.
		   count = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getNTEReps(); 
		   if(count == 1) {
			   String comment = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getNTE().getComment(0).getValue();
			   if(comment == null) {
				   count = 0;
			   }
		   }
	   } catch (Exception e) { 
		   logger.log(Level.SEVERE, "Error retrieving obx comment count", e);
	   }
	   return count;
   }

   @Override
   public String getOBXComment(int i, int j, int k) {
      try {
         int m=msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getNTE(k).getComment().length;
         JoinList jl=new JoinList("\n");
         for(int l=0;l<m;l++) {
            String s=msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getNTE(k).getComment(l).getValue();
            // Repetitions over 200 characters are broken with WordUtils.wrap at width 200, which
            // inserts the platform line separator; shorter ones are kept as they are. Failures
            // print the stack trace and return "".
            if(s!=null && s.length()>200) { s=WordUtils.wrap(s, 200); }
            jl.add(s);
         }
         return Utils.replaceCharToHtmlChar(jl.toString());
      } catch (Exception e) {
    	  e.printStackTrace();
    	  return "";
      }
   }

   /*
    * Returns the OBX user defined access checks, blank when shorter than 4 characters,
    * wrapped when longer than 80.
    */
   @Override
   public String getOBXUserCheck(int i, int j) {
      try {
         String userAccCheck = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX().getUserDefinedAccessChecks().getValue();
         if (StringUtils.isBlank(userAccCheck) || userAccCheck.length() < 4) {
            return "";
         }
         // Wrapping starts only above 80 characters but uses width 70, so a 75-character value
         // stays on one line while an 81-character one is broken near 70.
         if(userAccCheck.length() > 80) {
            userAccCheck = WordUtils.wrap(userAccCheck, 70);
         }
         return Utils.replaceCharToHtmlChar(userAccCheck);
      } catch (Exception e) { 
         return "";
      }
   }

   @Override
   public String getPatientName() {
          // Joins the two name parts with a space; each part falls back to its placeholder when
          // missing.
          return getFirstName() + " " + getLastName();
    }

   @Override
    public String getFirstName() {
      String name=null;
      // Only the first PID-5 repetition is read; a null given name becomes the placeholder
      // "Prenom???".
      XPN pid5_PatientName = msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientName(0);
      if(pid5_PatientName!=null) {
         try {
            name=pid5_PatientName.getGivenName().getValue();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
      
      if(name == null) { name = "Prenom???"; }
      
      return name;

    }

   @Override
   public String getLastName() {
    String name=null;
    // Reads the surname of the first PID-5 repetition; null becomes "Nom???".
    XPN pid5_PatientName = msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientName(0);
    if(pid5_PatientName!=null) {
      try {
         name=pid5_PatientName.getFamilyName().getSurname().getValue();
      }
       catch (Exception e) {
         e.printStackTrace();
      }
    }
    
    if(name == null) { name = "Nom???"; }
    
    return name;
    }

    @Override
    public String getDOB() {
            try {
               // PID-7 date of birth; a date-only value formats as "yyyy-MM-dd", which getAge
               // parses.
               return formatDateTime(getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getDateTimeOfBirth().getValue()));
            } catch (Exception e) { 
                    return ""; 
            }
    }

    @Override
    public String getAge() {
      //calculate age
      String age   = "N/A";
      String dob   = getDOB();

      try {
         DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
         Date date;
         // DateFormat.parse reads a leading match, so a "yyyy-MM-dd HH:mm" birth date also parses.
         // An empty birth date throws ParseException, which is logged, and "N/A" is returned.
         date = formatter.parse(dob);
         
         //age at the service date
         Date serviceDate = null;
         String serviceD = getServiceDate();
         if(serviceD != null) { 
        	 // The age is measured at the service date; when the first conversion gives null, the
        	 // "yyyy-MM-dd" pattern is tried on the same text.
        	 serviceDate = UtilDateUtilities.StringToDate(serviceD);
        	 if (serviceDate == null)//try getting an alternative date to calculate age
        		 serviceDate = UtilDateUtilities.getDateFromString(serviceD, "yyyy-MM-dd");
         }
         
         age = UtilDateUtilities.calcAgeAtDate(date, serviceDate);
      } catch (ParseException e) {
         logger.log(Level.SEVERE, "Could not get age", e);
      }
      
      return age;
    }

    @Override
    public String getSex() {
            // PID-8 administrative sex, trimmed; there is no exception handling here.
            return getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getAdministrativeSex().getValue());
    }

    @Override
    public String getHealthNum() {
      try {
         int i;
         String id;
         String nam=null;

         // First pass over at most four PID-3 repetitions checks the assigning authority namespace
         // (CX-4): a value starting with "RAMQ" or equal to "CANQC" selects that repetition's ID
         // number. The pass stops at the first repetition whose namespace is null.
         for (i=0; i<4; i++) {
        	 if((id=msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierList(i).getAssigningAuthority().getNamespaceID().getValue())==null) { break; }
        	 if(id.startsWith("RAMQ") || "CANQC".equals(id)) {
        		 nam=msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierList(i).getIDNumber().getValue();
        		 break;
        	 }
         }

         if(nam!=null) { return nam; }
         
         // The second pass resumes at the index where the first stopped, not at 0, and checks the
         // identifier type code (CX-5) instead. If the first pass stopped on a null at index 2,
         // only indexes 2 and 3 are checked here; if it checked all four, this loop does not run.
         for (;i<4; i++) {
        	 if((id=msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierList(i).getIdentifierTypeCode().getValue())==null) { break; }
        	 if(id.startsWith("RAMQ") || "CANQC".equals(id)) {
        		 nam=msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierList(i).getIDNumber().getValue();
        		 break;
        	 }
         }
         
         if(nam!=null) { return nam; }
         
         // Next comes PID-19, then the ID number of the first PID-4 repetition. With no PID-4
         // repetition the array access throws, and the catch falls back to PID-2.
         if(!((nam=msg.getPATIENT_RESULT().getPATIENT().getPID().getPid19_SSNNumberPatient().getValue())==null)) { return nam; }
         return getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getAlternatePatientIDPID()[0].getIDNumber().getValue());
      } catch (Exception e) {
    	  try {
    		  // Last fallback is the PID-2 ID number; if that fails as well, the error is logged
    		  // and "" is returned.
    		  return getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientID().getIDNumber().getValue());
	      } catch(Exception f) {
	    	  logger.log(Level.SEVERE, "Exception finding health number", f);
	    	  return "";
	      }
      }
    }

    @Override
    public String getFileNum() {
       try {
          int i;
          String no=null;
          String nam=getHealthNum();
          List<String> lst=new ArrayList<String>();
          

          // Gathers every non-empty ID number from PID-3 and then PID-4 that differs from the
          // health number, keeping duplicates. For example, PID-3 IDs "H1" (the health number) and
          // "F1" plus PID-4 "F2" give "F1, F2".
          for (i=0; i<msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierListReps(); i++) {
             no = msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientIdentifierList(i).getIDNumber().getValue();
             if(StringUtils.isNotEmpty(no) && !no.equals(nam)) { lst.add(no); }
          }

          for (i=0; i<msg.getPATIENT_RESULT().getPATIENT().getPID().getAlternatePatientIDPIDReps(); i++) {
             no = msg.getPATIENT_RESULT().getPATIENT().getPID().getAlternatePatientIDPID(i).getIDNumber().getValue();
             if(StringUtils.isNotEmpty(no) && !no.equals(nam)) { lst.add(no); }
          }

          if(lst.isEmpty()) { return ""; }
          
          return (new JoinList(", ",lst)).toString();
       } catch (Exception e) {
    	  try {
    		  return getString(msg.getPATIENT_RESULT().getPATIENT().getPID().getPatientID().getIDNumber().getValue());
    	  } catch (Exception f) {
    		  logger.log(Level.SEVERE, "Exception finding health number", f);
          	  return "";
    	  }
       }
    }

    @Override
    public String getHomePhone() {
            StringBuilder phone = new StringBuilder(20);
            int i = 0;
            

            try {
               // Reads up to five PID-13 repetitions, each written as area code, space, local
               // number and separated by ", ". It stops at the first repetition without a local
               // number.
               XTN telHome = msg.getPATIENT_RESULT().getPATIENT().getPID().getPid13_PhoneNumberHome(i);
               if (telHome == null) { return ""; }
               if(telHome.getLocalNumber().getValue() != null) {
                  while (i < 5 && telHome != null && telHome.getLocalNumber().getValue() != null) {
                     if (i == 0) {
                        phone.append(getPhone(telHome));
                     } else {
                        phone.append(", ").append(getPhone(telHome));
                     }
                     telHome = msg.getPATIENT_RESULT().getPATIENT().getPID().getPid13_PhoneNumberHome(++i);
                  }
               } else {
            	   // When the first repetition has no local number, its first component is
            	   // appended as is instead.
            	   phone.append(telHome.getComponent(0));
               }
               return phone.toString();
            } catch (Exception e) {
               logger.log(Level.SEVERE, "Could not return phone number",e);
               return "";
            }
    }

    private String getPhone(XTN t) {
            return t.getAreaCityCode().getValue() + " " + t.getLocalNumber().getValue();
    }

    @Override
    public String getWorkPhone() {
            StringBuilder phone = new StringBuilder(20);
            int i = 0;

            try {
               XTN telWork = msg.getPATIENT_RESULT().getPATIENT().getPID().getPid14_PhoneNumberBusiness(i);
               // Same five-repetition loop over PID-14, without the fallback, so it returns ""
               // when the first repetition has no local number.
               while (i < 5 && telWork != null && telWork.getLocalNumber().getValue() != null) {
                  if (i == 0) {
                     phone.append(getPhone(telWork));
                  } else {
                     phone.append(", ").append(getPhone(telWork));
                  }
                  telWork = msg.getPATIENT_RESULT().getPATIENT().getPID().getPid14_PhoneNumberBusiness(++i);
               }
               return phone.toString();
            } catch (Exception e) {
               logger.log(Level.SEVERE, "Could not return phone number",e);
               return "";
            }
    }

    @Override
    public String getPatientLocation() {
       String loc;
       
       try { //try to find a more descriptive location for this message
          // Tries the first order's ORC-13 facility namespace, then its ORC-17 identifier, then
          // the MSH-3 namespace; only the MSH value goes through getString.
          loc=msg.getPATIENT_RESULT().getORDER_OBSERVATION().getORC().getOrc13_EntererSLocation().getFacility().getNamespaceID().getValue();
          if(StringUtils.isEmpty(loc)) {
             loc = msg.getPATIENT_RESULT().getORDER_OBSERVATION().getORC().getOrc17_EnteringOrganization().getCwe1_Identifier().getValue();
          }
          if(StringUtils.isEmpty(loc)) {
             loc = getString(msg.getMSH().getMsh3_SendingApplication().getHd1_NamespaceID().getValue());
          }
       } catch (Exception ex) { //fall back to the sending application
          loc = getString(msg.getMSH().getMsh3_SendingApplication().getHd1_NamespaceID().getValue());
       }
       
       return loc;
    }
   

    @Override
    public String getServiceDate() {
       try {
          List<ORU_R01_ORDER_OBSERVATION> orderObserv = msg.getPATIENT_RESULT().getORDER_OBSERVATIONAll();
          List<String> lst = new ArrayList<String>();
          String s;
          // Uses the first order that has any of these fields, taking within it the first
          // non-empty one in the order OBR-6, OBR-7, ORC-9, ORC-15, OBR-8. Each break leaves the
          // for loop, so at most one value is gathered and later orders are not read.
          for(ORU_R01_ORDER_OBSERVATION ord : orderObserv) {
             s = getString(ord.getOBR().getObr6_RequestedDateTime().getValue());
             if(StringUtils.isNotEmpty(s)) {
                lst.add(s); 
                break;
             }
             
             s = getString(ord.getOBR().getObr7_ObservationDateTime().getValue());
             if(StringUtils.isNotEmpty(s)) {
                lst.add(s); 
                break;
             }
             
             s = getString(ord.getORC().getOrc9_DateTimeOfTransaction().getValue());
             if(StringUtils.isNotEmpty(s)) {
                lst.add(s); 
                break;
             }
             
             //last resort
             
             s = getString(ord.getORC().getOrc15_OrderEffectiveDateTime().getValue());
             if(StringUtils.isNotEmpty(s)) {
                lst.add(s); 
                break;
             }
             
             s = getString(ord.getOBR().getObr8_ObservationEndDateTime().getValue());
             if(StringUtils.isNotEmpty(s)) {
                lst.add(s); 
                break;
             }

          }
          
          // With at most one element the sort changes nothing; an empty list makes get(0) throw,
          // and "" is returned.
          Collections.sort(lst);
          return formatDateTime(lst.get(0));
       } catch (Exception e) {
          return "";
       }
    }

    /**
     * Method to get the order status out of the hl7 message.
     * 
     * Uses ORC-5 of each order; when none is set, falls back to the OBR result status.
     * 
     * @return
     *  C, I, P, A, F or an empty string
     */
    @Override
    public String getOrderStatus() {
    	try {
	        boolean hasInProgress=false;
	        boolean hasPartial=false;
	        boolean hasFinal=false;
	        boolean hasCorrected=false;
	        boolean hasCancelled=false;
	        
	        int obrCount=msg.getPATIENT_RESULT().getORDER_OBSERVATIONReps();
        	// ORC-5 codes map as follows: "A" is partial, "IP" in progress, "CM" final, "CA"
        	// cancelled and "C" corrected; other values are ignored.
        	for(int i=0;i<obrCount;i++) {
        		String vs=getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getORC().getOrc5_OrderStatus().getValue());
				if(StringUtils.isNotBlank(vs)) {
					if(vs.equals("A")) { hasPartial=true; }
					else if(vs.equals("IP")){ hasInProgress=true; }
					else if(vs.equals("CM")){ hasFinal=true; }
					else if(vs.equals("CA")){ hasCancelled=true; }
					else if(vs.equals("C")) { hasCorrected=true; }
				}
			}
			
			boolean hasAtLeastOne=hasPartial || hasInProgress || hasFinal || hasCancelled || hasCorrected;
        	// OBR-25 is read only when no order has a recognised ORC-5. A value starting with C
        	// counts as corrected, F as final, X as cancelled, and anything else, including empty,
        	// as partial.
        	if(!hasAtLeastOne) {
        		for(int i=0;i<obrCount;i++) {
            		String s=getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getResultStatus().getValue());
            		if(s.startsWith("C")) { hasCorrected=true; }
            		else if(s.equals("F")) { hasFinal=true; }
            		else if(s.equals("X")) { hasCancelled=true; }
            		else { hasPartial=true; }
            	}
        	}
        	
        	String status;
        	// Precedence is corrected, in progress, partial, cancelled, final: orders with CM and
        	// IP give "I". The returned "A" means cancelled (from CA or X), whereas ORC-5 "A"
        	// yields "P". With no orders the result is "".
        	if(hasCorrected) { status="C"; }
			else if(hasInProgress){ status="I"; }
			else if(hasPartial) { status="P"; }
			else if(hasCancelled) { status="A"; }
			else if(hasFinal) { status="F"; }
			else { status=""; }
    	
        	return status;
    	} catch(Exception e) {
    		logger.log(Level.SEVERE, "Exception retrieving order status", e);
    		return "";
    	}
    }
    
    @Override
    public String getClientRef() {
        String docNum = "";
        int i = 0;

        try {
            // Reads up to five OBR-16 repetitions of the first order and stops at the first empty
            // ID number; the IDs are joined with ", ", e.g. "111, 222".
            while ((i < 5) && !getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(i).getIDNumber().getValue()).equals("")) {
                if (i == 0) {
                    docNum = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(i).getIDNumber().getValue());
                } else {
                    docNum += ", " + getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(i).getIDNumber().getValue());
                }
                i++;
            }
            return docNum;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not return doctor id numbers", e);
            return "";
        }
    }

    @Override
    public String getAccessionNum() {
      String accessionNum = "";
      try {
         // Takes the placer order number (ORC-2) and appends the filler number (ORC-3) after ", "
         // only when it is non-empty and different. "P1" and "F1" give "P1, F1", "" and "F1" give
         // "F1", and equal values appear once. MSH-10 is used when both are empty.
         accessionNum = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getORC().getPlacerOrderNumber().getEntityIdentifier().getValue());
         String fillOrder = getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getORC().getFillerOrderNumber().getEntityIdentifier().getValue());
         if(StringUtils.isNotEmpty(fillOrder) &&  !accessionNum.equals(fillOrder)) {
            String comma = (StringUtils.isNotEmpty(accessionNum) && StringUtils.isNotEmpty(fillOrder)) ? ", " : "";
            accessionNum += (comma + fillOrder);
         } 
         
         if(StringUtils.isEmpty(accessionNum)) {
            accessionNum = msg.getMSH().getMessageControlID().getValueOrEmpty();
         }
         
         return accessionNum;
      } catch (Exception e) {
         logger.log(Level.SEVERE, "Could not return accession number", e);
         return "";
      }
    }

    @Override
    public String getDocName() {
            StringBuilder docName = new StringBuilder(100);
            int i = 0;


            try {
            	// Starts with the first OBR-16 of the first order. It then takes one provider from
            	// each following order, up to ten in all, and stops at the first empty name. A
            	// name already contained in the text, even as part of a longer name, is not added
            	// again. It stops after the last order, and an exception returns the names gathered
            	// so far.
            	if(msg == null || msg.getPATIENT_RESULT() == null || msg.getPATIENT_RESULT().getORDER_OBSERVATION() == null || msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR() == null) return docName.toString();
              String temp = getFullDocName(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(i));
              while (i < 10 && temp != null && !"".equals(temp) && !"null".equals(temp)) {
                  if (i == 0) {
                      docName.append(temp);
                  } else if (docName.indexOf(temp) == -1) {
                      docName.append(", ").append(temp);
                  }
                  if (i + 1 >= msg.getPATIENT_RESULT().getORDER_OBSERVATIONReps()) { break; }
                  // For each later order, the provider is its first OBR-16 repetition, replaced by
                  // a later repetition while the ID number is empty and repetitions remain.
                  int reps = msg.getPATIENT_RESULT().getORDER_OBSERVATION(++i).getOBR().getOrderingProviderReps();
                  int rep = 0;
                 XCN provider = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getOrderingProvider(rep++);
                  while(provider.getIDNumber().isEmpty() && (++rep < reps)) {
                 	 provider = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBR().getOrderingProvider(rep);
                  }
                  temp = getFullDocName(provider);
                }
                // nothing found in OBR-16, check ORC-12 as well
               if(docName.length() == 0) {
                  i = 0;
                  // The fallback walks the orders the same way, starting with the first order's
                  // first ORC-12 repetition and choosing each later order's provider by the same
                  // empty-ID rule.
                  temp = getFullDocName(msg.getPATIENT_RESULT().getORDER_OBSERVATION().getORC().getOrc12_OrderingProvider(i));
                  while (i < 10 && temp != null && !"".equals(temp) && !"null".equals(temp)) {
                     if (i == 0) {
                        docName.append(temp);
                     } else if (docName.indexOf(temp) == -1) {
                        docName.append(", ").append(temp);
                     }
                     if (i + 1 >= msg.getPATIENT_RESULT().getORDER_OBSERVATIONReps()) { break; }
                     int reps = msg.getPATIENT_RESULT().getORDER_OBSERVATION(++i).getORC().getOrc12_OrderingProviderReps();
                     int rep = 0;
                     XCN provider = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getORC().getOrc12_OrderingProvider(rep++);
                     while(provider.getIDNumber().isEmpty() && (++rep < reps)) {
                    	 provider = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getORC().getOrc12_OrderingProvider(rep);
                     }
                     temp = getFullDocName(provider);
                     
                  }
               }
                return docName.toString();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not return doctor names", e);
               return docName.toString();
            }
    }

    @Override
    public String getCCDocs() {
            StringBuilder docName = new StringBuilder(100);
            int i = 0;
            

            try {
              // Walks the first order's OBR-28 repetitions, up to ten, stopping at the first empty
              // or "null" name. A name already contained in the text, even inside a longer one, is
              // skipped, and on an error the names gathered so far are returned.
              String temp = getFullDocName(msg.getPATIENT_RESULT().getORDER_OBSERVATION(0).getOBR().getResultCopiesTo(i));
                    while (i < 10 && temp != null && !"".equals(temp) && !"null".equals(temp)) {
                    if (i == 0) {
                    	docName.append(temp);
                    } else if(docName.indexOf(temp) == -1) {                      
                       docName.append(", ").append(temp);
                   }
                   temp = getFullDocName(msg.getPATIENT_RESULT().getORDER_OBSERVATION(0).getOBR().getResultCopiesTo(++i));
                }
                return docName.toString();
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Could not return cc'ed doctors", e);
                return docName.toString();
            }
    }

	@Override
	public ArrayList<String> getDocNums() {
	    ArrayList<String> docNums = new ArrayList<String>();
        try {
            // The first OBR-16 ID number of the first order is added first, even when it is null.
            String providerId = msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getOrderingProvider(0).getIDNumber().getValue();
            docNums.add(providerId);

            String id;
            for (int i = 0; i < 10; i++) {
                // Then up to ten OBR-28 ID numbers are added, stopping at the first null and
                // skipping duplicates; on an exception the list gathered so far is returned.
                if ((id = msg.getPATIENT_RESULT().getORDER_OBSERVATION().getOBR().getResultCopiesTo(i).getIDNumber().getValue()) == null) {
                    break;
                } else if (!docNums.contains(id)) {
                    docNums.add(id);
                }
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Could not return doctor nums", e);
         }
        return docNums;
	}

    @Override
    public String audit() {
    	return "";
    }

	@Override
	public String getSpecimenName(int j) {
		// Here j is an order index: returns the SPM-7 text of that order's specimen group, with no
		// exception handling.
		return getString(msg.getPATIENT_RESULT().getORDER_OBSERVATION(j).getSPECIMEN().getSPM().getSpm7_SpecimenCollectionMethod().getCwe2_Text().getValue());
	}
	
	@Override
	public String[] getDspLines() {
	    String[] lines = null;

	    try {
	        String dsp;
	        String ln;
	        // encode() separates segments with carriage returns, which readLine splits on. DSP
	        // segments must be numbered 1, 2, 3 with no gap: after "DSP|1||" only "DSP|2||" is
	        // looked for, so "DSP|3||" would never match. Spaces become "&nbsp;" so that HTML
	        // display keeps the column alignment. On failure the result is null, not an empty
	        // array.
	        String s=msg.getMessage().encode();
	        int l=1;

	        StringReader reader = new StringReader(s);
	        BufferedReader br = new BufferedReader(reader);
	        List<String> lst = new ArrayList<String>();

	        // collect consecutive DSP segments in order: DSP|1||, DSP|2||, ...
	        dsp = "DSP|" + l + "||";
	        while ((ln = br.readLine()) != null) {
	            if (ln.startsWith(dsp)) {
	                // Only the text after the "DSP|n||" prefix is kept. HTML replacement runs
	                // before spaces become "&nbsp;", so the inserted entities are not passed
	                // through it.
	                lst.add(Utils.replaceCharToHtmlChar(ln.substring(dsp.length())).replaceAll(" ", "&nbsp;"));
	                dsp = "DSP|" + ++l + "||";
	            }
	        }
	        
	        lines = lst.toArray(new String[0]);
	    } catch (Exception e) {
	        logger.log(Level.SEVERE, "Could not return dsp lines", e);
	    }
	    
	    return lines;
	}

    @Override
    public String getPdfFromObx55(int j) {
        String s = "";
        
        // Scans the OBX segments in the specimen group of order j and every OBX-5 repetition of
        // each. When the data is ED, its ED-5 value is taken, so the last such value wins; ""
        // means none was found. Exceptions are not caught here.
        int obxReps = msg.getPATIENT_RESULT().getORDER_OBSERVATION(j).getSPECIMEN().getOBXReps();
        for(int i=0; i < obxReps; i++) {
            int valueReps = msg.getPATIENT_RESULT().getORDER_OBSERVATION(j).getSPECIMEN().getOBX(i).getObx5_ObservationValueReps();
            if(valueReps>0) {
                for(int k=0; k < valueReps; k++) {
                    Varies value = msg.getPATIENT_RESULT().getORDER_OBSERVATION(j).getSPECIMEN().getOBX(i).getObx5_ObservationValue(k);
                    Type type = value.getData();

                    if(type!=null && type instanceof ED) {
                        ED ed = (ED) type;
                        if(ed.getEd5_Data() != null) {
                            s = ed.getEd5_Data().getValue();
                        }
                    }
                }
            }
        }
        
        return s;
    }

    /**
     * Constructs a doctor name string from the XCN segment passed in.
     * If any parts of the xcn are null, they will be skipped.
     * Parts included in the name:
     *  GivenName + " " + with InitialsThereof +" "+ FamilyName.Surname + " (" + ID Number + ")"
     *                              
     *
     * @param docSeg
     *  XCN docSeg
     * @return
     *  a string containing the full name of the doctor, null if docSeg is null
     */
    private String getFullDocName(XCN docSeg) {
    	// When all four parts are null the result is "", which stops the callers' loops. The ID is
    	// put in parentheses only when a name precedes it: given "A", surname "B" and ID "7" give
    	// "A B (7)", while the ID alone gives "7".
    	if(docSeg==null) { return null; }
        StringBuilder docName = new StringBuilder(30);
        if (docSeg.getGivenName().getValue() != null) {
            if (docName.length()==0) { docName.append(docSeg.getGivenName().getValue()); }
            else { docName.append(" ").append(docSeg.getGivenName().getValue()); }
        }
        if (docSeg.getSecondAndFurtherGivenNamesOrInitialsThereof().getValue() != null) {
            if (docName.length()==0) { docName.append(docSeg.getSecondAndFurtherGivenNamesOrInitialsThereof().getValue()); }
            else { docName.append(" ").append(docSeg.getSecondAndFurtherGivenNamesOrInitialsThereof().getValue()); }
        }
        if (docSeg.getFamilyName().getSurname()!=null && docSeg.getFamilyName().getSurname().getValue() != null) {
            if (docName.length() == 0) { docName.append(docSeg.getFamilyName().getSurname().getValue()); }
            else {
                docName.append(" ").append(docSeg.getFamilyName().getSurname().getValue());
            }
        }
        if (docSeg.getXcn1_IDNumber().getValue() != null) {
            if (docName.length() == 0) { docName.append(docSeg.getXcn1_IDNumber().getValue()); }
            else { docName.append(" (").append(docSeg.getXcn1_IDNumber().getValue()).append(")"); }
        }

        return (docName.toString());
    }

    /**
     * Convert date-time string into yyyy-MM-dd HH:mm, cut to the precision of the input
     * @param plain  date-time string  yyyyMMddHHmmss
     * @return
     *  date-time string yyyy-MM-dd HH:mm
     */
    private String formatDateTime(String plain) {
        String dateStr;

    	// Turns an HL7 timestamp into "yyyy-MM-dd HH:mm", cut to the precision of the input.
    	// Fractional seconds and a time-zone offset are dropped, so "yyyyMMddHHmm-zzzz" and
    	// "yyyyMMddHHmmss.SSSS+zzzz" are read as "yyyyMMddHHmm" and "yyyyMMddHHmmss". After that
    	// the input must be at most 14 characters, or the substring below throws.
    	if (plain == null || plain.trim().length() == 0) { return ""; }
        dateStr = plain.split("[.+-]")[0];

        //cut dateFormat down to size matching dateStr
        String dateFormat = "yyyyMMddHHmmss";
        // The input pattern is cut to the digits present. An 8-character date gives "yyyyMMdd",
        // and a 10-character value gives "yyyyMMddHH".
        dateFormat = dateFormat.substring(0, dateStr.length());


        //do the same for the stringFormat
        String stringFormat = "yyyy-MM-dd HH:mm";
        char charAt = dateFormat.charAt(dateFormat.length() - 1);
        //the output format stops at minutes
        if(charAt == 's') {
            charAt = 'm';
        }
        // The output is cut at the last occurrence of the input's final pattern letter.
        // "yyyyMMddHH" ends in H, found at index 12, giving "yyyy-MM-dd HH"; "yyyyMMdd" ends in d
        // at index 9, giving "yyyy-MM-dd"; 12 or 14 digits give the full "yyyy-MM-dd HH:mm".
        int lastIndexOf = stringFormat.lastIndexOf(charAt);
        stringFormat = stringFormat.substring(0, lastIndexOf + 1);

        // Parses with the trimmed pattern and reformats with the trimmed output pattern through
        // UtilDateUtilities.
        Date date = UtilDateUtilities.StringToDate(dateStr, dateFormat);
        String sDate = UtilDateUtilities.DateToString(date, stringFormat);

        return sDate;
    }

    /**
     *  Method to return an empty java string if the value is null, the trimmed value otherwise.
     *  This is so we don't have to worry about null in the jsts, and can just check for isEmpty
     */
    private String getString(String retrieve) {
        if (retrieve != null) { retrieve.replaceAll("^", " "); return retrieve.trim(); }
        return "";
    }
    
    /**
     * Returns the OBX performing organisation name, followed by its address when present
     */
    @Override
    public String getPerformingOrganisation(int i, int j){
    	String org = "";
        try {
			XON organizationName = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX()
					.getPerformingOrganizationName();

			// Uses the name from OBX-23 (XON-1) and returns "" when that field is empty. When
			// OBX-24 is present, a new line follows with the street address (SAD-1), ", " and the
			// city. An exception prints its stack trace and returns the text built so far.
			if(organizationName == null || organizationName.isEmpty()) {
				return org;
			}
			org = getString(organizationName.getXon1_OrganizationName().getValue());
			XAD organizationAddress = msg.getPATIENT_RESULT().getORDER_OBSERVATION(i).getOBSERVATION(j).getOBX()
					.getObx24_PerformingOrganizationAddress();
			if(organizationAddress == null || organizationAddress.isEmpty()) {
				return org;
			}
			org += "\n" + organizationAddress.getStreetAddress().getSad1_StreetOrMailingAddress().getValue() + ", "
					+ organizationAddress.getCity().getValue();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return org;
    }
}
