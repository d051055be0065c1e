// Stand-in for Minecraft's ItemLike: something that stands for an item (items, blocks).
package net.minecraft.world.level;

public interface ItemLike {
}
