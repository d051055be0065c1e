// Stand-in for Minecraft's MeleeAttackGoal: walks to the target and hits it when in reach, once per second.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;

public class MeleeAttackGoal extends Goal {
    private final PathfinderMob mob;
    private final double speedModifier;
    private int cooldown;

    /**
     * The last argument is ignored here, though Minecraft's goal keeps chasing an unseen target
     * with it.
     */
    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity target = mob.getTarget();
        // This stub needs no path to the target; Minecraft's goal needs one, or the target within
        // melee reach.
        return target != null && target.isAlive()
                && !(target instanceof Player player && (player.isCreative() || player.isSpectator()));
    }

    @Override
    public void start() {
        mob.setAggressive(true);
        mob.getNavigation().moveTo(mob.getTarget(), speedModifier);
        cooldown = 0;
    }

    @Override
    public void stop() {
        mob.setAggressive(false);
        mob.getNavigation().stop();
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;
        mob.getLookControl().setLookAt(target, 30f, 30f);
        if (cooldown > 0) cooldown--;
        if (mob.isWithinMeleeAttackRange(target)) {
            mob.getNavigation().stop();
            if (cooldown <= 0 && mob.level() instanceof ServerLevel level) {
                cooldown = 20;
                mob.swing(InteractionHand.MAIN_HAND, true);
                mob.doHurtTarget(level, target);
            }
        } else if (!mob.getNavigation().isInProgress()) {
            mob.getNavigation().moveTo(target, speedModifier);
        }
    }
}
