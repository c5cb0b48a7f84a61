/*
 * Checks how JoinList filters and decorates entries. Blanks and nulls are dropped unless allowed,
 * duplicates only with setNoDuplicate, and prefix and suffix wrap each entry before trimming,
 * which removes the outer spaces.
 */
package ca.ralvivio.readhl7.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JoinListTest {

	@Test
	void blanksAreDroppedUnlessAllowed() {
		assertEquals("a, b", new JoinList(", ", "a", "", " ", null, "b").toString());
		JoinList list = new JoinList("|");
		list.setAllowBlank(true);
		list.add("a").add("").add((String) null);
		assertEquals("a||", list.toString());
	}

	@Test
	void duplicatesAreDroppedWhenAsked() {
		assertEquals("a,a", new JoinList(",", "a", "a").toString());
		assertEquals("a,b", new JoinList(",").setNoDuplicate(true).add("a").add("b").add("a").toString());
	}

	@Test
	void prefixAndSuffixWrapEachEntryBeforeTrimming() {
		JoinList list = new JoinList(",").setPrefix(" '").setSuffix("' ").setTrim(true);
		list.add("x").add(1);
		assertEquals("'x','1'", list.toString());
	}
}
