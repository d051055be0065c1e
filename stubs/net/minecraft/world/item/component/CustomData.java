// Stand-in for Minecraft's CustomData: a stack's free-form tag, read as a copy and changed through update.
package net.minecraft.world.item.component;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class CustomData {
    private final CompoundTag tag;

    private CustomData(CompoundTag tag) {
        this.tag = tag;
    }

    public CompoundTag copyTag() {
        return tag.copy();
    }

    /** Changes a copy of the stack's tag (empty if it has none) and stores it back. */
    public static void update(DataComponentType<CustomData> type, ItemStack stack, Consumer<CompoundTag> change) {
        CustomData old = stack.get(type);
        CompoundTag tag = old == null ? new CompoundTag() : old.copyTag();
        change.accept(tag);
        // An emptied tag is still stored here; Minecraft removes the component instead.
        stack.set(type, new CustomData(tag));
    }

    /** Host-facing: wraps a tag read back from a save. */
    public static CustomData of(CompoundTag tag) {
        return new CustomData(tag.copy());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomData other && tag.equals(other.tag);
    }

    @Override
    public int hashCode() {
        return tag.hashCode();
    }
}
