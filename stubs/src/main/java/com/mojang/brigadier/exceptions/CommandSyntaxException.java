// Stand-in for Mojang Brigadier's CommandSyntaxException: a parse or usage error with the input and cursor it happened at.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;
    public static final int CONTEXT_AMOUNT = 10;
    private final String message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        // getMessage gives only the raw message here; Brigadier appends the cursor position and
        // nearby input.
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public static CommandSyntaxException at(StringReader reader, String message) {
        return new CommandSyntaxException(message, reader.getString(), reader.getCursor());
    }

    public String getRawMessage() { return message; }
    public String getInput() { return input; }
    public int getCursor() { return cursor; }
}
