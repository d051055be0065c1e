package dev.torvalia.data;

import java.util.Locale;

/** The seven elements a mage can wield, one free at the first choice. */
public enum Element {
    FIRE, ICE, LIGHTNING, WIND, EARTH, LIGHT, DARK;

    /** lowercase id, used in translation keys and sync. */
    public String id() {
        // Locale.ROOT keeps ids stable whatever the default locale is.
        return name().toLowerCase(Locale.ROOT);
    }

    public String nameKey() {
        return "element.torvalia." + id();
    }

    public String descriptionKey() {
        return "element.torvalia." + id() + ".desc";
    }

    public static Element byId(String id) {
        for (Element e : values()) {
            if (e.id().equals(id)) return e;
        }
        // Returns null for unknown ids; callers must check.
        return null;
    }
}
