// Stand-in for Architectury's PlayerEvent: join, quit and respawn, fired by the player list stand-in.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.server.level.ServerPlayer;

public interface PlayerEvent {
    Event<PlayerJoin> PLAYER_JOIN = EventFactory.create(PlayerJoin.class);
    Event<PlayerQuit> PLAYER_QUIT = EventFactory.create(PlayerQuit.class);
    Event<PlayerRespawn> PLAYER_RESPAWN = EventFactory.create(PlayerRespawn.class);

    interface PlayerJoin {
        void join(ServerPlayer player);
    }

    interface PlayerQuit {
        void quit(ServerPlayer player);
    }

    interface PlayerRespawn {
        /** The removal reason is not read by the mod; the host passes null. */
        void respawn(ServerPlayer player, boolean conqueredEnd, Object reason);
    }
}
