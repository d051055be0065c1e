package dev.torvalia.skill;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.torvalia.combat.CombatHandler;
import dev.torvalia.combat.PlayerCombat;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.echo.EchoManager;
import dev.torvalia.skill.fx.RogueFx;
import dev.torvalia.skill.fx.Tasks;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.Vec3;

/**
 * The Rogue's skills and the stalking passives that multiply a rogue's hits (ambush, behind,
 * meld, mark, crit, blade dance), plus the runtime state they share, driven from the server tick.
 */
public final class RogueSkills {
    // ── mana costs, as listed in Skills; a miss refunds half ──
    private static final int THROWING_KNIVES_COST = 10;
    /**
     * The costs here are used only to refund half on a miss and, for Shadow Step, all of it on the
     * second cast.
     */
    private static final int MARK_COST = 12;
    private static final int MELD_COST = 16;
    private static final int BACKSTAB_COST = 14;
    private static final int EXECUTE_COST = 35;
    private static final int SHADOW_DANCE_COST = 45;
    private static final int SHADOW_STEP_COST = 8;

    /** Shadow Step's hop stance: drain timer, airborne time, hop gap and the jump key's last state. */
    private static final class Hop {
        /**
         * nextDrain and nextHop are server tick numbers, not durations.
         */
        long nextDrain;
        long nextHop;
        /**
         * -1 means on the ground, with no air time counted yet.
         */
        long airborneSince = -1L;
        /**
         * This starts true, so a jump key already down when the stance begins is not a fresh
         * press.
         */
        boolean jumpHeld = true;

        Hop(long nextDrain, long nextHop) {
            this.nextDrain = nextDrain;
            this.nextHop = nextHop;
        }
    }

    /**
     * One mark per rogue: the target's UUID and the tick it ends.
     */
    private record Mark(UUID target, long until) {
    }

    /** Shadow Meld: the mob whose shadow hides the rogue, and the meld's end. */
    private record Meld(UUID host, long until) {
    }

    /** Shadow Possession: its end, the held mobs, and the tendril that lashes next. */
    private static final class Possession {
        /**
         * until and nextArm are server tick numbers; bound holds the UUIDs of the mobs held.
         */
        final long until;
        final Set<UUID> bound;
        /**
         * arm indexes the tendril that lashes next, from 0 to possessionArms - 1.
         */
        long nextArm;
        int arm;

        Possession(long until, Set<UUID> bound, long nextArm) {
            this.until = until;
            this.bound = bound;
            this.nextArm = nextArm;
        }
    }

    /**
     * Every map is keyed by the rogue's UUID, and every end value is a server tick count.
     */
    private static final Map<UUID, Hop> HOP = new HashMap<>();
    private static final Map<UUID, Long> VANISH = new HashMap<>();
    private static final Map<UUID, Mark> MARK = new HashMap<>();
    private static final Map<UUID, Meld> MELD = new HashMap<>();
    private static final Map<UUID, Long> VENOM = new HashMap<>();
    private static final Map<UUID, Long> BLADE_DANCE = new HashMap<>();
    private static final Map<UUID, Possession> POSSESSION = new HashMap<>();

    /** True while a multiplied hit is re-dealt, so onHurt lets that hit through untouched. */
    private static boolean applying;

    private RogueSkills() {
    }

    public static void init() {
        TickEvent.SERVER_POST.register(RogueSkills::tick);
        // A rogue's death drops its states; any other death only frees the marks on that victim.
        EntityEvent.LIVING_DEATH.register((victim, source) -> {
            if (victim instanceof ServerPlayer player) {
                clearPlayer(player);
            } else {
                // A dead mark is no longer anyone's mark.
                MARK.values().removeIf(m -> m.target().equals(victim.getUUID()));
            }
            // The listener always passes, so the other death hooks still see the death.
            return EventResult.pass();
        });
        PlayerEvent.PLAYER_QUIT.register(RogueSkills::clearPlayer);
        PlayerEvent.PLAYER_RESPAWN.register((player, endConquered, reason) -> clearPlayer(player));
        // A new server counts ticks from 0 again, so end ticks left from the last one would look
        // active. Every map is emptied.
        LifecycleEvent.SERVER_STOPPED.register(server -> {
            HOP.clear();
            VANISH.clear();
            MARK.clear();
            MELD.clear();
            VENOM.clear();
            BLADE_DANCE.clear();
            POSSESSION.clear();
        });
    }

    /** Drop a player's in-flight states. */
    private static void clearPlayer(ServerPlayer p) {
        UUID id = p.getUUID();
        HOP.remove(id);
        VANISH.remove(id);
        MARK.remove(id);
        MELD.remove(id);
        VENOM.remove(id);
        BLADE_DANCE.remove(id);
        POSSESSION.remove(id);
    }

    // ── shared helpers ──

    private static boolean isRogue(ServerPlayer p) {
        // A player with no class, a null classId, is not a rogue.
        return TorvaliaClass.ROGUE.id().equals(PlayerDataStore.of(p).classId);
    }

    private static float dmg(PlayerData data, double base) {
        // Agility adds a tenth of a point per point before the level factor: base 4 with 20
        // agility at level 30 gives (4 + 2) * 1.3 = 7.8.
        return (float) ((base + 0.1 * data.get(Stat.AGILITY)) * (1.0 + 0.01 * data.level));
    }

    /** The ambush multiplier, stronger with level. */
    private static double ambushMult(PlayerData data) {
        // This factor multiplies the whole hit, for melee ambushes and Backstab alike.
        return RogueConfig.ambushBase + RogueConfig.ambushPerLevel * data.level;
    }

    /** Deal skill damage as the player, scaled by proficiency, ignoring invulnerability frames. */
    private static void strike(ServerPlayer p, ServerLevel level, LivingEntity target, float amount) {
        // Clearing invulnerability lets every knife, wave or lash land even when they fall in the
        // same tick.
        Compat.setInvulnerableTime(target, 0);
        // The rogue is the source's entity, so the hit still goes through onHurt and a mark on the
        // target applies.
        target.hurtServer(level, level.damageSources().indirectMagic(p, p), Proficiency.damage(p, amount));
    }

    /** Alive and not one of our echoes. */
    private static boolean valid(LivingEntity e) {
        return e.isAlive() && !(e instanceof Mob mob && EchoManager.isEcho(mob));
    }

    /** Hostile mobs around the player, echoes excluded, nearest first. */
    private static List<LivingEntity> foes(ServerPlayer p, ServerLevel level, double radius) {
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : SkillTargeting.enemiesAround(p, level, radius)) {
            if (valid(e)) {
                out.add(e);
            }
        }
        // Callers that take the first few foes rely on this nearest-first order.
        out.sort(Comparator.comparingDouble(e -> e.distanceToSqr(p)));
        return out;
    }

    private static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // Straight up or down has no horizontal direction; +Z stands in for it.
        return f.lengthSqr() < 1.0e-4 ? new Vec3(0, 0, 1) : f.normalize();
    }

    /** Foes within range whose direction lies inside the aiming cone, nearest to the crosshair first. */
    private static List<LivingEntity> inCone(ServerPlayer p, ServerLevel level, double range, int max) {
        Vec3 look = p.getLookAngle();
        Vec3 eye = p.getEyePosition();
        // coneDegrees is the angle off the look line, so the cone is twice as wide. At 30 degrees,
        // a foe counts when the dot is at least 0.866.
        double cos = Math.cos(Math.toRadians(RogueConfig.coneDegrees));
        List<LivingEntity> out = new ArrayList<>();
        for (LivingEntity e : foes(p, level, range)) {
            // Foes are aimed at from the eye to the middle of their bounding box.
            Vec3 to = e.position().add(0, e.getBbHeight() * 0.5, 0).subtract(eye).normalize();
            if (to.dot(look) >= cos && p.hasLineOfSight(e)) {
                out.add(e);
            }
        }
        // The largest dot comes first, so the foe nearest the crosshair leads, not the nearest in
        // distance.
        out.sort(Comparator.comparingDouble(e -> -e.position().add(0, e.getBbHeight() * 0.5, 0)
                .subtract(eye).normalize().dot(look)));
        // A copy is returned, not a view onto the sorted list.
        return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
    }

    /** True when the player stands in the victim's rear arc, more than 60° off its facing either way. */
    private static boolean behind(ServerPlayer p, LivingEntity victim) {
        Vec3 facing = flat(victim.getLookAngle());
        Vec3 toRogue = p.position().subtract(victim.position());
        Vec3 flatTo = new Vec3(toRogue.x, 0, toRogue.z);
        // A dot below -0.5 is more than 120 degrees from the victim's facing, an arc 60 degrees
        // either side of straight behind. A rogue at the victim's exact spot is never behind.
        return flatTo.lengthSqr() > 1.0e-4 && flatTo.normalize().dot(facing) < -0.5;
    }

    /** Struck unseen: while vanished, at a foe that isn't hunting the rogue, or out of the dark. */
    private static boolean ambush(ServerPlayer p, LivingEntity victim, ServerLevel level, long now) {
        // With no vanish running, the default of 0 is never later than now.
        if (VANISH.getOrDefault(p.getUUID(), 0L) > now) {
            return true;
        }
        // A mob hunting someone else, or no one, counts as unaware.
        if (victim instanceof Mob mob && mob.getTarget() != p) {
            return true;
        }
        // The light is measured at the rogue's own position, not the victim's.
        return level.getMaxLocalRawBrightness(p.blockPosition()) <= RogueConfig.darkLightLevel;
    }

    /** Mobs around the player that hunt it give up the hunt. */
    private static void loseTrack(ServerPlayer p, ServerLevel level, double radius) {
        // Only mobs targeting this player lose their target; others keep theirs.
        for (Mob m : level.getEntitiesOfClass(Mob.class, p.getBoundingBox().inflate(radius),
                m -> m.getTarget() == p)) {
            m.setTarget(null);
        }
    }

    /** Put the player just behind a foe's back, facing it; false when that spot is blocked. */
    private static boolean stepBehind(ServerPlayer p, ServerLevel level, LivingEntity t) {
        Vec3 back = flat(t.getLookAngle());
        // For a foe 0.6 wide, the spot is 0.3 + 0.8 = 1.1 blocks behind its centre.
        Vec3 spot = t.position().subtract(back.scale(t.getBbWidth() * 0.5 + 0.8));
        // The spot is at the foe's own height, so the step never climbs or drops.
        BlockPos feet = BlockPos.containing(spot.x, t.getY(), spot.z);
        // Both blocks the player would fill must be free, or the step would end inside a wall.
        if (!level.getBlockState(feet).isAir() || !level.getBlockState(feet.above()).isAir()) {
            return false;
        }
        // Yaw 0 faces +Z; this turns the player toward the foe.
        float yaw = (float) Math.toDegrees(Math.atan2(-back.x, back.z));
        p.teleportTo(level, spot.x, t.getY(), spot.z, Set.of(), yaw, p.getXRot(), true);
        return true;
    }

    /** Push the player's motion to their client (we move them server-side). */
    private static void send(ServerPlayer p) {
        // Without this packet, the motion set on the server would not move the player's client.
        p.connection.send(new ClientboundSetEntityMotionPacket(p));
    }

    /** Half the mana back and a reason. */
    private static boolean miss(ServerPlayer p, int cost, String message) {
        // A 16-mana Meld that misses gives 8 back.
        ManaState.add(p, cost * 0.5);
        Compat.overlay(p, Component.literal(message));
        return false;
    }

    /** End a player's meld; true when it was still running (its first hit gets the meld bonus). */
    private static boolean endMeld(ServerPlayer p, long now) {
        Meld m = MELD.remove(p.getUUID());
        if (m == null) {
            return false;
        }
        // A vanish that still runs keeps the player unseen.
        if (VANISH.getOrDefault(p.getUUID(), 0L) <= now) {
            p.removeEffect(MobEffects.INVISIBILITY);
        }
        // An entry that outlived its end but was not yet swept gives no bonus, though its
        // invisibility is still cleared.
        return m.until() > now;
    }

    /** A bound mob is held in place and its blows are blunted, a little past each refresh. */
    private static void hold(LivingEntity e) {
        // Slowness XI and Weakness III, for 30 ticks against the 20-tick refresh.
        e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 10));
        e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 30, 2));
        if (e instanceof Mob mob) {
            // The target is dropped again at each refresh, so a held mob never keeps hunting.
            mob.setTarget(null);
        }
    }

    // ── passives ──

    /**
     * Called by CombatHandler first for every hurt. A rogue's hit is multiplied by the stalking
     * bonuses; since a hurt listener can only pass or cancel, a multiplied hit is cancelled and
     * dealt again at the multiplied amount under a guard, as CombatHandler's finisher does. A rogue
     * in a Blade Dance evades attacks, and one in Shadow Possession deflects projectiles.
     */
    public static EventResult onHurt(LivingEntity victim, DamageSource source, float amount, ServerLevel level) {
        // The re-dealt hit passes straight through; without this guard it would be multiplied
        // again and recurse.
        if (applying || amount <= 0) {
            return EventResult.pass();
        }
        long now = level.getServer().getTickCount();
        if (victim instanceof ServerPlayer p) {
            // Any player victim only gets the rogue's defences, so a rogue hitting a player never
            // gets a bonus here.
            return defend(p, source, level, now);
        }
        if (!(source.getEntity() instanceof ServerPlayer p) || !isRogue(p)
                || (victim instanceof Mob mob && EchoManager.isEcho(mob))) {
            return EventResult.pass();
        }
        double mult = 1.0;
        Mark mark = MARK.get(p.getUUID());
        // The end tick is checked here because the sweep that drops expired marks runs only once a
        // second.
        boolean marked = mark != null && mark.until() > now && mark.target().equals(victim.getUUID());
        // The mark counts for every rogue hit, skills included; the rest only for melee.
        if (marked) {
            mult *= 1.0 + RogueConfig.markBonus;
        }
        if (CombatHandler.isMelee(source)) {
            PlayerData data = PlayerDataStore.of(p);
            // Ambush is judged before the vanish is removed below, so the hit that breaks a vanish
            // still counts as one.
            if (ambush(p, victim, level, now)) {
                mult *= ambushMult(data);
                if (marked) {
                    ManaState.add(p, RogueConfig.markedAmbushMana);
                }
            }
            if (behind(p, victim)) {
                mult *= RogueConfig.behindMult;
            }
            // The first hit out of a Meld or a Blade Dance ends it and lands harder.
            if (endMeld(p, now)) {
                mult *= RogueConfig.meldMult;
            }
            // The dance ends on the first melee hit even when its entry had already expired.
            Long dance = BLADE_DANCE.remove(p.getUUID());
            if (dance != null && dance > now) {
                mult *= RogueConfig.danceAmbush;
            }
            // Striking from a vanish reveals the rogue.
            if (VANISH.remove(p.getUUID()) != null) {
                // Invisibility goes even when a meld is still running, since endMeld above already
                // ran for this hit.
                p.removeEffect(MobEffects.INVISIBILITY);
            }
            // Luck buys crit chance up to the cap; agility sharpens the crit up to its cap.
            double chance = Math.min(RogueConfig.maxCritChance, RogueConfig.critPerLuck * data.get(Stat.LUCK));
            // Example: 0.005 per luck point with 40 luck gives a 0.2 chance, unless the cap is
            // lower.
            if (p.getRandom().nextDouble() < chance) {
                mult *= Math.min(RogueConfig.maxCritMult,
                        RogueConfig.critBase + RogueConfig.critDamagePerAgility * data.get(Stat.AGILITY));
                Tasks.particles(level, ParticleTypes.CRIT, victim.position().add(0, victim.getBbHeight() * 0.6, 0), 10, 0.3, 0.2);
            }
            // Example: at level 60 the poison lasts (3 + 3) * 20 = 120 ticks at amplifier 1.
            if (VENOM.getOrDefault(p.getUUID(), 0L) > now) {
                // Poison lasts 3 s plus 1 s every 20 levels, one step stronger every 50 levels.
                victim.addEffect(new MobEffectInstance(MobEffects.POISON, (3 + data.level / 20) * 20, data.level / 50));
                RogueFx.venomHit(level, victim);
            }
        }
        // With no bonus, the original hit goes on unchanged; the venom and mark mana above still
        // apply.
        if (mult <= 1.0) {
            return EventResult.pass();
        }
        // The reset flag in finally keeps an exception in the nested hurt from leaving every
        // later hit ignored.
        applying = true;
        try {
            // applying is one flag for all rogues. It holds only because the re-dealt hurt runs
            // nested inside this call.
            victim.hurtServer(level, source, (float) (amount * mult));
        } finally {
            applying = false;
        }
        // Cancelling the original leaves the multiplied hit as the only damage dealt.
        return EventResult.interruptFalse();
    }

    /** The rogue as the one hit: a Blade Dance slips attacks, a Possession deflects projectiles. */
    private static EventResult defend(ServerPlayer p, DamageSource source, ServerLevel level, long now) {
        // Only hits with a living source are evaded, which includes a skeleton's arrow. Falls,
        // fire and other sourceless damage still land.
        if (BLADE_DANCE.getOrDefault(p.getUUID(), 0L) > now && source.getEntity() instanceof LivingEntity) {
            RogueFx.afterimage(p);
            return EventResult.interruptFalse();
        }
        // Only a projectile someone else owns is deflected; the rogue's own are not.
        Possession pos = POSSESSION.get(p.getUUID());
        if (pos != null && pos.until > now && source.getDirectEntity() instanceof Projectile projectile
                && projectile.getOwner() != p) {
            // The projectile is removed so it cannot hit anything after the deflect.
            projectile.discard();
            ManaState.add(p, RogueConfig.deflectMana);
            SkillHandler.sendMana(p, false);
            Tasks.particles(level, ParticleTypes.SMOKE, p.position().add(0, 1.0, 0), 6, 0.3, 0.02);
            return EventResult.interruptFalse();
        }
        return EventResult.pass();
    }

    // ── the server loop ──

    private static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        // The per-state loops are skipped entirely while no rogue uses that state.
        if (!HOP.isEmpty()) {
            tickHops(server, now);
        }
        if (!MELD.isEmpty()) {
            tickMelds(server, now);
        }
        if (!POSSESSION.isEmpty()) {
            tickPossessions(server, now);
        }
        // Vanished rogues stay lost to the mobs around them; expired timers are swept once a
        // second (every reader compares the end tick with now, so a stale one is never active).
        if (now % 10L == 0L) {
            // Every 10 ticks, twice a second, each rogue still vanished sheds hunters within 16
            // blocks.
            for (UUID id : new ArrayList<>(VANISH.keySet())) {
                ServerPlayer p = Tasks.playerOf(server, id);
                if (p != null && VANISH.get(id) > now) {
                    loseTrack(p, p.level(), 16.0);
                }
            }
        }
        if (now % 20L == 0L) {
            // Removing through values() removes the whole map entry.
            VANISH.values().removeIf(until -> until <= now);
            VENOM.values().removeIf(until -> until <= now);
            BLADE_DANCE.values().removeIf(until -> until <= now);
            MARK.values().removeIf(m -> m.until() <= now);
        }
    }

    /** The hop stance: its mana drain, and a hop on each fresh jump press in mid-air. */
    private static void tickHops(MinecraftServer server, long now) {
        // Keys are copied first because entries are removed inside the loop.
        for (UUID id : new ArrayList<>(HOP.keySet())) {
            Hop hop = HOP.get(id);
            ServerPlayer p = Tasks.playerOf(server, id);
            // A rogue who is no longer online loses the stance.
            if (p == null) {
                HOP.remove(id);
                continue;
            }
            // The first drain comes 20 ticks after the cast, then one every 20 ticks.
            if (now >= hop.nextDrain) {
                hop.nextDrain = now + 20L;
                double left = ManaState.get(p) - RogueConfig.drainPerSecond;
                // Mana never goes below 0. With 5 mana and a drain of 8, mana is set to 0 and the
                // stance ends.
                ManaState.set(p, Math.max(0.0, left));
                SkillHandler.sendMana(p, false);
                if (left <= 0.0) {
                    HOP.remove(id);
                    Compat.overlay(p, Component.literal("Out of mana: Shadow Step ends."));
                    continue;
                }
            }
            // pressed is true only on the tick the key goes down.
            boolean jump = Compat.input(p).jump();
            boolean pressed = jump && !hop.jumpHeld;
            // This is updated before the ground check, so a key held from the ground into the air
            // never counts as a fresh press.
            hop.jumpHeld = jump;
            if (p.onGround()) {
                // Landing resets the air timer, so each new jump waits hopDelayTicks again.
                hop.airborneSince = -1L;
                continue;
            }
            if (hop.airborneSince < 0L) {
                hop.airborneSince = now;
            }
            // The press that left the ground doesn't count: a hop needs hopDelayTicks in the air
            // and since the last hop, and the mana for it.
            if (pressed && now - hop.airborneSince >= RogueConfig.hopDelayTicks && now >= hop.nextHop
                    && ManaState.get(p) >= RogueConfig.hopCost) {
                // A negative add spends the hop cost.
                ManaState.add(p, -RogueConfig.hopCost);
                SkillHandler.sendMana(p, true);
                // The same delay also spaces hop from hop.
                hop.nextHop = now + RogueConfig.hopDelayTicks;
                hop(p);
            }
        }
    }

    /** One shadow hop: a power jump carried forward along the look. */
    private static void hop(ServerPlayer p) {
        Vec3 dir = flat(p.getLookAngle());
        // Half a block per tick forward at a hop speed of 1.0.
        double forward = 0.5 * RogueConfig.hopSpeed;
        // Vertical motion is replaced, not added to, so a hop while falling still rises by the
        // full powerJump.
        p.setDeltaMovement(dir.x * forward, RogueConfig.powerJump, dir.z * forward);
        send(p);
        // Falls are measured from the last hop, not from the highest point of the chain.
        p.resetFallDistance();
        RogueFx.shadowStep(p);
        Tasks.sound(p, p.level(), TorvaliaSounds.of(SoundEvents.ENDERMAN_TELEPORT), 1.6f);
    }

    /** A melded rogue rides its host's shadow until the meld ends, the host falls or the rogue strikes. */
    private static void tickMelds(MinecraftServer server, long now) {
        for (UUID id : new ArrayList<>(MELD.keySet())) {
            Meld m = MELD.get(id);
            ServerPlayer p = Tasks.playerOf(server, id);
            if (p == null) {
                MELD.remove(id);
                continue;
            }
            ServerLevel level = p.level();
            Entity host = level.getEntity(m.host());
            // A host that cannot be found in the rogue's level, for example unloaded or in another
            // dimension, ends the meld.
            if (m.until() <= now || !(host instanceof LivingEntity le) || !le.isAlive()) {
                endMeld(p, now);
                Compat.overlay(p, Component.literal("You slip out of the shadow."));
                continue;
            }
            // This is the same spot stepBehind uses: half the host's width plus 0.8 behind it.
            Vec3 spot = le.position().subtract(flat(le.getLookAngle()).scale(le.getBbWidth() * 0.5 + 0.8));
            // The rogue snaps back only when more than 1 block off, so small moves are not fought
            // every tick.
            if (p.position().distanceToSqr(spot) > 1.0) {
                // The rogue keeps its own rotation here, unlike in stepBehind.
                p.teleportTo(level, spot.x, le.getY(), spot.z, Set.of(), p.getYRot(), p.getXRot(), false);
            }
            if (now % 10L == 0L) {
                loseTrack(p, level, RogueConfig.meldRange);
            }
        }
    }

    /** Bound mobs stay held and chained; the tendrils lash in turn. */
    private static void tickPossessions(MinecraftServer server, long now) {
        for (UUID id : new ArrayList<>(POSSESSION.keySet())) {
            Possession pos = POSSESSION.get(id);
            ServerPlayer p = Tasks.playerOf(server, id);
            // An expired possession is removed even for a rogue who is offline.
            if (p == null || pos.until <= now) {
                POSSESSION.remove(id);
                continue;
            }
            ServerLevel level = p.level();
            // Holds are refreshed once a second; the 30-tick effects outlast the gap.
            if (now % 20L == 0L) {
                // The set is copied because gone mobs are removed from it inside the loop.
                for (UUID b : new ArrayList<>(pos.bound)) {
                    if (level.getEntity(b) instanceof LivingEntity e && e.isAlive()) {
                        hold(e);
                        RogueFx.chain(level, p, e);
                    } else {
                        // A mob that died or cannot be found in the rogue's level is freed for
                        // good.
                        pos.bound.remove(b);
                    }
                }
            }
            if (now >= pos.nextArm) {
                // With an interval of 0 or less, tendrils still lash at most once a tick.
                pos.nextArm = now + Math.max(1, RogueConfig.armIntervalTicks);
                // Each tendril has its own reach: the n-th nearest foe, for n below possessionArms.
                List<LivingEntity> near = foes(p, level, RogueConfig.possessionRange);
                // Example: with 3 arms and 2 foes in range, arms is 2, and tendril index 2 lashes
                // foe 2 % 2 = 0.
                int arms = Math.max(1, Math.min(RogueConfig.possessionArms, near.size()));
                if (!near.isEmpty()) {
                    LivingEntity t = near.get(pos.arm % arms);
                    // The tendril index cycles over all possessionArms, however many foes are
                    // near.
                    pos.arm = (pos.arm + 1) % Math.max(1, RogueConfig.possessionArms);
                    RogueFx.arm(level, p, t);
                    // Each lash is base 4 skill damage.
                    strike(p, level, t, dmg(PlayerDataStore.of(p), 4.0));
                }
            }
        }
    }

    // ── skills ──

    /** Shadow Step: a hop through the shadows, and a stance in which a jump in mid-air hops again. */
    public static boolean shadowStep(ServerPlayer p, ServerLevel level, PlayerData data) {
        if (HOP.remove(p.getUUID()) != null) {
            // A second cast leaves the stance; that cast costs nothing.
            ManaState.add(p, SHADOW_STEP_COST);
            Compat.overlay(p, Component.literal("You step out of the shadows."));
            return true;
        }
        long now = Tasks.now(p);
        // The first drain is a second after the cast; the first mid-air hop needs hopDelayTicks.
        HOP.put(p.getUUID(), new Hop(now + 20L, now + RogueConfig.hopDelayTicks));
        hop(p);
        Compat.overlay(p, Component.literal("Shadow Step: jump in mid-air to hop again. Cast again to leave."));
        return true;
    }

    /** Throwing Knives: a dagger at each of the three foes nearest the crosshair. */
    public static boolean throwingKnives(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Knives reach up to 16 blocks, at no more than three foes.
        List<LivingEntity> targets = inCone(p, level, 16.0, 3);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.WITCH_THROW), 1.4f);
        // The throw sound plays even on a miss.
        if (targets.isEmpty()) {
            return miss(p, THROWING_KNIVES_COST, "No target in sight.");
        }
        RogueFx.knives(p, targets);
        for (LivingEntity e : targets) {
            // Each knife is base 4, multiplied when the rogue stands behind that foe.
            strike(p, level, e, dmg(data, 4.0) * (behind(p, e) ? (float) RogueConfig.knifeBehindMult : 1.0f));
        }
        return true;
    }

    /** Vanish: unseen for a while; mobs lose track, and the first strike out of it is an ambush. */
    public static boolean vanish(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Example: at level 25, (5 + 2) * 20 = 140 ticks before proficiency.
        int ticks = Proficiency.duration(p, (5 + data.level / 10) * 20);
        VANISH.put(p.getUUID(), Tasks.now(p) + ticks);
        // The effect shows no particles, so nothing gives the rogue away.
        p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, ticks, 0, false, false));
        loseTrack(p, level, 16.0);
        RogueFx.vanish(p);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.FIREWORK_ROCKET_BLAST), 0.6f);
        return true;
    }

    /** Mark for Death: the foe in view takes more from the rogue, and an ambush on it restores mana. */
    public static boolean markForDeath(ServerPlayer p, ServerLevel level, PlayerData data) {
        // This is the first entity on a 24-block ray; an echo or a dead entity there counts as a
        // miss.
        List<LivingEntity> hits = SkillTargeting.ray(p, level, 24.0, 1, null);
        if (hits.isEmpty() || !valid(hits.get(0))) {
            return miss(p, MARK_COST, "No target to mark.");
        }
        LivingEntity t = hits.get(0);
        int ticks = Proficiency.duration(p, RogueConfig.markSeconds * 20);
        // One mark per rogue: a new mark replaces the old one.
        MARK.put(p.getUUID(), new Mark(t.getUUID(), Tasks.now(p) + ticks));
        // Glowing lasts as long as the mark.
        t.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks, 0, false, false));
        RogueFx.mark(t, ticks);
        Compat.overlay(p, Component.literal("Marked: " + t.getName().getString()));
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.AMETHYST_BLOCK_CHIME), 0.7f);
        return true;
    }

    /** Shadow Meld: sink into the shadow of the mob in view and ride it unseen. */
    public static boolean shadowMeld(ServerPlayer p, ServerLevel level, PlayerData data) {
        List<LivingEntity> hits = SkillTargeting.ray(p, level, RogueConfig.meldRange, 1, null);
        if (hits.isEmpty() || !valid(hits.get(0))) {
            return miss(p, MELD_COST, "No shadow to meld into.");
        }
        LivingEntity host = hits.get(0);
        // The blocklist is checked by registry id string, such as "minecraft:zombie".
        if (RogueConfig.meldBlocked(EntityType.getKey(host.getType()).toString())) {
            return miss(p, MELD_COST, "That shadow is too strong to meld into.");
        }
        // If the step fails, the rogue has not moved and half the mana comes back.
        if (!stepBehind(p, level, host)) {
            return miss(p, MELD_COST, "There is no room in that shadow.");
        }
        // Each 10 levels adds a second; at level 30, 3 seconds are added to the base.
        int ticks = Proficiency.duration(p, (RogueConfig.meldBaseSeconds + data.level / 10) * 20);
        MELD.put(p.getUUID(), new Meld(host.getUUID(), Tasks.now(p) + ticks));
        p.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, ticks, 0, false, false));
        loseTrack(p, level, RogueConfig.meldRange);
        RogueFx.meld(p);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.SOUL_ESCAPE.value()), 0.8f);
        return true;
    }

    /** Venom Blade: for a while every melee hit poisons. */
    public static boolean venomBlade(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Example: at level 50, (20 + 10) * 20 = 600 ticks, 30 seconds, before proficiency.
        int ticks = Proficiency.duration(p, (20 + data.level / 5) * 20);
        VENOM.put(p.getUUID(), Tasks.now(p) + ticks);
        RogueFx.venomStart(p);
        Compat.overlay(p, Component.literal("Your blades drip with venom."));
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.WITCH_THROW), 0.7f);
        return true;
    }

    /** Backstab: step behind the foe nearest the crosshair and stab it in the back. */
    public static boolean backstab(ServerPlayer p, ServerLevel level, PlayerData data) {
        List<LivingEntity> targets = inCone(p, level, RogueConfig.walkRange, 1);
        if (targets.isEmpty()) {
            return miss(p, BACKSTAB_COST, "No target in reach.");
        }
        LivingEntity t = targets.get(0);
        // Judged before the step: a foe already hunting the rogue is no ambush.
        boolean ambush = ambush(p, t, level, Tasks.now(p));
        if (!stepBehind(p, level, t)) {
            return miss(p, BACKSTAB_COST, "There is no room behind it.");
        }
        float amount = dmg(data, 6.0);
        // This is checked after the step, which leaves the rogue straight behind the foe.
        if (behind(p, t)) {
            amount *= (float) RogueConfig.behindMult;
        }
        if (ambush) {
            amount *= (float) ambushMult(data);
        }
        strike(p, level, t, amount);
        RogueFx.backstab(t, p);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_CRIT), 0.8f);
        return true;
    }

    /** Smoke Bomb: foes around are blinded and slowed and lose track of the rogue. */
    public static boolean smokeBomb(ServerPlayer p, ServerLevel level, PlayerData data) {
        // 60 ticks, three seconds, before proficiency.
        int ticks = Proficiency.duration(p, 60);
        for (LivingEntity e : foes(p, level, 6.0)) {
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, ticks, 0));
            e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, ticks, 1));
        }
        // Hunters lose track within the same 6 blocks the bomb covers.
        loseTrack(p, level, 6.0);
        RogueFx.smokeBomb(p);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.SPLASH_POTION_BREAK), 0.6f);
        return true;
    }

    /** Fan of Knives: daggers in every direction hit each foe around. */
    public static boolean fanOfKnives(ServerPlayer p, ServerLevel level, PlayerData data) {
        RogueFx.fan(p);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP), 1.3f);
        int hits = 0;
        for (LivingEntity e : foes(p, level, 6.5)) {
            // Each foe within 6.5 blocks takes base 3.5, more from behind.
            strike(p, level, e, dmg(data, 3.5) * (behind(p, e) ? (float) RogueConfig.knifeBehindMult : 1.0f));
            hits++;
        }
        // The skill counts as used only if a knife found someone.
        return hits > 0;
    }

    /** Blade Dance: for a few seconds attacks slip past the rogue; the first hit out of it lands harder. */
    public static boolean bladeDance(ServerPlayer p, ServerLevel level, PlayerData data) {
        int ticks = Proficiency.duration(p, (4 + data.level / 25) * 20);
        BLADE_DANCE.put(p.getUUID(), Tasks.now(p) + ticks);
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 1));
        RogueFx.dance(p, ticks);
        Compat.overlay(p, Component.literal("Blade Dance: nothing touches you until you strike."));
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP), 1.6f);
        return true;
    }

    /** Execute: a killing blow on the foe in reach, the harder the more wounded it is. */
    public static boolean execute(ServerPlayer p, ServerLevel level, PlayerData data) {
        List<LivingEntity> hits = SkillTargeting.ray(p, level, 4.5, 1, ParticleTypes.CRIT);
        if (hits.isEmpty() || !valid(hits.get(0))) {
            return miss(p, EXECUTE_COST, "No target in reach.");
        }
        LivingEntity t = hits.get(0);
        // Grows with level, and up to three times as hard on a foe near death: at level 45 and
        // half health, dmg * 3.8 * 2.
        double missing = 1.0 - t.getHealth() / Math.max(1.0f, t.getMaxHealth());
        float amount = dmg(data, 6.0) * (float) ((2.0 + data.level / 25.0) * (1.0 + 2.0 * missing));
        RogueFx.execute(p, t);
        strike(p, level, t, amount);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_STRONG), 0.7f);
        return true;
    }

    /** Shadow Dance: blink from foe to foe, slashing each one from behind. */
    public static boolean shadowDance(ServerPlayer p, ServerLevel level, PlayerData data) {
        List<LivingEntity> list = foes(p, level, 12.0);
        if (list.isEmpty()) {
            return miss(p, SHADOW_DANCE_COST, "No one to dance with.");
        }
        // Only the five nearest foes are danced to. With five, i-frames last 24 ticks, past the
        // last blink at tick 16 and the arrival at 20.
        List<LivingEntity> targets = list.size() > 5 ? new ArrayList<>(list.subList(0, 5)) : list;
        RogueFx.afterimage(p);
        // One blink every four ticks; the rogue can't be hurt while it lasts.
        PlayerCombat.grantIFrames(p, targets.size() * 4 + 4);
        for (int i = 0; i < targets.size(); i++) {
            LivingEntity t = targets.get(i);
            // The first blink runs at delay 0, then one every 4 ticks.
            Tasks.after(i * 4, server -> {
                // A dead rogue or target skips only that blink; the rest still run.
                if (!p.isAlive() || !t.isAlive()) {
                    return;
                }
                // The level is read again in the task, since the rogue may have changed levels
                // since the cast.
                ServerLevel l = p.level();
                Vec3 from = p.position().add(0, 1.0, 0);
                // A foe with no room behind it is cut only when already within reach.
                if (!stepBehind(p, l, t) && p.distanceToSqr(t) > 16.0) {
                    // 16.0 is 4 blocks, squared.
                    return;
                }
                RogueFx.thread(l, from, p.position().add(0, 1.0, 0));
                RogueFx.flurry(l, t);
                strike(p, l, t, dmg(data, 5.0) * (behind(p, t) ? (float) RogueConfig.behindMult : 1.0f));
                Tasks.sound(p, l, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP), 1.2f);
            });
        }
        // The arrival effect plays 4 ticks after the last blink.
        Tasks.after(targets.size() * 4, server -> {
            if (p.isAlive()) {
                RogueFx.arrival(p.level(), p.position());
            }
        });
        return true;
    }

    /** Thousand Cuts: for two seconds, unseen blades cut every foe around the rogue. */
    public static boolean thousandCuts(ServerPlayer p, ServerLevel level, PlayerData data) {
        RogueFx.cutsStart(p);
        // With no foe within 8 blocks, the skill is not counted as used, and no waves are
        // scheduled.
        if (foes(p, level, 8.0).isEmpty()) {
            return false;
        }
        // Ten waves, four ticks apart.
        for (int wave = 0; wave < 10; wave++) {
            // Waves run at ticks 0 to 36.
            Tasks.after(wave * 4, server -> {
                if (!p.isAlive()) {
                    return;
                }
                ServerLevel l = p.level();
                int shown = 0;
                // Foes are found again each wave, so newcomers are cut and fled foes are not.
                for (LivingEntity e : foes(p, l, 8.0)) {
                    // Every foe is cut; only the six nearest show the slash.
                    if (shown++ < 6) {
                        RogueFx.cut(l, p, e);
                    }
                    // Base 2 per wave, so a foe that stays for all ten takes base 20.
                    strike(p, l, e, dmg(data, 2.0));
                }
                Tasks.sound(p, l, TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP), 1.5f);
            });
        }
        return true;
    }

    /**
     * Shadow Possession: the rogue's shadow binds the nearest foes in place, its tendrils lash
     * foes in turn, and projectiles are deflected for mana.
     */
    public static boolean shadowPossession(ServerPlayer p, ServerLevel level, PlayerData data) {
        // Example: at level 20, (10 + 2) * 20 = 240 ticks before proficiency.
        int ticks = Proficiency.duration(p, (10 + data.level / 10) * 20);
        long now = Tasks.now(p);
        // The set may stay empty; the possession still lashes and deflects.
        Set<UUID> bound = new HashSet<>();
        for (LivingEntity e : foes(p, level, RogueConfig.possessionRange)) {
            // Foes are taken nearest first until possessionMaxBound are held.
            if (bound.size() >= RogueConfig.possessionMaxBound) {
                break;
            }
            // Blacklisted bosses are never bound.
            if (RogueConfig.possessionBlocked(EntityType.getKey(e.getType()).toString())) {
                continue;
            }
            bound.add(e.getUUID());
            hold(e);
            RogueFx.bindMark(e, ticks);
        }
        // The first lash comes armIntervalTicks after the cast.
        POSSESSION.put(p.getUUID(), new Possession(now + ticks, bound, now + RogueConfig.armIntervalTicks));
        RogueFx.possession(p, ticks);
        Tasks.sound(p, level, TorvaliaSounds.of(SoundEvents.WARDEN_EMERGE), 0.8f);
        return true;
    }
}
