// Stand-in for Minecraft's Style: a text's colour, formats and click/hover events, as an immutable value.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, ClickEvent clickEvent,
            HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** The colour as RGB. */
    public Style withColor(int rgb) {
        return new Style(rgb, bold, italic, underlined, clickEvent, hoverEvent);
    }

    public Style withColor(ChatFormatting formatting) {
        return formatting.getColor() == null ? this : withColor(formatting.getColor());
    }

    public Style withBold(Boolean value) {
        return new Style(color, value, italic, underlined, clickEvent, hoverEvent);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, bold, italic, value, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, bold, italic, underlined, event, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, bold, italic, underlined, clickEvent, event);
    }

    /** A colour sets the colour; BOLD and ITALIC switch their format on. */
    Style applyFormat(ChatFormatting formatting) {
        // Any format other than BOLD, ITALIC or a colour falls through to withColor here and
        // leaves the style unchanged; Minecraft's applyFormat also sets the other formats, and
        // RESET gives EMPTY.
        return switch (formatting) {
            case BOLD -> withBold(true);
            case ITALIC -> new Style(color, bold, true, underlined, clickEvent, hoverEvent);
            default -> withColor(formatting);
        };
    }
}
