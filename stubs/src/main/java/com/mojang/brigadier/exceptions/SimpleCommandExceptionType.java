// Stand-in for Mojang's brigadier library (not served by any registry here): a fixed-message command error.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class SimpleCommandExceptionType {
    private final Message message;

    public SimpleCommandExceptionType(Message message) {
        this.message = message;
    }

    /**
     * The exception made here keeps no link to this type, unlike brigadier.
     */
    public CommandSyntaxException create() {
        return new CommandSyntaxException(message.getString());
    }

    public CommandSyntaxException createWithContext(StringReader reader) {
        return CommandSyntaxException.at(reader, message.getString());
    }
}
