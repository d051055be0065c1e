/*
 * Resets one spire floor's bounding box to solid bedrock as a resumable job, spread over several
 * calls to step. The first call lists every chunk the box touches. Later calls hold those chunks
 * in batches of eight, wait until each is loaded, remove every entity in the box except players,
 * then fill column after column within the work budget. cleanup releases the held chunks once the
 * job ends.
 */
package dev.torvalia.dungeon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Wipes a floor's whole bounding volume back to bedrock, whatever was
 * placed there. Budgeted, with forced chunks; all non-player entities in
 * the volume are removed.
 */
public final class GateWipeJob extends WorkQueue.Job {

	private static final int BULK = 530;

	private final int floor;
	private final List<long[]> chunks = new ArrayList<>(); // {cx, cz}
	private final BlockPos.MutableBlockPos mp = new BlockPos.MutableBlockPos();
	/**
	 * Count of chunks from the list already passed to ChunkHold.hold; it never moves backwards.
	 */
	private int held;
	/**
	 * Index of the next column to fill, running from 0 to w*d; percent() also reads it.
	 */
	private int cursor;
	private boolean forced;

	public GateWipeJob(int floor) {
		super("wipe:" + floor, "Gate " + floor);
		this.floor = floor;
	}

	@Override
	public boolean step(MinecraftServer server, WorkQueue.Budget b) {
		ServerLevel level = server.getLevel(DungeonRegistries.DUNGEON);
		if (level == null) {
			// A missing dungeon level ends the job as failed, because returning true means the job
			// is finished.
			failed = true;
			return true;
		}
		AABB box = Spire.bounds(floor);
		int x0 = (int) box.minX, z0 = (int) box.minZ;
		int w = (int) (box.maxX - box.minX);
		int d = (int) (box.maxZ - box.minZ);

		// The chunk list is built only on the first call and reused after that. Both ends are
		// inclusive, so with x0 = 0 and w = 32 the chunk range is 0..2.
		if (chunks.isEmpty()) {
			for (int cx = x0 >> 4; cx <= ((x0 + w) >> 4); cx++) {
				for (int cz = z0 >> 4; cz <= ((z0 + d) >> 4); cz++) {
					chunks.add(new long[]{cx, cz});
				}
			}
		}
		// Force all chunks first (up to eight per step), wait for
		// them to actually exist, then strip.
		while (held < chunks.size()) {
			ChunkHold.hold(level, (int) chunks.get(held)[0],
				(int) chunks.get(held)[1]);
			held++;
			forced = true;
			if (held % 8 == 0) return false;
		}
		for (long[] c : chunks) {
			if (level.getChunkSource().getChunkNow((int) c[0], (int) c[1]) == null) {
				return false; // wait for chunk gen
			}
		}

		// This runs on every call that gets past the chunk checks, so entities that wander in
		// between budgeted calls are also removed.
		for (Entity e : level.getEntitiesOfClass(Entity.class, box)) {
			if (!(e instanceof Player)) e.discard();
		}

		BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
		int n = w * d;
		while (cursor < n) {
			if (!b.ok()) return false;
			// Columns are visited row by row. With w = 10, cursor 23 maps to x0 + 3, z0 + 2.
			int x = x0 + cursor % w;
			int z = z0 + cursor / w;
			cursor++;
			// The cost is one per column plus one per block replaced. The budget is checked only
			// between columns, so a single column can go over it.
			int cost = 1;
			for (int y = (int) box.minY; y <= (int) box.maxY; y++) {
				if (!level.getBlockState(mp.set(x, y, z)).is(Blocks.BEDROCK)) {
					level.setBlock(mp, bedrock, BULK);
					cost++;
				}
			}
			b.use(cost);
		}
		return true;
	}

	@Override
	public int percent() {
		AABB box = Spire.bounds(floor);
		// Progress is columns done divided by the box's footprint area; the floor of 1 prevents
		// division by zero.
		return (int) (100L * cursor / Math.max(1L,
			(long) ((box.maxX - box.minX) * (box.maxZ - box.minZ))));
	}

	@Override
	public void cleanup(MinecraftServer server) {
		ServerLevel level = server.getLevel(DungeonRegistries.DUNGEON);
		if (level == null || !forced) return;
		for (long[] c : chunks) ChunkHold.release(level, (int) c[0], (int) c[1]);
	}
}
