// Stand-in for Fabric API (stubs/): a player's connection to the server has ended.
package net.fabricmc.fabric.api.networking.v1;

import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class ServerPlayConnectionEvents {
    public static final Event<BiConsumer<ServerGamePacketListenerImpl, MinecraftServer>> DISCONNECT =
            new Event<>(listeners -> (handler, server) -> listeners.forEach(l -> l.accept(handler, server)));

    private ServerPlayConnectionEvents() {
    }
}
