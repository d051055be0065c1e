/*
 * Implements the Light element's mage skills as static server-side handlers; each takes the
 * casting player, its level and its PlayerData and returns a boolean, which is false only from
 * Holy Smite when its ray finds nothing. Eight of the nine handlers first call MageCore.freeCast
 * with their cost, then apply heals, effects or damage and draw particles and sprites through the
 * Fx, Circles and Props helpers. Damage to foes goes through the private holy helper, which adds
 * 50% against undead-tagged entities, and area heals go through healAround. Longer-lived visuals
 * and the Judgement beam are per-tick tasks handed to MageCore.run that look their player up again
 * by UUID on each call. Resurrection and the death listener registered by init share the BLESSED
 * buff key: the skill sets it and onDeath spends it.
 */
package dev.torvalia.skill.mage;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.Element;
import dev.torvalia.data.PlayerData;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.skill.Proficiency;
import dev.torvalia.skill.SkillTargeting;
import dev.torvalia.skill.fx.CastFx;
import dev.torvalia.skill.fx.Circles;
import dev.torvalia.skill.fx.FormFx;
import dev.torvalia.skill.fx.Fx;
import dev.torvalia.skill.fx.Palette;
import dev.torvalia.skill.fx.Props;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

/**
 * Light mage kit: holy damage (+50% to undead), healing and wards (sanctuary, mending,
 * blinding flash, aegis, resurrection blessing), the Judgement beam and Seraph form.
 */
public final class LightSkills {

    private LightSkills() {}

    /**
     * Shared Light palette passed to every Fx call that takes a palette; its rgb1 and rgb2 also
     * tint the dust rings and fades in Judgement and Resurrection.
     */
    private static final Palette LIGHT = Palette.of(Element.LIGHT);
    /**
     * Buff key used in three places: resurrection sets it for 60 s, its head-ring task polls it to
     * decide when to stop, and onDeath checks it and then resets it with a zero duration.
     */
    private static final String BLESSED = "resurrection";

    // --- 1. Radiant Bolt ---------------------------------------------------------------------

    public static final int BOLT_COST = 10;

    /**
     * Fires a bolt from half a block ahead of the eyes along the look direction; the first
     * callback draws each step between points a and b, the second runs at the end point with the
     * entity hit.
     */
    public static boolean radiantBolt(ServerPlayer player, ServerLevel level, PlayerData data) {
        MageCore.freeCast(player, Element.LIGHT, BOLT_COST);
        MageCore.sound(level, player.position(), TorvaliaSounds.of(SoundEvents.AMETHYST_BLOCK_CHIME), 0.9f, 1.4f);
        MageCore.bolt(player, level, player.getEyePosition().add(player.getLookAngle().scale(0.5)),
                player.getLookAngle(), 1.8, 36.0, 0.6, (lv, a, b, tick) -> {
                    Fx.trail(lv, LIGHT, a, b, tick);
                    lv.sendParticles(ParticleTypes.GLOW, b.x, b.y, b.z, 3, 0.15, 0.15, 0.15, 0.02);
                    lv.sendParticles(ParticleTypes.END_ROD, b.x, b.y, b.z, 2, 0.1, 0.1, 0.1, 0.02);
                }, (lv, at, target) -> {
                    Fx.impact(lv, LIGHT, at, 1.6);
                    Fx.spiral(lv, ParticleTypes.END_ROD, at.subtract(0, 0.5, 0), 0.6, 2.2, 2.0, 8);
                    // target is null when the bolt ends without hitting an entity, so only the
                    // impact particles play; on a hit the target takes 4.5 base holy damage scaled
                    // by MageCore.dmg, and the caster regains 2.0 health.
                    if (target != null) {
                        Circles.onTarget(lv, Element.LIGHT, player.position(), target, 2.4, 16);
                        Fx.pillar(lv, LIGHT, target.position(), 3.5, 0.5, 8);
                        holy(player, lv, target, MageCore.dmg(data, 4.5));
                        player.heal(2.0f);
                    }
                });
        return true;
    }

    // --- 2. Sanctuary --------------------------------------------------------------------------

    public static final int SANCTUARY_COST = 20;

    public static boolean sanctuary(ServerPlayer player, ServerLevel level, PlayerData data) {
        MageCore.freeCast(player, Element.LIGHT, SANCTUARY_COST);
        // Center is captured once, so the ward stays where it was cast even if the caster walks
        // away.
        Vec3 center = player.position();
        MageCore.zone(player, level, center, 6.0, null, 160, 20, in -> {
            // Heals every living player in the level within 6 blocks of the fixed center, the
            // caster included; 36.0 is 6.0 squared, matching the ward's radius without a square
            // root.
            for (ServerPlayer other : level.getPlayers(p -> p.isAlive()
                    && p.distanceToSqr(center.x, center.y, center.z) <= 36.0)) {
                other.heal(MageCore.dmg(data, 2.0));
                level.sendParticles(ParticleTypes.HEART,
                        other.getX(), other.getY() + 1.6, other.getZ(), 2, 0.3, 0.3, 0.3, 0);
            }
            // Only undead-tagged entities among those the zone passes in take damage, and holy
            // raises it by half: if dmg returns 2.0 they take 3.0.
            for (LivingEntity e : in) {
                if (e.typeHolder().is(EntityTypeTags.UNDEAD)) {
                    holy(player, level, e, MageCore.dmg(data, 2.0));
                }
            }
        }, lv -> {
            long tick = lv.getServer().getTickCount();
            // particles at random points along the ward's edge
            for (int i = 0; i < 10; i++) {
                double a = lv.getRandom().nextDouble() * Math.PI * 2;
                lv.sendParticles(ParticleTypes.END_ROD,
                        center.x + Math.cos(a) * 6.0, center.y + 0.1, center.z + Math.sin(a) * 6.0,
                        1, 0.0, 0.3, 0.0, 0.02);
            }
            lv.sendParticles(ParticleTypes.END_ROD, center.x, center.y + 0.3, center.z, 2, 2.5, 0.1, 2.5, 0.01);
            // motes drift upward inside the ward
            for (int i = 0; i < 3; i++) {
                double a = lv.getRandom().nextDouble() * Math.PI * 2;
                // The square root of a uniform value spreads motes evenly over the disc's area; a
                // plain uniform radius would crowd them near the center.
                double r = Math.sqrt(lv.getRandom().nextDouble()) * 6.0;
                Fx.fly(lv, ParticleTypes.GLOW, new Vec3(center.x + Math.cos(a) * r, center.y + 0.2,
                        center.z + Math.sin(a) * r), new Vec3(0, 1, 0), 0.08);
            }
            Fx.swirl(lv, ParticleTypes.END_ROD, center, 6.0, 2.5, tick, 3);
        });
        Circles.ground(level, Element.LIGHT, center, 13.0, 170);
        Fx.shockwave(level, LIGHT, center, 6.5, 8);
        Fx.pillar(level, LIGHT, center, 6.0, 1.5, 12);
        MageCore.sound(level, center, TorvaliaSounds.of(SoundEvents.BEACON_ACTIVATE), 1.2f, 1.4f);
        return true;
    }

    // --- 3. Mending Light ----------------------------------------------------------------------

    public static final int MENDING_COST = 22;

    public static boolean mendingLight(ServerPlayer player, ServerLevel level, PlayerData data) {
        MageCore.freeCast(player, Element.LIGHT, MENDING_COST);
        // Heals players within 9 blocks by 6.0 base; the loop below uses 81.0, which is 9 squared,
        // so the same players get the spiral and pillar.
        healAround(player, level, 9.0, MageCore.dmg(data, 6.0));
        Circles.ground(level, Element.LIGHT, player.position(), 18.0, 40);
        Fx.shockwave(level, LIGHT, player.position(), 9.0, 12);
        Fx.spiral(level, ParticleTypes.END_ROD, player.position(), 1.0, 3.0, 3.0, 18);
        for (ServerPlayer other : level.getPlayers(p -> p.isAlive()
                && p.distanceToSqr(player) <= 81.0)) {
            Fx.spiral(level, ParticleTypes.GLOW, other.position(), 0.8, 2.4, 3.0, 16);
            Fx.pillar(level, LIGHT, other.position(), 3.0, 0.5, 10);
        }
        MageCore.sound(level, player.position(), TorvaliaSounds.of(SoundEvents.AMETHYST_BLOCK_CHIME), 1.2f, 1.0f);
        return true;
    }

    // --- 4. Blinding Flash ---------------------------------------------------------------------

    public static final int FLASH_COST = 20;

    public static boolean blindingFlash(ServerPlayer player, ServerLevel level, PlayerData data) {
        MageCore.freeCast(player, Element.LIGHT, FLASH_COST);
        for (LivingEntity e : MageCore.foes(player, level, 10.0)) {
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 5 * 20, 0));
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 5 * 20, 0));
            if (e instanceof Mob mob) mob.setTarget(null);
        }
        MageCore.flash(level, player.getX(), player.getY() + 1.0, player.getZ());
        Fx.sphere(level, ParticleTypes.END_ROD, player.position().add(0, 1, 0), 90, 0.9);
        Fx.shockwave(level, LIGHT, player.position(), 10.0, 8);
        // Second pass over the same radius, after the effects above: shown limits target circles
        // to the first 8 foes, while every foe gets a flash, so 12 foes give 8 circles and 12
        // flashes.
        int shown = 0;
        for (LivingEntity e : MageCore.foes(player, level, 10.0)) {
            if (shown++ < 8) Circles.onTarget(level, Element.LIGHT, player.position(), e, 2.4, 22);
            MageCore.flash(level, e.getX(), e.getY(0.8), e.getZ());
        }
        MageCore.sound(level, player.position(), TorvaliaSounds.of(SoundEvents.FIREWORK_ROCKET_BLAST), 1.0f, 1.5f);
        return true;
    }

    // --- 5. Holy Smite -------------------------------------------------------------------------

    public static final int SMITE_COST = 32;

    public static boolean holySmite(ServerPlayer player, ServerLevel level, PlayerData data) {
        MageCore.freeCast(player, Element.LIGHT, SMITE_COST);
        // Only the first entry of the ray's result is struck; an empty result makes the skill
        // return false, after freeCast has already run.
        List<LivingEntity> hit = SkillTargeting.ray(player, level, 30.0, 1, ParticleTypes.END_ROD);
        if (hit.isEmpty()) return false;
        LivingEntity target = hit.get(0);
        Circles.onTarget(level, Element.LIGHT, player.position(), target, 3.0, 22);
        Circles.ground(level, Element.LIGHT, target.position(), 6.0, 24);
        // Position captured now so the delayed descent lands where the target stood at cast time,
        // even if it moves during the 6-tick delay.
        Vec3 at = target.position();
        // the visual descent lands a beat later; the hit itself is instant
        MageCore.after(6, s -> {
            for (int i = 0; i < 24; i++) {
                level.sendParticles(ParticleTypes.END_ROD, at.x, at.y + i * 0.7, at.z, 3, 0.15, 0.2, 0.15, 0.02);
            }
            Fx.pillar(level, LIGHT, at, 14.0, 1.0, 10);
            Fx.shockwave(level, LIGHT, at, 4.5, 8);
            Fx.sphere(level, ParticleTypes.END_ROD, at.add(0, 1, 0), 40, 0.5);
            MageCore.flash(level, at.x, at.y + 1.0, at.z);
        });
        // Base 14.0 scaled by dmg; against undead the scaled amount is then multiplied by 1.5.
        holy(player, level, target, MageCore.dmg(data, 14.0));
        MageCore.sound(level, target.position(), TorvaliaSounds.of(SoundEvents.LIGHTNING_BOLT_IMPACT), 0.6f, 2.0f);
        return true;
    }

    // --- 6. Aegis Zone --------------------------------------------------------------------------

    public static final int AEGIS_COST = 40;

    public static boolean aegis(ServerPlayer player, ServerLevel level, PlayerData data) {
        MageCore.freeCast(player, Element.LIGHT, AEGIS_COST);
        for (ServerPlayer other : level.getPlayers(p -> p.isAlive()
                && p.distanceToSqr(player) <= 100.0)) {
            other.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 20 * 20, 2));
            other.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 10 * 20, 0));
            Circles.ground(level, Element.LIGHT, other.position(), 4.5, 40);
            Fx.spiral(level, ParticleTypes.END_ROD, other.position(), 0.9, 2.4, 3.0, 16);
            Fx.sphere(level, ParticleTypes.GLOW, other.position().add(0, 1, 0), 24, 0.25);
            // a swirl that lasts as long as the absorption does
            MageCore.run((s, now) -> {
                // Returns true once the player cannot be found or no longer has absorption,
                // whether it ran out or was used up; otherwise it returns false and draws a swirl
                // whenever now is a multiple of 3.
                ServerPlayer o = MageCore.playerOf(s, other.getUUID());
                if (o == null || !o.hasEffect(MobEffects.ABSORPTION)) return true;
                if (now % 3 == 0) Fx.swirl(o.level(), ParticleTypes.END_ROD, o.position(), 0.9, 2.0, now, 3);
                return false;
            });
        }
        Fx.shockwave(level, LIGHT, player.position(), 10.0, 10);
        MageCore.sound(level, player.position(), TorvaliaSounds.of(SoundEvents.BEACON_POWER_SELECT), 1.0f, 1.5f);
        return true;
    }

    // --- 7. Judgement ---------------------------------------------------------------------------

    public static final int JUDGEMENT_COST = 70;

    public static boolean judgement(ServerPlayer player, ServerLevel level, PlayerData data) {
        MageCore.freeCast(player, Element.LIGHT, JUDGEMENT_COST);
        // Only the caster's UUID is kept for the long task below, which looks the player up again
        // on every call.
        Vec3 spot = MageCore.aimSpot(player, level, 40);
        UUID id = player.getUUID();
        int warn = 30;      // 1.5 s warning before the strike
        int beamTicks = 100;
        Vec3 up = new Vec3(0, 1, 0);
        MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.BEACON_ACTIVATE), 1.5f, 0.6f);
        // Ground circle lasts warn + beamTicks + 12 = 142 ticks, covering the warning, the whole
        // beam and the fade-out.
        Circles.ground(level, Element.LIGHT, spot, 16.0, warn + beamTicks + 12);
        // the falling circles: a wide one descends from the sky, a second, smaller one after it,
        // growing and spinning as they sink, then shrinking away at the strike
        for (int k = 0; k < 2; k++) {
            // For k = 0 the halo is 10 wide, falls from 16 to 3.5 above the spot and spins at 3.5;
            // for k = 1 it is 7 wide, falls from 21 to 6.5 and spins the other way.
            double size = k == 0 ? 10.0 : 7.0;
            double startY = 16 + k * 5;
            double endY = 3.5 + k * 3.0;
            double spin = k == 0 ? 3.5 : -3.5;
            // Each halo sprite lives warn + 24 = 54 ticks; it starts at 30% size, is posed at full
            // size one tick later with warn - 3 = 27 as last argument, and at the strike sinks 2
            // blocks lower at 20% size before removeAfter(7).
            Props.Prop halo = Props.sprite(level, spot, "circle_light", warn + 24);
            halo.pose(new Vec3(0, startY, 0), Circles.face(up, 0), size * 0.3, size * 0.3, size * 0.3, 0);
            MageCore.after(1, s -> halo.pose(new Vec3(0, endY, 0), Circles.face(up, spin),
                    size, size, size, warn - 3));
            MageCore.after(warn, s -> {
                halo.pose(new Vec3(0, endY - 2.0, 0), Circles.face(up, spin * 1.5), size * 0.2, size * 0.2, size * 0.2, 6);
                halo.removeAfter(7);
            });
        }
        // One-element arrays give the lambda a mutable beam handle and tick counter, since
        // captured locals must be effectively final; beam is set only at the strike tick, so it is
        // null through the warning.
        Props.Prop[] beam = {null};
        long[] t = {0};
        MageCore.run((s, now) -> {
            // age counts calls from 1: ages 1 to 29 are the warning, 30 is the strike, 31 to 130
            // the held beam (b from 1 to 100), and 131 the fade-out, the only branch that returns
            // true.
            long age = ++t[0];
            // o is null when the caster is not found, for example after logging out; visuals keep
            // running but both damage blocks are skipped.
            ServerPlayer o = MageCore.playerOf(s, id);
            if (age < warn) {
                // closing falls linearly toward 0 over the warning; at age 15 it is 0.5, so the
                // outer ring radius is 8.0 * 0.5 + 0.5 = 4.5.
                double closing = 1.0 - age / (double) warn;
                if (age % 3 == 0) {
                    Fx.ring(level, Fx.dust(LIGHT.rgb1(), 1.3f), spot.add(0, 0.15, 0), 8.0 * closing + 0.5, 40);
                    Fx.ring(level, Fx.dust(LIGHT.rgb2(), 1.0f), spot.add(0, 0.15, 0), 5.0 * closing + 0.3, 28);
                }
                Fx.swirl(level, ParticleTypes.END_ROD, spot, 6.5 * closing + 1.0, 6.0, age, 3);
                for (int i = 0; i < 4; i++) {
                    double a = level.getRandom().nextDouble() * Math.PI * 2;
                    double r = Math.sqrt(level.getRandom().nextDouble()) * 7.0;
                    Fx.fly(level, ParticleTypes.END_ROD, spot.add(Math.cos(a) * r, 0.2, Math.sin(a) * r),
                            new Vec3(0, 1, 0), 0.12);
                }
                // Chime every 10 ticks with rising pitch: age 10 gives 0.95 and age 20 gives 1.2.
                if (age % 10 == 0) MageCore.sound(level, spot,
                        TorvaliaSounds.of(SoundEvents.AMETHYST_BLOCK_CHIME), 1.2f, 0.7f + age / 40f);
                return false;
            }
            if (age == warn) {
                // THE STRIKE
                MageCore.flash(level, spot.x, spot.y + 1.0, spot.z);
                Fx.sphere(level, ParticleTypes.END_ROD, spot.add(0, 1, 0), 80, 0.6);
                Fx.shockwave(level, LIGHT, spot, 10.0, 12);
                Fx.pillar(level, LIGHT, spot, 18.0, 2.5, 10);
                MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.LIGHTNING_BOLT_THUNDER), 1.6f, 1.5f);
                MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.BEACON_POWER_SELECT), 1.5f, 1.0f);
                // the beam itself: one straight pillar, rooted above the strike point —
                // narrow as the strike lands, swelling into the held beam
                beam[0] = Props.sprite(level, spot, "light_beam", beamTicks + 30);
                // The beam starts 1.0 wide and is posed 5.0 wide one tick later; its sprite lives
                // beamTicks + 30 = 130 ticks, longer than the 101 ticks from strike to fade-out.
                beam[0].pose(new Vec3(0, 22, 0), Circles.face(up, 0), 1.0, 44.0, 1.0, 0);
                MageCore.after(1, sp -> beam[0].pose(new Vec3(0, 22, 0), Circles.face(up, 0), 5.0, 44.0, 5.0, 4));
                if (o != null) {
                    // Damage uses the re-found player and its stored PlayerData rather than the
                    // data passed at cast time: foes within 7 blocks of the spot take 12.0 base
                    // holy damage, burn for 80 ticks and are knocked away from the spot.
                    PlayerData d = PlayerDataStore.of(o);
                    for (LivingEntity e : MageCore.foesAt(o, level, spot, 7.0)) {
                        holy(o, level, e, MageCore.dmg(d, 12.0));
                        e.setRemainingFireTicks(80);
                        MageCore.knock(e, spot, 0.8, 0.5);
                        Circles.onTarget(level, Element.LIGHT, spot, e, 2.4, 16);
                    }
                }
                return false;
            }
            long b = age - warn;
            if (b <= beamTicks) {
                // Width is re-posed only every 10 ticks: at b = 10 it is 4.2 + sin(1.5), about
                // 5.2, and at b = 20 it is 4.2 + sin(3.0), about 4.34.
                if (b % 10 == 0) {
                    // a held beam breathes: width swells and fades on a slow sine
                    double width = 4.2 + 1.0 * Math.sin(b * 0.15);
                    beam[0].pose(new Vec3(0, 22, 0), Circles.face(up, 0), width, 44.0, width, 10);
                }
                Fx.swirl(level, ParticleTypes.END_ROD, spot, 2.6, 18.0, age, 4);
                Fx.swirl(level, Fx.fade(LIGHT.rgb1(), LIGHT.rgb2(), 1.3f), spot, 3.6, 14.0, age + 8, 3);
                Fx.swirl(level, ParticleTypes.GLOW, spot, 1.4, 20.0, age + 15, 2);
                for (int i = 0; i < 3; i++) {
                    double a = level.getRandom().nextDouble() * Math.PI * 2;
                    double r = level.getRandom().nextDouble() * 4.5;
                    Fx.fly(level, ParticleTypes.END_ROD, spot.add(Math.cos(a) * r, 0.3, Math.sin(a) * r),
                            new Vec3(0, 1, 0), 0.25);
                }
                if (b % 20 == 0) {
                    Fx.shockwave(level, LIGHT, spot, 8.0, 12);
                    MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.BEACON_AMBIENT), 1.5f, 1.4f);
                }
                // Damage falls on b = 10, 20, up to 100: ten pulses of 1.2 base holy damage, each
                // setting 60 ticks of fire, on top of the 12.0 strike.
                if (b % 10 == 0 && o != null) {
                    PlayerData d = PlayerDataStore.of(o);
                    for (LivingEntity e : MageCore.foesAt(o, level, spot, 7.0)) {
                        holy(o, level, e, MageCore.dmg(d, 1.2));
                        e.setRemainingFireTicks(60);
                        level.sendParticles(ParticleTypes.END_ROD, e.getX(), e.getY(0.5), e.getZ(),
                                8, 0.3, 0.5, 0.3, 0.05);
                    }
                }
                return false;
            }
            // Reached only once b passes beamTicks: the beam narrows to 0.2 and is removed after 9
            // ticks, then a final flash and shockwave play.
            beam[0].pose(new Vec3(0, 22, 0), Circles.face(up, 0), 0.2, 44.0, 0.2, 8);
            beam[0].removeAfter(9);
            MageCore.flash(level, spot.x, spot.y + 1.0, spot.z);
            Fx.sphere(level, ParticleTypes.END_ROD, spot.add(0, 1, 0), 60, 0.4);
            Fx.shockwave(level, LIGHT, spot, 11.0, 10);
            MageCore.sound(level, spot, TorvaliaSounds.of(SoundEvents.BEACON_DEACTIVATE), 1.4f, 1.2f);
            return true;
        });
        return true;
    }

    // --- 8. Resurrection Blessing ----------------------------------------------------------------

    public static final int RESURRECTION_COST = 100;

    public static boolean resurrection(ServerPlayer player, ServerLevel level, PlayerData data) {
        MageCore.freeCast(player, Element.LIGHT, RESURRECTION_COST);
        // Blesses every living player within 10 blocks (100.0 is 10 squared), caster included, for
        // 1200 ticks under the BLESSED key.
        for (ServerPlayer other : level.getPlayers(p -> p.isAlive()
                && p.distanceToSqr(player) <= 100.0)) {
            MageCore.buff(other, BLESSED, 60 * 20);
            level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                    other.getX(), other.getY() + 1.0, other.getZ(), 30, 0.5, 1.0, 0.5, 0.2);
            Circles.ground(level, Element.LIGHT, other.position(), 5.0, 50);
            Fx.pillar(level, LIGHT, other.position(), 6.0, 0.8, 16);
            Fx.spiral(level, ParticleTypes.END_ROD, other.position(), 0.8, 3.0, 4.0, 20);
            // a ring above the blessed head for the blessing's life
            MageCore.run((s, now) -> {
                // Returns true once the player cannot be found or buffed no longer reports
                // BLESSED, which includes after onDeath spends it; otherwise draws two rings 0.35
                // above the hitbox top whenever now is a multiple of 3.
                ServerPlayer o = MageCore.playerOf(s, other.getUUID());
                if (o == null || !MageCore.buffed(o, BLESSED)) return true;
                if (now % 3 == 0) {
                    Vec3 head = o.position().add(0, o.getBbHeight() + 0.35, 0);
                    Fx.ring(o.level(), ParticleTypes.END_ROD, head, 0.35, 10);
                    Fx.ring(o.level(), Fx.dust(LIGHT.rgb2(), 0.8f), head, 0.5, 10);
                }
                return false;
            });
            Compat.overlay(other, Component.literal("A blessing guards you for 60 s: the next killing blow will not land."));
        }
        MageCore.sound(level, player.position(), TorvaliaSounds.of(SoundEvents.BEACON_POWER_SELECT), 1.5f, 0.8f);
        return true;
    }

    // --- 9. Seraph Form --------------------------------------------------------------------------

    public static final int SERAPH_COST = 90;

    public static boolean seraphForm(ServerPlayer player, ServerLevel level, PlayerData data) {
        // The duration comes from Proficiency.duration applied to MageConfig.formSeconds * 20
        // ticks; the same count feeds Regeneration II and the flight grant, so both last equally
        // long.
        int ticks = Proficiency.duration(player, MageConfig.formSeconds * 20);
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, ticks, 1));
        MageCore.flight(player, ticks);
        // The form callback reads the player and its PlayerData from p on each call, heals players
        // within 9 blocks by 2.0 base and gives foes within 9 blocks 3.0 base holy damage and 40
        // ticks of fire.
        MageCore.form(player, Element.LIGHT, 20, p -> {
            ServerLevel lv = p.level();
            PlayerData d = PlayerDataStore.of(p);
            healAround(p, lv, 9.0, MageCore.dmg(d, 2.0));
            for (LivingEntity e : MageCore.foes(p, lv, 9.0)) {
                holy(p, lv, e, MageCore.dmg(d, 3.0));
                e.setRemainingFireTicks(40);
            }
            Fx.shockwave(lv, LIGHT, p.position(), 9.0, 12);
        });
        CastFx.transform(player, Element.LIGHT);
        FormFx.start(player, Element.LIGHT);
        MageCore.flash(level, player.getX(), player.getY() + 1.0, player.getZ());
        Compat.overlay(player, Component.literal(
                "You become a Seraph: look to fly, jump to rise, sneak to sink."));
        return true;
    }

    // --- reactive passive: resurrection blessing --------------------------------------------------

    /** Registers the death handler that cancels the death of a blessed player. */
    public static void init() {
        // The cast picks the LivingDeath interface so the method reference matches the listener
        // type.
        EntityEvent.LIVING_DEATH.register((EntityEvent.LivingDeath) LightSkills::onDeath);
    }

    private static EventResult onDeath(LivingEntity entity, DamageSource source) {
        // Deaths of non-players and of players without the blessing pass through unchanged.
        if (!(entity instanceof ServerPlayer player) || !MageCore.buffed(player, BLESSED)) {
            return EventResult.pass();
        }
        // Spends the blessing first with a zero duration so one blessing guards one death; health
        // is then set to half the maximum, 10.0 of a 20.0 maximum.
        MageCore.buff(player, BLESSED, 0);
        player.setHealth(player.getMaxHealth() * 0.5f);
        // Effects are cleared before the new ones are added so Resistance V (amplifier 4, 60
        // ticks) and Regeneration II (100 ticks) survive; in vanilla, Resistance V removes all
        // damage it applies to.
        player.removeAllEffects();
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 3 * 20, 4));
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 5 * 20, 1));
        ServerLevel level = player.level();
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING,
                player.getX(), player.getY() + 1.0, player.getZ(), 60, 0.5, 1.0, 0.5, 0.4);
        MageCore.sound(level, player.position(), TorvaliaSounds.of(SoundEvents.TOTEM_USE), 1.0f, 1.0f);
        Compat.overlay(player, Component.literal("The light refuses to let you fall."));
        // interruptFalse stops the death from going ahead, leaving the player alive at the health
        // set above.
        return EventResult.interruptFalse();
    }

    // --- shared -----------------------------------------------------------------------------------

    /** Holy damage: +50% when the target is an Undead-tagged entity. */
    private static void holy(ServerPlayer player, ServerLevel level, LivingEntity target, float amount) {
        // The tag is checked on each call, so the bonus follows the target's type: 10.0 becomes
        // 15.0 against undead.
        MageCore.strike(player, level, target,
                target.typeHolder().is(EntityTypeTags.UNDEAD) ? amount * 1.5f : amount);
    }

    /**
     * Compares squared distance with radius squared, 9.0 giving 81.0; a living caster is at
     * distance 0, so it is healed along with nearby players.
     */
    private static void healAround(ServerPlayer player, ServerLevel level, double radius, float amount) {
        for (ServerPlayer other : level.getPlayers(p -> p.isAlive()
                && p.distanceToSqr(player) <= radius * radius)) {
            other.heal(amount);
            level.sendParticles(ParticleTypes.HEART,
                    other.getX(), other.getY() + 1.6, other.getZ(), 3, 0.3, 0.3, 0.3, 0);
        }
    }
}
