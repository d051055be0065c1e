// Stand-in for Minecraft's ClientboundGameEventPacket: a game event (such as the arrow-hit sound) for
// one client; sounds are not played here, so the packet carries nothing.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundGameEventPacket implements Packet {
    /**
     * The only event type in this stub; Minecraft defines many.
     */
    public static final Type PLAY_ARROW_HIT_SOUND = new Type();

    public ClientboundGameEventPacket(Type event, float param) {
    }

    /** The kind of game event. */
    public static final class Type {
        private Type() {}
    }
}
