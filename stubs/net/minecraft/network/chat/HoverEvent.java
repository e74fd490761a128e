// Stand-in for Minecraft (stubs/): what hovering over a part of a chat message shows.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
