package ca.ralvivio.readhl7;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads the sample messages under src/test/resources; they end their segments with LF.
 */
public final class Samples {

	private Samples() {
	}

	public static String read(String name) {
		try (InputStream is = Samples.class.getResourceAsStream("/" + name)) {
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
