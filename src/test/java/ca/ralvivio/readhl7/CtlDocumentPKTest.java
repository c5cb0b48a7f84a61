/*
 * Pins down CtlDocumentPK equality: both fields are compared together, and equal keys share a
 * hashCode.
 */
package ca.ralvivio.readhl7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class CtlDocumentPKTest {

	@Test
	void keysWithBothFieldsEqualAreEqual() {
		CtlDocumentPK key = new CtlDocumentPK(12, "m");
		assertEquals(new CtlDocumentPK(12, "m"), key);
		assertEquals(new CtlDocumentPK(12, "m").hashCode(), key.hashCode());
		assertNotEquals(new CtlDocumentPK(12, "n"), key);
		assertNotEquals(new CtlDocumentPK(13, "m"), key);
	}

	@Test
	void aKeyWithANullFieldEqualsNothing() {
		CtlDocumentPK key = new CtlDocumentPK(12, null);
		// A null in either field makes a key unequal to every key, itself included.
		assertNotEquals(key, key);
		assertNotEquals(new CtlDocumentPK(null, "m"), new CtlDocumentPK(null, "m"));
	}
}
