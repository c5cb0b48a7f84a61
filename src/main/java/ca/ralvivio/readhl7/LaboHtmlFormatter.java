/*
 * getHtml writes the page in one StringBuilder, pulling every value from the MessageHandler: a
 * patient table, an order table, one appendOrder call per OBR index, then the DSP lines. Each
 * handler value passes through html before it is appended, and labels come from Messages, so the
 * page text follows that resource bundle. When a file name is given, it supplies the page title
 * and the folder where PDF data is saved.
 */
package ca.ralvivio.readhl7;

import ca.ralvivio.readhl7.tools.Messages;
import ca.ralvivio.readhl7.tools.Utils;

import java.io.File;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Renders one lab result message as an XHTML page: patient, order, then each order with its
 * results and comments. The page is well-formed XML, so Main can turn it into a PDF. A PDF that an
 * order carries in OBX-5.5 is saved beside the HL7 file and linked.
 */
public class LaboHtmlFormatter {

	/**
	 * Rows of abnormal results are bold, and DSP text keeps its spacing in a monospace font.
	 */
	private static final String STYLE = "body { font-family: Helvetica, Arial, sans-serif; font-size: 10pt; }\n"
			+ "table { border-collapse: collapse; width: 100%; margin-bottom: 8px; }\n"
			+ "th, td { border: 1px solid #999999; padding: 2px 4px; text-align: left; vertical-align: top; }\n"
			+ "tr.abnormal td { font-weight: bold; }\n"
			+ ".comment { font-style: italic; }\n"
			+ ".dsp { font-family: Courier, monospace; white-space: pre; }\n";

	private final MessageHandler handler;
	private final String fileName;

	/**
	 * fileName is the HL7 file's path, or null when the text does not come from a file.
	 */
	public LaboHtmlFormatter(MessageHandler handler, String fileName) {
		this.handler = handler;
		this.fileName = fileName;
	}

	public String getHtml() {
		StringBuilder sb = new StringBuilder(8192);
		// The HL7 file's own name when there is one, else the report title from Messages.
		String title = fileName == null ? Messages.getString("report.title") : html(new File(fileName).getName());
		sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<head>\n");
		sb.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/>\n");
		sb.append("<title>").append(title).append("</title>\n");
		sb.append("<style type=\"text/css\">\n").append(STYLE).append("</style>\n</head>\n<body>\n");
		sb.append("<h1>").append(Messages.getString("report.title")).append("</h1>\n");

		sb.append("<table class=\"patient\">\n");
		// HIDE_NAME is a static flag on Doit; when set, only the name row is left out.
		if (!Doit.HIDE_NAME) {
			row(sb, "patient.name", html(handler.getPatientName()));
		}
		String dob = html(handler.getDOB());
		// The age is appended only when there is a birth date to show.
		if (!dob.isEmpty()) {
			dob += " (" + html(handler.getAge()) + " " + Messages.getString("patient.years") + ")";
		}
		row(sb, "patient.dob", dob);
		row(sb, "patient.sex", html(handler.getSex()));
		row(sb, "patient.healthNum", html(handler.getHealthNum()));
		row(sb, "patient.fileNum", html(handler.getFileNum()));
		sb.append("</table>\n");

		sb.append("<table class=\"order\">\n");
		row(sb, "order.accessionNum", html(handler.getAccessionNum()));
		row(sb, "order.doctor", html(handler.getDocName()));
		row(sb, "order.ccDocs", html(handler.getCCDocs()));
		row(sb, "order.msgDate", html(handler.getMsgDate()));
		row(sb, "order.status", html(handler.getOrderStatus()));
		sb.append("</table>\n");

		for (int i = 0; i < handler.getOBRCount(); i++) {
			appendOrder(sb, i);
		}

		String[] dspLines = handler.getDspLines();
		// The DSP section appears only when the handler gives at least one line.
		if (dspLines != null && dspLines.length > 0) {
			sb.append("<h2>").append(Messages.getString("report.dsp")).append("</h2>\n<div class=\"dsp\">");
			for (String line : dspLines) {
				sb.append(html(line)).append("<br/>");
			}
			sb.append("</div>\n");
		}
		sb.append("</body>\n</html>\n");
		return sb.toString();
	}

	private void appendOrder(StringBuilder sb, int i) {
		String header = html(handler.getObservationHeader(i, 0));
		// Each order with a non-empty OBR-24 header prints it, so consecutive orders under the
		// same header repeat it.
		if (!header.isEmpty()) {
			sb.append("<h2>").append(header).append("</h2>\n");
		}
		sb.append("<h3>").append(html(handler.getOBRName(i))).append("</h3>\n");
		String specimen = html(handler.getOBRSpecimen(i));
		if (!specimen.isEmpty()) {
			sb.append("<p>").append(Messages.getString("order.specimen")).append(" : ").append(specimen).append("</p>\n");
		}
		for (int k = 0; k < handler.getOBRCommentCount(i); k++) {
			sb.append("<p class=\"comment\">").append(html(handler.getOBRComment(i, k))).append("</p>\n");
		}

		sb.append("<table class=\"results\">\n<tr>");
		// These keys must stay in the same order as the values in the row loop below, one column
		// each.
		for (String key : new String[] { "result.name", "result.value", "result.flag", "result.range", "result.units",
				"result.status", "result.date" }) {
			sb.append("<th>").append(Messages.getString(key)).append("</th>");
		}
		sb.append("</tr>\n");
		for (int j = 0; j < handler.getOBXCount(i); j++) {
			// Marks the row so the bold rule in STYLE applies.
			sb.append(handler.isOBXAbnormal(i, j) ? "<tr class=\"abnormal\">" : "<tr>");
			for (String value : new String[] { handler.getOBXName(i, j), handler.getOBXResult(i, j),
					handler.getOBXAbnormalFlag(i, j), handler.getOBXReferenceRange(i, j), handler.getOBXUnits(i, j),
					handler.getOBXResultStatus(i, j), handler.getTimeStamp(i, j) }) {
				sb.append("<td>").append(html(value)).append("</td>");
			}
			sb.append("</tr>\n");
			for (int k = 0; k < handler.getOBXCommentCount(i, j); k++) {
				// An empty cell under the name, then one cell spanning the other six columns.
				sb.append("<tr><td></td><td colspan=\"6\" class=\"comment\">").append(html(handler.getOBXComment(i, j, k)))
						.append("</td></tr>\n");
			}
		}
		sb.append("</table>\n");

		String pdfData = handler.getPdfFromObx55(i);
		// Data is saved only when the text came from a file, since the file's folder and name are
		// needed.
		if (fileName != null && pdfData != null && !pdfData.isEmpty()) {
			// getAbsoluteFile makes getParent give the folder even for a bare name such as
			// "b.hl7".
			File hl7File = new File(fileName).getAbsoluteFile();
			// Named after the HL7 file plus the order index, so order 0 of b.hl7 gives b.hl7-0.pdf
			// beside it.
			File pdf = Utils.savePdfFile(hl7File.getParent(), hl7File.getName() + "-" + i + ".pdf", pdfData);
			if (pdf != null && pdf.exists()) {
				// The link uses the bare name, relative to the page, and is escaped so the page
				// stays well-formed XML.
				sb.append("<p><a href=\"").append(StringEscapeUtils.escapeXml10(pdf.getName())).append("\">")
						.append(Messages.getString("report.pdf")).append("</a></p>\n");
			}
		}
	}

	private static void row(StringBuilder sb, String key, String value) {
		// value is appended as given, so callers pass text already run through html.
		sb.append("<tr><th>").append(Messages.getString(key)).append("</th><td>").append(value).append("</td></tr>\n");
	}

	/**
	 * A handler value as HTML text: characters become entities, line breaks become br, and null
	 * shows as nothing.
	 */
	private static String html(String value) {
		if (value == null) {
			return "";
		}
		// Line breaks become self-closing br tags, which keeps the XHTML well-formed.
		return Utils.replaceCharToHtmlChar(value).replaceAll("\r\n|\r|\n", "<br/>");
	}
}
