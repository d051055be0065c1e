// Stand-in for Architectury's TickEvent: fired by the server stand-in after each server tick.
package dev.architectury.event.events.common;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.server.MinecraftServer;

public interface TickEvent {
    Event<Server> SERVER_POST = EventFactory.create(Server.class);

    interface Server {
        void tick(MinecraftServer server);
    }
}
