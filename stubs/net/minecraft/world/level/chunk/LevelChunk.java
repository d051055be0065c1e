// Stand-in for Minecraft's LevelChunk: a 16x16 column's blocks set (unset cells read as generated) and block entities.
package net.minecraft.world.level.chunk;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    /** 16x16x16 sections from the level's bottom up, made when first written; null cells are unset. */
    private final BlockState[][] sections;
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    /** Host-facing: made by the level on first use. */
    public LevelChunk(Level level) {
        this.level = level;
        this.sections = new BlockState[(level.getHeight() + 15) >> 4][];
    }

    /** Host-facing: the block at pos (which must lie in this chunk and the level's height). */
    public BlockState getBlockState(BlockPos p) {
        // A y outside the level's height throws here; Minecraft gives air instead.
        BlockState[] section = sections[(p.getY() - level.getMinY()) >> 4];
        BlockState s = section == null ? null : section[index(p)];
        return s != null ? s : level.generatedBlock(p.getY());
    }

    /** Host-facing: sets the block at pos; gives back the old state. */
    public BlockState setBlockState(BlockPos p, BlockState state) {
        // This returns the old state even when it is unchanged, where Minecraft returns null.
        int si = (p.getY() - level.getMinY()) >> 4;
        if (sections[si] == null) sections[si] = new BlockState[4096];
        BlockState old = getBlockState(p);
        sections[si][index(p)] = state;
        return old;
    }

    private static int index(BlockPos p) {
        return ((p.getY() & 15) << 8) | ((p.getZ() & 15) << 4) | (p.getX() & 15);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return Collections.unmodifiableMap(blockEntities);
    }

    /** Host-facing. */
    public BlockEntity getBlockEntity(BlockPos p) {
        return blockEntities.get(p);
    }

    /** Host-facing: puts the block entity at its position. */
    public void setBlockEntity(BlockEntity be) {
        blockEntities.put(be.getBlockPos(), be);
    }

    /** Host-facing. */
    public void removeBlockEntity(BlockPos p) {
        blockEntities.remove(p);
    }
}
