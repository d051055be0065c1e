// Stand-in for Minecraft's Packet: the common type of the vanilla packets a connection listener takes.
package net.minecraft.network.protocol;

/**
 * Not generic and without methods here, unlike Minecraft's Packet.
 */
public interface Packet {
}
