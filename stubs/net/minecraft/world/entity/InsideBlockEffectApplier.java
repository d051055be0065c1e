// Stand-in for Minecraft's InsideBlockEffectApplier: handed to blocks an entity is inside (collects nothing here).
package net.minecraft.world.entity;

public interface InsideBlockEffectApplier {}
