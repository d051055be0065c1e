// Stand-in for Minecraft's ItemStackRenderState: the item model resolved for one stack (submits draw nothing).
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    private ItemStack stack = ItemStack.EMPTY;

    public void clear() {
        stack = ItemStack.EMPTY;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    /** Host-facing: set by the item model resolver. */
    public void setStack(ItemStack stack) {
        this.stack = stack;
    }

    /**
     * Empty here, while Minecraft's submits the item model for drawing.
     */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {}
}
