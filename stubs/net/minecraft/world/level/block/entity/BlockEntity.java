// Stand-in for Minecraft's BlockEntity: the extra state of one block at a position in a level.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class BlockEntity {
    protected final BlockPos worldPosition;
    protected Level level;

    /** Fails when the state's block is not one the type was made for. */
    public BlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        if (!type.isValid(state)) throw new IllegalStateException("Invalid block entity for " + state + " at " + pos);
        // Type and state are not stored here, unlike vanilla's getType and getBlockState.
        this.worldPosition = pos.immutable();
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }

    /** Host-facing: the level sets itself when the block entity is placed. */
    public void setLevel(Level level) {
        this.level = level;
    }

    /** Marks the block entity changed (nothing is written per block here). */
    public void setChanged() {
    }

    /** Writes the block entity's own fields. */
    protected void saveAdditional(ValueOutput out) {
    }

    /** Reads the block entity's own fields. */
    protected void loadAdditional(ValueInput in) {
    }
}
