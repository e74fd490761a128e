// Stand-in for Fabric API (stubs/): a screen has been initialised.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Unlike Fabric API, this stub has only AFTER_INIT, with no BEFORE_INIT or per-screen events.
 */
public final class ScreenEvents {
    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int width, int height);
    }

    public static final Event<AfterInit> AFTER_INIT = new Event<>(listeners -> (client, screen, width, height) ->
            listeners.forEach(listener -> listener.afterInit(client, screen, width, height)));

    private ScreenEvents() {
    }
}
