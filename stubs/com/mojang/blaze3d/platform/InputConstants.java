// Stand-in for Minecraft's InputConstants: keyboard keys by GLFW code, their saved names, and polling.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private static final String KEYBOARD = "key.keyboard.";

    private InputConstants() {}

    public enum Type {
        KEYSYM
    }

    /** A physical key: its type and code; the name is what a key mapping saves. */
    public record Key(Type type, int value) {
        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            // Minecraft names keys (key.keyboard.space); this stub uses the code.
            return KEYBOARD + value;
        }
    }

    /** Parses a saved key name; an unknown name gives the unknown key (code -1). */
    public static Key getKey(String name) {
        int code = -1;
        if (name.startsWith(KEYBOARD)) {
            try {
                code = Integer.parseInt(name.substring(KEYBOARD.length()));
            } catch (NumberFormatException ignored) {
                // stays unknown
            }
        }
        return new Key(Type.KEYSYM, code);
    }

    public static boolean isKeyDown(Window window, int key) {
        return window.isKeyDown(key);
    }
}
