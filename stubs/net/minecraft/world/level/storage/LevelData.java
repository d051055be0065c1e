// Stand-in for Minecraft's LevelData: holds the world spawn record.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public final class LevelData {
    private LevelData() {}

    /** Where players spawn. */
    public record RespawnData(BlockPos pos) {
    }
}
