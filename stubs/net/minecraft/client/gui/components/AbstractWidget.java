// Stand-in for Minecraft (stubs/): a clickable part of a screen.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    protected final Component message;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public boolean isMouseOver(double mx, double my) {
        return mx >= x && my >= y && mx < x + width && my < y + height;
    }

    public abstract void onClick();

    /** What "look" shows: kind, bounds and label or value. */
    public String describe() {
        return getClass().getSimpleName() + " " + x + "," + y + " " + width + "x" + height + " [" + message.getString() + "]";
    }
}
