/*
 * Gives monsters that already have a melee attack goal a windup before each swing, running at
 * priority 1 and claiming the move and look flags. While active, each tick freezes navigation,
 * faces the target and counts up through a light or heavy windup with particles above the head;
 * strike then calls doHurtTarget and a randomized recovery precedes the next windup. The static
 * striking field marks which mob is mid-swing for the duration of doHurtTarget, and
 * PlayerCombat.onHurt reads it to let only that hit through. The goal ends when the target stops
 * being a living non-spectator player, moves 3.5 blocks away, or the mob becomes staggered
 * according to CombatState.
 */
package dev.torvalia.combat;

import dev.torvalia.compat.Compat;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.EnumSet;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The windup. Once a target is in range and lined up, the mob locks on, telegraphs a
 * short beat, and only then swings. Heavy swings wind up longer, show red particles and
 * knock the player back when they land.
 *
 * Hits from a mob with this goal outside its own strike are cancelled in {@link PlayerCombat}.
 */
public final class TelegraphGoal extends Goal {

    private static final ParticleOptions RED = Compat.dust(0xFF2020, 1.4f);

    /**
     * One slot shared by all mobs; strike sets it only inside its try and the finally clears it
     * even if doHurtTarget throws.
     */
    private static Mob striking;
    private static boolean strikingHeavy;

    private final PathfinderMob mob;
    private boolean recovering;
    private boolean heavy;
    private int timer;
    private int recoverFor;

    private TelegraphGoal(PathfinderMob mob) {
        this.mob = mob;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public static void install(Entity entity, Level level) {
        // The hasGoal check keeps an entity added to a level again from receiving a second copy.
        if (level.isClientSide() || !(entity instanceof Monster monster) || hasGoal(monster)) {
            return;
        }
        // Only monsters whose goal selector already holds a MeleeAttackGoal are given the windup.
        boolean hasMelee = Compat.goals(monster).getAvailableGoals().stream()
                .anyMatch(goal -> goal.getGoal() instanceof MeleeAttackGoal);
        if (hasMelee) {
            Compat.goals(monster).addGoal(1, new TelegraphGoal(monster));
        }
    }

    public static boolean hasGoal(Mob mob) {
        return Compat.goals(mob).getAvailableGoals().stream()
                .anyMatch(goal -> goal.getGoal() instanceof TelegraphGoal);
    }

    /** True only while this mob's own strike is being dealt. */
    public static boolean isStriking(Mob mob) {
        return striking == mob;
    }

    public static boolean isHeavyStrike(Entity attacker) {
        // The null check stops a null attacker from matching while no strike is in progress.
        return striking != null && striking == attacker && strikingHeavy;
    }

    // ---- goal ----

    private ServerPlayer target() {
        return mob.getTarget() instanceof ServerPlayer player && player.isAlive() && !player.isSpectator()
                ? player : null;
    }

    private boolean staggered() {
        return CombatState.isStaggered(mob.getUUID(), mob.level().getServer().getTickCount());
    }

    @Override
    public boolean canUse() {
        ServerPlayer target = target();
        return CombatConfig.telegraphEnabled
                && target != null
                && !staggered()
                && mob.isWithinMeleeAttackRange(target)
                && mob.getSensing().hasLineOfSight(target);
    }

    @Override
    public boolean canContinueToUse() {
        ServerPlayer target = target();
        // Continuing uses a fixed 3.5-block distance rather than the melee range canUse requires,
        // so a target stepping slightly out of reach does not end the goal.
        return CombatConfig.telegraphEnabled
                && target != null
                && !staggered()
                && mob.distanceTo(target) < 3.5f;
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        return true;
    }

    @Override
    public void start() {
        beginWindup();
    }

    @Override
    public void stop() {
        // heavy is left as is because beginWindup rolls it again before the next use.
        timer = 0;
        recovering = false;
    }

    private void beginWindup() {
        recovering = false;
        timer = 0;
        // Rolled once per windup, so one engagement can mix light and heavy swings.
        heavy = mob.getRandom().nextDouble() < CombatConfig.heavyChance;
        mob.getNavigation().stop();

        if (mob.level() instanceof ServerLevel level) {
            if (heavy) {
                level.playSound(null, mob.blockPosition(),
                        TorvaliaSounds.of(SoundEvents.RAVAGER_ROAR), SoundSource.HOSTILE, 0.9f, 1.4f);
            } else {
                level.playSound(null, mob.blockPosition(),
                        TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_KNOCKBACK), SoundSource.HOSTILE, 0.8f, 0.7f);
            }
        }
    }

    @Override
    public void tick() {
        ServerPlayer target = target();
        if (target == null || !(mob.level() instanceof ServerLevel level)) {
            return;
        }

        // Navigation is stopped every tick, not only when a windup begins, so the mob stays
        // planted for the whole goal.
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(target, 60f, 60f);
        timer++;

        if (recovering) {
            // Cooling off between swings; the next windup starts once this is spent and the target is in range.
            if (timer >= recoverFor && mob.isWithinMeleeAttackRange(target)) {
                beginWindup();
            }
            return;
        }

        int windup = heavy ? CombatConfig.heavyWindupTicks : CombatConfig.windupTicks;
        Vec3 telegraph = new Vec3(mob.getX(), mob.getY() + mob.getBbHeight() + 0.3, mob.getZ());
        if (heavy) {
            level.sendParticles(RED, telegraph.x, telegraph.y, telegraph.z, 3, 0.25, 0.15, 0.25, 0);
            level.sendParticles(ParticleTypes.ANGRY_VILLAGER, telegraph.x, telegraph.y, telegraph.z,
                    1, 0.2, 0.1, 0.2, 0);
        } else if (timer % 2 == 0) {
            level.sendParticles(ParticleTypes.CRIT, telegraph.x, telegraph.y, telegraph.z,
                    2, 0.2, 0.1, 0.2, 0.02);
        }

        // timer is incremented before this check, so with windupTicks 10 the strike lands on the
        // tenth tick after the windup begins.
        if (timer >= windup) {
            strike(target, level);
        }
    }

    private void strike(ServerPlayer target, ServerLevel level) {
        Compat.swing(mob, InteractionHand.MAIN_HAND, true);

        // Out of range the swing animation still plays but no damage is dealt, and recovery starts
        // as usual.
        if (mob.isWithinMeleeAttackRange(target)) {
            striking = mob;
            strikingHeavy = heavy;
            try {
                mob.doHurtTarget(level, target);
                if (heavy) {
                    Vec3 push = target.position().subtract(mob.position());
                    // If both stand at the same horizontal spot, normalize returns a zero vector,
                    // leaving only the 0.25 upward push.
                    Vec3 horizontal = new Vec3(push.x, 0, push.z).normalize();
                    target.push(horizontal.x * 0.7, 0.25, horizontal.z * 0.7);
                    // Marks the player so the server syncs the new velocity to the client.
                    target.needsSync = true;
                }
            } finally {
                striking = null;
                strikingHeavy = false;
            }
        }

        recovering = true;
        timer = 0;
        // Recovery lasts between attackRecoverTicks and attackRecoverTicks + 9 ticks.
        recoverFor = CombatConfig.attackRecoverTicks + mob.getRandom().nextInt(10);
    }
}
