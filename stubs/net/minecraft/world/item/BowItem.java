// Stand-in for Minecraft's BowItem: held in use to draw, fires an arrow from the inventory on release.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class BowItem extends Item {
    /** Ticks a bow can be held drawn. */
    private static final int USE_DURATION = 72000;

    public BowItem(Properties properties) {
        super(properties);
    }

    /** Starts drawing when the player has an arrow (or needs none). */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        if (!player.hasInfiniteMaterials() && arrowSlot(player) < 0) return InteractionResult.FAIL;
        player.startUsingItem(hand);
        return InteractionResult.SUCCESS;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return USE_DURATION;
    }

    /** Fires with a power from how long the bow was drawn (full after 20 ticks); a short tap does nothing. */
    @Override
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) return false;
        float drawn = (USE_DURATION - timeLeft) / 20.0F;
        float power = Math.min(1.0F, (drawn * drawn + drawn * 2.0F) / 3.0F);
        if (power < 0.1F) return false;
        int slot = arrowSlot(player);
        if (slot < 0 && !player.hasInfiniteMaterials()) return false;
        if (!level.isClientSide()) {
            Arrow arrow = new Arrow(level, player, new ItemStack(Items.ARROW), stack);
            // A full draw never makes a critical arrow here, as it does in Minecraft.
            shootProjectile(player, arrow, 0, power * 3.0F, 1.0F, 0.0F, null);
            level.addFreshEntity(arrow);
            if (slot >= 0 && !player.hasInfiniteMaterials()) player.getInventory().getItem(slot).shrink(1);
        }
        return true;
    }

    /** Sends the projectile along the shooter's look at the given speed. */
    protected void shootProjectile(LivingEntity shooter, Projectile projectile, int index, float power,
                                   float uncertainty, float angle, LivingEntity target) {
        Vec3 dir = shooter.getLookAngle();
        projectile.shoot(dir.x, dir.y, dir.z, power, uncertainty);
    }

    private static int arrowSlot(Player player) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Arrows are looked for from slot 0 up; Minecraft checks the offhand and main hand
            // first.
            if (inv.getItem(i).is(Items.ARROW)) return i;
        }
        return -1;
    }
}
