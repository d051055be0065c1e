/*
 * Defines the six gate tiers, E lowest through S highest, each with a serialized id, chat colour,
 * XP reward and room count, plus per-rank tables for glow colour, collapse timer, mob pool, boss
 * type and boss size. Several values come from the constant's ordinal (chain rooms here, and leak
 * caps and mob stat multipliers in GateLeak), so declaration order is itself a scaling rule.
 * Lookups by id or index never throw; they fall back to E or clamp into range.
 */
package dev.torvalia.dungeon;

import dev.torvalia.compat.MobTypes;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/**
 * Declaration order must stay lowest to highest, because ordinal() feeds the scaling formulas and
 * byIndex.
 */
public enum GateRank implements StringRepresentable {
	E("e", ChatFormatting.GRAY, 200, 2),
	D("d", ChatFormatting.GREEN, 450, 3),
	C("c", ChatFormatting.YELLOW, 900, 3),
	B("b", ChatFormatting.GOLD, 1600, 4),
	A("a", ChatFormatting.RED, 2600, 4),
	S("s", ChatFormatting.LIGHT_PURPLE, 4000, 5);

	private final String id;
	private final ChatFormatting color;
	private final int xpReward;
	/**
	 * Room count passed to the constructor; it is separate from chainRooms(), which is computed
	 * from the ordinal.
	 */
	private final int roomCount;

	GateRank(String id, ChatFormatting color, int xpReward, int roomCount) {
		this.id = id;
		this.color = color;
		this.xpReward = xpReward;
		this.roomCount = roomCount;
	}

	@Override
	public String getSerializedName() {
		return id;
	}

	public String id() {
		return id;
	}

	/** Gate glow colour (RGB). */
	public int rgb() {
		return switch (this) {
			case E -> 0xB4B4B4;
			case D -> 0x55E655;
			case C -> 0xFFE933;
			case B -> 0xFFA21A;
			case A -> 0xFF3030;
			case S -> 0xD25CFF;
		};
	}

	public ChatFormatting color() {
		return color;
	}

	public int xpReward() {
		return xpReward;
	}

	public int roomCount() {
		return roomCount;
	}

	/** Seconds until collapse; higher ranks get less time. */
	public int collapseSeconds() {
		return switch (this) {
			case E -> 180;
			case D -> 165;
			case C -> 150;
			case B -> 135;
			case A -> 120;
			case S -> 100;
		};
	}

	/** Middle rooms in a chain floor. */
	public int chainRooms() {
		// Two more middle rooms per rank step, so E gets 5, C (ordinal 2) gets 9 and S (ordinal 5)
		// gets 15.
		return 5 + ordinal() * 2;
	}

	/** Display name, e.g. "A-Rank". */
	public String label() {
		return name() + "-Rank";
	}

	/**
	 * Matching ignores case, so "A" and "a" both give A; an unknown id, or null, falls through to
	 * E instead of failing.
	 */
	public static GateRank byId(String id) {
		for (GateRank r : values()) {
			if (r.id.equalsIgnoreCase(id)) return r;
		}
		return E;
	}

	/**
	 * Out-of-range indices are clamped rather than rejected, so -1 gives E and 9 gives S.
	 */
	public static GateRank byIndex(int i) {
		GateRank[] v = values();
		return v[Math.max(0, Math.min(v.length - 1, i))];
	}

	/** Mob pool for this rank. Early ranks are skeletons/zombies/spiders,
	 *  later ranks add witches, vindicators and wither skeletons. */
	public List<EntityType<? extends Mob>> mobPool() {
		return switch (this) {
			case E -> List.of(MobTypes.ZOMBIE, MobTypes.SKELETON, MobTypes.SPIDER);
			case D -> List.of(MobTypes.ZOMBIE, MobTypes.SKELETON, MobTypes.SPIDER, MobTypes.HUSK, MobTypes.STRAY);
			case C -> List.of(MobTypes.ZOMBIE, MobTypes.SKELETON, MobTypes.HUSK, MobTypes.STRAY, MobTypes.CAVE_SPIDER, MobTypes.PILLAGER);
			case B -> List.of(MobTypes.HUSK, MobTypes.STRAY, MobTypes.PILLAGER, MobTypes.VINDICATOR, MobTypes.CAVE_SPIDER, MobTypes.WITCH);
			case A -> List.of(MobTypes.VINDICATOR, MobTypes.PILLAGER, MobTypes.WITCH, MobTypes.WITHER_SKELETON, MobTypes.STRAY, MobTypes.HUSK);
			case S -> List.of(MobTypes.VINDICATOR, MobTypes.WITHER_SKELETON, MobTypes.WITCH, MobTypes.PILLAGER, MobTypes.EVOKER);
		};
	}

	/** Boss mob type for this rank; the boss is scaled up by
	 *  {@link #bossScale()}. */
	public EntityType<? extends Mob> bossType() {
		return switch (this) {
			case E -> MobTypes.ZOMBIE;
			case D -> MobTypes.VINDICATOR;
			case C -> MobTypes.WITHER_SKELETON;
			case B -> MobTypes.EVOKER;
			case A -> MobTypes.RAVAGER;
			case S -> MobTypes.WITHER_SKELETON;
		};
	}

	public double bossScale() {
		return switch (this) {
			case E -> 1.7;
			case A -> 1.2;
			case S -> 2.0;
			// B, C and D all take this 1.4 scale.
			default -> 1.4;
		};
	}
}
