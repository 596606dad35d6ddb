// Stand-in for Mojang's brigadier library (not served by any registry here): word, quotable and greedy strings.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/**
 * Parses by type: greedy takes the rest and moves the cursor to the end, a word reads unquoted,
 * quotable reads possibly quoted text.
 */
public class StringArgumentType implements ArgumentType<String> {
    public enum StringType { SINGLE_WORD, QUOTABLE_PHRASE, GREEDY_PHRASE }

    private final StringType type;

    private StringArgumentType(StringType type) {
        this.type = type;
    }

    public static StringArgumentType word() { return new StringArgumentType(StringType.SINGLE_WORD); }
    public static StringArgumentType string() { return new StringArgumentType(StringType.QUOTABLE_PHRASE); }
    public static StringArgumentType greedyString() { return new StringArgumentType(StringType.GREEDY_PHRASE); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    public StringType getType() { return type; }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        switch (type) {
            case GREEDY_PHRASE: {
                String text = reader.getRemaining();
                reader.setCursor(reader.getString().length());
                return text;
            }
            case SINGLE_WORD:
                return reader.readUnquotedString();
            default:
                return reader.readString();
        }
    }
}
