// Stand-in for Minecraft (stubs/): a chat text that can be styled and appended to.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.withColor(format);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String sibling) {
        return append(Component.literal(sibling));
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    /** This part alone, without its siblings. */
    public String contents() {
        if (key == null) return text;
        // Arguments are flattened to plain strings, so their styles and click events are lost.
        // Minecraft keeps argument components as styled parts of the text.
        Object[] shown = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            shown[i] = args[i] instanceof Component c ? c.getString() : String.valueOf(args[i]);
        }
        return Language.getInstance().format(key, fallback, shown);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    /** The text with the command behind each clickable part, as the console shows it. */
    public String getStringWithClicks() {
        StringBuilder out = new StringBuilder(contents());
        for (Component sibling : siblings) {
            out.append(sibling instanceof MutableComponent m ? m.getStringWithClicks() : sibling.getString());
        }
        ClickEvent click = style.clickEvent();
        if (click != null) {
            out.append(" <").append(click instanceof ClickEvent.RunCommand ? "runs " : "suggests ")
                    .append(click.command()).append(">");
        }
        return out.toString();
    }

    @Override
    public String toString() {
        // Gives the plain text, while Minecraft's component toString shows a debug form with
        // contents, style and siblings.
        return getString();
    }
}
