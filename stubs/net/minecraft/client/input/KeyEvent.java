// Stand-in for Minecraft's KeyEvent: one key press sent to the open screen.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {}
