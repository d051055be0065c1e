// Stand-in for Minecraft's InputWithModifiers: the key or mouse input that pressed a widget.
package net.minecraft.client.input;

public interface InputWithModifiers {}
