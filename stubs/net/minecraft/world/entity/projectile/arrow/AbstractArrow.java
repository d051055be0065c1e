// Stand-in for Minecraft's AbstractArrow: flies (gravity unless switched off), hurts the first living entity in its way, sticks in blocks.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractArrow extends Projectile {
    /** Whether a player may pick the arrow up again (nothing picks arrows up here). */
    public Pickup pickup = Pickup.DISALLOWED;
    private double baseDamage = 2.0;
    private boolean critArrow;
    private boolean inGround;
    private int life;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** Leaves from just below the shooter's eyes, owned by it. */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItem, ItemStack weapon) {
        this(type, owner.getX(), owner.getEyeY() - 0.1, owner.getZ(), level, pickupItem, weapon);
        setOwner(owner);
    }

    /**
     * The pickup item and weapon are ignored in this stub, while vanilla keeps both on the arrow.
     */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, double x, double y, double z, Level level,
                            ItemStack pickupItem, ItemStack weapon) {
        this(type, level);
        snapTo(x, y, z, 0f, 0f);
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    public void setCritArrow(boolean critArrow) {
        this.critArrow = critArrow;
    }

    @Override
    protected double getDefaultGravity() {
        return 0.05;
    }

    @Override
    public void tick() {
        baseTick();
        if (inGround) {
            if (++life >= 1200) discard();
            return;
        }
        Vec3 motion = getDeltaMovement();
        Vec3 from = position();
        Vec3 to = from.add(motion);
        if (level() instanceof ServerLevel level) {
            LivingEntity hit = firstHit(level, from, to);
            if (hit != null) {
                float damage = (float) Math.ceil(Math.max(0.0, motion.length() * baseDamage));
                if (critArrow) damage += random.nextInt((int) damage / 2 + 2);
                if (hit.hurtServer(level, damageSources().arrow(this, getOwner()), damage)) {
                    doPostHurtEffects(hit);
                }
                // The arrow is discarded even when the hurt is refused, while vanilla arrows
                // bounce off such a target.
                discard();
                return;
            }
        }
        BlockHitResult block = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE, this));
        if (block.getType() != HitResult.Type.MISS) {
            setPos(block.getLocation());
            setDeltaMovement(Vec3.ZERO);
            inGround = true;
            return;
        }
        setPos(to);
        faceMotion(motion);
        double gravity = isNoGravity() ? 0.0 : getDefaultGravity();
        // Drag is 0.99 on every tick here, even in water, where vanilla slows arrows by 0.6.
        setDeltaMovement(motion.scale(0.99).add(0, -gravity, 0));
        checkInsideBlocks();
    }

    /** What a landed hit does besides the damage. */
    protected void doPostHurtEffects(LivingEntity target) {
    }

    /** The nearest living, pickable entity (not the owner) whose box the flight segment passes through. */
    private LivingEntity firstHit(ServerLevel level, Vec3 from, Vec3 to) {
        LivingEntity best = null;
        double bestDist = Double.MAX_VALUE;
        AABB sweep = new AABB(from, to).inflate(1.0);
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, sweep,
                c -> c != getOwner() && c.isAlive() && c.isPickable() && !c.isSpectator())) {
            var at = e.getBoundingBox().inflate(0.3).clip(from, to);
            if (at.isPresent() && from.distanceToSqr(at.get()) < bestDist) {
                bestDist = from.distanceToSqr(at.get());
                best = e;
            }
        }
        return best;
    }

    public enum Pickup {
        /**
         * This stub has only one value, while vanilla also has ALLOWED and CREATIVE_ONLY.
         */
        DISALLOWED
    }
}
