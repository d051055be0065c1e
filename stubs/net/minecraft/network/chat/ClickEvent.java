// Stand-in for Minecraft's ClickEvent: what clicking a piece of chat text does (kept, never run here).
package net.minecraft.network.chat;

public interface ClickEvent {
    /** Runs the command as the clicking player. */
    record RunCommand(String command) implements ClickEvent {}
}
