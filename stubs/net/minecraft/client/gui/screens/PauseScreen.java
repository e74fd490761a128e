// Stand-in for Minecraft (stubs/): the pause menu, opened with Escape in a world.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        // This is the only button. Minecraft's pause menu also offers options, advancements and
        // disconnect buttons.
        addRenderableWidget(Button.builder(Component.translatable("menu.returnToGame"), b -> onClose())
                .bounds(width / 2 - 102, height / 4 + 24, 204, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.text(font, title.getString(), width / 2 - font.width(title.getString()) / 2, 40, 0xFFFFFFFF, false);
    }
}
