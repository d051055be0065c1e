/*
 * Draws a panel in the top-right corner listing the local player's living, non-corpse echoes. It
 * reads only synced entity data, so it works purely on the client. Each row has a health bar
 * coloured by ratio and the echo's name, and selected echoes are marked. Nothing is drawn without
 * a player, a level or at least one echo.
 */
package dev.torvalia.echo;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.Entity;

final class EchoHud {

    private static final int ROW_W = 96;
    private static final int ROW_H = 12;
    private static final int MAX_ROWS = 14;

    private EchoHud() {}

    static void render(GuiGraphicsExtractor g, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;
        String me = mc.player.getUUID().toString();

        List<EchoEntity> mine = new ArrayList<>();
        // Ownership is matched by comparing the synced owner string with the local player's UUID
        // string.
        for (Entity e : mc.level.entitiesForRendering()) {
            if (e instanceof EchoEntity echo && !echo.isCorpse()
                    && me.equals(echo.ownerId()) && echo.isAlive()) {
                mine.add(echo);
            }
        }
        if (mine.isEmpty()) return;

        // Right-aligned, leaving 6 pixels between the panel and the screen edge.
        int x = g.guiWidth() - ROW_W - 6;
        int y = 6;
        g.text(mc.font, "Echoes (" + mine.size() + ")", x, y, 0xFFD9B8FF, true);
        y += 11;

        // The header counts every echo, but at most 14 rows are drawn.
        for (int i = 0; i < mine.size() && i < MAX_ROWS; i++) {
            EchoEntity e = mine.get(i);
            // Dividing by at least 1 avoids dividing by zero, and the ratio is clamped to 0 to 1.
            float ratio = Math.max(0f, Math.min(1f, e.getHealth() / Math.max(1f, e.getMaxHealth())));
            // Above half is green, above a quarter is yellow, otherwise red. Example: 6 of 20
            // gives 0.3, which is yellow.
            int color = ratio > 0.5f ? 0xFF3DDC84 : ratio > 0.25f ? 0xFFE8C547 : 0xFFFF4A3A;
            int rowY = y + i * ROW_H;
            g.fill(x, rowY, x + ROW_W, rowY + ROW_H - 1, 0x90000000);
            // Keeps the colour's RGB but sets alpha to 0x66 so the bar is translucent over the
            // dark row.
            g.fill(x, rowY, x + (int) (ROW_W * ratio), rowY + ROW_H - 1, (color & 0xFFFFFF) | 0x66000000);
            String name = e.mobName();
            // A name over 14 characters becomes its first 13 plus a period.
            if (name.length() > 14) name = name.substring(0, 13) + ".";
            if (e.isSelected()) {
                g.fill(x - 2, rowY, x, rowY + ROW_H - 1, 0xFFFFAA00);
                name = "> " + name;
            }
            g.text(mc.font, name, x + 3, rowY + 2, e.isSelected() ? 0xFFFFD27C : 0xFFFFFFFF, true);
        }
    }
}
