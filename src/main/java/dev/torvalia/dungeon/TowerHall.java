package dev.torvalia.dungeon;

import dev.torvalia.compat.Compat;
import dev.torvalia.trade.TorvaliaNpc;
import dev.torvalia.trade.NpcHandler;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * The entrance hall around the tower position: center pad, carpet path, pillar ring with
 * sea lanterns, lecterns, the entrance gate and the two NPCs. Idempotent: the block at the
 * center tells whether the hall is built.
 */
public final class TowerHall {
    private TowerHall() {
    }

    private static BlockState b(Block block) {
        return block.defaultBlockState();
    }

    /** Ensure the hall exists once its chunks are loaded (no-op until then). */
    public static void ensure(MinecraftServer server, DungeonStore store) {
        if (!store.towerBuilt) return;
        ServerLevel level = server.overworld();
        BlockPos c = store.towerPos;
        // A radius stored with the tower wins over the config value, so the hall matches the tower
        // that was built.
        int r = store.towerRadius > 0 ? store.towerRadius : DungeonConfig.towerRadius;
        int reach = r - 4;
        // All four points the carpet and pillars reach must be loaded, or setBlock would load or
        // generate chunks.
        if (!level.hasChunkAt(c) || !level.hasChunkAt(c.offset(reach, 0, 0))
                || !level.hasChunkAt(c.offset(-reach, 0, 0))
                || !level.hasChunkAt(c.offset(0, 0, reach))
                || !level.hasChunkAt(c.offset(0, 0, -reach))) {
            return;
        }
        // The chiseled center block is the built marker: if it is missing, the whole hall is
        // placed again.
        if (!level.getBlockState(c).is(Blocks.CHISELED_POLISHED_BLACKSTONE)) {
            build(level, c, r);
        }
        // Gate and NPC checks run on every call, even when the hall already exists, so missing
        // panes or NPCs come back.
        gate(level, store, c, r);
        npcs(level, c);
    }

    /** Place the S-rank entrance gate above the center and record its bounds. */
    private static void gate(ServerLevel level, DungeonStore store, BlockPos c, int r) {
        BlockPos min = c.offset(-1, 1, 0);
        BlockPos max = c.offset(1, 3, 0);
        // Remove gate blocks left from an older layout near the edge of the radius.
        BlockPos oldGate = c.offset(0, 1, r - 2);
        if (level.hasChunkAt(oldGate)) {
            for (int dx = -4; dx <= 4; dx++)
                for (int y = 0; y <= 11; y++) {
                    BlockPos p = c.offset(dx, y, r - 2);
                    if (level.getBlockState(p).getBlock() instanceof GateBlock)
                        level.removeBlock(p, false);
                }
        }
        BlockState pane = DungeonRegistries.GATE.get().defaultBlockState()
                .setValue(GateBlock.RANK, GateRank.S)
                .setValue(GateBlock.FACING, Direction.SOUTH);
        for (BlockPos p : BlockPos.betweenClosed(min, max)) {
            // Existing gate panes are left as they are, so repeated calls do not reset their state
            // or cause block updates.
            if (!(level.getBlockState(p).getBlock() instanceof GateBlock))
                level.setBlock(p, pane, 3);
        }
        // Store the entrance bounds if they changed.
        if (!store.entranceMin.equals(min) || !store.entranceMax.equals(max)) {
            store.entranceMin = min;
            store.entranceMax = max;
            store.setDirty();
        }
    }

    private static void build(ServerLevel level, BlockPos c, int r) {
        // The ring sits nine inside the radius, but never closer than 8 to the center.
        int pillarR = Math.max(8, r - 9);
        int hallH = 15; // pillar height
        // Center pad of concentric rings.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) {
                double d = Math.sqrt(dx * dx + dz * dz);
                BlockPos p = c.offset(dx, 0, dz);
                if (d <= 2.5) level.setBlock(p, b(Blocks.CHISELED_POLISHED_BLACKSTONE), 3);
                else if (d <= 5.5)
                    level.setBlock(p, (int) d % 2 == 0
                            ? b(Blocks.POLISHED_BLACKSTONE) : b(Blocks.GILDED_BLACKSTONE), 3);
            }
        }
        // Carpet path leading south: purple in the middle, red along the sides.
        for (int dz = 6; dz <= r - 4; dz++) {
            for (int dx = -1; dx <= 1; dx++) {
                level.setBlock(c.offset(dx, 0, dz),
                        b(dx == 0 ? Compat.PURPLE_CARPET : Compat.RED_CARPET), 3);
            }
        }
        // Pillar ring with sea lanterns.
        for (int k = 0; k < 12; k++) {
            // The half-step offset of pi/12 keeps pillars off the axes and away from the south
            // carpet path.
            double a = Math.PI * 2 * k / 12 + Math.PI / 12;
            int px = (int) Math.round(Math.cos(a) * pillarR);
            int pz = (int) Math.round(Math.sin(a) * pillarR);
            for (int y = 0; y < hallH; y++) {
                BlockState s = (y == 4 || y == 10) ? b(Blocks.SEA_LANTERN)
                        : (y == hallH - 1) ? b(Blocks.CHISELED_POLISHED_BLACKSTONE)
                        : b(Blocks.POLISHED_DEEPSLATE);
                level.setBlock(c.offset(px, y, pz), s, 3);
            }
            if (k % 2 == 0) {
                int bx = (int) Math.round(Math.cos(a) * (pillarR - 2));
                int bz = (int) Math.round(Math.sin(a) * (pillarR - 2));
                level.setBlock(c.offset(bx, 0, bz), b(Blocks.CAMPFIRE), 3);
            }
        }
        // Lecterns on the four sides of the pad.
        int[][] spots = {{8, 0}, {-8, 0}, {0, -8}, {0, 8}};
        for (int[] s : spots) level.setBlock(c.offset(s[0], 0, s[1]), b(Blocks.LECTERN), 3);
    }

    private static void npcs(ServerLevel level, BlockPos c) {
        // The broker and the scholar are each counted within 10 blocks of the center. One is
        // spawned only if none of its kind is found, which avoids duplicates on later calls.
        AABB hall = new AABB(c).inflate(10, 6, 10);
        List<TorvaliaNpc> existing = level.getEntitiesOfClass(TorvaliaNpc.class, hall);
        boolean broker = existing.stream().anyMatch(TorvaliaNpc::isBroker);
        boolean scholar = existing.stream().anyMatch(n -> !n.isBroker());
        if (!broker) NpcHandler.spawnNpc(level, c.offset(-3, 1, 0), true);
        if (!scholar) NpcHandler.spawnNpc(level, c.offset(3, 1, 0), false);
    }
}
