// Stand-in for Minecraft's ClientLevel: reads the entities and time of the server level its player is in.
package net.minecraft.client.multiplayer;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * Reads the server level directly; Minecraft's client level holds its own networked copies
 * instead.
 */
public class ClientLevel extends Level {
    private final ServerPlayer player;

    public ClientLevel(ServerPlayer player) {
        super(player.level().dimension(), true, false);
        this.player = player;
    }

    private ServerLevel serverLevel() {
        return player.level();
    }

    public List<Entity> entitiesForRendering() {
        return serverLevel().getAllEntities();
    }

    @Override
    public Entity getEntity(int id) {
        return serverLevel().getEntity(id);
    }

    @Override
    public long getGameTime() {
        return serverLevel().getGameTime();
    }
}
