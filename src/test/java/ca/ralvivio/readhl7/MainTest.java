/*
 * Runs the program end to end: two sample messages are written into a fresh subfolder under a
 * fixed base directory, main is called with no arguments, and the test expects an HTML report and
 * a PDF beside each message and both accession numbers printed. Standard output goes to a buffer
 * during the call, and the finally block restores it and removes what the test made.
 */
package ca.ralvivio.readhl7;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

class MainTest {

	@Test
	void writesReportsAndPdfsBesideEachFile() throws Exception {
		File base = new File("/Users/testuser/labo_test");
		// Checked before anything is created, so cleanup deletes the whole base only if this test
		// made it, and otherwise only its own subfolder.
		boolean madeBase = !base.exists();
		File sub = new File(base, "readhl7-test-" + System.nanoTime());
		assertTrue(sub.mkdirs());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			Files.writeString(sub.toPath().resolve("a.hl7"), Samples.read("oru26.hl7"));
			Files.writeString(sub.toPath().resolve("b.hl7"), Samples.read("oul26.hl7"));
			System.setOut(new PrintStream(printed, true, "UTF-8"));

			Main.main(new String[0]);

			System.setOut(out);
			assertTrue(Files.readString(sub.toPath().resolve("a2.html")).contains("Jean Dupont"));
			assertTrue(Files.readString(sub.toPath().resolve("b2.html")).contains("Claire Martin"));
			for (String pdf : new String[] { "a.hl7-OFYS.pdf", "b.hl7-OFYS.pdf" }) {
				byte[] bytes = Files.readAllBytes(sub.toPath().resolve(pdf));
				assertEquals("%PDF", new String(bytes, 0, 4, StandardCharsets.ISO_8859_1));
			}
			String list = printed.toString("UTF-8");
			assertTrue(list.contains("'A123'") && list.contains("'C900'"), list);
		} finally {
			System.setOut(out);
			FileUtils.deleteDirectory(madeBase ? base : sub);
		}
	}
}
