// Stand-in for Minecraft (stubs/): shows one screen at a time.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

public class Gui {
    private final Minecraft minecraft;
    public Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Opens a screen; none outside a world is the title screen. */
    public void setScreen(Screen screen) {
        if (screen == null && minecraft.level == null) screen = new TitleScreen();
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, minecraft.width, minecraft.height);
            ScreenEvents.AFTER_INIT.invoker().afterInit(minecraft, screen, minecraft.width, minecraft.height);
        }
    }
}
