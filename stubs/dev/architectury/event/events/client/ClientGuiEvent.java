// Stand-in for Architectury's ClientGuiEvent: the HUD pass, fired by the client stand-in each frame.
package dev.architectury.event.events.client;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

public interface ClientGuiEvent {
    Event<RenderHud> RENDER_HUD = EventFactory.create(RenderHud.class);

    interface RenderHud {
        void renderHud(GuiGraphicsExtractor graphics, DeltaTracker tickCounter);
    }
}
