// Stand-in for Minecraft's TagParser: reads a command's SNBT text ({key:value,...}) into a CompoundTag.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;

/**
 * Values: compounds, lists {@code [a,b]}, int arrays {@code [I;1,2]}, quoted strings, numbers with an optional
 * b/s/l/f/d suffix (a plain whole number is an int, one with a point a double), true/false, and other bare words
 * as strings.
 */
public final class TagParser {
    private static final String BARE = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_-.+";

    private final String text;
    private int at;

    private TagParser(String text) {
        this.text = text;
    }

    /** The whole text as one compound; anything after it is an error. */
    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(text);
        CompoundTag tag = parser.compound();
        parser.skipSpace();
        if (parser.at < text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        skipSpace();
        if (peek() == '}') {
            at++;
            return tag;
        }
        do {
            skipSpace();
            String key = peek() == '"' || peek() == '\'' ? quoted() : bare();
            if (key.isEmpty()) throw error("Expected a key");
            expect(':');
            tag.put(key, value());
        } while (next(',', '}') == ',');
        return tag;
    }

    /** Consumes the next character (after spaces), which must be {@code sep} or {@code end}, and gives it back. */
    private char next(char sep, char end) throws CommandSyntaxException {
        skipSpace();
        char c = peek();
        if (c != sep && c != end) throw error("Expected '" + sep + "' or '" + end + "'");
        at++;
        return c;
    }

    private Object value() throws CommandSyntaxException {
        skipSpace();
        char c = peek();
        if (c == '{') return compound();
        if (c == '[') return list();
        if (c == '"' || c == '\'') return quoted();
        String word = bare();
        if (word.isEmpty()) throw error("Expected a value");
        return typed(word);
    }

    private Object list() throws CommandSyntaxException {
        expect('[');
        // Only the I; prefix makes an array here; Minecraft also reads [B;...] byte arrays and
        // [L;...] long arrays.
        boolean ints = text.startsWith("I;", at);
        if (ints) at += 2;
        List<Object> items = new ArrayList<>();
        skipSpace();
        if (peek() == ']') {
            at++;
        } else {
            do items.add(value()); while (next(',', ']') == ',');
        }
        if (!ints) return List.copyOf(items);
        int[] array = new int[items.size()];
        for (int i = 0; i < array.length; i++) {
            if (!(items.get(i) instanceof Integer n)) throw error("An int array holds ints only");
            array[i] = n;
        }
        return array;
    }

    private static Object typed(String word) {
        // true and false become Boolean values here; Minecraft reads them as the bytes 1b and 0b.
        if (word.equals("true")) return true;
        if (word.equals("false")) return false;
        if (!word.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[bBsSlLfFdD]?")) return word;
        char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
        String number = Character.isLetter(suffix) ? word.substring(0, word.length() - 1) : word;
        try {
            return switch (suffix) {
                case 'b' -> Byte.parseByte(number);
                case 's' -> Short.parseShort(number);
                case 'l' -> Long.parseLong(number);
                case 'f' -> Float.parseFloat(number);
                case 'd' -> Double.parseDouble(number);
                default -> number.matches("[-+]?\\d+") ? (Object) Integer.parseInt(number) : Double.parseDouble(number);
            };
        } catch (NumberFormatException e) {
            return word; // out of range for its type: kept as text
        }
    }

    private String quoted() throws CommandSyntaxException {
        char quote = text.charAt(at++);
        StringBuilder out = new StringBuilder();
        while (at < text.length()) {
            char c = text.charAt(at++);
            if (c == quote) return out.toString();
            if (c == '\\' && at < text.length()) c = text.charAt(at++);
            out.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String bare() {
        int start = at;
        while (at < text.length() && BARE.indexOf(text.charAt(at)) >= 0) at++;
        return text.substring(start, at);
    }

    private void expect(char c) throws CommandSyntaxException {
        skipSpace();
        if (peek() != c) throw error("Expected '" + c + "'");
        at++;
    }

    private char peek() {
        return at < text.length() ? text.charAt(at) : '\0';
    }

    private void skipSpace() {
        while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, text, at);
    }
}
