/*
 * Exercises the global locale held by LocaleProvider and the Messages lookup that follows it. The
 * reset after each test keeps one test's locale from leaking into the next.
 */
package ca.ralvivio.readhl7.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LocaleProviderTest {

	@AfterEach
	void reset() {
		LocaleProvider.reset();
	}

	@Test
	void parseLocale() {
		assertEquals(Locale.CANADA_FRENCH, LocaleProvider.parseLocale("fr_CA"));
		// An unknown country keeps only the language, while FR and the four-part a_b_c_d both
		// parse to null.
		assertEquals(Locale.FRENCH, LocaleProvider.parseLocale("fr_XX"));
		assertNull(LocaleProvider.parseLocale("FR"));
		assertNull(LocaleProvider.parseLocale("a_b_c_d"));
	}

	@Test
	void unsupportedLocaleFallsBackToFrench() {
		// German falls back to French, but es_MX is kept whole.
		LocaleProvider.setLocale(Locale.GERMAN);
		assertEquals(Locale.FRENCH, LocaleProvider.getLocale());
		LocaleProvider.setLocale("es_MX");
		assertEquals(new Locale("es", "MX"), LocaleProvider.getLocale());
	}

	@Test
	void messagesFollowTheLocale() {
		LocaleProvider.setLocale(Locale.FRENCH);
		assertEquals("Résultat", Messages.getString("result.value"));
		LocaleProvider.setLocale(Locale.ENGLISH);
		assertEquals("Result", Messages.getString("result.value"));
		LocaleProvider.setLocale("es");
		assertEquals("Resultado", Messages.getString("result.value"));
		// A missing key comes back wrapped in exclamation marks.
		assertEquals("!nothing!", Messages.getString("nothing"));
	}
}
