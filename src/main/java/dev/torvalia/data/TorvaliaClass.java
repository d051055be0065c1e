/*
 * Defines five player classes, each carrying fixed stat bonuses that chooseClass adds once to a
 * profile's stats. The lowercase id is what gets stored as classId and built into translation
 * keys, and byId maps it back, returning null when nothing matches.
 */
package dev.torvalia.data;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/** A player class and the stat bonuses it grants. */
public enum TorvaliaClass {
    /**
     * Every class grants 5 bonus points in total, split differently between stats.
     */
    WARRIOR(Map.of(Stat.STRENGTH, 3, Stat.VITALITY, 2)),
    ROGUE(Map.of(Stat.AGILITY, 3, Stat.LUCK, 2)),
    MAGE(Map.of(Stat.INTELLECT, 4, Stat.LUCK, 1)),
    RANGER(Map.of(Stat.AGILITY, 2, Stat.STRENGTH, 1, Stat.LUCK, 2)),
    SUMMONER(Map.of(Stat.INTELLECT, 3, Stat.VITALITY, 2));

    /**
     * Stats a class does not list have no entry here, so bonus returns 0 for them.
     */
    private final Map<Stat, Integer> bonuses = new EnumMap<>(Stat.class);

    TorvaliaClass(Map<Stat, Integer> bonuses) {
        this.bonuses.putAll(bonuses);
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    public int bonus(Stat stat) {
        return bonuses.getOrDefault(stat, 0);
    }

    public String nameKey() {
        return "class.torvalia." + id();
    }

    public String descriptionKey() {
        return "class.torvalia." + id() + ".desc";
    }

    /**
     * A linear search over the five classes; an empty or unknown id returns null.
     */
    public static TorvaliaClass byId(String id) {
        for (TorvaliaClass c : values()) {
            if (c.id().equals(id)) return c;
        }
        return null;
    }
}
