// Stand-in for Mojang's brigadier library (not served by any registry here): a fixed word of a command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() { return literal; }
    @Override public String getName() { return literal; }

    @Override
    public Object parse(StringReader reader) {
        // Also matches "foo" in "foobar", unlike brigadier, which also throws on a mismatch.
        if (!reader.getRemaining().startsWith(literal)) return null;
        reader.setCursor(reader.getCursor() + literal.length());
        return literal;
    }
}
