/*
 * Every 40 server ticks, scans the blocks around each online player for gate blocks and for the
 * lower halves of exit portals, and builds a title and subtitle Label for each. place then makes
 * sure each label has two tagged, invisible, name-showing armour stands, one per line. An existing
 * stand is reused, and only its name is refreshed; a stand is created only if none is found. A
 * final sweep discards tagged stands near the player that no label from this scan claims, so
 * labels vanish once their block is gone. The base tag marks every label stand, and the per-line
 * tag lets ensure tell the title stand from the subtitle stand.
 */
package dev.torvalia.dungeon;

import dev.architectury.event.events.common.TickEvent;
import dev.torvalia.compat.Compat;
import dev.torvalia.compat.MobTypes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

/**
 * Names every gate and every exit portal near a player with floating text,
 * built from pairs of invisible armour stands (a title line and a subtitle line).
 */
public final class GateLabels {
    /**
     * Every label stand carries this tag. ensure appends "_0" or "_1" to it to tell the title line
     * from the subtitle line.
     */
    private static final String TAG = "torvalia_label";
    /**
     * The block scan covers ±24 horizontally and from 5 below to 6 above the player: 49 × 12 × 49
     * positions per player per refresh.
     */
    private static final int SCAN_RADIUS = 24;
    /** Horizontal reach of the sweep for orphaned labels around each player. */
    private static final int SWEEP_RADIUS = 16;

    private GateLabels() {
    }

    public static void init() {
        // The remainder check makes the refresh run on ticks 7, 47, 87 and so on, rather than on
        // multiples of 40. init must be called once to register the hook.
        TickEvent.SERVER_POST.register(server -> {
            // Refresh every 40 ticks.
            if (server.getTickCount() % 40 != 7) {
                return;
            }
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                update(server, player);
            }
        });
    }

    private static void update(MinecraftServer server, ServerPlayer player) {
        ServerLevel level = player.level();
        DungeonStore store = DungeonStore.get(server);
        // This total is passed to Spire.rank, Spire.floorAt and Spire.describe, and exit labels
        // compare floor numbers against it.
        int total = store.ensureTower(server);
        boolean inSpire = level.dimension().equals(DungeonRegistries.DUNGEON);
        int px = player.blockPosition().getX(), py = player.blockPosition().getY(), pz = player.blockPosition().getZ();

        AABB entrance = null;
        if (level.dimension().equals(Level.OVERWORLD) && !store.entranceMin.equals(BlockPos.ZERO)) {
            // The stored entrance corners are inclusive block positions, hence the +1 on the
            // maximum corner; the box is then grown by 1.5 blocks on every side. A minimum corner
            // of BlockPos.ZERO is treated as no entrance recorded.
            entrance = new AABB(store.entranceMin.getX(), store.entranceMin.getY(), store.entranceMin.getZ(),
                store.entranceMax.getX() + 1, store.entranceMax.getY() + 1, store.entranceMax.getZ() + 1).inflate(1.5);
        }

        List<Label> labels = new ArrayList<>();
        for (BlockPos pos : BlockPos.betweenClosed(px - SCAN_RADIUS, py - 5, pz - SCAN_RADIUS, px + SCAN_RADIUS, py + 6, pz + SCAN_RADIUS)) {
            // Unloaded chunks are skipped so the scan never reads blocks from chunks that are not
            // loaded.
            if (!level.hasChunkAt(pos)) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.getBlock() instanceof GateBlock) {
                // Gate blocks inside the overworld entrance get no label.
                if (entrance != null && entrance.contains(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5)) {
                    continue;
                }
                // The position is made immutable because betweenClosed reuses one mutable position
                // for every step of the loop.
                labels.add(gateLabel(store, level, pos.immutable(), total));
            } else if (state.getBlock() instanceof GateExitBlock
                && state.getValue(GateExitBlock.HALF) == net.minecraft.world.level.block.state.properties.DoubleBlockHalf.LOWER) {
                // One label per portal: the top half is the same portal, not a second one.
                labels.add(exitLabel(level, pos.immutable(), state.getValue(GateExitBlock.KIND), inSpire, total));
            }
        }

        for (Label label : labels) {
            place(level, label);
        }

        // Remove labels whose block is gone.
        AABB sweep = player.getBoundingBox().inflate(SWEEP_RADIUS, 12, SWEEP_RADIUS);
        // A stand is kept only if it sits within 0.6 blocks of some label column and between 0 and
        // 4 blocks above its block; this matches the search box ensure() uses.
        // Only stands whose every possible owning block lies inside the scanned height range are swept.
        for (ArmorStand stand : level.getEntitiesOfClass(ArmorStand.class, sweep,
                s -> s.entityTags().contains(TAG) && s.getY() >= py - 2 && s.getY() < py + 7)) {
            boolean owned = false;
            for (Label label : labels) {
                if (Math.abs(stand.getX() - (label.pos.getX() + 0.5)) < 0.6
                    && Math.abs(stand.getZ() - (label.pos.getZ() + 0.5)) < 0.6
                    && stand.getY() >= label.pos.getY() && stand.getY() < label.pos.getY() + 4) {
                    owned = true;
                    break;
                }
            }
            if (!owned) {
                // The stand is unclaimed by any label from this scan, so its block no longer holds
                // a gate or a lower portal half.
                stand.discard();
            }
        }
    }

    private static Label gateLabel(DungeonStore store, ServerLevel level, BlockPos pos, int total) {
        // Linear search for a stored gate with this dimension and position whose floor counts as a
        // gate. A block with no match gets a generic "Gate" label instead.
        for (DungeonStore.GateRef g : store.gates) {
            if (g.dim.equals(level.dimension()) && g.pos.equals(pos) && Spire.isGate(g.floor)) {
                GateRank rank = Spire.rank(g.floor, total);
                // Gate labels float 0.9 above the block. Exit labels use 1.9 because the portal is
                // two blocks tall.
                return new Label(pos, pos.getY() + 0.9,
                    Component.literal(rank.label() + " Gate").withStyle(rank.color(), ChatFormatting.BOLD),
                    Component.literal(DungeonConfig.gateLeaks ? "Monsters leak out until its guardian falls" : "A dungeon lies beyond")
                        .withStyle(DungeonConfig.gateLeaks ? ChatFormatting.RED : ChatFormatting.GRAY));
            }
        }
        return new Label(pos, pos.getY() + 0.9,
            Component.literal("Gate").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
            Component.literal("Destination unknown").withStyle(ChatFormatting.GRAY));
    }

    private static Label exitLabel(ServerLevel level, BlockPos pos, GateExitBlock.Kind kind, boolean inSpire, int total) {
        // Outside the dungeon dimension the floor is taken as 0, which affects every branch below.
        int floor = inSpire ? Spire.floorAt(pos.getX() + 0.5, pos.getZ() + 0.5, total) : 0;
        double y = pos.getY() + 1.9;
        if (Spire.isGate(floor)) {
            return new Label(pos, y,
                Component.literal(kind == GateExitBlock.Kind.HOME ? "Exit the Gate Dungeon" : "Back to the gate")
                    .withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                Component.literal(kind == GateExitBlock.Kind.HOME ? "The gate closes once its guardian has fallen" : "The gate stays open").withStyle(ChatFormatting.GRAY));
        }
        return switch (kind) {
            // For example, on floor 3 of 10 this reads "Up to Floor 4" and describes floor 4. On
            // floor 0 or on the top floor the subtitle falls back to "Next floor".
            case UP -> new Label(pos, y,
                Component.literal("Up to Floor " + (floor + 1)).withStyle(ChatFormatting.GREEN, ChatFormatting.BOLD),
                Component.literal(floor > 0 && floor < total ? Spire.describe(floor + 1, total) : "Next floor").withStyle(ChatFormatting.GRAY));
            // From floor 1 or below, a DOWN portal leaves the Spire; from floor 3 it reads "Down
            // to Floor 2".
            case DOWN -> floor <= 1
                ? new Label(pos, y, Component.literal("Leave the Spire").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                Component.literal("Back to the surface").withStyle(ChatFormatting.GRAY))
                : new Label(pos, y, Component.literal("Down to Floor " + (floor - 1)).withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD),
                Component.literal(Spire.describe(floor - 1, total)).withStyle(ChatFormatting.GRAY));
            // A HOME portal on the top floor of the Spire reads as leaving after the summit. Any
            // other HOME portal is labelled as an escape back to the entry point.
            case HOME -> (inSpire && floor == total)
                ? new Label(pos, y, Component.literal("Leave the Spire").withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD),
                Component.literal("You conquered the summit").withStyle(ChatFormatting.GRAY))
                : new Label(pos, y, Component.literal("Escape Rift").withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD),
                Component.literal("Returns you to where you entered").withStyle(ChatFormatting.GRAY));
        };
    }

    private static void place(ServerLevel level, Label label) {
        // Both stands are centred on the block column, with the title 0.30 blocks above the
        // subtitle.
        double x = label.pos.getX() + 0.5, z = label.pos.getZ() + 0.5;
        ensure(level, label, 0, x, label.baseY + 0.30, z, label.top);
        ensure(level, label, 1, x, label.baseY, z, label.bottom);
    }

    private static void ensure(ServerLevel level, Label label, int line, double x, double y, double z, Component text) {
        String lineTag = TAG + "_" + line;
        // The search column reaches from the block's base to 4 blocks above it, so it still finds
        // a stand whose height differs from the requested y.
        AABB box = new AABB(x - 0.3, label.pos.getY(), z - 0.3, x + 0.3, label.pos.getY() + 4, z + 0.3);
        List<ArmorStand> found = level.getEntitiesOfClass(ArmorStand.class, box, s -> s.entityTags().contains(lineTag));
        // The first match is kept; extras with the same line tag are discarded, so each line ends
        // up with at most one stand.
        ArmorStand stand = found.isEmpty() ? null : found.get(0);
        // Strip anything beyond the one we keep.
        for (int i = 1; i < found.size(); i++) {
            found.get(i).discard();
        }

        if (stand == null) {
            // If the stand cannot be created, nothing is placed, and the next refresh tries again.
            stand = MobTypes.ARMOR_STAND.create(level, EntitySpawnReason.COMMAND);
            if (stand == null) {
                return;
            }
            // Position is set only at creation time; a stand that already exists is never moved.
            stand.snapTo(x, y, z, 0, 0);
            stand.addTag(TAG);
            stand.addTag(lineTag);
            stand.setInvisible(true);
            stand.setNoGravity(true);
            Compat.setPermanentlyInvulnerable(stand, true);
            stand.setSilent(true);
            stand.setCustomNameVisible(true);
            stand.setCustomName(text);
            level.addFreshEntity(stand);
            return;
        }
        // Only touch the name when it has actually changed.
        if (stand.getCustomName() == null || !stand.getCustomName().equals(text)) {
            stand.setCustomName(text);
        }
    }

    /**
     * pos is the labelled block and the key the sweep uses to match stands. baseY is the
     * subtitle's height, and the title sits 0.30 blocks above it.
     */
    private record Label(BlockPos pos, double baseY, Component top, Component bottom) {
    }
}
