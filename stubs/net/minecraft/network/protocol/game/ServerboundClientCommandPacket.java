// Stand-in for Minecraft's ServerboundClientCommandPacket: a client's request, such as a respawn.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundClientCommandPacket implements Packet {
    private final Action action;

    public ServerboundClientCommandPacket(Action action) {
        this.action = action;
    }

    /** Read by the server's packet listener. */
    public Action getAction() {
        return action;
    }

    public enum Action {
        /**
         * Minecraft also has REQUEST_STATS.
         */
        PERFORM_RESPAWN
    }
}
