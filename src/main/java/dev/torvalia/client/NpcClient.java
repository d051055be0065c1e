package dev.torvalia.client;

import dev.architectury.registry.client.level.entity.EntityRendererRegistry;
import dev.torvalia.compat.ClientCompat;
import dev.torvalia.trade.NpcEntities;
import dev.torvalia.trade.NpcOffersPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.VillagerRenderer;

/** Client half of the NPC merchants: renderer + trade screen wiring. */
public final class NpcClient {
    private NpcClient() {}

    public static void init() {
        // Merchants reuse the vanilla villager renderer.
        EntityRendererRegistry.register(NpcEntities.NPC, VillagerRenderer::new);
    }

    /** Open or refresh the trade screen for the snapshot we just got. */
    public static void handle(NpcOffersPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        // Fresh data for the open trade screen of the same NPC updates it in place; any other case
        // opens a new screen.
        if (ClientCompat.screen(mc) instanceof NpcTradeScreen screen
                && screen.npcId() == payload.entityId()) {
            screen.update(payload);
        } else {
            mc.setScreenAndShow(new NpcTradeScreen(payload));
        }
    }
}
