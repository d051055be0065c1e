/*
 * Populates spire floors at runtime by counting and spawning wave mobs and a floor boss, scaling
 * them, and placing and filling loot chests. Both spawn methods read a FloorPlan, pick an entity
 * type, and spawn it with reason EVENT. They then rewrite the MAX_HEALTH and ATTACK_DAMAGE base
 * values and add cleanup tags plus a gb_pow damage-percentage tag. On gate floors an underlevel
 * penalty, measured against recommendedLevel, is stacked on top of the floor and level scaling.
 * placeChest sets the chest block first, because fillChest only acts when a ChestBlockEntity
 * already sits at the position.
 */
package dev.torvalia.dungeon;

import dev.torvalia.mob.MobMaterials;
import dev.torvalia.mob.SpireMobs;
import dev.torvalia.registry.TorvaliaRegistries;
import dev.torvalia.sound.TorvaliaSounds;
import dev.torvalia.trade.TradeItems;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Mob, boss and chest population for spire floors. Spawned mobs and bosses are tagged
 * for targeted cleanup. {@link DungeonConfig} floor scalars drive regular mob stats, and
 * {@link #recommendedLevel} plus the underlevel penalty scale mobs on gate floors.
 */
public final class FloorPopulator {

    /**
     * Added to every regular mob and also to every boss, so a boss carries both tags.
     */
    public static final String TAG_MOB = "torvalia_mob";
    public static final String TAG_BOSS = "torvalia_boss";

    private FloorPopulator() {}

    /** Number of regular mobs for a floor, capped by config and by available spawn spots. */
    public static int mobCount(FloorPlan plan) {
        // Rest floors never get regular mobs, whatever the config says.
        if (plan.kind == Spire.Kind.REST) return 0;
        // For example, with mobBase 4 and mobPerFloor 0.5, a scaled floor of 10 gives 9.0, and any
        // non-NORMAL kind below cuts that to 5.4.
        double n = DungeonConfig.mobBase
                + Spire.scaleFloor(plan.floor, plan.total) * DungeonConfig.mobPerFloor;
        if (plan.kind != Spire.Kind.NORMAL) n *= 0.6;
        // Caps at mobMax, then truncates, then caps again by spawn spots, so a plan with no mob
        // spots yields 0.
        return Math.min(plan.mobSpots.size(), (int) Math.min(DungeonConfig.mobMax, n));
    }

    // ---------- gate mobs ----------

    /** How many mobs a gate's activation spawns — grows with gate rank. */
    public static int gateMobCount(GateRank rank, RandomSource rng) {
        // Clamps the rank's ordinal to the last array index, so ranks beyond the configured array
        // reuse the last count.
        int base = DungeonConfig.gateMobCounts[Math.min(rank.ordinal(),
                DungeonConfig.gateMobCounts.length - 1)];
        // Scales by a random factor in [0.75, 1.25) and rounds; a base of 20 gives 15 to 25, and
        // the result is never below 8.
        return Math.max(8, (int) Math.round(base * (0.75 + 0.5 * rng.nextDouble())));
    }

    /** Recommended character level for a rank — the benchmark for underlevel punishment. */
    public static int recommendedLevel(GateRank rank) {
        // Uses the same last-entry clamp as gateMobCount.
        return DungeonConfig.gateRecommendedLevels[Math.min(rank.ordinal(),
                DungeonConfig.gateRecommendedLevels.length - 1)];
    }

    /**
     * Adds a penalty only when popLevel is below the recommended level, otherwise it returns
     * exactly 1.0; recommended 30, popLevel 25 and 0.1 per level give 1.5.
     */
    public static double gateHealthMult(GateRank rank, int popLevel) {
        return 1.0 + Math.max(0, recommendedLevel(rank) - popLevel) * DungeonConfig.gateUnderlevelHealth;
    }

    /**
     * Follows the same rule as gateHealthMult, but uses gateUnderlevelDamage as the per-level
     * step.
     */
    public static double gateDamageMult(GateRank rank, int popLevel) {
        return 1.0 + Math.max(0, recommendedLevel(rank) - popLevel) * DungeonConfig.gateUnderlevelDamage;
    }

    // ---------- runtime population ----------

    /** Spawns one wave mob; returns it (and persists it) or null. */
    public static Mob spawnRegular(ServerLevel level, BlockPos spot, FloorPlan plan,
            int popLevel, RandomSource rng, double mult) {
        // The rank comes from the floor position and is used both for the mob pool and for the
        // gate penalty.
        GateRank rank = Spire.rank(plan.floor, plan.total);
        // Beyond customMobFloor it uses the custom regulars for the rank, otherwise the theme pool
        // (the rank pool plus theme extras). Either list must be non-empty for the draw below.
        List<EntityType<? extends Mob>> pool = Spire.scaleFloor(plan.floor, plan.total)
                > DungeonConfig.customMobFloor
                ? SpireMobs.regulars(rank.ordinal())
                : plan.theme.mobPool(rank);
        EntityType<? extends Mob> type = pool.get(rng.nextInt(pool.size()));
        // If the spawn fails it returns null before any scaling or tagging happens.
        Mob mob = type.spawn(level, spot, EntitySpawnReason.EVENT);
        if (mob == null) return null;
        // This is a multiplier on the mob's own default max health, not an absolute value, and it
        // combines floor, popLevel and the caller's mult.
        double hp = (1.0 + DungeonConfig.hpPerFloor * Spire.scaleFloor(plan.floor, plan.total))
                * (1.0 + DungeonConfig.hpPerLevel * popLevel) * mult;
        // Damage ignores popLevel; any mult above 1.0 adds a flat 15%, whatever its size.
        double dmg = (1.0 + DungeonConfig.dmgPerFloor * Spire.scaleFloor(plan.floor, plan.total))
                * (mult > 1.0 ? 1.15 : 1.0);
        if (Spire.isGate(plan.floor)) {
            hp *= gateHealthMult(rank, popLevel);
            dmg *= gateDamageMult(rank, popLevel);
        }
        // Reads the current max health before overwriting it, and setMaxHealth also fills current
        // health to the new maximum.
        setMaxHealth(mob, mob.getMaxHealth() * hp);
        scaleDamage(mob, dmg);
        // Damage multiplier recorded as a percentage tag.
        mob.addTag("gb_pow:" + Math.round(dmg * 100));
        mob.addTag(TAG_MOB);
        // Keeps the mob from despawning naturally, so it stays until it is removed, for example
        // through its tags.
        mob.setPersistenceRequired();
        return mob;
    }

    /**
     * Spawns and scales the floor boss at the plan's boss position; returns it or null.
     */
    public static Mob spawnBoss(ServerLevel level, FloorPlan plan, int popLevel) {
        // A final floor changes the boss type, the health and damage factors, the size and the
        // name.
        boolean fin = plan.kind == Spire.Kind.FINAL;
        GateRank rank = Spire.rank(plan.floor, plan.total);
        EntityType<? extends Mob> type = SpireMobs.boss(rank.ordinal(), fin);
        BlockPos where = plan.boss;
        Mob boss = type.spawn(level, where, EntitySpawnReason.EVENT);
        if (boss == null) return null;
        // Unlike regular mobs, boss health is absolute: a scaled floor of 10 and popLevel 20 give
        // 100 × 2.0 × 1.6 = 320, or 800 on the final floor.
        double hp = 100.0 * (1.0 + 0.1 * Spire.scaleFloor(plan.floor, plan.total))
                * (1.0 + 0.03 * popLevel) * (fin ? 2.5 : 1.0);
        double dmgMult = 1.0;
        if (Spire.isGate(plan.floor)) {
            hp *= gateHealthMult(rank, popLevel);
            dmgMult = gateDamageMult(rank, popLevel);
        }
        // Does nothing if the entity has no MAX_HEALTH attribute.
        setMaxHealth(boss, hp);
        // With a scaled floor of 10 on the final floor and no gate penalty this gives 1.2 × 1.4 =
        // 1.68, so the tag reads gb_pow:168.
        double bossDmg = (1.0 + 0.02 * Spire.scaleFloor(plan.floor, plan.total))
                * (fin ? 1.4 : 1.0) * dmgMult;
        scaleDamage(boss, bossDmg);
        boss.addTag("gb_pow:" + Math.round(bossDmg * 100)); // effective boss damage
        AttributeInstance size = boss.getAttribute(Attributes.SCALE);
        // The final boss is always set to size 2.4 and the others take the rank's bossScale; this
        // is skipped when the type has no SCALE attribute.
        if (size != null) size.setBaseValue(fin ? 2.4 : rank.bossScale());
        boss.addTag(TAG_BOSS);
        // A null player argument means no nearby player is left out of hearing the sound.
        level.playSound(null, boss.blockPosition(), TorvaliaSounds.custom("boss.spawn"),
                SoundSource.HOSTILE, 2.0f, 1.0f); // announce the boss has arrived
        boss.addTag(TAG_MOB);
        boss.setPersistenceRequired();
        // The final boss gets a fixed title; gate bosses get the rank label, other bosses get the
        // floor number, and both are colored by rank.
        Component name = fin
                ? Component.literal("Sovereign of the Spire")
                        .withStyle(ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD)
                : Component.literal(Spire.isGate(plan.floor)
                        ? rank.label() + " Gate Guardian" : "Guardian of Floor " + plan.floor)
                        .withStyle(rank.color());
        boss.setCustomName(name);
        boss.setCustomNameVisible(true);
        // Glowing lets players spot the boss through walls.
        boss.setGlowingTag(true);
        return boss;
    }

    /**
     * Sets the base value and current health together so the mob starts at full health; both are
     * skipped when the attribute is missing.
     */
    private static void setMaxHealth(Mob mob, double value) {
        AttributeInstance hp = mob.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            hp.setBaseValue(value);
            mob.setHealth((float) value);
        }
    }

    /**
     * Multiplies the existing base value, so calling it twice compounds the multiplier; it does
     * nothing for mobs without ATTACK_DAMAGE.
     */
    private static void scaleDamage(Mob mob, double mult) {
        AttributeInstance dmg = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg != null) dmg.setBaseValue(dmg.getBaseValue() * mult);
    }

    // ---------- chests ----------

    /** Places a loot chest with its given facing and fills it. */
    public static void placeChest(ServerLevel level, FloorPlan.Chest chest, int floor, int total,
            RandomSource rng, boolean supplies) {
        // Flag 3 updates neighbours and sends the change to clients, and placing the block first
        // creates the block entity that fillChest needs.
        level.setBlock(chest.pos(), Blocks.CHEST.defaultBlockState()
                .setValue(ChestBlock.FACING, chest.facing()), 3);
        fillChest(level, chest.pos(), floor, total, rng, supplies);
    }

    public static void fillChest(ServerLevel level, BlockPos pos, int floor, int total,
            RandomSource rng, boolean supplies) {
        // Returns silently when the position holds no chest block entity.
        if (!(level.getBlockEntity(pos) instanceof ChestBlockEntity chest)) return;
        // Clears first so refilling an existing chest replaces its contents instead of mixing old
        // and new items.
        chest.clearContent();
        List<Integer> slots = new ArrayList<>();
        // 27 is the slot count of a single chest.
        for (int i = 0; i < 27; i++) slots.add(i);
        // Seeds java.util.Random from rng so the slot layout follows the same random stream as the
        // loot roll.
        Collections.shuffle(slots, new Random(rng.nextLong()));
        for (ItemStack stack : loot(floor, total, rng, supplies)) {
            if (slots.isEmpty()) break;
            // size()-1 is an int, so this removes by index; each stack lands in a distinct random
            // slot, and stacks beyond 27 are dropped.
            chest.setItem(slots.remove(slots.size() - 1), stack);
        }
        // Marks the block entity dirty so the new contents are saved.
        chest.setChanged();
    }

    /** Loot roll: fixed supplies when requested, band-scaled spoils otherwise. */
    public static List<ItemStack> loot(int floor, int total, RandomSource rng, boolean supplies) {
        // Band r drives every count; for example, supplies at r = 2 give 12 beef, 6 bread, 6
        // golden carrots, 4 bottles and 16 torches.
        int r = Spire.band(floor, total);
        List<ItemStack> out = new ArrayList<>();
        if (supplies) {
            out.add(new ItemStack(Items.COOKED_BEEF, 8 + 2 * r));
            out.add(new ItemStack(Items.BREAD, 6));
            out.add(new ItemStack(Items.GOLDEN_CARROT, 4 + r));
            out.add(new ItemStack(Items.EXPERIENCE_BOTTLE, 2 + r));
            out.add(new ItemStack(Items.TORCH, 16));
            return out;
        }
        // At r = 4 this gives 6 to 8 picks.
        int picks = 4 + r / 2 + rng.nextInt(3);
        for (int k = 0; k < picks; k++) {
            // The cumulative thresholds give 18% iron, 14% beef, 12% bottles, 12% emeralds, 10%
            // arrows or carrots, 10% gold, 8% diamonds, 6% golden apples, 4% scrap and 6% gate
            // shards.
            int roll = rng.nextInt(100);
            if (roll < 18) {
                // At r = 2 this gives 8 to 11 iron ingots.
                out.add(new ItemStack(Items.IRON_INGOT, 4 + 2 * r + rng.nextInt(4)));
            } else if (roll < 32) {
                out.add(new ItemStack(Items.COOKED_BEEF, 6 + 2 * r));
            } else if (roll < 44) {
                out.add(new ItemStack(Items.EXPERIENCE_BOTTLE, 2 + r + rng.nextInt(3)));
            } else if (roll < 56) {
                out.add(new ItemStack(Items.EMERALD, 2 + r + rng.nextInt(3)));
            } else if (roll < 66) {
                // Arrows on low bands, golden carrots from band 3 on.
                out.add(r <= 2 ? new ItemStack(Items.ARROW, 12 + 4 * r)
                        : new ItemStack(Items.GOLDEN_CARROT, 6 + r));
            } else if (roll < 76) {
                // Band 0 falls back to 5 iron ingots instead of gold.
                out.add(r >= 1 ? new ItemStack(Items.GOLD_INGOT, 3 + 2 * r)
                        : new ItemStack(Items.IRON_INGOT, 5));
            } else if (roll < 84) {
                // Diamonds stay out of the first band.
                out.add(r >= 1 ? new ItemStack(Items.DIAMOND, 1 + r / 2 + rng.nextInt(2))
                        : new ItemStack(Items.EMERALD, 3));
            } else if (roll < 90) {
                // The golden apple count grows by one every three bands; band 0 gets 8 beef
                // instead.
                out.add(r >= 1 ? new ItemStack(Items.GOLDEN_APPLE, 1 + r / 3)
                        : new ItemStack(Items.COOKED_BEEF, 8));
            } else if (roll < 94) {
                // Netherite scrap only from band 3 on.
                out.add(r >= 3 ? new ItemStack(Items.NETHERITE_SCRAP, 1 + (r - 3))
                        : new ItemStack(Items.GOLD_INGOT, 4));
            } else {
                // Shards are the remaining 6% of rolls and come in every band.
                out.add(new ItemStack(TradeItems.GATE_SHARD.get(), 1 + r / 2));
            }
        }
        // Extra rolls: mob material, an enchanted golden apple on deep bands, and a band-scaled awakening stone chance.
        if (rng.nextInt(3) == 0) out.add(new ItemStack(MobMaterials.ofBand(r), 2 + rng.nextInt(3)));
        // Only bands 5 and above can roll the enchanted golden apple, at a one-in-three chance.
        if (r >= 5 && rng.nextInt(3) == 0) out.add(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE, 1));
        // The chance starts at 1% and grows by 3% per band, so band 5 has a 16% chance.
        if (rng.nextDouble() < 0.01 + 0.03 * r)
            out.add(new ItemStack(TorvaliaRegistries.AWAKENING_STONE.get(), 1));
        return out;
    }
}
