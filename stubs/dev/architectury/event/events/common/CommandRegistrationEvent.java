// Stand-in for Architectury's CommandRegistrationEvent: fired by the server stand-in when it starts.
package dev.architectury.event.events.common;

import com.mojang.brigadier.CommandDispatcher;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.commands.CommandSourceStack;

public interface CommandRegistrationEvent {
    Event<CommandRegistrationEvent> EVENT = EventFactory.create(CommandRegistrationEvent.class);

    /** The registry context and the selection are not read by the mod; the host passes null. */
    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registry, Object selection);
}
