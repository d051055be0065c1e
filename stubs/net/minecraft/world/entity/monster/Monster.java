// Stand-in for Minecraft's Monster: a hostile mob that goes for the nearest survival player in range and hits it in melee.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createMonsterAttributes() {
        return createMobAttributes().add(Attributes.ATTACK_DAMAGE);
    }

    @Override
    protected void registerGoals() {
        // Every monster gets these two goals in this stub; in Minecraft each kind registers its
        // own.
        goalSelector.addGoal(0, new FloatGoal(this));
        goalSelector.addGoal(2, new MeleeAttackGoal(this, 1.0, false));
    }

    /** A monster a player killed gives them its experience (straight away: no orb is dropped). */
    @Override
    public void die(DamageSource source) {
        super.die(source);
        if (isDeadOrDying() && source.getEntity() instanceof Player player) {
            player.giveExperiencePoints(5);
        }
    }

    /** Every half second without a target: the nearest survival player within FOLLOW_RANGE in sight. */
    @Override
    protected void serverAiStep(ServerLevel level) {
        // A mob that just hurt it becomes its target (vanilla's HurtByTargetGoal).
        if (getLastHurtByMob() instanceof Mob attacker && attacker.isAlive()
                && tickCount - getLastHurtByMobTimestamp() <= 1) setTarget(attacker);
        if (getTarget() == null && tickCount % 10 == 0) {
            double range = getAttributeValue(Attributes.FOLLOW_RANGE);
            LivingEntity best = null;
            double bestDist = range * range;
            for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(range),
                    p -> p.isAlive() && !p.isCreative() && !p.isSpectator())) {
                double d = distanceToSqr(player);
                if (d < bestDist && hasLineOfSight(player)) {
                    bestDist = d;
                    best = player;
                }
            }
            if (best != null) setTarget(best);
        }
        super.serverAiStep(level);
    }
}
