package dev.torvalia.skill.fx;

import dev.torvalia.data.Element;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Textured circle props ("circle_" / "ring_" models per key), rolled onto any surface via a
 * quaternion and animated by timed poses.
 */
public final class Circles {

    private Circles() {}

    private static final int STEP = 4; // ticks between spin steps

    /** Rotation mapping the default lying plate onto a surface of the given normal.
     *  {@code spin} turns the plate about its own surface normal (radians). */
    public static Quaternionf face(Vec3 normal, double spin) {
        // A zero normal falls back to straight up so normalize never divides by zero.
        Vec3 n = normal.lengthSqr() < 1.0E-6 ? new Vec3(0, 1, 0) : normal.normalize();
        Quaternionf q = new Quaternionf().rotationTo(0, 1, 0,
                (float) n.x, (float) n.y, (float) n.z);
        // The spin is applied after the tilt, so it turns the plate about its own normal rather
        // than the world y axis.
        return q.rotateY((float) spin);
    }

    /**
     * Revolving rune circle: springs to full size, turns steadily, then swells with a fast final
     * turn before shrinking away. Returns the prop so other parts of the effect can be timed against it.
     */
    public static Props.Prop circle(ServerLevel level, String key, Vec3 center, Vec3 normal,
                                    double size, int life) {
        // Twelve ticks past life cover the final 2-tick shrink and 3-tick removal.
        Props.Prop p = Props.sprite(level, center, "circle_" + key, life + 12);
        double[] spin = {0};
        int[] t = {0};
        p.pose(Vec3.ZERO, face(normal, 0), size * 0.15, size * 0.15, size * 0.15, 0);
        // Each branch poses only on its own ticks; the pose's last argument is the interpolation
        // length, so a STEP-tick pose lasts until the next spin step.
        Tasks.run((server, now) -> {
            if (t[0] == 1) {          // grow to full size, start turning
                spin[0] += 0.8;
                p.pose(Vec3.ZERO, face(normal, spin[0]), size, size, size, 6);
            } else if (t[0] > 6 && t[0] < life - 5 && t[0] % STEP == 0) {
                spin[0] += 0.35;      // steady revolve
                p.pose(Vec3.ZERO, face(normal, spin[0]), size, size, size, STEP);
            } else if (t[0] == life - 5) {
                spin[0] += 1.2;       // final whoosh
                p.pose(Vec3.ZERO, face(normal, spin[0]), size * 1.25, size * 1.25, size * 1.25, 5);
            }
            if (++t[0] >= life) {
                p.pose(Vec3.ZERO, face(normal, spin[0]), 0.02, 0.02, 0.02, 2);
                p.removeAfter(3);
                return true;
            }
            return false;
        });
        return p;
    }

    /** The magic circle under the feet. */
    public static void ground(ServerLevel level, Element element, Vec3 center, double size, int life) {
        ground(level, Palette.of(element).key(), center, size, life);
    }

    /** Ground circle for a non-elemental class (pass the class key: "warrior", "ranger", …). */
    public static void ground(ServerLevel level, String key, Vec3 center, double size, int life) {
        // The 0.06 lift keeps the plate slightly above the ground so it does not sit flush with
        // the floor.
        circle(level, key, center.add(0, 0.06, 0), new Vec3(0, 1, 0), size, life);
    }

    /** The "you're casting" conjuration: a runic circle facing the look direction in front of the eyes.
     *  Returns that point so impacts can reuse it. */
    public static Vec3 castCircle(ServerPlayer p, Element element, double size, int life) {
        return castCircle(p, Palette.of(element).key(), size, life);
    }

    public static Vec3 castCircle(ServerPlayer p, String key, double size, int life) {
        Vec3 look = p.getLookAngle();
        // Just off the eye: close, and below the crosshair so it never covers the target.
        Vec3 center = p.getEyePosition().add(look.scale(2.3)).add(0, -0.2, 0);
        circle(p.level(), key, center, look, size, life);
        return center;
    }

    /** A seal placed just in front of the target, on the caster's side. */
    public static void onTarget(ServerLevel level, Element element, Vec3 caster,
                                LivingEntity target, double size, int life) {
        onTarget(level, Palette.of(element).key(), caster, target, size, life);
    }

    public static void onTarget(ServerLevel level, String key, Vec3 caster,
                                LivingEntity target, double size, int life) {
        // The seal sits at 55% of the target's height and half its width plus 0.8 out toward the
        // caster, horizontally only.
        Vec3 mid = target.position().add(0, target.getBbHeight() * 0.55, 0);
        Vec3 toCaster = caster.subtract(mid);
        Vec3 flat = new Vec3(toCaster.x, 0, toCaster.z);
        // A caster directly above or below the target gives no horizontal direction, so +z is
        // used.
        flat = flat.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.normalize();
        double dist = target.getBbWidth() * 0.5 + 0.8;
        // The size grows with tall targets: a 2-block mob gets at least 3.0.
        circle(level, key, mid.add(flat.scale(dist)), flat, Math.max(size, target.getBbHeight() * 1.5), life);
    }

    /** A circle attached to a moving entity: follows its position with the given lift and
     *  spins continuously — when the entity dies or is removed it shrinks away. */
    public static Props.Prop follow(Entity entity, String key, double size, int life, double lift) {
        return followModel(entity, "circle_" + key, size, life, lift);
    }

    /** Same, under an explicit model. */
    public static Props.Prop followModel(Entity entity, String modelName, double size, int life, double lift) {
        ServerLevel level = (ServerLevel) entity.level();
        Props.Prop p = Props.sprite(level, entity.position().add(0, lift, 0), modelName, life + 12);
        Quaternionf flat = face(new Vec3(0, 1, 0), 0);
        p.pose(Vec3.ZERO, flat, size * 0.15, size * 0.15, size * 0.15, 0);
        double[] spin = {0};
        int[] t = {0};
        Tasks.run((server, now) -> {
            // Checked before the tick limit, so a dead entity ends the circle at once instead of
            // leaving it in place.
            boolean gone = !entity.isAlive() || entity.isRemoved();
            if (gone || t[0] >= life) {
                p.pose(Vec3.ZERO, face(new Vec3(0, 1, 0), spin[0]), 0.02, 0.02, 0.02, 2);
                p.removeAfter(3);
                return true;
            }
            if (t[0] % STEP == 0) {
                spin[0] += 0.35;
                // pin repositions the prop as well as posing it, which is how it keeps up with the
                // moving entity every STEP ticks.
                p.pin(entity.position().add(0, lift, 0),
                        face(new Vec3(0, 1, 0), spin[0]), size, size, size, STEP);
            }
            t[0]++;
            return false;
        });
        return p;
    }

    /** Expanding ground ring — the shared boundary language for area effects. */
    public static void ring(ServerLevel level, String key, Vec3 center, double maxRadius, int ticks) {
        Props.Prop p = Props.sprite(level, center.add(0, 0.12, 0), "ring_" + key, ticks + 8);
        Quaternionf flat = face(new Vec3(0, 1, 0), 0);
        p.pose(Vec3.ZERO, flat, 0.4, 0.4, 0.4, 0);
        // Scaled to 2.1 times the radius so the model, taken as unit diameter, reaches slightly
        // past the area edge.
        Tasks.after(1, server -> p.pose(Vec3.ZERO, flat,
                maxRadius * 2.1, maxRadius * 2.1, maxRadius * 2.1, ticks));
        Tasks.after(ticks + 1, server -> {
            p.pose(Vec3.ZERO, flat, maxRadius * 2.3, maxRadius * 2.3, maxRadius * 2.3, 2);
            p.removeAfter(3);
        });
    }
}
