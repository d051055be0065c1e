package dev.torvalia.mob;

import dev.torvalia.compat.Compat;

import net.minecraft.core.Holder;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

/**
 * The custom Spire mobs' on-hit ability. Players hit by one take its hit effect through
 * {@link SpireMobs}' hurt listener; this gives each mob a small goal that carries the same effect
 * to anything else it strikes, such as echoes, villagers and golems. Bosses hit at level II, and a
 * deeper band makes the effect last longer.
 */
public final class MobAbilities {

    private MobAbilities() {}

    /**
     * Gives a custom Spire mob its ability. Other entities, client copies, mobs without a hit
     * effect and a mob that already has the ability are left as they are.
     */
    public static void install(Entity entity) {
        // Effects are laid on the server only, so client copies never get the goal.
        if (entity.level().isClientSide() || !(entity instanceof Mob mob) || !SpireMobs.isCustom(mob.getType())) {
            return;
        }
        // Null for mobs that hit with fire alone, such as magma_brute.
        Holder<MobEffect> effect = SpireMobs.effectOf(mob.getType());
        // The goal check keeps a second install on the same mob from adding a second goal and a
        // second effect per hit.
        if (effect == null || hasAbility(mob)) {
            return;
        }
        // Three seconds at band 0 up to eight at band 5.
        int ticks = (3 + SpireMobs.bandOf(mob.getType())) * 20;
        // A boss's effect is level II. Example: a boss at band 2 gets (3 + 2) * 20 = 100 ticks at
        // amplifier 1.
        int amplifier = SpireMobs.isBoss(mob.getType()) ? 1 : 0;
        // No flags: the goal runs beside the mob's own goals and never takes their place.
        Compat.goals(mob).addGoal(0, new OnHit(mob, effect, ticks, amplifier));
    }

    private static boolean hasAbility(Mob mob) {
        // Any OnHit goal counts, whatever effect it carries.
        return Compat.goals(mob).getAvailableGoals().stream()
                .anyMatch(goal -> goal.getGoal() instanceof OnHit);
    }

    /** Watches the mob's last hit and lays the effect on the one it struck. */
    private static final class OnHit extends Goal {
        private final Mob mob;
        private final Holder<MobEffect> effect;
        private final int ticks;
        private final int amplifier;
        /** Time stamp of the last hit already answered; hits from before the goal are skipped. */
        private int seen;

        OnHit(Mob mob, Holder<MobEffect> effect, int ticks, int amplifier) {
            this.mob = mob;
            this.effect = effect;
            this.ticks = ticks;
            this.amplifier = amplifier;
            this.seen = mob.getLastHurtMobTimestamp();
        }

        @Override
        public boolean canUse() {
            // A new timestamp means a new hit; the null check skips a hit whose target is no
            // longer known.
            return mob.getLastHurtMobTimestamp() != seen && mob.getLastHurtMob() != null;
        }

        @Override
        public boolean canContinueToUse() {
            // One answer per hit: the goal stops again right after start.
            return false;
        }

        @Override
        public void start() {
            // seen is updated before the victim is checked, so a hit on a dead or player victim is
            // still used up.
            seen = mob.getLastHurtMobTimestamp();
            LivingEntity victim = mob.getLastHurtMob();
            // Players already took the effect in SpireMobs' listener, with the def's own duration.
            if (victim != null && victim.isAlive() && !(victim instanceof Player)) {
                // A dead victim gets nothing.
                victim.addEffect(new MobEffectInstance(effect, ticks, amplifier));
            }
        }
    }
}
