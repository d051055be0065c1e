// Stand-in for Minecraft's DamageType: a kind of damage, named by its vanilla id path.
package net.minecraft.world.damagesource;

public record DamageType(String name) {}
