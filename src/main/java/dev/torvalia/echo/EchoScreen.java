/*
 * Client-side control panel for echoes, built from an EchoRosterPayload snapshot that init() lays
 * out as stacked bars: eye controls, the selected echo, group orders, bulk assignment, paged echo
 * rows, gates, and a footer. While placing each bar, init() records its top y in a field, and
 * extractRenderState() reads those fields to draw headings and names beside the matching buttons.
 * Every button only sends an EchoOrderPayload (or EchoTogglePayload) to the server and changes
 * nothing locally, except the page arrows. Fresh state arrives through update(), which swaps the
 * snapshot and rebuilds all widgets while keeping the current page.
 */
package dev.torvalia.echo;

import dev.architectury.networking.NetworkManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** The in-game echo control panel: groups get orders, and single echoes can be re-assigned. */
final class EchoScreen extends Screen {
    // Order names shown on the order buttons; index 4 is unused here.
    private static final String[] ORDERS = {"Guard", "Attack", "Seek", "Guide", "", "Hold"};
    /**
     * Indexed in parallel with ORDERS, so HINTS[mode] is the tooltip text for ORDERS[mode], and
     * index 4 stays blank here too.
     */
    private static final String[] HINTS = {
        "Stays close and only fights what has just hurt you or it. Never wanders far.",
        "Hunts the nearest enemies around it and what you fight.",
        "Scouts for a gate with a wide sweep and reports it to you.",
        "Waits beside you; once a gate is found, right-click it and it leads you there.",
        "",
        "Stays exactly where it is, never follows or teleports to you, and only fights what comes close. Soul Swap can still call it."};
    private static final ChatFormatting[] GROUP_COLORS = {
        ChatFormatting.GOLD, ChatFormatting.AQUA, ChatFormatting.GREEN, ChatFormatting.LIGHT_PURPLE};
    /**
     * Opaque ARGB versions of GROUP_COLORS in the same order, used to fill the colored stripe left
     * of each echo row.
     */
    private static final int[] GROUP_RGB = {0xFFFFAA00, 0xFF55FFFF, 0xFF55FF55, 0xFFFF55FF};
    /**
     * Vertical step between stacked rows: a 20-pixel button plus a 2-pixel gap.
     */
    private static final int ROW = 22;
    private static final int PER_PAGE = 8;

    /**
     * Replaced wholesale by update(); the screen never edits it.
     */
    private EchoRosterPayload data;
    private int page;
    /**
     * A value of -1 means that bar is not shown, and the render pass skips its heading.
     */
    private int viewY = -1, selY = -1;
    /**
     * The last row flagged selected in the roster, or null when none is; set anew by each init().
     */
    private EchoRosterPayload.Row selRow;
    /**
     * Top y of each section, written by init() and read by extractRenderState() to place the
     * matching text.
     */
    private int groupsY, bulkY, echoesY, gatesY;

    EchoScreen(EchoRosterPayload data) {
        super(Component.literal("Echoes"));
        this.data = data;
    }

    void update(EchoRosterPayload newData) {
        this.data = newData;
        // rebuildWidgets() clears every button and runs init() again, so labels, active markers
        // and enabled states follow the new data.
        this.rebuildWidgets();
    }

    private int countIn(int g) {
        // Linear scan over all rows; extractRenderState() calls it once per group on every frame.
        int n = 0;
        for (EchoRosterPayload.Row r : data.rows()) if (r.group() == g) n++;
        return n;
    }

    private int pages() {
        // Ceiling division with a floor of one page. For example, 17 rows give (17 + 7) / 8 = 3
        // pages, and 0 rows give 0, raised to 1.
        return Math.max(1, (data.rows().size() + PER_PAGE - 1) / PER_PAGE);
    }

    private void send(int op, int a, int b) {
        // The op code in the first argument picks the action, and the other two carry the row,
        // group, gate or mode it applies to.
        NetworkManager.sendToServer(new EchoOrderPayload(op, a, b));
    }

    /** A button label that shows which order is currently active with a marker. */
    private Component orderLabel(int mode, int activeMode) {
        Component name = Component.literal(ORDERS[mode]);
        // Only the matching mode gets the "> " prefix and gold style, so exactly one button per
        // row looks active.
        return mode == activeMode ? Component.literal("> ").append(name).withStyle(ChatFormatting.GOLD) : name;
    }

    @Override
    protected void init() {
        int cx = this.width / 2;
        // All widgets sit inside a 320-pixel-wide column centered on the screen, from left to left
        // + 320.
        int left = cx - 160;
        // Starts below the title line that extractRenderState() draws at y = 14.
        int y = 34;

        // Eye control bar (only when viewing an echo).
        if (!data.viewing().isEmpty()) {
            viewY = y;
            // Buttons sit 12 pixels below viewY, leaving a text line for the "Viewing through"
            // heading.
            this.addRenderableWidget(Button.builder(Component.literal("Eye: Scout"), b -> send(3, 0, 0))
                .bounds(left, y + 12, 100, 20)
                .tooltip(Tooltip.create(Component.literal("The echo you are watching through searches for gates."))).build());
            this.addRenderableWidget(Button.builder(Component.literal("Eye: Go to gate"), b -> send(3, 1, 0))
                .bounds(left + 106, y + 12, 108, 20)
                .tooltip(Tooltip.create(Component.literal("It flies or runs to the selected gate."))).build());
            this.addRenderableWidget(Button.builder(Component.literal("Stop viewing"), b ->
                {
                    send(3, 2, 0);
                    // Sends the stop request first and then closes the screen, since the panel
                    // showed viewing controls that no longer apply.
                    this.onClose();
                })
                .bounds(left + 220, y + 12, 100, 20).build());
            y += 40;
        } else viewY = -1;

        // Selected-echo control bar: give ONE echo its own order.
        selY = -1;
        selRow = null;
        // Does not break on a match, so if several rows are flagged, the last one wins.
        for (EchoRosterPayload.Row r : data.rows()) if (r.selected()) selRow = r;
        if (selRow != null) {
            selY = y;
            // Absolute position in the full roster, not the page, because the server is addressed
            // by list index.
            int row = data.rows().indexOf(selRow);
            int[] modes = {0, 1, 2, 3, 5};
            for (int i = 0; i < modes.length; i++) {
                final int mode = modes[i];
                // Buttons step 52 pixels apart. Hold is mode 5 but takes the fifth slot at left +
                // 208, so the row has no gap for the blank mode 4.
                int bx = left + (mode == 5 ? 4 : i) * 52;
                this.addRenderableWidget(Button.builder(orderLabel(mode, selRow.personal()), b -> send(7, row, mode))
                    .bounds(bx, y + 12, 50, 20)
                    .tooltip(Tooltip.create(Component.literal("Give only this echo this order. " + HINTS[mode]))).build());
            }
            // Sends mode 4, the index left blank in ORDERS, for this reset button.
            this.addRenderableWidget(Button.builder(Component.literal("Group order"), b -> send(7, row, 4))
                .bounds(left + 262, y + 12, 58, 20)
                .tooltip(Tooltip.create(Component.literal("Clear its own order: it follows its group again."))).build());
            y += 40;
        }

        // Group order rows: four groups, each with the four orders.  The active order is marked.
        groupsY = y;
        // Groups get only modes 0 to 3, so Hold appears only on the selected-echo bar.
        for (int g = 0; g < 4; g++) {
            final int group = g;
            // If the payload lists fewer modes than groups, the missing groups show Guard (mode 0)
            // as active.
            int active = g < data.groupModes().size() ? data.groupModes().get(g) : 0;
            for (int m = 0; m < 4; m++) {
                final int mode = m;
                // Buttons start at left + 104, leaving room for the "Group n (count)" label drawn
                // at left.
                this.addRenderableWidget(Button.builder(orderLabel(m, active), b -> send(0, group, mode))
                    .bounds(left + 104 + m * 54, y + g * ROW, 52, 20)
                    .tooltip(Tooltip.create(Component.literal(HINTS[m]))).build());
            }
        }
        // Four rows of 22 pixels take 88, and the extra 16 leave room for the "Assign:" headings
        // drawn 12 pixels above bulkY.
        y += 104;

        // Bulk assignment.
        bulkY = y;
        this.addRenderableWidget(Button.builder(Component.literal("Even split"), b -> send(4, 0, 0))
            .bounds(left, y, 76, 20)
            .tooltip(Tooltip.create(Component.literal("Spread all echoes evenly over the four groups."))).build());
        this.addRenderableWidget(Button.builder(Component.literal("By type"), b -> send(6, 0, 0))
            .bounds(left + 80, y, 64, 20)
            .tooltip(Tooltip.create(Component.literal("Put echoes of the same mob type in the same group."))).build());
        for (int g = 0; g < 4; g++) {
            final int group = g;
            this.addRenderableWidget(Button.builder(Component.literal(String.valueOf(g + 1)).withStyle(GROUP_COLORS[g]),
                    b -> send(5, group, 0))
                .bounds(left + 200 + g * 30, y, 28, 20)
                .tooltip(Tooltip.create(Component.literal("Move every echo into group " + (g + 1) + "."))).build());
        }
        y += 28;

        // Per-echo rows with pagination.
        echoesY = y;
        // Clamps a page kept from before an update. For example, if the roster shrinks from 9 rows
        // to 8, pages() drops to 1 and page 1 becomes 0.
        page = Math.max(0, Math.min(page, pages() - 1));
        int start = page * PER_PAGE;
        // Rows left from start, capped at one page and never below zero.
        int shown = Math.max(0, Math.min(PER_PAGE, data.rows().size() - start));
        for (int i = 0; i < shown; i++) {
            EchoRosterPayload.Row row = data.rows().get(start + i);
            // Absolute roster index sent with the order, so the server gets the right echo on any
            // page.
            int rowIdx = start + i;
            for (int g = 0; g < 4; g++) {
                final int group = g;
                boolean active = row.group() == g;
                Button b = Button.builder(
                        Component.literal("G" + (g + 1)).withStyle(active ? GROUP_COLORS[g] : ChatFormatting.GRAY),
                        btn -> send(1, rowIdx, group))
                    .bounds(left + 150 + g * 43, y + i * ROW, 41, 20)
                    .tooltip(Tooltip.create(Component.literal("Put this echo in group " + (g + 1) + ".")))
                    .build();
                // Disabled for locked echoes and for the group the echo is already in, so a click
                // always means a real move.
                b.active = row.unlocked() && !active;
                this.addRenderableWidget(b);
            }
        }
        // Keeps at least one row of space when the page is empty, where the "None yet" text is
        // drawn.
        y += Math.max(shown, 1) * ROW;
        if (pages() > 1) {
            // Only the page arrows change local state: they shift page and rebuild, and init()
            // clamps the result.
            Button prev = Button.builder(Component.literal("<"), b -> { page--; rebuildWidgets(); })
                .bounds(left + 100, y, 24, 20).build();
            prev.active = page > 0;
            this.addRenderableWidget(prev);
            Button next = Button.builder(Component.literal(">"), b -> { page++; rebuildWidgets(); })
                .bounds(left + 196, y, 24, 20).build();
            // The arrows turn off at the first and last page, so page stays within 0 to pages() -
            // 1.
            next.active = page < pages() - 1;
            this.addRenderableWidget(next);
            y += ROW;
        }

        // Gate selection rows.
        y += 16;
        gatesY = y;
        // At most five gates get buttons, and the rest of the list is not shown.
        int gshown = Math.min(data.gates().size(), 5);
        for (int i = 0; i < gshown; i++) {
            EchoRosterPayload.GateRow g = data.gates().get(i);
            final int gi = i;
            // A negative distance is shown as "other dimension" rather than a block count.
            String dist = g.distance() < 0 ? "other dimension" : (g.distance() + " blocks");
            Component label = Component.literal((g.selected() ? "> " : "") + g.label() + " - " + dist
                + " (found by " + g.by() + ")");
            this.addRenderableWidget(Button.builder(g.selected() ? label.copy().withStyle(ChatFormatting.GOLD) : label,
                    b -> send(2, gi, 0))
                .bounds(left, y + i * ROW, 320, 20)
                .tooltip(Tooltip.create(Component.literal("Select this gate. Groups on Guide will lead you to it.")))
                .build());
        }
        // The reserved row for the empty-list text plus an 8-pixel gap before the footer buttons.
        y += Math.max(gshown, 1) * ROW + 8;

        // Sends an empty toggle payload, leaving the choice of summon or dismiss to the server.
        this.addRenderableWidget(Button.builder(Component.literal("Summon / Dismiss all"),
                b -> NetworkManager.sendToServer(new EchoTogglePayload()))
            .bounds(left, y, 158, 20).build());
        this.addRenderableWidget(Button.builder(Component.literal("Close"), b -> this.onClose())
            .bounds(left + 162, y, 158, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
        int cx = this.width / 2;
        int left = cx - 160;
        graphics.text(this.font, Component.literal("Echoes").withStyle(ChatFormatting.BOLD), left, 14, 0xFFFFFFFF);
        // Drawn at left + 50, just to the right of the bold title.
        graphics.text(this.font, "Each group follows one order. Echoes in a group obey together.", left + 50, 14, 0xFF999999);

        if (viewY >= 0) graphics.text(this.font, "Viewing through " + data.viewing(), left, viewY, 0xFFFFD27C);

        for (int g = 0; g < 4; g++) {
            // Counts are recomputed from the rows on every frame, so they match the current
            // snapshot.
            graphics.text(this.font, Component.literal("Group " + (g + 1) + " (" + countIn(g) + ")")
                .withStyle(GROUP_COLORS[g]), left, groupsY + g * ROW + 6, 0xFFFFFFFF);
        }
        if (selRow != null) {
            graphics.text(this.font, "Selected: " + selRow.name() + (selRow.personal() < 0 ? " (follows its group)" : " (own order)"),
                cx - 160, selY, 0xFFFFAA00);
        }
        graphics.text(this.font, "Assign:", left + 148, bulkY - 12, 0xFFFFD27C);
        graphics.text(this.font, "All to group:", left + 200, bulkY - 12, 0xFF999999);

        graphics.text(this.font, "Your echoes (click a group on each row)", left, echoesY - 12, 0xFFFFD27C);
        if (data.rows().isEmpty()) {
            graphics.text(this.font, "None yet. Defeat monsters as a Summoner to bind them.", left, echoesY + 6, 0xFFAAAAAA);
        }
        int start = page * PER_PAGE;
        int shown = Math.max(0, Math.min(PER_PAGE, data.rows().size() - start));
        for (int i = 0; i < shown; i++) {
            EchoRosterPayload.Row row = data.rows().get(start + i);
            int y = echoesY + i * ROW + 6;
            // Clamps the group to 0 to 3 before indexing, so an out-of-range value still picks a
            // stripe color instead of failing.
            graphics.fill(left - 4, y - 6, left - 1, y + 14, GROUP_RGB[Math.max(0, Math.min(3, row.group()))]);
            String label = (start + i + 1) + ". " + row.name() + (row.active() ? "" : " (away)");
            // Cut to 138 pixels so long names stop before the first group button at left + 150.
            String shownName = this.font.plainSubstrByWidth(label, 138);
            // Locked rows are gray. Unlocked rows are green when active and white when away.
            int color = row.unlocked() ? (row.active() ? 0xFF7CFF7C : 0xFFFFFFFF) : 0xFF777777;
            graphics.text(this.font, shownName, left, y, color);
        }
        if (pages() > 1) {
            // Uses the same y as the arrow buttons plus 6, and cx falls midway between the "<" at
            // left + 100 and the ">" at left + 196.
            int py = echoesY + Math.max(shown, 1) * ROW + 6;
            graphics.centeredText(this.font, "Page " + (page + 1) + "/" + pages(), cx, py, 0xFFAAAAAA);
        }

        graphics.text(this.font, "Found gates (pick one for Guides to lead you to)", left, gatesY - 12, 0xFFFFD27C);
        if (data.gates().isEmpty()) {
            graphics.text(this.font, "None yet. Send a group to Seek and wait for a report.", left, gatesY + 6, 0xFFAAAAAA);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the panel is open.
        return false;
    }
}
