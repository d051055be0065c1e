/*
 * Shows the bind popup on the client from an EchoBindMenuPayload: a title, a hint line, four group
 * buttons and a button to leave. Each group button shows the group's current order and member
 * count. Clicking it sends an EchoBindPayload with the corpse id and that group's index, then
 * closes the screen. The group buttons are disabled when the payload reports no free slots, and
 * the hint line then turns into a red warning.
 */
package dev.torvalia.echo;

import dev.architectury.networking.NetworkManager;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/** Bind popup: choose which group the new Echo joins. */
final class EchoBindScreen extends Screen {
    /**
     * ORDERS and HINTS are indexed by a group's mode, and COLORS by the group index 0..3.
     */
    private static final String[] ORDERS = {"Guard", "Attack", "Seek", "Guide"};
    private static final String[] HINTS = {
        "Stays close and only fights what has just hurt you or it. Never wanders far.",
        "Hunts the nearest enemies around it and what you fight.",
        "Scouts for a gate with a wide sweep and reports it to you.",
        "Waits beside you; once a gate is found, right-click it and it leads you there."
    };
    private static final ChatFormatting[] COLORS = {
        ChatFormatting.GOLD, ChatFormatting.AQUA, ChatFormatting.GREEN, ChatFormatting.LIGHT_PURPLE
    };

    private final EchoBindMenuPayload data;

    EchoBindScreen(EchoBindMenuPayload data) {
        super(Component.literal("Bind " + data.name()));
        this.data = data;
    }

    @Override
    protected void init() {
        // The 260-wide block is centred horizontally. Buttons are spaced 24 apart, so the fourth
        // starts at top + 72 and the leave button at top + 102.
        int left = width / 2 - 130;
        int top = height / 2 - 52;
        for (int g = 0; g < 4; g++) {
            final int group = g;
            // A missing list item falls back to mode 0 and count 0, so a short payload still
            // builds all four buttons.
            int mode = g < data.modes().size() ? data.modes().get(g) : 0;
            int count = g < data.counts().size() ? data.counts().get(g) : 0;
            // The mode is clamped into 0..3 before indexing, so a mode of 7 shows Guide and a
            // negative mode shows Guard.
            Button b = Button.builder(
                            Component.literal(
                                    "Group " + (g + 1) + ": " + ORDERS[Math.max(0, Math.min(3, mode))]
                                            + " (" + count + ")")
                                    .withStyle(COLORS[g]),
                            btn -> {
                                NetworkManager.sendToServer(new EchoBindPayload(data.entityId(), group));
                                onClose();
                            })
                    .bounds(left, top + g * 24, 260, 20)
                    .tooltip(Tooltip.create(Component.literal(HINTS[Math.max(0, Math.min(3, mode))])))
                    .build();
            b.active = data.free() > 0;
            addRenderableWidget(b);
        }
        addRenderableWidget(
                Button.builder(Component.literal("Leave it"), b -> onClose())
                        .bounds(left, top + 96 + 6, 260, 20)
                        .build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        // This must match the top used in init so that the title (34 above) and the hint (18
        // above) sit over the first button.
        int top = height / 2 - 52;
        guiGraphics.centeredText(font,
                Component.literal("Bind " + data.name() + " as an Echo?").withStyle(ChatFormatting.BOLD),
                width / 2, top - 34, 0xFFFFFFFF);
        if (data.free() > 0) {
            guiGraphics.centeredText(font,
                    "Pick its group. The group's order decides what it does. Free slots: " + data.free(),
                    width / 2, top - 18, 0xFFAAAAAA);
        } else {
            guiGraphics.centeredText(font,
                    Component.literal("No free echo slot. Use an Echo Shard or release an echo.")
                            .withStyle(ChatFormatting.RED),
                    width / 2, top - 18, 0xFFFFFFFF);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps the game running while the popup is open.
        return false;
    }
}
