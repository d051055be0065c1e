// Stand-in for Brigadier's CommandSyntaxException: a bad command line, with what is wrong and where.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String rawMessage;
    private final String input;
    private final int cursor;

    /** A problem without a place in the line (e.g. the source is not a player). */
    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    /** A problem at {@code cursor} in {@code input}. */
    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** The problem alone, without the position. */
    public String getRawMessage() {
        return rawMessage;
    }

    /** Where in the line the problem is, or -1. */
    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return rawMessage;
        int at = Math.min(cursor, input.length());
        // Brigadier shows only the last ten characters; this stub shows all.
        return rawMessage + " at position " + at + ": " + input.substring(0, at) + "<--[HERE]";
    }
}
