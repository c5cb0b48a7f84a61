/*
 * Turns the text of an HL7 lab message into a message handler, an HTML page, or a numeric order
 * status. Text that starts with "MSH" has NTE lines dropped from its first four lines. The text
 * before the first "PID" then decides whether it is ORU_R01 or OUL_R21. That type plus the fixed
 * version "2.6" is looked up in message_config.xml on the classpath to pick a class in the parser
 * package. That class is created by reflection, with DefaultGenericHandler as the fallback, and
 * LaboHtmlFormatter renders the handler as HTML.
 */
package ca.ralvivio.readhl7;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;
import org.ga.log.ro.DebugLevel;
import org.ga.log.ro.SimpleLogger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

import parser.DefaultGenericHandler;

public class Doit {
	
	/**
	 * Read once when the class loads; only the value "true", in any case, turns it on.
	 */
	public static boolean HIDE_NAME = "true".equalsIgnoreCase(System.getenv("hidename"));
	protected static SimpleLogger log = new SimpleLogger(Doit.class);
	public static DebugLevel LOG_LEVEL = DebugLevel.L2_ERROR;
	Pattern aPattern;
	Pattern ePattern;
	Pattern iPattern;
	Pattern oPattern;
	Pattern uPattern;
	Pattern cPattern;

	public Doit() {
		// The logger is static, so each new instance sets verbose logging for every instance.
		log.setDebugLevel(DebugLevel.L6_VERBOSE);
		aPattern = Pattern.compile("[ÀÂÄ]");
		ePattern = Pattern.compile("[ÉÈÊË]");
		iPattern = Pattern.compile("[ÎÏÌ]");
		oPattern = Pattern.compile("[ÔÖÒ]");
		uPattern = Pattern.compile("[ÛÙÜ]");
		cPattern = Pattern.compile("[Ç]");
	}

	List<Exception> errorMsgs;
	List<Exception> warningMsgs;
	List<Exception> infoMsgs;

	/**
	 * Maps the handler's order status to 10 for "F", 8 for "C" and 6 for "P". Every other case
	 * gives 0: null or empty text, text not starting with "MSH", no "PID", an unrecognised type,
	 * or no handler.
	 */
	public int getOrderStatusFromHl7(String hl7Text) {
		int status = 0;
		String r = "";

		if (hl7Text != null && hl7Text.length() > 0) {

			if (hl7Text.startsWith("MSH")) {
				r = hl7Text;
			}

			// When the text does not start with "MSH", r is still empty, so no PID is found and 0
			// is returned.
			int idxPid = r.indexOf("PID");
			if (idxPid < 0) return status;
			String header = r.substring(0, idxPid);
			String lab_type = "";
			// The header runs up to the first "PID" anywhere in the text. A match must come after
			// position 0. "|ORU^R0" covers any R0x trigger, and both OUL patterns lead to OUL_R21.
			if(header.indexOf("|ORU^R0") > 0) {
				lab_type = "ORU_R01";
			} else if (header.indexOf("|OUL^R|") > 0) {
				lab_type = "OUL_R21";
			} else if (header.indexOf("|OUL^R") > 0) {
				lab_type = "OUL_R21";
			}
			if (lab_type.isEmpty() ) return status;
			String lab_version = "2.6";
			// Passes the original text, without NTE stripping; the lookup key is type plus version.
			MessageHandler handler =  getHandler(lab_type + "v" + lab_version, hl7Text);
			if (handler != null) {
				String os = handler.getOrderStatus();
				if ("F".equals(os)) {
					status = 10;
				} else if ("C".equals(os)) {
					status = 8;
				} else if ("P".equals(os)) {
					status = 6;
				}
			}
		}
		return status;
	}

	/**
	 * Renders with no file name.
	 */
	public String getHtmlFromHl7(String hl7Text) {
		return getHtmlFromHl7(hl7Text, null);
	}

	/**
	 * Returns the HTML when a handler is created. With no PID it returns the cleaned text, or ""
	 * for null, empty or non-MSH input. An unrecognised message type gives "", and a null handler
	 * gives the cleaned text.
	 */
	public String getHtmlFromHl7(String hl7Text, String fileName) {
		String r = "";

		if (hl7Text != null && hl7Text.length() > 0) {

			
			
			// Preprocess Hl7Text to remove the NTE header lines
			if (hl7Text.startsWith("MSH")) {
				StringWriter stringWriter = new StringWriter();

				BufferedReader reader = new BufferedReader(new StringReader(hl7Text));
				BufferedWriter writer = new BufferedWriter(stringWriter);

				String currentLine;
				// Only NTE| lines among the first four lines are removed, later NTE lines stay
				String lineToRemove = "NTE|";
 
				try {
					int i =0;
					while ((currentLine = reader.readLine()) != null) {
						String trimmedLine = currentLine.trim();
						i++;
						if (i < 5 && trimmedLine.startsWith(lineToRemove))	continue;
						writer.write(currentLine + "\r\n");
					}
					// Closing the BufferedWriter flushes it into the StringWriter; without this,
					// toString could miss the buffered tail.
					writer.close();
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				} 
				r = stringWriter.toString();
			}
			int idxPid = r.indexOf("PID");
			if (idxPid < 0) return r;
			String header = r.substring(0, idxPid);
			String lab_type = "";
			String lab_version = "2.6";
			if(header.indexOf("|ORU^R0") > 0) {
				lab_type = "ORU_R01";
			} else if (header.indexOf("|OUL^R|") > 0) {
				lab_type = "OUL_R21";
			} else if (header.indexOf("|OUL^R") > 0) {
				lab_type = "OUL_R21";
			}
			if (lab_type.isEmpty() ) return "";
			MessageHandler handler =  getHandler(lab_type + "v" + lab_version, r);
			if (handler != null) {
				LaboHtmlFormatter labo = new LaboHtmlFormatter(handler, fileName);
				return labo.getHtml();
			}
		}
		return r;
	}
	/**
	 * Applies the same preprocessing and type detection as getHtmlFromHl7, but returns the handler
	 * itself. It returns null for null, empty or non-MSH text, a missing PID, an unrecognised
	 * type, or a failed lookup.
	 */
	public MessageHandler getHandler(String hl7Text) {
		MessageHandler ret = null;
		if (hl7Text != null && hl7Text.length() > 0) {
		String r = "";

		// Preprocess Hl7Text to remove the NTE header lines
		if (hl7Text.startsWith("MSH")) {
			StringWriter stringWriter = new StringWriter();

			BufferedReader reader = new BufferedReader(new StringReader(hl7Text));
			BufferedWriter writer = new BufferedWriter(stringWriter);

			String currentLine;
			// Only NTE| lines among the first four lines are removed, later NTE lines stay
			String lineToRemove = "NTE|";

			try {
				int i = 0;
				while ((currentLine = reader.readLine()) != null) {
					String trimmedLine = currentLine.trim();
					i++;
					if (i < 5 && trimmedLine.startsWith(lineToRemove)) continue;
					writer.write(currentLine + "\r\n");
				}
				writer.close();
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			r = stringWriter.toString();
		}
		int idxPid = r.indexOf("PID");
		if (idxPid < 0) return ret;
		String header = r.substring(0, idxPid);
		String lab_type = "";
		String lab_version = "2.6";
		if (header.indexOf("|ORU^R0") > 0) {
			lab_type = "ORU_R01";
		} else if (header.indexOf("|OUL^R|") > 0) {
			lab_type = "OUL_R21";
		} else if (header.indexOf("|OUL^R") > 0) {
			lab_type = "OUL_R21";
		}
		if (lab_type.isEmpty()) return null;
		return getHandler(lab_type + "v" + lab_version, r);
	}
		return null;
	}
	
	/**
	 * The config file is read again on every call. A null type skips the file and uses the default
	 * handler. A missing entry, a missing class, or a failure while creating or initialising the
	 * class all fall back to DefaultGenericHandler. Any exception that escapes these handlers,
	 * including one from the fallback's own init, is logged and gives null.
	 */
	private static MessageHandler getHandler(String type, String hl7Body) {
		Document doc = null;

		String msgHandler = "";
		String typeVersion = type;

		try {

			if (type == null) {
				MessageHandler handler = new DefaultGenericHandler();
				handler.init(hl7Body);
				return handler;
			}

			SAXBuilder builder = new SAXBuilder();
			try (InputStream is = Doit.class.getClassLoader().getResourceAsStream("ca/ralvivio/readhl7/message_config.xml")) {
				doc = builder.build(is);
			}
			Element root = doc.getRootElement();

			// The first child whose name attribute equals the key, e.g. "ORU_R01v2.6", wins, and
			// its className gets the "parser." prefix.
			List items = root.getChildren();
			for (Object item : items) {
				Element e = (Element) item;
				String msgType = e.getAttributeValue("name");
				if (msgType.equals(typeVersion)) {
					msgHandler = "parser." + e.getAttributeValue("className");
					break;
				}
			}

			if (msgHandler.equals("")) {
				// default handler
				MessageHandler mh = new DefaultGenericHandler();
				mh.init(hl7Body);
				return mh;
			}

			try {
				// Class.newInstance needs a public no-argument constructor, and the class must
				// implement MessageHandler or the cast fails into the fallback.
				Class classRef = Class.forName(msgHandler);
				MessageHandler mh = (MessageHandler) classRef.newInstance();
				log.info("Message handler '" + msgHandler + "' created successfully");

				mh.init(hl7Body);
				return mh;

			} catch (ClassNotFoundException e) {
				log.info("Could not find message handler: " + msgHandler + "\nUsing default message handler instead");
				MessageHandler mh = new DefaultGenericHandler();
				mh.init(hl7Body);
				return mh;
			} catch (Exception e1) {
				log.errorException(e1);
				MessageHandler mh = new DefaultGenericHandler();
				mh.init(hl7Body);
				return mh;
			}

		} catch (Exception e) {
			Logger.getLogger(Doit.class.getName()).log(Level.SEVERE, "Could not create message handler", e);
			return null;
		}
	}
	
	/**
	 * Formats today's date as yyyyMMdd in the default time zone.
	 */
	private String getTodayDTOS() {
		Calendar c = Calendar.getInstance();
		return FastDateFormat.getInstance("yyyyMMdd").format(c);
	}
	

	/**
	 * For example, idClient 42 and name "r.hl7" give "_42_" plus today's yyyyMMdd plus "_r.hl7".
	 * Any negative idClient uses "_0_".
	 */
	public String getFormattedFileName(int idClient, String name) {
		String c = "_0_";
		if (idClient > -1) {
			c = "_" + idClient + "_";
		}
		return c + getTodayDTOS() + "_" + name;
		}
		

	protected static final String SESSION = "!SESSION";
	protected static final String MESSAGE = "!MESSAGE";
	protected static final String STACK = "!STACK";
	protected static final String LINE_SEPARATOR;
	protected static final String TAB_STRING = "\t";
	static {
		// Falls back to "\n" when the system property is absent.
		String s = System.getProperty("line.separator");
		LINE_SEPARATOR = (s == null ? "\n" : s);
	}
	/**
	 * padL(7, 3) gives "007". A number already toLength digits long is returned unchanged.
	 */
	protected static String padL(int numberToPad, int toLength) {
		String stringToPad = numberToPad + "";
		// Adds one leading zero per pass; a toLength of zero or less returns the digits unchanged.
		while (stringToPad.length() < toLength) {
			stringToPad = "0" + stringToPad;
		}
		return stringToPad;
	}
}
