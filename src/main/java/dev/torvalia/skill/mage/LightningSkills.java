/*
 * Implements the Lightning mage skills as static entry points called with the caster, level and
 * player data; all skills but thunderGod spend their cost through MageCore.freeCast, and all
 * return true except chainLightning when its ray finds no foe. Shared state is the STATIC map from
 * entity UUID to an expiry server tick: zap reads it to decide whether a hit charges its target or
 * discharges into the nearest other foe, and chainLightning writes it directly. init must run once
 * to hook LIVING_HURT, which lets Overcharge and the Thunder God form add zaps to the player's own
 * hits. Static Step and Storm Surge share blink and shockPath.
 */
package dev.torvalia.skill.mage;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.Element;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.skill.Proficiency;
import dev.torvalia.skill.SkillTargeting;
import dev.torvalia.skill.fx.CastFx;
import dev.torvalia.skill.fx.FormFx;
import dev.torvalia.skill.fx.Props;
import dev.torvalia.skill.fx.SpellFx;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * The Lightning tree.
 *
 * <p>Theme: <b>static, then discharge</b>. Struck foes are left <i>charged</i>; striking a
 * charged foe makes the bolt jump on to the nearest other foe.
 *
 * <ul>
 *   <li><b>Bolt</b> — a fast shot with arc.</li>
 *   <li><b>Thunderstorm</b> — direct bolts on everyone nearby.</li>
 *   <li><b>Static Step</b> — lightning blink, shocking along the path.</li>
 *   <li><b>Overcharge</b> — while active, your hits zap their target.</li>
 *   <li><b>Chain Lightning</b> — arcs from foe to foe, charging each one.</li>
 *   <li><b>Lightning Rod</b> — a rod that periodically strikes the foe closest to it.</li>
 *   <li><b>Thunderstrike</b> — a delayed, massive strike.</li>
 *   <li><b>Storm Surge</b> — a longer blink that shocks along the path under a storm cloud.</li>
 *   <li><b>Thunder God</b> — a form that repeatedly strikes a random nearby foe.</li>
 * </ul>
 *
 * <p>Charge is just a state in a UUID-keyed map, checked on hit and expired by
 * expiry tick.
 */
public final class LightningSkills {

    /**
     * Costs passed to MageCore.freeCast by the matching skill methods.
     */
    public static final int ARC_COST = 10;
    public static final int STORM_COST = 24;
    public static final int STEP_COST = 16;
    public static final int OVERCHARGE_COST = 20;
    public static final int CHAIN_COST = 30;
    public static final int ROD_COST = 45;
    public static final int STRIKE_COST = 70;
    public static final int SURGE_COST = 90;
    public static final int GOD_COST = 90;

    /**
     * Key shared by overcharge, which sets the buff, and onHurt, which checks it with
     * MageCore.buffed; both must use the same string.
     */
    private static final String OVERCHARGE = "overcharge";

    /** How long a charge lingers, in ticks. */
    private static final int STATIC_TICKS = 160;

    /** Expiry tick per charged entity UUID. Server-thread only. */
    private static final Map<UUID, Long> STATIC = new HashMap<>();

    private LightningSkills() {}

    /**
     * Each call registers another listener, so calling this twice would zap twice per hit.
     * Clearing STATIC on stop keeps expiry ticks from one server's tick counter from being
     * compared against a later server's counter.
     */
    public static void init() {
        EntityEvent.LIVING_HURT.register(LightningSkills::onHurt);
        LifecycleEvent.SERVER_STOPPED.register(server -> STATIC.clear());
    }

    // ── charges ───────────────────────────────────────────────────────────────

    private static boolean charged(LivingEntity e) {
        // A charge holds while its expiry is strictly greater than the current tick: charged at
        // tick 1000 gives 1160, so it counts through tick 1159. Expired entries stay in the map
        // until zap overwrites or removes them or the server stops.
        Long until = STATIC.get(e.getUUID());
        return until != null && until > e.level().getServer().getTickCount();
    }

    // ── shared strike-and-charge ──────────────────────────────────────────────

    /** Strike a foe. A charged target discharges into the nearest other foe; a clean one gets charged. */
    private static void zap(ServerPlayer p, ServerLevel level, LivingEntity target, float damage) {
        // Whether to jump is decided from the charge the target had before this hit.
        boolean jump = charged(target);
        MageCore.strike(p, level, target, damage);
        // Body midpoint of the target, used as the start of the jump bolt.
        Vec3 at = target.position().add(0, target.getBbHeight() * 0.5, 0);
        SpellFx.shockAt(level, "lightning", target.position(), 2.4);
        if (jump) {
            // Discharge spends the charge, so the next zap on this target charges it again instead
            // of jumping again.
            STATIC.remove(target.getUUID());
            // Searches 7 blocks around the discharged target; nearest already skips the target
            // itself, so the skip set can start empty.
            LivingEntity next = nearest(p, level, target, 7.0, new HashSet<>());
            if (next != null) {
                SpellFx.bolt(level, at,
                        next.position().add(0, next.getBbHeight() * 0.5, 0), 0.8, 6);
                // The jump deals 60% of the damage (10 becomes 6) and charges the receiver, so a
                // later zap on it can jump again. With no other foe in range the charge is simply
                // lost.
                MageCore.strike(p, level, next, damage * 0.6f);
                STATIC.put(next.getUUID(), level.getServer().getTickCount() + (long) STATIC_TICKS);
            }
        } else {
            // Only an uncharged or expired target reaches here and gets a fresh STATIC_TICKS
            // charge.
            STATIC.put(target.getUUID(), level.getServer().getTickCount() + (long) STATIC_TICKS);
        }
    }

    /** Closest foe to an entity, not in {@code skip}. */
    private static LivingEntity nearest(ServerPlayer p, ServerLevel level, LivingEntity from,
                                        double range, Set<UUID> skip) {
        // Linear scan for the smallest squared distance; on a tie the first foe in foesAt order
        // wins, and null comes back when every candidate is skipped.
        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (LivingEntity e : MageCore.foesAt(p, level, from.position(), range)) {
            if (e == from || skip.contains(e.getUUID())) continue;
            double d = e.distanceToSqr(from);
            if (d < bestD) {
                bestD = d;
                best = e;
            }
        }
        return best;
    }

    // ── movement ──────────────────────────────────────────────────────────────

    /** Teleport up to {@code distance} along the look vector; returns start and landing. */
    private static Vec3[] blink(ServerPlayer p, ServerLevel level, double distance) {
        Vec3 from = p.position();
        Vec3 dir = MageCore.flatLook(p);
        // The ray starts one block above the feet, but the travel is applied from the feet, so the
        // landing keeps the starting height.
        Vec3 eye = from.add(0, 1.0, 0);
        BlockHitResult hit = level.clip(new ClipContext(eye, eye.add(dir.scale(distance)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, p));
        // A miss takes the full distance; a hit stops 0.8 blocks short of the surface, clamped at
        // zero, so a wall 5 blocks away gives a 4.2-block blink.
        double travel = hit.getType() == HitResult.Type.MISS
                ? distance : Math.max(0, eye.distanceTo(hit.getLocation()) - 0.8);
        Vec3 to = from.add(dir.scale(travel));
        p.teleportTo(level, to.x, to.y, to.z, Set.of(), p.getYRot(), p.getXRot(), true);
        // Index 0 is always the pre-teleport position and index 1 the landing, which callers rely
        // on.
        return new Vec3[] {from, to};
    }

    /** Shock everything between two points. */
    private static void shockPath(ServerPlayer p, ServerLevel level, PlayerData data,
                                  Vec3 from, Vec3 to, double base) {
        // A base above 6 (Storm Surge's 10) picks the larger dash visual; Static Step's 4 gets the
        // smaller one.
        SpellFx.dash(level, from, to, base > 6 ? 1.8 : 1.0);
        Vec3 seg = to.subtract(from);
        Set<UUID> hit = new HashSet<>();
        // Samples about one point per block with both ends included: a 9-block path gives 10
        // points, and a zero-length path still samples the start twice.
        int steps = Math.max(1, (int) seg.length());
        for (int i = 0; i <= steps; i++) {
            Vec3 q = from.add(seg.scale((double) i / steps));
            for (LivingEntity e : MageCore.foesAt(p, level, q, 1.6)) {
                // Sample circles overlap, so the hit set makes each foe take only one zap per
                // path; add returns false for repeats.
                if (hit.add(e.getUUID())) zap(p, level, e, MageCore.dmg(data, base));
            }
        }
    }

    // ── passive charge trigger ────────────────────────────────────────────────

    private static EventResult onHurt(LivingEntity victim, DamageSource source, float amount) {
        // Ignores hurt events while MageCore.applying() is set, events with no positive damage,
        // and player victims. Every path returns pass, so the original damage always goes through
        // and the zap is only added on top.
        if (MageCore.applying() || amount <= 0 || victim instanceof ServerPlayer) {
            return EventResult.pass();
        }
        if (!(victim.level() instanceof ServerLevel level)) return EventResult.pass();
        if (!(source.getEntity() instanceof ServerPlayer p)) return EventResult.pass();

        // The form takes precedence with base 3.0, otherwise Overcharge gives 2.0; having both
        // still yields one zap per hit.
        boolean god = MageCore.inForm(p, Element.LIGHTNING);
        if (god || MageCore.buffed(p, OVERCHARGE)) {
            PlayerData data = PlayerDataStore.of(p);
            zap(p, level, victim, MageCore.dmg(data, god ? 3.0 : 2.0));
        }
        return EventResult.pass();
    }

    public static boolean arcBolt(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.LIGHTNING, ARC_COST);
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.LIGHTNING_BOLT_THUNDER), 0.6f, 2.0f);
        // One-element array so the per-tick and impact lambdas share one mutable slot for the
        // riding prop, since a lambda cannot reassign a captured local.
        final Props.Prop[] orb = new Props.Prop[1];
        MageCore.bolt(p, level, p.getEyePosition().add(p.getLookAngle().scale(0.5)), p.getLookAngle(),
                2.6, 36, 0.6,
                (lv, a, b, tick) -> {
                    SpellFx.ride(orb, lv, "bolt", a, b, tick, 0.9, 2.6, 0.9, true);
                    MageCore.line(lv, ParticleTypes.ELECTRIC_SPARK, a, b);
                },
                (lv, at, target) -> {
                    SpellFx.stop(orb);
                    SpellFx.shockAt(lv, "lightning",
                            target != null ? target.position() : at.subtract(0, 0.5, 0), 2.6);
                    if (target != null) zap(p, lv, target, MageCore.dmg(data, 6.0));
                });
        return true;
    }

    public static boolean thunderStorm(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.LIGHTNING, STORM_COST);
        // Foes are zapped in list order, so a charged foe's jump can charge a foe later in the
        // list, which then jumps again when the loop reaches it.
        List<LivingEntity> foes = MageCore.foes(p, level, 7.0);
        for (LivingEntity e : foes) {
            MageCore.visualBolt(level, e.position());
            SpellFx.column(level, e.position(), 9.0, 1.6, 5);
            zap(p, level, e, MageCore.dmg(data, 4.5));
        }
        SpellFx.stormStart(p, p.position(), 14.0, 24);
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.LIGHTNING_BOLT_THUNDER), 1.0f, 1.2f);
        return true;
    }

    public static boolean staticStep(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.LIGHTNING, STEP_COST);
        // Static Step blinks up to 9 blocks with a base-4 shock; Storm Surge uses 16 blocks and
        // base 10.
        Vec3[] path = blink(p, level, 9.0);
        shockPath(p, level, data, path[0], path[1], 4.0);
        MageCore.sound(level, path[1],
                TorvaliaSounds.of(SoundEvents.LIGHTNING_BOLT_IMPACT), 0.5f, 2.0f);
        return true;
    }

    public static boolean overcharge(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.LIGHTNING, OVERCHARGE_COST);
        // One tick count, from buffSeconds (30 s is 600 ticks) scaled by proficiency, drives the
        // buff, Speed I, Haste II and the visual, so they all end together.
        int ticks = Proficiency.duration(p, MageConfig.buffSeconds * 20);
        MageCore.buff(p, OVERCHARGE, ticks);
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 0));
        p.addEffect(new MobEffectInstance(MobEffects.HASTE, ticks, 1));
        SpellFx.overcharge(p, ticks);
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.LIGHTNING_BOLT_IMPACT), 0.6f, 1.6f);
        Compat.overlay(p, Component.literal("Lightning crackles along your arms."));
        return true;
    }

    public static boolean chainLightning(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.LIGHTNING, CHAIN_COST);
        List<LivingEntity> first = SkillTargeting.ray(p, level, 28.0, 1,
                ParticleTypes.ELECTRIC_SPARK);
        // freeCast has already been called before this early false return.
        if (first.isEmpty()) return false;

        Set<UUID> seen = new HashSet<>();
        LivingEntity cur = first.get(0);
        float damage = MageCore.dmg(data, 9.0);
        Vec3 prev = p.getEyePosition();
        // Up to 8 hops, and seen keeps the chain from revisiting a foe. Damage falls 12% per hop,
        // so 10 gives 10, 8.8, 7.74 and about 4.09 on the eighth hop. MageCore.strike is used
        // rather than zap, so charged foes do not discharge here, and each hop charges its target.
        for (int hop = 0; hop < 8 && cur != null; hop++) {
            seen.add(cur.getUUID());
            Vec3 at = cur.position().add(0, cur.getBbHeight() * 0.5, 0);
            SpellFx.bolt(level, prev, at, 0.8, 6);
            SpellFx.shockAt(level, "lightning", cur.position(), 2.2);
            MageCore.strike(p, level, cur, damage);
            // every hop leaves its target charged
            STATIC.put(cur.getUUID(), level.getServer().getTickCount() + (long) STATIC_TICKS);
            damage *= 0.88f;
            prev = at;
            // The next hop is searched within 7 blocks of the current target; null ends the chain.
            cur = nearest(p, level, cur, 7.0, seen);
        }
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.LIGHTNING_BOLT_THUNDER), 0.8f, 1.5f);
        return true;
    }

    public static boolean lightningRod(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.LIGHTNING, ROD_COST);
        Vec3 spot = MageCore.aimSpot(p, level, 20);
        SpellFx.rod(level, spot, 240);
        MageCore.zone(p, level, spot, 11.0, null, 240, 20,
                in -> {
                    // Each callback picks the foe closest to the rod spot, not to the caster; an
                    // empty list strikes nothing.
                    LivingEntity target = null;
                    double best = Double.MAX_VALUE;
                    for (LivingEntity e : in) {
                        double d = e.distanceToSqr(spot.x, spot.y, spot.z);
                        if (d < best) { best = d; target = e; }
                    }
                    if (target != null) {
                        MageCore.visualBolt(level, target.position());
                        SpellFx.rodStrike(level, spot, target);
                        zap(p, level, target, MageCore.dmg(data, 7.0));
                    }
                },
                lv -> { });
        MageCore.sound(level, spot,
                TorvaliaSounds.of(SoundEvents.TRIDENT_THUNDER.value()), 1.0f, 1.0f);
        return true;
    }

    public static boolean thunderstrike(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.LIGHTNING, STRIKE_COST);
        Vec3 spot = MageCore.aimSpot(p, level, 40);
        SpellFx.stormStart(p, spot, 11.0, 24);
        MageCore.after(18, server -> {
            // The caster is looked up again by UUID when the delayed strike fires. Visuals always
            // play at the cast-time level and spot, but damage and slowness apply only if the
            // player is found.
            ServerPlayer o = MageCore.playerOf(server, p.getUUID());
            MageCore.visualBolt(level, spot);
            MageCore.visualBolt(level, spot.add(1.5, 0, 0));
            SpellFx.column(level, spot, 14.0, 3.2, 8);
            SpellFx.column(level, spot.add(1.5, 0, 0.5), 12.0, 2.0, 8);
            SpellFx.shockAt(level, "lightning", spot, 11.0);
            level.sendParticles(ParticleTypes.EXPLOSION, spot.x, spot.y + 0.5, spot.z,
                    3, 1.0, 0.3, 1.0, 0);
            if (o != null) {
                for (LivingEntity e : MageCore.foesAt(o, level, spot, 5.5)) {
                    zap(o, level, e, MageCore.dmg(data, 17.0));
                    // Amplifier 5 is Slowness VI, held for 30 ticks.
                    e.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 30, 5));
                }
            }
        });
        MageCore.sound(level, spot,
                TorvaliaSounds.of(SoundEvents.LIGHTNING_BOLT_THUNDER), 1.5f, 0.8f);
        return true;
    }

    public static boolean stormSurge(ServerPlayer p, ServerLevel level, PlayerData data) {
        MageCore.freeCast(p, Element.LIGHTNING, SURGE_COST);
        Vec3[] path = blink(p, level, 16.0);
        shockPath(p, level, data, path[0], path[1], 10.0);
        // The storm cloud sits 7 blocks above the landing point.
        SpellFx.cloud(level, path[1].add(0, 7.0, 0), 9.0, 14);
        MageCore.sound(level, path[1],
                TorvaliaSounds.of(SoundEvents.LIGHTNING_BOLT_THUNDER), 0.8f, 1.8f);
        return true;
    }

    public static boolean thunderGod(ServerPlayer p, ServerLevel level, PlayerData data) {
        // No freeCast here. Speed III and Haste III (amplifier 2) last for formSeconds, 20 s or
        // 400 ticks before proficiency scaling.
        int ticks = Proficiency.duration(p, MageConfig.formSeconds * 20);
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 2));
        p.addEffect(new MobEffectInstance(MobEffects.HASTE, ticks, 2));
        MageCore.form(p, Element.LIGHTNING, 10, o -> {
            ServerLevel lv = o.level();
            // Player data is read fresh on each callback from the player instance passed in, not
            // from the cast-time data.
            PlayerData d = PlayerDataStore.of(o);
            List<LivingEntity> foes = MageCore.foes(o, lv, 12.0);
            if (foes.isEmpty()) return;
            // One random foe within 12 blocks per callback; an empty list skips the strike.
            LivingEntity target = foes.get(o.getRandom().nextInt(foes.size()));
            MageCore.visualBolt(lv, target.position());
            zap(o, lv, target, MageCore.dmg(d, 4.0));
        });
        MageCore.visualBolt(level, p.position());
        CastFx.transform(p, Element.LIGHTNING);
        FormFx.start(p, Element.LIGHTNING);
        Compat.overlay(p, Component.literal("You become the Thunder God."));
        return true;
    }
}
