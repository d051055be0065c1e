// Stand-in for Minecraft's ChatFormatting: the text colours (with their RGB) and formats the mod uses.
package net.minecraft;

/**
 * Fewer constants than Minecraft's ChatFormatting, so ordinals differ.
 */
public enum ChatFormatting {
    DARK_RED(0xAA0000),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    LIGHT_PURPLE(0xFF55FF),
    DARK_PURPLE(0xAA00AA),
    YELLOW(0xFFFF55),
    WHITE(0xFFFFFF),
    BOLD(null),
    ITALIC(null);

    private final Integer color;

    ChatFormatting(Integer color) {
        this.color = color;
    }

    /** The RGB colour, or null for a format (bold, italic). */
    public Integer getColor() {
        return color;
    }
}
