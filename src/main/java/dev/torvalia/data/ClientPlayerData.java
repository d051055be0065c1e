/*
 * Holds the local player's last synced progression in static fields for the menus to read. update
 * overwrites every field from one SyncDataPayload, and skillCost and skillRank look up a skill's
 * use count (0 if absent) and hand it to Proficiency.
 */
package dev.torvalia.data;

import dev.torvalia.network.SyncDataPayload;
import dev.torvalia.skill.Proficiency;
import dev.torvalia.skill.Skill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Client-side copy of the player's progression for rendering the menus. Written
 * by {@link dev.torvalia.network.SyncDataPayload}s handled on the client thread.
 */
public final class ClientPlayerData {
    public static int level = 1;
    public static int xp;
    public static int xpToNext = PlayerData.xpToNext(1);
    public static int statPoints;
    public static final int[] STATS = new int[Stat.values().length];
    public static String classId = "";
    public static List<String> elements = new ArrayList<>();
    public static List<String> picks = new ArrayList<>();

    public static Map<String, Integer> uses = new HashMap<>();

    static {
        // Every stat reads 5 until the first sync arrives, the same base value the server profile
        // uses for stats it has no saved entry for.
        Arrays.fill(STATS, 5);
    }

    private ClientPlayerData() {
    }

    public static void update(SyncDataPayload p) {
        level = p.level();
        xp = p.xp();
        xpToNext = p.xpToNext();
        statPoints = p.statPoints();
        for (int n = 0; n < STATS.length; n++) {
            // If the payload carries fewer stat entries than there are Stat values, the missing
            // ones fall back to 5; extra entries are ignored.
            STATS[n] = n < p.stats().size() ? p.stats().get(n) : 5;
        }
        classId = p.classId();
        // Each list and map is copied into a fresh collection, so these fields never share the
        // payload's own collections.
        elements = new ArrayList<>(p.elements());
        picks = new ArrayList<>(p.picks());
        uses = new HashMap<>(p.uses());
    }

    public static int skillCost(Skill skill) {
        return Proficiency.cost(skill.manaCost(), uses.getOrDefault(skill.id(), 0));
    }

    public static int skillRank(Skill skill) {
        return Proficiency.rank(uses.getOrDefault(skill.id(), 0));
    }
}
