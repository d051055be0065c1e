// Stand-in for Minecraft's DustColorTransitionOptions: a dust dot fading between two RGB colours, kept in fields.
package net.minecraft.core.particles;

public record DustColorTransitionOptions(int fromColor, int toColor, float scale) implements ParticleOptions {}
