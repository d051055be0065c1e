// Stand-in for Minecraft's ChunkPos: a chunk's x and z (16-block columns).
package net.minecraft.world.level;

public record ChunkPos(int x, int z) {
}
