/*
 * Holds one player's server-side progression and persists it through CODEC, where every field is
 * optional with a default, so a partial save still loads. The private constructor clamps level to
 * 1..100 and xp and free stat points to at least 0, and fills missing stats with 5. addXp carries
 * leftover xp across level-ups, setLevel recomputes free points from what has already been spent,
 * and spend moves free points into one stat.
 */
package dev.torvalia.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.torvalia.echo.EchoRoster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-player progression: level, xp, allocated stats, picked class, and chosen
 * elements.
 */
public final class PlayerData {
    public static final int MAX_LEVEL = 100;
    public static final int STAT_POINTS_PER_LEVEL = 3;
    /**
     * A save with no "mana" field loads with this value, marking mana as never stored.
     */
    public static final double MANA_UNSET = -1.0;
    /**
     * Stats are written as a list in Stat ordinal order and read back by position in the
     * constructor, so reordering the Stat constants changes which saved number lands in which
     * stat.
     */
    public static final Codec<PlayerData> CODEC = RecordCodecBuilder.create(i -> i.group(
                    Codec.INT.optionalFieldOf("level", 1).forGetter(d -> d.level),
                    Codec.INT.optionalFieldOf("xp", 0).forGetter(d -> d.xp),
                    Codec.INT.optionalFieldOf("stat_points", 0).forGetter(d -> d.statPoints),
                    Codec.INT.listOf().optionalFieldOf("stats", List.of()).forGetter(d -> toList(d.stats)),
                    Codec.STRING.optionalFieldOf("class", "").forGetter(d -> d.classId),
                    Codec.STRING.listOf().optionalFieldOf("elements", List.of())
                            .forGetter(d -> d.elements),
                    Codec.DOUBLE.optionalFieldOf("mana", MANA_UNSET).forGetter(d -> d.mana),
                    EchoRoster.CODEC.optionalFieldOf("echo", new EchoRoster())
                            .forGetter(d -> d.echo),
                    Codec.STRING.listOf().optionalFieldOf("spell_picks", List.of())
                            .forGetter(d -> d.picks),
                    Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("skill_uses", Map.of())
                            .forGetter(d -> d.uses))
            .apply(i, (level, xp, statPoints, savedStats, classId, savedElements, mana, echo, savedPicks,
                      savedUses) -> new PlayerData(
                    level, xp, statPoints, savedStats, classId, savedElements, mana, echo, savedPicks,
                    savedUses)));
    public int level;
    public int xp;
    public int statPoints;
    public final int[] stats = new int[Stat.values().length];
    public String classId;
    public final List<String> elements = new ArrayList<>();
    public final List<String> picks = new ArrayList<>();
    public final Map<String, Integer> uses = new HashMap<>();
    public double mana;
    public EchoRoster echo = new EchoRoster();
    public PlayerData() {
        this(1, 0, 0, List.of(), "", List.of(), MANA_UNSET, new EchoRoster(),
             List.of(), Map.of());
    }

    private PlayerData(int level, int xp, int statPoints, List<Integer> savedStats, String classId,
                       List<String> savedElements, double mana, EchoRoster echo,
                       List<String> savedPicks, Map<String, Integer> savedUses) {
        this.echo = echo.copy();
        uses.putAll(savedUses);
        picks.addAll(savedPicks);
        // Out-of-range saves are pulled back into range: a stored level of 0 loads as 1, 250 loads
        // as 100, and negative xp or stat points load as 0.
        this.level = Math.max(1, Math.min(MAX_LEVEL, level));
        this.xp = Math.max(0, xp);
        this.statPoints = Math.max(0, statPoints);
        this.classId = classId;
        elements.addAll(savedElements);
        this.mana = mana;
        for (int n = 0; n < stats.length; n++) {
            // Stats with no saved entry start at the base value of 5.
            stats[n] = n < savedStats.size() ? savedStats.get(n) : 5;
        }
    }

    private static List<Integer> toList(int[] arr) {
        List<Integer> out = new ArrayList<>(arr.length);
        for (int v : arr) {
            out.add(v);
        }
        return out;
    }

    public int get(Stat stat) {
        return stats[stat.ordinal()];
    }

    public boolean hasElement(Element element) {
        return elements.contains(element.id());
    }

    /** xp needed to go from {@code level} to {@code level + 1}. */
    public static int xpToNext(int level) {
        // Grows with the square of the level: level 1 needs 60, level 5 needs 300, level 99 needs
        // 98060.
        return 50 + level * level * 10;
    }

    public int xpToNext() {
        return xpToNext(level);
    }

    /** @return the number of levels gained. */
    public int addXp(int amount) {
        // Non-positive amounts and profiles already at the cap gain nothing and leave xp
        // untouched.
        if (amount <= 0 || level >= MAX_LEVEL) return 0;
        xp += amount;
        int gained = 0;
        // One large grant can cross several levels: at level 1 with 0 xp, adding 200 spends 60 to
        // reach level 2 (140 left), then 90 to reach level 3, leaving 50 toward the 140 needed
        // next; this returns 2 and adds 6 stat points.
        while (level < MAX_LEVEL && xp >= xpToNext()) {
            xp -= xpToNext();
            level++;
            statPoints += STAT_POINTS_PER_LEVEL;
            gained++;
        }
        // Leftover xp is discarded at the cap.
        if (level >= MAX_LEVEL) xp = 0;
        return gained;
    }

    /**
     * Spent points are the sum of how far each stat sits above 5; free points become (newLevel −
     * 1) × 3 minus that. For example, moving to level 10 with 6 spent gives 27 − 6 = 21 free
     * points, and xp restarts at 0.
     */
    public void setLevel(int newLevel) {
        newLevel = Math.max(1, Math.min(MAX_LEVEL, newLevel));
        int spent = 0;
        for (Stat s : Stat.values()) {
            spent += get(s) - 5;
        }
        level = newLevel;
        xp = 0;
        // Floored at 0, so dropping to level 2 with 10 points spent gives 0 rather than −7.
        statPoints = Math.max(0, (newLevel - 1) * STAT_POINTS_PER_LEVEL - spent);
    }

    public boolean spend(Stat stat, int points) {
        // Zero, negative, or more points than are free are rejected without changing the profile;
        // there is no upper limit on a stat's value.
        if (points <= 0 || points > statPoints) return false;
        statPoints -= points;
        stats[stat.ordinal()] += points;
        return true;
    }
}
