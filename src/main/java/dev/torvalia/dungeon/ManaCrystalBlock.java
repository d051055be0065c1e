package dev.torvalia.dungeon;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A mana crystal on a dungeon floor. It is slow to mine until the floor's guardian falls, which
 * weakens every crystal on the floor; mined with a tool that can harvest it, it drops a few
 * {@link DungeonRegistries#MANA_CRYSTAL_ITEM mana crystals}.
 */
public class ManaCrystalBlock extends Block {

    /** Set once the floor's guardian is dead; a weakened crystal mines faster. */
    public static final BooleanProperty WEAKENED = BooleanProperty.create("weakened");

    public ManaCrystalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A placed crystal starts unweakened.
        registerDefaultState(stateDefinition.any().setValue(WEAKENED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(WEAKENED);
    }

    /**
     * Mining progress per tick, vanilla's formula with the configured hardness: the tool's speed,
     * capped at crystalMaxMineSpeed so enchantments and haste can't cut through it, over the
     * hardness, over 30 with a tool that can harvest it and 100 without.
     */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Both hardness values come from DungeonConfig, not from the block's properties.
        double hardness = state.getValue(WEAKENED) ? DungeonConfig.crystalWeakHardness : DungeonConfig.crystalHardness;
        // The player's speed already includes efficiency and haste; the cap applies after them.
        double speed = Math.min(player.getDestroySpeed(state), DungeonConfig.crystalMaxMineSpeed);
        // For example a diamond pickaxe (speed 8) on an unweakened crystal: 8 / 150 / 30, about
        // 560 ticks of mining; weakened, about 340.
        return (float) (speed / hardness / (player.hasCorrectToolForDrops(state) ? 30 : 100));
    }

    /**
     * The drop on a player's break. The game calls this only for a player not in creative whose
     * tool can harvest the block, so the crystals are dropped without asking again.
     */
    @Override
    public void playerDestroy(Level level, Player player, BlockPos pos, BlockState state, BlockEntity blockEntity, ItemStack tool) {
        // Vanilla's playerDestroy is not called, so these crystals stand in for the loot-table
        // drop on a player's break.
        if (!(level instanceof ServerLevel serverLevel)) return;
        // crystalDropMin..crystalDropMax inclusive; a max below the min drops the min.
        int count = DungeonConfig.crystalDropMin
                + serverLevel.getRandom().nextInt(Math.max(1, DungeonConfig.crystalDropMax - DungeonConfig.crystalDropMin + 1));
        // With a min of 2 and a max of 4, the count is 2 + nextInt(3), so 2 to 4.
        Block.popResource(level, pos, new ItemStack(DungeonRegistries.MANA_CRYSTAL_ITEM.get(), count));
    }
}
