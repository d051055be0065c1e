package dev.torvalia.skill.fx;

import java.util.List;
import java.util.Random;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The Summoner tree's look: soul magic. Spirits glide to their targets in a drifting wisp arc;
 * tethers of soul energy bridge the caster to the dead; binds and ghosts manifest as model props
 * that follow their souls.
 */
public final class SummonerFx {

    private static final Random RNG = new Random();
    private static final String KEY = "summoner";
    /** Most entities an effect draws tethers, wisps or shackles for. */
    private static final int MAX_ECHOES = 8;

    private SummonerFx() {}

    private static Quaternionf along(Vec3 dir) {
        // The heading is taken in the horizontal plane only, with z negated before atan2, so any
        // vertical part of dir is ignored.
        return Anim.yaw(Math.atan2(-dir.z, dir.x));
    }

    private static Vec3 chest(LivingEntity e) {
        // Aims at 60% of the bounding-box height, so beams and wisps meet the body rather than the
        // feet.
        return e.position().add(0, e.getBbHeight() * 0.6, 0);
    }

    /**
     * A single drifting wisp from point to point, curving through a random arc; {@code onHit}
     * runs when it arrives.
     */
    public static void wisp(ServerLevel level, Vec3 from, Vec3 to, double size, Runnable onHit) {
        // The arc height falls between 0.5 and 1.7, so no two wisps curve alike.
        double arc = 0.5 + RNG.nextDouble() * 1.2;
        Anim.fly(level, "soul_wisp", from, to, size, 1.4, arc, along(to.subtract(from)), onHit);
    }

    /** Staggered wave of wisps, spirits answering a summoner's call across the field. */
    public static void stream(ServerLevel level, Vec3 from, Vec3 to, int n, double size, Runnable onLast) {
        for (int i = 0; i < n; i++) {
            // Only the final wisp carries onLast, so the callback fires once, when the last spirit
            // lands; with n <= 0 no wisp spawns and onLast never runs.
            final boolean last = (i == n - 1);
            // Wisps launch two ticks apart, so n = 4 spans ticks 0, 2, 4 and 6.
            Tasks.after(i * 2, s -> {
                // The vertical jitter is biased upward, from -0.24 to +0.56 blocks, while x and z
                // spread evenly over ±0.4.
                Vec3 a = from.add((RNG.nextDouble() - 0.5) * 0.8, (RNG.nextDouble() - 0.3) * 0.8, (RNG.nextDouble() - 0.5) * 0.8);
                wisp(level, a, to, size, last ? onLast : null);
            });
        }
    }

    /** Spirits rising out of the ground around a point and mounting into the sky. */
    public static void rise(ServerLevel level, Vec3 at, int n, double height) {
        for (int i = 0; i < n; i++) {
            double a = RNG.nextDouble() * Math.PI * 2;
            Vec3 from = at.add(Math.cos(a) * 0.6, 0.1, Math.sin(a) * 0.6);
            // The end point pushes 0.3 further out along the same angle and climbs 70% to 120% of
            // height, so spirits flare outward as they rise.
            Vec3 to = from.add(Math.cos(a) * 0.3, height * (0.7 + RNG.nextDouble() * 0.5), Math.sin(a) * 0.3);
            final Vec3 f = from;
            final Vec3 t = to;
            // Each spirit starts one tick after the previous one, and arc 0 makes the flight a
            // straight line.
            Tasks.after(i, s -> Anim.fly(level, "soul_wisp", f, t, 0.9, 0.5, 0, new org.joml.Quaternionf().rotationZ((float) (Math.PI / 2)), null));
        }
    }

    /** A column of light rising from the ground, an arriving presence. */
    public static void pillar(ServerLevel level, Vec3 base, double width, double height, int hold) {
        // The prop is centred half its height above base, so its bottom rests on the ground.
        Anim.pop(level, base.add(0, height * 0.5, 0), "soul_beam", Anim.yaw(RNG.nextDouble() * 3), width, height, width, hold);
    }

    /** A ghost materialising: grows, drifts upward while stretching, then is removed. */
    public static void ghost(ServerLevel level, Vec3 at, double size) {
        // The sprite lives 40 ticks, which outlasts the 10 + 19 ticks of posing, so removeAfter
        // ends it first.
        Props.Prop p = Props.sprite(level, at.add(0, size * 0.5, 0), "soul_ghost", 20 * 2);
        Quaternionf rot = Anim.yaw(RNG.nextDouble() * 6);
        // Starts at 30% size with no interpolation, then grows over 8 ticks from the next tick.
        p.pose(Vec3.ZERO, rot, size * 0.3, size * 0.3, size * 0.3, 0);
        Tasks.after(1, s -> p.pose(new Vec3(0, size * 0.3, 0), rot, size, size, size, 8));
        Tasks.after(10, s -> {
            // Stretches tall and thin while drifting up over 18 ticks, and is removed a tick after
            // that pose finishes.
            p.pose(new Vec3(0, size * 1.6, 0), rot, size * 0.5, size * 1.2, size * 0.5, 18);
            p.removeAfter(19);
        });
    }

    /** A pale tether between two points, brief and taut, for pulls, links, and the bind. */
    public static void thread(ServerLevel level, Vec3 from, Vec3 to, double width, int hold) {
        Anim.beam(level, "soul_beam", from, to, width, hold);
    }

    // ===================== Cast-side =====================

    /** Charge and cast: an easy, quiet gather (no ring on a spammed ability). */
    public static void cast(ServerPlayer p, boolean quiet) {
        ServerLevel level = Anim.lv(p);
        // A quiet cast uses a smaller, shorter ground mark and skips the cast circle below.
        Circles.ground(level, KEY, p.position(), quiet ? 2.4 : 3.0, quiet ? 12 : 14);
        if (!quiet) {
            Circles.castCircle(p, KEY, 2.4, 14);
        }
        Tasks.sound(level, p.position(), Palette.of(KEY).cast(), quiet ? 0.4f : 0.7f, 1.3f);
    }

    /** An echo manifests. */
    public static void summoned(ServerLevel level, Vec3 at) {
        Circles.ground(level, KEY, at, 3.2, 22);
        Circles.ring(level, KEY, at, 2.4, 8);
        pillar(level, at, 1.4, 4.0, 10);
        ghost(level, at, 2.0);
        rise(level, at, 5, 3.0);
    }

    /** An echo is released (its soul departs). */
    public static void released(ServerLevel level, Vec3 at) {
        Circles.ground(level, KEY, at, 2.4, 14);
        ghost(level, at, 1.8);
        rise(level, at, 6, 3.5);
    }

    /** An echo is recalled, souls drawn back to the caster. */
    public static void recalled(ServerLevel level, Vec3 from, ServerPlayer p) {
        stream(level, from.add(0, 0.8, 0), chest(p), 3, 0.9, null);
        Circles.ground(level, KEY, from, 1.8, 8);
    }

    /** Spirit Ward: wisps orbit the caster for the given duration. */
    public static void spiritWard(ServerPlayer p, int ticks) {
        ServerLevel level = Anim.lv(p);
        Circles.follow(p, KEY, 3.4, 50, 0.06);
        Props.Prop[] wisps = new Props.Prop[3];
        for (int i = 0; i < wisps.length; i++) {
            // The sprites live 20 ticks longer than the ward, which leaves room for the fade-out.
            wisps[i] = Props.sprite(level, p.position().add(0, 1.0, 0), "soul_wisp", ticks + 20);
            wisps[i].pose(Vec3.ZERO, Anim.yaw(0), 0.2, 0.2, 0.2, 0);
        }
        Anim.during(p, ticks, 2, (o, lv, age) -> {
            for (int j = 0; j < wisps.length; j++) {
                // Three wisps are spaced 120 degrees apart and advance 0.16 radians per age step.
                double a = age * 0.16 + j * Math.PI * 2 / wisps.length;
                Vec3 pos = o.position().add(Math.cos(a) * 1.2, 1.0 + Math.sin(age * 0.07 + j) * 0.35, Math.sin(a) * 1.2);
                // The facing is turned a quarter turn off the radius, so each wisp points along
                // its orbit.
                wisps[j].pin(pos, Anim.yaw(-a - Math.PI / 2 + Math.PI), 1.1, 1.1, 1.1, 2);
            }
        }, () -> {
            for (Props.Prop w : wisps) {
                Anim.fadeOut(w, Anim.yaw(0));
            }
        });
    }

    /** Eye of the Dead, a bolt of spectral sight from the caster to the echo. */
    public static void eye(ServerPlayer p, LivingEntity echo) {
        ServerLevel level = Anim.lv(p);
        // Starts 0.8 blocks along the look direction and 0.2 below the eyes, just in front of the
        // face.
        Vec3 from = p.getEyePosition().add(p.getLookAngle().scale(0.8)).add(0, -0.2, 0);
        Vec3 to = echo.position().add(0, echo.getBbHeight() + 0.4, 0);
        Vec3 d = to.subtract(from);
        // The yaw here comes from atan2(x, z), unlike along(), which uses atan2(-z, x).
        Anim.fly(level, "soul_eye", from, to, 1.3, 1.6, 0.6, Anim.yaw(Math.atan2(d.x, d.z)), () -> {
            Circles.ground(level, KEY, echo.position(), 2.4, 14);
            rise(level, echo.position(), 4, 2.5);
        });
        stream(level, from, to, 4, 0.8, null);
    }

    /** Soul Drain: ghosts stream from the target into the caster. */
    public static void drain(ServerPlayer p, LivingEntity target) {
        ServerLevel level = Anim.lv(p);
        Circles.onTarget(level, KEY, p.position(), target, 2.8, 16);
        Vec3 from = chest(target);
        stream(level, from, chest(p), 8, 1.0, () -> Circles.ring(level, KEY, p.position(), 2.0, 6));
    }

    /** Rally: wisps lift off an echo as it leaves its position. */
    public static void rallyFrom(ServerLevel level, LivingEntity echo) {
        Circles.ground(level, KEY, echo.position(), 2.0, 10);
        stream(level, chest(echo), echo.position().add(0, 2.5, 0), 3, 0.8, null);
    }

    public static void rallyTo(ServerPlayer p, LivingEntity echo) {
        ServerLevel level = Anim.lv(p);
        Circles.ground(level, KEY, echo.position(), 2.4, 12);
        pillar(level, echo.position(), 1.0, 3.0, 6);
        thread(level, chest(p), chest(echo), 0.5, 8);
    }

    /** The banner goes up: call-to-arms wave. */
    public static void rallyWave(ServerPlayer p) {
        ServerLevel level = Anim.lv(p);
        Circles.ground(level, KEY, p.position(), 5.0, 16);
        Circles.ring(level, KEY, p.position(), 14.0, 12);
    }

    /** Focused Command: threads gather on the mark. */
    public static void command(ServerPlayer p, LivingEntity mark, java.util.List<? extends LivingEntity> echoes, int ticks) {
        ServerLevel level = Anim.lv(p);
        Circles.onTarget(level, KEY, p.position(), mark, 2.8, 14);
        Circles.followModel(mark, "reticle_soul", 2.4, ticks, 0.15);
        int n = 0;
        for (LivingEntity e : echoes) {
            // Draws for at most MAX_ECHOES entities, and any beyond that get no visuals.
            if (n++ >= MAX_ECHOES) {
                break;
            }
            thread(level, chest(e), chest(mark), 0.5, 8);
            wisp(level, chest(e), chest(mark), 1.0, null);
        }
    }

    /** Empower With Soul: pillar and aura on the chosen echo. */
    public static void empower(LivingEntity echo, int ticks) {
        ServerLevel level = Anim.lv(echo);
        Circles.follow(echo, KEY, Math.max(2.4, echo.getBbWidth() * 2.4), ticks, 0.06);
        pillar(level, echo.position(), 1.0, 3.0, 8);
        rise(level, echo.position(), 4, 2.5);
    }

    /** Soul Link: tethers from the caster to each linked echo. */
    public static void link(ServerPlayer p, java.util.List<? extends LivingEntity> echoes, int ticks) {
        ServerLevel level = Anim.lv(p);
        Circles.follow(p, KEY, 3.0, ticks, 0.06);
        Circles.ring(level, KEY, p.position(), 4.0, 8);
        // Redraws every 8 ticks with 10-tick tethers, so each pulse overlaps the next and the line
        // stays unbroken.
        Anim.during(p, ticks, 8, (o, lv, age) -> {
            int n = 0;
            for (LivingEntity e : echoes) {
                if (n++ >= MAX_ECHOES) {
                    break;
                }
                // The list is read on every pulse, so echoes that died or were removed since the
                // call are skipped.
                if (e.isAlive() && !e.isRemoved()) {
                    thread(lv, chest(o), chest(e), 0.35, 10);
                }
            }
        }, null);
    }

    /** Echo Sacrifice: the dying echo streams its energy into you. */
    public static void sacrifice(ServerPlayer p, LivingEntity echo) {
        ServerLevel level = Anim.lv(p);
        Circles.ground(level, KEY, echo.position(), 3.0, 16);
        ghost(level, echo.position(), 2.2);
        stream(level, chest(echo), chest(p), 12, 1.1, () -> {
            Circles.ring(level, KEY, p.position(), 3.0, 8);
            pillar(level, p.position(), 1.4, 3.5, 8);
        });
    }

    /** Soul Swap: you and the echo exchange places. */
    public static void swap(ServerLevel level, Vec3 mine, Vec3 theirs) {
        Circles.ground(level, KEY, mine, 3.0, 14);
        Circles.ground(level, KEY, theirs, 3.0, 14);
        Anim.fly(level, "soul_ghost", mine.add(0, 1.0, 0), theirs.add(0, 1.0, 0), 1.8, 1.6, 0.8, Anim.yaw(0), null);
        Anim.fly(level, "soul_ghost", theirs.add(0, 1.0, 0), mine.add(0, 1.0, 0), 1.8, 1.6, 0.8, Anim.yaw(0), null);
        stream(level, mine.add(0, 1.0, 0), theirs.add(0, 1.0, 0), 5, 0.9, null);
    }

    /** Chain of Souls: maintained shackles on bound foes, beams to the keystone. */
    public static void chains(ServerPlayer p, LivingEntity mark, java.util.List<LivingEntity> bound, int ticks) {
        ServerLevel level = Anim.lv(p);
        Anim.beam(level, "soul_chain", chest(p), chest(mark), 0.7, 12);
        int n = 0;
        for (LivingEntity e : bound) {
            if (n++ >= MAX_ECHOES) {
                break;
            }
            Circles.follow(e, KEY, Math.max(2.2, e.getBbWidth() * 2.4), ticks, 0.06);
            Circles.followModel(e, "soul_shackle", Math.max(1.4, e.getBbHeight() * 1.05), ticks, 0.0);
            // The mark already has the beam from the caster, so it gets no beam to itself.
            if (e != mark) {
                Anim.beam(level, "soul_chain", chest(mark), chest(e), 0.5, 10);
            }
        }
    }

    /** Legion: a sweeping arrival of the army at your feet. */
    public static void legion(ServerPlayer p) {
        ServerLevel level = Anim.lv(p);
        Vec3 at = p.position();
        Circles.ground(level, KEY, at, 14.0, 50);
        Circles.ring(level, KEY, at, 9.0, 12);
        for (int i = 0; i < 8; i++) {
            // Eight pillars at 45-degree steps on a 5-block circle rise one tick apart.
            double a = i * Math.PI / 4;
            Vec3 base = at.add(Math.cos(a) * 5.0, 0, Math.sin(a) * 5.0);
            Tasks.after(i, s -> {
                pillar(level, base, 1.4, 5.0, 14);
                ghost(level, base, 2.0);
            });
        }
    }

    /** Storm Call: a widening whirlwind of wisps about the caster, fading out afterwards. */
    public static void stormStart(ServerPlayer p) {
        ServerLevel level = Anim.lv(p);
        Circles.ground(level, KEY, p.position(), 7.0, 30);
        Circles.ring(level, KEY, p.position(), 8.0, 10);
        Props.Prop[] wisps = new Props.Prop[6];
        for (int i = 0; i < wisps.length; i++) {
            wisps[i] = Props.sprite(level, p.position().add(0, 1.0, 0), "soul_wisp", 30 * 2);
            wisps[i].pose(Vec3.ZERO, Anim.yaw(0), 0.2, 0.2, 0.2, 0);
        }
        Anim.during(p, 30, 2, (o, lv, age) -> {
            for (int j = 0; j < wisps.length; j++) {
                double a = age * 0.30 + j * Math.PI * 2 / wisps.length;
                // The orbit radius grows 0.05 per age step, widening the whirlwind as it runs.
                double r = 1.5 + age * 0.05;
                // j % 3 places the wisps on three height tiers 0.5 apart, and all of them climb
                // over time.
                Vec3 pos = o.position().add(Math.cos(a) * r, 0.8 + (j % 3) * 0.5 + age * 0.04, Math.sin(a) * r);
                wisps[j].pin(pos, Anim.yaw(-a - Math.PI / 2 + Math.PI), 1.4, 1.4, 1.4, 2);
            }
        }, () -> {
            for (Props.Prop w : wisps) {
                Anim.fadeOut(w, Anim.yaw(0));
            }
        });
    }

    /** Storm bolt from an echo to a struck foe (one of the random strikes). */
    public static void stormBolt(ServerLevel level, LivingEntity echo, LivingEntity target) {
        Circles.ground(level, KEY, echo.position(), 2.4, 10);
        thread(level, echo.getEyePosition(), chest(target), 0.9, 6);
        Circles.ground(level, KEY, target.position(), 3.0, 10);
        ghost(level, target.position(), 1.8);
    }

    /** Ascension: an echo becomes a lord, with aura, halo, pillar and rising spirits. */
    public static void ascension(LivingEntity echo, int ticks) {
        ServerLevel level = Anim.lv(echo);
        Circles.follow(echo, KEY, Math.max(2.8, echo.getBbWidth() * 2.8), ticks, 0.06);
        Circles.followModel(echo, "halo_summoner", 1.8, ticks, echo.getBbHeight() + 0.5);
        pillar(level, echo.position(), 1.6, 4.5, 14);
        Circles.ring(level, KEY, echo.position(), 3.5, 8);
        rise(level, echo.position(), 6, 3.5);
    }

    /** Lord's Domain cast: the dome raised around the caster, slowly turning until it ends. */
    public static void domain(ServerPlayer p, int ticks) {
        ServerLevel level = Anim.lv(p);
        Vec3 at = p.position();
        FxState.set(p, "form:" + KEY, ticks);
        Circles.ground(level, KEY, at, 42.0, ticks);
        Circles.ring(level, KEY, at, 22.0, 16);
        Fx.pillar(level, Palette.of(KEY), at, 8.0, 1.6, 16);
        Tasks.flash(level, p.getX(), p.getY() + 1.0, p.getZ());
        pillar(level, at, 2.4, 10.0, 24);
        Props.Prop dome = Props.sprite(level, at.add(0, 0.2, 0), "soul_cage", ticks + 30);
        dome.pose(Vec3.ZERO, Anim.yaw(0), 2.0, 2.0, 2.0, 0);
        // The dome is posed one tick after spawning so it grows from 2 to 41 over 16 ticks.
        Tasks.after(1, s -> dome.pose(Vec3.ZERO, Anim.yaw(1), 41.0, 41.0, 41.0, 16));
        // A one-element array so the lambda can count ticks it has run.
        final int[] tick = {0};
        Tasks.run((server, now) -> {
            // At the end the dome swells to 50 over 6 ticks and is removed a tick later.
            if (tick[0] >= ticks) {
                dome.pose(Vec3.ZERO, Anim.yaw(1 + (tick[0] / 20.0) * 0.5), 50.0, 50.0, 50.0, 6);
                dome.removeAfter(7);
                return true;
            }
            // Every 20 ticks the yaw advances 0.5 and eases over the whole interval, so the dome
            // turns smoothly.
            if (tick[0] > 0 && tick[0] % 20 == 0) {
                dome.pose(Vec3.ZERO, Anim.yaw(1 + (tick[0] / 20.0) * 0.5), 41.0, 41.0, 41.0, 20);
            }
            if (tick[0] > 0 && tick[0] % 50 == 0) {
                Circles.ring(level, KEY, at, 22.0, 14);
            }
            tick[0]++;
            return false;
        });
    }

    /** Lord's Domain on an echo: aura, halo, pillar and rising spirits. */
    public static void domainEcho(LivingEntity echo, int ticks) {
        Circles.follow(echo, KEY, Math.max(3.0, echo.getBbWidth() * 3.0), ticks, 0.06);
        Circles.followModel(echo, "halo_summoner", 2.0, ticks, echo.getBbHeight() + 0.5);
        pillar(Anim.lv(echo), echo.position(), 1.6, 5.0, 14);
        rise(Anim.lv(echo), echo.position(), 6, 3.5);
    }

    public static void spark(ServerLevel level, Vec3 at) {
        Tasks.particles(level, ParticleTypes.SOUL_FIRE_FLAME, at, 6, 0.3, 0.05);
    }
}
