// Stand-in for Minecraft's PlayerList: the players on the server; joining, leaving and respawning them.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import dev.architectury.event.events.common.PlayerEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    /** Host-facing: made by the server. */
    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    /** The player joins: gets its connection listener, stands at its level's spawn, is added there, PLAYER_JOIN. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        player.connection = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        ServerLevel level = player.level();
        BlockPos spawn = level.getRespawnData().pos();
        player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0f, 0.0f);
        players.add(player);
        level.addFreshEntity(player);
        PlayerEvent.PLAYER_JOIN.invoker().join(player);
    }

    /** Host-facing: the player leaves: PLAYER_QUIT, then it is taken out of the list and its level. */
    public void remove(ServerPlayer player) {
        PlayerEvent.PLAYER_QUIT.invoker().quit(player);
        players.remove(player);
        player.level().removeEntity(player);
    }

    /** Host-facing: a dead player comes back at the overworld spawn with full health, then PLAYER_RESPAWN. */
    public void respawn(ServerPlayer player) {
        ServerLevel overworld = server.overworld();
        BlockPos spawn = overworld.getRespawnData().pos();
        // The same player object comes back, unlike Minecraft, which makes a new ServerPlayer on
        // respawn.
        player.level().removeEntity(player);
        player.setLevel(overworld);
        player.revive();
        player.setHealth(player.getMaxHealth());
        player.snapTo(spawn.getX() + 0.5, spawn.getY(), spawn.getZ() + 0.5, 0.0f, 0.0f);
        overworld.addFreshEntity(player);
        PlayerEvent.PLAYER_RESPAWN.invoker().respawn(player, false, null);
    }
}
