package dev.torvalia.data;

import java.util.Locale;

public enum Stat {
    STRENGTH, AGILITY, VITALITY, INTELLECT, LUCK;

    /** Value a stat counts from; points above it give bonuses. */
    public static final int BASE_VALUE = 5;

    /** Lower-case name used as the stat's id. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches the lower-case id exactly; returns null for an unknown id or for null, so callers
     * must check the result.
     */
    public static Stat byId(String id) {
        for (Stat s : values()) {
            if (s.id().equals(id)) {
                return s;
            }
        }
        return null;
    }
}
