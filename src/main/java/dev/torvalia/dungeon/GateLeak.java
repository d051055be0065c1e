package dev.torvalia.dungeon;

import dev.torvalia.Torvalia;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

/**
 * Ambient monster leakage. An uncleared gate periodically spits out mobs
 * in front of it, more often and in larger numbers the older it gets.
 * The first leak of a gate prints a notice to nearby players telling them
 * to close the gate. Leaked mobs are tagged, wear fire resistance,
 * can be despawned once the gate is cleared, and carry stats scaled by
 * rank.
 */
public final class GateLeak {

	public static final String TAG_LEAK = "torvalia_leak";

	/**
	 * Per-gate game time of the next allowed leak; a missing entry reads as 0, so a new gate leaks
	 * on its first beat.
	 */
	private static final Map<BlockPos, Long> NEXT = new HashMap<>();
	/**
	 * Gates that already sent the leak notice; add() returning true means this beat sends it, so
	 * each gate warns once.
	 */
	private static final Set<BlockPos> WARNED = new HashSet<>();
	/**
	 * Gates whose leaked mobs were despawned after clearing; banish removes the entry again when
	 * the chunk isn't loaded, so it retries.
	 */
	private static final Set<BlockPos> CLEANED = new HashSet<>();

	private GateLeak() {
	}

	// Two jobs per beat: (1) for CLEARED gates, despawn the mobs they
	// leaked (one time per gate); (2) for live gates, leak new mobs on a
	// per-gate schedule that shortens with the gate's age.
	public static void tick(MinecraftServer server, DungeonStore store, long now) {
		if (!DungeonConfig.gateLeaks) return;

		for (DungeonStore.GateRef g : store.gates) {
			if (g.cleared
				&& DungeonConfig.leakDespawnOnClose
				&& CLEANED.add(g.pos.immutable())) {
				banish(server, g);
			}
			// Cleared gates and positions that aren't gate floors never leak.
			if (g.cleared || !Spire.isGate(g.floor)) continue;
			ServerLevel level = server.getLevel(g.dim);
			if (level == null || !level.hasChunkAt(g.pos)
				|| !(level.getBlockState(g.pos).getBlock() instanceof GateBlock)) continue;

			long next = NEXT.getOrDefault(g.pos, 0L);
			if (now < next) continue;
			// Rank index comes from the floor number: floor 2003 gives index 3, which is B.
			// byIndex clamps out-of-range values.
			GateRank rank = GateRank.byIndex((g.floor - Spire.GATE_BASE) % 6);

			// Interval shrinks by one tick per 600 ticks of age, down to leakMinInterval. Example:
			// leakInterval 2400 at age 72000 gives 2400 - 120 = 2280.
			long age = now - g.created;
			long interval = Math.max(DungeonConfig.leakMinInterval,
				DungeonConfig.leakInterval - age / 600L);
			// The next leak time is set before the cap check, so a gate at its cap still waits a
			// full interval.
			NEXT.put(g.pos.immutable(),
				now + interval);

			// Cap rises by 3 per rank step: E uses leakCap, S uses leakCap + 15.
			int cap = DungeonConfig.leakCap + 3 * rank.ordinal();
			List<Mob> nearby = level.getEntitiesOfClass(Mob.class,
				new AABB(g.pos).inflate(40.0),
				m -> m.entityTags().contains(TAG_LEAK));
			// Only tagged mobs within 40 blocks count, so leaked mobs that wander farther stop
			// counting toward the cap.
			if (nearby.size() >= cap) continue;

			// Older gates leak more per beat.
			int amount = Math.min(cap - nearby.size(),
				1 + (int) (age / 36000L));
			int spawned = 0;
			for (int i = 0; i < amount; i++) {
				if (spawnOne(level, g.pos, rank, level.getRandom())) spawned++;
			}
			// Warn only once a mob actually spawned, so a gate with no room never announces
			// itself.
			if (spawned > 0 && WARNED.add(g.pos.immutable())) {
				Component msg = Component.literal(
					"[Torvalia] Monsters are pouring out of the gate! Enter it "
						+ "and slay its guardian to stop them.")
					.withStyle(rank.color(), ChatFormatting.BOLD);
				for (ServerPlayer p : level.players()) {
					// 64-block radius compared as a squared distance against the gate's block
					// centre.
					if (p.distanceToSqr(g.pos.getX() + 0.5, g.pos.getY(),
						g.pos.getZ() + 0.5) < 64 * 64) {
						p.sendSystemMessage(msg);
					}
				}
			}
		}
	}

	// Gate is clear: despawn everything it spilled, with a portal puff.
	private static void banish(MinecraftServer server, DungeonStore.GateRef g) {
		ServerLevel level = server.getLevel(g.dim);
		if (level == null || !level.hasChunkAt(g.pos)) {
			// Removing the mark makes CLEANED.add succeed next beat, so the despawn retries once
			// the chunk loads.
			CLEANED.remove(g.pos); // retry next beat
			return;
		}
		for (Mob m : level.getEntitiesOfClass(Mob.class,
			new AABB(g.pos).inflate(64.0),
			x -> x.entityTags().contains(TAG_LEAK))) {
			level.sendParticles(ParticleTypes.REVERSE_PORTAL,
				m.getX(), m.getY() + m.getBbHeight() * 0.5, m.getZ(),
				15, 0.3, 0.5, 0.3, 0.15);
			m.discard();
		}
		level.playSound(null, g.pos,
			TorvaliaSounds.of(SoundEvents.PORTAL_TRAVEL),
			SoundSource.HOSTILE, 0.6f, 0.5f);
	}

	// Spawn one leaked mob a few blocks in front of the gate, on the
	// surface near the gate's height.
	private static boolean spawnOne(ServerLevel level, BlockPos gate,
									GateRank rank, RandomSource rng) {
		BlockState st = level.getBlockState(gate);
		// Falls back to SOUTH if the block is no longer a gate.
		Direction f = st.getBlock() instanceof GateBlock
			? st.getValue(GateBlock.FACING) : Direction.SOUTH;

		for (int attempt = 0; attempt < 8; attempt++) {
			int out = 2 + rng.nextInt(4);     // 2..5 blocks ahead
			int side = rng.nextInt(5) - 2;    // -2..2
			// Side offset uses the perpendicular axis: for a north/south facing, stepZ moves x
			// sideways, and the reverse for east/west.
			int x = gate.getX() + f.getStepX() * out
				+ f.getStepZ() * side;
			int z = gate.getZ() + f.getStepZ() * out
				+ f.getStepX() * side;
			int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			// Rejects surfaces more than 6 blocks above or below the gate, such as cliff tops or
			// pits.
			if (Math.abs(y - gate.getY()) > 6) continue;
			BlockPos pos = new BlockPos(x, y, z);
			if (!level.getFluidState(pos).isEmpty()) continue;
			// Needs two clear blocks for a standing mob.
			if (!level.isEmptyBlock(pos) || !level.isEmptyBlock(pos.above())) continue;

			List<EntityType<? extends Mob>> pool = rank.mobPool();
			EntityType<? extends Mob> type = pool.get(rng.nextInt(pool.size()));
			Mob mob = type.spawn(level, pos, EntitySpawnReason.EVENT);
			// A failed spawn uses up one of the 8 attempts; after 8 misses spawnOne returns false.
			if (mob == null) continue;

			// Health and damage scale with rank; fire resistance keeps
			// them from burning.
			double mult = 1.0 + 0.3 * rank.ordinal();
			AttributeInstance hp = mob.getAttribute(Attributes.MAX_HEALTH);
			if (hp != null) {
				hp.setBaseValue(hp.getBaseValue() * mult);
				// The health is refilled because raising max health alone leaves current health
				// unchanged.
				mob.setHealth(mob.getMaxHealth());
			}
			AttributeInstance dmg = mob.getAttribute(Attributes.ATTACK_DAMAGE);
			if (dmg != null) dmg.setBaseValue(dmg.getBaseValue() * (1.0 + 0.15 * rank.ordinal()));
			mob.addTag(TAG_LEAK);
			// Persistence keeps leaked mobs from despawning naturally, so only banish or death
			// removes them.
			mob.setPersistenceRequired();
			mob.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE,
				-1, 0, false, false));

			level.sendParticles(ParticleTypes.REVERSE_PORTAL,
				pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
				20, 0.3, 0.6, 0.3, 0.2);
			level.playSound(null, pos, TorvaliaSounds.of(SoundEvents.PORTAL_TRAVEL),
				SoundSource.HOSTILE, 0.25f, 1.4f);
			Torvalia.LOGGER.debug(
				"Gate at {} leaked a mob at {}", gate, pos);
			return true;
		}
		return false;
	}
}
