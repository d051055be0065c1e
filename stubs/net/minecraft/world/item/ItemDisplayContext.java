// Stand-in for Minecraft's ItemDisplayContext: how an item model is shown (nothing is drawn here).
package net.minecraft.world.item;

public enum ItemDisplayContext { NONE }
