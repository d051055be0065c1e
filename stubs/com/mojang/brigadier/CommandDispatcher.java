// Stand-in for Brigadier's CommandDispatcher: holds the command tree and parses and runs whole lines against it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, s -> true, null);

    /** Adds the command; a top-level command of the same name merges with the one there. */
    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        // Returns the merged node in the tree; Brigadier returns the freshly built one.
        return root.getChild(node.getName());
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    /**
     * Parses {@code input} (words separated by single spaces, no leading slash) against the tree
     * and runs the command of the node it ends on; returns that command's result.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        Parsed<S> parsed = parse(root, input, 0, source, Map.of());
        return parsed.node().getCommand().run(new CommandContext<>(source, parsed.arguments()));
    }

    private record Parsed<S>(CommandNode<S> node, Map<String, Object> arguments) {}

    /** {@code cursor} is just after {@code node}'s word (0 for the root). */
    private Parsed<S> parse(CommandNode<S> node, String input, int cursor, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        if (node != root && cursor >= input.length()) {
            if (node.getCommand() != null) return new Parsed<>(node, arguments);
            // Brigadier gives one "Unknown or incomplete command" error here, without the expected
            // words.
            throw incomplete(node, input, cursor, source);
        }
        int start = node == root ? cursor : cursor + 1; // skip the space after the previous word
        int end = input.indexOf(' ', start);
        if (end < 0) end = input.length();
        String word = input.substring(start, end);
        if (word.isEmpty()) throw incomplete(node, input, start, source);

        // A literal spelled like the word wins; otherwise every argument child is tried in order.
        CommandNode<S> literal = node.getChild(word);
        List<CommandNode<S>> candidates = new ArrayList<>();
        if (literal != null && literal.isLiteral()) {
            candidates.add(literal);
        } else {
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.isLiteral()) candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            String message = node.getChildren().isEmpty()
                    ? "Unexpected '" + word + "': the command ends before it"
                    : "Unknown command '" + word + "'" + expected(node, source);
            throw new CommandSyntaxException(message, input, start);
        }

        // Of the candidates that fail, the error found furthest into the line is reported.
        CommandSyntaxException best = null;
        for (CommandNode<S> child : candidates) {
            try {
                // Brigadier skips a child the source can't use; this stub reports it instead.
                if (!child.canUse(source)) {
                    throw new CommandSyntaxException("You are not permitted to use '" + child.getUsageText() + "'",
                            input, start);
                }
                Map<String, Object> next = arguments;
                if (!child.isLiteral()) {
                    Object value;
                    try {
                        value = child.getType().parse(word);
                    } catch (CommandSyntaxException e) {
                        throw new CommandSyntaxException(e.getRawMessage(), input, start);
                    }
                    next = new LinkedHashMap<>(arguments);
                    next.put(child.getName(), value);
                }
                return parse(child, input, end, source, next);
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) best = e;
            }
        }
        throw best;
    }

    private CommandSyntaxException incomplete(CommandNode<S> node, String input, int cursor, S source) {
        return new CommandSyntaxException("Incomplete command" + expected(node, source), input, cursor);
    }

    /** ", expected one of: a, b, <n>" for the children the source may use, or "" if there are none. */
    private String expected(CommandNode<S> node, S source) {
        List<String> names = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source)) names.add(child.getUsageText());
        }
        if (names.isEmpty()) return "";
        return (names.size() == 1 ? ", expected " : ", expected one of: ") + String.join(", ", names);
    }
}
