/*
 * A step machine drives the bot, and only one step runs per call to tick. When wait is above zero,
 * tick only counts it down. Otherwise run carries out the case that step selects, then sets the
 * next step and how many calls to skip before it. All state is static and shared between calls, so
 * the bot, the gate position and the counters carry over from one step to the next. A step that
 * throws ends the run, and finished then reports true.
 */
package dev.torvalia.dungeon;

import com.mojang.authlib.GameProfile;

import dev.torvalia.Torvalia;
import dev.torvalia.trade.TradeItems;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

/**
 * Joins a bot player on the running server and walks it step by step through the dungeon
 * paths: join, gate pull, gate entry, the portals, the guardian reward (and that it is not
 * given twice), a death with respawn handling, and the way back down to the overworld.
 * Each step logs what it observed.
 */
final class SelfTestBot {
    /**
     * Selects the case in run that executes next. Each case sets it to the following step, and a
     * value no case matches ends the run through the default branch.
     */
    private static int step;
    /**
     * Number of tick calls to skip before run is entered again. After the join it is set to 20, so
     * the next 20 calls only count down and step 1 runs on the 21st.
     */
    private static int wait;
    /**
     * Poll counter for the waiting steps 7, 11 and 14. Each of them is reset to 0 by the step
     * before it and grows by one per poll.
     */
    private static int timeout;
    /**
     * Replaced in step 13 with the player the player list holds for the same UUID after the
     * respawn, so that later steps act on that instance.
     */
    private static ServerPlayer bot;
    /**
     * Set when the gate is placed in step 1. Step 4 reads it to teleport the bot into the gate,
     * and step 5 reads it to look the gate up.
     */
    private static BlockPos gatePos;
    /**
     * Set by step 16, by the default branch or by a crash in run. Once it is true, tick returns at
     * once on every call.
     */
    private static boolean finished;

    private SelfTestBot() {}

    static boolean finished() {
        return finished;
    }

    private static void log(String msg, Object... args) {
        Torvalia.LOGGER.info("SELFTEST BOT " + msg, args);
    }

    /**
     * Floor is 0 when the position lies on no floor island, such as in the overworld. The int
     * casts truncate toward zero, so an x of -3.7 prints as -3.
     */
    private static String where(ServerPlayer p) {
        int total = DungeonStore.get(p.level().getServer()).totalFloors;
        return p.level().dimension().identifier() + " floor " + Spire.floorAt(p.getX(), p.getZ(), total)
                + " at " + (int) p.getX() + "," + (int) p.getY() + "," + (int) p.getZ();
    }

    static void tick(MinecraftServer server, DungeonStore store) {
        if (finished) return;
        // The check comes before run, so a wait of 3 skips exactly three calls.
        if (wait > 0) {
            wait--;
            return;
        }
        ServerLevel ow = server.overworld();
        try {
            run(server, store, ow);
        } catch (RuntimeException e) {
            Torvalia.LOGGER.error("SELFTEST BOT crashed in step {}", step, e);
            finished = true;
        }
    }

    /**
     * A case that does not change step runs again on the next call without delay. Steps 7 and 11
     * rely on this to poll, and step 14 does the same by returning early.
     */
    private static void run(MinecraftServer server, DungeonStore store, ServerLevel ow) {
        int total = store.totalFloors;
        switch (step) {
            case 0 -> {
                // Join through a server-side connection.
                GameProfile gp = new GameProfile(UUID.fromString("00000000-0000-0000-0000-00000000b07b"), "SpireBot");
                bot = new ServerPlayer(server, ow, gp, ClientInformation.createDefault());
                Connection conn = new Connection(PacketFlow.SERVERBOUND);
                new EmbeddedChannel(conn); // attaches the connection to an in-memory channel
                server.getPlayerList().placeNewPlayer(conn, bot, CommonListenerCookie.createInitial(gp, false));
                log("joined as {} ({})", bot.getName().getString(), where(bot));
                step = 1;
                wait = 20;
            }
            case 1 -> {
                // Position at the tower exit and place a floor-2 gate to test the pull.
                BlockPos c = store.towerExit;
                bot.teleportTo(ow, c.getX() + 0.5, c.getY(), c.getZ() + 0.5, Set.of(), 0f, 0f, true);
                // The gate goes 10 blocks toward +x from the tower exit, which is the direction
                // steps 2 and 3 inspect. The gate cell and the block above it are cleared to air,
                // and stone is placed beneath it.
                gatePos = c.offset(10, 0, 0);
                ow.setBlock(gatePos, Blocks.AIR.defaultBlockState(), 3);
                ow.setBlock(gatePos.above(), Blocks.AIR.defaultBlockState(), 3);
                ow.setBlock(gatePos.below(), Blocks.STONE.defaultBlockState(), 3);
                DungeonManager.placeGate(ow, gatePos, GateRank.E, bot.getX(), bot.getZ());
                // Recorded in the store with floor 2, so store.gateAt can find this gate in step
                // 5.
                store.gates.add(new DungeonStore.GateRef(ow.dimension(), gatePos, 2, false, ow.getGameTime(), 0));
                DungeonManager.testClearCooldowns();
                log("teleported to the tower exit ({}), gate placed at {} leading to floor 2",
                        where(bot), gatePos.toShortString());
                step = 2;
                wait = 3;
            }
            case 2 -> {
                // The gate lies to +x, so the pulled velocity should point in +x.
                Vec3 v = bot.getDeltaMovement();
                log("pull active: bot deltaMovement = {}, {}, {} (gate lies to +x)",
                        round(v.x), round(v.y), round(v.z));
                // The effect of sneaking is read one step later, after three skipped calls.
                bot.setShiftKeyDown(true); // next check: pull while sneaking
                step = 3;
                wait = 3;
            }
            case 3 -> {
                Vec3 v = bot.getDeltaMovement();
                log("sneaking pull: deltaMovement = {}, {}, {}", round(v.x), round(v.y), round(v.z));
                bot.setShiftKeyDown(false);
                // A flying player must not be pulled.
                bot.getAbilities().flying = true;
                // Velocity is zeroed here, so any x motion logged in step 4 must have come about
                // during the three ticks waited while flying.
                bot.setDeltaMovement(0, 0, 0);
                step = 4;
                wait = 3;
            }
            case 4 -> {
                Vec3 v = bot.getDeltaMovement();
                log("flying player pulled? deltaMovement x = {} (expected 0)", round(v.x));
                bot.getAbilities().flying = false;
                // Step into the gate.
                bot.teleportTo(ow, gatePos.getX() + 0.5, gatePos.getY() + 0.1, gatePos.getZ() + 0.5,
                        Set.of(), 0f, 0f, true);
                step = 5;
                wait = 10;
            }
            case 5 -> {
                log("after being pulled into the gate: {} (returns stored: {})",
                        where(bot), store.returns.containsKey(bot.getUUID()));
                var g = store.gateAt(ow.dimension(), gatePos);
                log("gate uses = {}", g == null ? -1 : g.uses);
                step = 6;
            }
            case 6 -> {
                DungeonManager.testClearCooldowns();
                int f = Spire.floorAt(bot.getX(), bot.getZ(), total);
                DungeonStore.FloorState fs = store.floor(f);
                log("using the UP portal on floor {}", f);
                DungeonManager.usePortal(bot, fs.upArrive.east(2), GateExitBlock.Kind.UP);
                step = 7;
                timeout = 0;
                wait = 2;
            }
            case 7 -> {
                timeout++;
                int f = Spire.floorAt(bot.getX(), bot.getZ(), total);
                // The step ends once the bot stands on floor 3, or after more than 600 polls.
                // Because the step is not advanced or delayed in between, each further tick counts
                // as one poll. At the fifth poll the hold state is logged once.
                if ((f == 3 || timeout > 600)) {
                    log("arrived: {} (hold cleared: {}, waited {} ticks)", where(bot), !WorkQueue.isHolding(bot.getUUID()), timeout);
                    step = 8;
                } else if (timeout == 5) {
                    log("holding while the floor builds: holding={}, queue size={}",
                            WorkQueue.isHolding(bot.getUUID()), WorkQueue.size());
                }
            }
            case 8 -> {
                DungeonManager.testClearCooldowns();
                DungeonStore.FloorState fs = store.floor(Spire.floorAt(bot.getX(), bot.getZ(), total));
                DungeonManager.usePortal(bot, fs.downArrive.west(2), GateExitBlock.Kind.DOWN);
                step = 9;
                wait = 5;
            }
            case 9 -> {
                log("after DOWN portal: {}", where(bot));
                DungeonManager.testClearCooldowns();
                DungeonStore.FloorState fs = store.floor(Spire.floorAt(bot.getX(), bot.getZ(), total));
                DungeonManager.usePortal(bot, fs.downArrive.west(2), GateExitBlock.Kind.HOME);
                step = 10;
                wait = 5;
            }
            case 10 -> {
                log("after the escape rift: {} (expected the overworld in front of the gate)", where(bot));
                DungeonManager.testClearCooldowns();
                // Picks floor 10 when at least 11 floors exist, and otherwise the last floor. With
                // a total of 30, min gives 10, the remainder is 0, and the result stays 10. With a
                // total of 8, min gives 7, subtracting 7 % 10 gives 0, which is below 10, so the
                // result is 8.
                int boss = Math.min(10, total - 1);
                boss -= boss % 10;
                if (boss < 10) boss = total;
                DungeonManager.travelFloor(bot, boss, WorkQueue.Dest.BOTTOM);
                step = 11;
                timeout = 0;
                wait = 5;
            }
            case 11 -> {
                // Wait until the bot stands on a non-normal floor, or give up after the timeout.
                timeout++;
                int f = Spire.floorAt(bot.getX(), bot.getZ(), total);
                // Any floor whose kind is not NORMAL ends the wait, including a rest floor. After
                // the timeout the block still runs, using whatever floor f the bot is on, possibly
                // 0.
                if ((f > 0 && Spire.kind(f, total) != Spire.Kind.NORMAL) || timeout > 600) {
                    log("on boss floor: {}", where(bot));
                    ServerLevel dun = server.getLevel(DungeonRegistries.DUNGEON);
                    int shardsBefore = countShards();
                    // Exercise the reward logic directly.
                    DungeonManager.testBossDeath(dun, store, f);
                    int shardsAfter = countShards();
                    DungeonStore.FloorState fs = store.floor(f);
                    boolean portal = PortalPlacer.exists(dun, fs.upPortal, Direction.EAST);
                    log("boss reward: shards {} -> {}, exit portal present={}, bossDead={}, claimed={}",
                            shardsBefore, shardsAfter, portal, fs.bossDead,
                            store.progressOf(bot.getUUID()).bosses);
                    // A second call for the same floor. Comparing this shard count with
                    // shardsAfter shows whether the reward was granted again.
                    DungeonManager.testBossDeath(dun, store, f);
                    log("second kill gives shards {} -> {} (no repeat reward expected)", shardsAfter, countShards());
                    step = 12;
                    wait = 5;
                }
            }
            case 12 -> {
                // Death on the guardian floor: set the rest stop, then kill the bot.
                DungeonStore.Progress prog = store.progressOf(bot.getUUID());
                // The && short-circuits, so store.floor(5) is only queried when the tower has at
                // least five floors. The rest stop is 5 only if that floor is also built, and 0
                // otherwise.
                prog.lastRest = total >= 5 && store.floor(5).built ? 5 : 0;
                log("killing the bot on {} with lastRest={}", where(bot), prog.lastRest);
                ServerLevel dl = server.getLevel(DungeonRegistries.DUNGEON);
                // Sends the loaded acknowledgement that a real client would send before the damage
                // is applied. The log below reports invulnerability next to the result of the
                // damage.
                bot.connection.handleAcceptPlayerLoad(new ServerboundPlayerLoadedPacket());
                boolean hurt = bot.hurtServer(dl, bot.damageSources().genericKill(), 1000f);
                if (!hurt) {
                    // Fallback if the damage was blocked: the outcome under test is the death.
                    bot.setHealth(0f);
                    bot.die(bot.damageSources().genericKill());
                }
                log("hurtServer returned {}, health {}, dead {}, invulnerable {}",
                        hurt, bot.getHealth(), bot.isDeadOrDying(), bot.isInvulnerable());
                step = 13;
                wait = 5;
            }
            case 13 -> {
                // Dead now: request the respawn like the client would.
                bot.connection.handleClientCommand(new ServerboundClientCommandPacket(
                        ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
                // The respawn command hands the player list a player for this UUID, which is
                // re-fetched here so every later step and log uses it.
                bot = server.getPlayerList().getPlayer(bot.getUUID());
                log("respawned: {}", where(bot));
                step = 14;
                timeout = 0;
                wait = 5;
            }
            case 14 -> {
                // Wait (up to the timeout) while the bot is still in the dungeon dimension outside any floor.
                timeout++;
                // Returns while both hold: fewer than 40 polls so far, and the bot still in the
                // dungeon dimension on no floor. As soon as either stops holding, the step goes
                // on.
                if (timeout < 40 && Spire.floorAt(bot.getX(), bot.getZ(), total) == 0
                        && bot.level().dimension().equals(DungeonRegistries.DUNGEON)) return;
                log("after the respawn handling: {}", where(bot));
                DungeonManager.testClearCooldowns();
                DungeonManager.travelFloor(bot, 1, WorkQueue.Dest.BOTTOM);
                step = 15;
                wait = 10;
            }
            case 15 -> {
                DungeonManager.testClearCooldowns();
                DungeonStore.FloorState fs = store.floor(1);
                log("on floor 1: {} (removed={}, alive={}, inLevelPlayers={}, hasConnection={}, holding={}, ready={})",
                        where(bot), bot.isRemoved(), bot.isAlive(), bot.level().players().contains(bot),
                        bot.connection != null, WorkQueue.isHolding(bot.getUUID()),
                        DungeonManager.portalReady(bot));
                DungeonManager.usePortal(bot, fs.downArrive.west(2), GateExitBlock.Kind.DOWN);
                step = 16;
                wait = 5;
            }
            case 16 -> {
                log("after DOWN on floor 1: {} (expected the overworld at the tower entrance {})",
                        where(bot), store.towerExit.toShortString());
                // Takes the bot out of the player list before the run is marked finished.
                server.getPlayerList().remove(bot);
                log("DONE");
                finished = true;
            }
            default -> finished = true;
        }
    }

    /**
     * Sums the counts of all gate shard stacks in the non-equipment inventory slots. For example,
     * stacks of 3 and 64 give 67.
     */
    private static int countShards() {
        int n = 0;
        for (ItemStack s : bot.getInventory().getNonEquipmentItems()) {
            if (s.is(TradeItems.GATE_SHARD.get())) n += s.getCount();
        }
        return n;
    }

    /**
     * Rounds to three decimals for the log. For example, 0.12345 becomes 123.45, Math.round makes
     * that 123, and dividing gives 0.123.
     */
    private static double round(double d) {
        return Math.round(d * 1000.0) / 1000.0;
    }

}
