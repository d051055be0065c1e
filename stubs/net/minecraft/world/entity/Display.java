// Stand-in for Minecraft's display entities (item_display, block_display): a prop that stands still and keeps its data.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Display extends Entity {
    /** What summon gave it and data merge changed since (the item or block shown, its transformation, ...). */
    private final CompoundTag data = new CompoundTag();

    public Display(EntityType<? extends Display> type, Level level) {
        super(type, level);
        setNoGravity(true);
    }

    /** Only ages: no motion, no AI, nothing touched. */
    @Override
    public void tick() {
        baseTick();
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        data.merge(tag);
    }

    /** Host-facing: what it shows: "model ID" (an item display's item_model) or "block ID". */
    public String shows() {
        String model = data.getCompoundOrEmpty("item").getCompoundOrEmpty("components")
                .getStringOr("minecraft:item_model", null);
        if (model != null) return "model " + model;
        return "block " + data.getCompoundOrEmpty("block_state").getStringOr("Name", "minecraft:air");
    }
}
