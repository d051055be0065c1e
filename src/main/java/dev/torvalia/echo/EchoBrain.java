package dev.torvalia.echo;

import dev.torvalia.compat.Compat;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Every five ticks: pick the best target near the player (own hits/attackers, else a hostile that threatens them), close the gap, and run the kind's strike. Passive modes (seek/go) neither fight unprovoked nor lose their orders to the first zombie on the road. */
final class EchoBrain {
    /** How far a holding echo lets a target stray from it before letting go. */
    private static final double GUARD_LEASH = 12.0;

    private EchoBrain() {}

    static void tick(EchoEntity e, ServerLevel level) {
        EchoManager.Info i = EchoManager.info(e);
        if (i == null) return;
        ServerPlayer owner = level.getServer().getPlayerList().getPlayer(i.owner);
        // Without a live owner in this level, the echo drops its target and stands idle; nothing
        // else runs.
        if (owner == null || owner.level() != level || !owner.isAlive()) {
            e.setTarget(null);
            return;
        }
        // While ridden, the echo neither fights nor moves on its own.
        if (e.isVehicle()) {
            e.setTarget(null);
            return;
        }
        // Modes: 0 default follow, 1 follow at range, 2 seek, 3 guide, 4 go, 5 hold.
        int mode = EchoManager.effectiveMode(owner, e.getUUID(), i.slot);
        EchoKits.Kit kit = EchoKits.of(e.mobType());
        // Both cooldowns count down once per tick, even while the echo is idle.
        if (e.attackCooldown > 0) e.attackCooldown--;
        if (e.abilityCooldown > 0) e.abilityCooldown--;
        // Clear search/guide state outside the modes that use it, so the next order starts clean.
        if (mode != 2 && mode != 4) e.seekFound = null;
        if (mode != 3 && mode != 4) e.guideWarned = false;
        if (mode != 3) {
            e.guideGo = false;
            e.guideReady = false;
        }
        // Healing runs before targeting, so a healer supports even while fighting.
        if (kit.special() == EchoKits.Special.HEALER) support(e, owner, level);

        // Targeting is scheduled but staggered per echo so a full roster doesn't scan together.
        if ((e.tickCount + i.slot) % 5 == 0) acquire(e, owner, level, mode);
        LivingEntity target = e.getTarget();
        // Holding a position means truly holding it: never charge what merely walked near, only guard the post.
        if (mode == 5 && target != null && target.distanceToSqr(e) > GUARD_LEASH * GUARD_LEASH) {
            e.setTarget(null);
            target = null;
        }
        // On the owner's leash (default follow / guide): a target farther than 12 from the owner, or an echo that far away, lets go.
        boolean onLeash = mode == 0 || mode == 3;
        // 144 is 12 squared: either the echo or its target being over 12 blocks from the owner
        // ends the fight.
        if (target != null && onLeash && (e.distanceToSqr(owner) > 144 || target.distanceToSqr(owner) > 144)) {
            e.setTarget(null);
            target = null;
        }
        if (target != null && !validTarget(e, target, owner)) {
            e.setTarget(null);
            target = null;
        }

        if (target != null) {
            fight(e, target, kit, level);
            return;
        }
        e.setAggressive(false);
        switch (mode) {
            case 1 -> follow(e, owner, 9, 4);
            case 3 -> guide(e, owner, level);
            case 5 -> e.getNavigation().stop();
            case 2 -> seek(e, owner, level);
            case 4 -> goTo(e, owner, level);
            default -> follow(e, owner, 5, 2.5);
        }
    }

    /**
     * Players, echoes and trade NPCs are never targets, and nothing 40 blocks or more from the
     * owner qualifies.
     */
    static boolean validTarget(EchoEntity e, LivingEntity t, ServerPlayer owner) {
        return t.isAlive()
            && t.level() == e.level()
            && !(t instanceof Player)
            && !(t instanceof EchoEntity)
            && !(t instanceof dev.torvalia.trade.TorvaliaNpc)
            && !EchoManager.isEcho(t)
            && t.distanceToSqr(owner) < 40 * 40;
    }

    /** Enemies, plus any mob targeting the owner or this echo. */
    private static boolean threat(LivingEntity m, EchoEntity e, ServerPlayer owner) {
        if (m instanceof net.minecraft.world.entity.monster.Enemy) return true;
        return m instanceof net.minecraft.world.entity.Mob mob
            && (mob.getTarget() == owner || mob.getTarget() == e);
    }

    private static boolean passive(int mode) {
        return mode == 2 || mode == 4;
    }

    private static void acquire(EchoEntity e, ServerPlayer owner, ServerLevel level, int mode) {
        LivingEntity current = e.getTarget();
        // A still-valid target is kept, so the echo does not switch to a nearer mob on every scan.
        if (current != null && validTarget(e, current, owner)) return;
        LivingEntity pick = null;

        if (mode == 5) {
            // Hold: only threats within a few blocks of the post.
            double best = Double.MAX_VALUE;
            // The box is centered on the echo, not the owner: 6 blocks out and 3 up or down from
            // the held post.
            for (LivingEntity m : level.getEntitiesOfClass(
                    LivingEntity.class,
                    e.getBoundingBox().inflate(6, 3, 6),
                    c -> validTarget(e, c, owner) && threat(c, e, owner))) {
                double d = e.distanceToSqr(m);
                if (d < best) {
                    best = d;
                    pick = m;
                }
            }
        } else if (mode == 1) {
            // Whatever the owner just hit, else the nearest threat around the echo.
            LivingEntity hit = owner.getLastHurtMob();
            // 100 ticks is five seconds since the owner's last hit.
            if (hit != null && owner.tickCount - owner.getLastHurtMobTimestamp() < 100 && validTarget(e, hit, owner)) pick = hit;
            if (pick == null) {
                double best = Double.MAX_VALUE;
                for (LivingEntity m : level.getEntitiesOfClass(
                        LivingEntity.class,
                        e.getBoundingBox().inflate(20, 8, 20),
                        c -> validTarget(e, c, owner) && threat(c, e, owner))) {
                    double d = e.distanceToSqr(m);
                    if (d < best) {
                        best = d;
                        pick = m;
                    }
                }
            }
        } else {
            // Other modes: engage only what attacks the owner or the echo near the owner; seek/go use a shorter reach.
            double reach = passive(mode) ? 4 : 12;
            // The owner's recent attacker, except in seek/go.
            LivingEntity hurtBy = owner.getLastHurtByMob();
            if (hurtBy != null && owner.tickCount - owner.getLastHurtByMobTimestamp() < 100
                    && !passive(mode) && validTarget(e, hurtBy, owner)
                    && hurtBy.distanceToSqr(owner) < reach * reach) pick = hurtBy;
            LivingEntity hurtEcho = e.getLastHurtByMob();
            if (pick == null && hurtEcho != null && e.tickCount - e.getLastHurtByMobTimestamp() < 100
                    && validTarget(e, hurtEcho, owner) && hurtEcho.distanceToSqr(owner) < reach * reach) pick = hurtEcho;
            if (pick == null) {
                double best = Double.MAX_VALUE;
                for (Mob m : level.getEntitiesOfClass(
                        Mob.class,
                        owner.getBoundingBox().inflate(reach, 6, reach),
                        c -> (c.getTarget() == owner || c.getTarget() == e) && validTarget(e, c, owner))) {
                    double d = e.distanceToSqr(m);
                    if (d < best) {
                        best = d;
                        pick = m;
                    }
                }
            }
        }
        if (pick != null) e.setTarget(pick);
    }

    private static void fight(EchoEntity e, LivingEntity target, EchoKits.Kit kit, ServerLevel level) {
        e.setAggressive(true);
        e.getLookControl().setLookAt(target, 30, 30);
        double distSq = e.distanceToSqr(target.getX(), target.getY(), target.getZ());

        // Striker: blink behind the target instead of walking.
        if (kit.special() == EchoKits.Special.TELEPORTER && distSq > 6 * 6 && e.abilityCooldown <= 0) {
            // The look vector is flattened (y times 0) so the blink lands 1.5 blocks behind on the
            // ground plane, at the target's own height.
            Vec3 behind = target.position().subtract(target.getLookAngle().multiply(1.5, 0, 1.5));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL, e.getX(), e.getY() + 1, e.getZ(), 20, 0.3, 0.6, 0.3, 0.2);
            e.teleportTo(behind.x, target.getY(), behind.z);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL, e.getX(), e.getY() + 1, e.getZ(), 20, 0.3, 0.6, 0.3, 0.2);
            e.abilityCooldown = 80;
            return;
        }

        if (kit.ranged()) {
            boolean sight = e.hasLineOfSight(target);
            if (distSq > kit.range() * kit.range() || !sight) {
                approach(e, target);
            } else {
                // Hold firing distance: back off if crowded, else stand (give the navigator a stop so we don't strafe).
                if (distSq < kit.range() * kit.range() * 0.12) {
                    // If the echo stands exactly on the target, normalize yields a zero vector and
                    // no retreat happens.
                    Vec3 away = e.position().subtract(target.position()).normalize().scale(6);
                    e.getNavigation().moveTo(e.getX() + away.x, e.getY(), e.getZ() + away.z, 1.1);
                } else {
                    e.getNavigation().stop();
                }
                if (e.attackCooldown <= 0) {
                    e.attackCooldown = kit.cooldown();
                    shoot(e, target, kit, level);
                }
            }
            return;
        }

        // Melee reach grows with both hitboxes. Two 0.6-wide mobs give 0.72 + 0.6 + 0.6 = 1.92
        // blocks.
        double reach = e.getBbWidth() * 1.2 + target.getBbWidth() + 0.6;
        if (distSq > reach * reach) {
            approach(e, target);
            return;
        }
        e.getNavigation().stop();
        if (e.attackCooldown > 0) return;
        e.attackCooldown = kit.cooldown();
        Compat.swing(e, InteractionHand.MAIN_HAND, false);

        if (kit.special() == EchoKits.Special.EXPLODER) {
            // The swing has already used the attack cooldown, so a blast still on its 120-tick
            // cooldown means a wasted swing with no damage.
            if (e.abilityCooldown <= 0) { e.abilityCooldown = 120; blast(e, target, level); }
            return;
        }

        strike(e, target, kit, level);
    }

    private static void approach(EchoEntity e, LivingEntity target) {
        if (--e.repath <= 0) {
            e.repath = 8;
            e.getNavigation().moveTo(target, 1.25);
        }
    }

    /** One hit with the kit's damage, effect, fire and knockback. */
    private static void strike(EchoEntity e, LivingEntity target, EchoKits.Kit kit, ServerLevel level) {
        float dealt = (float) (e.attackDamage() * kit.damageMult() * e.damageMultiplier(target));
        target.hurtServer(level, level.damageSources().mobAttack(e), dealt);
        soulLink(e, level, dealt);
        if (kit.effect() != null) target.addEffect(new MobEffectInstance(kit.effect(), kit.effectTicks(), kit.amplifier()));
        // Fire is given in seconds and stored in ticks: 3 seconds becomes 60 ticks.
        if (kit.fireSeconds() > 0) target.setRemainingFireTicks(kit.fireSeconds() * 20);
        if (kit.knockback()) {
            Vec3 dir = target.position().subtract(e.position()).normalize();
            target.push(dir.x * 0.9, 0.4, dir.z * 0.9);
            // Flags the pushed entity so its new motion is sent to clients.
            target.needsSync = true;
        }
    }

    /** A ranged attack: a particle trail to the target and a shot sound, then the hit itself. */
    private static void shoot(EchoEntity e, LivingEntity target, EchoKits.Kit kit, ServerLevel level) {
        Compat.swing(e, InteractionHand.MAIN_HAND, false);
        trail(level, e.getEyePosition(), target.getEyePosition(), kit.trail());
        level.playSound(null, e.blockPosition(), TorvaliaSounds.of(SoundEvents.ARROW_SHOOT),
            SoundSource.NEUTRAL, 0.8f, 1.0f);
        strike(e, target, kit, level);
    }

    /** A straight line of particles from start to end — just enough to read as a flying projectile. */
    static void trail(ServerLevel level, Vec3 from, Vec3 to, net.minecraft.core.particles.ParticleOptions particle) {
        if (particle == null) return;
        Vec3 d = to.subtract(from);
        // About one particle every 0.6 blocks: a 6-block gap gives 10 steps and 11 particles. A
        // zero-length gap still gives one step, so there is never a division by zero.
        int steps = Math.max(1, (int) (d.length() / 0.6));
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.add(d.scale((double) i / steps));
            level.sendParticles(particle, p.x, p.y, p.z, 1, 0, 0, 0, 0);
        }
    }

    private static void blast(EchoEntity e, LivingEntity center, ServerLevel level) {
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION_EMITTER, e.getX(), e.getY() + 0.5, e.getZ(), 1, 0, 0, 0, 0);
        level.playSound(null, e.blockPosition(), TorvaliaSounds.of(SoundEvents.GENERIC_EXPLODE.value()), SoundSource.NEUTRAL, 1f, 1f);
        EchoManager.Info i = EchoManager.info(e);
        ServerPlayer owner = i == null ? null : level.getServer().getPlayerList().getPlayer(i.owner);
        for (LivingEntity m : level.getEntitiesOfClass(LivingEntity.class, e.getBoundingBox().inflate(4))) {
            if (owner != null && validTarget(e, m, owner) && threat(m, e, owner)) {
                // The blast hits every valid threat within 4 blocks for 2.5 times base damage,
                // without the kit's multiplier, and each hit feeds the soul link separately.
                float dealt = (float) (e.attackDamage() * 2.5 * e.damageMultiplier(m));
                m.hurtServer(level, level.damageSources().mobAttack(e), dealt);
                soulLink(e, level, dealt);
                Vec3 dir = m.position().subtract(e.position()).normalize();
                m.push(dir.x * 1.1, 0.5, dir.z * 1.1);
                m.needsSync = true;
            }
        }
    }

    /** While the link is active, a share of the damage dealt heals the echo and, at a lower rate, its owner. */
    static void soulLink(EchoEntity e, ServerLevel level, float dealt) {
        // linkUntil is a game-time deadline, so the link lapses even while the echo is unloaded.
        // Zero or negative damage heals nothing.
        if (level.getGameTime() >= e.linkUntil || dealt <= 0) return;
        e.heal((float) (dealt * e.linkFraction));
        EchoManager.Info i = EchoManager.info(e);
        ServerPlayer owner = i == null ? null : level.getServer().getPlayerList().getPlayer(i.owner);
        // The owner gets 40% of the echo's share. For example, 10 damage with linkFraction 0.5
        // heals the echo 5 and the owner 2.
        if (owner != null && owner.isAlive()) owner.heal((float) (dealt * e.linkFraction * 0.4));
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.SOUL, e.getX(), e.getY() + e.getBbHeight() * 0.6, e.getZ(), 1, 0.2, 0.2, 0.2, 0.02);
    }

    private static void support(EchoEntity e, ServerPlayer owner, ServerLevel level) {
        if (e.abilityCooldown > 0) return;
        if (owner.getHealth() < owner.getMaxHealth() * 0.6f && e.distanceToSqr(owner) < 20 * 20) {
            e.abilityCooldown = 90;
            Compat.swing(e, InteractionHand.MAIN_HAND, false);
            trail(level, e.getEyePosition(), owner.getEyePosition(), net.minecraft.core.particles.ParticleTypes.WITCH);
            level.playSound(null, e.blockPosition(), TorvaliaSounds.of(SoundEvents.WITCH_THROW), SoundSource.NEUTRAL, 1f, 1f);
            level.playSound(null, owner.blockPosition(), TorvaliaSounds.of(SoundEvents.SPLASH_POTION_BREAK), SoundSource.NEUTRAL, 1f, 1f);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART, owner.getX(), owner.getY() + 1.2, owner.getZ(), 10, 0.5, 0.6, 0.5, 0.05);
            // Amplifier 1 is level II: one tick of instant health, then five seconds of
            // regeneration.
            owner.addEffect(new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1, 1));
            owner.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1));
            return;
        }
        // The owner comes first; an ally is healed only when the owner is above 60% health or over
        // 20 blocks away.
        List<EchoEntity> hurt = level.getEntitiesOfClass(EchoEntity.class, e.getBoundingBox().inflate(16), o ->
            o != e && o.getHealth() < o.getMaxHealth() * 0.5f && EchoManager.isEcho(o));
        if (!hurt.isEmpty()) {
            // Any echo under half health qualifies; the list is not sorted, so no preference among
            // allies is given.
            EchoEntity ally = hurt.get(0);
            e.abilityCooldown = 90;
            trail(level, e.getEyePosition(), ally.getEyePosition(), net.minecraft.core.particles.ParticleTypes.WITCH);
            level.playSound(null, e.blockPosition(), TorvaliaSounds.of(SoundEvents.WITCH_THROW), SoundSource.NEUTRAL, 1f, 1f);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART, ally.getX(), ally.getY() + 1.0, ally.getZ(), 8, 0.4, 0.5, 0.4, 0.05);
            ally.heal(8f);
        }
    }

    /**
     * Between the stop and start distances the current path is kept. With 5 and 2.5 the echo walks
     * when over 5 blocks away and halts under 2.5.
     */
    private static void follow(EchoEntity e, ServerPlayer owner, double start, double stop) {
        double d2 = e.distanceToSqr(owner);
        if (d2 > start * start) {
            if (--e.repath <= 0) {
                e.repath = 10;
                e.getNavigation().moveTo(owner, 1.2);
            }
        } else if (d2 < stop * stop) {
            e.getNavigation().stop();
        }
    }

    // ---- Seek: explore, find gates, report them, then stay at the find.

    /** Seek mode: head for a known find or rally point; otherwise explore and look for gates. */
    private static void seek(EchoEntity e, ServerPlayer owner, ServerLevel level) {
        net.minecraft.core.BlockPos rally = EchoManager.rallyPoint(owner, e);
        EchoManager.Info myInfo = EchoManager.info(e);
        // A rally point from another echo's find is adopted as a destination with seekFinder
        // false, so this echo does not re-announce it.
        if (e.seekFound == null && rally != null) {
            e.seekFound = rally;
            e.seekFinder = false;
            e.exploreTarget = null;
        } else if (e.seekFound != null && !e.seekFinder && rally == null && myInfo != null
                && EchoManager.effectiveMode(owner, e.getUUID(), myInfo.slot) == 2) {
            // The rally point went away: go back to searching.
            e.seekFound = null;
        }
        if (e.seekFound != null) {
            // 9 is 3 blocks squared; the echo stops within that range of the find.
            if (e.distanceToSqr(e.seekFound.getX() + 0.5, e.seekFound.getY(), e.seekFound.getZ() + 0.5) > 9) {
                if (--e.repath <= 0) {
                    e.repath = 15;
                    if (!routeInDungeon(e, level, e.seekFound, 1.3)) {
                        e.getNavigation().moveTo(e.seekFound.getX() + 0.5, e.seekFound.getY() + (e.isFlier() ? 2 : 0),
                                e.seekFound.getZ() + 0.5, 1.3);
                    }
                }
            } else {
                e.getNavigation().stop();
            }
            // The echo that found the gate repeats its report now and then.
            if (e.seekFinder && e.tickCount % 400 == 0) announce(e, owner, level, e.seekFound);
            return;
        }
        markExplored(e, owner, level);
        if (e.tickCount % 10 == 0) {
            net.minecraft.core.BlockPos found = findGate(e, level, e.isFlier() ? 80 : 56);
            if (found != null) {
                e.seekFound = found;
                e.seekFinder = true;
                e.exploreTarget = null;
                announce(e, owner, level, found);
                return;
            }
        }
        stuckTick(e);
        boolean arrived = e.exploreTarget != null
                && e.distanceToSqr(e.exploreTarget.x, e.getY(), e.exploreTarget.z) < 25;
        if (e.exploreTarget == null || arrived || e.stuckChecks >= 3
                || !e.getNavigation().isInProgress() && e.tickCount % 20 == 0) {
            if (arrived) {
                e.exploreRound++;
                // After 14 arrivals without a find, the owner is told once and the round drops
                // back to 6. The message then repeats every 8 further arrivals, and the ring
                // restarts at 24 + 6 * 9 = 78 blocks.
                if (e.exploreRound == 14) {
                    owner.sendSystemMessage(net.minecraft.network.chat.Component.literal("[Echo] " + e.mobName()
                            + " has searched the area around you and found no gate. It keeps looking; walk somewhere new to widen the search.")
                            .withStyle(net.minecraft.ChatFormatting.GRAY));
                    e.exploreRound = 6;
                }
            }
            // stuckChecks is reset after each re-pick, while stuckStrikes persists, so the blink
            // comes only on the second stuck episode without a real move in between.
            if (e.stuckChecks >= 3) {
                e.stuckStrikes++;
                if (e.stuckStrikes >= 2) {
                    // Stuck twice in a row: blink toward the target, or a random direction without one.
                    double bearing = e.getRandom().nextDouble() * Math.PI * 2;
                    double tx = e.exploreTarget != null ? e.exploreTarget.x : e.getX() + Math.cos(bearing) * 20;
                    double tz = e.exploreTarget != null ? e.exploreTarget.z : e.getZ() + Math.sin(bearing) * 20;
                    blink(e, level, tx, tz);
                }
            }
            e.stuckChecks = 0;
            pickExploreTarget(e, owner, level);
        }
    }

    /** Ground-explored cells per owner+dimension (16-block cells): exploring picks the sparsest nearby cell, so searches fan out instead of revisiting. */
    private static final java.util.Map<String, java.util.Set<Long>> EXPLORED = new java.util.HashMap<>();

    private static String exploredKey(ServerPlayer owner, ServerLevel level) {
        return owner.getUUID() + "@" + level.dimension().toString();
    }

    // The x cell goes into the high 32 bits, the z cell into the low 32 bits; masking z keeps negative values from overwriting the x half.
    private static long cell(double x, double z) {
        // Packs the 16-block cell of (x, z) into one long. For example, x = -20 gives floor(-1.25)
        // = -2 in the high half, and z = 35 gives 2 in the low half. The shift binds tighter than
        // ^, so the x cell is shifted before the masked z cell is mixed in.
        return ((long) Math.floor(x / 16)) << 32 ^ ((long) Math.floor(z / 16) & 0xFFFFFFFFL);
    }

    /** Marks the 3x3 cells around the echo as searched (and, in the dungeon, the waypoints it reaches or sees). */
    private static void markExplored(EchoEntity e, ServerPlayer owner, ServerLevel level) {
        if (e.tickCount % 10 != 0) return;
        markWaypoints(e, owner, level);
        // Every echo of the same owner in the same dimension shares one set, so their searches fan
        // out from each other.
        java.util.Set<Long> set = EXPLORED.computeIfAbsent(exploredKey(owner, level), k -> new java.util.HashSet<>());
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++) set.add(cell(e.getX() + dx * 16.0, e.getZ() + dz * 16.0));
        // The explored set is wiped whole at 20000 cells (about 2200 marks of 9 cells), which caps
        // memory at the cost of a fresh start.
        if (set.size() > 20000) set.clear();
    }

    /** Already-searched cells within ±2 cells of (x, z): the dispersion score for candidate targets. */
    private static int visitedAround(java.util.Set<Long> set, double x, double z) {
        int n = 0;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) if (set.contains(cell(x + dx * 16.0, z + dz * 16.0))) n++;
        return n;
    }

    /** Next exploration target: a waypoint inside the dungeon tower, else the least-searched routable point on a ring around the owner that widens with each round. */
    private static void pickExploreTarget(EchoEntity e, ServerPlayer owner, ServerLevel level) {
        if (level.dimension().equals(dev.torvalia.dungeon.DungeonRegistries.DUNGEON) && pickWaypoint(e, owner, level)) return;

        net.minecraft.world.phys.Vec3 best = null;
        net.minecraft.world.level.pathfinder.Path bestPath = null;
        int bestScore = Integer.MAX_VALUE;
        boolean flier = e.isFlier();
        double ringBase = flier ? 110 : 90;
        // The ring widens by 9 blocks per round. Round 0 gives 24 and round 5 gives 69; a ground
        // echo reaches its cap of 90 at round 8 (24 + 72 = 96, capped), a flier reaches 110 at
        // round 10.
        double ringR = Math.min(ringBase, 24 + e.exploreRound * 9);
        EchoManager.Info info = EchoManager.info(e);
        // The slot number offsets the starting angle, so echoes in different slots begin their
        // rings facing different directions (slot 0 starts at 0, slot 1 at about 2.4 radians).
        double base = (info == null ? 0 : info.slot) * 2.399963;
        for (int attempt = 0; attempt < 10; attempt++) {
            double ang = base + e.exploreRound * 0.9
                    + e.getRandom().nextDouble() * Math.PI * 2 * (0.1 + attempt / 10.0);
            // The radius falls between 60% and 110% of the ring, so targets never bunch exactly on
            // one circle.
            double r = ringR * (0.6 + e.getRandom().nextDouble() * 0.5);
            double x = owner.getX() + Math.cos(ang) * r;
            double z = owner.getZ() + Math.sin(ang) * r;
            // Points in unloaded chunks are skipped so path creation never reaches into them.
            if (!level.hasChunkAt(net.minecraft.core.BlockPos.containing(x, owner.getY(), z))) continue;
            double y;
            if (flier) y = owner.getY() + 10 + e.getRandom().nextInt(10);
            else if (level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD))
                y = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        (int) Math.floor(x), (int) Math.floor(z));
            else y = e.getY();
            net.minecraft.world.level.pathfinder.Path path = e.getNavigation().createPath(x, y, z, 2);
            // Fliers accept a point even without a path and fly straight toward it.
            if (path != null || flier) {
                // Least-searched surroundings first; a little randomness breaks ties.
                int score = visitedAround(EXPLORED.computeIfAbsent(exploredKey(owner, level), k -> new java.util.HashSet<>()), x, z) * 4
                        + e.getRandom().nextInt(3);
                if (score < bestScore) { bestScore = score; best = new net.minecraft.world.phys.Vec3(x, y, z); bestPath = path; }
            }
        }
        // Pulling the ring in by 3 rounds (27 blocks) makes the next try more likely to reach
        // loaded, routable ground.
        if (best == null) {
            // Nothing routable: pull the ring in instead of wandering blind.
            e.exploreRound = Math.max(0, e.exploreRound - 3);
            e.exploreTarget = null;
            if (e.distanceToSqr(owner) > 12 * 12) e.getNavigation().moveTo(owner, 1.2);
            return;
        }
        e.exploreTarget = best;
        double exSpeed = flier ? 1.5 : 1.3;
        if (bestPath != null) e.getNavigation().moveTo(bestPath, exSpeed);
        else e.getNavigation().moveTo(best.x, best.y, best.z, exSpeed);
    }

    /**
     * Long.MIN_VALUE is a start value that makes the first checkWorld call reset the caches.
     */
    private static long memorySeed = Long.MIN_VALUE; // seed of the world the dungeon caches belong to

    static void resetExploration() {
        WAYPOINTS.clear();
        PLANS.clear();
        FIELDS.clear();
        SEEN_WAYPOINTS.clear();
        CLAIMS.clear();
        ATTEMPTS.clear();
        FLOOR_DONE.clear();
    }

    private static void checkWorld(ServerLevel level) {
        // The dungeon caches are keyed only by floor, so a world with another seed must start
        // over. EXPLORED is keyed by owner and dimension and is not cleared here.
        if (level.getSeed() != memorySeed) {
            memorySeed = level.getSeed();
            resetExploration();
        }
    }

    // ---- Dungeon navigation: per-floor plans, waypoint lists and cached distance fields toward targets.

    private static final java.util.Map<Integer, java.util.List<net.minecraft.core.BlockPos>> WAYPOINTS = new java.util.HashMap<>();

    private static final java.util.Map<Integer, dev.torvalia.dungeon.FloorPlan> PLANS = new java.util.HashMap<>();

    private static final java.util.Map<String, int[]> FIELDS = new java.util.HashMap<>();

    /** Routes `e` toward a target on the same floor through the floor plan's distance field; false when that is not possible (outside the dungeon, different floors, or no route). */
    private static boolean routeInDungeon(EchoEntity e, ServerLevel level, net.minecraft.core.BlockPos target, double speed) {
        if (!level.dimension().equals(dev.torvalia.dungeon.DungeonRegistries.DUNGEON)) return false;
        int total = dev.torvalia.dungeon.DungeonStore.get(level.getServer()).ensureTower(level.getServer());
        int floor = dev.torvalia.dungeon.Spire.floorAt(e.getX(), e.getZ(), total);
        // A floor of 0 or less means the position is outside any floor. Routing across floors is
        // refused, and the caller falls back to plain navigation.
        if (floor <= 0 || floor != dev.torvalia.dungeon.Spire.floorAt(target.getX() + 0.5, target.getZ() + 0.5, total)) return false;
        // Called for its side effect: generating waypoints also stores the floor's plan in PLANS.
        waypoints(level, floor, total, true); // ensures PLANS has the plan
        dev.torvalia.dungeon.FloorPlan plan = PLANS.get(floor);
        if (plan == null) return false;
        String key = floor + "#" + target.asLong();
        // The distance-field cache keeps at most 13 entries; beyond that it is cleared whole
        // rather than evicted one by one.
        if (FIELDS.size() > 12) FIELDS.clear();
        // When distancesTo returns null, computeIfAbsent stores nothing, so the field is computed
        // again on the next call.
        int[] field = FIELDS.computeIfAbsent(key, k -> plan.distancesTo(target));
        if (field == null) return false;
        net.minecraft.core.BlockPos hop = plan.hop(field, e.getX(), e.getZ(), 14);
        if (hop == null) return false;
        e.getNavigation().moveTo(hop.getX() + 0.5, hop.getY(), hop.getZ() + 0.5, speed);
        return true;
    }

    // ---- Seeking spread: each sector of a floor is searched by one echo at a time.

    /** Waypoints per owner+floor that an echo has reached or seen. */
    private static final java.util.Map<String, java.util.Set<Long>> SEEN_WAYPOINTS = new java.util.HashMap<>();

    private static final int SECTOR = 48; // blocks

    private static final class Claim {
        final java.util.UUID who;
        long tick;

        Claim(java.util.UUID who, long tick) {
            this.who = who;
            this.tick = tick;
        }
    }

    /** Sector claims per owner+floor; a claim lapses when its holder does not renew it. */
    private static final java.util.Map<String, java.util.Map<Long, Claim>> CLAIMS = new java.util.HashMap<>();

    private static long sector(net.minecraft.core.BlockPos p) {
        // Same packing as cell(), but with floorDiv on 48-block sectors: x = 47 falls in sector 0,
        // x = 48 in sector 1 and x = -1 in sector -1. Waypoints in one sector share a key, which
        // is what claims are keyed by.
        return (((long) Math.floorDiv(p.getX(), SECTOR)) << 32) ^ (Math.floorDiv(p.getZ(), SECTOR) & 0xFFFFFFFFL);
    }

    private static java.util.List<net.minecraft.core.BlockPos> waypoints(ServerLevel level, int floor, int total, boolean generate) {
        java.util.List<net.minecraft.core.BlockPos> list = WAYPOINTS.get(floor);
        if (list == null && generate) {
            dev.torvalia.dungeon.FloorPlan plan = dev.torvalia.dungeon.FloorPlan.generate(level.getSeed(), floor, total);
            PLANS.put(floor, plan);
            list = new java.util.ArrayList<>(plan.mobSpots);
            for (net.minecraft.core.BlockPos extra : new net.minecraft.core.BlockPos[] {plan.center, plan.upArrive, plan.downArrive, plan.boss})
                if (extra != null) list.add(extra);
            // PLANS and FIELDS are dropped together with WAYPOINTS, so a plan is never kept
            // without its waypoint list. The plan for this floor is put back just above, so
            // routeInDungeon still finds it.
            if (WAYPOINTS.size() > 40) {
                WAYPOINTS.clear();
                PLANS.clear();
                FIELDS.clear();
            }
            WAYPOINTS.put(floor, list);
        }
        return list;
    }

    private static java.util.Set<Long> seenWaypoints(ServerPlayer owner, int floor) {
        return SEEN_WAYPOINTS.computeIfAbsent(owner.getUUID() + "#" + floor, k -> new java.util.HashSet<>());
    }

    private static void markWaypoints(EchoEntity e, ServerPlayer owner, ServerLevel level) {
        if (!level.dimension().equals(dev.torvalia.dungeon.DungeonRegistries.DUNGEON)) return;
        checkWorld(level);
        int floor = dev.torvalia.dungeon.Spire.floorAt(e.getX(), e.getZ(),
                dev.torvalia.dungeon.DungeonStore.get(level.getServer()).ensureTower(level.getServer()));
        java.util.List<net.minecraft.core.BlockPos> list = floor > 0 ? WAYPOINTS.get(floor) : null;
        if (list == null) return;
        java.util.Set<Long> seen = seenWaypoints(owner, floor);
        net.minecraft.world.phys.Vec3 eye = e.getEyePosition();
        for (net.minecraft.core.BlockPos w : list) {
            if (seen.contains(w.asLong())) continue;
            // A height gap of 4 or more means a different level, so the waypoint is neither
            // reached nor seen.
            if (Math.abs(w.getY() - e.getY()) >= 4) continue; // another level entirely
            double dx = w.getX() + 0.5 - e.getX(), dz = w.getZ() + 0.5 - e.getZ(), d2 = dx * dx + dz * dz;
            // Within 7 blocks counts as reached; between 7 and 15 it counts only with clear line
            // of sight to a point 1.2 above the block.
            if (d2 < 7 * 7) { seen.add(w.asLong()); continue; }
            if (d2 < 15 * 15) {
                net.minecraft.world.phys.Vec3 to = new net.minecraft.world.phys.Vec3(w.getX() + 0.5, w.getY() + 1.2, w.getZ() + 0.5);
                if (level.clip(new net.minecraft.world.level.ClipContext(eye, to,
                        net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, e))
                        .getType() == net.minecraft.world.phys.HitResult.Type.MISS) {
                    seen.add(w.asLong());
                }
            }

        }
    }

    /** Failed route attempts per owner+floor+waypoint; a waypoint that keeps failing is marked seen. */
    private static final java.util.Map<String, Integer> ATTEMPTS = new java.util.HashMap<>();

    /** Owner+floor keys that were already told the floor is fully searched. */
    private static final java.util.Set<String> FLOOR_DONE = new java.util.HashSet<>();

    private static boolean pickWaypoint(EchoEntity e, ServerPlayer owner, ServerLevel level) {
        checkWorld(level);
        // With no current target, repath doubles as a delay: while it counts down, this returns
        // true without picking. That is how the "re-check slowly" waits of 40 and 20 ticks set
        // below take effect.
        if (e.exploreTarget == null && e.repath-- > 0) return true;
        int total = dev.torvalia.dungeon.DungeonStore.get(level.getServer()).ensureTower(level.getServer());
        int floor = dev.torvalia.dungeon.Spire.floorAt(e.getX(), e.getZ(), total);
        if (floor <= 0) return false; // not on a floor: no plan here
        java.util.List<net.minecraft.core.BlockPos> list = waypoints(level, floor, total, true);
        String ownerKey = owner.getUUID() + "#" + floor;
        java.util.Set<Long> seen = seenWaypoints(owner, floor);
        java.util.List<net.minecraft.core.BlockPos> open = new java.util.ArrayList<>();
        for (net.minecraft.core.BlockPos w : list) if (!seen.contains(w.asLong())) open.add(w);
        // With every waypoint seen, the owner is told once per floor; FLOOR_DONE is cleared again
        // as soon as an open waypoint reappears.
        if (open.isEmpty()) {
            e.exploreTarget = null;
            e.repath = 40; // floor fully searched: stay near the owner and re-check slowly
            if (FLOOR_DONE.add(ownerKey)) {
                dev.torvalia.Torvalia.LOGGER.info("[echo] seek: floor {} reported fully searched ({} waypoints, {} marked seen)", floor, list.size(), seen.size());
                owner.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "[Echo] This floor has been searched completely. No unexplored paths are left.")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            }
            if (e.distanceToSqr(owner) > 6 * 6) e.getNavigation().moveTo(owner, 1.2);
            return true;
        }
        FLOOR_DONE.remove(ownerKey);
        java.util.Map<Long, Claim> claims = CLAIMS.computeIfAbsent(ownerKey, k -> new java.util.HashMap<>());
        long now = level.getGameTime();
        // Claims hold the game time of their last renewal; any claim not renewed within 600 ticks
        // (30 seconds) is dropped, so an echo that died or changed mode frees its sector.
        claims.values().removeIf(c -> now - c.tick > 600); // claims not renewed for 600 ticks lapse
        java.util.Map<Long, java.util.List<net.minecraft.core.BlockPos>> bySector = new java.util.HashMap<>();
        for (net.minecraft.core.BlockPos w : open) bySector.computeIfAbsent(sector(w), k -> new java.util.ArrayList<>()).add(w);
        // Long.MIN_VALUE marks "no own sector". This echo holds at most one claim, because it only
        // stakes one while mine is unset.
        long mine = Long.MIN_VALUE;
        for (Map.Entry<Long, Claim> c : claims.entrySet()) if (c.getValue().who.equals(e.getUUID())) mine = c.getKey();
        // A sector with no open waypoints left is missing from bySector, so the claim on it is
        // released and this echo may take a new sector.
        if (mine != Long.MIN_VALUE && !bySector.containsKey(mine)) { // sector fully searched: done
            claims.remove(mine);
            mine = Long.MIN_VALUE;
        }
        java.util.List<net.minecraft.core.BlockPos> pool = mine != Long.MIN_VALUE ? bySector.get(mine) : null;
        // Echoes with a sector keep searching it; the others draw from unclaimed sectors only,
        // falling back to every open waypoint once all sectors are taken.
        if (pool == null) { // no own sector: unclaimed sectors, or the whole open list if every sector is claimed
            pool = new java.util.ArrayList<>();
            for (Map.Entry<Long, java.util.List<net.minecraft.core.BlockPos>> s : bySector.entrySet())
                if (!claims.containsKey(s.getKey())) pool.addAll(s.getValue());
            if (pool.isEmpty()) pool = open;
        }
        // Probe the eight nearest waypoints: the fully reachable one with the shortest path wins; the first partial path is kept as a fallback.
        pool.sort(java.util.Comparator.comparingDouble(w -> e.distanceToSqr(w.getX() + 0.5, w.getY(), w.getZ() + 0.5)));
        net.minecraft.core.BlockPos pick = null;
        net.minecraft.world.level.pathfinder.Path pickPath = null;
        int pickCost = Integer.MAX_VALUE;
        net.minecraft.core.BlockPos partial = null;
        net.minecraft.world.level.pathfinder.Path partialPath = null;
        for (int i = 0; i < Math.min(8, pool.size()); i++) {
            net.minecraft.core.BlockPos w = pool.get(i);
            net.minecraft.world.level.pathfinder.Path path = e.getNavigation().createPath(w.getX() + 0.5, w.getY(), w.getZ() + 0.5, 1);
            if (path == null) {
                // Waypoints with no path at all count under a "!" key and are written off as seen
                // after 12 failures. Partial-path tries count separately under "@" below.
                if (ATTEMPTS.merge(ownerKey + "!" + w.asLong(), 1, Integer::sum) > 12) seen.add(w.asLong());
            } else if (path.canReach()) {
                if (path.getNodeCount() < pickCost) { pickCost = path.getNodeCount(); pick = w; pickPath = path; }
            } else if (partial == null) { partial = w; partialPath = path; }
        }
        // With no full route, the floor plan's distance field is tried first for the partial
        // waypoint. This branch claims or renews a sector just as the normal pick does below.
        if (pick == null && partial != null && routeInDungeon(e, level, partial, 1.3)) {
            e.exploreTarget = new net.minecraft.world.phys.Vec3(partial.getX() + 0.5, partial.getY(), partial.getZ() + 0.5);
            long sec0 = sector(partial);
            if (mine == Long.MIN_VALUE && !claims.containsKey(sec0)) {
                claims.put(sec0, new Claim(e.getUUID(), now));
                mine = sec0;
            }
            Claim h0 = claims.get(mine);
            if (h0 != null && h0.who.equals(e.getUUID())) h0.tick = now;
            return true;
        }
        if (pick == null && partial != null) {
            // Follow the partial path; after repeated tries the waypoint is written off as seen.
            pick = partial;
            pickPath = partialPath;
            String ak = ownerKey + "@" + pick.asLong();
            // Partial paths that keep being chosen are given up after 8 tries, so the floor can
            // still be reported as fully searched.
            int tries = ATTEMPTS.merge(ak, 1, Integer::sum);
            if (tries > 8) {
                seen.add(pick.asLong());
                ATTEMPTS.remove(ak);
            }
        }
        if (pick == null) { // nothing reachable this round: mind the owner, re-pick later
            e.exploreTarget = null;
            e.repath = 20;
            if (e.distanceToSqr(owner) > 8 * 8) e.getNavigation().moveTo(owner, 1.2);
            return true;
        }
        long sec = sector(pick);
        // A sector is claimed only by an echo holding none, and only if nobody else holds it;
        // picks from another echo's sector (the all-claimed fallback) leave that claim untouched.
        if (mine == Long.MIN_VALUE && !claims.containsKey(sec)) {
            claims.put(sec, new Claim(e.getUUID(), now)); // staking a claim starts its clock
            mine = sec;
        }
        Claim held = claims.get(mine);
        if (held != null && held.who.equals(e.getUUID())) held.tick = now; // each pick renews the claim
        e.exploreTarget = new net.minecraft.world.phys.Vec3(pick.getX() + 0.5, pick.getY(), pick.getZ() + 0.5);
        e.getNavigation().moveTo(pickPath, e.isFlier() ? 1.5 : 1.3);
        return true;
    }

    /** Nearest known gate in this dimension within sight, plus the floor's way-up portal when inside the dungeon. */
    private static net.minecraft.core.BlockPos findGate(EchoEntity e, ServerLevel level, double sight) {
        dev.torvalia.dungeon.DungeonStore store = dev.torvalia.dungeon.DungeonStore.get(level.getServer());
        net.minecraft.core.BlockPos best = null;
        double bestD = sight * sight;
        for (dev.torvalia.dungeon.DungeonStore.GateRef g : store.gates) {
            if (!g.dim.equals(level.dimension())) continue;
            double d = e.distanceToSqr(g.pos.getX() + 0.5, g.pos.getY(), g.pos.getZ() + 0.5);
            if (d < bestD) { bestD = d; best = g.pos; }
        }
        if (level.dimension().equals(dev.torvalia.dungeon.DungeonRegistries.DUNGEON)) {
            int total = store.ensureTower(level.getServer());
            int floor = dev.torvalia.dungeon.Spire.floorAt(e.getX(), e.getZ(), total);
            if (floor > 0) {
                dev.torvalia.dungeon.DungeonStore.FloorState fs = store.floor(floor);
                // BlockPos.ZERO means no way-up portal is recorded for the floor; PortalPlacer is
                // only asked when one is set.
                net.minecraft.core.BlockPos up = fs.upPortal.equals(net.minecraft.core.BlockPos.ZERO)
                        ? net.minecraft.core.BlockPos.ZERO
                        : dev.torvalia.dungeon.PortalPlacer.where(level, fs.upPortal, net.minecraft.core.Direction.EAST);
                // The portal counts only on a built floor and only if the block there is a gate
                // exit, and it must beat any gate already found in range.
                if (fs.built && up != null && !up.equals(net.minecraft.core.BlockPos.ZERO)
                        && level.getBlockState(up).getBlock() instanceof dev.torvalia.dungeon.GateExitBlock
                        && e.distanceToSqr(up.getX() + 0.5, up.getY(), up.getZ() + 0.5) < bestD) {
                    best = up;
                }
            }
        }
        return best;
    }

    private static String describe(ServerLevel level, net.minecraft.core.BlockPos pos) {
        dev.torvalia.dungeon.DungeonStore store = dev.torvalia.dungeon.DungeonStore.get(level.getServer());
        int total = store.ensureTower(level.getServer());
        if (level.getBlockState(pos).getBlock() instanceof dev.torvalia.dungeon.GateExitBlock) {
            int floor = dev.torvalia.dungeon.Spire.floorAt(pos.getX() + 0.5, pos.getZ() + 0.5, total);
            // An exit block leads to the floor above the one it stands on.
            return "Way up to Floor " + (floor + 1);
        }
        for (dev.torvalia.dungeon.DungeonStore.GateRef g : store.gates)
            if (g.dim.equals(level.dimension()) && g.pos.equals(pos) && dev.torvalia.dungeon.Spire.isGate(g.floor))
                return dev.torvalia.dungeon.Spire.rank(g.floor, total).label() + " Gate";
        return "Gate";
    }

    private static void announce(EchoEntity e, ServerPlayer owner, ServerLevel level, net.minecraft.core.BlockPos pos) {
        String what = describe(level, pos);
        EchoManager.Found gate = new EchoManager.Found(level.dimension(), pos, what, e.mobName());
        EchoManager.addFound(owner, gate);
        EchoManager.setRally(owner, gate);
        net.minecraft.network.chat.Component msg = net.minecraft.network.chat.Component.literal(
                "[Echo] " + e.mobName() + " found: " + what + " at "
                        + pos.getX() + ", " + pos.getY() + ", " + pos.getZ()
                        + " (open the Echoes screen with H to send guides)").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE);
        owner.sendSystemMessage(msg); // in chat and on the overlay
        Compat.overlay(owner, msg);
        EchoManager.sendRoster(owner, false);
    }

    /** Go mode: walk toward the selected gate in steps and wait there; without a usable gate, keep seeking. */
    private static void goTo(EchoEntity e, ServerPlayer owner, ServerLevel level) {
        EchoManager.Found gate = EchoManager.selectedGate(owner);
        if (gate == null || !gate.dim().equals(level.dimension())) {
            if (!e.guideWarned) {
                e.guideWarned = true;
                Compat.overlay(owner, net.minecraft.network.chat.Component.literal(
                        gate == null ? "No gate selected. Find one first, then pick it on the H screen."
                                : "The selected gate is in another dimension.")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            }
            seek(e, owner, level); // no target: explore as usual
            return;
        }
        e.guideWarned = false;
        double gx = gate.pos().getX() + 0.5, gz = gate.pos().getZ() + 0.5;
        double toGate = Math.sqrt(e.distanceToSqr(gx, e.getY(), gz));
        if (toGate < 3) {
            e.getNavigation().stop();
            // In go mode seekFound serves as an "already arrived" flag, so the arrival message is
            // shown once; it is cleared when the mode leaves seek/go.
            if (e.seekFound == null) {
                e.seekFound = gate.pos();
                Compat.overlay(owner, net.minecraft.network.chat.Component.literal(
                        e.mobName() + " reached " + gate.label() + ".").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
            }
            return;
        }
        if (--e.repath <= 0) {
            e.repath = 15;
            // Long trips go in legs. A gate 100 blocks away is approached 24 blocks at a time,
            // re-planned every 15 ticks.
            double step = Math.min(24, toGate); // walk in steps of at most 24 blocks
            double dx = (gx - e.getX()) / toGate * step, dz = (gz - e.getZ()) / toGate * step;
            e.getNavigation().moveTo(e.getX() + dx, gate.pos().getY() + 1, e.getZ() + dz, 1.2);
        }
    }

    /** Every second, counts checks in which the echo barely moved; a real move clears the strikes. */
    private static void stuckTick(EchoEntity e) {
        if (e.tickCount % 20 != 0) return;
        // This is the squared horizontal move over the last second. Under 2 (about 1.4 blocks)
        // counts as stuck; 9 or more (3 blocks) clears the strikes.
        double moved = (e.getX() - e.lastX) * (e.getX() - e.lastX) + (e.getZ() - e.lastZ) * (e.getZ() - e.lastZ);
        e.stuckChecks = moved < 2 ? e.stuckChecks + 1 : 0;
        if (moved >= 9) e.stuckStrikes = 0;
        e.lastX = e.getX();
        e.lastZ = e.getZ();
    }

    /** A stand spot near (x, z): free space for the hitbox, solid ground just below, no fluid. Coarse probing only — blink is the last unstick measure, not a query service. */
    private static Vec3 standSpot(EchoEntity e, ServerLevel level, double x, double z) {
        if (!level.hasChunkAt(net.minecraft.core.BlockPos.containing(x, e.getY(), z))) return null;
        // Heights are tried nearest first, alternating up and down, then farther drops to -6 and
        // -8.
        for (int dy : new int[] {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -6, -8}) {
            double y = Math.floor(e.getY()) + dy;
            net.minecraft.world.phys.AABB box = e.getBoundingBox().move(x - e.getX(), y - e.getY(), z - e.getZ());
            if (!level.noCollision(e, box)) continue; // inside blocks
            // A box that is still free 0.6 lower has nothing to stand on.
            if (level.noCollision(e, box.move(0, -0.6, 0))) continue; // no floor under the feet: a drop, not a destination
            net.minecraft.core.BlockPos feet = net.minecraft.core.BlockPos.containing(x, y, z);
            if (!level.getFluidState(feet).isEmpty() || !level.getFluidState(feet.below()).isEmpty()) continue;
            return new Vec3(x, y, z);
        }
        return null;
    }

    /** Teleports a short way toward (towardX, towardZ), trying side offsets and other distances for a stand spot; fliers never blink. */
    private static boolean blink(EchoEntity e, ServerLevel level, double towardX, double towardZ) {
        if (e.isFlier()) return false; // flyers route around things by themselves; a blink needs a floor under the feet
        double dx = towardX - e.getX(), dz = towardZ - e.getZ();
        // The length is at least 1, so a target under the echo does not divide by zero.
        double len = Math.max(1, Math.sqrt(dx * dx + dz * dz));
        dx /= len;
        dz /= len;
        // Mid-range distances come first; 16 is tried only after the nearer ones fail.
        for (double dist : new double[] {12, 8, 5, 16}) {
            for (double side : new double[] {0, 4, -4, 8, -8}) {
                // (-dz, dx) is the sideways direction, so side moves the spot left or right of the
                // line to the target.
                Vec3 spot = standSpot(e, level, e.getX() + dx * dist - dz * side, e.getZ() + dz * dist + dx * side);
                if (spot == null) continue;
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL, e.getX(), e.getY() + 0.8,
                        e.getZ(), 15, 0.3, 0.5, 0.3, 0.2);
                e.getNavigation().stop();
                e.teleportTo(spot.x, spot.y, spot.z);
                level.sendParticles(net.minecraft.core.particles.ParticleTypes.PORTAL, e.getX(), e.getY() + 0.8,
                        e.getZ(), 15, 0.3, 0.5, 0.3, 0.2);
                e.stuckChecks = 0;
                e.stuckStrikes = 0;
                // Repath is set to 0 so the next navigation call plans from the new position at
                // once.
                e.repath = 0;
                e.lastX = e.getX();
                e.lastZ = e.getZ();
                return true;
            }
        }
        return false; // no stand spot found
    }

    /** Toggles between leading the owner to the selected gate and waiting with them. */
    static void guideSignal(EchoEntity e, ServerPlayer owner, ServerLevel level) {
        EchoManager.Found gate = EchoManager.selectedGate(owner);
        if (gate == null || !gate.dim().equals(level.dimension())) {
            Compat.overlay(owner, net.minecraft.network.chat.Component.literal(
                    e.mobName() + ": no gate has been found yet. I will wait with you.")
                    .withStyle(net.minecraft.ChatFormatting.GRAY));
            return;
        }
        // Each signal flips between leading and waiting, aiming at the gate selected right now.
        e.guideGo = !e.guideGo;
        e.guideTarget = gate.pos();
        e.guideArrived = false;
        e.repath = 0;
        Compat.overlay(owner, net.minecraft.network.chat.Component.literal(
                e.guideGo ? e.mobName() + ": follow me to the " + gate.label() + "."
                        : e.mobName() + ": I will wait here with you.").withStyle(net.minecraft.ChatFormatting.AQUA));
    }

    /** Guide mode: with a selected gate, wait by the owner until told to go, then lead them there, pausing when they fall far behind. */
    private static void guide(EchoEntity e, ServerPlayer owner, ServerLevel level) {
        EchoManager.Found gate = EchoManager.selectedGate(owner);
        if (gate == null || !gate.dim().equals(level.dimension())) {
            e.guideGo = false;
            e.guideReady = false;
            if (!e.guideWarned) {
                e.guideWarned = true;
                owner.sendSystemMessage(net.minecraft.network.chat.Component.literal(gate == null
                        ? "[Echo] " + e.mobName() + ": waiting with you until a gate is found. Send a group to Seek first."
                        : "[Echo] " + e.mobName() + ": the selected gate is in another dimension.")
                        .withStyle(net.minecraft.ChatFormatting.GRAY));
            }
            follow(e, owner, 5, 2.5); // stay with the owner while waiting
            return;
        }
        e.guideWarned = false;
        // A new destination cancels the current lead.
        if (e.guideGo && !gate.pos().equals(e.guideTarget)) e.guideGo = false;

        if (!e.guideGo) {
            // Announce the gate once, then stay near the owner.
            if (!e.guideReady) {
                e.guideReady = true;
                owner.sendSystemMessage(net.minecraft.network.chat.Component.literal(
                        "[Echo] " + e.mobName() + ": " + gate.label() + " found. Right-click me and I will lead the way.")
                        .withStyle(net.minecraft.ChatFormatting.AQUA));
            }
            follow(e, owner, 5, 2.5);
            return;
        }

        // Go: lead the way to the gate.
        double gx = gate.pos().getX() + 0.5, gz = gate.pos().getZ() + 0.5;
        double toGate = Math.sqrt(e.distanceToSqr(gx, e.getY(), gz));
        if (toGate < 3) {
            e.getNavigation().stop();
            if (!e.guideArrived) {
                e.guideArrived = true;
                Compat.overlay(owner, net.minecraft.network.chat.Component.literal(
                        e.mobName() + " reached the " + gate.label() + ".").withStyle(net.minecraft.ChatFormatting.AQUA));
            }
        } else if (e.distanceToSqr(owner) > 20 * 20) {
            // They fell far behind: hold the spot, look their way.
            e.getNavigation().stop();
            e.getLookControl().setLookAt(owner);
        } else {
            stuckTick(e);
            // Guiding blinks after 4 stuck seconds and resets the count only when the blink
            // succeeds.
            if (e.stuckChecks >= 4 && blink(e, level, gx, gz)) e.stuckChecks = 0;
            if (--e.repath <= 0) {
                e.repath = 20;
                // Inside the dungeon, route through the floor plan; otherwise walk toward the gate.
                if (routeInDungeon(e, level, gate.pos(), 1.25)) { /* hop-steered */ }
                else routeTo(e, level, gate.pos());
            }
        }
        if (e.tickCount % 10 == 0)
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.END_ROD, e.getX(), e.getY() + e.getBbHeight() + 0.3, e.getZ(), 2, 0.1, 0.1, 0.1, 0.01);
        // The distance report is measured from the owner to the gate, every 100 ticks while the
        // echo has not arrived.
        if (e.tickCount % 100 == 0 && toGate >= 3) {
            int meters = (int) Math.sqrt(owner.distanceToSqr(gx, gate.pos().getY(), gz));
            Compat.overlay(owner, net.minecraft.network.chat.Component.literal(
                    "Following " + e.mobName() + ": " + gate.label() + ", " + meters + " blocks")
                    .withStyle(net.minecraft.ChatFormatting.AQUA));
        }
    }

    /** Walks to the gate directly when a full path exists, else to the routable intermediate point closest to the gate; fliers fly straight there. */
    private static void routeTo(EchoEntity e, ServerLevel level, net.minecraft.core.BlockPos gate) {
        double gx = gate.getX() + 0.5, gy = gate.getY(), gz = gate.getZ() + 0.5;
        if (e.isFlier()) {
            e.getNavigation().moveTo(gx, gy + 2, gz, 1.3);
            return;
        }
        // Reach distance 2 accepts ending within 2 blocks of the gate; only a path that truly
        // reaches counts as full.
        net.minecraft.world.level.pathfinder.Path full = e.getNavigation().createPath(gx, gy, gz, 2);
        if (full != null && full.canReach()) {
            e.getNavigation().moveTo(full, 1.25);
            return;
        }
        double dist = Math.max(1, Math.sqrt(e.distanceToSqr(gx, e.getY(), gz)));
        double ux = (gx - e.getX()) / dist, uz = (gz - e.getZ()) / dist;
        boolean overworld = level.dimension().equals(net.minecraft.world.level.Level.OVERWORLD);
        // Intermediate points that would overshoot the gate are skipped. If every step is too
        // long, the echo falls through to the straight move below.
        for (double step : new double[] {44, 30, 18, 10}) {
            if (step > dist) continue;
            net.minecraft.world.level.pathfinder.Path best = null;
            double bestRemain = Double.MAX_VALUE;
            for (double lateral : new double[] {0, 10, -10, 20, -20}) {
                double wx = e.getX() + ux * step - uz * lateral;
                double wz = e.getZ() + uz * step + ux * lateral;
                if (!level.hasChunkAt(net.minecraft.core.BlockPos.containing(wx, e.getY(), wz))) continue;
                double wy = overworld
                        ? level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                                (int) Math.floor(wx), (int) Math.floor(wz))
                        : gy;
                net.minecraft.world.level.pathfinder.Path p = e.getNavigation().createPath(wx, wy, wz, 2);
                if (p == null) continue;
                // Candidates are ranked by their horizontal distance to the gate, not by path
                // length.
                double remain = (wx - gx) * (wx - gx) + (wz - gz) * (wz - gz);
                if (remain < bestRemain) {
                    bestRemain = remain;
                    best = p;
                }
            }
            if (best != null) {
                e.getNavigation().moveTo(best, 1.25);
                return;
            }
        }
        // The 50-tick wait overrides the 20 set by the caller, so failed routing is retried less
        // often.
        e.repath = 50; // nothing routed: head straight for the gate and wait longer before retrying
        e.getNavigation().moveTo(gx, gy, gz, 1.1);
    }
}
