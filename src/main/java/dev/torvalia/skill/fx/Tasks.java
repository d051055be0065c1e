package dev.torvalia.skill.fx;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

/**
 * The server side of the skill choreography engine. A tiny tick-driven task list powers
 * everything over time. Tickers are server-global and self-terminating; they ride the server
 * post-tick event directly and are cleared when the server stops.
 */
public final class Tasks {

    /** A tick-driven task; return true to stop ticking. */
    public interface Ticker {
        boolean tick(MinecraftServer server, long now);
    }

    private static final List<Ticker> TICKERS = new ArrayList<>();

    private Tasks() {}

    public static void init() {
        TickEvent.SERVER_POST.register(Tasks::tick);
        // Clearing on stop keeps pending tasks from running against the next server started in the
        // same process.
        LifecycleEvent.SERVER_STOPPED.register(server -> TICKERS.clear());
    }

    private static void tick(MinecraftServer server) {
        if (TICKERS.isEmpty()) {
            return;
        }
        long now = server.getTickCount();
        // Iterates over a copy, so tickers can add or remove tasks while the loop runs; tasks
        // added now first tick next server tick.
        for (Ticker t : new ArrayList<>(TICKERS)) {
            boolean done;
            try {
                done = t.tick(server, now);
            } catch (RuntimeException e) {
                // Once a task throws, it is dropped and never retried.
                done = true; // a broken task must not take the tick loop down
            }
            if (done) {
                // This removes the first equal element; each lambda is its own instance, so that
                // is the same task.
                TICKERS.remove(t);
            }
        }
    }

    /** Registers a ticker for as long as it's needed. */
    public static void run(Ticker ticker) {
        TICKERS.add(ticker);
    }

    /** Runs {@code action} once, {@code ticks} game ticks from now. */
    public static void after(int ticks, Consumer<MinecraftServer> action) {
        long[] due = {-1L};
        run((server, now) -> {
            // The due tick is fixed on the first tick this runs, so it counts from the first tick
            // after registration. after(0) fires on that tick.
            if (due[0] < 0) {
                due[0] = now + ticks;
            }
            if (now < due[0]) {
                return false;
            }
            action.accept(server);
            return true;
        });
    }

    /** Fetches a player still online and alive by id, or {@code null}. */
    public static ServerPlayer playerOf(MinecraftServer server, UUID id) {
        ServerPlayer p = server.getPlayerList().getPlayer(id);
        // Dead players are treated the same as absent ones.
        return p != null && p.isAlive() ? p : null;
    }

    /** A sound at the player's position, heard by nearby players. */
    public static void sound(ServerPlayer player, ServerLevel level, SoundEvent sound, float pitch) {
        level.playSound(null, player.blockPosition(), sound, SoundSource.PLAYERS, 1f, pitch);
    }

    // ---- Shared visual primitives ----

    /** The server's current tick count, for phasing effects and staggering waves. */
    public static long now(ServerPlayer p) {
        return p.level().getServer().getTickCount();
    }

    /** A positional sound at a point, heard by all nearby players. */
    public static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /** A particle burst in a region. */
    public static void particles(ServerLevel level, ParticleOptions type, Vec3 at, int count, double spread, double speed) {
        // The vertical spread is 60% of the horizontal, so bursts come out flattened.
        level.sendParticles(type, at.x, at.y, at.z, count, spread, spread * 0.6, spread, speed);
    }

    public static void flash(ServerLevel level, double x, double y, double z) {
        level.sendParticles(ColorParticleOption.create(ParticleTypes.FLASH, 0xFFFFFFFF),
                x, y, z, 1, 0, 0, 0, 0);
    }

    /** A line of particles between two points (chains, tethers, beams). */
    public static void line(ServerLevel level, ParticleOptions type, Vec3 from, Vec3 to) {
        Vec3 step = to.subtract(from);
        // Two points per block, and at least 2 segments, so a zero-length line still sends 3
        // particles.
        int points = (int) Math.max(2, step.length() * 2);
        for (int i = 0; i <= points; i++) {
            Vec3 q = from.add(step.scale((double) i / points));
            level.sendParticles(type, q.x, q.y, q.z, 1, 0.02, 0.02, 0.02, 0);
        }
    }

}
