// Stand-in for Architectury's LifecycleEvent: the server's start and stop, fired by the server stand-in.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.server.MinecraftServer;

public interface LifecycleEvent {
    Event<ServerState> SERVER_STARTED = EventFactory.create(ServerState.class);
    Event<ServerState> SERVER_STOPPING = EventFactory.create(ServerState.class);
    Event<ServerState> SERVER_STOPPED = EventFactory.create(ServerState.class);

    interface ServerState {
        void stateChanged(MinecraftServer server);
    }
}
