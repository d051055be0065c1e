// Stand-in for Minecraft's ParticleOptions: what kind of particle to show (particles draw nothing here).
package net.minecraft.core.particles;

public interface ParticleOptions {}
