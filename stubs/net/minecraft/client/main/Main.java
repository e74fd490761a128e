// Stand-in for Minecraft (stubs/): starts the client in the current folder. --world NAME plays
// saves/NAME; --server joins a dedicated server this process runs in the same folder, as an
// operator with --op. Lines on standard input: /command, esc, click X Y, type TEXT, scroll N,
// look, quit.
package net.minecraft.client.main;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.server.MinecraftServer;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path game = Path.of("").toAbsolutePath();
        Minecraft mc = Minecraft.start(game);
        List<String> options = List.of(args);
        int world = options.indexOf("--world");
        MinecraftServer server = options.contains("--server") ? MinecraftServer.dedicated(game) : null;
        if (world >= 0) {
            mc.execute(() -> mc.createWorldOpenFlows().openWorld(args[world + 1], () -> mc.gui.setScreen(new TitleScreen())));
        } else if (server != null) {
            server.start();
            new Thread(server::runServer, "Server thread").start();
            mc.execute(() -> mc.joinDedicated(server, options.contains("--op")));
        }
        net.minecraft.server.Main.readLines("Client input", line -> mc.execute(() -> mc.input(line)),
                () -> mc.execute(() -> mc.input("quit")));
        mc.run();
        if (server != null) server.halt(false);
    }
}
