package dev.torvalia.trade;

import dev.architectury.networking.NetworkManager;
import dev.architectury.utils.Env;
import dev.architectury.utils.EnvExecutor;
import dev.torvalia.Torvalia;
import dev.torvalia.client.NpcClient;
import dev.torvalia.compat.Compat;
import dev.torvalia.data.PlayerDataStore;
import dev.torvalia.data.Stat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Holds each NPC's fixed offer catalog and handles the shop purchase flow. Offers, prices and
 * rewards are defined and verified on the server.
 *
 * <p>Flow: {@link #open} sends a {@link NpcOffersPayload} to the player; a {@link NpcBuyPayload}
 * from the client is re-validated here for range, stock and cost before delivery.
 */
public final class NpcTrades {

    /**
     * Purchases are refused beyond 8 blocks. The value is compared against a squared distance, so
     * 64 here means 8 blocks.
     */
    private static final double MAX_DISTANCE_SQR = 8.0 * 8.0;

    private NpcTrades() {
    }

    public static void init() {
        // The client handler runs queued on the client thread and only in the client environment,
        // so dedicated servers never load NpcClient.
        Compat.registerS2C(NpcOffersPayload.TYPE, NpcOffersPayload.CODEC,
                (payload, ctx) -> ctx.queue(() -> EnvExecutor.runInEnv(
                        Env.CLIENT, () -> () -> NpcClient.handle(payload))));
        // Purchases run on the server thread; packets from non-server players are ignored.
        Compat.registerC2S(NpcBuyPayload.TYPE, NpcBuyPayload.CODEC, (payload, ctx) -> ctx.queue(() -> {
            Player sender = ctx.getPlayer();
            if (sender instanceof ServerPlayer player) {
                buy(player, payload.entityId(), payload.offerIndex());
            }
        }));
    }

    // --- offer catalog ------------------------------------------------------------------------

    /** A definition from which both the server (validation/delivery) and the client view are built. */
    private record Def(Supplier<Item> result, int count, Supplier<Item> pay, int price, int max) {
    }

    /** The fixed offer list for one NPC kind, scaled lightly by the player's level. */
    private static List<Def> defs(boolean broker, int level) {
        // Offer order is the index clients send back. buy rebuilds this list for the player's
        // current level, so the index still selects the same kind of offer even if the price has
        // changed.
        List<Def> o = new ArrayList<>();
        if (broker) {
            // The Skill Broker sells a respec token, strength/agility/vitality tomes and an echo shard.
            o.add(new Def(TradeItems.RESPEC_TOKEN::get, 1, TradeItems.GATE_SHARD::get, cost(10 + level / 3), 2));
            for (Stat s : new Stat[]{Stat.STRENGTH, Stat.AGILITY, Stat.VITALITY}) {
                o.add(new Def(TradeItems.TOMES.get(s)::get, 1, TradeItems.GATE_SHARD::get, cost(tomePrice(level)), TradeConfig.offerStock));
            }
            o.add(new Def(TradeItems.ECHO_SHARD::get, 1, TradeItems.GATE_SHARD::get, cost(30 + level / 2), 2));
        } else {
            // The Scholar sells info scrolls and intellect/luck tomes.
            o.add(new Def(TradeItems.INFO_SCROLL::get, 1, TradeItems.GATE_SHARD::get, cost(2 + level / 20), 10));
            for (Stat s : new Stat[]{Stat.INTELLECT, Stat.LUCK}) {
                o.add(new Def(TradeItems.TOMES.get(s)::get, 1, TradeItems.GATE_SHARD::get, cost(tomePrice(level)), TradeConfig.offerStock));
            }
        }
        return o;
    }

    private static int cost(int base) {
        // Applies the global multiplier with rounding but never goes below 1 shard; for example
        // base 3 with multiplier 0.1 rounds to 0 and becomes 1.
        return Math.max(1, (int) Math.round(base * TradeConfig.priceMultiplier));
    }

    /** Tome prices climb by one every 4 levels. */
    private static int tomePrice(int level) {
        // Level 0 gives 6 and level 10 gives 8.
        return 6 + level / 4;
    }

    // Purchases per offer for each NPC, reset with each in-game day (24000 ticks).
    private static final Map<UUID, Stock> STOCK = new HashMap<>();

    /** Returns the live per-offer purchase count for this NPC, resetting automatically each day. */
    private static int[] usesToday(TorvaliaNpc npc, int size) {
        // A day is counted in game time, so the stock resets every 24000 ticks whatever the time
        // of day.
        long day = npc.level().getGameTime() / 24000L;
        Stock s = STOCK.computeIfAbsent(npc.getUUID(), id -> new Stock());
        // Counts are also cleared if the offer count changes, which keeps the array in step with
        // the index.
        if (s.day != day || s.uses.length != size) {
            s.day = day;
            s.uses = new int[size];
        }
        return s.uses;
    }

    private static final class Stock {
        /**
         * Long.MIN_VALUE never equals a real day, so the first call always allocates the counts.
         */
        long day = Long.MIN_VALUE;
        int[] uses = new int[0];
    }

    private static String id(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }

    private static NpcOffersPayload view(ServerPlayer player, TorvaliaNpc npc) {
        boolean broker = npc.isBroker();
        List<Def> defs = defs(broker, PlayerDataStore.of(player).level);
        int[] uses = usesToday(npc, defs.size());
        List<NpcOffersPayload.OfferView> views = new ArrayList<>();
        for (int i = 0; i < defs.size(); i++) {
            Def d = defs.get(i);
            views.add(new NpcOffersPayload.OfferView(id(d.result().get()), d.count(), id(d.pay().get()),
                    d.price(), Math.max(0, d.max() - uses[i]), d.max()));
        }
        return new NpcOffersPayload(npc.getId(), broker, views);
    }

    /** Sends the NPC's current offers to the player. */
    public static void open(ServerPlayer player, TorvaliaNpc npc) {
        Torvalia.LOGGER.info("[npc] {} opened the {} shop", player.getName().getString(),
                npc.isBroker() ? "broker" : "scholar");
        NetworkManager.sendToPlayer(player, view(player, npc));
    }

    /** Validates and delivers one purchase. Re-checks range, daily stock and the Gate Shard cost. */
    private static void buy(ServerPlayer player, int entityId, int index) {
        Entity e = player.level().getEntity(entityId);
        // Stale or dead entity ids are dropped silently.
        if (!(e instanceof TorvaliaNpc npc) || !npc.isAlive()) return;
        if (player.distanceToSqr(npc) > MAX_DISTANCE_SQR) {
            Compat.overlay(player, Component.translatableWithFallback("torvalia.npc.too_far", "You are too far away.")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        List<Def> defs = defs(npc.isBroker(), PlayerDataStore.of(player).level);
        // The client-supplied index is bounds-checked against the server's own list.
        if (index < 0 || index >= defs.size()) return;
        Def d = defs.get(index);
        int[] uses = usesToday(npc, defs.size());
        Item pay = d.pay().get();

        if (uses[index] >= d.max()) {
            Compat.overlay(player, Component.translatableWithFallback("torvalia.npc.sold_out", "Sold out for today.")
                    .withStyle(ChatFormatting.RED));
        } else if (countItems(player, pay) < d.price()) {
            Compat.overlay(player, Component.translatableWithFallback("torvalia.npc.cannot_afford", "You cannot afford that.")
                    .withStyle(ChatFormatting.RED));
        } else {
            // Payment is taken only after both the stock and affordability checks pass. The count
            // and the removal scan the same 36 slots, so the full price is removed.
            removeItems(player, pay, d.price());
            ItemStack stack = new ItemStack(d.result().get(), d.count());
            // The name is read before add(), because add() can empty the stack.
            Component name = stack.getHoverName();
            // Whatever does not fit in the inventory is dropped at the player's feet, so the
            // purchase is never lost.
            if (!player.getInventory().add(stack) && !stack.isEmpty()) {
                player.spawnAtLocation(player.level(), stack);
            }
            uses[index]++;
            Compat.overlay(player, Component.translatableWithFallback("torvalia.npc.bought", "Bought %s", name)
                    .withStyle(ChatFormatting.GREEN));
            Torvalia.LOGGER.info("[npc] {} bought {}", player.getName().getString(), id(d.result().get()));
        }
        // The offer list is resent after every attempt, including failed ones, so the client shows
        // the current stock.
        NetworkManager.sendToPlayer(player, view(player, npc));
    }

    // --- inventory helpers (first 36 slots, matched by item type) ------------------------------

    private static int countItems(ServerPlayer player, Item item) {
        Inventory inv = player.getInventory();
        int n = 0;
        // Only the first 36 slots are counted: the main inventory and hotbar, not armor or the
        // offhand.
        for (int i = 0; i < Math.min(36, inv.getContainerSize()); i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    private static void removeItems(ServerPlayer player, Item item, int amount) {
        Inventory inv = player.getInventory();
        int left = amount;
        for (int i = 0; i < Math.min(36, inv.getContainerSize()) && left > 0; i++) {
            ItemStack s = inv.getItem(i);
            if (s.is(item)) {
                int take = Math.min(left, s.getCount());
                s.shrink(take);
                left -= take;
            }
        }
        // Pushes the shrunk stacks to the client.
        player.containerMenu.broadcastChanges();
    }
}
