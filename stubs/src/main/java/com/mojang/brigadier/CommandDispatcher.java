// Stand-in for Mojang's brigadier library (not served by any registry here): parses input against
// the registered command tree and runs the command that the input reaches.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Unlike brigadier's dispatcher, this one has no redirects, forks or result consumers, and it runs
 * the first full match found depth-first instead of ranking all parse results.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new LinkedHashMap<>();
        Parse<S> parse = new Parse<>();
        if (!walk(root, reader, source, arguments, parse)) {
            if (parse.error != null) throw parse.error;
            reader.setCursor(parse.furthest);
            throw CommandSyntaxException.at(reader, parse.furthest == 0 ? "Unknown command" : "Unknown or incomplete command");
        }
        // The context holds only the source, the input and the arguments, whereas brigadier's
        // context also records nodes, ranges and child contexts.
        return parse.command.run(new CommandContext<>(source, input, parse.arguments));
    }

    private static final class Parse<S> {
        Command<S> command;
        Map<String, Object> arguments;
        CommandSyntaxException error;
        int furthest;
    }

    /** Depth-first: the first child that reads to the end of the input with a command wins. */
    private boolean walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments, Parse<S> parse) {
        int start = reader.getCursor();
        parse.furthest = Math.max(parse.furthest, start);
        if (!reader.canRead()) {
            if (node.getCommand() == null) return false;
            parse.command = node.getCommand();
            parse.arguments = new LinkedHashMap<>(arguments);
            return true;
        }
        if (node != root) {
            if (reader.peek() != ' ') return false;
            reader.skip();
        }
        int childStart = reader.getCursor();
        // As brigadier does: a literal named like the next word is the only candidate; otherwise the arguments are.
        int wordEnd = childStart;
        while (wordEnd < reader.getString().length() && reader.getString().charAt(wordEnd) != ' ') wordEnd++;
        CommandNode<S> namedLiteral = node.getChild(reader.getString().substring(childStart, wordEnd));
        Iterable<CommandNode<S>> candidates = namedLiteral instanceof LiteralCommandNode
            ? java.util.List.of(namedLiteral)
            : node.getChildren().stream().filter(child -> !(child instanceof LiteralCommandNode)).toList();
        for (CommandNode<S> child : candidates) {
            if (!child.canUse(source)) continue;
            reader.setCursor(childStart);
            try {
                Object value = child.parse(reader);
                if (value == null) continue;
                boolean literal = child instanceof LiteralCommandNode;
                if (reader.canRead() && reader.peek() != ' ') {
                    if (literal) continue;
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                }
                if (!literal) arguments.put(child.getName(), value);
                if (walk(child, reader, source, arguments, parse)) return true;
                arguments.remove(child.getName());
            } catch (CommandSyntaxException e) {
                if (parse.error == null || e.getCursor() >= parse.error.getCursor()) parse.error = e;
            }
        }
        reader.setCursor(start);
        return false;
    }
}
