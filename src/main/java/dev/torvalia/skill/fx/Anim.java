package dev.torvalia.skill.fx;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Timed prop animations shared by the skill effects. */
final class Anim {

    private Anim() {}

    static ServerLevel lv(Entity e) {
        // The cast assumes the entity is on the server side; a client-level entity would throw
        // ClassCastException.
        return (ServerLevel) e.level();
    }

    static Quaternionf yaw(double rad) {
        return new Quaternionf().rotationY((float) rad);
    }

    static final Vec3 UP = new Vec3(0, 1, 0);

    /** Horizontal heading from a direction vector (vertical component dropped). */
    static Vec3 flat(Vec3 v) {
        Vec3 f = new Vec3(v.x, 0, v.z);
        // A near-vertical or zero vector has no usable heading, so it falls back to +z instead of
        // normalizing a near-zero length.
        return f.lengthSqr() < 1.0E-4 ? new Vec3(0, 0, 1) : f.normalize();
    }

    // --- Motion builders ---

    /**
     * Pops at its place: grows to full size, holds, then flattens out and is removed.
     * Returns the live prop for extra choreography.
     */
    static Props.Prop pop(ServerLevel level, Vec3 at, String model, Quaternionf rot,
                          double sx, double sy, double sz, int hold) {
        // The 16 extra ticks of lifetime cover the 1-tick start, the 3-tick grow and the 6-tick
        // flatten with 7-tick removal after hold + 3.
        Props.Prop p = Props.sprite(level, at, model, hold + 16);
        p.pose(Vec3.ZERO, rot, sx * 0.2, sy * 0.2, sz * 0.2, 0);
        // The pose waits one tick so the 0.2-scale start pose is applied first and the grow
        // animates over 3 ticks.
        Tasks.after(1, s -> p.pose(Vec3.ZERO, rot, sx, sy, sz, 3));
        Tasks.after(hold + 3, s -> {
            p.pose(Vec3.ZERO, rot, sx * 1.1, sy * 0.02, sz * 1.1, 6);
            p.removeAfter(7);
        });
        return p;
    }

    static Props.Prop pop(ServerLevel level, Vec3 at, String model, Quaternionf rot, double size, int hold) {
        return pop(level, at, model, rot, size, size, size, hold);
    }

    /** A stretched beam between two points (width on x and z, length along the local y axis). */
    static void beam(ServerLevel level, String model, Vec3 from, Vec3 to, double width, int hold) {
        Vec3 d = to.subtract(from);
        double len = d.length();
        // Points closer than 0.1 are skipped, so a near-zero length never drives the facing from a
        // degenerate direction.
        if (len < 0.1) return;
        // The beam is centered on the midpoint and its y scale equals the distance, so a 4-block
        // gap gives a y scale of 4.
        pop(level, from.add(to).scale(0.5), model, Circles.face(d, 0), width, len, width, hold);
    }

    /** Travels along a (optionally arcing) course. On arrival the projectile swells and is removed; onHit runs then. */
    static void fly(ServerLevel level, String model, Vec3 from, Vec3 to, double size, double speed,
                    double arc, Quaternionf rot, Runnable onHit) {
        // Travel time is clamped to 3..16 ticks; 20 blocks at speed 0.5 would be 40 ticks but
        // flies in 16.
        int travel = (int) Math.max(3, Math.min(16, from.distanceTo(to) / speed));
        Props.Prop p = Props.sprite(level, from, model, travel + 14);
        p.pose(Vec3.ZERO, rot, size * 0.3, size * 0.3, size * 0.3, 0);
        Vec3 delta = to.subtract(from);
        if (arc > 0) {
            Tasks.after(1, s -> p.pose(delta.scale(0.5).add(0, arc, 0), rot, size, size, size, travel / 2));
            // The second leg uses travel - travel / 2 so odd counts still sum to travel; 7 splits
            // into 3 and 4.
            Tasks.after(1 + travel / 2, s -> p.pose(delta, rot, size, size, size, travel - travel / 2));
        } else {
            Tasks.after(1, s -> p.pose(delta, rot, size, size, size, travel));
        }
        Tasks.after(travel + 1, s -> {
            p.pose(delta, rot, size * 1.4, size * 1.4, size * 1.4, 2);
            p.removeAfter(3);
            // onHit runs on the arrival tick, at the same moment the swell starts, not after
            // removal.
            if (onHit != null) onHit.run();
        });
    }

    // --- Per-tick loop machinery ---

    interface Frame {
        void at(ServerPlayer p, ServerLevel level, int age);
    }

    interface Alive {
        boolean test(ServerPlayer p);
    }

    /** Runs every {@code every} ticks for up to {@code ticks} ticks; stops early if the player is gone. */
    static void during(ServerPlayer p, int ticks, int every, Frame frame, Runnable end) {
        during(p, ticks, every, o -> true, frame, end);
    }

    /**
     * Like {@link #during}, but also ends when {@code alive} turns false. The full duration stays
     * as a safety timeout.
     */
    static void during(ServerPlayer p, int ticks, int every, Alive alive,
                       Frame frame, Runnable end) {
        // Only the UUID is held, and the player is looked up again every tick, so a logout or
        // respawn is noticed instead of a stale entity being used.
        UUID id = p.getUUID();
        int[] age = {0};
        Tasks.run((server, now) -> {
            ServerPlayer o = Tasks.playerOf(server, id);
            // end runs exactly once, whether the loop times out, the player is missing or alive
            // turns false.
            if (o == null || age[0] >= ticks || !alive.test(o)) {
                if (end != null) end.run();
                return true;
            }
            // The frame fires on ages 0, every, 2*every and so on; every must be positive, or the
            // modulo throws.
            if (age[0] % every == 0) frame.at(o, lv(o), age[0]);
            age[0]++;
            return false;
        });
    }

    /** Shrinks a placed prop down and drops it — the common "ending" half of an effect. */
    static void fadeOut(Props.Prop p, Quaternionf rot) {
        p.pose(Vec3.ZERO, rot, 0.02, 0.02, 0.02, 4);
        p.removeAfter(5);
    }
}
