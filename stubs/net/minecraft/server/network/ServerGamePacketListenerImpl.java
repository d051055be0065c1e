// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection on the server; sends nothing, handles the packets the project sends it.
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerLoadedPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    private final MinecraftServer server;
    private final ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
                                        CommonListenerCookie cookie) {
        this.server = server;
        this.player = player;
    }

    /** The client reads the server's state directly, so there is nothing to send. */
    public void send(Packet packet) {
    }

    /** Moves the player, keeping its level. */
    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // The player moves at once, unlike Minecraft, which also waits for the client to confirm.
        player.snapTo(x, y, z, yRot, xRot);
    }

    /** The client finished loading the level; nothing waits for that here. */
    public void handleAcceptPlayerLoad(ServerboundPlayerLoadedPacket packet) {
    }

    /** A respawn request brings a dead player back through the player list. */
    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        if (packet.getAction() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.isDeadOrDying()) {
            server.getPlayerList().respawn(player);
        }
    }
}
