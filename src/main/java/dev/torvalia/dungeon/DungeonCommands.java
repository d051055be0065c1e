/*
 * Builds the operator commands for gates and the Spire tower with Brigadier and hands the actual
 * work to DungeonManager and DungeonStore. build returns a "gate" tree (spawn by rank, by floor or
 * in a village, plus leave) for its caller to attach. register adds "/torvalia tower" (info,
 * floor, regen, prebuild, build) through Architectury's command registration event. Each executor
 * returns 1 on success, or 0 after sending a failure message. regen, prebuild and build also hand
 * DungeonManager a callback that carries a second message.
 */
package dev.torvalia.dungeon;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.torvalia.data.PlayerDataStore;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class DungeonCommands {
    private DungeonCommands() {
    }

    public static LiteralArgumentBuilder<CommandSourceStack> build() {
        LiteralArgumentBuilder<CommandSourceStack> spawn = Commands.literal("spawn")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
        // One literal per GateRank id, so every enum constant gets its own subcommand; each lambda
        // captures the rank of its own iteration and passes floor 0.
        for (GateRank rank : GateRank.values()) {
            spawn.then(Commands.literal(rank.id()).executes(ctx -> {
                // getPlayerOrException fails the command with an error when the source is not a
                // player, such as the console.
                ServerPlayer player = ctx.getSource().getPlayerOrException();
                DungeonManager.spawnGate(player, rank, 0);
                // The true flag also broadcasts the message to other operators.
                ctx.getSource().sendSuccess(() -> Component.literal(
                        "Placed a " + rank.label() + " gate (its own dungeon, leaking until the guardian is slain)"), true);
                return 1;
            }));
        }
        spawn.then(Commands.literal("floor")
                .then(Commands.argument("n", IntegerArgumentType.integer(1, 500)).executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // This branch always passes rank E together with the chosen floor n, whereas
                    // the per-rank subcommands above pass their own rank with floor 0.
                    DungeonManager.spawnGate(player, GateRank.E, IntegerArgumentType.getInteger(ctx, "n"));
                    ctx.getSource().sendSuccess(() -> Component.literal(
                            "Placed a gate of that floor's rank (its own dungeon, leaking until the guardian is slain)"), true);
                    return 1;
                })));
        spawn.then(Commands.literal("village").executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayerOrException();
            // A false result from spawnVillageGate ends the command with 0 and the failure message
            // below.
            if (!DungeonManager.spawnVillageGate(player)) {
                ctx.getSource().sendFailure(Component.literal(
                        "No free spot found in a village within range (or that village already has a gate)."));
                return 0;
            }
            ctx.getSource().sendSuccess(() -> Component.literal("Placed a gate in the nearest village"), true);
            return 1;
        }));
        return Commands.literal("gate")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(spawn)
                .then(Commands.literal("leave").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayerOrException();
                    // Only the failure case replies; a successful leave sends nothing from here.
                    if (!DungeonManager.leave(player)) {
                        ctx.getSource().sendFailure(Component.literal("You are not inside a dungeon"));
                        return 0;
                    }
                    return 1;
                }));
    }

    public static void register() {
        CommandRegistrationEvent.EVENT.register((dispatcher, registry, selection) -> {
            // Shared requirement for the tower subcommands below; the tower literal carries the
            // same check, so a source must pass both.
            Predicate<CommandSourceStack> op = Commands.hasPermission(Commands.LEVEL_GAMEMASTERS);
            LiteralArgumentBuilder<CommandSourceStack> tower = Commands.literal("tower")
                    .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
            tower.then(Commands.literal("info").executes(ctx -> {
                MinecraftServer server = ctx.getSource().getServer();
                DungeonStore store = DungeonStore.get(server);
                // ensureTower's return value is the floor total, used here for the report and in
                // floor as the upper bound; with 40 floors and 3 built the reply starts "The Spire
                // has 40 floors (3 generated)".
                int total = store.ensureTower(server);
                int built = 0;
                for (DungeonStore.FloorState f : store.floors.values()) {
                    if (f.built) {
                        built++;
                    }
                }
                StringBuilder sb = new StringBuilder("The Spire has " + total + " floors ("
                        + built + " generated). Tower in the overworld: ");
                sb.append(store.towerBuilt ? "built at " + store.towerPos.toShortString() : "not built");
                // The queue length is appended only while work is pending.
                if (WorkQueue.size() > 0) {
                    sb.append(". Build queue: ").append(WorkQueue.size());
                }
                // Progress is added only when a player ran the command, so a console reply ends
                // after the tower part; a lastRest of 0 is shown as "none".
                if (ctx.getSource().getEntity() instanceof ServerPlayer p) {
                    DungeonStore.Progress prog = store.progressOf(p.getUUID());
                    sb.append(". Your highest floor: ").append(prog.highest)
                            .append(", last rest floor: ")
                            .append(prog.lastRest > 0 ? prog.lastRest : "none");
                }
                // false sends the reply to the sender only, without the operator broadcast.
                ctx.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
                return 1;
            }));
            tower.then(Commands.literal("floor").requires(op)
                    .then(Commands.argument("n", IntegerArgumentType.integer(1, 500)).executes(ctx -> {
                        ServerPlayer player = ctx.getSource().getPlayerOrException();
                        int n = IntegerArgumentType.getInteger(ctx, "n");
                        int total = DungeonStore.get(ctx.getSource().getServer())
                                .ensureTower(ctx.getSource().getServer());
                        // The argument accepts up to 500, so floors above the current total are
                        // refused here; for example n = 45 on a 40-floor Spire fails.
                        if (n > total) {
                            ctx.getSource().sendFailure(Component.literal("The Spire only has " + total + " floors"));
                            return 0;
                        }
                        DungeonManager.travelFloor(player, n, WorkQueue.Dest.BOTTOM);
                        return 1;
                    })));
            tower.then(Commands.literal("regen").requires(op)
                    .then(Commands.argument("n", IntegerArgumentType.integer(1, 500)).executes(ctx -> {
                        MinecraftServer server = ctx.getSource().getServer();
                        int n = IntegerArgumentType.getInteger(ctx, "n");
                        // The caller's level from PlayerDataStore is passed on to regenFloor, and
                        // non-player sources use level 1.
                        int level = ctx.getSource().getEntity() instanceof ServerPlayer p
                                ? PlayerDataStore.of(p).level : 1;
                        // The lambda sends the "rebuilt" message only when regenFloor invokes it;
                        // the reply after this check only says that rebuilding has started.
                        if (!DungeonManager.regenFloor(server, n, level,
                                () -> ctx.getSource().sendSuccess(
                                        () -> Component.literal("Floor " + n + " has been rebuilt"), true))) {
                            ctx.getSource().sendFailure(Component.literal(
                                    "No such floor, or it is being built right now"));
                            return 0;
                        }
                        ctx.getSource().sendSuccess(() -> Component.literal(
                                "Rebuilding floor " + n + " (players on it are sent home)"), true);
                        return 1;
                    })));
            tower.then(Commands.literal("prebuild").requires(op)
                    .then(Commands.argument("n", IntegerArgumentType.integer(1, 500)).executes(ctx -> {
                        MinecraftServer server = ctx.getSource().getServer();
                        int n = IntegerArgumentType.getInteger(ctx, "n");
                        int level = ctx.getSource().getEntity() instanceof ServerPlayer p
                                ? PlayerDataStore.of(p).level : 1;
                        // Unlike regen, no immediate success reply is sent, so the sender hears
                        // back only through this callback.
                        if (!DungeonManager.prebuildFloor(server, n, level,
                                () -> ctx.getSource().sendSuccess(
                                        () -> Component.literal("Floor " + n + " is ready"), false))) {
                            ctx.getSource().sendFailure(Component.literal("No such floor"));
                            return 0;
                        }
                        return 1;
                    })));
            // Without "here", null is passed as the position; with "here", the player's block X
            // and Z are passed as a two-element array.
            tower.then(Commands.literal("build").requires(op)
                    .executes(ctx -> startTower(ctx.getSource(), null))
                    .then(Commands.literal("here").executes(ctx -> {
                        var player = ctx.getSource().getPlayerOrException();
                        return startTower(ctx.getSource(), new int[]{player.getBlockX(), player.getBlockZ()});
                    })));
            dispatcher.register(Commands.literal("torvalia").then(tower));
        });
    }

    /**
     * Shared by both build forms and returns the Brigadier result. The callback reads towerPos
     * from the store when it runs, not when the command is issued.
     */
    private static int startTower(CommandSourceStack source, int[] xz) {
        MinecraftServer server = source.getServer();
        if (!DungeonManager.buildTower(server, xz, () -> source.sendSuccess(
                () -> Component.literal("The tower stands at " + DungeonStore.get(server).towerPos.toShortString()), true))) {
            // A false from buildTower is reported as a build already in progress.
            source.sendFailure(Component.literal("The tower is already being built"));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Building the tower... (this takes a few seconds)"), true);
        return 1;
    }
}
