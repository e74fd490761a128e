package net.beltarel.rewind;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

/**
 * On a dedicated server, applies a snapshot restore left pending by the previous run, before
 * Minecraft has opened any of the world's files.
 */
public class RewindPreLaunch implements PreLaunchEntrypoint {

    @Override
    public void onPreLaunch() {
        // Pre-launch entrypoints also run on clients, which restore by other means.
        if (FabricLoader.getInstance().getEnvironmentType() != EnvType.SERVER) {
            // Only dedicated servers restore before launch.
            return;
        }
        try {
            Path game = FabricLoader.getInstance().getGameDir();

            // Falls back to "world", as the server does when level-name is missing.
            String levelName = "world";
            Path properties = game.resolve("server.properties");
            if (Files.isRegularFile(properties)) {
                Properties read = new Properties();
                try (Reader reader = Files.newBufferedReader(properties)) {
                    read.load(reader);
                }
                levelName = read.getProperty("level-name", "world");
            }

            // The path is made absolute and normalized, so a level-name such as "./world" still
            // gives "world" as the file name that keys the snapshot root.
            Path world = game.resolve(levelName).toAbsolutePath().normalize();
            String done = SnapshotStore.applyPending(world, SnapshotStore.root(game, world.getFileName().toString()));
            // applyPending returns null when no restore is pending.
            if (done != null) {
                Rewind.LOGGER.warn("Restored snapshot {} into {} before start-up", done, world);
            }
        } catch (Exception e) {
            // The server still starts; the restore is only logged as failed.
            Rewind.LOGGER.error("Could not apply a pending snapshot restore", e);
        }
    }
}
