/*
 * Draws the mod's HUD each frame while a player exists. The status panel comes first, with level,
 * xp, mana, stamina, stat points and the selected skill, then the rage or avatar bar, the target's
 * posture bar, the parry indicator, and finally CombatClient's HUD, so later parts draw over
 * earlier ones. Each part reads static client data holders and returns early when its data is
 * absent.
 */
package dev.torvalia.client;

import dev.torvalia.data.ClientCombatData;
import dev.torvalia.data.ClientFormData;
import dev.torvalia.data.ClientPlayerData;
import dev.torvalia.data.ClientSkillData;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.skill.Skill;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

public final class TorvaliaHud {
    /**
     * The posture bar disappears 4000 ms after the last target update.
     */
    private static final long TARGET_SHOW_MS = 4000L;

    private TorvaliaHud() {}

    public static void render(GuiGraphicsExtractor g, DeltaTracker tracker) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        drawStatus(g, mc);
        drawBar(g, mc);
        drawTargetPosture(g, mc);
        drawParry(g, mc);
        CombatClient.renderHud(g, mc);
    }

    private static void drawBar(GuiGraphicsExtractor g, Minecraft mc) {
        ClientFormData.Bar bar = ClientFormData.bar(mc.player.getUUID());
        if (bar == null) return;
        // Only the name "avatar" selects the orange fill and the AVATAR label; any other name
        // shows RAGE in red.
        boolean avatar = "avatar".equals(bar.name());
        int x = 6, y = 80, w = 112;
        g.fill(x, y, x + w, y + 6, 0xFF1C1C26);
        // The fill is 112 times the fraction, unclamped: a fraction of 0.5 fills 56 pixels.
        g.fill(x, y, x + (int) (w * bar.fraction()), y + 6,
                avatar ? 0xFFFF9A2E : 0xFFD23A22);
        g.outline(x, y, w, 6, 0xFF0B0B10);
        g.text(mc.font, avatar ? "AVATAR" : "RAGE",
                x + w + 6, y - 1, 0xFFFF8A70, true);
    }

    private static void drawStatus(GuiGraphicsExtractor g, Minecraft mc) {
        int x = 6, y = 6, w = 112;
        g.fill(x - 3, y - 3, x + w + 3, y + 47, 0x90000000);
        g.outline(x - 3, y - 3, w + 6, 50, 0x885A6BFF);

        TorvaliaClass c = TorvaliaClass.byId(ClientPlayerData.classId);
        // An unknown class id leaves the suffix empty, so only the level is shown.
        String cls = c == null ? "" : "  "
                + Component.translatable(c.nameKey()).getString();
        g.text(mc.font, "Lv " + ClientPlayerData.level + cls,
                x, y, 0xFFFFD866, true);

        // Level experience
        int barY = y + 12;
        g.fill(x, barY, x + w, barY + 6, 0xFF1C1C26);
        // A non-positive xpToNext shows an empty bar instead of dividing by zero; multiplying
        // first keeps integer precision, so 30 of 120 gives 112 * 30 / 120 = 28.
        int filled = ClientPlayerData.xpToNext <= 0 ? 0
                : w * ClientPlayerData.xp / ClientPlayerData.xpToNext;
        // Math.min keeps the bar inside its frame when xp exceeds xpToNext.
        g.fill(x, barY, x + Math.min(w, filled), barY + 6, 0xFF3DDC84);
        g.outline(x, barY, w, 6, 0xFF0B0B10);

        // Mana
        int manaY = barY + 9;
        g.fill(x, manaY, x + w, manaY + 6, 0xFF1C1C26);
        // The divisor is at least 1, so a maxMana of zero cannot throw; 50 of 200 mana fills 28
        // pixels.
        int manaFilled = w * ClientSkillData.mana
                / Math.max(1, ClientSkillData.maxMana);
        g.fill(x, manaY, x + Math.min(w, manaFilled), manaY + 6, 0xFF3D8BFF);
        g.outline(x, manaY, w, 6, 0xFF0B0B10);
        g.text(mc.font, ClientSkillData.mana + " / " + ClientSkillData.maxMana
                        + " MP",
                x + w + 6, manaY - 1, 0xFF8FB8FF, true);

        // Combat stamina shares the HUD with mana.
        CombatClient.drawStamina(g, x, manaY + 8, w);

        if (ClientPlayerData.statPoints > 0) {
            g.text(mc.font, ClientPlayerData.statPoints + " points to spend",
                    x, manaY + 15, 0xFF7CFF9A, true);
        }

        // The skill row starts 55 pixels below the status panel's top, just under its 50 pixel
        // background.
        drawSkills(g, mc, x, y + 55, w);
    }

    private static void drawSkills(GuiGraphicsExtractor g, Minecraft mc,
                                   int x, int y, int w) {
        Skill s = SkillWheelScreen.selectedSkill();
        if (s == null) return;
        // Affordability compares the current mana with the cost; an affordable skill gets a green
        // stripe at the left edge and brighter text.
        int cost = ClientPlayerData.skillCost(s);
        boolean affordable = ClientSkillData.mana >= cost;
        g.fill(x - 3, y - 2, x + w + 3, y + 11, 0x90000000);
        if (affordable) g.fill(x - 3, y - 2, x - 1, y + 11, 0xFF3DDC84);
        // The key label shows whatever key is currently bound to the wheel mapping.
        String key = ClientHooks.WHEEL.getTranslatedKeyMessage().getString();
        g.text(mc.font, "[" + key + "] " + Component.translatable(s.nameKey()).getString(),
                x + 3, y, affordable ? 0xFFFFFFFF : 0xFF7A7A99, true);
        g.text(mc.font, cost + "mp", x + w - 22, y,
                affordable ? 0xFF8FB8FF : 0xFF666680, true);
        g.text(mc.font, "Tap to cast, hold to choose",
                x, y + 14, 0xFF888894, true);
    }

    private static void drawTargetPosture(GuiGraphicsExtractor g, Minecraft mc) {
        long age = System.currentTimeMillis() - ClientCombatData.targetUpdatedMs;
        // A negative targetId means there is no target; the age comes from the wall clock.
        if (ClientCombatData.targetId < 0 || age > TARGET_SHOW_MS
                || mc.level == null) return;
        Entity target = mc.level.getEntity(ClientCombatData.targetId);
        if (target == null || !target.isAlive()) return;

        int cx = g.guiWidth() / 2;
        int w = 120;
        int x = cx - w / 2;
        int y = 22;
        g.centeredText(mc.font, target.getDisplayName().getString(), cx, y - 11, 0xFFFFFFFF);
        g.fill(x - 1, y - 1, x + w + 1, y + 7, 0xCC000000);

        // This is float division capped at 1, so a postureMax of zero does not throw; 60 of 100
        // gives 0.6.
        float ratio = Math.min(1f, (float) ClientCombatData.posture
                / ClientCombatData.postureMax);
        int color;
        if (ClientCombatData.staggered) {
            // While staggered, the bar is forced full and flips between red and white every 120
            // ms.
            color = System.currentTimeMillis() / 120 % 2 == 0 ? 0xFFFF3B3B : 0xFFFFFFFF;
            ratio = 1f;
        } else {
            // Below 0.5 is yellow, below 0.8 is orange, and anything higher is red; 0.6 shows
            // orange.
            color = ratio < 0.5f ? 0xFFE8C547 : ratio < 0.8f ? 0xFFFF9A2E : 0xFFFF4A3A;
        }
        g.fill(x, y, x + w, y + 6, 0xFF2A2A33);
        g.fill(x, y, x + (int) (w * ratio), y + 6, color);
        if (ClientCombatData.staggered) {
            g.centeredText(mc.font, "STAGGERED", cx, y + 9, 0xFFFF6B6B);
        }
    }

    private static void drawParry(GuiGraphicsExtractor g, Minecraft mc) {
        long since = System.currentTimeMillis() - ClientCombatData.parryStartMs;
        // A start time of 0 means no parry yet, and the indicator hides once the cooldown has
        // elapsed.
        if (ClientCombatData.parryStartMs == 0 || since >= ClientCombatData.parryCooldownMs) return;
        int cx = g.guiWidth() / 2, cy = g.guiHeight() / 2;
        int w = 30, x = cx - w / 2, y = cy + 14;
        // During the window a full gold bar shows; after it, a gray bar grows with the elapsed
        // share of the cooldown, so 600 of 1000 ms fills 18 of 30 pixels.
        boolean inWindow = since <= ClientCombatData.parryWindowMs;
        g.fill(x - 1, y - 1, x + w + 1, y + 4, 0xAA000000);
        if (inWindow) {
            g.fill(x, y, x + w, y + 3, 0xFFFFC53D);
        } else {
            float p = (float) since / ClientCombatData.parryCooldownMs;
            g.fill(x, y, x + (int) (w * p), y + 3, 0xFF8A8A96);
        }
    }
}
