// Stand-in for Minecraft's PacketFlow: which way a connection receives packets.
package net.minecraft.network.protocol;

public enum PacketFlow {
    /**
     * Only SERVERBOUND here; Minecraft also has CLIENTBOUND.
     */
    SERVERBOUND
}
