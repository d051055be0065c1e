/*
 * Holds a player's echo party as mutable, savable data: a list of entries each tagged with one of
 * four groups, one mode per group, and a count of bonus slots. Every roster field in the Codec is
 * optional. The private constructor the Codec uses clamps saved modes to 0-3 and bonus slots to at
 * least 0, and a group with no saved mode keeps its index default. copy returns a roster whose
 * entry list and mode array can change without touching the source.
 */
package dev.torvalia.echo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

/** The player's echo party: entries with their groups, each group's mode, and bonus slots. */
public final class EchoRoster {

    /**
     * Group indices run from 0 to GROUPS - 1, and Entry.withGroup clamps to that same range.
     */
    public static final int GROUPS = 4;

    /** Mode ids. GUARD..GUIDE are group modes (saved modes are clamped to 0-3); GOTO and HOLD are personal. */
    public static final int GUARD = 0;
    public static final int ATTACK = 1;
    public static final int SEEK = 2;
    public static final int GUIDE = 3;
    public static final int GOTO = 4;
    public static final int HOLD = 5;

    /**
     * group is not clamped on decode or in the canonical constructor; only withGroup clamps. For
     * example, withGroup(7) gives 3 and withGroup(-2) gives 0.
     */
    public record Entry(String type, String name, int group) {
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("type").forGetter(Entry::type),
                Codec.STRING.optionalFieldOf("name", "").forGetter(Entry::name),
                Codec.INT.optionalFieldOf("group", 0).forGetter(Entry::group)
        ).apply(i, Entry::new));
        public Entry(String type, String name) { this(type, name, 0); }
        public Entry withGroup(int g) { return new Entry(type, name, Math.max(0, Math.min(3, g))); }
    }

    public static final Codec<EchoRoster> CODEC = RecordCodecBuilder.create(i -> i.group(
            Entry.CODEC.listOf().optionalFieldOf("entries", List.of()).forGetter(r -> r.entries),
            Codec.INT.listOf().optionalFieldOf("group_modes", List.of())
                    .forGetter(r -> { java.util.List<Integer> l = new java.util.ArrayList<>();
                        for (int m : r.groupModes) l.add(m); return l; }),
            Codec.INT.optionalFieldOf("bonus_slots", 0).forGetter(r -> r.bonusSlots)
    ).apply(i, (entries, modes, bonus) -> new EchoRoster(entries, modes, bonus)));

    public final List<Entry> entries = new ArrayList<>();
    /**
     * Indexed by group; each value is one of the mode ids above.
     */
    public final int[] groupModes = new int[GROUPS];
    public int bonusSlots;

    public EchoRoster() { resetModes(); }

    private void resetModes() {
        for (int i = 0; i < GROUPS; i++) groupModes[i] = i;  // each group starts on the mode matching its index
    }

    /**
     * Entries are immutable records, so sharing them while copying the list gives an independent
     * roster.
     */
    public EchoRoster copy() {
        EchoRoster r = new EchoRoster();
        r.entries.addAll(this.entries);
        System.arraycopy(this.groupModes, 0, r.groupModes, 0, this.groupModes.length);
        r.bonusSlots = this.bonusSlots;
        return r;
    }

    /**
     * Modes past GROUPS are ignored, and missing ones keep their index defaults. For example,
     * saved modes [1, 9] give 1, 3, 2, 3, and a saved bonus of -5 becomes 0. Saved entries are
     * added with their groups unchecked.
     */
    private EchoRoster(List<Entry> saved, List<Integer> modes, int bonus) {
        resetModes();
        entries.addAll(saved);
        bonusSlots = Math.max(0, bonus);
        for (int i = 0; i < GROUPS && i < modes.size(); i++) groupModes[i] = Math.max(0, Math.min(3, modes.get(i)));
    }
}
