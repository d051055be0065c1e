/*
 * Draws a character sheet from the static fields of ClientPlayerData: class and elements, level,
 * an XP bar, unspent points, and one row per Stat value with its current number. init sets the
 * panel origin and builds a +1 and a +5 button for each stat, kept in arrays indexed like
 * Stat.values() so that each frame of rendering can switch them on or off from the current point
 * count. A button press only sends a SpendStatPayload to the server; the numbers shown change when
 * ClientPlayerData does.
 */
package dev.torvalia.client;

import dev.architectury.networking.NetworkManager;
import dev.torvalia.data.ClientPlayerData;
import dev.torvalia.data.Element;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.data.Stat;
import dev.torvalia.network.SpendStatPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Character sheet + stat allocation: class, level and XP bar up top, the stats
 * below, each with a +1 / +5 button.
 */
public final class StatusScreen extends Screen {

    private static final int PANEL_W = 230;
    private static final int PANEL_H = 206;
    private static final int ROW_H = 24;

    /**
     * Filled by init and read by extractRenderState at the same index as Stat.values(), so both
     * loops must walk the stats in that order.
     */
    private final StatButton[] plusOne = new StatButton[Stat.values().length];
    private final StatButton[] plusFive = new StatButton[Stat.values().length];

    private int left;
    private int top;

    public StatusScreen() {
        super(Component.translatable("screen.torvalia.status.title"));
    }

    protected void init() {
        // Recomputed on every init, so the panel, rows and buttons stay centered on the current
        // screen size.
        this.left = (this.width - PANEL_W) / 2;
        this.top = (this.height - PANEL_H) / 2;

        Stat[] stats = Stat.values();
        for (int i = 0; i < stats.length; i++) {
            final Stat s = stats[i];
            int y = rowY(i);
            // The +1 button spans PANEL_W - 84 to PANEL_W - 48 and the +5 button PANEL_W - 44 to
            // PANEL_W - 8, leaving a 4 pixel gap; y - 5 sets the 20 pixel button around the row's
            // text line.
            plusOne[i] = addRenderableWidget(new StatButton(left + PANEL_W - 84, y - 5, 36, 20,
                    Component.literal("+1"), this.font, () -> spend(s, 1)));
            plusOne[i].setTooltip(Tooltip.create(Component.translatable("stat.torvalia." + s.id() + ".desc")));
            plusFive[i] = addRenderableWidget(new StatButton(left + PANEL_W - 44, y - 5, 36, 20,
                    Component.literal("+5"), this.font, () -> spend(s, 5)));
        }
    }

    private int rowY(int index) {
        // Rows start 78 pixels below the panel top, 24 apart: row 0 at top + 78, row 2 at top +
        // 126.
        return top + 78 + index * ROW_H;
    }

    private void spend(Stat stat, int points) {
        // Points are checked locally before sending; nothing is subtracted here.
        if (ClientPlayerData.statPoints >= points) {
            NetworkManager.sendToServer(new SpendStatPayload(stat.id(), points));
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(left, top, left + PANEL_W, top + PANEL_H, 0xF0101018);
        g.outline(left, top, PANEL_W, PANEL_H, 0xFF5A6BFF);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        g.centeredText(this.font, this.title, this.width / 2, top + 8, 0xFFFFFFFF);

        String className = ClientPlayerData.classId.isEmpty()
                ? Component.translatable("screen.torvalia.status.no_class").getString()
                : Component.translatable(classKey()).getString();
        // Class name, followed by the player's elements in parentheses.
        StringBuilder classLine = new StringBuilder(
                Component.translatable("screen.torvalia.status.class", className).getString());
        // Element ids that Element.byId does not resolve add no name to the list.
        if (!ClientPlayerData.elements.isEmpty()) {
            classLine.append(" (");
            for (int i = 0; i < ClientPlayerData.elements.size(); i++) {
                Element el = Element.byId(ClientPlayerData.elements.get(i));
                if (el != null) {
                    classLine.append(i > 0 ? ", " : "")
                            .append(Component.translatable(el.nameKey()).getString());
                }
            }
            classLine.append(")");
        }
        g.text(this.font, classLine.toString(), left + 10, top + 24, 0xFFDDDDDD);

        g.text(this.font, Component.translatable("screen.torvalia.status.level", ClientPlayerData.level).getString(),
                left + 10, top + 36, 0xFFFFD866);

        // XP bar.
        int barX = left + 10;
        int barY = top + 50;
        int barW = PANEL_W - 20;
        g.fill(barX, barY, barX + barW, barY + 8, 0xFF303040);
        // Multiplying before dividing keeps integer precision: barW 210, xp 50, xpToNext 200 give
        // 210 * 50 / 200 = 52 pixels. A non-positive xpToNext draws an empty bar instead of
        // dividing by zero, and the Math.min below caps the fill at barW when xp passes xpToNext.
        int filled = ClientPlayerData.xpToNext <= 0 ? 0 : (barW * ClientPlayerData.xp) / ClientPlayerData.xpToNext;
        g.fill(barX, barY, barX + Math.min(barW, filled), barY + 8, 0xFF58C878);
        g.centeredText(this.font, ClientPlayerData.xp + " / " + ClientPlayerData.xpToNext + " XP",
                width / 2, barY + 10, 0xFFFFFFFF);

        int points = ClientPlayerData.statPoints;
        g.text(this.font, Component.translatable("screen.torvalia.status.points", points).getString(),
                left + 10, top + 68, points > 0 ? 0xFFFFD866 : 0xFF888888);

        Stat[] stats = Stat.values();
        for (int i = 0; i < stats.length; i++) {
            Stat s = stats[i];
            int y = rowY(i);
            g.text(this.font, Component.translatable("stat.torvalia." + s.id()).getString(), left + 10, y, 0xFFFFFFFF);
            // ClientPlayerData.STATS is read with the same index as Stat.values().
            g.text(this.font, String.valueOf(ClientPlayerData.STATS[i]), left + 110, y, 0xFF8FD0FF);
            // Reset every frame from the current points, so with 3 points the +1 buttons are
            // active and the +5 buttons are not.
            plusOne[i].active = points >= 1;
            plusFive[i].active = points >= 5;
        }

        g.centeredText(this.font, Component.translatable("screen.torvalia.status.hint").getString(),
                width / 2, top + PANEL_H - 12, 0xFF777777);
    }

    private static String classKey() {
        // An id that matches no class falls back to the no-class label; an empty id is handled
        // before this is called.
        TorvaliaClass clazz = TorvaliaClass.byId(ClientPlayerData.classId);
        return clazz == null ? "screen.torvalia.status.no_class" : clazz.nameKey();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // The status key toggles the screen, so pressing it again closes it.
        if (ClientHooks.OPEN_STATUS.matches(event)) {
            // Returning true consumes the key so super.keyPressed does not handle it as well.
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    public boolean isPauseScreen() {
        return false;
    }
}
