// Stand-in for Minecraft's Heightmap: the kinds of column height a level can be asked for.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    private Heightmap() {}

    public enum Types {
        /** The first block from the top that blocks motion or holds a fluid. */
        MOTION_BLOCKING_NO_LEAVES
    }
}
