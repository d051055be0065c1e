/*
 * Implements the fire school's spells as static casts that take the caster, its level and its
 * data. All casts return true except combustion, which returns whether any burning foe was found.
 * Most damage goes through scorch, which strikes and then ignites. Ignite records the victim in
 * SCORCHED with its caster and an expiry tick. init must run first to hook hurt, death and server
 * stop. onHurt adds burns while the IGNITE buff or the fire form is up, and onDeath takes the
 * victim's SCORCHED entry and, if it still holds, detonates it onto nearby foes, marking them in
 * turn.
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
import dev.torvalia.skill.fx.CastFx;
import dev.torvalia.skill.fx.Circles;
import dev.torvalia.skill.fx.FormFx;
import dev.torvalia.skill.fx.Fx;
import dev.torvalia.skill.fx.Palette;
import dev.torvalia.skill.fx.Props;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class FireSkills {

    /**
     * Per-spell costs; fireball through inferno each hand their own constant to MageCore.freeCast
     * as their first step.
     */
    public static final int FIREBALL_COST = 10, BURST_COST = 22, IGNITE_COST = 18,
            WALL_COST = 26, IMMOLATE_COST = 34, COMBUSTION_COST = 45,
            METEOR_COST = 70, INFERNO_COST = 100, IFRIT_COST = 90;

    /**
     * One palette shared by every Fx, Circles and dust call below, so all fire effects draw the
     * same colours.
     */
    private static final Palette FIRE = Palette.of(Element.FIRE);
    /**
     * Buff keys; the same string starts the buff in the cast and is polled by onHurt or the cast's
     * tick loop, so the two uses must stay identical.
     */
    private static final String IGNITE = "ignite";
    private static final String IMMOLATE = "immolate";

    /** Burning targets, the caster who set them alight, and until when it counts. */
    private static final Map<UUID, Scorched> SCORCHED = new HashMap<>();

    /**
     * by is the caster's UUID and until is a server tick count; the death burst only fires while
     * the server tick is still below until.
     */
    private record Scorched(UUID by, long until) {}

    private FireSkills() {}

    /**
     * Must be called once at startup before any hurt or death can feed the mark. Clearing on
     * server stop drops entries whose until values came from that server's tick count.
     */
    public static void init() {
        EntityEvent.LIVING_HURT.register(FireSkills::onHurt);
        // onDeath returns nothing, so the lambda always answers pass and never stops the death.
        EntityEvent.LIVING_DEATH.register((entity, source) -> { onDeath(entity, source); return EventResult.pass(); });
        LifecycleEvent.SERVER_STOPPED.register(server -> SCORCHED.clear());
    }

    // ------------------------------------------------------------ shared mechanics

    /** Fire damage, scaled if the victim is already burning (Scorch). */
    private static float fireDmg(PlayerData d, double base, LivingEntity target) {
        // Only the victim's current burning state decides the bonus; for example, base scaling to
        // 10 with a scorchBonus of 0.5 gives 15 on a burning target and 10 otherwise.
        float dmg = MageCore.dmg(d, base);
        return target.isOnFire() ? (float) (dmg * (1.0 + MageConfig.scorchBonus)) : dmg;
    }

    /** Strike with fire damage, then set alight. */
    private static void scorch(ServerPlayer p, ServerLevel level, PlayerData d, LivingEntity t, double base, int fireTicks) {
        // Damage is computed before ignite, so a target that was not yet burning takes the plain
        // amount on this hit and only later hits get the Scorch bonus.
        MageCore.strike(p, level, t, fireDmg(d, base, t));
        ignite(p, t, fireTicks);
    }

    /** Set alight and remember it, so the death can detonate. */
    private static void ignite(ServerPlayer p, LivingEntity t, int ticks) {
        // Taking the max means a short burn never cuts a longer one already running.
        t.setRemainingFireTicks(Math.max(t.getRemainingFireTicks(), ticks));
        long now = p.level().getServer().getTickCount();
        // The window is the longer of scorchTicks and the burn; at tick 500 with ticks 80 and a
        // scorchTicks of 100, until is 600. put overwrites any older entry, so the latest caster
        // owns the mark.
        SCORCHED.put(t.getUUID(), new Scorched(p.getUUID(), now + Math.max(MageConfig.scorchTicks, ticks)));
    }

    /** Fire and flash at a point. */
    private static void blast(ServerLevel level, Vec3 where, float power) {
        // Visual only, no damage; power scales the spread and the smoke count, which truncates, so
        // power 1.2 gives 7 smoke particles and 1.6 gives 9.
        Fx.impact(level, FIRE, where, 2.2 * power);
        MageCore.particles(level, ParticleTypes.EXPLOSION, where, 1, 0.2 * power, 0.0);
        MageCore.particles(level, ParticleTypes.LARGE_SMOKE, where.add(0, 0.5, 0), (int) (6 * power), 0.4 * power, 0.05);
    }

    // ------------------------------------------------------------ the mark

    private static EventResult onHurt(LivingEntity victim, DamageSource source, float amount) {
        // Guards run in order: zero or negative damage, client-side levels, player victims and
        // hits not caused by a server player all pass untouched, so the mark only ever lands on
        // non-player victims of a player.
        if (MageCore.applying() || amount <= 0.0F) return EventResult.pass();
        if (!(victim.level() instanceof ServerLevel level)) return EventResult.pass();
        if (victim instanceof ServerPlayer) return EventResult.pass();
        if (!(source.getEntity() instanceof ServerPlayer p)) return EventResult.pass();

        // With the buff each qualifying hit re-ignites for 80 ticks and renews the mark's owner
        // and window.
        if (MageCore.buffed(p, IGNITE)) ignite(p, victim, 80);

        // In fire form the hit burns longer (100 ticks) and also scorches every other foe within
        // 2.5 of the victim.
        if (MageCore.inForm(p, Element.FIRE)) {
            PlayerData d = PlayerDataStore.of(p);
            ignite(p, victim, 100);
            // Ifrit's brand reaches around him too.
            for (LivingEntity near : MageCore.foesAt(p, level, victim.position(), 2.5))
                if (near != victim) scorch(p, level, d, near, 1.5, 80);
            MageCore.particles(level, ParticleTypes.FLAME, victim.position().add(0, 0.8, 0), 12, 0.4, 0.1);
        }
        return EventResult.pass();
    }

    private static void onDeath(LivingEntity entity, DamageSource source) {
        // The entry is removed before any check, so it is gone whether or not it detonates and no
        // dead UUID stays in the map.
        Scorched s = SCORCHED.remove(entity.getUUID());
        if (s == null || !(entity.level() instanceof ServerLevel level)) return;
        long now = level.getServer().getTickCount();
        // The caster is looked up by UUID on the server; if they are not found the burst is
        // skipped.
        ServerPlayer p = MageCore.playerOf(level.getServer(), s.by());
        // No burst if the window has lapsed, the corpse is no longer on fire (for example, put out
        // before death), or the caster is not found.
        if (s.until() <= now || !entity.isOnFire() || p == null) return;

        PlayerData d = PlayerDataStore.of(p);
        // The blast is drawn at half the body height so it sits on the middle of the corpse.
        Vec3 at = entity.position().add(0, entity.getBbHeight() * 0.5, 0);
        blast(level, at, 1.6F);
        // Neighbours within 3.5 are scorched for 100 ticks, which marks them too, so a kill among
        // them can burst again and chain.
        for (LivingEntity near : MageCore.foesAt(p, level, entity.position(), 3.5))
            if (near != entity) scorch(p, level, d, near, 3.0, 100);
    }

    // ------------------------------------------------------------ ACTIVES

    /** Hurl a fireball. Burns where it lands. */
    public static boolean fireball(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.FIRE, FIREBALL_COST);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.BLAZE_SHOOT), 1.0F, 1.0F);

        // A one-slot array lets the tick lambda create and keep the sprite; it is made lazily on
        // the first tick at that tick's start point a.
        Props.Prop[] ball = new Props.Prop[1];
        MageCore.bolt(p, level, p.getEyePosition().add(p.getLookAngle().scale(0.6)), p.getLookAngle(),
                1.3, 40, 0.7,
                (world, a, b, tick) -> {
                    if (ball[0] == null) ball[0] = Props.sprite(world, a, "fireball", 80);
                    // The sprite is posed at the offset from its origin to the current point b and
                    // turns by 0.9 per tick.
                    ball[0].pose(b.subtract(ball[0].origin()),
                            Circles.face(new Vec3(0.3, 1.0, 0.2), tick * 0.9), 1.9, 1.9, 1.9, 1);
                    Fx.trail(world, FIRE, a, b, tick);
                    world.sendParticles(ParticleTypes.FLAME, b.x, b.y, b.z, 6, 0.25, 0.25, 0.25, 0.02);
                    world.sendParticles(ParticleTypes.LARGE_SMOKE, a.x, a.y, a.z, 1, 0.1, 0.1, 0.1, 0.01);
                    // Lava only on even ticks to thin it out against the every-tick flame.
                    if (tick % 2 == 0) world.sendParticles(ParticleTypes.LAVA, b.x, b.y, b.z, 1, 0.2, 0.2, 0.2, 0);
                },
                (world, at, target) -> {
                    // The null check covers an impact before the first tick ever created the
                    // sprite.
                    if (ball[0] != null) ball[0].remove();
                    // With no direct target only the circle is skipped; the blast and area burn
                    // still happen at the impact point.
                    if (target != null)
                        Circles.onTarget(world, Element.FIRE, p.position(), target, 2.6, 14);
                    blast(world, at, 1.2F);
                    for (LivingEntity e : MageCore.foesAt(p, world, at, 2.5))
                        scorch(p, world, d, e, e == target ? 6.0 : 3.5, 100);
                });
        return true;
    }

    /** Burst of flame around you. Burns and pushes back. */
    public static boolean flameBurst(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.FIRE, BURST_COST);
        // Each foe within 5 is damaged first and then pushed away from the caster's position.
        for (LivingEntity e : MageCore.foes(p, level, 5.0)) {
            scorch(p, level, d, e, 3.5, 120);
            MageCore.knock(e, p.position(), 0.5, 0.2);
        }
        Fx.shockwave(level, FIRE, p.position(), 5.5, 8);
        Fx.spiral(level, ParticleTypes.FLAME, p.position(), 1.2, 2.6, 2.0, 8);
        Fx.sphere(level, ParticleTypes.FLAME, p.position().add(0, 1.0, 0), 40, 0.45);
        Fx.sphere(level, ParticleTypes.LAVA, p.position().add(0, 1.0, 0), 6, 0.3);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.FIRECHARGE_USE), 0.9F, 0.8F);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.GENERIC_EXPLODE.value()), 0.6F, 1.4F);
        return true;
    }

    /** Your strikes set foes alight for a while. */
    public static boolean ignite(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.FIRE, IGNITE_COST);
        // buffSeconds is turned into ticks (×20) and passed through Proficiency.duration; the same
        // tick count drives both the buff and fire resistance.
        int ticks = Proficiency.duration(p, MageConfig.buffSeconds * 20);
        MageCore.buff(p, IGNITE, ticks);
        p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, ticks, 0));
        Fx.spiral(level, ParticleTypes.FLAME, p.position(), 0.9, 2.2, 3.0, 14);
        Fx.sphere(level, ParticleTypes.SMALL_FLAME, p.position().add(0, 1.2, 0), 24, 0.25);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.FIRECHARGE_USE), 1.0F, 1.3F);

        // Small flames at the hand while the buff lasts.
        MageCore.run((server, now) -> {
            // Returning true ends the loop; it stops once the buff has lapsed or the caster is
            // dead or removed, and otherwise draws every third tick.
            if (!MageCore.buffed(p, IGNITE) || !p.isAlive() || p.isRemoved()) return true;
            if (now % 3 == 0) {
                // A point 0.7 ahead of the eyes and 0.55 lower stands in for the hand.
                Vec3 hand = p.getEyePosition().add(p.getLookAngle().scale(0.7)).add(0, -0.55, 0);
                p.level().sendParticles(ParticleTypes.SMALL_FLAME, hand.x, hand.y, hand.z, 2, 0.12, 0.12, 0.12, 0.01);
            }
            return false;
        });
        Compat.overlay(p, Component.literal("Your strikes burn."));
        return true;
    }

    /** Conjure a wall of flame across your aim. */
    public static boolean flameWall(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.FIRE, WALL_COST);
        // side is the horizontal perpendicular of the flat look; facing (1,0,0) gives side
        // (0,0,1), so the wall runs across the aim. The centre is pulled 0.3 back toward the
        // caster.
        Vec3 flat = MageCore.flatLook(p);
        Vec3 center = MageCore.aimSpot(p, level, 10).subtract(flat.scale(0.3));
        Vec3 side = new Vec3(-flat.z, 0, flat.x);

        // Its line: 9 columns either side. Anyone in its strip burns.
        MageCore.zone(p, level, center, 6.0,
                e -> { Vec3 dd = e.position().subtract(center);
                       // Inside radius 6, a foe counts only within 4.5 along the wall and 1.2
                       // through it, which matches the drawn columns at 0.5 spacing from −9 to 9.
                       return Math.abs(dd.dot(side)) <= 4.5 && Math.abs(dd.dot(flat)) <= 1.2; },
                160, 10,
                in -> { for (LivingEntity e : in) scorch(p, level, d, e, 1.8, 80); },
                world -> {
                    // Nineteen columns with up to ±0.2 jitter each; smoke and lava only where s is
                    // a multiple of 3, which gives seven columns, −9 through 9.
                    for (int s = -9; s <= 9; s++) {
                        Vec3 q = center.add(side.scale(s * 0.5 + (world.getRandom().nextDouble() - 0.5) * 0.4));
                        double h = 0.8 + world.getRandom().nextDouble() * 1.8;
                        world.sendParticles(ParticleTypes.FLAME, q.x, q.y + h * 0.5, q.z, 1, 0.08, h * 0.5, 0.08, 0.01);
                        if (s % 3 == 0)
                            world.sendParticles(ParticleTypes.LARGE_SMOKE, q.x, q.y + h + 0.3, q.z, 1, 0.1, 0.1, 0.1, 0.01);
                        if (s % 3 == 0)
                            world.sendParticles(ParticleTypes.LAVA, q.x, q.y + h, q.z, 1, 0.1, 0.1, 0.1, 0);
                    }
                });

        // It rises from the centre outwards.
        for (int i = 0; i <= 9; i++) {
            // A final copy of i is needed because the lambda cannot capture the changing loop
            // variable.
            int n = i;
            MageCore.after(n, server -> {
                for (int sign = -1; sign <= 1; sign += 2) {
                    Vec3 q = center.add(side.scale(n * 0.5 * sign));
                    Fx.sphere(level, ParticleTypes.FLAME, q.add(0, 0.5, 0), 6, 0.3);
                    level.sendParticles(ParticleTypes.EXPLOSION, q.x, q.y + 0.3, q.z, 1, 0, 0, 0, 0);
                }
            });
        }
        Circles.ground(level, Element.FIRE, center, 6.0, 40);
        MageCore.sound(level, center, TorvaliaSounds.of(SoundEvents.FIRECHARGE_USE), 1.0F, 0.6F);
        MageCore.sound(level, center, TorvaliaSounds.of(SoundEvents.BLAZE_SHOOT), 0.8F, 0.6F);
        return true;
    }

    /** Wreathe yourself in fire. A timed ring that burns. */
    public static boolean immolate(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.FIRE, IMMOLATE_COST);
        // 240 base ticks, adjusted by Proficiency.duration, for both the buff and fire resistance.
        int ticks = Proficiency.duration(p, 240);
        MageCore.buff(p, IMMOLATE, ticks);
        p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, ticks, 0));

        // Swirls every tick and, every 10 ticks, draws the ring and scorches foes within 4.5 using
        // the PlayerData taken at cast time; it ends like the ignite loop when the buff lapses or
        // the caster dies or is removed.
        MageCore.run((server, now) -> {
            if (!MageCore.buffed(p, IMMOLATE) || !p.isAlive() || p.isRemoved()) return true;
            ServerLevel world = p.level();
            Fx.swirl(world, ParticleTypes.FLAME, p.position(), 2.0, 2.4, now, 4);
            Fx.swirl(world, Fx.fade(FIRE.rgb1(), FIRE.rgb2(), 1.1F), p.position(), 3.0, 2.0, now + 9, 3);
            if (now % 10 == 0) {
                Fx.ring(world, Fx.dust(FIRE.rgb1(), 1.0F), p.position().add(0, 0.1, 0), 4.5, 40);
                for (LivingEntity e : MageCore.foes(p, world, 4.5))
                    scorch(p, world, d, e, 1.3, 80);
            }
            return false;
        });
        Fx.shockwave(level, FIRE, p.position(), 4.5, 6);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.BLAZE_AMBIENT), 1.0F, 0.8F);
        return true;
    }

    /** Kindling: every burning enemy in range bursts; the burn is spent. */
    public static boolean combustion(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.FIRE, COMBUSTION_COST);
        // The list of burning foes within 20 is fixed before the loop, so fires lit by the splash
        // inside the loop do not add new entries.
        List<LivingEntity> burning = MageCore.foes(p, level, 20.0).stream().filter(Entity::isOnFire).toList();
        for (LivingEntity e : burning) {
            Vec3 at = e.position().add(0, e.getBbHeight() * 0.5, 0);
            Fx.arc(level, ParticleTypes.FLAME, p.getEyePosition().add(0, -0.3, 0), at, 0.8);
            Fx.pillar(level, FIRE, e.position(), 4.0, 0.8, 8);
            Circles.onTarget(level, Element.FIRE, p.position(), e, 2.4, 14);
            blast(level, at, 1.4F);
            // Plain damage, not fireDmg, even though every target is burning. The burn is cleared
            // first, so a victim the strike kills cannot also burst on death from its own mark.
            e.clearFire();
            MageCore.strike(p, level, e, MageCore.dmg(d, 9.0));
            for (LivingEntity n : MageCore.foesAt(p, level, e.position(), 3.0))
                if (n != e) scorch(p, level, d, n, 3.0, 80);
        }
        // False when nobody was burning, though freeCast has already run by then.
        return !burning.isEmpty();
    }

    /** Call down a meteor on the aimed spot. */
    public static boolean meteor(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.FIRE, METEOR_COST);
        // Up to 40 ahead is used for the impact point.
        Vec3 spot = MageCore.aimSpot(p, level, 40);

        // Everyone feels it coming before it lands.
        MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.BLAZE_SHOOT), 2.0F, 0.5F);
        // Starts high above and off to the side, then falls onto the spot.
        Vec3 from = new Vec3(-16, 46, -9);
        Props.Prop rock = Props.sprite(level, spot, "meteor", 80);
        rock.pose(from, Circles.face(new Vec3(0, 1, 0), 0), 3.6, 3.6, 3.6, 0);
        // Two ticks later the sprite is sent to 1.8 above the spot with 26 as its last argument,
        // the same 26 ticks the fall position below uses.
        MageCore.after(2, server -> rock.pose(new Vec3(0, 1.8, 0),
                Circles.face(new Vec3(0.6, 1, 0.3), 5), 3.6, 3.6, 3.6, 26));
        Circles.ground(level, Element.FIRE, spot, 13.0, 34);

        // t counts this loop's own calls from 1, independent of the server tick now.
        long[] t = {0};
        MageCore.run((server, now) -> {
            t[0]++;
            // Its shadow narrows as it nears.
            if (t[0] % 3 == 0)
                Fx.ring(level, Fx.dust(FIRE.rgb1(), 1.2F), spot.add(0, 0.1, 0),
                        6.0 * (1 - t[0] / 30.0) + 0.5, 30);
            // The fall itself.
            double f = Math.min(1.0, Math.max(0, (t[0] - 2) / 26.0));
            if (f > 0) {
                Vec3 pos = spot.add(from.scale(1 - f)).add(0, 2.6 * f, 0);
                level.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z, 12, 1.0, 1.0, 1.0, 0.04);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, pos.x, pos.y, pos.z, 6, 1.2, 1.2, 1.2, 0.03);
                level.sendParticles(ParticleTypes.LAVA, pos.x, pos.y, pos.z, 3, 1.0, 1.0, 1.0, 0);
                // The trail runs from 4 blocks back along the fall's starting direction to the
                // current point.
                Fx.trail(level, FIRE, pos.add(from.normalize().scale(4.0)), pos, t[0]);
            }
            // The fall repeats until the 30th call, then impacts once and returns true to end.
            if (t[0] < 30) return false;

            // Impact.
            rock.remove();
            blast(level, spot, 3.0F);
            Fx.pillar(level, FIRE, spot, 9.0, 2.2, 14);
            Fx.shockwave(level, FIRE, spot, 9.0, 10);
            Fx.ringOut(level, Fx.dust(0x3A2A1A, 1.6F), spot.add(0, 0.3, 0), 1.0, 24, 0.4);
            Fx.sphere(level, ParticleTypes.LAVA, spot.add(0, 1.0, 0), 24, 0.6);
            level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, spot.x, spot.y + 0.5, spot.z, 1, 0, 0, 0, 0);

            // The caster is looked up again after the 30-call delay; if they are gone the impact
            // is still shown but deals no damage.
            ServerPlayer o = MageCore.playerOf(server, p.getUUID());
            if (o != null) {
                for (LivingEntity e : MageCore.foesAt(o, level, spot, 6.0)) {
                    // Heavy hit: base 18, a 200-tick burn, and a knock away from the spot.
                    scorch(o, level, d, e, 18.0, 200);
                    MageCore.knock(e, spot, 1.0, 0.5);
                }
            }
            return true;
        });
        return true;
    }

    /** Bury the area in fire. Everything in it is being hurt. */
    public static boolean inferno(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.FIRE, INFERNO_COST);
        Vec3 spot = MageCore.aimSpot(p, level, 30);

        // A null filter leaves the whole radius-8 zone in play, each foe taking base 2.8 and a
        // 100-tick burn.
        MageCore.zone(p, level, spot, 8.0, null, 200, 10,
                in -> { for (LivingEntity e : in) scorch(p, level, d, e, 2.8, 100); },
                world -> {
                    for (int i = 0; i < 8; i++) {
                        double a = world.getRandom().nextDouble() * Math.PI * 2;
                        // The square root spreads points evenly over the disc's area rather than
                        // bunching them at the centre.
                        double r = Math.sqrt(world.getRandom().nextDouble()) * 8.0;
                        double h = 1 + world.getRandom().nextDouble() * 2.5;
                        world.sendParticles(ParticleTypes.FLAME, spot.x + Math.cos(a) * r, spot.y + h * 0.5,
                                spot.z + Math.sin(a) * r, 2, 0.1, h * 0.5, 0.1, 0.02);
                        if (i % 3 == 0)
                            world.sendParticles(ParticleTypes.LAVA, spot.x + Math.cos(a) * r, spot.y + h,
                                    spot.z + Math.sin(a) * r, 1, 0.2, 0.2, 0.2, 0);
                    }
                    world.sendParticles(ParticleTypes.LARGE_SMOKE, spot.x, spot.y + 3, spot.z, 2, 3.5, 0.8, 3.5, 0.02);
                });
        Circles.ground(level, Element.FIRE, spot, 17.0, 200);
        Fx.shockwave(level, FIRE, spot, 8.5, 10);
        Fx.pillar(level, FIRE, spot, 6.0, 2.0, 10);
        MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.BLAZE_SHOOT), 2.0F, 0.4F);
        MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.GENERIC_EXPLODE.value()), 1.0F, 0.6F);
        return true;
    }

    /** Become Ifrit for a while. */
    public static boolean ifritForm(ServerPlayer p, ServerLevel level, PlayerData d) {
        // Fire resistance covers formSeconds×20 ticks, adjusted by Proficiency.duration.
        p.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE,
                Proficiency.duration(p, MageConfig.formSeconds * 20), 0));
        // The callback works from the player o it receives and re-reads that player's data on each
        // call, rather than using the p and d from cast time.
        MageCore.form(p, Element.FIRE, 20, o -> {
            ServerLevel world = o.level();
            PlayerData dd = PlayerDataStore.of(o);
            // He carries the flame with him.
            for (LivingEntity e : MageCore.foes(o, world, 4.0))
                scorch(o, world, dd, e, 2.0, 80);
        });
        CastFx.transform(p, Element.FIRE);
        FormFx.start(p, Element.FIRE);
        MageCore.sound(level, p.position(), TorvaliaSounds.of(SoundEvents.BLAZE_AMBIENT), 1.5F, 0.5F);

        Compat.overlay(p, Component.literal("You become Ifrit."));
        return true;
    }
}
