// Stand-in for Fabric API (stubs/): the moment mods add their commands to a server's dispatcher.
package net.fabricmc.fabric.api.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

@FunctionalInterface
public interface CommandRegistrationCallback {
    Event<CommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, access, environment) ->
            listeners.forEach(listener -> listener.register(dispatcher, access, environment)));

    void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext access,
            Commands.CommandSelection environment);
}
