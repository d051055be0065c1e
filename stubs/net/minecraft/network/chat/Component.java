// Stand-in for Minecraft's Component: chat text (literal or translated through the lang files) and its factories.
package net.minecraft.network.chat;

public interface Component {
    /** The plain text: translated, arguments filled in, appended parts joined. */
    String getString();

    /** A changeable copy of this text, with its style and appended parts. */
    MutableComponent copy();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, new Object[0]);
    }

    /** Text looked up by key in {@code assets/<namespace>/lang/en_us.json}; a missing key reads as the key. */
    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(null, key, null, args);
    }

    /** Like {@link #translatable}, but a missing key reads as the fallback (with the arguments filled in). */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(null, key, fallback, args);
    }
}
