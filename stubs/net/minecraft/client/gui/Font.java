// Stand-in for Minecraft's Font: fixed-width text measurement (every character 6 pixels wide).
package net.minecraft.client.gui;

public class Font {
    private static final int ADVANCE = 6;

    /**
     * Fixed 6 pixels per character; real glyph widths vary.
     */
    public int width(String text) {
        return text.length() * ADVANCE;
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return text.substring(0, Math.min(text.length(), Math.max(0, maxWidth / ADVANCE)));
    }
}
