package dev.torvalia.dungeon;

import dev.torvalia.mob.MobMaterials;
import dev.torvalia.mob.SpireMobs;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/**
 * Material drops from dungeon mobs. Normal dungeon mobs and bosses both drop band
 * {@link MobMaterials} (more from custom mobs, scaled a touch by party size).
 */
public final class MobLoot {

  private MobLoot() {}

  /**
   * Occasional material from a dead mob, scaled by its floor's band. The drop chance comes from
   * {@link DungeonConfig} and differs for custom and vanilla mobs.
   */
  public static void drop(ServerLevel level, Entity mob, int floor, int total, List<ServerPlayer> here) {
    var rng = level.getRandom();
    int band = Spire.band(floor, total);
    boolean custom = SpireMobs.isCustom(mob.getType());
    double chance = custom ? DungeonConfig.customMaterialChance : DungeonConfig.vanillaMaterialChance;
    // Rolls at or above the chance skip the drop, so a chance of 0 never drops and a chance of 1
    // always does.
    if (rng.nextDouble() >= chance) return;
    // One extra per two players once more than one is present: a solo player gets 1 or 2, and four
    // players give 3 or 4 from a custom mob.
    int count = 1 + (custom ? rng.nextInt(2) : 0) + (here.size() > 1 ? here.size() / 2 : 0);
    mob.spawnAtLocation(level, new ItemStack(MobMaterials.ofBand(band), count));
  }

  /**
   * The boss pays in its own band, sometimes also in the band below, and may drop the sigil
   * token (always on the final floor).
   */
  public static void dropBoss(ServerLevel level, Entity boss, int floor, int total, List<ServerPlayer> here) {
    var rng = level.getRandom();
    int band = Spire.band(floor, total);
    boolean fin = Spire.kind(floor, total) == Spire.Kind.FINAL;
    int extra = Math.max(0, here.size() - 1);
    // own band, scaled by the band and the number of extra players present
    boss.spawnAtLocation(level, new ItemStack(MobMaterials.ofBand(band), 4 + rng.nextInt(3) + band + extra * 2));
    // Band 0 has no band below it, so the lower-band drop is skipped there.
    if (band > 0 && rng.nextBoolean())
      boss.spawnAtLocation(level, new ItemStack(MobMaterials.ofBand(band - 1), 3 + rng.nextInt(3)));
    // The sigil chance climbs 10% per band (35% at band 0), and the final floor skips the roll.
    if (fin || rng.nextDouble() < 0.35 + 0.1 * band)
      boss.spawnAtLocation(level, new ItemStack(MobMaterials.SOVEREIGN_SIGIL.get(), fin ? 2 + extra : 1));
  }
}
