// Stand-in for Minecraft (stubs/): a screen that shows one message.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

public class GenericMessageScreen extends Screen {
    public GenericMessageScreen(Component message) {
        super(message);
    }

    /**
     * The empty body means Escape leaves the message on screen.
     */
    @Override
    public void onClose() {
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.text(font, title.getString(), width / 2 - font.width(title.getString()) / 2, 70, 0xFFFFFFFF, false);
    }
}
