/*
 * Starts the client as a child JVM with German as the system language and checks what it leaves in
 * options.txt. On the first start, a missing language or English becomes German, and a marker file
 * in config/ is written. While that marker exists, English is kept; another language chosen by the
 * player is always kept.
 */
package net.beltarel.rewind.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The first start of the stand-in client with a German system language. */
class LanguageTest {
	@TempDir
	Path game;

	private String startGerman(String options) throws Exception {
		if (options != null) Files.writeString(game.resolve("options.txt"), options);
		Process client = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.language=de", "-cp", System.getProperty("java.class.path"), "net.minecraft.client.main.Main")
				.directory(game.toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		client.getOutputStream().close();
		assertTrue(client.waitFor(30, TimeUnit.SECONDS));
		return Files.readString(game.resolve("options.txt"));
	}

	@Test
	void englishOrNoLanguageBecomesGermanOnce() throws Exception {
		assertTrue(startGerman(null).contains("lang:de_de"));
		assertTrue(Files.exists(game.resolve("config/auto-language.done")));
		// The marker from the first start stops a second switch to German.
		assertTrue(startGerman("version:4440\nlang:en_us\n").contains("lang:en_us"));
		Files.delete(game.resolve("config/auto-language.done"));
		// Only the lang line changes, and the rest of the file is written back as it was.
		assertEquals("version:4440\nlang:de_de\n", startGerman("version:4440\nlang:en_us\n"));
	}

	@Test
	void aChosenLanguageIsKept() throws Exception {
		assertEquals("version:4440\nlang:fr_fr\n", startGerman("version:4440\nlang:fr_fr\n"));
		assertTrue(Files.exists(game.resolve("config/auto-language.done")));
	}
}
