/*
 * Builds a per-player list of effect tags every other server tick and broadcasts it to every
 * online player. The list merges FxState's snapshot with a "form:<element>" tag for each active
 * mage form. The merged map is compared with the last one sent, and a packet goes out only when it
 * differs, when the dirty flag is set by a join or a quit, or on every 40th tick.
 */
package dev.torvalia.skill.fx;

import dev.architectury.event.events.common.PlayerEvent;
import dev.architectury.event.events.common.TickEvent;
import dev.architectury.networking.NetworkManager;
import dev.torvalia.data.Element;
import dev.torvalia.network.FormSyncPayload;
import dev.torvalia.skill.mage.MageCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Merges the {@link FxState} tags with the active mage forms and broadcasts them to all clients.
 * Resends whenever anything changes, when a player joins or leaves, and every 40 ticks.
 */
public final class FormSync {

    /**
     * The map most recently broadcast, kept for change detection; it starts empty.
     */
    private static Map<UUID, List<String>> last = Map.of();
    /**
     * Starts true so the first eligible tick always sends.
     */
    private static boolean dirty = true;

    private FormSync() {
    }

    public static void init() {
        FxState.init();
        TickEvent.SERVER_POST.register(FormSync::tick);
        PlayerEvent.PLAYER_JOIN.register(player -> dirty = true);
        PlayerEvent.PLAYER_QUIT.register(player -> dirty = true);
    }

    private static void tick(MinecraftServer server) {
        long now = server.getTickCount();
        if (now % 2 != 0) {
            return; // runs every other tick
        }
        // The TreeMap orders entries by UUID, so the flattened payload keeps a stable order from
        // one send to the next.
        Map<UUID, List<String>> all = new TreeMap<>(FxState.snapshot(now));
        for (Map.Entry<UUID, Element> entry : MageCore.activeForms(now).entrySet()) {
            // Copies the existing tag list before appending, so the list in the FxState snapshot
            // is never modified.
            List<String> tags = new ArrayList<>(all.getOrDefault(entry.getKey(), List.of()));
            // Locale.ROOT keeps the lowercasing independent of the server's locale, so FIRE always
            // becomes "form:fire".
            tags.add("form:" + entry.getValue().name().toLowerCase(Locale.ROOT));
            all.put(entry.getKey(), tags);
        }
        // Because now is always even here, now % 40 == 0 is reachable and forces a resend every 40
        // ticks.
        if (dirty || !all.equals(last) || now % 40 == 0) {
            dirty = false;
            last = all;
            List<UUID> players = new ArrayList<>();
            List<String> tags = new ArrayList<>();
            for (Map.Entry<UUID, List<String>> entry : all.entrySet()) {
                // Flattens into parallel lists with one entry per tag: a player with tags x and
                // form:fire gives players [P,P] and tags [x, form:fire], and a player with no tags
                // adds nothing.
                for (String tag : entry.getValue()) {
                    players.add(entry.getKey());
                    tags.add(tag);
                }
            }
            FormSyncPayload payload = new FormSyncPayload(players, tags);
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                NetworkManager.sendToPlayer(player, payload);
            }
        }
    }
}
