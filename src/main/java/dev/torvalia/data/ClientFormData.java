package dev.torvalia.data;

import dev.torvalia.network.FormSyncPayload;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Client copy of who wears which shapeshift no local prediction. {@link #of} maps a
 * tag like {@code form:torvalia:cat} back to the key the renderer looks up.
 */
public final class ClientFormData {
    /** Built on the packet thread, read by the render thread. */
    private static volatile Map<UUID, Set<String>> tags = Map.of();

    /** When each tag first arrived, per player, so a {@code bar:} can run client-only. */
    private static final Map<UUID, Map<String, Long>> SEEN = new HashMap<>();

    private ClientFormData() {}

    public static void update(FormSyncPayload payload) {
        Map<UUID, Set<String>> next = new HashMap<>();
        // Pairs the two lists by index; a surplus in the longer list is dropped rather than
        // throwing.
        for (int i = 0; i < payload.players().size() && i < payload.elements().size(); i++) {
            next.computeIfAbsent(payload.players().get(i), ignored -> new HashSet<>())
                    .add(payload.elements().get(i));
        }
        long now = System.currentTimeMillis();
        Map<UUID, Map<String, Long>> seen = new HashMap<>();
        for (Map.Entry<UUID, Set<String>> e : next.entrySet()) {
            // A tag already seen keeps its first arrival time, so a bar keeps draining across
            // repeated syncs instead of restarting.
            Map<String, Long> old = SEEN.getOrDefault(e.getKey(), Map.of());
            Map<String, Long> fresh = new HashMap<>();
            for (String tag : e.getValue()) {
                fresh.put(tag, old.getOrDefault(tag, now));
            }
            seen.put(e.getKey(), fresh);
        }
        // Players and tags absent from this sync are forgotten, so a tag sent again later starts
        // fresh.
        SEEN.clear();
        SEEN.putAll(seen);
        // Published last, as a new map, so the render thread never sees a half-built set.
        tags = next;
    }

    /** A duration bar over the wearer: the filled fraction drains to empty. */
    public record Bar(String name, float fraction) {}

    /** The wearer's {@code bar:} tag, as a drainable bar, or {@code null}. */
    public static Bar bar(UUID player) {
        for (String tag : tags(player)) {
            if (!tag.startsWith("bar:")) continue;
            String[] parts = tag.split(":");
            // The third colon part is the length in ticks, defaulting to 200; a non-numeric value
            // throws NumberFormatException.
            long total = parts.length > 2 ? Long.parseLong(parts[2]) : 200L;
            long started = SEEN.getOrDefault(player, Map.of()).getOrDefault(tag, System.currentTimeMillis());
            // Elapsed milliseconds over total ticks times 50; with 200 ticks, 5000 ms elapsed
            // leaves 0.5.
            double left = 1.0 - (System.currentTimeMillis() - started) / (total * 50.0);
            // Clamped to 0..1, so an expired bar stays empty rather than going negative.
            return new Bar(parts[1], (float) Math.max(0.0, Math.min(1.0, left)));
        }
        return null;
    }

    public static Set<String> tags(UUID player) {
        return tags.getOrDefault(player, Set.of());
    }

    /** The shapeshift key the wearer shows, or {@code null}. */
    public static String of(UUID player) {
        for (String tag : tags(player)) {
            if (tag.startsWith("form:")) {
                // Strips the five characters of "form:", leaving the renderer key.
                return tag.substring(5);
            }
        }
        return null;
    }
}
