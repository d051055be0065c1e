// Stand-in for Minecraft's DustParticleOptions: a coloured dust dot (RGB and size), kept in fields.
package net.minecraft.core.particles;

public record DustParticleOptions(int color, float scale) implements ParticleOptions {}
