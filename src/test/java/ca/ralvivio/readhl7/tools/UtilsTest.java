/*
 * Exercises the file and text helpers of Utils inside a JUnit temporary folder: zipping and
 * unzipping, copying and deleting trees, properties files, accent and HTML conversion, the PDF
 * name guard and process exit status.
 */
package ca.ralvivio.readhl7.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {

	/**
	 * JUnit injects a fresh folder for each test and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@Test
	void zipToStoreThenUncompressGivesTheFilesBack() throws Exception {
		Path in = Files.createDirectory(dir.resolve("in"));
		Files.writeString(in.resolve("a.txt"), "alpha");
		Files.writeString(in.resolve("b.log"), "skipped");
		String zip = dir.resolve("out.zip").toString();

		// Only files ending in .txt are archived, so b.log must be absent after extraction.
		Utils.zipToStore(in.toString(), ".txt", zip);
		// Entries keep the folder path, so their folder must stand under the target first.
		File target = new File(dir.resolve("x").toFile(), in.resolve("a.txt").toString());
		target.getParentFile().mkdirs();

		assertTrue(Utils.uncompress(new File(zip), dir.resolve("x").toString()));
		assertEquals("alpha", Files.readString(target.toPath()));
		assertFalse(new File(target.getParentFile(), "b.log").exists());
	}

	@Test
	void uncompressMakesTheFolderEntries() throws Exception {
		File zip = dir.resolve("d.zip").toFile();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			// A directory entry ends with a slash; uncompress must create it so the file entry
			// that follows has a parent folder.
			out.putNextEntry(new ZipEntry("d/"));
			out.putNextEntry(new ZipEntry("d/a.txt"));
			out.write("alpha".getBytes(StandardCharsets.UTF_8));
		}

		assertTrue(Utils.uncompress(zip, dir.toString()));
		assertEquals("alpha", Files.readString(dir.resolve("d/a.txt")));
	}

	@Test
	void copyDirectoryThenDeleteDirectory() throws Exception {
		Path src = Files.createDirectories(dir.resolve("src/sub"));
		Files.writeString(src.resolve("f.txt"), "data");
		File dst = dir.resolve("dst").toFile();

		assertTrue(Utils.copyDirectory(dir.resolve("src").toFile(), dst));
		assertEquals("data", Files.readString(dst.toPath().resolve("sub/f.txt")));
		assertTrue(Utils.deleteDirectory(dst, false));
		assertFalse(dst.exists());
	}

	@Test
	void propertiesFileRoundTrip() {
		File file = dir.resolve("p.properties").toFile();
		// A missing file gives empty Properties, not an error; the round trip keeps the non-ASCII
		// value.
		assertTrue(Utils.getPropertiesFromFile(file).isEmpty());
		Properties props = new Properties();
		props.setProperty("key", "valeur é");

		Utils.setPropertiesToFile(file, props);

		assertEquals(props, Utils.getPropertiesFromFile(file));
	}

	@Test
	void textHelpers() {
		assertEquals("ECOLE A CA ici", Utils.removeAccent("ÉCOLE À ÇA ici"));
		assertEquals("", Utils.removeAccent(null));
		// Both < and é become named entities, and the no-break space U+00A0 becomes &nbsp;.
		assertEquals("a &lt; b &eacute;&nbsp;c", Utils.replaceCharToHtmlChar("a < b é\u00a0c"));
	}

	@Test
	void savePdfFileRefusesANameOutsideItsFolder() {
		// A name that climbs out of the folder with .. gives null and writes nothing in the
		// parent.
		assertNull(Utils.savePdfFile(dir.resolve("pdf").toString(), "../x.pdf", "QUJD"));
		assertFalse(dir.resolve("x.pdf").toFile().exists());
	}

	@Test
	void doProcessGivesTheExitStatus() {
		// The Unix commands true and false exit with 0 and 1, which doProcess reports as true and
		// false.
		assertTrue(new Utils().doProcess(new String[] { "true" }, null));
		assertFalse(new Utils().doProcess(new String[] { "false" }, null));
	}
}
