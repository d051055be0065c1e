// Stand-in for Minecraft's HoverEvent: what hovering over a piece of chat text shows (kept, never shown here).
package net.minecraft.network.chat;

public interface HoverEvent {
    /** Shows the text as a tooltip. */
    record ShowText(Component value) implements HoverEvent {}
}
