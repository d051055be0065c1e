package dev.torvalia.dungeon;

import dev.torvalia.compat.Compat;
import dev.torvalia.sound.TorvaliaSounds;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The gate's pull: while a player is near a gate, surrounding players,
 * hostile mobs and dropped items are dragged gently toward the portal
 * centre, spiral particles stream into the portal mouth, and the
 * entrance hums. A player pulled right into the centre enters the gate.
 * Players can be given a short immunity so contact entering can't
 * chain-warp them.
 */
public final class GatePull {

	// player uuid -> gameTime until which the pull ignores the player
	private static final Map<UUID, Long> IMMUNE = new HashMap<>();

	private GatePull() {
	}

	public static void reset() {
		IMMUNE.clear();
	}

	public static void grantImmunity(ServerPlayer player) {
		// Expiry uses overworld game time, the same clock that tick passes to immune().
		IMMUNE.put(player.getUUID(),
			player.level().getServer().overworld().getGameTime()
				+ DungeonConfig.pullImmunityTicks);
	}

	private static boolean immune(ServerPlayer p, long now) {
		Long until = IMMUNE.get(p.getUUID());
		if (until == null) return false;
		// Expired entries are deleted when they are read, so the map doesn't keep growing for
		// players who come back.
		if (now >= until) {
			IMMUNE.remove(p.getUUID());
			return false;
		}
		return true;
	}

	public static void tick(MinecraftServer server, DungeonStore store) {
		if (!DungeonConfig.gatePull || store.gates.isEmpty()) return;
		long now = server.overworld().getGameTime();
		int tc = server.getTickCount();
		// Radius never goes below 4 whatever the config says.
		double radius = Math.max(4.0, DungeonConfig.pullRadius);

		for (DungeonStore.GateRef g : store.gates) {
			ServerLevel level = server.getLevel(g.dim);
			if (level == null || !level.hasChunkAt(g.pos)) continue;
			BlockState state = level.getBlockState(g.pos);
			if (!(state.getBlock() instanceof GateBlock)) continue;
			// A closed gate no longer pulls: it would hold the player at it, and it only goes once nobody is there.
			if (g.cleared) continue;

			double gx = g.pos.getX() + 0.5;
			double gy = g.pos.getY() + 1.0;
			double gz = g.pos.getZ() + 0.5;

			// Skip the world work entirely when nobody is near.
			boolean near = false, veryNear = false;
			for (ServerPlayer p : level.players()) {
				double dx = p.getX() - gx, dy = p.getY() - gy, dz = p.getZ() - gz;
				double d2 = dx * dx + dy * dy + dz * dz;
				// Players are counted 6 blocks beyond the pull radius, so effects begin before the
				// pull does. veryNear means within 5 blocks.
				if (d2 < (radius + 6) * (radius + 6)) {
					near = true;
					if (d2 < 25) veryNear = true;
				}
			}
			if (!near) continue;

			Direction facing = state.getValue(GateBlock.FACING);
			if (DungeonConfig.pullParticles && tc % 3 == 0) {
				vortex(level, gx, gy, gz, facing, tc, veryNear,
					state.getValue(GateBlock.RANK));
			}
			// Faint hum, plus a closer rumble when a player is very near;
			// the salt staggers gates against each other.
			int salt = g.pos.hashCode() & 127;
			if ((tc + salt) % 130 == 0) {
				level.playSound(null, g.pos,
					TorvaliaSounds.custom("gate.ambient"),
					SoundSource.AMBIENT, 0.35f, 1.0f);
			}
			if (veryNear && (tc + salt) % 50 == 0) {
				level.playSound(null, g.pos,
					TorvaliaSounds.of(SoundEvents.BEACON_AMBIENT),
					SoundSource.AMBIENT, 0.5f, 0.5f);
			}

			AABB box = new AABB(gx - radius, gy - radius, gz - radius,
				gx + radius, gy + radius, gz + radius);
			Vec3 centre = new Vec3(gx, gy, gz);
			// Pull uses a cube, but pull() drops anything whose distance is at least radius, so
			// the effect is spherical.
			for (Entity e : level.getEntitiesOfClass(Entity.class, box,
				x -> pullable(x, now))) {
				pull(server, level, g, state, e, centre, radius, now);
			}
		}
	}

	private static boolean pullable(Entity e, long now) {
		if (e instanceof ServerPlayer p) {
			// Flying, spectating, busy with a WorkQueue hold, or immune players are never pulled.
			return !p.isSpectator() && !p.getAbilities().flying
				&& !WorkQueue.isHolding(p.getUUID())
				&& !immune(p, now);
		}
		// Entities tagged torvalia_echo are always exempt.
		if (e.entityTags().contains("torvalia_echo")) return false;
		if (e instanceof ItemEntity) return DungeonConfig.pullItems;
		return DungeonConfig.pullMobs && e instanceof Enemy;
	}

	private static void pull(MinecraftServer server, ServerLevel level,
							 DungeonStore.GateRef g, BlockState gate,
							 Entity e, Vec3 centre, double radius, long now) {
		Vec3 here = e.position().add(0, e.getBbHeight() * 0.5, 0);
		Vec3 to = centre.subtract(here);
		double dist = to.length();

		// Reaching the centre enters the gate only if the portal is ready. Either way the player
		// isn't pushed this tick, so they don't overshoot.
		if (e instanceof ServerPlayer enterer && dist < 0.9) {
			if (DungeonManager.portalReady(enterer)) {
				DungeonManager.enterGate(enterer, g.pos,
					gate.getValue(GateBlock.RANK));
			}
			return;
		}
		// Avoids dividing by a near-zero distance below.
		if (dist < 0.001) return;

		double frac = 1.0 - dist / radius; // 0 at edge → 1 at centre
		if (frac <= 0) return;
		// Steepening falloff, plus extra strength inside the last 3 blocks.
		double acc = DungeonConfig.pullStrength * Math.pow(frac, 1.5);
		if (dist < 3) acc *= 1.6;

		Vec3 dir = to.scale(1.0 / dist);
		if (e instanceof ServerPlayer sp) {
			if (sp.isShiftKeyDown()) acc *= 0.5; // sneaking resists
			// Vertical pull is halved so players aren't lifted hard.
			Vec3 push = new Vec3(dir.x, dir.y * 0.5, dir.z).scale(acc);
			// Starts from the player's known movement and then sends the velocity packet, because
			// player motion is client-driven and a server-only change wouldn't take effect.
			Vec3 v = sp.getKnownMovement().add(push);
			double max = 0.9;
			// Caps combined speed at 0.9 while keeping its direction.
			if (v.length() > max) v = v.scale(max / v.length());
			sp.setDeltaMovement(v);
			sp.connection.send(new ClientboundSetEntityMotionPacket(sp));
		} else {
			// Mobs and items: gentler pull with a lower speed cap.
			acc *= (e instanceof ItemEntity) ? 0.6 : 0.4;
			Vec3 push = new Vec3(dir.x, dir.y * 0.5, dir.z).scale(acc);
			Vec3 v = e.getDeltaMovement().add(push);
			if (v.length() > 0.6) v = v.scale(0.6 / v.length());
			e.setDeltaMovement(v);
			// Marks the entity so the new velocity reaches clients.
			e.needsSync = true;
		}
	}

	private static void vortex(ServerLevel level, double gx, double gy, double gz,
							   Direction facing, int tc, boolean strong, GateRank rank) {
		boolean alongX = facing.getAxis() == Direction.Axis.X;
		double t = tc * 0.16;
		int arms = strong ? 8 : 5;
		for (int k = 0; k < arms; k++) {
			double ang = t + k * (Math.PI * 2 / arms);
			// Shrinking then resetting radius reads as inward streams.
			double rad = 9.0 - 8.0 * (((tc + k * 9) % 48) / 48.0);
			double s = Math.cos(ang) * rad;
			double y = Math.sin(ang) * rad * 0.8;
			// The ring lies in the portal plane: the sideways offset goes on z when the gate faces
			// along X, otherwise on x.
			double px = alongX ? gx : gx + s;
			double pz = alongX ? gz + s : gz;
			double py = gy + y;
			// ENCHANT + zero count = directional particle flying toward centre.
			level.sendParticles(ParticleTypes.ENCHANT, px, py, pz,
				0, gx - px, gy - py, gz - pz, 1.0);
		}
		// Slow rotating dust ring in the portal plane, rank-coloured,
		// larger and with more beads at higher ranks.
		ParticleOptions dust =
			Compat.dust(rank.rgb(), 1.0f + rank.ordinal() * 0.12f);
		int beads = 6 + rank.ordinal() * 2;
		double ringR = 1.15 + rank.ordinal() * 0.06;
		for (int k = 0; k < beads; k++) {
			double ang = -t * 0.7 + k * (Math.PI * 2 / beads);
			double s = Math.cos(ang) * ringR;
			level.sendParticles(dust,
				alongX ? gx : gx + s,
				gy + Math.sin(ang) * ringR * 1.35,
				alongX ? gz + s : gz,
				1, 0, 0, 0, 0);
		}
		// Ordinal 3 is B, so B, A and S get sparks.
		if (rank.ordinal() >= 3 && tc % 6 == 0) { // B-rank and above: sparks
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, gx, gy, gz,
				3 + rank.ordinal(), 0.6, 1.1, 0.6, 0.3);
		}
		if (rank == GateRank.S && tc % 9 == 0) { // S-rank only
			level.sendParticles(ParticleTypes.END_ROD, gx, gy + 1.4, gz,
				2, 0.3, 0.1, 0.3, 0.05);
		}
		level.sendParticles(ParticleTypes.PORTAL, gx, gy, gz,
			strong ? 10 : 4, 0.5, 0.9, 0.5, 0.4);
		if (strong) {
			level.sendParticles(ParticleTypes.REVERSE_PORTAL, gx, gy, gz,
				4, 0.8, 1.1, 0.8, 0.05);
		}
	}
}
