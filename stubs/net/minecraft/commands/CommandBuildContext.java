// Stand-in for Minecraft (stubs/): the registries commands are built against; nothing here.
package net.minecraft.commands;

public interface CommandBuildContext {
}
