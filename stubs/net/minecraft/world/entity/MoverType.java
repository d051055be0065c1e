// Stand-in for Minecraft's MoverType: what caused a move (only the entity itself here).
package net.minecraft.world.entity;

public enum MoverType {
    SELF
}
