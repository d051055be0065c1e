package dev.torvalia.skill.fx;

import dev.torvalia.compat.Compat;

import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

/**
 * Server-side particle primitives for skill effects: single particles, shapes, and bounded
 * animations driven by {@link Tasks#run}.
 */
public final class Fx {

    private Fx() {
    }

    /** A dust particle of the given colour and size. */
    public static ParticleOptions dust(int rgb, float scale) {
        return Compat.dust(rgb, scale);
    }

    /** A dust particle that fades FROM {@code rgb} TO {@code rgb2}. */
    public static ParticleOptions fade(int rgb, int rgb2, float scale) {
        return Compat.fade(rgb, rgb2, scale);
    }

    /** One particle, still — for per-tick emitters (spiral / ribbon), not a radial burst. */
    public static void put(ServerLevel level, ParticleOptions type, Vec3 at) {
        // A count of 1 with zero spread and speed places one motionless particle exactly at the
        // point.
        level.sendParticles(type, at.x, at.y, at.z, 1, 0, 0, 0, 0);
    }

    /** One particle that FLIES (direction + speed) — the motion primitive. */
    public static void fly(ServerLevel level, ParticleOptions type, Vec3 at, Vec3 dir, double speed) {
        // A count of 0 is the vanilla convention where the offset is read as the motion direction
        // and the last argument as its speed.
        level.sendParticles(type, at.x, at.y, at.z, 0, dir.x, dir.y, dir.z, speed);
    }

    // ---- shapes --------------------------------------------------------------------------

    /** Evenly spaced particles around a horizontal ring. */
    public static void ring(ServerLevel level, ParticleOptions type, Vec3 c, double radius, int count) {
        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2 * i / count;
            put(level, type, c.add(Math.cos(a) * radius, 0, Math.sin(a) * radius));
        }
    }

    /** A ring of particles FLYING outward. */
    public static void ringOut(ServerLevel level, ParticleOptions type, Vec3 c, double radius, int count, double speed) {
        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2 * i / count;
            fly(level, type, c.add(Math.cos(a) * radius, 0, Math.sin(a) * radius),
                    new Vec3(Math.cos(a), 0.05, Math.sin(a)), speed);
        }
    }

    /** An expanding ring wave that also scatters particles outward as it grows. */
    public static void shockwave(ServerLevel level, Palette pal, Vec3 c, double maxRadius, int ticks) {
        // The full-radius ring is drawn at once, while the loop below grows its rings from the
        // centre.
        Circles.ring(level, pal.key(), c, maxRadius, ticks);
        int[] t = {0};
        Tasks.run((server, tick) -> {
            t[0]++;
            double r = maxRadius * t[0] / ticks;
            // The particle count grows with the radius and is capped at 90. For example, r = 3
            // gives 37, and the outward ring gets 12.
            int n = (int) Math.min(90, 10 + r * 9);
            ring(level, fade(pal.rgb1(), pal.rgb2(), 1.4f), c.add(0, 0.15, 0), r, n);
            ringOut(level, pal.main(), c.add(0, 0.2, 0), r, Math.max(6, n / 3), 0.06);
            return t[0] >= ticks;
        });
    }

    /** A burst of particles flying outward in random directions. */
    public static void sphere(ServerLevel level, ParticleOptions type, Vec3 c, int count, double speed) {
        RandomSource r = level.getRandom();
        for (int i = 0; i < count; i++) {
            Vec3 d = new Vec3(r.nextGaussian(), r.nextGaussian(), r.nextGaussian());
            // Near-zero vectors are skipped, because normalizing them is unstable. Such skips can
            // yield fewer than count particles.
            if (d.lengthSqr() < 1.0E-4) continue;
            fly(level, type, c, d.normalize(), speed * (0.5 + r.nextDouble()));
        }
    }

    /** A two-strand spiral rising from the ground. */
    public static void spiral(ServerLevel level, ParticleOptions type, Vec3 base,
                              double radius, double height, double turns, int ticks) {
        int[] t = {0};
        Tasks.run((server, tick) -> {
            for (int sub = 0; sub < 3; sub++) {
                // This samples three points per tick along 0 to 1, so the strands look dense. For
                // ticks = 10, u moves 1/30 per step.
                double u = (t[0] * 3 + sub) / (double) (ticks * 3);
                double a = u * turns * Math.PI * 2;
                put(level, type, base.add(Math.cos(a) * radius, u * height, Math.sin(a) * radius));
                put(level, type, base.add(Math.cos(a + Math.PI) * radius, u * height, Math.sin(a + Math.PI) * radius));
            }
            t[0]++;
            return t[0] >= ticks;
        });
    }

    /** A column of particles rising from the ground. */
    public static void pillar(ServerLevel level, Palette pal, Vec3 base, double height, double radius, int ticks) {
        int[] t = {0};
        Tasks.run((server, tick) -> {
            t[0]++;
            // The column rises over the first half of the run and then holds at full height.
            // Math.max guards ticks below 2.
            double top = height * Math.min(1.0, t[0] / (double) Math.max(1, ticks / 2));
            for (double y = 0; y <= top; y += 0.7) {
                // The radius tapers to 40% at the top.
                double r = radius * (1.0 - y / height * 0.6); // tapered spire
                double a = level.getRandom().nextDouble() * Math.PI * 2;
                put(level, pal.main(), base.add(Math.cos(a) * r, y, Math.sin(a) * r));
            }
            put(level, fade(pal.rgb1(), pal.rgb2(), 1.6f), base.add(0, top, 0));
            return t[0] >= ticks;
        });
    }

    /** Strands circling and climbing a column, wrapping back to the bottom. */
    public static void swirl(ServerLevel level, ParticleOptions type, Vec3 c,
                             double radius, double height, long tick, int strands) {
        for (int s = 0; s < strands; s++) {
            double a = tick * 0.35 + Math.PI * 2 * s / strands;
            // This height wraps back to 0 once it passes the full column height, which gives the
            // looping climb.
            double y = (tick * 0.11 + s * (height / strands)) % height;
            put(level, type, c.add(Math.cos(a) * radius, y, Math.sin(a) * radius));
        }
    }

    // ---- rich effects --------------------------------------------------------------------

    /** A bounded column swirl that follows {@code player} for {@code ticks} ticks, or until they leave. */
    public static void orbit(ServerPlayer player, Palette pal, int ticks) {
        UUID id = player.getUUID();
        int[] t = {0};
        Tasks.run((server, tick) -> {
            ServerPlayer live = Tasks.playerOf(server, id);
            // The effect stops as soon as the player is offline.
            if (live == null) return true;
            ServerLevel level = live.level();
            Vec3 c = live.position();
            swirl(level, pal.main(), c, 0.9, 2.0, t[0], 3);
            swirl(level, Fx.dust(pal.rgb1(), 0.8f), c, 0.7, 2.0, t[0] + 5, 2);
            // Occasional accent spark near the player.
            if (t[0] % 3 == 0) {
                put(level, pal.accent(), c.add(0, 1.0 + (level.getRandom().nextDouble() - 0.5), 0));
            }
            t[0]++;
            return t[0] >= ticks;
        });
    }

    /** A particle lightning ARC from a to b: jitter only at segment joints, plus dense sampling. */
    public static void arc(ServerLevel level, ParticleOptions type, Vec3 a, Vec3 b, double jitter) {
        Vec3 d = b.subtract(a);
        // There is one segment roughly every 0.7 blocks, with at least 2. The end joint is not
        // jittered, so the arc always reaches b.
        int segs = (int) Math.max(2, d.length() / 0.7);
        Vec3 prev = a;
        for (int s = 1; s <= segs; s++) {
            Vec3 t = a.add(d.scale(s / (double) segs));
            if (s < segs) {
                t = t.add((level.getRandom().nextDouble() - 0.5) * jitter,
                          (level.getRandom().nextDouble() - 0.5) * jitter,
                          (level.getRandom().nextDouble() - 0.5) * jitter);
            }
            Vec3 seg = t.subtract(prev);
            int n = (int) Math.max(2, seg.length() * 3);
            for (int i = 0; i <= n; i++) {
                put(level, type, prev.add(seg.scale(i / (double) n)));
            }
            prev = t;
        }
    }

    /** A straight particle beam. */
    public static void beam(ServerLevel level, ParticleOptions type, Vec3 a, Vec3 b, double step) {
        Vec3 d = b.subtract(a);
        int n = (int) Math.max(2, d.length() / step);
        for (int i = 0; i <= n; i++) {
            put(level, type, a.add(d.scale(i / (double) n)));
        }
    }

    /** A double helix of fading dust along a path, plus an accent spark at the end point. */
    public static void trail(ServerLevel level, Palette pal, Vec3 from, Vec3 to, long tick) {
        Vec3 d = to.subtract(from);
        // A zero-length path returns early, because normalizing it would divide by zero.
        if (d.lengthSqr() < 1.0E-6) return;
        Vec3 ax = d.normalize();
        Vec3 perp = ax.cross(new Vec3(0, 1, 0));
        // On a vertical path the cross product with up is near zero, so a fixed horizontal axis is
        // used instead.
        perp = perp.lengthSqr() < 1.0E-4 ? new Vec3(1, 0, 0) : perp.normalize();
        Vec3 up = ax.cross(perp).normalize();
        // The path gets two samples per block, plus both endpoints.
        int steps = Math.max(1, (int) Math.ceil(d.length() * 2.0));
        for (int i = 0; i <= steps; i++) {
            double P = i / (double) steps;
            Vec3 p = from.add(d.scale(P));
            double ang = (tick + P) * 1.1;
            for (int k = 0; k < 2; k++) {
                double a = ang + Math.PI * k;
                Vec3 r = perp.scale(Math.cos(a) * 0.28).add(up.scale(Math.sin(a) * 0.28));
                put(level, fade(pal.rgb1(), pal.rgb2(), 0.9f), p.add(r));
            }
            level.sendParticles(pal.main(), p.x, p.y, p.z, 1, 0.05, 0.05, 0.05, 0.005);
        }
        if (tick % 2 == 0) put(level, pal.accent(), to);
        level.sendParticles(pal.alt(), to.x, to.y, to.z, 2, 0.1, 0.1, 0.1, 0.01);
    }

    /** An impact burst: an outward particle shell, a dust halo, a shockwave, a flash and a sound. */
    public static void impact(ServerLevel level, Palette pal, Vec3 at, double scale) {
        sphere(level, pal.main(), at, (int) (14 + scale * 8), 0.25 + scale * 0.08);
        sphere(level, pal.accent(), at, (int) (4 + scale * 3), 0.20);
        ringOut(level, fade(pal.rgb1(), pal.rgb2(), 1.2f), at.add(0, 0.2, 0),
                0.4, 14, 0.18 + scale * 0.04);
        shockwave(level, pal, at, scale * 1.6, 5);
        Tasks.flash(level, at.x, at.y, at.z);
        // Volume grows with scale and is capped at 1.5.
        Tasks.sound(level, at, pal.hit(), (float) Math.min(1.5, 0.6 + scale * 0.15), 1.0f);
    }

}
