// Stand-in for Minecraft (stubs/): a server's command dispatcher; runs and completes lines.
package net.minecraft.commands;

import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.network.chat.Component;

public class Commands {
    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public static ArgumentBuilder<CommandSourceStack> literal(String name) {
        return ArgumentBuilder.literal(name);
    }

    public static ArgumentBuilder<CommandSourceStack> argument(String name, ArgumentType<?> type) {
        return ArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line, with or without its leading slash; errors go back to the source. */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            // The error repeats the whole line up to the cursor, while Minecraft shows only its
            // last ten characters.
            int at = Math.min(e.getCursor(), command.length());
            source.sendFailure(Component.literal(e.getMessage() + ": " + command.substring(0, at) + "<--[HERE]"));
            return 0;
        }
    }

    public List<String> complete(CommandSourceStack source, String line) {
        return dispatcher.getCompletionSuggestions(line.startsWith("/") ? line.substring(1) : line, source).getList();
    }
}
