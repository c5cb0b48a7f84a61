/*
 * Exercises Doit end to end on two sample messages. It covers the HTML report for an ORU and an
 * OUL, which handler each text is given, the order status numbers, the formatted file name, and
 * the PDF saved beside a file. The configured v2.6 handler reads the ORU, while the OUL gets the
 * generic adapter, so the OUL assertions check ChainnedMessageAdapter's answers through Doit.
 */
package ca.ralvivio.readhl7;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import parser.DefaultGenericHandler;
import parser.ORU_R01v26Handler;

class DoitTest {

	private static final String ORU = Samples.read("oru26.hl7");
	private static final String OUL = Samples.read("oul26.hl7");

	private final Doit doit = new Doit();

	@Test
	void oruReportHoldsPatientOrdersResultsAndComments() throws Exception {
		// The one-argument call is given no file path.
		String html = doit.getHtmlFromHl7(ORU);

		assertTrue(html.contains("Jean Dupont"));
		assertEquals(1, StringUtils.countMatches(html, "<h3>Glucose</h3>"));
		assertEquals(1, StringUtils.countMatches(html, "<h3>Formule sanguine</h3>"));
		// The flag sits in the third cell, after name and value, following the formatter's column
		// order.
		assertTrue(html.contains("<td>Glucose</td><td>7.5</td><td>H</td>"));
		// Accented letters come out as named entities, so the assertions search for the entity
		// form.
		assertTrue(html.contains("Valeur &eacute;lev&eacute;e"));
		assertTrue(html.contains("<td>N&eacute;gatif</td>"));
		assertTrue(html.contains("<td>H&eacute;moglobine</td><td>140</td>"));
		assertTrue(html.contains("&Agrave; jeun depuis 12 h"));

		MessageHandler handler = doit.getHandler(ORU);
		assertInstanceOf(ORU_R01v26Handler.class, handler);
		assertEquals(2, handler.getOBRCount());
		// The v2.6 handler adds the doctor id in parentheses, which the generic names() does not.
		assertEquals("Marie Tremblay (1234)", handler.getDocName());
		assertEquals(2, handler.getOBRCount());
	}

	@Test
	void oulReportHoldsItsResults() {
		String html = doit.getHtmlFromHl7(OUL);

		assertTrue(html.contains("Claire Martin"));
		// The row is marked abnormal from its H flag, and the reference range shows its '<' as
		// &lt;.
		assertTrue(html.contains("<tr class=\"abnormal\"><td>Cholest&eacute;rol</td><td>6.2</td><td>H</td><td>&lt;5.2</td><td>mmol/L</td>"));
		assertTrue(html.contains("&Agrave; surveiller"));
		assertTrue(html.contains("<tr><td>Triglyc&eacute;rides</td>"));
	}

	@Test
	void hiddenNameIsLeftOut() {
		// HIDE_NAME is static, so finally restores it for the other tests.
		Doit.HIDE_NAME = true;
		try {
			String html = doit.getHtmlFromHl7(ORU);
			assertFalse(html.contains("Dupont"));
			// Only the name row goes; the health number still shows.
			assertTrue(html.contains("DUPJ80011599"));
		} finally {
			Doit.HIDE_NAME = false;
		}
	}

	@Test
	void oulGetsTheGenericHandler() {
		MessageHandler handler = doit.getHandler(OUL);

		assertInstanceOf(DefaultGenericHandler.class, handler);
		assertEquals("OUL_R21", handler.getMsgType());
		assertEquals("Claire Martin", handler.getPatientName());
		assertEquals("1990-02-20", handler.getDOB());
		// Counted up to the first order's OBR-7 date, so the expected age does not change over
		// time.
		assertEquals("32", handler.getAge());
		assertEquals(1, handler.getOBRCount());
		assertEquals("Lipides", handler.getOBRName(0));
		assertEquals(2, handler.getOBXCount(0));
		assertEquals("6.2", handler.getOBXResult(0, 0));
		assertEquals("H", handler.getOBXAbnormalFlag(0, 0));
		assertTrue(handler.isOBXAbnormal(0, 0));
		assertFalse(handler.isOBXAbnormal(0, 1));
		assertEquals("mmol/L", handler.getOBXUnits(0, 1));
		assertEquals("Final", handler.getOBXResultStatus(0, 1));
		assertEquals("2023-01-16 09:00", handler.getTimeStamp(0, 0));
		assertEquals("Commentaire de requête", handler.getOBRComment(0, 0));
		assertEquals(1, handler.getOBXCommentCount(0, 0));
		assertEquals("À surveiller", handler.getOBXComment(0, 0, 0));
		assertEquals(0, handler.getOBXCommentCount(0, 1));
		assertEquals("C900, D900", handler.getAccessionNum());
		assertEquals("Paul Roy", handler.getDocName());
	}

	@Test
	void orderStatusFromLfText() {
		// 10 when every order is final, 8 with one order changed to C, 6 with one changed to P;
		// text that does not start with MSH gives 0.
		assertEquals(10, doit.getOrderStatusFromHl7(ORU));
		assertEquals(8, doit.getOrderStatusFromHl7(ORU.replace("|HE|F", "|HE|C")));
		assertEquals(6, doit.getOrderStatusFromHl7(ORU.replace("|CH|F", "|CH|P")));
		assertEquals(0, doit.getOrderStatusFromHl7("PID|1\n" + ORU));
		// The configured v2.6 handler reads ORC-5, so an order in process is not final.
		assertEquals(0, doit.getOrderStatusFromHl7(ORU.replace("ORC|RE|A124|B457", "ORC|RE|A124|B457||IP").replace('\n', '\r')));
	}

	@Test
	void formattedFileNameCarriesClientAndToday() {
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Built as "_", the id, "_", today as yyyyMMdd, "_" and the given name; a negative id
		// shows as 0.
		assertEquals("_42_" + today + "_r.html", doit.getFormattedFileName(42, "r.html"));
		assertEquals("_0_" + today + "_r.html", doit.getFormattedFileName(-1, "r.html"));
	}

	@Test
	void edPdfIsSavedBesideTheFileAndLinked(@TempDir Path dir) throws Exception {
		byte[] pdf = "%PDF-1.4 sample".getBytes("ISO-8859-1");
		// The PDF bytes travel base64-encoded in OBX-5.5 of an ED result appended to the OUL
		// sample's single order.
		String text = OUL + "OBX|3|ED|PDF^Rapport||^application^pdf^Base64^" + Base64.getEncoder().encodeToString(pdf) + "||||||F\n";
		File hl7File = dir.resolve("b.hl7").toFile();

		String html = doit.getHtmlFromHl7(text, hl7File.getPath());

		// Saved as the HL7 file's name plus "-0.pdf", 0 being the order index, in the same folder,
		// and linked by that bare name.
		assertArrayEquals(pdf, Files.readAllBytes(dir.resolve("b.hl7-0.pdf")));
		assertTrue(html.contains("<a href=\"b.hl7-0.pdf\">"));
		assertTrue(html.contains("<title>b.hl7</title>"));
	}
}
