// Stand-in for Minecraft (stubs/): a text field that takes typed text while focused.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private int maxLength = 32;
    private Component hint = Component.empty();
    private boolean focused;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean isFocused() {
        return focused;
    }

    /**
     * Appends at the end of the value, since this stub has no cursor or selection. Minecraft's
     * EditBox inserts at the cursor and drops characters that are not allowed.
     */
    public void insertText(String text) {
        setValue(value + text);
    }

    @Override
    public void onClick() {
        focused = true;
    }

    @Override
    public String describe() {
        return super.describe() + (value.isEmpty() ? " hint \"" + hint.getString() + "\"" : " \"" + value + "\"")
                + (focused ? " (focused)" : "");
    }
}
