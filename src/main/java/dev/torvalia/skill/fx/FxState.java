package dev.torvalia.skill.fx;

import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Which skill-FX posture is active on a player, keyed by an arbitrary tag with an expiry tick.
 * Volatile: quitting or respawning wipes the slate, the server stopping clears everything, and
 * expired tags are swept every second.
 */
public final class FxState {
    /**
     * Player UUID to (tag to absolute server tick at which the tag stops counting as active).
     * Plain HashMap with no locking, so it is only touched from server-thread event and tick
     * callbacks.
     */
    private static final Map<UUID, Map<String, Long>> ACTIVE = new HashMap<>();

    private FxState() {}

    public static void init() {
        PlayerEvent.PLAYER_QUIT.register(p -> ACTIVE.remove(p.getUUID()));
        PlayerEvent.PLAYER_RESPAWN.register((p, end, reason) -> ACTIVE.remove(p.getUUID()));
        LifecycleEvent.SERVER_STOPPED.register(s -> ACTIVE.clear());
        TickEvent.SERVER_POST.register(FxState::prune);
    }

    /** Tags {@code p} with {@code tag} for {@code ticks} ticks. */
    public static void set(ServerPlayer p, String tag, int ticks) {
        // Expiry is stored as an absolute tick, so calling again with the same tag overwrites and
        // restarts the window rather than stacking. With tick 1000 and ticks 40, the tag expires
        // at 1040.
        ACTIVE.computeIfAbsent(p.getUUID(), k -> new HashMap<>())
                .put(tag, (long) p.level().getServer().getTickCount() + ticks);
    }

    /** Drops {@code tag} immediately. */
    public static void clear(ServerPlayer p, String tag) {
        Map<String, Long> m = ACTIVE.get(p.getUUID());
        if (m != null) {
            m.remove(tag);
        }
    }

    private static void prune(net.minecraft.server.MinecraftServer server) {
        long now = server.getTickCount();
        // Sweeps only once every 20 ticks. Tags can sit past expiry for up to 19 ticks, which is
        // why snapshot filters by time itself.
        if (now % 20 != 0) {
            return;
        }
        // Drops expired tags first, then removes any player whose map emptied, so ACTIVE never
        // keeps empty inner maps after a sweep.
        ACTIVE.values().removeIf(m -> {
            m.values().removeIf(until -> until <= now);
            return m.isEmpty();
        });
    }

    /**
     * Player uuid → sorted tags still active at {@code now}. TreeMap on the uuid so iteration is
     * deterministic regardless of hash-map layout.
     */
    public static java.util.Map<UUID, java.util.List<String>> snapshot(long now) {
        java.util.Map<UUID, java.util.List<String>> out = new java.util.TreeMap<>();
        for (var e : ACTIVE.entrySet()) {
            java.util.List<String> tags = new java.util.ArrayList<>();
            for (var t : e.getValue().entrySet()) {
                // Strictly greater: a tag whose expiry equals now is already inactive, matching
                // the sweep's "until <= now" test.
                if (t.getValue() > now) {
                    tags.add(t.getKey());
                }
            }
            if (!tags.isEmpty()) {
                // Null comparator means natural String order, so tag lists are alphabetical.
                tags.sort(null);
                out.put(e.getKey(), tags);
            }
        }
        return out;
    }
}
