// Stand-in for Minecraft's Containers: spills a container's stacks into the level as item entities.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

public final class Containers {
    private Containers() {}

    /** Drops every non-empty stack at the block's centre and leaves the slots empty. */
    public static void dropContents(Level level, BlockPos pos, ChestBlockEntity container) {
        for (int slot = 0; slot < container.getContainerSize(); slot++) {
            ItemStack stack = container.getItem(slot);
            if (stack.isEmpty()) continue;
            container.setItem(slot, ItemStack.EMPTY);
            dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack);
        }
    }

    /** Drops the stack at the point as an item entity. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        // One entity at the exact point, unlike Minecraft, which splits the stack and scatters it.
        level.addFreshEntity(new ItemEntity(level, x, y, z, stack));
    }
}
