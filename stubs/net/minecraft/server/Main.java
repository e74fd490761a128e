// Stand-in for Minecraft (stubs/): starts a dedicated server in the current folder, playing Fabric
// Loader first; each line on standard input runs as a console command ("stop" stops).
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        MinecraftServer server = start(Path.of("").toAbsolutePath());
        Thread console = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String command = line;
                    server.execute(() -> server.runConsoleLine(command));
                }
            } catch (IOException e) {
                // Standard input closed: the server goes on until stopped.
            }
        }, "Server console");
        console.setDaemon(true);
        console.start();
        new Thread(server::runServer, "Server thread").start();
    }

    /** Loads the mods as Fabric Loader does on a server, then opens the world and starts the server. */
    public static MinecraftServer start(Path game) throws IOException {
        FabricLoader loader = FabricLoader.load(game, EnvType.SERVER);
        loader.invoke("preLaunch", PreLaunchEntrypoint.class, PreLaunchEntrypoint::onPreLaunch);
        loader.invoke("main", ModInitializer.class, ModInitializer::onInitialize);
        MinecraftServer server = MinecraftServer.dedicated(game);
        server.start();
        System.out.println("Done: world " + server.getWorldPath(net.minecraft.world.level.storage.LevelResource.ROOT)
                .normalize().getFileName() + "; type stop to stop");
        return server;
    }
}
