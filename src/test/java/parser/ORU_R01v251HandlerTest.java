/*
 * Parses the shared sample with its version field rewritten to 2.5.1 and LF segment ends kept. It
 * checks what ORU_R01v251Handler extracts: patient, order and result fields, timestamp formatting
 * and the doctor's name fallback.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import ca.ralvivio.readhl7.Samples;

class ORU_R01v251HandlerTest {

	@Test
	void readsLfSeparatedText() throws Exception {
		ORU_R01v251Handler handler = new ORU_R01v251Handler();
		// Changing the HE order status from F to P makes getOrderStatus report P.
		handler.init(Samples.read("oru26.hl7").replace("|2.6\n", "|2.5.1\n").replace("|HE|F", "|HE|P"));

		assertEquals("Jean Dupont", handler.getPatientName());
		assertEquals(2, handler.getOBRCount());
		assertEquals("Glucose", handler.getOBXName(0, 0));
		assertEquals("7.5", handler.getOBXResult(0, 0));
		assertEquals("H", handler.getOBXAbnormalFlag(0, 0));
		assertEquals("Valeur élevée", handler.getOBXComment(0, 0, 0));
		assertEquals("A123, B456", handler.getAccessionNum());
		assertEquals("P", handler.getOrderStatus());
		assertEquals("Marie Tremblay", handler.getDocName());
		assertEquals(2, handler.getOBRCount());
	}

	@Test
	void timestampKeepsItsDateWithFractionAndZone() throws Exception {
		ORU_R01v251Handler handler = new ORU_R01v251Handler();
		// With fractional seconds and a +0100 zone appended, the formatted date still shows the
		// plain time to the second.
		handler.init(Samples.read("oru26.hl7").replace("|2.6\n", "|2.5.1\n").replace("|20230115080000|", "|20230115080000.5+0100|"));

		assertEquals("2023-01-15 08:00:00", handler.getMsgDate());
	}

	@Test
	void doctorWithoutSurnameKeepsHisGivenName() throws Exception {
		ORU_R01v251Handler handler = new ORU_R01v251Handler();
		handler.init(Samples.read("oru26.hl7").replace("|2.6\n", "|2.5.1\n").replace("1234^Tremblay^Marie", "1234^^Marie"));

		assertEquals("Marie", handler.getDocName());
	}
}
