// Stand-in for Architectury's ClientTickEvent: fired by the client stand-in after each client tick.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.client.Minecraft;

public interface ClientTickEvent {
    Event<Client> CLIENT_POST = EventFactory.create(Client.class);

    interface Client {
        void tick(Minecraft client);
    }
}
