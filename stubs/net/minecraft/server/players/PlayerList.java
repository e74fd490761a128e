// Stand-in for Minecraft (stubs/): the players on a server.
package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    /** Tells every player, and the console. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        // The overlay flag is ignored; Minecraft shows overlay messages above the hotbar, not in
        // chat.
        server.console.sendSystemMessage(message);
        for (ServerPlayer player : players) player.sendSystemMessage(message);
    }
}
