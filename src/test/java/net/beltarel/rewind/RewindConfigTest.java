/*
 * Checks how RewindConfig loads: a missing file is written with the defaults, a saved change is
 * read back on the next load, and a malformed file leaves the defaults in place without being
 * rewritten. load() imitates a restart by clearing the cached static instance through reflection
 * before calling get().
 */
package net.beltarel.rewind;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RewindConfigTest {
	@TempDir
	Path game;

	/** A new start of the game: the config is read again. */
	private RewindConfig load() throws ReflectiveOperationException, IOException {
		FabricLoader.load(game, EnvType.SERVER);
		// get() only reads the file while instance is null, so clearing it forces a fresh read.
		var instance = RewindConfig.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return RewindConfig.get();
	}

	@Test
	void missingFileIsWrittenWithDefaultsAndASavedChangeIsReadBack() throws Exception {
		RewindConfig config = load();
		assertEquals("snapshots", config.snapshotDir);
		assertEquals(0, config.autoIntervalMinutes);
		assertEquals(5, config.autoKeep);
		assertEquals(3, config.keepBeforeRestore);
		assertEquals(10, config.restoreWarningSeconds);
		assertEquals(0, config.restartExitCode);
		Path file = game.resolve("config/rewind.json");
		assertTrue(Files.readString(file).contains("\"autoKeep\": 5"));

		config.autoIntervalMinutes = 15;
		config.autoKeep = 2;
		config.save();
		RewindConfig read = load();
		// A new object proves the values came from the file, not from the cache.
		assertNotSame(config, read);
		assertEquals(15, read.autoIntervalMinutes);
		assertEquals(2, read.autoKeep);
		// A field that was not changed keeps the default that was written with the others.
		assertEquals(3, read.keepBeforeRestore);
	}

	@Test
	void unreadableFileLeavesTheDefaults() throws Exception {
		Files.createDirectories(game.resolve("config"));
		// Gson fails on this text. get() logs the error and keeps the default instance.
		Files.writeString(game.resolve("config/rewind.json"), "{ not json");
		assertEquals(5, load().autoKeep);
		// save() only runs when the file is missing, so a broken file is left as it was.
		assertEquals("{ not json", Files.readString(game.resolve("config/rewind.json")));
	}
}
