package dev.torvalia.dungeon;

import dev.torvalia.Torvalia;
import dev.torvalia.echo.EchoManager;
import dev.torvalia.grave.GraveHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Builds or repopulates one floor as a {@link WorkQueue.Job}, spreading its block writes across
 * server ticks.
 *
 * <p>A build runs PLAN, FORCE (the floor's chunks are forceloaded in small batches), WAIT (for those
 * chunks to load), CLEAR on a rebuild (players are sent home, old graves collected, empty columns
 * filled with bedrock and room columns cleared to air), CELLS (floors, walls and ceilings), DECOS,
 * FEATURES (portals, chests, mana crystals and restored graves), MOBS and FINISH.
 * Repopulation goes from WAIT straight to PURGE, which removes leftover spire mobs and resets the
 * chests and crystals, then MOBS and FINISH. {@link #cleanup} releases the forceloaded chunks.
 */
public final class FloorJob extends WorkQueue.Job {
    /** Block-update flags used for the bulk block writes. */
    private static final int BULK = 530;

    public final int floor;
    private final boolean rebuild;
    private final boolean populateOnly;
    private final int popLevel;

    private enum Phase { PLAN, FORCE, WAIT, CLEAR, CELLS, DECOS, FEATURES, PURGE, MOBS, FINISH }
    private Phase phase = Phase.PLAN;

    private FloorPlan plan;
    private int total;
    private final List<long[]> chunks = new ArrayList<>();
    /** Ticks spent waiting for chunks to generate (bounded by {@link DungeonConfig#buildChunkWaitTicks}). */
    private int waitTicks;
    private int forceIdx;
    /** Ticks counted once the chunk wait is over, before the build proceeds. */
    private int grace;
    /** Per-column cursor for the CLEAR/CELLS sweeps. */
    private int cursor;
    private Iterator<Map.Entry<Long, BlockState>> decoIt;
    private int mobIndex;
    private int mobTarget;
    private boolean bossSpawned;
    private int spawned;
    private long startedTick = -1L;
    private long placed;
    private final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
    private RandomSource rng;
    /** Whether this job forceloaded its chunks (so {@link #cleanup} knows to release them). */
    private boolean forced;
    /** Whether players were already sent home (done once, at the start of the clear). */
    private boolean playersMoved;
    /** Graves collected from the old floor, restored at the new down-arrival point. */
    private List<GraveHandler.Saved> savedGraves = List.of();

    public FloorJob(int floor, boolean rebuild, boolean populateOnly, int popLevel) {
        super("floor:" + floor, "Floor " + floor);
        this.floor = floor;
        this.rebuild = rebuild;
        this.populateOnly = populateOnly;
        this.popLevel = Math.max(1, popLevel);
    }

    @Override
    public int percent() {
        return switch (phase) {
            case PLAN, FORCE -> 0;
            case WAIT -> 5;
            // Progress moves linearly with the column cursor: CLEAR spans 8–18% and CELLS spans
            // 20–70%. Math.max keeps a zero-size plan from dividing by zero.
            case CLEAR -> 8 + (int) (10L * cursor / Math.max(1, plan.size * plan.size));
            case CELLS -> 20 + (int) (50L * cursor / Math.max(1, plan.size * plan.size));
            case DECOS -> 75;
            case FEATURES -> 85;
            case PURGE -> 88;
            // The mob phase spans 90–99% of progress. A target of zero reports a flat 90% instead
            // of dividing.
            case MOBS -> 90 + (mobTarget == 0 ? 0 : (9 * mobIndex / Math.max(1, mobTarget)));
            case FINISH -> 99;
        };
    }

    @Override public String status() { return phase.name(); }

    public long placedBlocks() { return placed; }

    public int spawnedMobs() { return spawned; }

    @Override
    public boolean step(MinecraftServer server, WorkQueue.Budget budget) {
        ServerLevel level = server.getLevel(DungeonRegistries.DUNGEON);
        if (level == null) { failed = true; return true; }
        DungeonStore store = DungeonStore.get(server);
        if (startedTick < 0) startedTick = server.getTickCount();

        // This loop runs at most 16 phase transitions in one tick, so short phases like PLAN,
        // FEATURES and PURGE can finish together. A phase that returns false ends the tick, and an
        // exhausted budget stops further transitions.
        for (int guard = 0; guard < 16; guard++) {
            boolean advance = true;
            switch (phase) {
                case PLAN -> {
                    total = store.ensureTower(server);
                    plan = FloorPlan.generate(level.getSeed(), floor, total);
                    // The RNG mixes in the tick count, so chest loot and mob rolls differ between
                    // runs on the same floor. The layout itself comes only from the seed and floor
                    // number.
                    rng = RandomSource.create(Spire.mix(level.getSeed(), floor, server.getTickCount()));
                    if (!populateOnly) {
                        // Mark the floor un-built until the job finishes.
                        DungeonStore.FloorState fs = store.floor(floor);
                        fs.built = false;
                        store.setDirty();
                    }
                }
                case FORCE -> advance = forceSome(level);
                case WAIT -> advance = waitForChunks(level);
                case CLEAR -> {
                    // This block runs once per job even though CLEAR spans many ticks. Players
                    // must be sent home and graves collected before the sweep removes the blocks
                    // beneath them.
                    if (!playersMoved) { evacuate(server, level); savedGraves = GraveHandler.collect(level, Spire.bounds(floor)); playersMoved = true; }
                    advance = sweep(level, budget, true);
                    // Leftover entities are discarded only after the whole column clear finishes.
                    // The cursor is reset here as well as after the transition, so CELLS starts at
                    // column zero.
                    if (advance) { discardEntities(level, false); cursor = 0; }
                }
                case CELLS -> advance = sweep(level, budget, false);
                case DECOS -> advance = decos(level, budget);
                case FEATURES -> advance = features(level);
                // PURGE always advances in one step. It removes only tagged spire mobs, then
                // replaces chests and crystals.
                case PURGE -> { discardEntities(level, true); refreshChests(level); }
                case MOBS -> advance = mobs(level);
                case FINISH -> { finish(server, store, level); return true; }
            }
            if (!advance) return false;
            phase = next(phase);
            // Every phase that uses the cursor starts from zero, whichever phase ran before it.
            cursor = 0;
            if (!budget.ok()) return false;
        }
        return false;
    }

    /** The phase that follows {@code p} in the job's fixed sequence. */
    private Phase next(Phase p) {
        return switch (p) {
            case PLAN -> Phase.FORCE;
            case FORCE -> Phase.WAIT;
            // Repopulation skips all block work. A first build skips CLEAR because there is no
            // previous floor to wipe.
            case WAIT -> populateOnly ? Phase.PURGE : (rebuild ? Phase.CLEAR : Phase.CELLS);
            case CLEAR -> Phase.CELLS;
            case CELLS -> Phase.DECOS;
            case DECOS -> Phase.FEATURES;
            case FEATURES -> Phase.MOBS;
            case PURGE -> Phase.MOBS;
            case MOBS -> Phase.FINISH;
            default -> Phase.FINISH;
        };
    }

    /** Release whatever forceloads this job still holds — safe after success, failure, or quit. */
    @Override
    public void cleanup(MinecraftServer server) {
        ServerLevel level = server.getLevel(DungeonRegistries.DUNGEON);
        // The forced flag makes this a no-op when forcing never began.
        if (level != null && forced) forceChunks(level, false);
    }

    // ---- chunk forceload + wait ----

    /** Lists every chunk the build touches the first time it's needed (PLAN sets plan.size). */
    private void listChunks() {
        // The list is built only once, and only after PLAN has produced a plan. Later calls reuse
        // it.
        if (!chunks.isEmpty() || plan == null) return;
        // X chunks cover the floor's offset span, while Z chunks always start at 0. For example,
        // size 48 covers cz 0..2.
        for (int cx = plan.ox >> 4; cx <= (plan.ox + plan.size - 1) >> 4; cx++)
            for (int cz = 0; cz <= (plan.size - 1) >> 4; cz++) chunks.add(new long[]{cx, cz});
    }

    private boolean forceSome(ServerLevel level) {
        listChunks(); // ensure the chunk list exists before forcing
        int n = 0;
        // At most eight chunks are forceloaded per call, which spreads the chunk-load requests
        // over several ticks.
        while (n < 8 && forceIdx < chunks.size()) {
            long[] c = chunks.get(forceIdx++);
            ChunkHold.hold(level, (int) c[0], (int) c[1]); forced = true; n++;
        }
        return forceIdx >= chunks.size();
    }

    private void forceChunks(ServerLevel level, boolean on) {
        listChunks();
        for (long[] c : chunks) {
            if (on) ChunkHold.hold(level, (int) c[0], (int) c[1]);
            else ChunkHold.release(level, (int) c[0], (int) c[1]);
        }
        forced = on;
    }

    private boolean waitForChunks(ServerLevel level) {
        waitTicks++;
        boolean all = true;
        for (long[] c : chunks) {
            if (level.getChunkSource().getChunkNow((int) c[0], (int) c[1]) == null) { all = false; break; }
        }
        // The job keeps waiting until every chunk is present or the configured timeout is passed.
        // After the timeout it builds anyway and logs a warning.
        if (!all && waitTicks <= DungeonConfig.buildChunkWaitTicks) return false;
        if (!all) Torvalia.LOGGER.warn("Floor {}: chunks not fully loaded after {} ticks, building anyway", floor, waitTicks);
        // Wait a short grace period before the block writes start.
        grace++;
        // There are 20 grace ticks after the chunks load. The second condition bounds the whole
        // wait at the timeout plus 20 ticks, even if grace has barely started.
        return grace >= 20 || waitTicks > DungeonConfig.buildChunkWaitTicks + 20;
    }

    // ---- block sweeps ----

    private void set(ServerLevel level, int x, int y, int z, BlockState state) {
        level.setBlock(mp.set(x, y, z), state, BULK);
        placed++;
    }

    /**
     * Walks the {@code size × size} columns as far as the {@code budget} allows.
     * @param clear when true, empty columns are filled with bedrock and room columns are cleared to
     *              air; otherwise the floors, walls and ceilings are placed.
     * @return true when the sweep finished (cursor reached {@code size*size}).
     */
    private boolean sweep(ServerLevel level, WorkQueue.Budget budget, boolean clear) {
        int n = plan.size * plan.size;
        BlockState air = Blocks.AIR.defaultBlockState();
        while (cursor < n) {
            if (!budget.ok()) return false;
            int idx = cursor++;
            // A column where both heights are zero or less lies outside every room and wall. In a
            // rebuild it is sealed with bedrock; in a normal build it is skipped.
            int hh = plan.h[idx], wh = plan.wh[idx];
            if (hh <= 0 && wh <= 0) {
                if (!clear) continue;
                int x0 = plan.ox + (idx % plan.size), z0 = idx / plan.size;
                int cost0 = 0;
                // Solid bedrock fills y 38 through 80. Blocks that are already bedrock are not
                // rewritten and do not cost budget.
                for (int y = 38; y <= 80; y++) {
                    if (!level.getBlockState(mp.set(x0, y, z0)).is(Blocks.BEDROCK)) { set(level, x0, y, z0, Blocks.BEDROCK.defaultBlockState()); cost0++; }
                }
                // Each column charges at least 1 budget, even when nothing changed, so the sweep
                // always makes progress against the budget.
                budget.use(Math.max(1, cost0));
                continue;
            }
            int i = idx % plan.size, j = idx / plan.size;
            int x = plan.ox + i;
            int cost = 0;
            if (clear) {
                // The clear reaches one block above the room or wall top. For example, hh=5 clears
                // y 38..46, which covers the old ceiling at 40+5+1.
                int top = (hh > 0 ? hh : wh) + 1;
                for (int y = 38; y <= 40 + top; y++) {
                    if (!level.getBlockState(mp.set(x, y, j)).isAir()) { set(level, x, y, j, air); cost++; }
                }
                budget.use(Math.max(1, cost));
            } else if (hh > 0) {
                set(level, x, 40, j, plan.floorState(i, j));
                // Room column layout is the floor at y 40, air from 41 to 40+hh, and the ceiling
                // at 41+hh. That makes hh+2 writes, which matches the budget charged.
                for (int y = 41; y <= 40 + hh; y++) set(level, x, y, j, air);
                set(level, x, 40 + hh + 1, j, plan.ceilingState(i, j));
                budget.use(hh + 2);
            } else {
                // Wall columns run from y 40 through 41+wh, which is wh+2 writes.
                for (int y = 40; y <= 40 + wh + 1; y++) set(level, x, y, j, plan.wallState(x, y, j));
                budget.use(wh + 2);
            }
        }
        return true;
    }

    private boolean decos(ServerLevel level, WorkQueue.Budget budget) {
        if (decoIt == null) decoIt = plan.decos.entrySet().iterator();
        while (decoIt.hasNext()) {
            if (!budget.ok()) return false;
            Map.Entry<Long, BlockState> e = decoIt.next();
            long k = e.getKey();
            // The key packs y in the high 32 bits, the z column j in bits 16–31 and the x index i
            // in bits 0–15. Both i and j are offsets within the plan.
            int y = (int) (k >> 32), j = (int) ((k >> 16) & 0xFFFF), i = (int) (k & 0xFFFF);
            set(level, plan.ox + i, y, j, e.getValue());
            budget.use(1);
        }
        // The iterator is cleared so that a later decos call on this job starts a fresh pass.
        decoIt = null;
        return true;
    }

    private boolean features(ServerLevel level) {
        DungeonStore store = DungeonStore.get(level.getServer());
        DungeonStore.FloorState fs = store.floor(floor);
        // A rebuild revives the boss before the exits and crystals read it; repopulation keeps it.
        if (rebuild) fs.bossDead = false;
        PortalPlacer.place(level, plan.downPortal, GateExitBlock.Kind.DOWN, Direction.WEST);
        if (plan.kind == Spire.Kind.NORMAL || plan.kind == Spire.Kind.REST)
            PortalPlacer.place(level, plan.upPortal, GateExitBlock.Kind.UP, Direction.EAST);
        // On a gate floor with a slain boss, the up slot gets a HOME exit. On other boss floors it
        // gets an UP exit, and only once the boss is dead.
        if (fs.bossDead && Spire.isGate(floor))
            PortalPlacer.place(level, plan.upPortal, GateExitBlock.Kind.HOME, Direction.EAST);
        else if (fs.bossDead && plan.kind == Spire.Kind.BOSS)
            PortalPlacer.place(level, plan.upPortal, GateExitBlock.Kind.UP, Direction.EAST);
        placeChests(level);
        placeCrystals(level, fs);
        // Restored graves are placed at the new down-arrival point. The list is emptied so a
        // repeat call cannot restore them twice.
        if (!savedGraves.isEmpty()) { GraveHandler.restore(level, savedGraves, plan.downArrive); savedGraves = List.of(); }
        return true;
    }

    private void placeChests(ServerLevel level) {
        boolean rest = plan.kind == Spire.Kind.REST;
        for (FloorPlan.Chest c : plan.chests) FloorPopulator.placeChest(level, c, floor, total, rng, rest);
    }

    private void refreshChests(ServerLevel level) {
        placeChests(level);
        placeCrystals(level, DungeonStore.get(level.getServer()).floor(floor));
    }

    /** Places the floor's mana crystals, weakened if the guardian is already down. */
    private void placeCrystals(ServerLevel level, DungeonStore.FloorState fs) {
        BlockState st = DungeonRegistries.MANA_CRYSTAL.get().defaultBlockState()
            .setValue(ManaCrystalBlock.WEAKENED, fs.bossDead);
        for (BlockPos p : plan.crystals) level.setBlock(p, st, Block.UPDATE_ALL);
        // The stored crystal list is a copy, so later changes to the store do not alter the plan.
        fs.crystals = new ArrayList<>(plan.crystals);
    }

    // ---- entities ----

    private void evacuate(MinecraftServer server, ServerLevel level) {
        AABB box = Spire.bounds(floor);
        for (ServerPlayer p : level.getPlayers(pl -> box.contains(pl.getX(), pl.getY(), pl.getZ())))
            DungeonManager.sendHome(p);
    }

    /** @param onlySpireMobs when true, only entities tagged as spire mobs are removed; players are never removed. */
    private void discardEntities(ServerLevel level, boolean onlySpireMobs) {
        AABB box = Spire.bounds(floor);
        for (Entity e : level.getEntitiesOfClass(Entity.class, box)) {
            if (e instanceof Player) continue;
            // The "torvalia_mob" tag marks mobs this spire spawned. Players are always skipped.
            if (onlySpireMobs && !e.entityTags().contains("torvalia_mob")) continue;
            e.discard();
        }
    }

    /** On gate floors, spots within 10 blocks of a rift or the down-arrival point get no mob. */
    private boolean nearArrival(BlockPos spot) {
        if (!Spire.isGate(floor)) return false;
        double r2 = 100.0;
        for (BlockPos p : plan.rifts) if (p.distSqr(spot) < r2) return true;
        return plan.downArrive != null && plan.downArrive.distSqr(spot) < r2;
    }

    private boolean mobs(ServerLevel level) {
        if (plan.kind == Spire.Kind.REST) return true;
        // The target is computed only on the first call. The phase resumes across ticks from
        // mobIndex.
        if (mobIndex == 0 && mobTarget == 0)
            mobTarget = Spire.isGate(floor) && !plan.mobSpots.isEmpty()
                ? FloorPopulator.gateMobCount(Spire.rank(floor, total), rng)
                : FloorPopulator.mobCount(plan);

        // Gate floors spawn three times the configured per-tick rate. A config value of zero or
        // less still spawns one per tick.
        int budget = Math.max(1, DungeonConfig.mobsPerTick) * (Spire.isGate(floor) ? 3 : 1);
        while (budget-- > 0 && mobIndex < mobTarget) {
            BlockPos spot = plan.mobSpots.get(mobIndex % plan.mobSpots.size());
            // Once the target exceeds the number of spots, the spots are reused in turn. Reused
            // spots are jittered by up to ±3 blocks when the shifted cell is air above solid
            // ground.
            if (mobIndex >= plan.mobSpots.size()) {
                BlockPos near = spot.offset(rng.nextInt(7) - 3, 0, rng.nextInt(7) - 3);
                if (level.getBlockState(near).isAir() && level.getBlockState(near.below()).isSolid()) spot = near;
            }
            // A suppressed or failed spawn still advances mobIndex, so the spawned count can be
            // lower than the target.
            Mob m = nearArrival(spot) ? null : FloorPopulator.spawnRegular(level, spot, plan, popLevel, rng, 1.0);
            if (m != null) spawned++;
            mobIndex++;
        }
        // The boss waits until all regular mobs are placed.
        if (mobIndex < mobTarget) return false;

        if (!bossSpawned && plan.boss != null) {
            // The flag is set before spawning, so a failed boss spawn is never retried.
            bossSpawned = true;
            Mob boss = FloorPopulator.spawnBoss(level, plan, popLevel);
            if (boss != null) spawned++;
            // Boss escorts: four, plus one per ten scaled floors.
            int escorts = 4 + Spire.scaleFloor(floor, total) / 10;
            for (int k = 0; k < escorts; k++) {
                // Escorts are placed within ±6 blocks of the boss on the same y level. Any offset
                // that is not air above solid ground is skipped, not rerolled.
                BlockPos spot = plan.boss.offset(rng.nextInt(13) - 6, 0, rng.nextInt(13) - 6);
                if (level.getBlockState(spot).isAir() && level.getBlockState(spot.below()).isSolid()) {
                    Mob m = FloorPopulator.spawnRegular(level, spot, plan, popLevel, rng, 1.3);
                    if (m != null) spawned++;
                }
            }
        }
        return true;
    }

    private void finish(MinecraftServer server, DungeonStore store, ServerLevel level) {
        long now = server.overworld().getGameTime();
        DungeonStore.FloorState fs = store.floor(floor);
        if (!populateOnly) {
            EchoManager.forgetExploration();
            fs.built = true;
            fs.downArrive = plan.downArrive;
            fs.upArrive = plan.upArrive;
            fs.upPortal = plan.upPortal;
            fs.rifts = new ArrayList<>(plan.rifts);
        }
        fs.populatedAt = now;
        fs.popLevel = popLevel;
        fs.totalMobs = spawned;
        fs.kills = 0;
        fs.cleared = plan.kind == Spire.Kind.REST; // rest rooms have no foes
        fs.clearedAt = fs.cleared ? now : 0L;
        store.setDirty();
        Torvalia.LOGGER.info("Floor {} {} ({}, {}): {} blocks, {} mobs, {} ticks", floor,
            populateOnly ? "repopulated" : (rebuild ? "rebuilt" : "built"), plan.theme.label(), plan.kind,
            placed, spawned, server.getTickCount() - startedTick);
    }
}
