// Stand-in for Minecraft's ItemEntity: a dropped stack that falls, and that a player touching it picks up.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private ItemStack item = ItemStack.EMPTY;
    private int pickupDelay = 10;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        snapTo(x, y, z, 0f, 0f);
        this.item = stack;
    }

    public ItemStack getItem() {
        return item;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.04;
    }

    /** After a short delay the first living player that touches it takes what fits in its inventory. */
    @Override
    public void tick() {
        super.tick();
        // Nothing ages in this stub; Minecraft removes a dropped item after five minutes.
        if (isRemoved() || level().isClientSide()) return;
        if (item.isEmpty()) {
            discard();
            return;
        }
        if (pickupDelay > 0) {
            pickupDelay--;
            return;
        }
        for (Player player : level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(1.0, 0.5, 1.0),
                p -> p.isAlive() && !p.isSpectator())) {
            player.getInventory().add(item);
            if (item.isEmpty()) {
                discard();
                return;
            }
        }
    }
}
