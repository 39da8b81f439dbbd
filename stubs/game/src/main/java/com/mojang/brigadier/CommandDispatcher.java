/*
 * Stand-in for Brigadier's CommandDispatcher: registered literal trees, and the dispatch of a typed
 * line. Each word is matched against the children the source may use, the longest literal first,
 * so a literal may hold spaces; the last node matched must have a command.
 */
package com.mojang.brigadier;

import java.util.Comparator;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        LiteralCommandNode<S> node = root;
        int cursor = 0;
        while (cursor < input.length()) {
            int start = cursor;
            LiteralCommandNode<S> next = node.getChildren().stream()
                    .filter(child -> matches(input, start, child.getLiteral()) && child.canUse(source))
                    .max(Comparator.comparingInt(child -> child.getLiteral().length()))
                    .orElseThrow(() -> new CommandSyntaxException("Unknown or incomplete command: " + input));
            node = next;
            cursor += next.getLiteral().length() + 1;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, input));
    }

    private static boolean matches(String input, int cursor, String literal) {
        int end = cursor + literal.length();
        return input.startsWith(literal, cursor) && (end == input.length() || input.charAt(end) == ' ');
    }
}
