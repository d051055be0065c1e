/*
 * Persistent world data for the Spire: the tower's placement and size, the state of each dungeon
 * floor, saved player return points, placed gates and per-player progress. The Mojang codecs turn
 * the whole store into one saved entry and back again. get loads or creates it from overworld data
 * storage, and resets floor progress when the saved layout differs from LAYOUT_VERSION. Callers
 * then read and change the public fields directly, through lazy accessors such as floor and
 * progressOf, and must call setDirty after changing anything so that it gets written.
 */
package dev.torvalia.dungeon;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.torvalia.Torvalia;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The Spire's persistent record: the tower itself, every dungeon floor
 * generated so far, per-player returns and progress.
 */
public final class DungeonStore extends SavedData {

    /** Current layout version; a save at another layout rebuilds every floor
     *  (the tower fields are kept). */
    public static final int LAYOUT_VERSION = 2;

    /** A player's saved return position. */
    public record Return(UUID player, ResourceKey<Level> dim,
                         double x, double y, double z, float yaw) {
        /**
         * Every field here uses fieldOf, not optionalFieldOf, so a saved return that lacks any of
         * the six keys fails to decode instead of taking a default.
         */
        public static final Codec<Return> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(Return::player),
                Level.RESOURCE_KEY_CODEC.fieldOf("dim").forGetter(Return::dim),
                Codec.DOUBLE.fieldOf("x").forGetter(Return::x),
                Codec.DOUBLE.fieldOf("y").forGetter(Return::y),
                Codec.DOUBLE.fieldOf("z").forGetter(Return::z),
                Codec.FLOAT.fieldOf("yaw").forGetter(Return::yaw)
        ).apply(i, Return::new));
    }

    /** A gate placed in a world, with its floor and per-group instances. */
    public static final class GateRef {
        /**
         * dim, pos, natural and created are fixed when the gate is built; floor, uses, cleared and
         * the instances map can change afterwards.
         */
        public final ResourceKey<Level> dim;
        public final BlockPos pos;
        public int floor;
        public final boolean natural;
        public final long created;
        public int uses;
        public boolean cleared;
        /** key -> instance floor: each key maps to its own floor copy. */
        public final java.util.Map<UUID, Integer> instances = new java.util.HashMap<>();

        /**
         * Shorthand for a gate that has not been cleared; it passes false through to the full
         * constructor.
         */
        public GateRef(ResourceKey<Level> dim, BlockPos pos, int floor,
                       boolean natural, long created, int uses) {
            this(dim, pos, floor, natural, created, uses, false);
        }

        public GateRef(ResourceKey<Level> dim, BlockPos pos, int floor,
                       boolean natural, long created, int uses, boolean cleared) {
            this.dim = dim; this.pos = pos; this.floor = floor;
            this.natural = natural; this.created = created; this.uses = uses;
            this.cleared = cleared;
        }

        /** One keyed copy of this gate's floor. */
        public record Instance(UUID key, int floor) {
            /**
             * Exists only as the saved form of one entry of the instances map, since the codec
             * writes that map as a list of these records.
             */
            public static final Codec<Instance> CODEC = RecordCodecBuilder.create(i -> i.group(
                    UUIDUtil.CODEC.fieldOf("key").forGetter(Instance::key),
                    Codec.INT.fieldOf("floor").forGetter(Instance::floor)
            ).apply(i, Instance::new));
        }

        /**
         * Only dim and pos are required; an entry without the other keys decodes with floor 0,
         * natural true, created 0, uses 0, not cleared and no instances.
         */
        public static final Codec<GateRef> CODEC = RecordCodecBuilder.create(i -> i.group(
                Level.RESOURCE_KEY_CODEC.fieldOf("dim").forGetter(g -> g.dim),
                BlockPos.CODEC.fieldOf("pos").forGetter(g -> g.pos),
                Codec.INT.optionalFieldOf("floor", 0).forGetter(g -> g.floor),
                Codec.BOOL.optionalFieldOf("natural", true).forGetter(g -> g.natural),
                Codec.LONG.optionalFieldOf("created", 0L).forGetter(g -> g.created),
                Codec.INT.optionalFieldOf("uses", 0).forGetter(g -> g.uses),
                Codec.BOOL.optionalFieldOf("cleared", false).forGetter(g -> g.cleared),
                Instance.CODEC.listOf().optionalFieldOf("instances", java.util.List.of())
                        .forGetter(g -> {
                            // The list follows HashMap iteration order, so instance order in the
                            // save is not fixed and nothing may depend on it.
                            java.util.List<Instance> out = new java.util.ArrayList<>();
                            g.instances.forEach((k, f) -> out.add(new Instance(k, f)));
                            return out;
                        })
        ).apply(i, (dim, pos, floor, natural, created, uses, cleared, insts) -> {
            GateRef g = new GateRef(dim, pos, floor, natural, created, uses, cleared);
            // Rebuilds the map from the saved list; if two entries share a key, the later one
            // overwrites the earlier.
            for (Instance in : insts) g.instances.put(in.key(), in.floor());
            return g;
        }));
    }

    /** Mutable state of one generated floor. */
    public static final class FloorState {
        /**
         * The floor number; it also serves as this state's key in the store's floors map.
         */
        public final int floor;
        public boolean built;
        public long populatedAt;
        public int totalMobs;
        public int kills;
        public boolean cleared;
        public long clearedAt;
        public boolean bossDead;
        public int popLevel;
        /** Anchor positions on this floor. */
        public BlockPos downArrive, upArrive, upPortal;
        /** Rift positions on this floor. */
        public java.util.List<BlockPos> rifts;
        /** When the floor starts collapsing; 0 = not scheduled. */
        public long collapseAt;
        /** Crystal positions on this floor. */
        public java.util.List<BlockPos> crystals;

        /**
         * Fresh floor: not built, population level 1, anchors at BlockPos.ZERO and no rifts or
         * crystals. These are the same defaults the codec uses for absent keys, so a new floor
         * matches one decoded from a bare entry.
         */
        public FloorState(int floor) {
            this(floor, false, 0, 0, 0, false, 0, false, 1,
                 BlockPos.ZERO, BlockPos.ZERO, BlockPos.ZERO, java.util.List.of(),
                 0, java.util.List.of());
        }

        public FloorState(int floor, boolean built, long populatedAt, int totalMobs,
                          int kills, boolean cleared, long clearedAt, boolean bossDead,
                          int popLevel, BlockPos downArrive, BlockPos upArrive,
                          BlockPos upPortal, java.util.List<BlockPos> rifts,
                          long collapseAt, java.util.List<BlockPos> crystals) {
            this.floor = floor; this.built = built; this.populatedAt = populatedAt;
            this.totalMobs = totalMobs; this.kills = kills; this.cleared = cleared;
            this.clearedAt = clearedAt; this.bossDead = bossDead;
            this.popLevel = popLevel; this.downArrive = downArrive;
            this.upArrive = upArrive; this.upPortal = upPortal;
            // Copies into a new ArrayList because the short constructor passes List.of(), which
            // cannot be changed; each floor then owns its own editable rift list.
            this.rifts = new java.util.ArrayList<>(rifts);
            this.collapseAt = collapseAt;
            // Copied for the same reason as rifts, so crystals can be added to or removed from
            // this list.
            this.crystals = new java.util.ArrayList<>(crystals);
        }

        /**
         * floor is the only required key; every other field falls back to the same default the
         * short constructor uses.
         */
        public static final Codec<FloorState> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("floor").forGetter(f -> f.floor),
                Codec.BOOL.optionalFieldOf("built", false).forGetter(f -> f.built),
                Codec.LONG.optionalFieldOf("populated_at", 0L).forGetter(f -> f.populatedAt),
                Codec.INT.optionalFieldOf("total_mobs", 0).forGetter(f -> f.totalMobs),
                Codec.INT.optionalFieldOf("kills", 0).forGetter(f -> f.kills),
                Codec.BOOL.optionalFieldOf("cleared", false).forGetter(f -> f.cleared),
                Codec.LONG.optionalFieldOf("cleared_at", 0L).forGetter(f -> f.clearedAt),
                Codec.BOOL.optionalFieldOf("boss_dead", false).forGetter(f -> f.bossDead),
                Codec.INT.optionalFieldOf("pop_level", 1).forGetter(f -> f.popLevel),
                BlockPos.CODEC.optionalFieldOf("down_arrive", BlockPos.ZERO).forGetter(f -> f.downArrive),
                BlockPos.CODEC.optionalFieldOf("up_arrive", BlockPos.ZERO).forGetter(f -> f.upArrive),
                BlockPos.CODEC.optionalFieldOf("up_portal", BlockPos.ZERO).forGetter(f -> f.upPortal),
                BlockPos.CODEC.listOf().optionalFieldOf("rifts", java.util.List.of()).forGetter(f -> f.rifts),
                Codec.LONG.optionalFieldOf("collapse_at", 0L).forGetter(f -> f.collapseAt),
                BlockPos.CODEC.listOf().optionalFieldOf("crystals", java.util.List.of()).forGetter(f -> f.crystals)
        ).apply(i, FloorState::new));
    }

    /** Per-player progress. */
    public static final class Progress {
        public final UUID player;
        public int highest;
        public int lastRest;
        public final java.util.List<Integer> bosses;

        /**
         * bosses is copied into a new ArrayList, so the list given here, such as List.of() from
         * progressOf, is never changed through this object.
         */
        public Progress(UUID player, int highest, int lastRest, java.util.List<Integer> bosses) {
            this.player = player; this.highest = highest; this.lastRest = lastRest;
            this.bosses = new java.util.ArrayList<>(bosses);
        }

        public static final Codec<Progress> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("player").forGetter(p -> p.player),
                Codec.INT.optionalFieldOf("highest", 0).forGetter(p -> p.highest),
                Codec.INT.optionalFieldOf("last_rest", 0).forGetter(p -> p.lastRest),
                Codec.INT.listOf().optionalFieldOf("bosses", java.util.List.of()).forGetter(p -> p.bosses)
        ).apply(i, Progress::new));
    }

    /**
     * The maps are written as plain lists of their values and rebuilt below from each element's
     * own floor or player field. layout defaults to 0 when absent, so a save made before the field
     * existed never equals LAYOUT_VERSION and gets its floors reset in get.
     */
    private static final Codec<DungeonStore> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("total_floors", 0).forGetter(s -> s.totalFloors),
            Codec.BOOL.optionalFieldOf("tower_built", false).forGetter(s -> s.towerBuilt),
            BlockPos.CODEC.optionalFieldOf("tower_pos", BlockPos.ZERO).forGetter(s -> s.towerPos),
            Codec.BOOL.optionalFieldOf("tower_placed", false).forGetter(s -> s.towerPlaced),
            BlockPos.CODEC.optionalFieldOf("entrance_min", BlockPos.ZERO).forGetter(s -> s.entranceMin),
            BlockPos.CODEC.optionalFieldOf("entrance_max", BlockPos.ZERO).forGetter(s -> s.entranceMax),
            BlockPos.CODEC.optionalFieldOf("tower_exit", BlockPos.ZERO).forGetter(s -> s.towerExit),
            Codec.INT.optionalFieldOf("tower_radius", 0).forGetter(s -> s.towerRadius),
            Codec.INT.optionalFieldOf("tower_top", 0).forGetter(s -> s.towerTop),
            FloorState.CODEC.listOf().optionalFieldOf("floors", java.util.List.of())
                    .forGetter(s -> new java.util.ArrayList<>(s.floors.values())),
            Return.CODEC.listOf().optionalFieldOf("returns", java.util.List.of())
                    .forGetter(s -> new java.util.ArrayList<>(s.returns.values())),
            GateRef.CODEC.listOf().optionalFieldOf("gates", java.util.List.of()).forGetter(s -> s.gates),
            Progress.CODEC.listOf().optionalFieldOf("progress", java.util.List.of())
                    .forGetter(s -> new java.util.ArrayList<>(s.progress.values())),
            Codec.INT.optionalFieldOf("layout", 0).forGetter(s -> s.layout)
    ).apply(i, (totalFloors, towerBuilt, towerPos, towerPlaced,
                eMin, eMax, exit, radius, top, floorStates, returnStates,
                gateList, progressList, layout) -> {
        // Starts from the no-argument constructor and then overwrites every field, including
        // layout, so the saved layout replaces the LAYOUT_VERSION initializer.
        DungeonStore s = new DungeonStore();
        s.layout = layout;
        s.totalFloors = totalFloors;
        s.towerBuilt = towerBuilt;
        s.towerPos = towerPos;
        s.towerPlaced = towerPlaced;
        s.entranceMin = eMin;
        s.entranceMax = eMax;
        s.towerExit = exit;
        s.towerRadius = radius;
        s.towerTop = top;
        // Re-keys each floor by its own number; if two saved floors share a number, the later one
        // wins.
        for (FloorState f : floorStates) s.floors.put(f.floor, f);
        for (Return r : returnStates) s.returns.put(r.player(), r);
        s.gates.addAll(gateList);
        for (Progress p : progressList) s.progress.put(p.player, p);
        return s;
    }));

    /**
     * Saved under the overworld's data storage with the id torvalia:spire. A missing file starts
     * from the no-argument constructor, which already has the current layout.
     */
    public static final SavedDataType<DungeonStore> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("torvalia", "spire"),
            DungeonStore::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Zero or less means the floor count has not been rolled yet; ensureTower fills it in.
     */
    public int totalFloors;
    public boolean towerBuilt;
    /**
     * Tower geometry, with BlockPos.ZERO and 0 as the defaults until set; entranceMin and
     * entranceMax bound the box that isTowerGate tests.
     */
    public BlockPos towerPos = BlockPos.ZERO;
    public boolean towerPlaced;
    public BlockPos entranceMin = BlockPos.ZERO;
    public BlockPos entranceMax = BlockPos.ZERO;
    public BlockPos towerExit = BlockPos.ZERO;
    public int towerRadius;
    public int towerTop;

    /**
     * Floor number to state, filled lazily by floor() and rebuilt from the save by the codec.
     */
    public final Map<Integer, FloorState> floors = new HashMap<>();
    public final Map<UUID, Return> returns = new HashMap<>();
    /**
     * Kept as a list, not a map, so gateAt finds a gate by linear search; nothing here stops two
     * gates from sharing the same dim and pos.
     */
    public final List<GateRef> gates = new ArrayList<>();
    public final Map<UUID, Progress> progress = new HashMap<>();
    /**
     * New stores start at the current layout, so get does not reset them.
     */
    public int layout = LAYOUT_VERSION;

    public DungeonStore() {}

    /**
     * Loads the store from overworld data storage, or creates it if it is absent. On a layout
     * mismatch it clears only build and combat progress on each floor. Anchors, rifts, crystals,
     * popLevel, clearedAt and collapseAt are kept. For example, a save with layout 0 has every
     * floor marked unbuilt with zero kills and mobs, gets layout 2, and is marked dirty so the
     * change is written.
     */
    public static DungeonStore get(MinecraftServer server) {
        DungeonStore s = server.overworld().getDataStorage().computeIfAbsent(TYPE);
        if (s.layout != LAYOUT_VERSION) {
            for (FloorState f : s.floors.values()) {
                f.built = false; f.populatedAt = 0; f.cleared = false;
                f.bossDead = false; f.kills = 0; f.totalMobs = 0;
            }
            s.layout = LAYOUT_VERSION;
            // Without this call the new layout would not be saved, and the reset and log message
            // would repeat on every load.
            s.setDirty();
            Torvalia.LOGGER.info("Dungeon layout changed: all saved floors will be rebuilt when entered");
        }
        return s;
    }

    /** Roll the tower's floor count on first use, from the world seed. */
    public int ensureTower(MinecraftServer server) {
        // The count is rolled only once; after it is saved, later calls just return it.
        if (totalFloors <= 0) {
            // The floor count is at least 6, and max is raised to min if it is set lower. With
            // config min 4 and max 10: min becomes 6, nextInt(5) gives 0 to 4, and the total is 6
            // to 10. With max 3, max becomes 6 and the total is always 6.
            int min = Math.max(6, DungeonConfig.towerMinFloors);
            int max = Math.max(min, DungeonConfig.towerMaxFloors);
            // The Random is seeded from Spire.mix of the overworld seed and two fixed constants,
            // so the roll depends on the world seed, not on when it runs.
            java.util.Random r = new java.util.Random(
                    Spire.mix(server.overworld().getSeed(), 364926L, 7L));
            totalFloors = min + r.nextInt(max - min + 1);
            setDirty();
            Torvalia.LOGGER.info("The Spire has {} floors", totalFloors);
        }
        return totalFloors;
    }

    /**
     * Creates and stores a default FloorState for an unseen floor number, but does not mark the
     * store dirty; a caller that changes the floor must call setDirty.
     */
    public FloorState floor(int f) {
        return floors.computeIfAbsent(f, FloorState::new);
    }

    public Progress progressOf(UUID id) {
        // Same lazy pattern as floor(): a new player starts at highest 0, lastRest 0 with no
        // bosses, and is not marked dirty here.
        return progress.computeIfAbsent(id, k -> new Progress(k, 0, 0, java.util.List.of()));
    }

    public GateRef gateAt(ResourceKey<Level> dim, BlockPos pos) {
        // Returns the first gate whose dimension and exact block position both match, or null if
        // none does.
        for (GateRef g : gates) if (g.dim.equals(dim) && g.pos.equals(pos)) return g;
        return null;
    }

    public boolean isTowerGate(ResourceKey<Level> dim, BlockPos pos) {
        // An inclusive box test that applies only in the overworld after the tower is built. It
        // relies on entranceMin being no greater than entranceMax on each axis. With min (0,64,0)
        // and max (2,66,0), (1,65,0) matches but (3,65,0) does not.
        return towerBuilt && dim.equals(Level.OVERWORLD)
                && pos.getX() >= entranceMin.getX() && pos.getX() <= entranceMax.getX()
                && pos.getY() >= entranceMin.getY() && pos.getY() <= entranceMax.getY()
                && pos.getZ() >= entranceMin.getZ() && pos.getZ() <= entranceMax.getZ();
    }
}
