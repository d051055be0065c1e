/*
 * Spawns spell visuals by creating props with Props.sprite, posing them with an offset, rotation
 * and scale, and scheduling later poses and removal through Tasks.after or a per-call Tasks.run
 * counter. Most one-shot props start small, grow one tick later, then shrink or flatten and are
 * removed once their hold delay passes. Larger spells combine smaller helpers (rodStrike uses
 * bolt, column and shockAt) with ground marks and rings from Circles and named states set through
 * FxState.set. Continuous effects keep their prop in a caller-owned one-element array through ride
 * and stop. One shared Random supplies angles and sizes, and MARKED throttles curse marks per
 * entity.
 */
package dev.torvalia.skill.fx;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Spell visual effects, built from the custom models in {@link Props}.
 */
public final class SpellFx {

    private SpellFx() {}

    /**
     * One shared instance feeds every random angle, offset and scale in this class.
     */
    private static final Random R = new Random();

    // ---------------------------------------------------------------------
    // Continuous-effect plumbing
    // ---------------------------------------------------------------------

    /** moves one prop to b on each call, creating it at a on first use */
    public static void ride(Props.Prop[] h, ServerLevel lv, String m,
                            Vec3 a, Vec3 b, long tick,
                            double sx, double sy, double sz, boolean faceDir) {
        // The caller owns h as a one-element holder, and the prop is created only while the slot
        // is empty, so repeated calls reuse one prop until stop clears it.
        if (h[0] == null) h[0] = Props.sprite(lv, a, m, 90);
        Vec3 d = b.subtract(a);
        // Facing follows a→b only when faceDir is set and the squared length exceeds 1e-6, a
        // length over 0.001. Otherwise a fixed tilted axis spins at 0.9 per tick, so a zero-length
        // segment is never used as a direction.
        Quaternionf rot = faceDir && d.lengthSqr() > 1e-6
                ? Circles.face(d, tick * 0.6) : Circles.face(new Vec3(0.3, 1, 0.2), tick * 0.9);
        // The offset is b relative to the prop's origin(), so the prop is placed at b although it
        // was created at the first call's a.
        h[0].pose(b.subtract(h[0].origin()), rot, sx, sy, sz, 1);
    }

    public static void stop(Props.Prop[] h) {
        // Nulling the slot lets the next ride create a fresh prop, and stop on an empty slot does
        // nothing.
        if (h[0] != null) { h[0].remove(); h[0] = null; }
    }

    private static Vec3 mid(LivingEntity e) {
        // This is the aim point at 55% of bounding-box height, for example 0.99 above the feet for
        // a 1.8-tall entity.
        return e.position().add(0, e.getBbHeight() * 0.55, 0);
    }

    // ---------------------------------------------------------------------
    // Dust: a few tumbling puffs
    // ---------------------------------------------------------------------

    public static void dust(ServerLevel lv, Vec3 at, double size, int n) {
        for (int i = 0; i < n; i++) {
            double ang = R.nextDouble() * Math.PI * 2;
            // Each puff lands within 0.6 × size of at and 0.3 above it, so size 2.0 allows a
            // radius up to 1.2.
            double rad = R.nextDouble() * size * 0.6;
            Vec3 p = at.add(Math.cos(ang) * rad, 0.3, Math.sin(ang) * rad);
            Props.Prop d = Props.sprite(lv, p, "dust_puff", 30);
            Quaternionf tumble = new Quaternionf().rotationXYZ(
                    (float) R.nextDouble() * 3, (float) R.nextDouble() * 3,
                    (float) R.nextDouble() * 3);
            d.pose(Vec3.ZERO, tumble, 0.2, 0.2, 0.2, 0);
            // The peak scale up lies between 0.35 and 0.65 of size, so size 2.4 gives 0.84 to
            // 1.56, with height 0.8 × up in the growth pose.
            double up = size * (0.35 + R.nextDouble() * 0.3);
            Tasks.after(1, t -> d.pose(new Vec3(0, up * 0.4, 0), tumble, up, up * 0.8, up, 6));
            // The puff rises to 0.9 × up while shrinking to a tenth. As in most props here,
            // removeAfter is one more than the final pose's last argument.
            Tasks.after(8, t -> {
                d.pose(new Vec3(0, up * 0.9, 0), tumble, up * 0.1, up * 0.1, up * 0.1, 10);
                d.removeAfter(11);
            });
        }
    }

    // ---------------------------------------------------------------------
    // Lightning
    // ---------------------------------------------------------------------

    /** ground mark plus a ring at a struck spot */
    public static void shockAt(ServerLevel lv, String faction, Vec3 at, double r) {
        Circles.ground(lv, faction, at, r, 12);
        // The ring sits inside the mark at 0.6 × r, so r = 3.0 gives a 1.8 ring.
        Circles.ring(lv, faction, at, r * 0.6, 6);
    }

    public static void bolt(ServerLevel lv, Vec3 a, Vec3 b, double w, int ticks) {
        Anim.beam(lv, "bolt", a, b, w, ticks);
    }

    /** a vertical bolt pillar standing on foot */
    public static void column(ServerLevel lv, Vec3 foot, double h, double w, int ticks) {
        // Anim.pop receives the pillar's centre, h/2 above foot, with a random yaw of 0–3 radians,
        // and w for both x and z scale.
        Anim.pop(lv, foot.add(0, h * 0.5, 0), "bolt", Anim.yaw(R.nextDouble() * 3), w, h, w, ticks);
    }

    public static void cloud(ServerLevel lv, Vec3 at, double r, int hold) {
        // The lifetime argument of hold + 30 stays above the hold + 15 at which removal is
        // scheduled.
        Props.Prop c = Props.sprite(lv, at, "storm_cloud", hold + 30);
        Quaternionf flat = Circles.face(new Vec3(0, 1, 0), 0);
        c.pose(Vec3.ZERO, flat, r * 0.2, r * 0.2, r * 0.2, 0);
        Tasks.after(1, t -> c.pose(Vec3.ZERO, Circles.face(new Vec3(0, 1, 0), 0.5), r, r, r, 14));
        Tasks.after(hold, t -> {
            // After the hold, the cloud lifts 1.5, widens to 1.1 × r and flattens to 0.02 × r.
            c.pose(new Vec3(0, 1.5, 0), Circles.face(new Vec3(0, 1, 0), 1), r * 1.1, r * 0.02, r * 1.1, 14);
            c.removeAfter(15);
        });
    }

    /** two stacked bolts between the endpoints, with marks at both ends */
    public static void dash(ServerLevel lv, Vec3 from, Vec3 to, double w) {
        Vec3 a = from.add(0, 1.0, 0), b = to.add(0, 1.0, 0);
        bolt(lv, a, b, w, 6);
        // The thinner second bolt starts 0.3 higher and ends 0.3 lower, so the two bolts cross at
        // their midpoint instead of overlapping.
        Tasks.after(1, t -> bolt(lv, a.add(0, 0.3, 0), b.add(0, -0.3, 0), w * 0.7, 5));
        Circles.ground(lv, "lightning", from, 3.0, 10);
        // The landing point gets the larger mark (3.4 against 3.0) plus a ring.
        Circles.ground(lv, "lightning", to, 3.4, 12);
        Circles.ring(lv, "lightning", to, 3.0, 6);
    }

    public static void overcharge(ServerPlayer p, int ticks) {
        Circles.follow(p, "lightning", 3.2, 50, 0.06);
        Circles.ring(Anim.lv(p), "lightning", p.position(), 3.0, 8);
        FxState.set(p, "overcharge", ticks);
    }

    public static void rod(ServerLevel lv, Vec3 at, int ticks) {
        // The 22-radius mark lasts the same ticks as the rod's hold.
        Circles.ground(lv, "lightning", at, 22.0, ticks);
        Props.Prop rod = Props.sprite(lv, at, "lightning_rod", ticks + 30);
        Quaternionf up = Anim.yaw(0);
        rod.pose(Vec3.ZERO, up, 0.2, 0.2, 0.2, 0);
        // The rod grows from 0.2 to 2.8 while lifting 1.4, and at ticks it shrinks back in place
        // before removal.
        Tasks.after(1, t -> rod.pose(new Vec3(0, 1.4, 0), up, 2.8, 2.8, 2.8, 8));
        Tasks.after(ticks, t -> {
            rod.pose(new Vec3(0, 1.4, 0), up, 0.2, 0.2, 0.2, 8);
            rod.removeAfter(9);
        });
    }

    /** arc from the top of the rod to the target, plus a pillar and mark on it */
    public static void rodStrike(ServerLevel lv, Vec3 spot, LivingEntity t) {
        // The arc leaves 3.2 above spot and ends at the target's mid point.
        bolt(lv, spot.add(0, 3.2, 0), mid(t), 1.0, 5);
        column(lv, t.position(), 9.0, 1.6, 5);
        shockAt(lv, "lightning", t.position(), 3.0);
    }

    public static void stormStart(ServerPlayer p, Vec3 c, double r, int ticks) {
        ServerLevel lv = Anim.lv(p);
        // The cloud hangs 9 above the centre at 1.4 × r and holds for the same ticks as the ground
        // mark.
        cloud(lv, c.add(0, 9, 0), r * 1.4, ticks);
        Circles.ground(lv, "lightning", c, r, ticks);
        Circles.ring(lv, "lightning", c, r * 0.6, 12);
    }

    // ---------------------------------------------------------------------
    // Wind
    // ---------------------------------------------------------------------

    public static void gust(ServerPlayer p) {
        ServerLevel lv = Anim.lv(p);
        Vec3 f = Anim.flat(p.getLookAngle());
        double yaw = Math.atan2(-f.x, -f.z); // face must match the travel direction
        for (int i = 0; i < 3; i++) {
            // Three cones sit 2.0, 4.5 and 7.0 ahead and 0.9 up, with scales 4.0, 6.2 and 8.4
            // popping at delays 0, 2 and 4, so the gust sweeps outward.
            Vec3 at = p.position().add(f.scale(2.0 + i * 2.5)).add(0, 0.9, 0);
            // Because at and s are per-iteration locals, each delayed lambda captures its own
            // values.
            double s = 4.0 + i * 2.2;
            Tasks.after(i * 2, t -> Anim.pop(lv, at, "gust_cone",
                    Circles.face(new Vec3(0, 1, 0), yaw), s, 5));
        }
        Circles.ring(lv, "wind", p.position(), 5.0, 8);
    }

    public static void funnel(ServerLevel lv, Vec3 at, double s, double h, int ticks) {
        Props.Prop t = Props.sprite(lv, at, "tornado", ticks + 30);
        Quaternionf turn = Anim.yaw(0);
        t.pose(Vec3.ZERO, turn, s * 0.2, h * 0.2, s * 0.2, 0);
        Tasks.after(1, k -> t.pose(Vec3.ZERO, Anim.yaw(2.0), s, h, s, 8));
        // A one-element array lets the Tasks.run lambda count its calls. It returns false to
        // continue and true once age reaches ticks, after scheduling removal.
        int[] age = {0};
        Tasks.run((sv, j) -> {
            if (age[0] >= ticks) {
                // On the last call, the funnel widens to 1.3 × s and collapses to 0.1 × h.
                t.pose(Vec3.ZERO, Anim.yaw(age[0] * 0.5), s * 1.3, h * 0.1, s * 1.3, 8);
                t.removeAfter(9);
                return true;
            }
            // Every fourth call re-poses with yaw age × 0.5, so age 4 turns to 2.0 and age 8 to
            // 4.0. Age 0 is skipped.
            if (age[0] > 0 && age[0] % 4 == 0)
                t.pose(Vec3.ZERO, Anim.yaw(age[0] * 0.5), s, h, s, 4);
            age[0]++;
            return false;
        });
    }

    public static void cyclone(ServerPlayer p) {
        ServerLevel lv = Anim.lv(p);
        // The cast uses a short, wide funnel, 7 across and 5 tall, for 14, with mark and ring at
        // radius 8.
        funnel(lv, p.position(), 7.0, 5.0, 14);
        Circles.ground(lv, "wind", p.position(), 8.0, 16);
        Circles.ring(lv, "wind", p.position(), 8.0, 10);
    }

    public static void airDash(ServerPlayer p, Vec3 f) {
        ServerLevel lv = Anim.lv(p);
        // This uses the same yaw as gust, so f = (0, 0, 1) gives atan2(-0, -1) = π.
        double yaw = Math.atan2(-f.x, -f.z);
        Circles.ring(lv, "wind", p.position(), 3.0, 7);
        for (int i = 0; i < 4; i++) {
            // Four cones trail behind at 0.5, 1.9, 3.3 and 4.7, one per delay from 0 to 3.
            Vec3 at = p.position().add(f.scale(-0.5 - i * 1.4)).add(0, 0.8, 0);
            Tasks.after(i, t -> Anim.pop(lv, at, "gust_cone",
                    Circles.face(new Vec3(0, 1, 0), yaw), 2.6, 4));
        }
    }

    public static void updraft(ServerLevel lv, LivingEntity t) {
        funnel(lv, t.position(), 2.6, 4.0, 14);
        Circles.ring(lv, "wind", t.position(), 3.0, 8);
    }

    public static void bladeHit(ServerLevel lv, Vec3 from, Vec3 look) {
        Vec3 f = Anim.flat(look);
        // The slash faces the flattened look with spin 0.4 at scale 3.2.
        Anim.pop(lv, from, "slash", Circles.face(f, 0.4), 3.2, 3);
    }

    public static void barrier(ServerPlayer p, int ticks) {
        ServerLevel lv = Anim.lv(p);
        Circles.ground(lv, "wind", p.position(), 6.0, 20);
        Circles.ring(lv, "wind", p.position(), 5.0, 8);
        // The state lasts ticks, while the ground mark is fixed at 20.
        FxState.set(p, "wind_barrier", ticks);
    }

    public static void tornado(ServerLevel lv, Vec3 pos, int ticks) {
        Circles.ground(lv, "wind", pos, 12.0, ticks);
        // The mark and the funnel share the same ticks.
        funnel(lv, pos, 10.0, 9.0, ticks);
    }

    public static void flight(ServerPlayer p, int ticks) {
        FxState.set(p, "wind_wings", ticks);
        Circles.ring(Anim.lv(p), "wind", p.position(), 4.0, 8);
        Circles.ground(Anim.lv(p), "wind", p.position(), 4.0, 16);
    }

    // ---------------------------------------------------------------------
    // Earth: spikes, cracks, boulders
    // ---------------------------------------------------------------------

    public static void spike(ServerLevel lv, Vec3 foot, double scale, int hold) {
        Props.Prop s = Props.sprite(lv, foot, "stone_spike", hold + 24);
        Quaternionf rot = Anim.yaw(R.nextDouble() * 6);
        // burst UP fast, settle, then sink back into the ground
        s.pose(new Vec3(0, -scale * 0.6, 0), rot, scale * 0.8, scale * 0.1, scale * 0.8, 0);
        // It rises to 0.55 × scale above foot at 1.6 × scale tall, and the sink at hold + 3
        // returns it to the starting pose.
        Tasks.after(1, k -> s.pose(new Vec3(0, scale * 0.55, 0), rot, scale, scale * 1.6, scale, 3));
        Tasks.after(hold + 3, t -> {
            s.pose(new Vec3(0, -scale * 0.6, 0), rot, scale * 0.8, scale * 0.1, scale * 0.8, 8);
            s.removeAfter(9);
        });
    }

    public static void cracks(ServerLevel lv, Vec3 at, double r, int ticks) {
        // The crack is raised 0.1 above at and spun randomly by 0–6 radians about the vertical
        // axis.
        Props.Prop k = Props.sprite(lv, at.add(0, 0.1, 0), "crack", ticks + 20);
        Quaternionf rot = Circles.face(new Vec3(0, 1, 0), R.nextDouble() * 6);
        k.pose(Vec3.ZERO, rot, r * 0.3, r * 0.3, r * 0.3, 0);
        Tasks.after(1, t -> k.pose(Vec3.ZERO, rot, r, r, r, 6));
        Tasks.after(ticks, t -> {
            // At ticks, the crack spreads to 1.05 × r and flattens to 0.02 × r.
            k.pose(Vec3.ZERO, rot, r * 1.05, r * 0.02, r * 1.05, 10);
            k.removeAfter(11);
        });
    }

    /** one spike, plus cracks on every third index */
    public static void spikeAt(ServerLevel lv, Vec3 foot, int k) {
        // k % 3 cycles the scale through 1.6, 1.9 and 2.2. Cracks appear at k = 0, 3, 6, and so
        // on. For negative k the Java remainder is negative, so the scale drops below 1.6.
        spike(lv, foot, 1.6 + (k % 3) * 0.3, 10);
        if (k % 3 == 0) cracks(lv, foot, 3.0, 12);
    }

    public static void armor(ServerPlayer p, int ticks, double r) {
        FxState.set(p, "stone_armor", ticks);
        Circles.follow(p, "earth", r, 50, 0.06);
        Circles.ring(Anim.lv(p), "earth", p.position(), r * 0.7, 8);
        // Three dust puffs of size 2.4 are added at the player's feet.
        dust(Anim.lv(p), p.position(), 2.4, 3);
    }

    public static void bedrockRing(ServerPlayer p) {
        ServerLevel lv = Anim.lv(p);
        for (int i = 0; i < 6; i++) {
            // Six spikes sit at multiples of 60°, 2.6 from the player, each delayed one more than
            // the last, so the ring builds around the circle.
            double a = Math.PI * i / 3.0;
            Vec3 at = p.position().add(Math.cos(a) * 2.6, 0, Math.sin(a) * 2.6);
            Tasks.after(i, t -> spike(lv, at, 2.0, 24));
        }
    }

    public static void quakeBurst(ServerLevel lv, Vec3 at, double r) {
        // The cracks spread at twice r, the ring at r, and the dust uses 0.6 × r.
        cracks(lv, at, r * 2, 18);
        Circles.ring(lv, "earth", at, r, 8);
        dust(lv, at, r * 0.6, 4);
    }

    /** rolling ring, random spikes and one dust puff */
    public static void quakePulse(ServerLevel lv, Vec3 at, double r) {
        Circles.ring(lv, "earth", at, r, 8);
        randomSpikes(lv, at, r * 0.9, 4);
        // A single puff is offset up to ±r/2 on x and z.
        dust(lv, at.add((R.nextDouble() - .5) * r, 0, (R.nextDouble() - .5) * r), 3.0, 1);
    }

    public static void randomSpikes(ServerLevel lv, Vec3 center, double r, int n) {
        for (int i = 0; i < n; i++) {
            double a = R.nextDouble() * Math.PI * 2;
            // The square root of the uniform draw spreads spikes evenly by area over the disc
            // instead of bunching them at the centre. Scales range from 1.6 to 2.6.
            double d = Math.sqrt(R.nextDouble()) * r;
            spike(lv, center.add(Math.cos(a) * d, 0, Math.sin(a) * d),
                    1.6 + R.nextDouble(), 6);
        }
    }

    public static void wall(ServerLevel lv, Vec3 at, Vec3 side) {
        Circles.ground(lv, "earth", at, 7.0, 24);
        // The puffs sit 2.4 × side each way, so the length of side sets their spacing.
        dust(lv, at.add(side.scale(2.4)), 2.0, 2);
        dust(lv, at.add(side.scale(-2.4)), 2.0, 2);
    }

    public static void roll(ServerLevel lv, Vec3 at, double s, int ticks) {
        // The boulder centre is raised 0.4 × s and tilted randomly on x and y only.
        Anim.pop(lv, at.add(0, s * 0.4, 0), "boulder",
                new Quaternionf().rotationXYZ((float) R.nextDouble() * 3, (float) R.nextDouble() * 3, 0), s, ticks);
    }

    // ---------------------------------------------------------------------
    // Dark
    // ---------------------------------------------------------------------

    /**
     * Server tick of the last curse mark per entity; a new mark is skipped
     * while the previous one is still showing.
     */
    private static final Map<UUID, Long> MARKED = new HashMap<>();

    public static void curse(LivingEntity target, int ticks) {
        // The server tick counter gives every entity the same clock.
        long now = target.level().getServer().getTickCount();
        Long last = MARKED.get(target.getUUID());
        // A mark is skipped until ticks − 20 have passed. With ticks = 100 and last = 1000, now =
        // 1070 is skipped (70 < 80) and now = 1080 marks again. With ticks ≤ 20, no call is
        // skipped.
        if (last != null && now - last < ticks - 20) return; // still marked
        MARKED.put(target.getUUID(), now);
        // Past 300 entries, entries older than the current call's ticks are pruned.
        if (MARKED.size() > 300) MARKED.values().removeIf(t -> now - t > ticks);
        // The mark follows the target 0.8 above its bounding-box top, at size 1.6.
        Circles.followModel(target, "curse_mark", 1.6, ticks, target.getBbHeight() + 0.8);
    }

    public static void tendrils(ServerLevel lv, LivingEntity t) {
        for (int i = 0; i < 3; i++) {
            // Three tendrils sit 120° apart, the set turned by a random 0–1 radian, 0.6 out and
            // 0.9 up.
            double a = Math.PI * 2 * i / 3.0 + R.nextDouble();
            Vec3 base = t.position().add(Math.cos(a) * 0.6, 0.9, Math.sin(a) * 0.6);
            Anim.pop(lv, base, "tendril", Anim.yaw(a), 0.9, 2.2, 0.9, 14);
        }
        Circles.ground(lv, "dark", t.position(), 2.8, 14);
    }

    public static void thread(ServerLevel lv, Vec3 a, Vec3 b, double w, int ticks) {
        Anim.beam(lv, "tendril", a, b, w, ticks);
    }

    public static void voidPulse(ServerPlayer p, double r) {
        ServerLevel lv = Anim.lv(p);
        // The ground mark is at twice r and the ring at r.
        Circles.ground(lv, "dark", p.position(), r * 2, 16);
        Circles.ring(lv, "dark", p.position(), r, 10);
    }

    public static void blackHole(ServerLevel lv, Vec3 at, int ticks) {
        // The mark sits 1.2 below the sphere's centre.
        Circles.ground(lv, "dark", at.subtract(0, 1.2, 0), 24.0, ticks);
        Props.Prop sphere = Props.sprite(lv, at, "void_sphere", ticks + 30);
        Props.Prop disc = Props.sprite(lv, at, "eclipse_disc", ticks + 30);
        sphere.pose(Vec3.ZERO, Anim.yaw(0), 0.5, 0.5, 0.5, 0);
        disc.pose(Vec3.ZERO, Circles.face(new Vec3(0, 1, 0), 0), 1, 1, 1, 0);
        Tasks.after(1, t -> {
            // The sphere grows from 0.5 to 4.5 and the tilted disc from 1 to 18.
            sphere.pose(Vec3.ZERO, Anim.yaw(1), 4.5, 4.5, 4.5, 16);
            disc.pose(Vec3.ZERO, Circles.face(new Vec3(0.1, 1, 0), 1), 18, 18, 18, 16);
        });
        int[] age = {0};
        // This follows the funnel pattern, re-posing every fourth call and shrinking and removing
        // both props when age reaches ticks.
        Tasks.run((sv, j) -> {
            if (age[0] >= ticks) {
                sphere.pose(Vec3.ZERO, Anim.yaw(age[0] * 0.4), 0.3, 0.3, 0.3, 4);
                disc.pose(Vec3.ZERO, Circles.face(new Vec3(0.1, 1, 0), age[0] * 0.4), 1, 1, 1, 4);
                sphere.removeAfter(6); disc.removeAfter(6);
                return true;
            }
            if (age[0] > 0 && age[0] % 4 == 0) {
                // The pulse stays between 4.1 and 4.9. At age 4, sin(1.2) ≈ 0.93 gives about 4.87.
                double pulse = 4.5 + Math.sin(age[0] * 0.3) * 0.4; // breathes
                sphere.pose(Vec3.ZERO, Anim.yaw(age[0] * 0.4), pulse, pulse, pulse, 4);
                disc.pose(Vec3.ZERO, Circles.face(new Vec3(0.1, 1, 0), age[0] * 0.5), 18, 18, 18, 4);
            }
            age[0]++;
            return false;
        });
    }

    public static void collapse(ServerLevel lv, Vec3 at) {
        // The ring sits 1 below at with radius 9, and the flash uses the same point.
        Circles.ring(lv, "dark", at.subtract(0, 1, 0), 9.0, 8);
        Tasks.flash(lv, at.x, at.y, at.z);
    }

    // ---------------------------------------------------------------------
    // Ultimates
    // ---------------------------------------------------------------------

    public static void eclipse(ServerPlayer p, int ticks) {
        ServerLevel lv = Anim.lv(p);
        Vec3 c = p.position();
        // The mark and ring use fixed durations of 60 and 14, independent of ticks.
        Circles.ground(lv, "dark", c, 26.0, 60);
        Circles.ring(lv, "dark", c, 14.0, 14);
        // The disc hangs 14 above the position captured at cast time.
        Props.Prop disc = Props.sprite(lv, c.add(0, 14, 0), "eclipse_disc", ticks + 30);
        disc.pose(Vec3.ZERO, Circles.face(new Vec3(0, 1, 0), 0), 2, 2, 2, 0);
        Tasks.after(1, t -> disc.pose(Vec3.ZERO, Circles.face(new Vec3(0, 1, 0), 0.6), 34, 34, 34, 20));
        int[] age = {0};
        Tasks.run((sv, j) -> {
            if (age[0] >= ticks) {
                disc.pose(Vec3.ZERO, Circles.face(new Vec3(0, 1, 0), age[0] * 0.05), 3, 3, 3, 14);
                disc.removeAfter(15);
                return true;
            }
            // Every 20th call re-poses at scale 34 with spin age × 0.05, so age 20 gives 1.0 and
            // age 40 gives 2.0.
            if (age[0] > 0 && age[0] % 20 == 0)
                disc.pose(Vec3.ZERO, Circles.face(new Vec3(0, 1, 0), age[0] * 0.05), 34, 34, 34, 20);
            age[0]++;
            return false;
        });
        FxState.set(p, "eclipse", ticks);
    }
}
