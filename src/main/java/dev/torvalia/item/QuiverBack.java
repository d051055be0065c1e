package dev.torvalia.item;

import dev.architectury.event.EventResult;
import dev.architectury.event.events.common.EntityEvent;
import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import dev.torvalia.network.QuiverSyncPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Tells every client which players carry a quiver, so the quiver can be drawn
 * on their back.
 *
 * <p>Leftover display entities carrying the old display tag are discarded as
 * soon as they are added to a level.
 */
public final class QuiverBack {

    private static final String OLD_DISPLAY_TAG = "torvalia_quiver_display";

    /**
     * The carriers last sent to the clients. The list is rebuilt every 10
     * ticks and sent when it changed or a player joined or left; an unchanged
     * list still goes out every 40 ticks.
     */
    private static List<UUID> last = List.of();
    /**
     * Starts true so the first sampled tick sends a list even when no one carries a quiver.
     */
    private static boolean dirty = true;

    private QuiverBack() {
    }

    public static void init() {
        TickEvent.SERVER_POST.register(QuiverBack::tick);
        PlayerEvent.PLAYER_JOIN.register(player -> dirty = true);
        PlayerEvent.PLAYER_QUIT.register(player -> dirty = true);
        // Returning interruptFalse after discard keeps a leftover tagged display entity from being
        // added to the level.
        EntityEvent.ADD.register((entity, world) -> {
            if (entity.entityTags().contains(OLD_DISPLAY_TAG)) {
                entity.discard();
                return EventResult.interruptFalse();
            }
            return EventResult.pass();
        });
    }

    private static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        // Sampling only on ticks divisible by 10 means every 40th tick is also sampled, so the
        // periodic resend below always lands.
        if (now % 10 != 0) return;

        List<UUID> carriers = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p.isAlive() && !p.isInvisible() && !p.isSpectator() && QuiverItem.carriesQuiver(p)) {
                carriers.add(p.getUUID());
            }
        }
        // A stable order lets the comparison below treat the same carriers as
        // an unchanged list.
        carriers.sort(Comparator.naturalOrder());

        // The list goes out when a join or quit set dirty, when the carriers changed, or on every
        // 40th tick; otherwise nothing is sent.
        if (!dirty && carriers.equals(last) && now % 40 != 0) return;
        dirty = false;
        // The freshly built list is kept as is; it is never changed after this, so it can be
        // compared next time.
        last = carriers;

        QuiverSyncPayload payload = new QuiverSyncPayload(carriers);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Every online player gets the same payload, the carriers included.
            NetworkManager.sendToPlayer(p, payload);
        }
    }
}
