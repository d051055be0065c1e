// Stand-in for Minecraft's ServerboundPlayerLoadedPacket: a client saying it has loaded the world.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundPlayerLoadedPacket implements Packet {
}
