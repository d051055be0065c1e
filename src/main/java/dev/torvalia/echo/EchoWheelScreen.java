package dev.torvalia.echo;

import dev.architectury.networking.NetworkManager;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Selection wheel for echos. Hovering an option highlights it; releasing the select key
 * (when it was held as the screen opened) or clicking chooses. The server names all
 * entries up front so the menu itself is static.
 */
final class EchoWheelScreen extends Screen {

    private static final int BOX_W = 118;
    private static final int BOX_H = 20;
    /**
     * Pointer within this many pixels of the centre leaves the hover unchanged, so a resting mouse
     * picks nothing.
     */
    private static final int DEAD_ZONE = 14;

    private final EchoWheelPayload data;
    private final boolean heldAtOpen;
    private int hovered = -1;

    EchoWheelScreen(EchoWheelPayload data) {
        super(Component.literal(data.title()));
        this.data = data;
        // Sampled once: only a screen opened while the key was down closes on release.
        this.heldAtOpen = EchoClient.selectHeld();
    }

    private List<String> labels() {
        return data.labels();
    }

    private double radius() {
        // Ring grows 8 px per option from 58 and caps at 150, e.g. 6 labels give 106.
        return Math.min(150, 58 + labels().size() * 8);
    }

    /** Option {@code i} sits at this angle on the ring, first one straight up. */
    private double angleOf(int i) {
        // Max(1, ...) avoids dividing by zero on an empty list.
        return -Math.PI / 2 + (2 * Math.PI) * i / Math.max(1, labels().size());
    }

    private int boxX(int i) {
        // Boxes are wide, rings tall: stretch the horizontal component so the wheel
        // reads as a circle instead of an oval.
        return (int) (this.width / 2 + Math.cos(angleOf(i)) * radius() * 1.35) - BOX_W / 2;
    }

    private int boxY(int i) {
        return (int) (this.height / 2 + Math.sin(angleOf(i)) * radius()) - BOX_H / 2;
    }

    private void updateHover(int mouseX, int mouseY) {
        double dx = mouseX - this.width / 2.0;
        double dy = mouseY - this.height / 2.0;
        if (labels().isEmpty() || dx * dx + dy * dy < DEAD_ZONE * (double) DEAD_ZONE) return;
        // Undo the 1.35 horizontal stretch so the pointer angle matches the drawn boxes.
        double mouseAngle = Math.atan2(dy, dx / 1.35);
        double best = Double.MAX_VALUE;
        for (int i = 0; i < labels().size(); i++) {
            // atan2 of sin/cos wraps the difference into -pi..pi, so options near the top seam
            // compare correctly.
            double diff = Math.abs(Math.atan2(Math.sin(mouseAngle - angleOf(i)), Math.cos(mouseAngle - angleOf(i))));
            if (diff < best) {
                best = diff;
                hovered = i;
            }
        }
    }

    private void choose() {
        // Bounds check also covers hovered still at -1 when the pointer never left the dead zone;
        // the screen closes either way.
        if (hovered >= 0 && hovered < labels().size()) {
            NetworkManager.sendToServer(new EchoWheelPickPayload(data.entityId(), hovered));
        }
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        updateHover(mouseX, mouseY);
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        int cx = this.width / 2;
        int cy = this.height / 2;

        for (int i = 0; i < labels().size(); i++) {
            int x = boxX(i);
            int y = boxY(i);
            boolean hover = i == hovered;
            g.fill(x, y, x + BOX_W, y + BOX_H, hover ? 0xE03A4A9A : 0xC0101018);
            g.outline(x, y, BOX_W, BOX_H, hover ? 0xFFFFD866 : i == data.current() ? 0xFF3DDC84 : 0xFF404058);
            g.text(this.font, this.font.plainSubstrByWidth(labels().get(i), BOX_W - 8), x + 4, y + 6, 0xFFFFFFFF, true);
        }

        g.centeredText(this.font, data.title(), cx, cy - 8, 0xFFFFD866);
        g.centeredText(this.font, data.body() ? "Bind into which group?" : "Order for this echo", cx, cy + 4, 0xFFCCCCCC);
        g.centeredText(this.font, "Release to pick. Esc cancels.", cx, cy + 16, 0xFF888894);
    }

    @Override
    public void tick() {
        super.tick();
        // Hold-to-open: letting go of the keys selects what is hovered right now.
        if (heldAtOpen && !EchoClient.selectHeld()) choose();
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Recompute hover at the click point so a click without prior movement still picks the
        // right option.
        updateHover((int) event.x(), (int) event.y());
        choose();
        return true;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
