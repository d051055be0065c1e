package dev.torvalia.client;

import dev.torvalia.data.ClientPlayerData;
import dev.torvalia.data.ClientSkillData;
import dev.torvalia.skill.Skill;
import dev.torvalia.skill.Skills;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * The skill wheel: the player's skills laid out around a ring. It shows up after a short
 * grace period, moving the mouse changes the highlight, and releasing the wheel key picks the
 * highlighted skill, which {@link #selectedSlot} and {@link #selectedSkill} then report.
 * It's purely a client-side picker.
 */
public final class SkillWheelScreen extends Screen {

    /**
     * The horizontal ring radius is 1.35 times the vertical one, so wide boxes sit further out at
     * the sides than at the top and bottom.
     */
    private static final int BOX_W = 92, BOX_H = 20;
    /**
     * A cursor within 14px of the centre gives no clear direction, so it leaves the highlight
     * where it was.
     */
    private static final int DEAD_ZONE = 14;

    /** Persists across opens so the wheel remembers what was selected. */
    private static int selected;

    /**
     * The wheel only draws once it has been open this many milliseconds.
     */
    private static final long SHOW_AFTER_MS = 150;
    private final List<Skill> skills;
    private final long openedMs = System.currentTimeMillis();
    private int hovered;

    public SkillWheelScreen() {
        super(Component.literal("Skills"));
        this.skills = available();
        // The stored selection can point past the end if the skill list has shrunk since the last
        // open, so it is clamped first.
        this.hovered = clamp(selected, skills.size());
    }

    private static List<Skill> available() {
        return Skills.available(ClientPlayerData.classId, ClientPlayerData.elements,
                ClientPlayerData.picks, ClientPlayerData.level);
    }

    /**
     * Keeps an index within [0, size-1], and gives 0 for an empty list so callers never see a
     * negative index.
     */
    private static int clamp(int index, int size) {
        return size <= 0 ? 0 : Math.max(0, Math.min(size - 1, index));
    }

    /** The currently selected slot, clamped to live data. */
    public static int selectedSlot() {
        // The clamped value is written back, so a stale index is corrected for later reads too.
        selected = clamp(selected, available().size());
        return selected;
    }

    /** The currently selected skill, or {@code null} if the player has none. */
    public static Skill selectedSkill() {
        List<Skill> skills = available();
        return skills.isEmpty() ? null : skills.get(clamp(selected, skills.size()));
    }

    private double radius() {
        // The ring grows 7px per skill from 62 and stops at 150; for example, 4 skills give 90 and
        // 13 or more give 150.
        return Math.min(150, 62 + skills.size() * 7);
    }

    /** Angle of slot {@code i}; slot 0 sits at the top, the rest fan clockwise. */
    private double angleOf(int i) {
        // Math.max keeps an empty list from dividing by zero.
        return -Math.PI / 2 + (2 * Math.PI * i) / Math.max(1, skills.size());
    }

    private int boxX(int i) {
        return (int) (width / 2 + Math.cos(angleOf(i)) * radius() * 1.35) - BOX_W / 2;
    }

    private int boxY(int i) {
        return (int) (height / 2 + Math.sin(angleOf(i)) * radius()) - BOX_H / 2;
    }

    private void updateHover(int mouseX, int mouseY) {
        double dx = mouseX - width / 2.0;
        double dy = mouseY - height / 2.0;
        if (skills.isEmpty() || dx * dx + dy * dy < (double) DEAD_ZONE * DEAD_ZONE) {
            return; // keep the last hovered slot inside the dead zone
        }
        // Scale x back down so the angle matches the ring, which is stretched 1.35x horizontally.
        double mouseAngle = Math.atan2(dy / 1.0, dx / 1.35);
        double best = Double.MAX_VALUE;
        for (int i = 0; i < skills.size(); i++) {
            // atan2 of the sine and cosine of the difference wraps it into [-pi, pi], so slots
            // near the top are not treated as almost a full turn away.
            double diff = Math.abs(Math.atan2(Math.sin(mouseAngle - angleOf(i)),
                    Math.cos(mouseAngle - angleOf(i))));
            if (diff < best) {
                best = diff;
                hovered = i;
            }
        }
    }

    private void choose() {
        if (!skills.isEmpty()) {
            // The selection stays the same when the list is empty, so it is still there once
            // skills appear again.
            selected = hovered;
        }
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // The hover updates even during the grace period, so a quick flick before the wheel
        // appears still picks a slot.
        updateHover(mouseX, mouseY);

        // Brief grace period so a quick tap of the key never flashes the wheel.
        if (System.currentTimeMillis() - openedMs < SHOW_AFTER_MS) {
            return;
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        int cx = width / 2, cy = height / 2;

        if (skills.isEmpty()) {
            g.centeredText(font, "You have no skills yet.", cx, cy, 0xFFAAAAAA);
            return;
        }

        for (int i = 0; i < skills.size(); i++) {
            Skill s = skills.get(i);
            int x = boxX(i);
            int y = boxY(i);
            boolean hover = i == hovered;
            int cost = ClientPlayerData.skillCost(s);
            boolean affordable = ClientSkillData.mana >= cost;

            g.fill(x, y, x + BOX_W, y + BOX_H, hover ? 0xE03A4A9A : 0xC0101018);
            g.outline(x, y, BOX_W, BOX_H, hover ? 0xFFFFD866 : (i == selected ? 0xFF3DDC84 : 0xFF404058));

            int color = affordable ? 0xFFFFFFFF : 0xFF7A7A99;
            g.text(font, Component.translatable(s.nameKey()).getString(), x + 4, y + 6, color, true);
            g.text(font, "" + cost, x + BOX_W - 4 - font.width("" + cost), y + 6,
                    affordable ? 0xFF8FB8FF : 0xFF666680, true);
        }

        // The empty-list return above keeps this get from failing, and hovered was clamped to the
        // list size when the screen opened.
        Skill h = skills.get(hovered);
        g.centeredText(font, Component.translatable(h.nameKey())
                .append(" (rank " + ClientPlayerData.skillRank(h) + ")"), cx, cy - 12, 0xFFFFD866);
        g.centeredText(font, Component.translatable(h.descriptionKey()), cx, cy, 0xFFCCCCCC);
        g.centeredText(font, "Release to select. Esc cancels.", cx, cy + 14, 0xFF888894);
    }

    @Override
    public void tick() {
        super.tick();
        // Release-to-select: the wheel lives exactly as long as the key is held.
        if (!ClientHooks.wheelHeld()) {
            // The tick runs even during the grace period, so a quick tap picks the remembered or
            // flicked slot without the wheel ever showing.
            choose();
        }
    }

    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // A click sets the hover from its own position first, since the last render may not have
        // seen this cursor spot.
        updateHover((int) event.x(), (int) event.y());
        choose();
        return true;
    }

    public boolean isPauseScreen() {
        return false;
    }
}
