// Replacement for brigadier (stubs/): holds the command tree, parses a line against it, runs the
// deepest command reached and completes a partial line.
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = ArgumentBuilder.literal("");

    public ArgumentBuilder<S> register(ArgumentBuilder<S> command) {
        root.then(command);
        return command;
    }

    /** Runs {@code input} (without a leading slash) and returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        StringReader reader = new StringReader(input);
        ArgumentBuilder<S> node = parse(root, reader, source, arguments);
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command", reader.getCursor());
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Follows the words of the line from {@code node}; returns the node the whole line reaches. */
    private ArgumentBuilder<S> parse(ArgumentBuilder<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (!reader.canRead()) return node;
        int start = reader.getCursor();
        CommandSyntaxException error = null;
        for (ArgumentBuilder<S> child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            reader.setCursor(start);
            Map<String, Object> tried = new HashMap<>(arguments);
            try {
                if (child.getType() == null) {
                    if (!reader.readUnquotedString().equals(child.getName())) continue;
                } else {
                    Object value = child.getType().parse(reader);
                    if (reader.getCursor() == start) throw new CommandSyntaxException("Expected " + child.getName(), start);
                    tried.put(child.getName(), value);
                }
                if (reader.canRead()) {
                    if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace", reader.getCursor());
                    reader.skip();
                }
                ArgumentBuilder<S> reached = parse(child, reader, source, tried);
                arguments.putAll(tried);
                return reached;
            } catch (CommandSyntaxException e) {
                if (error == null || e.getCursor() >= error.getCursor()) error = e;
            }
        }
        if (error != null) throw error;
        reader.setCursor(start);
        reader.readUnquotedString();
        throw new CommandSyntaxException(node == root ? "Unknown or incomplete command"
                : "Incorrect argument for command", reader.getCursor());
    }

    /** The completions of the last word of {@code input}, from the literals and suggestion providers. */
    public Suggestions getCompletionSuggestions(String input, S source) {
        // Unlike brigadier, whose version takes parse results and returns a CompletableFuture,
        // this one takes the raw line, waits for each provider with join() and returns the
        // Suggestions directly.
        int cut = input.lastIndexOf(' ') + 1;
        SuggestionsBuilder builder = new SuggestionsBuilder(input.substring(cut));
        Map<String, Object> arguments = new HashMap<>();
        ArgumentBuilder<S> node = root;
        try {
            if (cut > 0) node = parse(root, new StringReader(input.substring(0, cut - 1)), source, arguments);
            for (ArgumentBuilder<S> child : node.getChildren()) {
                if (!child.canUse(source)) continue;
                if (child.getType() == null) {
                    builder.suggest(child.getName());
                } else if (child.getSuggestions() != null) {
                    child.getSuggestions().getSuggestions(new CommandContext<>(source, arguments), builder).join();
                }
            }
        } catch (CommandSyntaxException e) {
            // Nothing to complete after a line that does not parse.
        }
        return builder.build();
    }
}
