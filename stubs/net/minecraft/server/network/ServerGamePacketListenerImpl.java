// Stand-in for Minecraft (stubs/): the server's end of a player's connection.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** The client's end. */
    public interface Remote {
        void receive(CustomPacketPayload payload);

        void message(Component message);

        void disconnected(Component reason);
    }

    private final ServerPlayer player;
    private final Remote remote;
    private volatile boolean closed;

    public ServerGamePacketListenerImpl(ServerPlayer player, Remote remote) {
        this.player = player;
        this.remote = remote;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Remote remote() {
        return remote;
    }

    public void send(CustomPacketPayload payload) {
        if (!closed) remote.receive(payload);
    }

    /** Ends the connection: the player leaves the server, and the client is told why. */
    public void disconnect(Component reason) {
        if (closed) return;
        closed = true;
        MinecraftServer server = player.level().getServer();
        // This only drops the player from the list, whereas Minecraft's leave also saves the
        // player and broadcasts a left-the-game message.
        server.getPlayerList().getPlayers().remove(player);
        ServerPlayConnectionEvents.DISCONNECT.invoker().accept(this, server);
        remote.disconnected(reason);
    }
}
