// Stand-in for Minecraft (stubs/): a screen with a title, a size and widgets that take clicks.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        widgets.clear();
        init();
    }

    protected void init() {
    }

    public List<AbstractWidget> widgets() {
        return widgets;
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** Escape, or a screen's own close: back to the game. */
    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /** Draws the screen; widgets are listed by what looks at the frame. */
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
    }

    /** Focuses and clicks the widget under the mouse. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        AbstractWidget hit = null;
        for (AbstractWidget widget : widgets) {
            if (widget instanceof EditBox box) box.setFocused(false);
            if (widget.isMouseOver(event.x(), event.y())) hit = widget;
        }
        if (hit == null) return false;
        hit.onClick();
        return true;
    }

    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        return false;
    }

    /** Typed text goes to the focused text field. */
    public void charTyped(String text) {
        for (AbstractWidget widget : widgets) {
            if (widget instanceof EditBox box && box.isFocused()) box.insertText(text);
        }
    }

    public boolean isPauseScreen() {
        return true;
    }
}
