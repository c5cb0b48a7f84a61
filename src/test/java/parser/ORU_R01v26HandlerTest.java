/*
 * Checks ORU_R01v26Handler on the shared sample after turning each LF into the CR that HL7 uses to
 * end segments, changing one field per case by string replacement. Cases cover how the order
 * status and accession number are chosen, the health and file numbers, coded results, timestamps
 * and DSP display lines.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ca.ralvivio.readhl7.Samples;

class ORU_R01v26HandlerTest {

	private static final String ORU = Samples.read("oru26.hl7");

	private static ORU_R01v26Handler handler(String text) throws Exception {
		ORU_R01v26Handler handler = new ORU_R01v26Handler();
		handler.init(text.replace('\n', '\r'));
		return handler;
	}

	@Test
	void orderStatusTakesOrcCodesBeforeObrStatus() throws Exception {
		assertEquals("F", handler(ORU).getOrderStatus());
		// An ORC status of IP gives I. Without it, OBR statuses P and C give C, and X with an
		// empty status gives P.
		assertEquals("I", handler(ORU.replace("ORC|RE|A124|B457", "ORC|RE|A124|B457||IP")).getOrderStatus());
		assertEquals("C", handler(ORU.replace("|CH|F", "|CH|P").replace("|HE|F", "|HE|C")).getOrderStatus());
		assertEquals("P", handler(ORU.replace("|HE|F", "|HE|X").replace("|CH|F", "|CH|")).getOrderStatus());
	}

	@Test
	void accessionNumberIsPlacerThenFillerThenMessageId() throws Exception {
		assertEquals("A123, B456", handler(ORU).getAccessionNum());
		// Equal placer and filler numbers appear once; with neither, the message control ID is
		// used.
		assertEquals("A123", handler(ORU.replace("ORC|RE|A123|B456", "ORC|RE|A123|A123")).getAccessionNum());
		assertEquals("B456", handler(ORU.replace("ORC|RE|A123|B456", "ORC|RE||B456")).getAccessionNum());
		assertEquals("MSG0001", handler(ORU.replace("ORC|RE|A123|B456", "ORC|RE")).getAccessionNum());
	}

	@Test
	void healthNumberIsTheRamqIdentifier() throws Exception {
		ORU_R01v26Handler handler = handler(ORU);
		assertEquals("DUPJ80011599", handler.getHealthNum());
		assertEquals("123456", handler.getFileNum());
	}

	@Test
	void codedFirstComponentGivesWayToItsText() throws Exception {
		ORU_R01v26Handler handler = handler(ORU.replace("NEG^Négatif", "NEG^Négatif~pos^faible"));
		assertEquals("Négatif pos faible", handler.getOBXResult(0, 1));
		assertEquals("7.5", handler.getOBXResult(0, 0));
	}

	@Test
	void timestampKeepsItsDateWithFractionAndZone() throws Exception {
		assertEquals("2023-01-15 08:30", handler(ORU.replace("|20230115083000|", "|20230115083000.1234+0100|")).getMsgDate());
	}

	@Test
	void dspLinesKeepTheirSpacing() throws Exception {
		ORU_R01v26Handler handler = handler(ORU + "DSP|1||GLUCOSE  7.5\nDSP|2||É\nDSP|4||skipped\n");
		assertArrayEquals(new String[] { "GLUCOSE&nbsp;&nbsp;7.5", "&Eacute;" }, handler.getDspLines());
	}
}
