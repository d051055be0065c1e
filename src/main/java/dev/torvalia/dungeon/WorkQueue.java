package dev.torvalia.dungeon;

import dev.torvalia.Torvalia;
import dev.torvalia.compat.Compat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

/**
 * Chunked background construction: one queue of jobs run in order, each tick bounded by a block
 * budget and a few milliseconds of real time. Players waiting on a job are held in place with
 * effects and shown its progress until it finishes.
 */
public final class WorkQueue {

    /** Where a waiting player resolves once their destination is ready. */
    public enum Dest { BOTTOM, TOP, RIFT }

    /** One unit of preparation work, driven by small budgets and run to completion in order. */
    public abstract static class Job {
        public final String key;
        public final String label;
        /** Players held on this job, and where each one travels when it finishes. */
        public final Map<UUID, Dest> waiting = new LinkedHashMap<>();
        /** Extra things to run once the job finishes. */
        public final List<Runnable> onDone = new ArrayList<>();
        public int ageTicks;
        public boolean failed;

        protected Job(String key, String label) {
            this.key = key;
            this.label = label;
        }

        /** Perform up to whatever the budget allows; return true once finished. */
        public abstract boolean step(MinecraftServer server, Budget budget);

        /** 0..100. */
        public abstract int percent();

        /** Short phase name, used in logging. */
        public String status() { return ""; }

        /** Release anything held (e.g. chunk tickets) once finished or reset. */
        public void cleanup(MinecraftServer server) { }
    }

    /** Per-tick work budget shared by all steps of the current job. */
    public static final class Budget {
        private int blocks;
        private final long deadline;

        Budget(int blocks, long deadline) {
            this.blocks = blocks;
            this.deadline = deadline;
        }

        /**
         * Spent when either the block count runs out or the real-time deadline passes.
         */
        public boolean ok() { return blocks > 0 && System.nanoTime() < deadline; }

        public void use(int n) { blocks -= n; }
    }

    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();

    /** Players the queue is currently holding. */
    private static final Set<UUID> HOLDING = new HashSet<>();

    private WorkQueue() { }

    public static boolean isHolding(UUID id) {
        return HOLDING.contains(id);
    }

    public static Job find(String key) {
        for (Job j : QUEUE) if (j.key.equals(key)) return j;
        return null;
    }

    public static boolean isIdle() {
        return QUEUE.isEmpty();
    }

    public static int size() {
        return QUEUE.size();
    }

    public static void enqueue(Job job) {
        QUEUE.add(job);
    }

    public static void reset(MinecraftServer server) {
        for (Job j : QUEUE) {
            // Cleanup errors are ignored so one job cannot stop the rest from releasing their
            // chunks.
            try { j.cleanup(server); } catch (RuntimeException ignored) { }
        }
        QUEUE.clear();
        HOLDING.clear();
    }

    public static void tick(MinecraftServer server) {
        Job head = QUEUE.peek();
        if (head == null) return;
        head.ageTicks++;

        // At least 100 blocks and 2 ms per tick, whatever the config says.
        Budget budget = new Budget(Math.max(100, DungeonConfig.buildBlocksPerTick),
                System.nanoTime() + Math.max(2, DungeonConfig.buildMillisPerTick) * 1_000_000L);
        boolean done;
        try {
            long tickStart = System.nanoTime();
            String phaseBefore = head.status();
            done = head.step(server, budget);
            long tickMs = (System.nanoTime() - tickStart) / 1_000_000L;
            if (tickMs > 40L) {
                Torvalia.LOGGER.warn("Job {} spent {} ms in one tick (phase {} -> {})",
                        head.key, tickMs, phaseBefore, head.status());
            }
            // 20 × 1000 ticks at 20 ticks a second is about 16.7 minutes; an unfinished job is
            // then marked failed so held players are released.
            if (!done && head.ageTicks > 20 * 1000) { // ~17 min: give up, do not hold forever
                Torvalia.LOGGER.error("Job {} timed out", head.key);
                head.failed = true;
                done = true;
            }
        } catch (RuntimeException | StackOverflowError e) {
            Torvalia.LOGGER.error("Job {} failed", head.key, e);
            head.failed = true;
            done = true;
        }
        // Effects last 24 ticks and are refreshed every 8, so held players never lose them between
        // refreshes.
        if (server.getTickCount() % 8 == 0) hold(server);
        if (done) {
            // Removed before cleanup and callbacks, so a throwing callback cannot leave the job at
            // the head and run it again.
            QUEUE.poll();
            try { head.cleanup(server); } catch (RuntimeException e) {
                Torvalia.LOGGER.warn("Job cleanup failed", e);
            }
            finish(server, head);
        }
    }

    /** Keep every waiting player in their place; show progress for the job at the front of the line. */
    public static void hold(MinecraftServer server) {
        int index = 0;
        for (Job j : QUEUE) {
            // Only the head job is running, so only it shows a percentage; later jobs show a
            // queued message.
            Component msg = index == 0
                    ? Component.translatableWithFallback("torvalia.tower.building",
                    "%s takes shape... %s%%", j.label, j.percent())
                    : Component.translatableWithFallback("torvalia.tower.queued",
                    "Waiting for the Spire...");
            for (UUID id : j.waiting.keySet()) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                // Offline players stay in the waiting map and are held again once they rejoin.
                if (p == null) continue;
                HOLDING.add(id);
                p.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 24, 7, false, false));
                p.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 24, 4, false, false));
                p.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, 24, 0, false, false));
                Compat.overlay(p, msg.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            index++;
        }
    }

    private static void finish(MinecraftServer server, Job job) {
        for (var e : job.waiting.entrySet()) {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            // Holding is cleared even for offline players so a rejoin is not treated as held.
            HOLDING.remove(e.getKey());
            if (p == null) continue;
            p.removeEffect(MobEffects.SLOWNESS);
            p.removeEffect(MobEffects.RESISTANCE);
            p.removeEffect(MobEffects.SLOW_FALLING);
            if (job.failed) {
                p.sendSystemMessage(
                        Component.literal("[Torvalia] The floor could not be formed. Try again.")
                                .withStyle(ChatFormatting.RED));
                continue;
            }
            // Only floor jobs move players on; waiters on other jobs are just released where they
            // stand.
            if (job instanceof FloorJob fj) {
                DungeonManager.completeTravel(server, p, fj.floor, e.getValue());
            }
        }
        for (Runnable r : job.onDone) {
            try { r.run(); } catch (RuntimeException ex) {
                Torvalia.LOGGER.warn("Job completion callback failed", ex);
            }
        }
    }
}
