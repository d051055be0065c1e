// Stand-in for Minecraft's CollisionContext: who is asking for a block's shape (carries nothing here).
package net.minecraft.world.phys.shapes;

public interface CollisionContext {}
