// Stand-in for Minecraft's ChestBlockEntity: a chest's 27 item slots.
package net.minecraft.world.level.block.entity;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The slots are never saved or loaded here, unlike Minecraft's chest, which writes and reads its
 * items.
 */
public class ChestBlockEntity extends BlockEntity {
    private static final BlockEntityType<ChestBlockEntity> TYPE =
            new BlockEntityType<>(ChestBlockEntity::new, Set.of(Blocks.CHEST));

    private final List<ItemStack> items = new ArrayList<>(Collections.nCopies(27, ItemStack.EMPTY));

    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super(TYPE, pos, state);
    }

    public int getContainerSize() {
        return items.size();
    }

    public ItemStack getItem(int slot) {
        return items.get(slot);
    }

    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    public void clearContent() {
        Collections.fill(items, ItemStack.EMPTY);
    }
}
