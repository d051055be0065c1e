/*
 * Reports where the Spire and the nearest open gate lie, both as a standalone locate subcommand
 * and as two extra structure names grafted onto the server's own locate structure node. Both paths
 * read the DungeonStore for the player's server: the Spire from its built flag and exit position,
 * gates through a nearest-first scan that skips cleared gates, gates in other dimensions and
 * floors Spire does not class as gates. The standalone path prints one coloured line per target
 * with horizontal distance and compass bearing, while the grafted path copies the vanilla wording
 * and returns the distance as the command result. Coordinates in both are clickable teleport
 * commands.
 */
package dev.torvalia.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import dev.torvalia.compat.Compat;
import dev.torvalia.dungeon.DungeonStore;
import dev.torvalia.dungeon.GateRank;
import dev.torvalia.dungeon.Spire;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/**
 * {@code /torvalia locate} — where the Spire and the nearest open gate are. GM-only.
 *
 * <p>{@code torvalia:spire} and {@code torvalia:gate} are also registered with vanilla's
 * {@code /locate structure}, so the regular command works; the custom node adds distance,
 * a compass bearing, and a click-to-teleport line.
 */
final class LocateCommand {

    private LocateCommand() {}

    /** The standalone {@code /torvalia locate} node. */
    static LiteralArgumentBuilder<CommandSourceStack> build() {
        // With no argument both the Spire and the nearest gate are reported; the spire and gate
        // literals restrict output to one. The permission check sits on this node, so the children
        // can only be reached by gamemasters.
        return Commands.literal("locate")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .executes(ctx -> run(ctx.getSource().getPlayerOrException(),
                        ctx.getSource(), true, true))
                .then(Commands.literal("spire").executes(ctx -> run(
                        ctx.getSource().getPlayerOrException(), ctx.getSource(), true, false)))
                .then(Commands.literal("gate").executes(ctx -> run(
                        ctx.getSource().getPlayerOrException(), ctx.getSource(), false, true)));
    }

    /**
     * Attaches the two structures as literal children of vanilla's {@code /locate structure}
     * node. Silently skipped if that node is missing.
     */
    static void attachToVanilla(CommandDispatcher<CommandSourceStack> dispatcher) {
        // getChild returns null when no such literal exists, so each lookup is guarded before the
        // next one.
        CommandNode<CommandSourceStack> locate = dispatcher.getRoot().getChild("locate");
        CommandNode<CommandSourceStack> structure = locate == null ? null : locate.getChild("structure");
        if (structure == null) return;

        // The literals are built and added directly to the existing structure node, so they sit
        // beside its existing children instead of replacing them.
        structure.addChild(Commands.literal("torvalia:spire")
                .executes(ctx -> vanilla(ctx.getSource(), true)).build());
        structure.addChild(Commands.literal("torvalia:gate")
                .executes(ctx -> vanilla(ctx.getSource(), false)).build());
    }

    /**
     * Mimics vanilla's {@code /locate structure} output; returns the horizontal distance
     * in blocks.
     */
    private static int vanilla(CommandSourceStack src, boolean spire) throws CommandSyntaxException {
        ServerPlayer player = src.getPlayerOrException();
        DungeonStore store = DungeonStore.get(player.level().getServer());

        BlockPos pos = null;
        if (spire) {
            // A zero exit position counts as not built, and the Spire is found only for players in
            // the overworld; anywhere else the not-found message names the current dimension.
            if (store.towerBuilt && !store.towerExit.equals(BlockPos.ZERO)
                    && player.level().dimension().equals(Level.OVERWORLD)) {
                pos = store.towerExit;
            }
        } else {
            // Gates are compared by squared distance, which orders them the same as true distance
            // without a square root; because the test is strictly less-than, the first of several
            // equally near gates wins.
            double best = Double.MAX_VALUE;
            for (DungeonStore.GateRef g : store.gates) {
                if (g.cleared || !g.dim.equals(player.level().dimension())
                        || !Spire.isGate(g.floor)) continue;
                if (g.pos.distSqr(player.blockPosition()) < best) {
                    best = g.pos.distSqr(player.blockPosition());
                    pos = g.pos;
                }
            }
        }
        // Returning 0 makes the command count as failed.
        if (pos == null) {
            src.sendFailure(Component.literal("Could not find a structure of type \""
                    + "torvalia:" + (spire ? "spire" : "gate") + "\" in this dimension"));
            return 0;
        }

        // A fresh local is needed because pos is reassigned above, and the message lambda can
        // capture only effectively final variables.
        BlockPos at = pos;
        String tp = "/tp @s " + at.getX() + " " + at.getY() + " " + at.getZ();
        // Distance is horizontal: the player's X and Z are paired with the target's own Y, so
        // height drops out. A player at (0, 64, 0) and a gate at (30, 40, 40) give sqrt(900 +
        // 1600) = 50 blocks.
        int dist = (int) Math.round(Math.sqrt(at.distSqr(new BlockPos(
                player.blockPosition().getX(), at.getY(), player.blockPosition().getZ()))));
        src.sendSuccess(() -> Component.literal(
                "The nearest torvalia:" + (spire ? "spire" : "gate") + " is at ")
                .append(coords(at, tp))
                .append(Component.literal(" (" + dist + " blocks away)")), false);
        // The distance doubles as the command's integer result.
        return dist;
    }

    /**
     * Green underlined coordinates with a hover hint; the click and hover parts come from
     * Compat.clickCommand, fed the given teleport command.
     */
    private static Component coords(BlockPos p, String tp) {
        return Component.literal("[" + p.getX() + ", " + p.getY() + ", " + p.getZ() + "]")
                .withStyle(Compat.clickCommand(
                        Style.EMPTY.withColor(ChatFormatting.GREEN).withUnderlined(true),
                        tp, "Click to teleport"));
    }

    /**
     * Returns how many targets were found, 0 to 2; the grey messages for missing targets are still
     * sent but do not count.
     */
    private static int run(ServerPlayer player, CommandSourceStack src, boolean spire, boolean gates) {
        DungeonStore store = DungeonStore.get(player.level().getServer());
        int found = 0;

        if (spire) {
            // Unlike the vanilla path there is no dimension check here; line turns the entry into
            // an in-another-dimension notice when the player is outside the overworld.
            if (store.towerBuilt && !store.towerExit.equals(BlockPos.ZERO)) {
                found++;
                src.sendSuccess(() -> line("The Spire", Level.OVERWORLD, store.towerExit,
                        player, ChatFormatting.LIGHT_PURPLE), false);
            } else {
                src.sendSuccess(() -> Component.literal("The Spire has not been built yet.")
                        .withStyle(ChatFormatting.GRAY), false);
            }
        }

        if (gates) {
            int total = store.totalFloors;
            DungeonStore.GateRef best = null;
            double bestD = Double.MAX_VALUE;
            for (DungeonStore.GateRef g : store.gates) {
                // Same filter as the vanilla path: open gates in the player's dimension on floors
                // that Spire.isGate accepts.
                if (g.cleared || !g.dim.equals(player.level().dimension())
                        || !Spire.isGate(g.floor)) continue;
                double d = g.pos.distSqr(player.blockPosition());
                if (d < bestD) {
                    bestD = d;
                    best = g;
                }
            }
            if (best != null) {
                found++;
                // The rank, worked out from the gate's floor and the store's floor total, supplies
                // both the label and the colour of the line.
                GateRank rank = Spire.rank(best.floor, total);
                BlockPos pos = best.pos;
                // The gate's dimension is given as the player's own, which the filter above
                // guarantees, so this line always carries coordinates.
                src.sendSuccess(() -> line(rank.label() + " gate", player.level().dimension(),
                        pos, player, rank.color()), false);
            } else {
                src.sendSuccess(() -> Component.literal("No open gate in this dimension.")
                        .withStyle(ChatFormatting.GRAY), false);
            }
        }
        return found;
    }

    /** {@code The Spire at [x, y, z], 240 blocks south-east} — click the coords to tp. */
    private static Component line(String what, ResourceKey<Level> dim,
                                  BlockPos pos, ServerPlayer p, ChatFormatting colour) {
        // Across dimensions no coordinates or distance are given, only the name in the caller's
        // colour.
        if (!p.level().dimension().equals(dim)) {
            return Component.literal(what + " is in another dimension.").withStyle(colour);
        }
        int dx = pos.getX() - p.blockPosition().getX();
        int dz = pos.getZ() - p.blockPosition().getZ();
        // The axis differences are widened to double before squaring, so large offsets cannot
        // overflow int.
        int dist = (int) Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));

        // Cardinal direction when one axis dominates, otherwise a diagonal.
        String compass = Math.abs(dx) > Math.abs(dz) * 2 ? (dx > 0 ? "east" : "west")
                : Math.abs(dz) > Math.abs(dx) * 2 ? (dz > 0 ? "south" : "north")
                : (dz > 0 ? "south" : "north") + (dx > 0 ? "-east" : "-west");

        // Compass examples: dx = 100, dz = 30 gives east since 100 > 60; dx = 100, dz = -60 passes
        // neither test and reads north-east; a zero offset also falls through to the diagonal and
        // reads north-west. The coordinates carry their own teleport command, and the name and
        // distance parts share the caller's colour.
        return Component.literal(what + " at ").withStyle(colour)
                .append(coords(pos, "/tp @s " + pos.getX() + " " + pos.getY() + " " + pos.getZ()))
                .append(Component.literal(", " + dist + " blocks " + compass)
                        .withStyle(colour));
    }
}
