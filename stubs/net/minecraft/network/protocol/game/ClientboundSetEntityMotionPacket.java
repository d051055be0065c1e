// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: tells a client an entity's motion; the
// client stand-in reads the server entity directly, so the packet carries nothing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetEntityMotionPacket implements Packet {
    public ClientboundSetEntityMotionPacket(Entity entity) {
    }
}
