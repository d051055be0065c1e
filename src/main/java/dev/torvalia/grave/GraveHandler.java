/*
 * Handles deaths of non-spectator server players in levels where Compat.keepInventory is false. It
 * copies the inventory and a capped amount of experience into a new grave near the body, and
 * clears the player only after the grave is filled. findSpot searches outward for a replaceable
 * block over non-air ground, and place sets the block and fills its entity from a Saved record.
 * collect lifts graves out of a box as Saved records, and restore sets them down near another
 * spot, dropping the contents where no spot is found.
 */
package dev.torvalia.grave;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.torvalia.Torvalia;
import dev.torvalia.compat.Compat;
import dev.torvalia.dungeon.DungeonRegistries;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * On a real death (not keepInventory, not spectator) buries the player's inventory
 * in a grave at hand.
 */
public final class GraveHandler {
    private GraveHandler() {}

    /** A grave's saved contents. */
    public record Saved(List<ItemStack> items, int xp, UUID owner, String ownerName, long created) {}

    public static void init() {
        EntityEvent.LIVING_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player
                    && player.level() instanceof ServerLevel level
                    && !player.isSpectator()
                    && !Compat.keepInventory(level)) {
                bury(player, level);
            }
            return EventResult.pass();
        });
    }

    private static void bury(ServerPlayer player, ServerLevel level) {
        Inventory inv = player.getInventory();
        List<ItemStack> items = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty()) items.add(s.copy());
        }
        // The stored experience is the smaller of total points and 7 per level plus 100. For
        // example, level 30 with 1395 points stores min(1395, 310) = 310.
        int xp = Math.min(player.totalExperience, 7 * player.experienceLevel + 100);
        if (items.isEmpty() && xp <= 0) return;

        BlockPos at = findSpot(level, player.blockPosition());
        if (at == null) return; // nowhere to stand it: keep the items rather than destroy them
        Direction facing = player.getDirection().getOpposite();
        // If place fails, the method returns before clearing anything, so the player keeps the
        // items and experience.
        if (!place(
                level,
                at,
                facing,
                new Saved(
                        items,
                        xp,
                        player.getUUID(),
                        player.getName().getString(),
                        level.getServer().overworld().getGameTime()))) return;

        inv.clearContent();
        player.totalExperience = 0;
        player.experienceLevel = 0;
        player.experienceProgress = 0f;
        Torvalia.LOGGER.info(
                "Grave for {} at {} in {}",
                player.getName().getString(),
                at.toShortString(),
                level.dimension().identifier());
        player.sendSystemMessage(Component.literal("[Grave] Your belongings rest in a grave at "
                        + at.getX() + " " + at.getY() + " " + at.getZ() + ".")
                .withStyle(ChatFormatting.GRAY));
    }

    /** Puts a grave at {@code pos} and fills it. */
    public static boolean place(ServerLevel level, BlockPos pos, Direction facing, Saved data) {
        // Flag 3 notifies neighbours and sends the change to clients. Setting the block creates
        // the grave entity through newBlockEntity, which is then filled below.
        level.setBlock(pos, GraveRegistries.GRAVE.get().defaultBlockState().setValue(GraveBlock.FACING, facing), 3);
        if (level.getBlockEntity(pos) instanceof GraveBlockEntity grave) {
            grave.items.clear();
            grave.items.addAll(data.items());
            grave.xp = data.xp();
            grave.owner = data.owner();
            grave.ownerName = data.ownerName();
            grave.created = data.created();
            grave.setChanged();
            return true;
        }
        return false;
    }

    /**
     * Finds a replaceable block with solid ground under it, preferring the death spot:
     * widen ring by ring, snaking up and down from the death's y so a trap room or a ledge
     * still offers a home.
     */
    public static BlockPos findSpot(ServerLevel level, BlockPos origin) {
        // The death y is clamped into the range searched: from one above the world's lowest y, so
        // p.below() stays inside the world, up to two below its highest.
        int minY = level.getMinY() + 1;
        int maxY = level.getMaxY() - 2;
        int y0 = Math.max(minY, Math.min(maxY, origin.getY()));
        // The search order covers all heights of a ring before widening to the next. Rings run r =
        // 0..3 by the larger of |dx| and |dz|. Within each ring, dy goes 0..6, trying above before
        // below. At r = 0 the order is y0, y0, y0+1, y0-1, and so on out to y0+6, y0-6.
        for (int r = 0; r <= 3; r++) {
            for (int dy = 0; dy <= 6; dy++) {
                for (int s : new int[] {1, -1}) {
                    int y = y0 + dy * s;
                    if (y < minY || y > maxY) continue;
                    for (int dx = -r; dx <= r; dx++) {
                        for (int dz = -r; dz <= r; dz++) {
                            // Skips inner cells, which were already tried at a smaller r; r = 1
                            // leaves 8 cells and r = 3 leaves 24.
                            if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;
                            BlockPos p = new BlockPos(origin.getX() + dx, y, origin.getZ() + dz);
                            // Ground only has to be non-air; the candidate must be in a loaded
                            // chunk, replaceable and free of fluid.
                            if (level.isLoaded(p)
                                    && level.getBlockState(p).canBeReplaced()
                                    && level.getFluidState(p).isEmpty()
                                    && !level.getBlockState(p.below()).isAir()) return p;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Breaks every grave inside {@code box} (still-loaded chunks only) and returns
     * their contents, so the returned data is the only copy.
     */
    public static List<Saved> collect(ServerLevel level, AABB box) {
        List<Saved> out = new ArrayList<>();
        // Shifting floored block coordinates right by 4 gives chunk coordinates. Flooring first
        // keeps negatives right: minX -0.5 floors to -1 and lands in chunk -1, not 0.
        int cx0 = (int) Math.floor(box.minX) >> 4, cx1 = (int) Math.floor(box.maxX) >> 4;
        int cz0 = (int) Math.floor(box.minZ) >> 4, cz1 = (int) Math.floor(box.maxZ) >> 4;
        for (int cx = cx0; cx <= cx1; cx++) {
            for (int cz = cz0; cz <= cz1; cz++) {
                // getChunkNow does not load chunks, so graves in unloaded chunks are skipped and
                // left in place.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                // Iterates over a copy of the map because removeBlock below takes entries out of
                // the chunk's block entities.
                for (BlockEntity be : new ArrayList<>(chunk.getBlockEntities().values())) {
                    if (be instanceof GraveBlockEntity g
                            && box.contains(be.getBlockPos().getX() + 0.5, be.getBlockPos().getY() + 0.5, be.getBlockPos().getZ() + 0.5)) {
                        out.add(new Saved(new ArrayList<>(g.items), g.xp, g.owner, g.ownerName, g.created));
                        level.removeBlock(be.getBlockPos(), false);
                    }
                }
            }
        }
        return out;
    }

    /** Re-places collected graves near a spot. */
    public static void restore(ServerLevel level, List<Saved> graves, BlockPos around) {
        // Each grave starts its search from its own offset: x = 2n - size and z + 2 from around.
        // Three graves start at x -3, -1 and +1.
        int n = 0;
        for (var s : graves) {
            BlockPos spot = findSpot(level, around.offset(n++ * 2 - graves.size(), 0, 2));
            // A null spot drops that grave's contents at around instead; both cases are logged.
            if (spot == null) {
                for (ItemStack stack : s.items()) {
                    Containers.dropItemStack(level, around.getX() + 0.5, around.getY() + 0.5, around.getZ() + 0.5, stack);
                }
                if (s.xp() > 0) ExperienceOrb.award(level, Vec3.atCenterOf(around), s.xp());
                Torvalia.LOGGER.warn("No spot to restore a grave of {}; contents dropped", s.ownerName());
            } else if (!place(level, spot, Direction.NORTH, s)) {
                Torvalia.LOGGER.warn("Could not restore a grave of {}", s.ownerName());
            }
        }
    }

    public static boolean isDungeon(ServerLevel level) {
        return level.dimension().equals(DungeonRegistries.DUNGEON);
    }
}
