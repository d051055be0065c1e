package dev.torvalia.skill.fx;

import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Ranger class effects (palette key {@code ranger}): gold reticles, beams,
 * ground circles, leaves and a per-arrow glow sprite.
 */
public final class RangerFx {

    /**
     * One generator shared by every ranger effect; the draws only vary angles, radii and sizes.
     */
    private static final Random RNG = new Random();
    private static final String KEY = "ranger";
    /** Crit-glow arrows allowed alive at once server-wide. */
    private static final int MAX_GLOWS = 30;
    /**
     * Server-wide count of live glow sprites, raised by glow and lowered by endGlow;
     * unsynchronised, so it assumes calls come from the server thread.
     */
    private static int glows;

    private RangerFx() {}

    /** Clears the live-glow count. */
    public static void reset() {
        // Any glow still alive when this runs is forgotten, so a later endGlow for it is absorbed
        // by the floor at zero in endGlow.
        glows = 0;
    }

    /** Animation centre of a body - ranger shapes are scaled to it. */
    private static Vec3 center(LivingEntity e) {
        // Sixty percent of the bounding-box height, e.g. 1.08 above the feet for a 1.8-tall body.
        return e.position().add(0, e.getBbHeight() * 0.6, 0);
    }

    /** Leaves drifting up and out from a point. */
    public static void leaves(ServerLevel layer, Vec3 at, int n) {
        for (int i = 0; i < n; i++) {
            // Random heading in radians over the full circle.
            double a = RNG.nextDouble() * Math.PI * 2;
            // Outward drift radius, uniform between 1.2 and 2.8 blocks.
            double r = 1.2 + RNG.nextDouble() * 1.6;
            Vec3 from = at.add(0, 0.4, 0);
            Vec3 to = at.add(Math.cos(a) * r, 0.2 + RNG.nextDouble() * 1.2, Math.sin(a) * r);
            // Integer division staggers the leaves two per tick: leaves 0 and 1 start at once, 2
            // and 3 a tick later.
            Tasks.after(i / 2, s -> {
                // The spin is drawn when the task runs, not when it is scheduled.
                Anim.fly(layer, "leaf", from, to, 0.9, 0.5, 0.8, Anim.yaw(RNG.nextDouble() * 6), null);
            });
        }
    }

    /** A gold beam between two points. */
    public static void beamBetween(ServerLevel layer, Vec3 a, Vec3 b, double width, int hold) {
        Anim.beam(layer, "ranger_beam", a, b, width, hold);
    }

    /** A gold reticle popping at a point, facing along {@code toward}. */
    public static void reticleAt(ServerLevel layer, Vec3 at, Vec3 toward, double size, int hold) {
        Anim.pop(layer, at, "reticle_gold", Circles.face(toward, 0), size, hold);
    }

    /**
     * Spawns the glow sprite for an arrow. Beyond [MAX_GLOWS] alive at once
     * nothing is spawned and null is returned; otherwise the caller keeps the
     * prop and drives it with [#moveGlow]/[#endGlow].
     */
    public static Props.Prop glow(ServerLevel layer, AbstractArrow arrow) {
        // At the cap the caller gets null and must skip moveGlow and endGlow for that arrow, or
        // the count is lowered for a glow that never raised it.
        if (glows >= MAX_GLOWS) return null;
        glows++;
        Props.Prop prop = Props.sprite(layer, arrow.position(), "arrow_glow", 400);
        // Starts stretched along the flight axis (0.5 by 0.2 by 0.2) and pointed along the arrow's
        // current velocity.
        prop.pose(Vec3.ZERO, orient(arrow.getDeltaMovement()), 0.5, 0.2, 0.2, 0);
        return prop;
    }

    /** Rotation taking +X onto the flight direction; with (almost) no
     *  movement the glow stays aligned with +X. */
    private static Quaternionf orient(Vec3 v) {
        // Squared length below 1e-4 means speed under 0.01 per tick; normalising that would
        // amplify noise or divide by zero, so +X is used instead.
        Vec3 d = v.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : v.normalize();
        return new Quaternionf().rotationTo(1, 0, 0, (float) d.x, (float) d.y, (float) d.z);
    }

    /** Slide the glow to the arrow's current position with the current
     *  velocity. */
    public static void moveGlow(Props.Prop prop, AbstractArrow arrow) {
        // Moving pins grow the sprite to 2.4 by 0.8 by 0.8, three times its spawn scale.
        prop.pin(arrow.position(), orient(arrow.getDeltaMovement()), 2.4, 0.8, 0.8, 2);
    }

    /** Shrink and release the glow. */
    public static void endGlow(Props.Prop prop) {
        // Floored at zero so an extra endGlow, or one after reset, cannot push the count negative.
        glows = Math.max(0, glows - 1);
        prop.pose(Vec3.ZERO, new Quaternionf(), 0.02, 0.02, 0.02, 3);
        // Removal waits one tick past the three-tick shrink so the shrink can finish.
        prop.removeAfter(4);
    }

    /** Cast pulse: a gold ground circle, a cast circle unless quiet, and the
     *  class cast sound. */
    public static void cast(ServerPlayer owner, boolean quiet) {
        ServerLevel layer = Anim.lv(owner);
        // Quiet casts get a smaller, shorter ground circle and a softer sound below.
        Circles.ground(layer, KEY, owner.position(), quiet ? 2.4 : 3.0, quiet ? 12 : 14);
        if (!quiet) Circles.castCircle(owner, KEY, 2.2, 14);
        Tasks.sound(layer, owner.position(), Palette.of(KEY).cast(),
                quiet ? 0.4F : 0.7F, 1.2F);
    }

    /** Eagle eye - a wide ring, a ground circle and gold reticles over up to
     *  ten of the seen entities. */
    public static void eagle(ServerPlayer owner, List<LivingEntity> seen) {
        ServerLevel layer = Anim.lv(owner);
        Circles.ring(layer, KEY, owner.position(), 24.0, 14);
        Circles.ground(layer, KEY, owner.position(), 4.0, 20);
        int n = 0;
        for (LivingEntity e : seen) {
            // Post-increment lets the first ten entries through and breaks on the eleventh; an
            // empty list draws only the rings.
            if (n++ >= 10) break;
            Circles.followModel(e, "reticle_gold", 1.4, 160, e.getBbHeight() + 0.7);
        }
    }

    /** Zoom held: a cast circle, a ground circle and a few leaves. */
    public static void primed(ServerPlayer owner) {
        ServerLevel layer = Anim.lv(owner);
        Circles.castCircle(owner, KEY, 2.0, 18);
        Circles.ground(layer, KEY, owner.position(), 2.6, 16);
        leaves(layer, owner.position(), 5);
    }

    /** Lock onto an entity (reticle and ring) or a block (reticle), then the
     *  primed pulse. */
    public static void lock(ServerPlayer owner, Entity entity, BlockPos block) {
        ServerLevel layer = Anim.lv(owner);
        // An entity that is not living falls through to the block branch; with both absent only
        // the primed pulse plays.
        if (entity instanceof LivingEntity le) {
            Circles.followModel(le, "reticle_gold", 1.8, 80, le.getBbHeight() + 0.6);
            Circles.ring(layer, KEY, le.position(), 2.6, 8);
        } else if (block != null) {
            Vec3 at = Vec3.atCenterOf(block);
            // The reticle faces back toward the player.
            reticleAt(layer, at, owner.position().subtract(at), 1.6, 60);
        }
        primed(owner);
    }

    /** Steady-aim pierce - a gold beam along the aim, a ring and a reticle on
     *  every enemy hit. */
    public static void pierce(ServerPlayer owner, List<LivingEntity> hits) {
        ServerLevel layer = Anim.lv(owner);
        // Beam starts 0.8 ahead of the eyes and 0.2 lower so it does not fill the player's own
        // view.
        Vec3 from = owner.getEyePosition().add(owner.getLookAngle().scale(0.8)).add(0, -0.2, 0);
        Vec3 end = owner.getEyePosition().add(owner.getLookAngle().scale(40));
        // With hits, the beam ends 6 past the centre of the last entry in the list instead of the
        // fixed 40-block reach.
        if (!hits.isEmpty()) end = center(hits.get(hits.size() - 1)).add(owner.getLookAngle().scale(6));
        beamBetween(layer, from, end, 0.9, 7);
        for (LivingEntity e : hits) {
            Circles.ring(layer, KEY, e.position(), 2.6, 8);
            reticleAt(layer, center(e), owner.position().subtract(center(e)), 2.2, 8);
        }
    }

    /** Hunter's quarry - a circle linking hunter and quarry, a gold reticle
     *  over the quarry and a ring following it. */
    public static void quarry(ServerPlayer owner, LivingEntity q, int ticks) {
        ServerLevel layer = Anim.lv(owner);
        Circles.onTarget(layer, KEY, owner.position(), q, 2.8, 14);
        Circles.followModel(q, "reticle_gold", 2.0, ticks, q.getBbHeight() + 0.9);
        // Ring radius follows the body width with a floor of 2.4, e.g. a 1.2-wide mob gets 3.12.
        Circles.follow(q, KEY, Math.max(2.4, q.getBbWidth() * 2.6), ticks, 0.06);
    }

    /** Roll - a silhouette facing the body's yaw, a ring and a leaf burst. */
    public static void roll(ServerPlayer owner) {
        ServerLevel layer = Anim.lv(owner);
        Anim.pop(layer, owner.position().add(0, 1.0, 0), "silhouette_ranger",
                Anim.yaw(-Math.toRadians(owner.yBodyRot)), 2.1, 2.1, 2.1, 6);
        Circles.ring(layer, KEY, owner.position(), 2.6, 7);
        leaves(layer, owner.position(), 6);
    }

    /** One arrow's impact, by crit kind. Plain stays small; poison gets venom
     *  ground, snare a following ring and thorn vines. */
    public static void impact(ServerLevel layer, LivingEntity victim, String kind) {
        switch (kind) {
            case "poison" -> {
                Circles.ground(layer, "venom", victim.position(), 3, 36);
                Circles.ring(layer, "venom", victim.position(), 2.6, 8);
            }
            case "snare" -> {
                Circles.follow(victim, KEY, Math.max(2.6, victim.getBbWidth() * 2.8), 60, 0.06);
                for (int i = 0; i < 4; i++) {
                    // Four vines a quarter turn apart, each shifted by up to 0.5 radians.
                    double a = i * Math.PI / 2 + RNG.nextDouble() * 0.5;
                    Vec3 base = victim.position().add(Math.cos(a) * 0.7, victim.getBbHeight() * 0.5, Math.sin(a) * 0.7);
                    Anim.pop(layer, base, "thorn_vine", Anim.yaw(a), 0.9, victim.getBbHeight() * 1.2, 0.9, 45);
                }
            }
            default -> {
                Circles.ring(layer, KEY, victim.position(), 2.2, 6);
                leaves(layer, center(victim), 3);
            }
        }
    }

    /** Arrow rain - a gold ground disc where the volley lands. */
    public static void rain(ServerLevel layer, Vec3 spot, double diameter, int ticks) {
        Circles.ground(layer, KEY, spot, diameter, ticks);
        Circles.ring(layer, KEY, spot, diameter * 0.5, 10);
    }

    /** A ricochet's path - a beam per leg, point to point. */
    public static void ricochet(ServerPlayer owner, List<Vec3> points) {
        ServerLevel layer = Anim.lv(owner);
        // Each leg starts where the previous one ended; the first starts just below the eyes. An
        // empty list draws nothing.
        Vec3 prev = owner.getEyePosition().add(0, -0.2, 0);
        for (Vec3 pt : points) {
            beamBetween(layer, prev, pt, 0.6, 7);
            // Ring is dropped 0.9 below each bounce point.
            Circles.ring(layer, KEY, pt.subtract(0, 0.9, 0), 2.0, 7);
            prev = pt;
        }
    }

    /** Headshot - a shrinking gold reticle on the head, a beam to it and a
     *  flash. */
    public static void headshot(ServerPlayer owner, LivingEntity t) {
        ServerLevel layer = Anim.lv(owner);
        Vec3 head = t.position().add(0, t.getBbHeight() * 0.9, 0);
        Vec3 toward = owner.getEyePosition().subtract(head);
        reticleAt(layer, head, toward, 3.0, 4);
        // A large short-lived reticle, then a smaller one two ticks later, reads as it shrinking.
        Tasks.after(2, s -> reticleAt(layer, head, toward, 1.3, 8));
        beamBetween(layer, owner.getEyePosition().add(owner.getLookAngle().scale(0.8)).add(0, -0.2, 0), head, 0.5, 6);
        Circles.ring(layer, KEY, t.position(), 2.4, 8);
        Tasks.flash(layer, head.x, head.y, head.z);
    }

    /** Trance - a wide ring plus the circle and trance states. */
    public static void trance(ServerPlayer owner, int ticks) {
        ServerLevel layer = Anim.lv(owner);
        Circles.ring(layer, KEY, owner.position(), 18.0, 14);
        // The circle state is capped at 80 ticks while the trance state runs the full duration.
        FxState.set(owner, "circle:" + KEY + ":4.5", Math.min(ticks, 80));
        FxState.set(owner, "trance", ticks);
    }

    /** Barrage - a cast circle and a ground circle for the whole barrage. */
    public static void barrage(ServerPlayer owner, int ticks) {
        ServerLevel layer = Anim.lv(owner);
        // Both circles outlast the barrage by 14 ticks.
        Circles.castCircle(owner, KEY, 4.4, ticks + 14);
        Circles.ground(layer, KEY, owner.position(), 4.0, ticks + 14);
    }

    /** Apex - form and circle states, a ring, a pillar and a flash. */
    public static void apex(ServerPlayer owner, int ticks) {
        ServerLevel layer = Anim.lv(owner);
        FxState.set(owner, "form:" + KEY, ticks);
        FxState.set(owner, "circle:" + KEY + ":22", ticks);
        Circles.ring(layer, KEY, owner.position(), 14.0, 12);
        Fx.pillar(layer, Palette.of(KEY), owner.position(), 7.0, 1.4, 14);
        Tasks.flash(layer, owner.getX(), owner.getY() + 1, owner.getZ());
    }

    /** Heaven's strike - the beam falls into the target. */
    public static void strike(ServerLevel layer, LivingEntity e) {
        Vec3 c = center(e);
        beamBetween(layer, c.add(0, 9, 0), c, 0.8, 4);
        Circles.ring(layer, KEY, e.position(), 2.6, 6);
        reticleAt(layer, e.position().add(0, 0.12, 0), new Vec3(0, 1, 0), 2.2, 5);
    }
}
