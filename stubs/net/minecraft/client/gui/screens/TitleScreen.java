// Stand-in for Minecraft (stubs/): the title screen, shown outside a world.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.translatable("menu.title"));
    }

    @Override
    public void onClose() {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Only a text title; Minecraft draws a logo image and menu buttons.
        g.text(font, title.getString(), width / 2 - font.width(title.getString()) / 2, 30, 0xFFFFFFFF, false);
    }
}
