// Stand-in for Minecraft's BedBlock: a player who uses it lies down to sleep.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
            BlockHitResult hit) {
        // Sleeps unconditionally; Minecraft's bed checks the time, nearby monsters and the
        // dimension, and may explode.
        player.startSleeping();
        return InteractionResult.SUCCESS;
    }
}
