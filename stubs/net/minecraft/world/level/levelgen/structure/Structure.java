// Stand-in for Minecraft's Structure: a kind of generated structure (only named through tags here).
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {}
