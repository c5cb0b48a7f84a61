/*
 * Checks ChainnedMessageAdapter through two of its v2.4 subclasses and through
 * DefaultGenericHandler, which gets its text through init. Each test edits the v2.6 ORU sample
 * with String.replace to build the one case it needs, so the assertions depend on the sample's
 * exact field text.
 */
package ca.ralvivio.readhl7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.v24.message.ORU_R01;
import ca.uhn.hl7v2.model.v24.message.OUL_R21;
import ca.uhn.hl7v2.parser.PipeParser;
import parser.DefaultGenericHandler;

class ChainnedMessageAdapterTest {

	private static final String ORU = Samples.read("oru26.hl7");

	/**
	 * Rewrites the version from 2.6 to 2.4 and LF to CR, so the v2.4 message classes parse the
	 * same sample.
	 */
	private static Message parseV24(String name) throws Exception {
		PipeParser parser = new PipeParser();
		parser.getParserConfiguration().setValidating(false);
		return parser.parse(Samples.read(name).replace("|2.6\n", "|2.4\n").replace('\n', '\r'));
	}

	/**
	 * init must run before any getter, since the handler starts with no message.
	 */
	private static DefaultGenericHandler generic(String text) throws Exception {
		DefaultGenericHandler handler = new DefaultGenericHandler();
		handler.init(text);
		return handler;
	}

	@Test
	void oruV24HandlerAnswersThroughTheAdapter() throws Exception {
		ORU_R01v24Handler handler = new ORU_R01v24Handler((ORU_R01) parseV24("oru26.hl7"));

		assertEquals("ORU_R01:BIOCHIMIE", handler.getMessageStructureType());
		assertEquals("Jean Dupont", handler.getPatientName());
		assertEquals(2, handler.getOBRCount());
		assertEquals("7.5", handler.getOBXResult(0, 0));
		assertEquals("NEG Négatif", handler.getOBXResult(0, 1));
		assertEquals("Hémoglobine", handler.getOBXName(1, 0));
		assertEquals("A123, B456", handler.getAccessionNum());
		assertEquals("Marie Tremblay", handler.getDocName());
		assertNull(handler.getPrelDate());
	}

	@Test
	void oulV24HandlerAnswersThroughTheAdapter() throws Exception {
		OUL_R21Handler handler = new OUL_R21Handler((OUL_R21) parseV24("oul26.hl7"));

		assertEquals("OUL_R21:LIPIDES", handler.getMessageStructureType());
		assertEquals("Claire Martin", handler.getPatientName());
		assertEquals(2, handler.getOBXCount(0));
		assertEquals("<5.2", handler.getOBXReferenceRange(0, 0));
		assertEquals("C900, D900", handler.getAccessionNum());
	}

	@Test
	void healthNumberAndFileNumbersComeFromPid3() throws Exception {
		// The repetition's component 4 no longer starts with RAMQ, but component 5 is now CANQC,
		// so it is still the health number and drops out of the file numbers.
		DefaultGenericHandler handler = generic(ORU.replace("^^^RAMQ^HC", "^^^QC^CANQC"));
		assertEquals("DUPJ80011599", handler.getHealthNum());
		assertEquals("123456", handler.getFileNum());

		// With that repetition replaced by one no authority check accepts, PID-2 becomes the
		// health number, and every PID-3 id is a file number.
		handler = generic(ORU.replace("~DUPJ80011599^^^RAMQ^HC", "~999^^^HOSP^PI"));
		assertEquals("PID2ID", handler.getHealthNum());
		assertEquals("123456, 999", handler.getFileNum());
	}

	@Test
	void orderStatusFollowsTheFirstOrderThatIsNotFinal() throws Exception {
		// X counts as done like F, so orders that are all finished still give F.
		assertEquals("F", generic(ORU.replace("|HE|F", "|HE|X")).getOrderStatus());
		assertEquals("P", generic(ORU.replace("|CH|F", "|CH|I").replace("|HE|F", "|HE|C")).getOrderStatus());
		// C on the first order is returned at once.
		assertEquals("C", generic(ORU.replace("|CH|F", "|CH|C").replace("|HE|F", "|HE|P")).getOrderStatus());
	}

	@Test
	void accessionNumberFallsBackToObrThenToTheMessageId() throws Exception {
		// Equal placer and filler numbers appear once.
		assertEquals("A123", generic(ORU.replace("ORC|RE|A123|B456", "ORC|RE|A123|A123")).getAccessionNum());
		// Without the ORC, the numbers come from OBR-2 and OBR-3.
		assertEquals("A123, B456", generic(ORU.replace("ORC|RE|A123|B456\n", "")).getAccessionNum());
		// With OBR-2 and OBR-3 empty too, MSH-10 is the answer.
		assertEquals("MSG0001", generic(ORU.replace("ORC|RE|A123|B456\n", "").replace("OBR|1|A123|B456|", "OBR|1|||")).getAccessionNum());
	}

	@Test
	void timeStampAndDatesFollowTheirPrecision() throws Exception {
		// The first result becomes pending, and the second order's result gets an OBX-14 with a
		// zone offset.
		DefaultGenericHandler handler = generic(ORU.replace("|H|||F", "|H|||I").replace("120-160||||F", "120-160||||F|||202301151015-0500"));
		assertEquals("", handler.getTimeStamp(0, 0));
		// There is no OBX-14 here, so the order's OBR-7 is used.
		assertEquals("2023-01-15 08:00", handler.getTimeStamp(0, 1));
		// The -0500 offset is cut off, not applied: 202301151015 prints as 2023-01-15 10:15.
		assertEquals("2023-01-15 10:15", handler.getTimeStamp(1, 0));
		assertEquals("Attente", handler.getOBXResultStatus(0, 0));
		assertEquals(2, handler.getOBXFinalResultCount());
		assertEquals("1980-01-15", handler.getDOB());
		// The age runs from the birth date to the first order's date, not to today, so it stays
		// fixed.
		assertEquals("43", handler.getAge());
		// An order index past the end gives "" rather than an exception.
		assertEquals("", handler.getTimeStamp(5, 0));
	}

	@Test
	void edPdfDspLinesAndSpecimenAreRead() throws Exception {
		// The appended SPM and ED result attach to the last order, index 1, because the walk gives
		// them to the latest OBR.
		DefaultGenericHandler handler = generic(ORU + "SPM|1||||||^Ponction veineuse\nOBX|2|ED|PDF^Rapport||^application^pdf^Base64^QUJD||||||F\nDSP|1||A < B\n");
		assertEquals("QUJD", handler.getPdfFromObx55(1));
		assertEquals("", handler.getPdfFromObx55(0));
		assertEquals("Ponction veineuse", handler.getSpecimenName(1));
		assertEquals("A &lt; B", handler.getDspLines()[0]);
	}
}
