/*
 * Implements the wind school of mage skills. Each cast method takes the caster, its server level
 * and its PlayerData, applies movement, damage or buffs, then plays effects and a sound routed
 * through TorvaliaSounds.of, and returns true. Every cast method except windAvatar first hands its
 * cost constant to MageCore.freeCast. Wind Barrier and Tornado go on acting after the cast through
 * callbacks given to MageCore.run and MageCore.zone, keeping per-cast state in one-element arrays
 * that those lambdas capture. init adds a hurt listener that gives knockback to mobs hit while the
 * caster is in wind form.
 */
package dev.torvalia.skill.mage;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.torvalia.combat.PlayerCombat;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.Element;
import dev.torvalia.data.PlayerData;
import dev.torvalia.skill.Proficiency;
import dev.torvalia.skill.fx.CastFx;
import dev.torvalia.skill.fx.FormFx;
import dev.torvalia.skill.fx.Props;
import dev.torvalia.skill.fx.SpellFx;
import dev.torvalia.sound.TorvaliaSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Wind school — air, flight and movement. Tempest Flight and Wind Avatar
 * grant the mage flight.
 */
public final class WindSkills {

    public static final int GUST_COST = 8, CYCLONE_COST = 20, DASH_COST = 12,
            UPDRAFT_COST = 18, BLADES_COST = 26, BARRIER_COST = 38,
            TORNADO_COST = 65, FLIGHT_COST = 80, AVATAR_COST = 90;

    /** Buff id of the Wind Barrier: wind reverses projectiles. */
    private static final String BARRIER = "wind_barrier";

    private WindSkills() {}

    /** Wind form adds knockback to every non-player the mage strikes. */
    public static void init() {
        // onHurt never returns anything but pass, so this listener adds effects without cancelling
        // or changing damage.
        EntityEvent.LIVING_HURT.register(WindSkills::onHurt);
    }

    private static EventResult onHurt(LivingEntity victim, DamageSource source, float amount) {
        // Damage of zero or less and player victims are ignored, and so is any hurt that arrives
        // while MageCore.applying() is true, so wind form only knocks back non-player targets that
        // really took damage.
        if (MageCore.applying() || amount <= 0.0F || victim instanceof ServerPlayer) {
            return EventResult.pass();
        }
        // Only damage whose causing entity is a server player counts; the pattern binds that
        // player as p for the form check.
        if (!(source.getEntity() instanceof ServerPlayer p)) {
            return EventResult.pass();
        }
        if (MageCore.inForm(p, Element.WIND)) {
            MageCore.knock(victim, p.position(), 1.4, 0.35);
            MageCore.particles((ServerLevel) victim.level(), ParticleTypes.CLOUD,
                    victim.position().add(0, 0.8, 0), 8, 0.4, 0.1);
        }
        return EventResult.pass();
    }

    public static boolean gust(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.WIND, GUST_COST);
        Vec3 look = p.getLookAngle();
        for (LivingEntity e : MageCore.foes(p, level, 10.0)) {
            // The unit offset dotted with the look vector is the cosine of the angle between them,
            // so 0.6 keeps foes within about 53 degrees of where the caster looks. A foe standing
            // exactly on the caster normalizes to a zero vector, gives a dot of 0 and is skipped.
            Vec3 to = e.position().subtract(p.position()).normalize();
            if (to.dot(look) > 0.6) {
                MageCore.strike(p, level, e, MageCore.dmg(d, 2.0));
                MageCore.knock(e, p.position(), 1.7, 0.45);
            }
        }
        SpellFx.gust(p);
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.BREEZE_WIND_CHARGE_BURST.value()), 1f, 1f);
        return true;
    }

    public static boolean cyclone(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.WIND, CYCLONE_COST);
        for (LivingEntity e : MageCore.foes(p, level, 8.0)) {
            MageCore.strike(p, level, e, MageCore.dmg(d, 3.0));
            // The pull points from the foe back to the caster and is flattened so only the
            // horizontal part is scaled. For example, a foe 3 blocks east gives (-3, 0, 0), which
            // becomes (-1.1, 0, 0), and with the fixed 0.5 lift it is yanked west and upward.
            Vec3 pull = p.position().subtract(e.position());
            Vec3 flat = new Vec3(pull.x, 0, pull.z);
            // A near-zero length means the foe sits on the caster; normalizing would give no
            // usable direction, so the horizontal pull is dropped and only the lift applies.
            flat = flat.lengthSqr() < 1.0e-4 ? Vec3.ZERO : flat.normalize().scale(1.1);
            e.setDeltaMovement(flat.x, 0.5, flat.z);
            // Setting needsSync marks the entity so its new motion is sent to clients.
            e.needsSync = true;
        }
        SpellFx.cyclone(p);
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.BREEZE_WIND_CHARGE_BURST.value()), 1.2f, 0.6f);
        return true;
    }

    public static boolean airDash(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.WIND, DASH_COST);
        Vec3 dir = MageCore.flatLook(p);
        // The flat look is scaled to 1.9 horizontally with a small 0.2 lift, replacing any current
        // velocity rather than adding to it.
        p.setDeltaMovement(dir.x * 1.9, 0.2, dir.z * 1.9);
        // Clearing fall distance keeps a dash off a ledge from ending in fall damage built up
        // before it.
        p.fallDistance = 0;
        MageCore.send(p);
        // 8 ticks of invulnerability from PlayerCombat cover the dash.
        PlayerCombat.grantIFrames(p, 8);
        SpellFx.airDash(p, dir);
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.BREEZE_WIND_CHARGE_BURST.value()), 0.8f, 1.5f);
        return true;
    }

    public static boolean updraft(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.WIND, UPDRAFT_COST);
        // The bound of 36 is 6 squared, so every living player within 6 blocks is lifted, the
        // caster included, with no friend or foe check.
        for (ServerPlayer other : level.getPlayers(o -> o.isAlive() && o.distanceToSqr(p) <= 36)) {
            other.setDeltaMovement(other.getDeltaMovement().x, 1.25, other.getDeltaMovement().z);
            other.fallDistance = 0;
            // 160 ticks is 8 seconds of Slow Falling at amplifier 0, so the 1.25 upward launch
            // comes down gently.
            other.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 160, 0));
            MageCore.send(other);
            SpellFx.updraft(level, other);
        }
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.BREEZE_WIND_CHARGE_BURST.value()), 1f, 0.8f);
        return true;
    }

    public static boolean windBlades(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.WIND, BLADES_COST);
        Vec3 look = p.getLookAngle();
        // side is the look turned 90 degrees in the horizontal plane. i of -1, 0 and 1 shifts each
        // bolt by 0.12 of it, fanning three blades around the centre line.
        Vec3 side = new Vec3(-look.z, 0, look.x).normalize();
        for (int i = -1; i <= 1; i++) {
            Vec3 dir = look.add(side.scale(i * 0.12)).normalize();
            // Each pass of the loop makes its own holder, so the three blades never share or stop
            // one another's prop.
            Props.Prop[] blade = {null}; // boxed so the trail can write its prop
            MageCore.bolt(p, level, p.getEyePosition().add(look.scale(0.5)), dir, 2.2, 30, 0.8,
                    (lv, a, b, tick) -> SpellFx.ride(blade, lv,
                            "wind_blade", a, b, tick, 2.2, 2.2, 2.2, false),
                    (lv, at, target) -> {
                        SpellFx.stop(blade);
                        SpellFx.bladeHit(lv, at, dir);
                        // The impact effects play even when target is null; damage and knockback
                        // apply only when an entity was hit.
                        if (target != null) {
                            MageCore.strike(p, lv, target, MageCore.dmg(d, 3.5));
                            MageCore.knock(target, p.position(), 0.6, 0.15);
                        }
                    });
        }
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.PLAYER_ATTACK_SWEEP), 1f, 1.4f);
        return true;
    }

    public static boolean windBarrier(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.WIND, BARRIER_COST);
        // The buff and its visual both last 160 ticks; the task below reads the buff to decide
        // when to stop.
        MageCore.buff(p, BARRIER, 160);
        SpellFx.barrier(p, 160);
        MageCore.run((server, now) -> {
            // Returning true ends the task once the buff lapses or the caster dies or is removed.
            if (!(MageCore.buffed(p, BARRIER)) || !p.isAlive() || p.isRemoved()) {
                return true;
            }
            ServerLevel lv = p.level();
            lv.sendParticles(ParticleTypes.CLOUD, p.getX(), p.getY() + 1, p.getZ(), 3, 1.6, 0.8, 1.6, 0.01);
            AABB box = p.getBoundingBox().inflate(4.5);
            // Reassigning the owner to the caster means the filter skips that projectile on later
            // runs, so each one is reversed once instead of being flipped back and forth every
            // run.
            for (var proj : lv.getEntitiesOfClass(Projectile.class, box,
                    x -> x.getOwner() != p && x.getDeltaMovement().lengthSqr() > 0.01)) {
                proj.setOwner(p);
                proj.setDeltaMovement(proj.getDeltaMovement().scale(-1));
                proj.needsSync = true;
                lv.sendParticles(ParticleTypes.CLOUD, proj.getX(), proj.getY(), proj.getZ(),
                        6, 0.2, 0.2, 0.2, 0.05);
            }
            // Returning false keeps the task running for another pass.
            return false;
        });
        MageCore.sound(level, p.position(),
                TorvaliaSounds.of(SoundEvents.BREEZE_WIND_CHARGE_BURST.value()), 1f, 0.5f);
        Compat.overlay(p, Component.literal("A wall of wind turns missiles back."));
        return true;
    }

    public static boolean tornado(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.WIND, TORNADO_COST);
        Vec3 spot = MageCore.aimSpot(p, level, 25.0);
        // The array lets the zone callback count its own calls across runs, since a lambda cannot
        // change a captured local.
        long[] age = {0};
        SpellFx.tornado(level, spot, 160);
        MageCore.zone(p, level, spot, 5.5, null, 160, 5,
                in -> {
                    age[0]++;
                    for (LivingEntity e : in) {
                        Vec3 off = e.position().subtract(spot);
                        // Turning the offset 90 degrees gives the swirl; for an offset of (2, 0,
                        // 0) the tangent is (0, 0, 0.45) and the inward pull is (-0.2, 0, 0), so
                        // the entity circles while drifting toward the centre and rising at 0.55.
                        Vec3 tangent = new Vec3(-off.z, 0, off.x).normalize().scale(0.45);
                        Vec3 inward = new Vec3(-off.x, 0, -off.z).normalize().scale(0.2);
                        e.setDeltaMovement(tangent.x + inward.x, 0.55, tangent.z + inward.z);
                        e.needsSync = true;
                        // Damage lands only on even counts, so every other callback strikes.
                        if (age[0] % 2 == 0) {
                            MageCore.strike(p, level, e, MageCore.dmg(d, 2.0));
                        }
                    }
                }, lv -> {});
        MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.BREEZE_WIND_CHARGE_BURST.value()), 1.5f, 0.4f);
        return true;
    }

    public static boolean tempestFlight(ServerPlayer p, ServerLevel level, PlayerData d) {
        MageCore.freeCast(p, Element.WIND, FLIGHT_COST);
        MageCore.flight(p, 200);
        // Only vertical speed is set to 0.8, so the caster keeps horizontal momentum while being
        // lifted into the 200-tick flight.
        p.setDeltaMovement(p.getDeltaMovement().x, 0.8, p.getDeltaMovement().z);
        MageCore.send(p);
        SpellFx.flight(p, 200);
        Compat.overlay(p, Component.literal("The wind carries you: look to fly, jump to rise, sneak to sink."));
        return true;
    }

    public static boolean windAvatar(ServerPlayer p, ServerLevel level, PlayerData d) {
        // formSeconds is turned into ticks at 20 per second, and Proficiency.duration then adjusts
        // it. The same value drives both the Speed effect, whose amplifier 1 is Speed II, and the
        // flight.
        int ticks = Proficiency.duration(p, MageConfig.formSeconds * 20);
        p.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 1));
        MageCore.flight(p, ticks);
        // While the form lasts, the callback gives a light knockback to foes within 3.5 blocks of
        // the caster.
        MageCore.form(p, Element.WIND, 10, o -> {
            ServerLevel lv = o.level();
            for (LivingEntity e : MageCore.foes(o, lv, 3.5)) {
                MageCore.knock(e, o.position(), 0.5, 0.1);
            }
        });
        CastFx.transform(p, Element.WIND);
        FormFx.start(p, Element.WIND);
        Compat.overlay(p, Component.literal("You become the wind."));
        return true;
    }
}
