/*
 * Checks DataTypeUtils conversions: Gender to and from HL7 sex codes, and an HL7 DTM or v2.4 TS to
 * a calendar, then a date back to a 14-digit string.
 */
package ca.ralvivio.readhl7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import ca.uhn.hl7v2.model.v24.datatype.TS;
import ca.uhn.hl7v2.model.v26.datatype.DTM;

class DataTypeUtilsTest {

	@Test
	void genderBothWays() {
		// Both directions: unknown or null program values become "U", while HL7 "U" gives null,
		// lowercase codes are read, and an unknown HL7 code throws.
		assertEquals("A", DataTypeUtils.getHl7GenderFromOscarGender("T"));
		assertEquals("N", DataTypeUtils.getHl7GenderFromOscarGender(Gender.U));
		assertEquals("U", DataTypeUtils.getHl7GenderFromOscarGender("X"));
		assertEquals("U", DataTypeUtils.getHl7GenderFromOscarGender((String) null));
		assertEquals(Gender.T, DataTypeUtils.getOscarGenderFromHl7Gender("a"));
		assertEquals(Gender.F, DataTypeUtils.getOscarGenderFromHl7Gender("F"));
		assertNull(DataTypeUtils.getOscarGenderFromHl7Gender("U"));
		assertThrows(IllegalArgumentException.class, () -> DataTypeUtils.getOscarGenderFromHl7Gender("Z"));
	}

	@Test
	void calendarsFromDtmAndTs() throws Exception {
		// GregorianCalendar months count from 0, so 0 is January, matching the 01 in the HL7 text.
		GregorianCalendar expected = new GregorianCalendar(2023, 0, 15, 8, 30, 5);

		DTM dtm = new DTM(null);
		dtm.setValue("20230115083005");
		assertEquals(expected.getTime(), DataTypeUtils.getCalendarFromDTM(dtm).getTime());

		TS ts = new TS(null);
		ts.getTimeOfAnEvent().setValue("20230115083005");
		assertEquals(expected.getTime(), DataTypeUtils.getCalendarFromDTM(ts).getTime());

		// A DTM with no value gives null.
		assertNull(DataTypeUtils.getCalendarFromDTM(new DTM(null)));
		assertEquals("20230115083005", DataTypeUtils.getAsHl7FormattedString(expected.getTime()));
	}
}
