package net.beltarel.rewind;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.jspecify.annotations.Nullable;

/**
 * The mod's settings, kept in {@code config/rewind.json} under the game folder. A missing file is
 * written with the defaults; an unreadable one leaves the defaults.
 */
public final class RewindConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static @Nullable RewindConfig instance;

	/** Folder under the game folder that holds {@code <world>/<snapshot>/}. */
	public String snapshotDir = "snapshots";
	/** Minutes between automatic snapshots; 0 is off. */
	public int autoIntervalMinutes = 0;
	/** Automatic snapshots kept. */
	public int autoKeep = 5;
	/** Safety snapshots taken before restores kept. */
	public int keepBeforeRestore = 3;
	/** Seconds between a restore on a dedicated server and its stop. */
	public int restoreWarningSeconds = 10;
	/** Exit code after a restore on a dedicated server, so a script can restart it; 0: don't exit. */
	public int restartExitCode = 0;

	public static synchronized RewindConfig get() {
		if (instance == null) {
			instance = new RewindConfig();
			Path file = file();
			if (!Files.exists(file)) {
				instance.save();
			} else {
				try (Reader reader = Files.newBufferedReader(file)) {
					RewindConfig read = GSON.fromJson(reader, RewindConfig.class);
					if (read != null) {
						instance = read;
					}
				} catch (Exception e) {
					Rewind.LOGGER.error("Could not read {}; using the defaults", file, e);
				}
			}
		}
		return instance;
	}

	public synchronized void save() {
		Path file = file();
		try {
			Files.createDirectories(file.getParent());
			Files.writeString(file, GSON.toJson(this));
		} catch (IOException e) {
			Rewind.LOGGER.error("Could not write {}", file, e);
		}
	}

	private static Path file() {
		return FabricLoader.getInstance().getGameDir().resolve("config").resolve("rewind.json");
	}
}
