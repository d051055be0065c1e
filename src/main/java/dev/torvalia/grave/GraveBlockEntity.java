/*
 * Holds a grave's contents in public mutable fields that GraveBlock and GraveHandler read and
 * write directly. Saving writes only non-empty stacks and skips a null owner. Loading resets every
 * field, falling back to defaults when a key is absent.
 */
package dev.torvalia.grave;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** The grave tile's state: stored items, experience, owner and creation time. */
public final class GraveBlockEntity extends BlockEntity {
    public final List<ItemStack> items = new ArrayList<>();
    public int xp;
    public UUID owner;
    public String ownerName = "";
    public long created;

    public GraveBlockEntity(BlockPos pos, BlockState state) {
        super(GraveRegistries.GRAVE_ENTITY.get(), pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Empty stacks are filtered out, so a reloaded grave holds only real items.
        out.store("items", ItemStack.CODEC.listOf(), items.stream().filter(s -> !s.isEmpty()).toList());
        out.putInt("xp", xp);
        // No key is written for a null owner, and loading then reads the owner back as null.
        if (owner != null) out.store("owner", UUIDUtil.CODEC, owner);
        out.putString("owner_name", ownerName);
        out.putLong("created", created);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Clearing first makes a load replace the list rather than append to items already
        // present.
        items.clear();
        in.read("items", ItemStack.CODEC.listOf()).ifPresent(items::addAll);
        xp = in.getIntOr("xp", 0);
        owner = in.read("owner", UUIDUtil.CODEC).orElse(null);
        ownerName = in.getStringOr("owner_name", "");
        // A missing created reads as 0, which makes the grave look as old as the overworld clock
        // and so lifts the owner's head start.
        created = in.getLongOr("created", 0);
    }
}
