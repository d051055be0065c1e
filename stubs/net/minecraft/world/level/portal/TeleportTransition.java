// Stand-in for Minecraft's TeleportTransition: where an entity goes (level, position, rotation) and what runs after.
package net.minecraft.world.level.portal;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record TeleportTransition(ServerLevel newLevel, Vec3 position, float yRot, float xRot,
        PostTeleportTransition postTeleportTransition) {
    public static final PostTeleportTransition DO_NOTHING = entity -> {};

    /** To the world spawn in the overworld, keeping the player's rotation. */
    public static TeleportTransition createDefault(ServerPlayer player, PostTeleportTransition after) {
        ServerLevel overworld = player.level().getServer().overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        return new TeleportTransition(overworld, new Vec3(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5),
                player.getYRot(), player.getXRot(), after);
    }

    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);
    }
}
