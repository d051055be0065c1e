/*
 * Drives the server side of the dungeon. Event handlers route deaths, block protection and joins,
 * and a per-tick loop runs the work queue, pending teleports, spawn protection, gate upkeep and
 * natural gate spawning. Gate entries and exit portals all lead into travelFloor. travelFloor
 * either teleports at once through completeTravel or registers the player on a queued FloorJob and
 * holds them. Static maps and sets hold per-run state shared between the handlers and the tick.
 * Lasting state lives in DungeonStore and is flagged with setDirty after every change. init must
 * run once to hook everything up.
 */
package dev.torvalia.dungeon;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.BlockEvent;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.torvalia.Torvalia;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Progression;
import dev.torvalia.sound.TorvaliaSounds;
import dev.torvalia.trade.TradeItems;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.StructureTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public final class DungeonManager {
    /**
     * Entity tag marking a counted floor monster; onMobDeath and checkClear only count mobs
     * carrying it.
     */
    public static final String TAG_MOB = "torvalia_mob";
    /**
     * Entity tag marking a floor guardian; a death with this tag takes the boss path before the
     * TAG_MOB check is reached.
     */
    public static final String TAG_BOSS = "torvalia_boss";
    private static final String PREFIX = "[Torvalia] ";

    /**
     * Game time at which each player may use a portal again; a missing entry reads as 0, so the
     * player is ready at once.
     */
    private static final Map<UUID, Long> COOLDOWNS = new HashMap<>();
    /**
     * Players who logged in inside the dungeon while off any floor or on an unbuilt floor; the
     * tick sends them home once they are online.
     */
    private static final Set<UUID> PENDING_HOME = new HashSet<>();
    /**
     * Players who died in the dungeon; the respawn handler moves each one into PENDING_RESPAWN.
     */
    private static final Set<UUID> FAILED = new HashSet<>();
    /**
     * Players whose post-death teleport waits until they are alive again; the tick drains it
     * through respawnAfterFall.
     */
    private static final Set<UUID> PENDING_RESPAWN = new HashSet<>();
    /**
     * Last game time each gate instance floor was occupied or had a queued job; freeInstances
     * measures idle time from here.
     */
    private static final Map<Integer, Long> INSTANCE_SEEN = new HashMap<>();
    /**
     * Set once the first tower-build check has run this server session; the stop handler resets
     * it.
     */
    private static boolean towerChecked;
    /**
     * Self-test progress: 0 not started, 1 while setting up, 2 waiting for builds, 3 finished (the
     * bot may then run).
     */
    private static int selfTestStage;
    /**
     * Outstanding self-test build callbacks; each callback decrements it, and stage 2 ends only
     * once it reaches zero.
     */
    private static int selfTestPending;
    /**
     * System.nanoTime at self-test start, used only for the final elapsed-time log.
     */
    private static long selfTestStart;
    /** Instance key shared by everyone entering the same gate. */
    private static final UUID SHARED = new UUID(0L, 0L);
    /** Players under gate spawn protection, mapped to the game time it ends. */
    private static final Map<UUID, Long> PROTECTED = new HashMap<>();

    /**
     * Static-only holder; never instantiated.
     */
    private DungeonManager() {}

    public static void init() {
        // Registries are set up before any handler that looks up the dungeon dimension or blocks
        // is registered.
        DungeonRegistries.init();
        DungeonCommands.register();
        GateLabels.init();
        Parties.init();

        TickEvent.SERVER_POST.register(DungeonManager::tick);
        LifecycleEvent.SERVER_STARTED.register(DungeonManager::onStarted);
        // Static fields outlive a server in the same JVM, so per-run state is cleared here before
        // another world starts.
        LifecycleEvent.SERVER_STOPPED.register(server -> {
            COOLDOWNS.clear();
            PENDING_HOME.clear();
            PENDING_RESPAWN.clear();
            FAILED.clear();
            WorkQueue.reset(server);
            GatePull.reset();
            towerChecked = false;
            selfTestStage = 0;
        });

        // A player who logged out inside the dungeon may come back to a floor that is not
        // standing.
        PlayerEvent.PLAYER_JOIN.register(player -> {
            if (player.level().dimension().equals(DungeonRegistries.DUNGEON)) {
                DungeonStore store = DungeonStore.get(player.level().getServer());
                int f = Spire.floorAt(player.getX(), player.getZ(), store.totalFloors);
                // floorAt returns 0 for positions outside every floor; in that case, or when the
                // floor is not built, the player is queued to be sent home on the next tick.
                if (f == 0 || !store.floor(f).built) PENDING_HOME.add(player.getUUID());
            }
        });
        PlayerEvent.PLAYER_RESPAWN.register((player, conqueredEnd, reason) -> {
            // remove returns true only for a player marked on death, so an ordinary respawn
            // elsewhere queues nothing.
            if (FAILED.remove(player.getUUID())) PENDING_RESPAWN.add(player.getUUID());
        });

        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            // Only server-side deaths inside the dungeon dimension are handled; everything else
            // passes through untouched.
            if (!entity.level().isClientSide() && entity.level().dimension().equals(DungeonRegistries.DUNGEON)) {
                if (entity instanceof ServerPlayer sp) {
                    // Every dungeon player death is marked, gate deaths included; respawnAfterFall
                    // later tells them apart through GATE_DEATHS.
                    FAILED.add(sp.getUUID());
                    DungeonStore store = DungeonStore.get(sp.level().getServer());
                    // A death in a gate dungeon wakes the player outside the gate, which stays open.
                    if (Spire.isGate(Spire.floorAt(sp.getX(), sp.getZ(), store.totalFloors))) {
                        GATE_DEATHS.add(sp.getUUID());
                        sp.sendSystemMessage(Component.literal(PREFIX + "You fell in the gate dungeon. You will "
                                + "wake outside the gate, which is still open.").withStyle(ChatFormatting.RED));
                        return EventResult.pass();
                    }
                    // The message reflects the same rule respawnAfterFall applies: rest-floor
                    // respawn mode with a recorded rest floor, otherwise the entrance.
                    int rest = store.progressOf(sp.getUUID()).lastRest;
                    String where = DungeonConfig.deathRespawnMode == 1 && rest > 0
                            ? "at rest floor " + rest : "at the tower entrance";
                    sp.sendSystemMessage(Component.literal(PREFIX + "You fell in the Spire. You will wake "
                            + where + "; your belongings rest in a grave where you fell.").withStyle(ChatFormatting.RED));
                } else if (entity instanceof Mob && entity.level() instanceof ServerLevel level) {
                    // Non-player deaths only count when they are Mobs on a ServerLevel.
                    onMobDeath(level, entity);
                }
            }
            // Deaths are never cancelled; the handler only records and reacts.
            return EventResult.pass();
        });

        // Breaking a dungeon chest scatters its whole contents.
        Compat.onBlockBreak((level, pos, state, player) -> {
            // Only a player breaking a vanilla chest inside the dungeon dimension triggers the
            // scatter.
            if (player != null && state.is(Blocks.CHEST)
                    && level instanceof ServerLevel sl && sl.dimension().equals(DungeonRegistries.DUNGEON)
                    && sl.getBlockEntity(pos) instanceof ChestBlockEntity chest) {
                // The contents are spilled at the chest position and the break is then
                // interrupted, so the chest block stays where it was and its stored items are out
                // on the ground.
                Containers.dropContents(sl, pos, chest);
                chest.setChanged();
                sl.playSound(null, pos, TorvaliaSounds.custom("chest.smash"), SoundSource.BLOCKS, 1.0f, 1.0f);
                return EventResult.interruptFalse();
            }
            // Breaks without a player (pistons, explosions) are not blocked.
            if (state.is(DungeonRegistries.MANA_CRYSTAL.get())) return EventResult.pass(); // mana crystals may always be broken
            // Creative players bypass protection unless protectFromCreative is set.
            if (player != null && (DungeonConfig.protectFromCreative || !player.isCreative())
                    && protectedBlock(level, pos)) return EventResult.interruptFalse();
            return EventResult.pass();
        });
        // Only placements by a Player are checked, with the same creative exemption as breaking;
        // placements by other entities or with no entity pass.
        BlockEvent.PLACE.register((level, pos, state, entity) ->
                (entity instanceof Player p && (DungeonConfig.protectFromCreative || !p.isCreative()) && protectedBlock(level, pos))
                        ? EventResult.interruptFalse() : EventResult.pass());
    }

    /** The dungeon dimension is always protected; the tower's protected box too when tower protection is on. */
    private static boolean protectedBlock(LevelAccessor level, BlockPos pos) {
        // Accessors that are not a full Level are never treated as protected.
        if (!(level instanceof Level l)) return false;
        if (l.dimension().equals(DungeonRegistries.DUNGEON)) return true;
        // The tower box only applies in the overworld and needs a server to reach the store.
        if (DungeonConfig.towerProtect && l.dimension().equals(Level.OVERWORLD) && l.getServer() != null) {
            AABB box = TowerJob.protectedBox(DungeonStore.get(l.getServer()));
            // The block centre is tested, so a block counts as protected exactly when its centre
            // lies inside the box.
            return box != null && box.contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        }
        return false;
    }

    private static void onStarted(MinecraftServer server) {
        // On start, chunk holds from the previous run are released for work that did not complete.
        DungeonStore store = DungeonStore.get(server);
        // Release chunk holds left behind by floors whose build or population never finished.
        ServerLevel dungeon = server.getLevel(DungeonRegistries.DUNGEON);
        if (dungeon != null) {
            int s = Spire.size();
            for (DungeonStore.FloorState fs : store.floors.values()) {
                // A built AND populated floor keeps its chunks; only the others are released.
                if (fs.built && fs.populatedAt > 0) continue;
                // Floors lie side by side along x, each s blocks wide starting at z = 0. For
                // example, ox = 256 and s = 48 give chunk columns 16..18 (303 >> 4 = 18) and cz
                // 0..2.
                int ox = Spire.originX(fs.floor);
                for (int cx = ox >> 4; cx <= (ox + s - 1) >> 4; cx++)
                    for (int cz = 0; cz <= (s - 1) >> 4; cz++) ChunkHold.release(dungeon, cx, cz);
            }
        }
        // A tower placed but never built may have left holds around its site.
        if (store.towerPlaced && !store.towerBuilt) {
            // The radius is the stored tower radius, or the configured one when none is stored,
            // raised to at least 10 and padded by 9. For example, 0 stored and 6 configured give
            // max(10, 6) + 9 = 19 blocks around towerPos.
            int r = Math.max(10, store.towerRadius > 0 ? store.towerRadius : DungeonConfig.towerRadius) + 9;
            BlockPos c = store.towerPos;
            ServerLevel overworld = server.overworld();
            for (int x = (c.getX() - r) >> 4; x <= (c.getX() + r) >> 4; x++)
                for (int z = (c.getZ() - r) >> 4; z <= (c.getZ() + r) >> 4; z++)
                    ChunkHold.release(overworld, x, z);
        }
    }

    private static long now(MinecraftServer server) {
        // Overworld game time is the single clock for cooldowns, clears, protection and instance
        // idling, so every stored timestamp compares against it.
        return server.overworld().getGameTime();
    }

    /** True if this player's portal cooldown has run out and no pending job is holding them. */
    public static boolean portalReady(ServerPlayer player) {
        // A player held by a queued job may not use portals even after the cooldown ends.
        if (WorkQueue.isHolding(player.getUUID())) return false;
        return now(player.level().getServer()) >= COOLDOWNS.getOrDefault(player.getUUID(), 0L);
    }

    public static void markPortalUsed(ServerPlayer player) {
        // Stores the game time at which the next portal use is allowed; every teleport path in
        // this class calls it.
        COOLDOWNS.put(player.getUUID(), now(player.level().getServer()) + DungeonConfig.portalCooldownTicks);
    }

    // ------------------------------------------------------------------
    // Gates: each gate block is assigned a gate dungeon when first catalogued.

    public static void enterGate(ServerPlayer player, BlockPos gatePos, GateRank rank) {
        // Gate entry is silently ignored during the cooldown; the dimension check below reports an
        // error instead.
        if (!portalReady(player)) return;
        ServerLevel from = player.level();
        MinecraftServer server = from.getServer();
        if (server.getLevel(DungeonRegistries.DUNGEON) == null) {
            player.sendSystemMessage(Component.literal(PREFIX + "The dungeon dimension is not loaded.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // Gates inside the dungeon itself do nothing.
        if (from.dimension().equals(DungeonRegistries.DUNGEON)) return;
        DungeonStore store = DungeonStore.get(server);

        // The tower gate skips all gate-dungeon logic and goes to the highest floor the player has
        // reached, at least 1, arriving at the bottom.
        if (store.isTowerGate(from.dimension(), gatePos)) {
            markPortalUsed(player);
            store.returns.remove(player.getUUID()); // the tower *is* the way home; clear any stale shortcut
            store.setDirty(); // persist the cleared return
            player.sendSystemMessage(Component.translatableWithFallback("torvalia.tower.enter",
                    "You pass beneath the arch of the Spire.").withStyle(ChatFormatting.LIGHT_PURPLE));
            travelFloor(player, Math.max(1, store.progressOf(player.getUUID()).highest), WorkQueue.Dest.BOTTOM);
            return;
        }

        // Any other gate opens one shared dungeon instance for everyone who enters it.
        int total = store.ensureTower(server);
        DungeonStore.GateRef g = store.gateAt(from.dimension(), gatePos);
        // An uncatalogued gate is catalogued here as a non-natural gate; a known gate pointing at
        // a mainline floor is given a gate dungeon first.
        if (g == null) g = newGate(store, from.dimension(), gatePos, rank, false, now(server));
        else if (!Spire.isGate(g.floor)) assignDungeon(store, g, rank); // catalogued gate without a gate dungeon yet
        // A gate closed by its guardian's death refuses entry until maintainGates removes the
        // block.
        if (g.cleared) {
            player.sendSystemMessage(Component.literal(PREFIX + "This gate has been closed.")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        // The use count also feeds the hash in freeGateIndex, so later reassignments start probing
        // at a different slot.
        g.uses++;
        // A player standing right at the gate gets a return point a little in front of it instead.
        double rx = player.getX();
        double rz = player.getZ();
        double dx = rx - (gatePos.getX() + 0.5);
        double dz = rz - (gatePos.getZ() + 0.5);
        // "Right at the gate" means within 2 blocks vertically and 2 horizontally (squared
        // distance under 4). With the gate facing EAST, the return point becomes gateX + 0.5 + 2.2
        // on x and the gate's z centre, 2.2 blocks in front of it.
        if (Math.abs(player.getY() - gatePos.getY()) < 2.0 && dx * dx + dz * dz < 4.0) {
            // If the block is no longer a gate, SOUTH is assumed for the offset.
            Direction f = from.getBlockState(gatePos).getBlock() instanceof GateBlock
                    ? from.getBlockState(gatePos).getValue(GateBlock.FACING) : Direction.SOUTH;
            rx = gatePos.getX() + 0.5 + f.getStepX() * 2.2;
            rz = gatePos.getZ() + 0.5 + f.getStepZ() * 2.2;
        }
        // The return point keeps the player's own height and yaw; sendHome later uses it and
        // removes it.
        store.returns.put(player.getUUID(), new DungeonStore.Return(player.getUUID(), from.dimension(),
                rx, player.getY(), rz, player.getYRot()));
        store.setDirty();
        markPortalUsed(player);
        GatePull.grantImmunity(player);
        // The rank is derived from the gate's assigned floor, not from the rank argument, which
        // only matters when a dungeon is assigned.
        GateRank r = Spire.rank(g.floor, total);
        // All entrants use the SHARED key, so the first entry allocates the instance floor and
        // everyone after joins the same one.
        int floor = instanceFloor(store, g, SHARED, r);
        player.sendSystemMessage(Component.literal(PREFIX + "You are pulled through the gate into a "
                + r.label() + " dungeon!").withStyle(r.color()));
        // RIFT arrival lets riftFor choose the landing point, keeping a party together.
        travelFloor(player, floor, WorkQueue.Dest.RIFT);
    }

    // ------------------------------------------------------------------
    // Tower exits (every floor's two portals).

    /** Resolve a click on a dungeon exit portal; {@code pos} is the clicked block. */
    public static void usePortal(ServerPlayer player, BlockPos pos, GateExitBlock.Kind kind) {
        // The cooldown is checked before anything else, so a double click within it does nothing.
        if (!portalReady(player)) return;
        MinecraftServer server = player.level().getServer();
        if (!player.level().dimension().equals(DungeonRegistries.DUNGEON)) return;
        DungeonStore store = DungeonStore.get(server);
        int total = store.totalFloors;
        // The floor comes from the clicked block, not from the player's position.
        int f = Spire.floorAt(pos.getX(), pos.getZ(), total);
        // On gate floors the kind of exit block does not matter.
        if (Spire.isGate(f)) { // a gate dungeon: its exit is always home
            markPortalUsed(player);
            sendHome(player);
            return;
        }
        switch (kind) {
            // HOME relies on sendHome to set the cooldown itself.
            case HOME -> sendHome(player);
            case UP -> {
                // On the top floor (f == total) the UP portal does nothing; f == 0 means the block
                // lies outside every floor.
                if (f > 0 && f < total) {
                    markPortalUsed(player);
                    travelFloor(player, f + 1, WorkQueue.Dest.BOTTOM);
                }
            }
            case DOWN -> {
                // DOWN from floor 1 leaves the tower through exitTower rather than travelling to a
                // floor 0.
                if (f == 1) {
                    markPortalUsed(player);
                    exitTower(player);
                } else if (f > 1) {
                    markPortalUsed(player);
                    travelFloor(player, f - 1, WorkQueue.Dest.TOP);
                }
            }
        }
    }

    // ------------------------------------------------------------------
    // Lazy floor travel.

    /** Send a player to a floor, building it on demand and populating it lazily. */
    public static void travelFloor(ServerPlayer player, int floor, WorkQueue.Dest dest) {
        MinecraftServer server = player.level().getServer();
        DungeonStore store = DungeonStore.get(server);
        // ensureTower runs first so the floor count used for clamping is current.
        int total = store.ensureTower(server);
        // Mainline floors are clamped into 1..total; with total = 50, 70 becomes 50 and 0 becomes
        // 1. Gate floor indices pass through unchanged.
        if (!Spire.isGate(floor)) floor = Math.max(1, Math.min(total, floor));
        // A missing dungeon dimension ends the call without a message.
        if (server.getLevel(DungeonRegistries.DUNGEON) == null) return;
        DungeonStore.FloorState fs = store.floor(floor);
        // Floor jobs are found by the key "floor:" plus the floor number, the same key regenFloor
        // and prebuildFloor check.
        WorkQueue.Job job = WorkQueue.find("floor:" + floor);

        // A floor that already has a queued job is joined rather than queued again.
        boolean solo = server.getPlayerList().getPlayerCount() <= 1;
        // Fast path: no job running, floor standing and not due for repopulation, so the player is
        // teleported immediately.
        if (job == null && fs.built && !needsRepopulate(fs, total, now(server), solo)) {
            completeTravel(server, player, floor, dest);
            return;
        }
        if (job == null) {
            // A boss floor whose guardian fell is wiped and rebuilt; an unbuilt floor that was
            // built before is wiped first as well; any other built floor is only repopulated.
            boolean bossReset = fs.built && fs.bossDead && isBossFloor(floor, total);
            // A non-zero upArrive on an unbuilt floor shows it was built before and still has
            // blocks to clear.
            boolean wipe = bossReset || !fs.built && !fs.upArrive.equals(BlockPos.ZERO);
            // The third argument is true only for a built floor that is not being reset for its
            // boss; the last one is the entering player's level.
            job = new FloorJob(floor, wipe, fs.built && !bossReset, PlayerDataStore.of(player).level);
            WorkQueue.enqueue(job);
        }
        // A player joining an existing job is only added to its waiting map with their own
        // destination.
        job.waiting.put(player.getUUID(), dest);
        // Holding makes portalReady refuse further portal use while the job runs.
        WorkQueue.hold(server);
        player.sendSystemMessage(Component.translatableWithFallback("torvalia.tower.forming",
                "The floor takes shape around you...").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.ITALIC));
    }

    static boolean isBossFloor(int floor, int total) {
        Spire.Kind kind = Spire.kind(floor, total);
        // Gate floors never count as boss floors here, even when their kind is BOSS or FINAL.
        return !Spire.isGate(floor) && (kind == Spire.Kind.BOSS || kind == Spire.Kind.FINAL);
    }

    /** Ticks after its clear before a boss floor resets: the configured delay plus a per-floor jitter. */
    static long bossDelay(DungeonStore.FloorState fs) {
        // floorMod keeps the jitter in 0..bossRepopulateJitter even for a negative hash. For
        // example, 6000 base and 1200 jitter give 6000..7200 ticks, fixed for a given floor and
        // clear time. A jitter of 0 adds nothing.
        return DungeonConfig.bossRepopulateTicks
                + Math.floorMod(Spire.mix(fs.clearedAt, fs.floor, 7L), DungeonConfig.bossRepopulateJitter + 1L);
    }

    /**
     * Should {@code fs} be rebuilt+repopulated before a visit? Rest floors never; a floor never
     * populated always; an uncleared floor never. A cleared floor always when playing solo,
     * otherwise once {@link DungeonConfig#repopulateTicks} (normal floors) or
     * {@linkplain #bossDelay(DungeonStore.FloorState) the boss delay} has passed since the clear.
     */
    static boolean needsRepopulate(DungeonStore.FloorState fs, int total, long now, boolean solo) {
        Spire.Kind kind = Spire.kind(fs.floor, total);
        if (kind == Spire.Kind.REST) return false;
        if (fs.populatedAt <= 0) return true;
        if (!fs.cleared) return false;
        if (solo) return true;
        // Every kind other than NORMAL reaching this point uses the boss delay. For example, with
        // repopulateTicks 6000, a clear at 10000 and now 15000, 5000 < 6000 keeps the floor as it
        // is.
        long delay = kind == Spire.Kind.NORMAL ? DungeonConfig.repopulateTicks : bossDelay(fs);
        return now - fs.clearedAt >= delay;
    }

    public static void completeTravel(MinecraftServer server, ServerPlayer player, int floor, WorkQueue.Dest dest) {
        ServerLevel dungeon = server.getLevel(DungeonRegistries.DUNGEON);
        DungeonStore store = DungeonStore.get(server);
        DungeonStore.FloorState fs = store.floor(floor);
        // Callers such as the fast path in travelFloor reach here only for built floors, but the
        // check is repeated for callers outside this class.
        if (dungeon == null || !fs.built) {
            player.sendSystemMessage(Component.literal(PREFIX + "That floor is not ready.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        BlockPos target = switch (dest) {
            case BOTTOM -> fs.downArrive;
            case TOP -> fs.upArrive;
            case RIFT -> riftFor(player, fs);
        };
        // BlockPos.ZERO marks an unset arrival, for instance TOP on a floor with no recorded
        // upArrive, so the bottom arrival is used instead.
        if (target.equals(BlockPos.ZERO)) target = fs.downArrive;
        markPortalUsed(player);
        GatePull.grantImmunity(player);
        // Arrivals face yaw -90, which is east in Minecraft.
        player.teleportTo(dungeon, target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                Set.of(), -90f, 0f, true);
        // Gate floors show their own banner and return early, so they never touch the player's
        // floor progress.
        if (Spire.isGate(floor)) {
            GateRank gr = Spire.rank(floor, store.totalFloors);
            player.sendSystemMessage(Component.literal(PREFIX + gr.label()
                    + " gate dungeon. Slay the guardian to close the gate and stop the monsters leaking out.")
                    .withStyle(gr.color(), ChatFormatting.BOLD));
            Compat.overlay(player, Component.literal(gr.label() + " Gate Dungeon").withStyle(gr.color()));
            // Spawn protection: strong resistance for a while after arriving, counted down on the overlay.
            if (DungeonConfig.gateSpawnProtectTicks > 0) {
                // Removing first matters because addEffect may keep an existing resistance instead
                // of the new one.
                player.removeEffect(MobEffects.RESISTANCE); // replace any resistance already active
                // Amplifier 4 is Resistance V. The effect lasts 10 ticks past the recorded end,
                // and the tick countdown removes it once PROTECTED says the time is up.
                player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,
                        DungeonConfig.gateSpawnProtectTicks + 10, 4, false, false));
                PROTECTED.put(player.getUUID(), now(server) + DungeonConfig.gateSpawnProtectTicks);
                Compat.overlay(player, Component.literal("Spawn protection: "
                        + (DungeonConfig.gateSpawnProtectTicks + 19) / 20 + "s").withStyle(ChatFormatting.AQUA));
            }
            return;
        }
        int total = store.totalFloors;
        Spire.Kind kind = Spire.kind(floor, total);
        GateRank rank = Spire.rank(floor, total);
        // Record the highest floor and the last rest floor reached.
        DungeonStore.Progress prog = store.progressOf(player.getUUID());
        // record is kept for the message below, so it must be read before prog.highest is updated.
        boolean record = floor > prog.highest;
        if (record) prog.highest = floor;
        // Reaching a rest floor makes it the respawn point used by respawnAfterFall.
        if (kind == Spire.Kind.REST) prog.lastRest = floor;
        store.setDirty();

        ChatFormatting color = kind == Spire.Kind.REST ? ChatFormatting.GREEN : rank.color();
        player.sendSystemMessage(Component.translatableWithFallback("torvalia.tower.floor",
                "Floor %s / %s", floor, total).withStyle(color, ChatFormatting.BOLD));
        Compat.overlay(player, Component.translatableWithFallback("torvalia.tower.floor_title",
                "Floor %s - %s", floor, Spire.describe(floor, total)).withStyle(color));
        // Floor 1 is never announced as a record, even on a player's first visit.
        if (record && floor > 1) player.sendSystemMessage(
                Component.translatableWithFallback("torvalia.tower.record",
                        "New highest floor reached!").withStyle(ChatFormatting.GOLD));
        if (kind == Spire.Kind.REST) {
            player.sendSystemMessage(Component.translatableWithFallback("torvalia.tower.rest",
                    "A safe haven. Rest by the fire; you will wake here if you fall.")
                    .withStyle(ChatFormatting.GREEN));
        } else if (kind == Spire.Kind.BOSS || kind == Spire.Kind.FINAL) {
            player.sendSystemMessage(Component.translatableWithFallback("torvalia.tower.boss",
                    "A guardian lairs on this floor. The way up is sealed until it falls.")
                    .withStyle(ChatFormatting.DARK_RED));
        }
    }

    public static void sendHome(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        DungeonStore store = DungeonStore.get(server);
        // The return is removed even when it cannot be used, so a stale entry is never tried
        // twice.
        DungeonStore.Return ret = store.returns.remove(player.getUUID());
        store.setDirty(); // persist the removal
        markPortalUsed(player);
        GatePull.grantImmunity(player);
        ServerLevel target = ret == null ? null : server.getLevel(ret.dim());
        // A missing return, or one whose dimension is not loaded, falls back to the tower door.
        if (target == null) {
            exitTower(player); // nothing to return to: fall back to the tower door
        } else {
            // Back to the recorded return point, facing the way the player faced when entering.
            player.teleportTo(target, ret.x(), ret.y(), ret.z(), Set.of(), ret.yaw(), 0f, true);
            player.sendSystemMessage(Component.literal(PREFIX + "You return from the Spire.")
                    .withStyle(ChatFormatting.GRAY));
        }
    }

    public static void exitTower(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        DungeonStore store = DungeonStore.get(server);
        // Leaving by the door also discards any gate return, so a later sendHome lands at the door
        // too.
        store.returns.remove(player.getUUID()); // clear any shortcut info
        store.setDirty(); // persist the removal
        markPortalUsed(player);
        GatePull.grantImmunity(player);
        if (store.towerBuilt) {
            BlockPos e = store.towerExit;
            // The player lands at the recorded tower exit facing yaw 180, north in Minecraft.
            player.teleportTo(server.overworld(), e.getX() + 0.5, e.getY(), e.getZ() + 0.5,
                    Set.of(), 180f, 0f, true);
        } else {
            // Before the tower is built there is no exit position, so the default spawn is used.
            Compat.teleportToDefaultSpawn(player);
        }
        player.sendSystemMessage(Component.literal(PREFIX + "You return from the Spire.")
                .withStyle(ChatFormatting.GRAY));
    }

    /** Teleport a player out of the dungeon back home. Returns false when not in the dungeon. */
    public static boolean leave(ServerPlayer player) {
        // Only players inside the dungeon dimension are sent home; the caller learns the outcome
        // from the return value.
        if (!player.level().dimension().equals(DungeonRegistries.DUNGEON)) return false;
        sendHome(player);
        return true;
    }

    // ------------------------------------------------------------------
    // Death accounting.

    private static void onMobDeath(ServerLevel level, Entity entity) {
        DungeonStore store = DungeonStore.get(level.getServer());
        int total = store.totalFloors;
        int f = Spire.floorAt(entity.getX(), entity.getZ(), total);
        // Deaths outside any floor (floorAt 0) and echo mobs are ignored entirely.
        if (f == 0 || entity.entityTags().contains("torvalia_echo")) return; // echoes do not count
        DungeonStore.FloorState fs = store.floor(f);
        // The boss tag is checked first, so a guardian that also carries TAG_MOB is never counted
        // as a kill.
        if (entity.entityTags().contains(TAG_BOSS)) {
            onBossDeath(level, store, fs, f, total);
            level.playSound(null, entity.blockPosition(), TorvaliaSounds.custom("boss.death"),
                    SoundSource.HOSTILE, 2.0f, 1.0f);
            MobLoot.dropBoss(level, entity, f, total, playersOnFloor(level, f));
        } else if (entity.entityTags().contains(TAG_MOB)) {
            // The kill counter is persisted at once; clearing compares it against totalMobs below.
            fs.kills++;
            store.setDirty();
            // The shown count is capped: 12 kills on a floor of 10 shows 10/10.
            Component msg = Component.literal("Monsters slain: " + Math.min(fs.kills, fs.totalMobs)
                    + "/" + fs.totalMobs).withStyle(Spire.rank(f, total).color());
            // For example, base 5 and per-floor 2 with a scaled floor of 10 give 25 XP, which
            // Parties.share then divides according to each player's share count.
            int killXp = DungeonConfig.mobKillXpBase + DungeonConfig.mobKillXpPerFloor * Spire.scaleFloor(f, total);
            List<ServerPlayer> here = playersOnFloor(level, f);
            for (ServerPlayer p : here) { Compat.overlay(p, msg); Progression.giveXp(p, Parties.share(killXp, Parties.shareCount(p, here))); }
            MobLoot.drop(level, entity, f, total, here);
            Spire.Kind kind = Spire.kind(f, total);
            // Only NORMAL floors clear by kill count, and only once (the cleared flag) and only
            // when the floor had monsters; boss floors clear through the boss death or checkClear.
            if (!fs.cleared && fs.totalMobs > 0 && fs.kills >= fs.totalMobs && kind == Spire.Kind.NORMAL) onFloorCleared(level, store, fs, f, total);
        }
    }

    /** Players currently standing on a floor of the dungeon level. */
    static List<ServerPlayer> playersOnFloor(ServerLevel dungeon, int floor) {
        // A player counts as on a floor only while inside that floor's bounds box, so players
        // elsewhere in the dungeon get nothing.
        AABB box = Spire.bounds(floor);
        return dungeon.getPlayers(p -> box.contains(p.getX(), p.getY(), p.getZ()));
    }

    private static void onFloorCleared(ServerLevel level, DungeonStore store, DungeonStore.FloorState fs, int f, int total) {
        fs.cleared = true;
        fs.clearedAt = now(level.getServer());
        store.setDirty();
        // This uses the raw floor number, not Spire.scaleFloor. For example, base 50 and per-floor
        // 10 on floor 7 give 120 XP before sharing.
        int xp = DungeonConfig.floorClearXpBase + DungeonConfig.floorClearXpPerFloor * f;
        List<ServerPlayer> here = playersOnFloor(level, f);
        for (ServerPlayer p : here) {
            p.sendSystemMessage(Component.literal(PREFIX + "Floor " + f + " cleared. The monsters will return in time.")
                    .withStyle(Spire.rank(f, total).color()));
            Progression.giveXp(p, Parties.share(xp, Parties.shareCount(p, here)));
        }
    }

    private static void onBossDeath(ServerLevel level, DungeonStore store, DungeonStore.FloorState fs, int f, int total) {
        MinecraftServer server = level.getServer();
        Spire.Kind kind = Spire.kind(f, total);
        GateRank rank = Spire.rank(f, total);
        // fin covers the Spire's final floor and every gate dungeon; both get a home portal and
        // the larger chest row.
        boolean gate = Spire.isGate(f), fin = kind == Spire.Kind.FINAL || gate;
        // bossDead is what needsRepopulate callers, freeInstances and the boss-floor reset in
        // maintainDungeon look for.
        fs.bossDead = true;
        // Every mana crystal on the floor is weakened.
        for (BlockPos cp : fs.crystals) {
            BlockState cs = level.getBlockState(cp);
            if (cs.is(DungeonRegistries.MANA_CRYSTAL.get())) {
                // Flag 3 updates neighbours and sends the change to clients; only positions still
                // holding a crystal are changed.
                level.setBlock(cp, cs.setValue(ManaCrystalBlock.WEAKENED, true), 3);
                level.sendParticles(ParticleTypes.END_ROD, cp.getX() + 0.5, cp.getY() + 0.7,
                        cp.getZ() + 0.5, 12, 0.3, 0.4, 0.3, 0.05);
            }
        }
        // Conjured adds vanish with their master.
        for (Mob m : level.getEntitiesOfClass(Mob.class, Spire.bounds(f),
                x -> x.entityTags().contains("torvalia_minion"))) {
            level.sendParticles(ParticleTypes.POOF, m.getX(), m.getY() + 1, m.getZ(), 8, 0.3, 0.5, 0.3, 0.02);
            // Minions are discarded outright, so they drop nothing and no death event fires for
            // them.
            m.discard();
        }
        fs.cleared = true;
        fs.clearedAt = now(server);
        store.setDirty();
        // Closing sets the cleared flag on every gate entrance into this floor; maintainGates
        // removes the blocks later.
        if (gate) closeGate(store, f);

        BlockPos exit = fs.upPortal;
        // Without a recorded up portal there is no exit and no chest row.
        if (!exit.equals(BlockPos.ZERO)) {
            PortalPlacer.place(level, exit, fin ? GateExitBlock.Kind.HOME : GateExitBlock.Kind.UP, Direction.EAST);
            // Reward chests line up beside the exit portal.
            RandomSource rng = level.getRandom();
            // Chests sit two blocks west of the exit: at z offsets ±3 for a normal guardian, and
            // ±3, ±6, ±9 (six chests) for a final or gate guardian.
            int[] offsets = fin ? new int[]{-9, -6, -3, 3, 6, 9} : new int[]{-3, 3};
            for (int dz : offsets) {
                BlockPos pos = exit.offset(-2, 0, dz);
                BlockState existing = level.getBlockState(pos);
                // Only into air or an existing chest.
                if (existing.isAir() || existing.is(Blocks.CHEST)) {
                    FloorPopulator.placeChest(level, new FloorPlan.Chest(pos, Direction.WEST),
                            f, total, rng, false);
                    // The final Spire boss adds a higher-tier fill; gate bosses do not.
                    if (fin && !gate) FloorPopulator.fillChest(level, pos, f + 10, total + 10, rng, false);
                }
            }
        }

        List<ServerPlayer> here = playersOnFloor(level, f);
        // The collapse starts before the rewards, with the same list of players present.
        if (gate) GateCollapse.start(level, fs, rank, here, now(server)); // start the gate dungeon's collapse
        for (ServerPlayer p : here) {
            int ways = Parties.shareCount(p, here);
            // Gate guardians reward every kill through gateCleared and skip the first-clear
            // bookkeeping entirely.
            if (gate) { gateCleared(p, rank, ways); continue; } // gate rewards replace the boss messages and first-clear reward
            p.sendSystemMessage(Component.literal(PREFIX + (fin ? "The Sovereign of the Spire has fallen!"
                    : "The guardian of floor " + f + " has fallen!")).withStyle(rank.color(), ChatFormatting.BOLD));
            p.sendSystemMessage(Component.literal(PREFIX + (fin ? "A portal home and a trove of treasure appear."
                    : "The way up opens, and treasure appears.")).withStyle(ChatFormatting.GRAY));
            Compat.overlay(p, Component.literal(fin ? "THE SPIRE IS CONQUERED" : "GUARDIAN DEFEATED")
                    .withStyle(rank.color(), ChatFormatting.BOLD));
            p.level().playSound(null, p.blockPosition(), TorvaliaSounds.of(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE),
                    SoundSource.PLAYERS, 1.0f, 1.0f);
            // First-clear reward (bonuses split across the party).
            DungeonStore.Progress prog = store.progressOf(p.getUUID());
            // The first-clear reward is tracked per player and per floor number, so one player is
            // rewarded once per floor across resets.
            if (!prog.bosses.contains(f)) {
                prog.bosses.add(f);
                store.setDirty();
                // For example, base 100 and per-floor 20 on floor 10 give 300 XP before sharing;
                // the final boss uses finalBossXp instead.
                int xp = Parties.share(fin ? DungeonConfig.finalBossXp
                        : DungeonConfig.bossXpBase + DungeonConfig.bossXpPerFloor * f, ways);
                Progression.giveXp(p, xp);
                // Floor 12 gives 3 + 12 / 5 = 5 shards before sharing, and the final boss 25. The
                // Echo Shard count (3 or 1) is not shared.
                int shards = Parties.share(fin ? 25 : 3 + f / 5, ways);
                giveItem(p, new ItemStack(TradeItems.GATE_SHARD.get(), shards));
                giveItem(p, new ItemStack(TradeItems.ECHO_SHARD.get(), fin ? 3 : 1));
                p.sendSystemMessage(Component.literal(PREFIX + "First clear reward: " + xp + " XP, " + shards
                        + " Gate Shards and " + (fin ? 3 : 1) + " Echo Shard" + (fin ? "s" : "") + ".")
                        .withStyle(ChatFormatting.GOLD));
            }
        }
    }

    /** Reward a party for slaying a gate dungeon's guardian (every party, first time or not). */
    private static void gateCleared(ServerPlayer p, GateRank rank, int ways) {
        p.sendSystemMessage(Component.literal(PREFIX + "The gate guardian has fallen! The gate is closing; no "
                + "more monsters will leak out.").withStyle(rank.color(), ChatFormatting.BOLD));
        p.sendSystemMessage(Component.literal(PREFIX + "A portal out and treasure appear. Take what you can "
                + "and go.").withStyle(ChatFormatting.GRAY));
        Compat.overlay(p, Component.literal("GATE CLEARED").withStyle(rank.color(), ChatFormatting.BOLD));
        p.level().playSound(null, p.blockPosition(), TorvaliaSounds.of(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE),
                SoundSource.PLAYERS, 1.0f, 1.0f);
        int xp = Parties.share(rank.xpReward(), ways);
        // Shards grow by 3 per rank ordinal: ordinal 0 gives 3, ordinal 3 gives 12, both before
        // sharing. Crystals are 1 + ordinal / 2 and are not shared, so ordinal 3 gives 2.
        int shards = Parties.share(3 + rank.ordinal() * 3, ways);
        Progression.giveXp(p, xp);
        giveItem(p, new ItemStack(TradeItems.GATE_SHARD.get(), shards));
        giveItem(p, new ItemStack(DungeonRegistries.MANA_CRYSTAL_ITEM.get(), 1 + rank.ordinal() / 2));
        String extra = "";
        // Ordinal 2 and above adds one unshared Echo Shard.
        if (rank.ordinal() >= 2) { // higher ranks add an Echo Shard
            giveItem(p, new ItemStack(TradeItems.ECHO_SHARD.get(), 1));
            extra = " and an Echo Shard";
        }
        p.sendSystemMessage(Component.literal(PREFIX + "Clear reward: " + xp + " XP, " + shards
                + " Gate Shards" + extra + " and mana crystals.").withStyle(ChatFormatting.GOLD));
    }

    /** Close every gate entrance that leads into {@code floor}'s gate dungeon. */
    private static void closeGate(DungeonStore store, int floor) {
        // Gates match by their own floor or by any instance floor, so several entrances may be
        // closed by one guardian.
        for (DungeonStore.GateRef g : store.gates) {
            if (g.floor != floor && !g.instances.containsValue(floor)) continue;
            if (g.cleared) continue;
            g.cleared = true;
            store.setDirty();
        }
    }

    // ------------------------------------------------------------------
    // Gate dungeons: placed or natural gates get their own gate dungeon.

    /** Catalogue a gate entrance and give it its dungeon. */
    static DungeonStore.GateRef newGate(DungeonStore store, ResourceKey<Level> dim,
                                        BlockPos pos, GateRank rank, boolean natural, long now) {
        // The new gate goes into the list before assignDungeon runs; freeGateIndex skips it by
        // identity while scanning.
        DungeonStore.GateRef g = new DungeonStore.GateRef(dim, pos, 0, natural, now, 0);
        store.gates.add(g);
        assignDungeon(store, g, rank);
        return g;
    }

    /** Give {@code g} a fresh gate dungeon index for {@code rank} and drop its instances. */
    static void assignDungeon(DungeonStore store, DungeonStore.GateRef g, GateRank rank) {
        // The gate's old instances are dropped and any stored state for the new floor removed, so
        // the dungeon is built from scratch on entry.
        g.floor = freeGateIndex(store, g, rank);
        g.instances.clear();
        store.floors.remove(g.floor);
        store.setDirty();
    }

    /**
     * A gate dungeon index for {@code rank} in a slot no other gate or instance uses; keeps
     * {@code g}'s current floor if every slot is taken.
     */
    private static int freeGateIndex(DungeonStore store, DungeonStore.GateRef g, GateRank rank) {
        Set<Integer> used = new HashSet<>();
        for (DungeonStore.GateRef o : store.gates) {
            // Slots come from the offset from GATE_BASE divided by 6; every other gate's own floor
            // and every instance floor, including this gate's, marks a slot as taken.
            if (Spire.isGate(o.floor) && o != g) used.add((o.floor - Spire.GATE_BASE) / 6);
            for (int f : o.instances.values()) used.add((f - Spire.GATE_BASE) / 6);
        }
        // The gate's current slot is also taken, so a reassignment never returns the floor it
        // already has, unless nothing else is free.
        if (Spire.isGate(g.floor)) used.add((g.floor - Spire.GATE_BASE) / 6);
        // The starting slot is a hash of position, creation time, instance count and use count, so
        // each call tends to start at a different slot.
        int slot = Math.floorMod(Spire.mix(g.pos.asLong(), g.created + g.instances.size(), 11L + g.uses),
                Spire.GATE_SLOTS);
        // Linear probe with wrap-around. For example, with 8 slots, a start at 5 and slots {5, 6}
        // taken, the result is 7. At most GATE_SLOTS steps are tried.
        for (int i = 0; i < Spire.GATE_SLOTS && used.contains(slot); i++) slot = (slot + 1) % Spire.GATE_SLOTS;
        return used.contains(slot) ? g.floor : Spire.gateIndex(slot, rank);
    }

    /**
     * The floor of the dungeon {@code g} opens for {@code key}. Allocated once per (gate, key),
     * so everyone entering under the same key gets the same one.
     */
    static int instanceFloor(DungeonStore store, DungeonStore.GateRef g, UUID key, GateRank rank) {
        Integer existing = g.instances.get(key);
        // A key keeps its instance until freeInstances drops it, so re-entering gives the same
        // floor.
        if (existing != null) return existing;
        // If the gate's own floor is already taken by another key, this key gets its own dungeon.
        int floor = g.instances.containsValue(g.floor) ? freeGateIndex(store, g, rank) : g.floor;
        // The floor's previous life, if any, is gone - built fresh like anything entered lazily.
        DungeonStore.FloorState fs = store.floors.get(floor);
        // The old state is reset rather than removed, so totalMobs and kills restart while fields
        // not reset here, such as arrival points, stay.
        if (fs != null) {
            fs.built = false;
            fs.populatedAt = 0;
            fs.cleared = false;
            fs.bossDead = false;
            fs.collapseAt = 0;
            fs.kills = 0;
            fs.totalMobs = 0;
        }
        g.instances.put(key, floor);
        store.setDirty();
        return floor;
    }

    /**
     * Release gate instances nobody has been on for a while: unbuilt or boss-cleared floors
     * are dropped after their idle limit and gate floors are queued for a wipe.
     * Called from the maintenance tick.
     */
    private static void freeInstances(DungeonStore store, Set<Integer> occupied, long now) {
        for (DungeonStore.GateRef g : store.gates) {
            if (g.instances.isEmpty()) continue;
            boolean changed = false;
            Iterator<Map.Entry<UUID, Integer>> it = g.instances.entrySet().iterator();
            while (it.hasNext()) {
                int f = it.next().getValue();
                // An occupied floor, or one with a floor job queued, refreshes its last-seen time
                // and is never released.
                if (occupied.contains(f) || WorkQueue.find("floor:" + f) != null) {
                    INSTANCE_SEEN.put(f, now);
                    continue;
                }
                // A floor seen for the first time starts its idle clock now, so it is never
                // released on that same pass.
                long idle = now - INSTANCE_SEEN.computeIfAbsent(f, k -> now);
                DungeonStore.FloorState fsI = store.floors.get(f);
                // A built dungeon whose boss still lives is kept; once the boss fell it is reaped sooner.
                if (fsI != null && fsI.built && !fsI.bossDead) continue;
                // A boss-cleared instance is released after 1200 ticks idle; an unbuilt one after
                // gateInstanceIdleTicks.
                long limit = (fsI != null && fsI.bossDead) ? 1200L : DungeonConfig.gateInstanceIdleTicks;
                if (idle < limit) continue;
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the instance map.
                it.remove();
                INSTANCE_SEEN.remove(f);
                changed = true;
                // Gate floors are wiped so they can be reused.
                if (Spire.isGate(f) && WorkQueue.find("wipe:" + f) == null) {
                    // Marking it unbuilt first means travelFloor will queue a fresh build rather
                    // than teleport into a floor being wiped.
                    if (fsI != null) fsI.built = false; // no longer built while the wipe runs
                    WorkQueue.enqueue(new GateWipeJob(f));
                }
            }
            if (changed) store.setDirty();
        }
    }

    private static void giveItem(ServerPlayer player, ItemStack stack) {
        // Whatever the inventory could not take is dropped at the player instead of being lost.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) player.spawnAtLocation(player.level(), stack);
    }

    // ------------------------------------------------------------------
    // Server tick: job queue, maintenance, naturally spawning gates.

    private static void tick(MinecraftServer server) {
        // The queue advances every tick, before any maintenance reads floor state.
        WorkQueue.tick(server);
        int tc = server.getTickCount();
        DungeonStore store = DungeonStore.get(server);

        GatePull.tick(server, store);
        // Keep the tower hall in place.
        if (tc % 100 == 3) TowerHall.ensure(server, store);
        // The self-test bot runs once the self-test has finished.
        if (DungeonConfig.selfTest && DungeonConfig.selfTestBot && selfTestStage >= 3) {
            SelfTestBot.tick(server, store);
        }

        // Pending home-teleports and respawns as soon as possible.
        if (!PENDING_HOME.isEmpty()) {
            // The set is copied so entries can be removed while looping; players not online stay
            // pending.
            for (UUID id : new ArrayList<>(PENDING_HOME)) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p == null) continue;
                PENDING_HOME.remove(id);
                if (p.level().dimension().equals(DungeonRegistries.DUNGEON)) sendHome(p);
            }
        }
        if (!PENDING_RESPAWN.isEmpty()) {
            for (UUID id : new ArrayList<>(PENDING_RESPAWN)) {
                ServerPlayer p = server.getPlayerList().getPlayer(id);
                if (p == null) continue;
                // A player still dead is kept pending until a later tick finds them alive.
                if (p.isDeadOrDying()) continue; // wait out the death screen
                PENDING_RESPAWN.remove(id);
                respawnAfterFall(p, store);
            }
        }
        // Everything below runs once per second (every 20 ticks).
        if (tc % 20 != 0) return;

        // Tower: queue its first build once, shortly after start, if enabled.
        if (tc > 100 && !towerChecked) {
            towerChecked = true;
            if (DungeonConfig.towerEnabled && !store.towerBuilt && WorkQueue.find("tower") == null) {
                store.ensureTower(server);
                WorkQueue.enqueue(new TowerJob(null));
            }
        }

        // The self-test itself waits until tick 200 before its first stage.
        if (DungeonConfig.selfTest) selfTest(server, store, tc);

        // Spawn-protection countdown (+overlay).
        if (!PROTECTED.isEmpty()) {
            long nowT = now(server);
            Iterator<Map.Entry<UUID, Long>> it = PROTECTED.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Long> e = it.next();
                ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
                long left = e.getValue() - nowT;
                // A player who went offline loses their protection entry.
                if (p == null) { it.remove(); continue; }
                // At the end, resistance is removed even if the player has resistance from another
                // source.
                if (left <= 0) {
                    p.removeEffect(MobEffects.RESISTANCE);
                    Compat.overlay(p, Component.literal("GO!").withStyle(ChatFormatting.RED, ChatFormatting.BOLD));
                    p.level().playSound(null, p.blockPosition(),
                            TorvaliaSounds.of(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE), SoundSource.PLAYERS, 0.6f, 1.4f);
                    it.remove();
                } else {
                    // Remaining ticks round up: 45 left shows 3s.
                    Compat.overlay(p, Component.literal("Spawn protection: " + (left + 19) / 20 + "s")
                            .withStyle(ChatFormatting.AQUA));
                }
            }
        }

        maintainGates(server, store);
        GateLeak.tick(server, store, now(server));
        ServerLevel dungeon = server.getLevel(DungeonRegistries.DUNGEON);
        if (dungeon != null) maintainDungeon(server, dungeon, store, tc);
        // The check interval is at least 20 ticks; a configured 10 still rolls every 20 ticks, and
        // 30 rolls only on ticks that are multiples of both 20 and 30.
        if (DungeonConfig.naturalSpawn && tc % Math.max(20, DungeonConfig.spawnCheckTicks) == 0) {
            rollNaturalGate(server, store);
        }
    }

    /** Where this player arrives: the party's rift on this floor, else a random rift avoiding the last one used. */
    private static BlockPos riftFor(ServerPlayer player, DungeonStore.FloorState fs) {
        // A floor with no rifts always uses the bottom arrival, party or not.
        if (fs.rifts.isEmpty()) return fs.downArrive; // no rifts: use the bottom arrival
        Parties.Party party = Parties.of(player);
        String key = party == null ? null : fs.floor + ":" + party.id;
        // A party reuses the rift first chosen for it on this floor, so members arriving later
        // land together.
        if (key != null && PARTY_RIFT.containsKey(key)) return PARTY_RIFT.get(key);
        int n = fs.rifts.size();
        int i = player.getRandom().nextInt(n);
        // For example, with n = 3 and last rift 1, a roll of 1 becomes (1 + 1 + r) % 3 with r in
        // 0..1, giving 2 or 0; other rolls stand.
        if (n > 1 && i == LAST_RIFT.getOrDefault(fs.floor, -1))
            i = (i + 1 + player.getRandom().nextInt(n - 1)) % n; // never the same rift twice in a row
        LAST_RIFT.put(fs.floor, i);
        BlockPos pos = fs.rifts.get(i);
        if (key != null) PARTY_RIFT.put(key, pos);
        return pos;
    }

    /** The rift chosen per party and floor, and the last rift index used per floor. */
    private static final Map<String, BlockPos> PARTY_RIFT = new HashMap<>();
    /**
     * Index of the rift last handed out on each floor, used to avoid repeating it.
     */
    private static final Map<Integer, Integer> LAST_RIFT = new HashMap<>();

    /** Players who died on a gate floor; they respawn outside the gate. */
    private static final Set<UUID> GATE_DEATHS = new HashSet<>();

    private static void respawnAfterFall(ServerPlayer p, DungeonStore store) {
        // Gate deaths go back through the recorded return point, or to the tower door if none is
        // left.
        if (GATE_DEATHS.remove(p.getUUID())) {
            sendHome(p); // back to the overworld, outside the still-open gate
            return;
        }
        int rest = store.progressOf(p.getUUID()).lastRest;
        // The rest floor is used only in respawn mode 1, with a rest floor recorded and still
        // built; otherwise the player goes to the tower door.
        if (DungeonConfig.deathRespawnMode == 1 && rest > 0 && store.floor(rest).built) {
            p.sendSystemMessage(Component.literal(PREFIX + "You wake at the rest floor.").withStyle(ChatFormatting.GREEN));
            // TOP sends the player to the rest floor's upper arrival, or to its bottom arrival
            // when none is recorded.
            travelFloor(p, rest, WorkQueue.Dest.TOP);
        } else {
            exitTower(p);
        }
    }

    /** Keep players on their floors, heal on rest floors, run collapses and watch floors for clearing. */
    private static void maintainDungeon(MinecraftServer server, ServerLevel dungeon, DungeonStore store, int tc) {
        int total = store.totalFloors;
        // No floors means nothing to maintain.
        if (total <= 0) return;
        long now = now(server);
        Set<Integer> occupied = new HashSet<>();
        for (ServerPlayer p : dungeon.players()) {
            int f = Spire.floorAt(p.getX(), p.getZ(), total);
            if (f == 0) {
                // Outside any floor: sent home once low, unless spectating, in creative or held by a job.
                if (!p.isSpectator() && !p.isCreative() && !WorkQueue.isHolding(p.getUUID()) && p.getY() < 4.0) {
                    sendHome(p);
                }
                continue;
            }
            // Only players on a floor mark it occupied; this set drives clear checks, instance
            // release and boss resets.
            occupied.add(f);
            // Anyone who somehow fell off the platform is pulled back before the void.
            if (p.getY() < 6.0) {
                DungeonStore.FloorState fs = store.floor(f);
                if (fs.built && !fs.downArrive.equals(BlockPos.ZERO)) {
                    p.teleportTo(dungeon, fs.downArrive.getX() + 0.5, fs.downArrive.getY(),
                            fs.downArrive.getZ() + 0.5, Set.of(), -90f, 0f, true);
                }
            }
            // A placid rest floor heals.
            if (DungeonConfig.restFloorHealing && Spire.kind(f, total) == Spire.Kind.REST && tc % 40 == 0) {
                p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 1, true, false));
                p.addEffect(new MobEffectInstance(MobEffects.SATURATION, 40, 0, true, false));
            }
        }
        // Pending gate collapses (also runs with nobody watching).
        for (DungeonStore.FloorState fs : new ArrayList<>(store.floors.values())) {
            if (fs.collapseAt <= 0) continue;
            if (!Spire.isGate(fs.floor)) continue; // the mainline never collapses
            GateCollapse.tick(dungeon, fs, Spire.rank(fs.floor, total), now);
            // GateCollapse signals the end by setting collapseAt back to 0, which is then saved.
            if (fs.collapseAt == 0) store.setDirty(); // ended
        }
        // Check occupied floors for a clear.
        if (tc % 200 == 0) for (int f : occupied) checkClear(dungeon, store, f, total, now);
        // Release idle gate instances.
        if (tc % 200 == 50) freeInstances(store, occupied, now);
        // With more than one player online, reset boss floors whose guardian fell once nobody is
        // on them and the delay has passed.
        if (tc % 200 == 100 && server.getPlayerList().getPlayerCount() > 1) {
            for (DungeonStore.FloorState fs : new ArrayList<>(store.floors.values())) {
                if (fs.built && fs.bossDead && isBossFloor(fs.floor, total)
                        && !occupied.contains(fs.floor) && now - fs.clearedAt >= bossDelay(fs)) {
                    // The rebuild uses the highest level among online players, at least 1.
                    int level = 1;
                    for (ServerPlayer p : server.getPlayerList().getPlayers())
                        level = Math.max(level, PlayerDataStore.of(p).level);
                    // regenFloor refuses floors outside 1..total or already queued, so only resets
                    // that were actually queued are logged.
                    if (regenFloor(server, fs.floor, level, null))
                        Torvalia.LOGGER.info("Boss floor {} reset after {} ticks", fs.floor, now - fs.clearedAt);
                }
            }
        }
    }

    /** A populated floor with no tagged mobs left alive counts as cleared; boss floors end as if the boss died. */
    private static void checkClear(ServerLevel level, DungeonStore store, int f, int total, long now) {
        DungeonStore.FloorState fs = store.floor(f);
        Spire.Kind kind = Spire.kind(f, total);
        // Unbuilt, already cleared, rest and never-populated floors are skipped.
        if (!fs.built || fs.cleared || kind == Spire.Kind.REST || fs.populatedAt <= 0) return;
        // 600 ticks after populating gives spawned mobs time to appear before an empty floor
        // counts as cleared.
        if (now - fs.populatedAt < 600) return; // 30 s grace after populating
        // Never judge an unloaded floor: the monsters are simply chunks away.
        int s = Spire.size(), ox = Spire.originX(f);
        // For example, ox = 256 and s = 48 check chunks 16..19 on x and 0..3 on z; any chunk not
        // loaded ends the check.
        for (int cx = ox >> 4; cx <= (ox + s) >> 4; cx++)
            for (int cz = 0; cz <= s >> 4; cz++)
                if (level.getChunkSource().getChunkNow(cx, cz) == null) return;
        List<Mob> alive = level.getEntitiesOfClass(Mob.class,
                Spire.bounds(f), m -> m.isAlive() && m.entityTags().contains(TAG_MOB));
        if (!alive.isEmpty()) return;
        // A NORMAL floor becomes cleared; any other kind goes through the full boss death,
        // including the exit portal and chests.
        if (kind == Spire.Kind.NORMAL) onFloorCleared(level, store, fs, f, total);
        else onBossDeath(level, store, fs, f, total);
    }

    // ------------------------------------------------------------------
    // Naturally spawned gates.

    /** Place a gate block facing toward {@code (towardX, towardZ)} along the dominant axis. */
    public static void placeGate(ServerLevel level, BlockPos pos, GateRank rank, double towardX, double towardZ) {
        double dx = towardX - (pos.getX() + 0.5), dz = towardZ - (pos.getZ() + 0.5);
        // The larger axis wins and a tie goes to the z axis. For example, dx = 3 and dz = -5 give
        // NORTH.
        Direction f = Math.abs(dx) > Math.abs(dz)
                ? (dx > 0 ? Direction.EAST : Direction.WEST)
                : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        placeGate(level, pos, rank, f);
    }

    /** Place a gate block facing {@code facing}. */
    public static void placeGate(ServerLevel level, BlockPos pos, GateRank rank, Direction facing) {
        // Flag 3 updates neighbours and sends the block to clients.
        level.setBlock(pos, DungeonRegistries.GATE.get().defaultBlockState()
                .setValue(GateBlock.RANK, rank).setValue(GateBlock.FACING, facing), 3);
    }

    /**
     * Spawn a gate at a player's feet. A positive {@code floor} takes the rank from that floor
     * instead of {@code rank}. Returns the gate dungeon floor assigned to the new gate.
     */
    public static int spawnGate(ServerPlayer player, GateRank rank, int floor) {
        MinecraftServer server = player.level().getServer();
        DungeonStore store = DungeonStore.get(server);
        int total = store.ensureTower(server);
        // A positive floor is capped at total and decides the rank.
        if (floor > 0) { floor = Math.min(floor, total); rank = Spire.rank(floor, total); }
        else floor = Spire.pickFloor(rank, total, player.getRandom());
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        markPortalUsed(player);
        GatePull.grantImmunity(player);
        // Placed at the player, facing them.
        placeGate(level, pos, rank, player.getDirection().getOpposite());
        // Any catalogued gate already at this position is dropped so newGate does not record two
        // entries for the same spot.
        store.gates.removeIf(g -> g.dim.equals(level.dimension()) && g.pos.equals(pos));
        // The returned floor is the gate dungeon newGate assigned.
        floor = newGate(store, level.dimension(), pos, rank, false, now(server)).floor;
        store.setDirty();
        return floor;
    }

    // ------------------------------------------------------------------
    // Gate-block maintenance (expiry + cleanup).

    private static void maintainGates(MinecraftServer server, DungeonStore store) {
        now(server);
        boolean changed = false;
        // The list is copied because entries are removed inside the loop.
        for (DungeonStore.GateRef g : new ArrayList<>(store.gates)) {
            ServerLevel l = server.getLevel(g.dim);
            // Gates in unloaded chunks or missing dimensions are left untouched until they load.
            if (l == null || !l.hasChunkAt(g.pos)) continue;
            boolean exists = l.getBlockState(g.pos).getBlock() instanceof GateBlock;
            boolean expired = g.cleared; // killing the guardian always closes the gate
            if (exists && expired) {
                // Never remove a gate while a player stands at it.
                boolean busy = false;
                // Busy means any player within 4 blocks (squared distance under 16) of the gate
                // centre.
                for (ServerPlayer p : l.players()) busy |= p.distanceToSqr(g.pos.getX() + 0.5,
                        g.pos.getY() + 0.5, g.pos.getZ() + 0.5) < 16.0;
                if (busy) continue;
                l.sendParticles(ParticleTypes.REVERSE_PORTAL, g.pos.getX() + 0.5, g.pos.getY() + 1, g.pos.getZ() + 0.5,
                        40, 0.6, 1.0, 0.6, 0.2);
                l.playSound(null, g.pos, TorvaliaSounds.of(SoundEvents.BEACON_DEACTIVATE), SoundSource.AMBIENT, 1.0f, 0.7f);
                l.removeBlock(g.pos, false);
                exists = false;
            }
            // A catalogued gate whose block is gone, whether removed here or broken, leaves the
            // catalogue.
            if (!exists) { store.gates.remove(g); changed = true; }
        }
        if (changed) store.setDirty();
    }

    private static void rollNaturalGate(MinecraftServer server, DungeonStore store) {
        ServerLevel level = server.overworld();
        List<ServerPlayer> players = level.players();
        for (ServerPlayer player : players) {
            int natural = 0;
            // Natural gates are recounted for each player because the previous roll may have added
            // one.
            for (DungeonStore.GateRef g : store.gates) if (g.natural) natural++;
            if (natural >= DungeonConfig.maxNaturalGates) return;
            rollGateNear(server, store, level, player);
        }
    }

    private static void rollGateNear(MinecraftServer server, DungeonStore store, ServerLevel level, ServerPlayer player) {
        RandomSource rng = level.getRandom();
        // Each player first passes a spawnChance roll; most rolls stop here when the chance is
        // low.
        if (rng.nextDouble() >= DungeonConfig.spawnChance) return;

        // Skip if a natural gate already stands near this player.
        for (DungeonStore.GateRef g : store.gates) {
            if (!g.natural || !g.dim.equals(level.dimension())) continue;
            double dx = g.pos.getX() - player.getX(), dz = g.pos.getZ() - player.getZ();
            // For example, perPlayerRadius 64 blocks any natural gate within 64 blocks
            // horizontally in the same dimension.
            if (dx * dx + dz * dz < (double) DungeonConfig.perPlayerRadius * DungeonConfig.perPlayerRadius) return;
        }

        // The village attempt may fail without a village or a free spot; the ordinary search then
        // continues.
        if (rng.nextDouble() < DungeonConfig.villageGateChance && tryVillageGate(server, store, level, player, rng)) return;

        int span = Math.max(1, DungeonConfig.spawnMaxDistance - DungeonConfig.spawnMinDistance);
        for (int attempt = 0; attempt < 12; attempt++) {
            // For example, min 32 and max 64 give span 32 and distances 32..64 inclusive.
            double dist = DungeonConfig.spawnMinDistance + rng.nextInt(span + 1);
            double ang = rng.nextDouble() * Math.PI * 2.0;
            int x = (int) Math.floor(player.getX() + Math.cos(ang) * dist);
            int z = (int) Math.floor(player.getZ() + Math.sin(ang) * dist);
            // The sea-level y only serves the loaded-chunk test; the real height comes from the
            // heightmap.
            BlockPos column = new BlockPos(x, level.getSeaLevel(), z);
            // Unloaded columns are skipped so the search never forces chunk generation.
            if (!level.hasChunkAt(column)) continue;
            // The heightmap gives the first free block above ground, ignoring leaves, so the gate
            // sits on top.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (!validGateSpot(level, pos)) continue;

            int total = store.ensureTower(server);
            GateRank rank = pickRank(rng);
            int floor = Spire.pickFloor(rank, total, rng);
            // The gate faces back toward the player it spawned near.
            placeGate(level, pos, rank, player.getX(), player.getZ());
            // The floor logged below is the one newGate assigned.
            floor = newGate(store, level.dimension(), pos, rank, true, now(server)).floor;
            store.setDirty();

            player.sendSystemMessage(Component.literal(PREFIX + "A gate has appeared...")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            player.level().playSound(null, pos, TorvaliaSounds.of(SoundEvents.BEACON_ACTIVATE), SoundSource.AMBIENT,
                    1.5f, 0.6f);
            Torvalia.LOGGER.info("Natural {} gate (floor {}) spawned at {} near {}", rank, floor, pos,
                    player.getName().getString());
            return;
        }
    }

    /** Try to open a gate near the nearest village; true if a gate appeared. */
    public static boolean spawnVillageGate(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        // Bypasses the chance rolls and the per-player gate check in rollGateNear.
        return tryVillageGate(server, DungeonStore.get(server), player.level(), player, player.getRandom());
    }

    // ------------------------------------------------------------------
    // Village gates: open a gate 8 to 29 blocks from the nearest village's center.
    private static boolean tryVillageGate(MinecraftServer server, DungeonStore store, ServerLevel level,
                                          ServerPlayer player, RandomSource rng) {
        // The search radius is villageSearchChunks, at least 1, and already located structures are
        // not skipped; null means no village was found.
        BlockPos village = level.findNearestMapStructure(StructureTags.VILLAGE,
                player.blockPosition(), Math.max(1, DungeonConfig.villageSearchChunks), false);
        if (village == null) return false;
        // No village gate if any gate already stands within 48 blocks of the village.
        for (DungeonStore.GateRef g : store.gates) {
            if (!g.dim.equals(level.dimension())) continue;
            double dx = g.pos.getX() - village.getX(), dz = g.pos.getZ() - village.getZ();
            // Any gate within 48 blocks of the village centre, natural or not, blocks a new one.
            if (dx * dx + dz * dz < 48.0 * 48.0) return false;
        }
        for (int attempt = 0; attempt < 24; attempt++) {
            double ang = rng.nextDouble() * Math.PI * 2.0;
            // nextInt(22) gives 0..21, so the distance is 8..29 blocks from the village centre.
            double dist = 8 + rng.nextInt(22);
            int x = village.getX() + (int) Math.floor(Math.cos(ang) * dist);
            int z = village.getZ() + (int) Math.floor(Math.sin(ang) * dist);
            BlockPos column = new BlockPos(x, level.getSeaLevel(), z);
            if (!level.hasChunkAt(column)) continue;
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            BlockPos pos = new BlockPos(x, y, z);
            if (!validGateSpot(level, pos, true)) continue;
            int total = store.ensureTower(server);
            GateRank rank = pickRank(rng);
            int floor = Spire.pickFloor(rank, total, rng);
            // The gate faces the village centre.
            placeGate(level, pos, rank, village.getX() + 0.5, village.getZ() + 0.5);
            floor = newGate(store, level.dimension(), pos, rank, true, now(server)).floor;
            store.setDirty();
            player.sendSystemMessage(Component.literal(PREFIX + "A gate has opened near a village...")
                    .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
            level.playSound(null, pos, TorvaliaSounds.of(SoundEvents.BEACON_ACTIVATE), SoundSource.AMBIENT, 1.5f, 0.6f);
            Torvalia.LOGGER.info("Village {} gate (floor {}) spawned at {} (village at {})", rank, floor, pos, village);
            return true;
        }
        return false;
    }

    private static boolean validGateSpot(ServerLevel level, BlockPos pos) {
        return validGateSpot(level, pos, false);
    }

    private static boolean validGateSpot(ServerLevel level, BlockPos pos, boolean allowStructures) {
        // Solid natural ground below, two air blocks above, and open to the sky.
        BlockPos below = pos.below();
        BlockState ground = level.getBlockState(below);
        boolean naturalGround = ground.is(BlockTags.DIRT) || ground.is(BlockTags.SAND)
                || ground.is(BlockTags.TERRACOTTA) || ground.is(BlockTags.BASE_STONE_OVERWORLD)
                || ground.is(BlockTags.SNOW)
                // Village gates also accept paths, cobblestone and planks.
                || (allowStructures && (ground.is(Blocks.DIRT_PATH) || ground.is(Blocks.COBBLESTONE)
                || ground.is(BlockTags.PLANKS)));
        // The ground must match one of the tags (plus the extra village blocks when allowed) and
        // hold no fluid.
        if (!naturalGround || !ground.getFluidState().isEmpty()) return false;
        // The gate block and the block above it must be empty and free of fluid.
        if (!level.getFluidState(pos).isEmpty() || !level.isEmptyBlock(pos) || !level.isEmptyBlock(pos.above())) return false;
        if (!level.canSeeSky(pos)) return false;
        // Never spawn into or right beside the protected tower lot.
        DungeonStore store = DungeonStore.get(level.getServer());
        AABB tower = TowerJob.protectedBox(store);
        // The tower's protected box is widened by 10 blocks on every side.
        if (tower != null && tower.inflate(10).contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) return false;
        // Outside structures, unless structures are allowed (village gates).
        return allowStructures || !level.structureManager().getStructureWithPieceAt(pos, h -> true).isValid();
    }

    private static GateRank pickRank(RandomSource rng) {
        int total = 0;
        // Negative weights count as 0.
        for (int w : DungeonConfig.rankWeights) total += Math.max(0, w);
        // For example, weights {50, 30, 20} give total 100; a roll of 65 passes index 0 (15 left)
        // and returns index 1 (15 - 30 < 0).
        int roll = rng.nextInt(Math.max(1, total));
        for (int i = 0; i < GateRank.values().length && i < DungeonConfig.rankWeights.length; i++) {
            roll -= Math.max(0, DungeonConfig.rankWeights[i]);
            if (roll < 0) return GateRank.byIndex(i);
        }
        // Reached when every weight is 0 or the weights stop before the roll is used up.
        return GateRank.E;
    }

    // ------------------------------------------------------------------
    // Admin / command entry points.

    public static boolean regenFloor(MinecraftServer server, int floor, int level, Runnable done) {
        DungeonStore store = DungeonStore.get(server);
        int total = store.ensureTower(server);
        // Refused when the floor is outside 1..total or a floor job is already queued; gate floors
        // are never accepted here.
        if (floor < 1 || floor > total || WorkQueue.find("floor:" + floor) != null) return false;
        DungeonStore.FloorState fs = store.floor(floor);
        // The floor is marked unbuilt before queueing so travel waits for the rebuild.
        fs.built = false;
        store.setDirty();
        // The rebuild always wipes first and does not take the third-argument path travelFloor
        // uses for standing floors.
        FloorJob job = new FloorJob(floor, true, false, level);
        if (done != null) job.onDone.add(done);
        WorkQueue.enqueue(job);
        return true;
    }

    public static boolean prebuildFloor(MinecraftServer server, int floor, int level, Runnable done) {
        DungeonStore store = DungeonStore.get(server);
        int total = store.ensureTower(server);
        if (floor < 1 || floor > total) return false;
        WorkQueue.Job existing = WorkQueue.find("floor:" + floor);
        // A queued job for the floor is joined: the callback runs when it finishes.
        if (existing != null) {
            if (done != null) existing.onDone.add(done);
            return true;
        }
        DungeonStore.FloorState fs = store.floor(floor);
        if (fs.built) {
            // Already built: the callback runs immediately, on this thread.
            if (done != null) done.run();
            return true;
        }
        // A wipe is requested only when the floor was built once before (upArrive recorded).
        FloorJob job = new FloorJob(floor, !fs.upArrive.equals(BlockPos.ZERO), false, level);
        if (done != null) job.onDone.add(done);
        WorkQueue.enqueue(job);
        return true;
    }

    /** Queue a tower build at {@code xz} (may be null); false if a tower job is already queued. */
    public static boolean buildTower(MinecraftServer server, int[] xz, Runnable done) {
        // Only one tower job may be queued at a time.
        if (WorkQueue.find("tower") != null) return false;
        DungeonStore store = DungeonStore.get(server);
        store.ensureTower(server);
        // A null xz leaves the site choice to TowerJob.
        TowerJob job = new TowerJob(xz);
        if (done != null) job.onDone.add(done);
        WorkQueue.enqueue(job);
        return true;
    }

    // Test hooks (package-private).
    static void testClearCooldowns() { COOLDOWNS.clear(); }
    static void testBossDeath(ServerLevel level, DungeonStore store, int floor) {
        // Runs the full guardian death on the given floor without a mob, using the store's floor
        // count.
        onBossDeath(level, store, store.floor(floor), floor, store.totalFloors);
    }

    // ------------------------------------------------------------------
    // Self-test (log output only).

    /** Re-generate a floor's plan and audit the actual built dungeon against it. */
    private static void verifyFloor(MinecraftServer server, ServerLevel d, DungeonStore store, int floor) {
        int total = store.totalFloors;
        // The plan is regenerated from the overworld seed, so it matches the built floor only if
        // generation is deterministic, which selfTest also checks.
        FloorPlan plan = FloorPlan.generate(server.overworld().getSeed(), floor, total);
        DungeonStore.FloorState fs = store.floor(floor);
        int leaks = 0, noFloor = 0, open = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        int[] dx = {1, -1, 0, 0}, dz = {0, 0, 1, -1};
        // Plan cells are indexed j * size + i; i maps to x from plan.ox and j directly to z.
        for (int j = 0; j < plan.size; j++) for (int i = 0; i < plan.size; i++) {
            if (plan.h[j * plan.size + i] <= 0) continue;
            open++;
            int x = plan.ox + i;
            // A floor is expected at y 40; a cell with neither a solid block nor fluid there
            // counts as missing floor.
            BlockState floorState = d.getBlockState(p.set(x, 40, j));
            if (!floorState.isSolid() && floorState.getFluidState().isEmpty()) noFloor++;
            for (int k = 0; k < 4; k++) {
                int ni = i + dx[k], nj = j + dz[k];
                boolean nbOpen = ni >= 0 && nj >= 0 && ni < plan.size && nj < plan.size
                        && plan.h[nj * plan.size + ni] > 0;
                // Each open cell whose neighbour is closed or off the plan needs a solid block at
                // y 41 on that side; each gap counts as a leak.
                if (!nbOpen && !d.getBlockState(p.set(plan.ox + ni, 41, nj)).isSolid()) leaks++;
            }
        }
        int badArrival = 0;
        List<BlockPos> arrivals = new ArrayList<>(fs.rifts);
        arrivals.add(fs.downArrive);
        arrivals.add(fs.upArrive);
        for (BlockPos a : arrivals) {
            // Each arrival needs air at feet and head height and a solid block below.
            if (!d.getBlockState(a).isAir() || !d.getBlockState(a.above()).isAir() || !d.getBlockState(a.below()).isSolid()) badArrival++;
        }
        int missingPortals = 0;
        // The down portal is expected two blocks west of the bottom arrival on every floor.
        if (!PortalPlacer.exists(d, fs.downArrive.west(2), Direction.WEST)) missingPortals++;
        Spire.Kind kind = Spire.kind(floor, total);
        // An up portal, two blocks east of the top arrival, is expected only on NORMAL and REST
        // floors.
        boolean upExpected = kind == Spire.Kind.NORMAL || kind == Spire.Kind.REST;
        if (upExpected && !PortalPlacer.exists(d, fs.upArrive.east(2), Direction.EAST)) missingPortals++;
        int chestsFound = 0;
        for (FloorPlan.Chest c : plan.chests) if (d.getBlockState(c.pos()).is(Blocks.CHEST)) chestsFound++;
        // The floor passes only when every count is zero and every planned chest is a chest block.
        boolean ok = leaks == 0 && noFloor == 0 && badArrival == 0 && missingPortals == 0
                && chestsFound == plan.chests.size();
        Torvalia.LOGGER.info("SELFTEST verify floor {}: {} open cells, wallLeaks={}, missingFloor={}, badArrivals={}, missingPortals={}, chests={}/{} -> {}",
                floor, open, leaks, noFloor, badArrival, missingPortals, chestsFound, plan.chests.size(), ok ? "OK" : "PROBLEM");
    }

    private static void selfTest(MinecraftServer server, DungeonStore store, int tc) {
        if (tc < 200) return;
        // Stage 0 does all its synchronous work in one call and then moves to stage 2 to wait.
        if (selfTestStage == 0) {
            selfTestStage = 1;
            selfTestStart = System.nanoTime();
            int total = store.ensureTower(server);
            long seed = server.overworld().getSeed();
            Torvalia.LOGGER.info("SELFTEST start: {} floors, seed {}", total, seed);
            int bad = 0, nondeterministic = 0;
            long t0 = System.nanoTime();
            for (int f = 1; f <= total; f++) {
                // Each plan is generated twice from the same seed; any difference in heights,
                // decorations or mob spots counts as nondeterministic.
                FloorPlan a = FloorPlan.generate(seed, f, total), b = FloorPlan.generate(seed, f, total);
                if (!a.reachable) { bad++; Torvalia.LOGGER.warn("SELFTEST floor {} plan is not fully reachable", f); }
                if (!Arrays.equals(a.h, b.h) || !a.decos.equals(b.decos)
                        || !a.mobSpots.equals(b.mobSpots)) nondeterministic++;
                int open = 0;
                for (byte v : a.h) if (v > 0) open++;
                // Plan details are logged for floors 1..12, every tenth floor and the top floor.
                if (f <= 12 || f % 10 == 0 || f == total)
                    Torvalia.LOGGER.info("SELFTEST plan floor {} {} {}: {} open cells, {} decos, {} spots, {} chests, {} rifts",
                            f, a.kind, a.theme.label(), open, a.decos.size(), a.mobSpots.size(), a.chests.size(), 0);
            }
            Torvalia.LOGGER.info("SELFTEST plans: {} floors in {} ms, unreachable={}, nondeterministic={}",
                    total, (System.nanoTime() - t0) / 1_000_000L, bad, nondeterministic);

            // Pre-build a spread of floors.
            int[] floors = {1, 2, 5, 8, 10, 14, 15, 20, 30, total};
            Set<Integer> seen = new HashSet<>();
            selfTestPending = 0;
            for (int f : floors) {
                // Out-of-range and repeated floors are skipped; with total = 10 the list gives 1,
                // 2, 5, 8 and 10 once each.
                if (f < 1 || f > total || !seen.add(f)) continue;
                selfTestPending++;
                int floor = f;
                long t1 = System.nanoTime();
                // Each callback decrements the pending count, then verifies the floor and logs its
                // tagged mobs against the stored count.
                prebuildFloor(server, f, 20, () -> {
                    selfTestPending--;
                    Torvalia.LOGGER.info("SELFTEST floor {} built in {} ms wall (queue idle={})", floor,
                            (System.nanoTime() - t1) / 1_000_000L, WorkQueue.isIdle());
                    ServerLevel d = server.getLevel(DungeonRegistries.DUNGEON);
                    if (d != null) {
                        verifyFloor(server, d, store, floor);
                        List<Mob> mobs = d.getEntitiesOfClass(Mob.class, Spire.bounds(floor),
                                m -> m.entityTags().contains(TAG_MOB));
                        Torvalia.LOGGER.info("SELFTEST floor {} loaded tagged mobs: {}, state mobs={}",
                                floor, mobs.size(), store.floor(floor).totalMobs);
                    }
                });
            }
            // Then the tower shell, if it is not built yet.
            if (!store.towerBuilt && WorkQueue.find("tower") == null) {
                selfTestPending++;
                buildTower(server, null, () -> {
                    selfTestPending--;
                    Torvalia.LOGGER.info("SELFTEST tower built at {}", store.towerPos);
                });
            }
            selfTestStage = 2;
        } else if (selfTestStage == 2 && selfTestPending <= 0 && WorkQueue.isIdle()) {
            selfTestStage = 3;
            Torvalia.LOGGER.info("SELFTEST DONE in {} ms", (System.nanoTime() - selfTestStart) / 1_000_000L);
        }
    }

}
