// Stand-in for Minecraft (stubs/): what receives a command's messages - a player or the console.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

@FunctionalInterface
public interface CommandSource {
    void sendSystemMessage(Component message);
}
