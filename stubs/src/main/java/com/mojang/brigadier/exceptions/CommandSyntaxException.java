// Stand-in for Mojang's brigadier library (not served by any registry here): a parse or command error with its place in the input.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private static final int CONTEXT_AMOUNT = 10;
    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String rawMessage, String input, int cursor) {
        super(rawMessage, null, false, false);
        this.rawMessage = rawMessage;
        this.input = input;
        this.cursor = cursor;
    }

    public CommandSyntaxException(String rawMessage) {
        this(rawMessage, null, -1);
    }

    public static CommandSyntaxException at(StringReader reader, String message) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }

    /**
     * The raw message is a String here; brigadier returns a Message.
     */
    public String getRawMessage() { return rawMessage; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }

    /** The input up to the error, at most ten characters of it, followed by the marker. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int at = Math.min(input.length(), cursor);
        StringBuilder builder = new StringBuilder();
        if (at > CONTEXT_AMOUNT) builder.append("...");
        builder.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
        builder.append("<--[HERE]");
        return builder.toString();
    }

    @Override
    public String getMessage() {
        String context = getContext();
        return context == null ? rawMessage : rawMessage + " at position " + cursor + ": " + context;
    }
}
