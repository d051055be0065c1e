package dev.torvalia.skill;

import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.PlayerData;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/** Mage spell picks: at each mage skill tier, a multi-school mage chooses which spells to unlock. */
public final class SpellPicks {

    private SpellPicks() {}

    /** Flat rule: one spell pick per tier, whatever the school count. */
    public static int allowed(int elementCount) {
        return 1;
    }

    /** Single-school mages have everything; picks only matter once two schools compete. */
    public static boolean unlocked(Skill s, int elementCount, List<String> picks) {
        return elementCount <= 1 || picks.contains(s.id());
    }

    /**
     * Distinct mage skill levels in ascending order; the TreeSet drops duplicate levels so each
     * tier is visited once, lowest first.
     */
    private static TreeSet<Integer> tiers() {
        TreeSet<Integer> out = new TreeSet<>();
        for (Skill s : Skills.ALL) {
            if (s.owner() == TorvaliaClass.MAGE) out.add(s.minLevel());
        }
        return out;
    }

    /** The pick pool at one tier, across the player's schools. */
    private static List<Skill> optionsAt(PlayerData data, int tier) {
        List<Skill> out = new ArrayList<>();
        // A skill matching two of the player's schools would be counted once per school;
        // element-less mage skills never enter the pool.
        for (String elementId : data.elements) {
            for (Skill s : Skills.ALL) {
                if (s.owner() == TorvaliaClass.MAGE && s.element() != null
                        && s.element().id().equals(elementId) && s.minLevel() == tier) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    /** How many of this tier's options the player already took (from any of their schools). */
    private static int pickedAt(PlayerData data, int tier) {
        int n = 0;
        for (Skill s : optionsAt(data, tier)) if (data.picks.contains(s.id())) n++;
        return n;
    }

    /** The open options of the first reachable tier whose quota the player hasn't met. Empty: nothing pending. */
    public static List<Skill> resolve(PlayerData data) {
        // Non-mages and single-school mages never have pending picks, which matches unlocked
        // treating one school as having everything.
        if (!TorvaliaClass.MAGE.id().equals(data.classId) || data.elements.size() <= 1) return List.of();
        int allowed = allowed(data.elements.size());
        for (int tier : tiers()) {
            // Tiers come sorted, so the first tier above the player's level ends the scan.
            if (tier > data.level) break;
            // Zero or negative when the quota is met or exceeded, so an over-picked tier is
            // skipped rather than offered again.
            int remaining = allowed - pickedAt(data, tier);
            if (remaining <= 0) continue;
            List<Skill> open = new ArrayList<>();
            for (Skill s : optionsAt(data, tier)) if (!data.picks.contains(s.id())) open.add(s);
            // A choice is only offered when the open options outnumber the remaining picks; with a
            // quota of 1, two open options return a list of two.
            if (open.size() > remaining) return open;
            // Not enough choice to matter: take the rest automatically, move on.
            for (Skill s : open) data.picks.add(s.id());
        }
        return List.of();
    }

    /**
     * Accepts only an id from the currently pending tier; anything else, including an
     * already-taken id, returns false without changing picks.
     */
    public static boolean choose(PlayerData data, String skillId) {
        for (Skill s : resolve(data)) {
            if (s.id().equals(skillId)) {
                data.picks.add(skillId);
                return true;
            }
        }
        return false;
    }
}
