/*
 * A non-pausing merchant window built from one NpcOffersPayload snapshot, with one row per offer.
 * init sizes and centres the panel from the offer count and adds a Buy button per row that sends
 * NpcBuyPayload with the entity id and the row index. update swaps the snapshot and rebuilds the
 * widgets, so the button list always matches the offers. Each frame, extractBackground draws the
 * panel and row stripes, and extractRenderState draws the items, prices and stock and enables each
 * button from the player's inventory.
 */
package dev.torvalia.client;

import dev.architectury.networking.NetworkManager;
import dev.torvalia.trade.NpcBuyPayload;
import dev.torvalia.trade.NpcOffersPayload;
import dev.torvalia.trade.TradeItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The shared merchant UI for both NPCs: prices and live stock
 * in one window.
 */
public final class NpcTradeScreen extends Screen {
    private static final int PANEL_W = 300;
    private static final int ROW_H = 30;
    private static final int HEADER_H = 40;
    private static final int FOOTER_H = 20;

    /**
     * Not final because update replaces it with each fresh snapshot.
     */
    private NpcOffersPayload data;
    private final List<StatButton> buttons = new ArrayList<>();
    /**
     * These are set by init and read by rowY and both draw methods, so they are only valid after
     * init has run.
     */
    private int left, top, panelH;

    public NpcTradeScreen(NpcOffersPayload data) {
        super(Component.translatable(data.broker() ? "npc.torvalia.broker"
                : "npc.torvalia.scholar"));
        this.data = data;
    }

    public int npcId() {
        return data.entityId();
    }

    /** Server pushed fresh data. */
    public void update(NpcOffersPayload fresh) {
        this.data = fresh;
        // rebuildWidgets clears the widgets and calls init again, which recomputes the panel
        // height and recreates one button per new offer.
        rebuildWidgets();
    }

    @Override
    protected void init() {
        buttons.clear();
        // Three offers give 40 + 3 * 30 + 20 = 150 pixels.
        panelH = HEADER_H + data.offers().size() * ROW_H + FOOTER_H;
        left = (this.width - PANEL_W) / 2;
        top = (this.height - panelH) / 2;

        for (int i = 0; i < data.offers().size(); i++) {
            // The row index is copied into a final local for the lambda, while the entity id is
            // read from the data field at click time.
            final int index = i;
            // The button sits 54 pixels in from the panel's right edge and 3 pixels below the top
            // of its row.
            StatButton b = new StatButton(left + PANEL_W - 54, rowY(i) + 3, 44, 20,
                    Component.translatableWithFallback("torvalia.npc.buy", "Buy"),
                    font, () -> NetworkManager.sendToServer(
                    new NpcBuyPayload(data.entityId(), index)));
            // Buttons are stored in offer order so that extractRenderState can toggle them with
            // buttons.get(i).
            buttons.add(addRenderableWidget(b));
        }
    }

    private int rowY(int i) {
        return top + HEADER_H + i * ROW_H;
    }

    /**
     * An id that does not parse, or is not registered, falls back to the barrier item.
     */
    private static Item item(String id) {
        var key = Identifier.tryParse(id);
        return key == null ? Items.BARRIER : BuiltInRegistries.ITEM
                .getOptional(key).orElse(Items.BARRIER);
    }

    private static int count(Item item) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return 0;
        var inv = mc.player.getInventory();
        int n = 0;
        // Only the first 36 slots are scanned, capped by the container size, and stack sizes are
        // summed; with no player the count is 0.
        for (int i = 0; i < Math.min(36, inv.getContainerSize()); i++) {
            var s = inv.getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                  float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left, top, left + PANEL_W, top + panelH, 0xF0101018);
        g.outline(left, top, PANEL_W, panelH, 0xFFE0B040);
        for (int i = 0; i < data.offers().size(); i++) {
            int y = rowY(i);
            // Row stripes alternate between two alpha levels, starting with the brighter one on
            // row 0.
            g.fill(left + 6, y + 1, left + PANEL_W - 6, y + ROW_H - 1,
                    i % 2 == 0 ? 0x40FFFFFF : 0x20FFFFFF);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY,
                                   float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(font, title, this.width / 2, top + 8, 0xFFFFD866);

        // The shard count is read from the inventory again every frame.
        int shards = count(TradeItems.GATE_SHARD.get());
        g.fakeItem(new ItemStack(TradeItems.GATE_SHARD.get()),
                left + 10, top + 18);
        g.text(font, Component.translatableWithFallback("torvalia.npc.shards",
                        "Gate Shards: %s", shards).getString(),
                left + 30, top + 22, 0xFF8FD0FF);

        ItemStack hover = null;
        for (int i = 0; i < data.offers().size(); i++) {
            var o = data.offers().get(i);
            int y = rowY(i);
            Item resultItem = item(o.itemId());
            Item payItem = item(o.payId());

            ItemStack result = new ItemStack(resultItem, o.count());
            g.fakeItem(result, left + 10, y + 6);
            g.itemDecorations(font, result, left + 10, y + 6);
            // The hit box is the 16 by 16 item icon; because rows do not overlap, at most one row
            // can set the hover stack.
            if (mouseX >= left + 10 && mouseX < left + 26
                    && mouseY >= y + 6 && mouseY < y + 22) hover = result;

            // The registry path of the shown item builds the description key; the empty fallback
            // means that a missing translation adds no second line.
            String path = BuiltInRegistries.ITEM.getKey(resultItem).getPath();
            g.text(font, result.getHoverName().getString(),
                    left + 32, y + 4, 0xFFFFFFFF);
            String desc = Component.translatableWithFallback(
                    "npc.torvalia.desc." + path, "").getString();
            if (!desc.isEmpty()) {
                g.text(font, desc, left + 32, y + 15, 0xFF888899);
            }

            int have = count(payItem);
            // Affordability compares the pay item count in the scanned slots with the price, and
            // the price turns red when it falls short.
            boolean afford = have >= o.price();
            boolean inStock = o.stock() > 0;
            // The price column starts 140 pixels into the panel, and the stock text starts 44
            // pixels after it.
            int px = left + PANEL_W - 160;
            g.fakeItem(new ItemStack(payItem), px, y + 6);
            g.text(font, "x" + o.price(), px + 18, y + 11,
                    afford ? 0xFFFFFFFF : 0xFFFF6666);
            g.text(font, Component.translatableWithFallback("torvalia.npc.stock",
                            "Stock %s/%s", o.stock(), o.maxStock()).getString(),
                    px + 44, y + 11,
                    inStock ? 0xFF99DD99 : 0xFFFF6666);
            // Enablement is recomputed every frame, so inventory changes take effect without
            // rebuilding the widgets.
            buttons.get(i).active = afford && inStock;
        }

        if (hover != null) {
            g.setTooltipForNextFrame(font, hover, mouseX, mouseY);
        }
        g.centeredText(font, Component.translatableWithFallback("torvalia.npc.hint",
                        "Prices scale with your level. Stock restocks daily.").getString(),
                this.width / 2, top + panelH - 14, 0xFF777777);
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the window is open.
        return false;
    }
}
