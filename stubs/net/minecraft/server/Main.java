// Stand-in for Minecraft (stubs/): starts a dedicated server in the current folder, playing Fabric
// Loader first; each line on standard input runs as a console command ("stop" stops).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;
import net.minecraft.world.level.storage.LevelResource;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        MinecraftServer server = start(Path.of("").toAbsolutePath());
        readLines("Server console", line -> server.execute(() -> server.runConsoleLine(line)), () -> { });
        new Thread(server::runServer, "Server thread").start();
    }

    /** Hands each line of standard input to {@code line} on a daemon thread; then calls {@code end}. */
    public static void readLines(String name, Consumer<String> line, Runnable end) {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String read; (read = in.readLine()) != null; ) line.accept(read);
            } catch (IOException e) {
                // Standard input closed.
            }
            end.run();
        }, name);
        reader.setDaemon(true);
        reader.start();
    }

    /** Loads the mods as Fabric Loader does on a server, then opens the world and starts the server. */
    public static MinecraftServer start(Path game) throws IOException {
        FabricLoader loader = FabricLoader.load(game, EnvType.SERVER);
        loader.invoke("preLaunch", PreLaunchEntrypoint.class, PreLaunchEntrypoint::onPreLaunch);
        loader.invoke("main", ModInitializer.class, ModInitializer::onInitialize);
        MinecraftServer server = MinecraftServer.dedicated(game);
        server.start();
        System.out.println("Done: world " + server.getWorldPath(LevelResource.ROOT)
                .normalize().getFileName() + "; type stop to stop");
        return server;
    }
}
