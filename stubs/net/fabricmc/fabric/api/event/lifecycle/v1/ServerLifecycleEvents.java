// Stand-in for Fabric API (stubs/): a server has started, or has stopped.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    public static final Event<Consumer<MinecraftServer>> SERVER_STARTED = Event.of();
    public static final Event<Consumer<MinecraftServer>> SERVER_STOPPED = Event.of();

    private ServerLifecycleEvents() {
    }
}
