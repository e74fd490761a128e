// Stand-in for Minecraft (stubs/): what clicking a part of a chat message does.
package net.minecraft.network.chat;

public interface ClickEvent {
    String command();

    record RunCommand(String command) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }
}
