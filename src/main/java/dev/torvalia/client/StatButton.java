package dev.torvalia.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.InputWithModifiers;
import net.minecraft.network.chat.Component;

/**
 * The stat screen's "+1" / "+5" buttons, drawn as bold green chips; inactive ones are grey.
 *
 * The label is drawn opaque-white over a 1px dark-green shadow.
 */
public final class StatButton extends AbstractButton {

    private static final int GREEN = 0xFF2ED158;
    private static final int GREEN_HOVER = 0xFF5CFF86;
    private static final int GREY = 0xFF3A3A44;
    private static final int OUTLINE = 0xFF0B3A19;

    private final Font font;
    private final Runnable action;

    public StatButton(int x, int y, int width, int height, Component label, Font font, Runnable action) {
        super(x, y, width, height, label);
        this.font = font;
        this.action = action;
    }

    /**
     * The action runs whenever the button is pressed, and any check on available points belongs to
     * the action itself.
     */
    public void onPress(InputWithModifiers input) {
        action.run();
    }

    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // An inactive button never shows a hover look, even while the cursor is over it.
        boolean hot = active && isHoveredOrFocused();
        int x = getX(), y = getY(), w = getWidth(), h = getHeight();

        // The grey style returns early, so none of the glow, shadow or bevel layers are drawn for
        // an inactive button.
        if (!active) {
            g.fill(x, y, x + w, y + h, GREY);
            g.outline(x, y, w, h, 0xFF22222A);
            g.centeredText(font, getMessage().getString(), x + w / 2, y + (h - 8) / 2, 0xFF777777);
            return;
        }

        // Translucent green glow around the chip, then a dark drop shadow down-right.
        g.fill(x - 2, y - 2, x + w + 2, y + h + 2, hot ? 0x6657FF7F : 0x3357FF7F);
        g.fill(x + 1, y + 2, x + w + 1, y + h + 2, 0xAA000000);
        g.fill(x, y, x + w, y + h, hot ? GREEN_HOVER : GREEN);
        // Lit top edge and dark-green bottom edge give the chip a bevel.
        g.fill(x, y, x + w, y + 2, hot ? 0xFFC8FFD6 : 0xFF8DFFA8);
        g.fill(x, y + h - 2, x + w, y + h, hot ? 0xFF1F9B3F : 0xFF14772E);
        g.outline(x, y, w, h, OUTLINE);

        // Dark-green shadow, then the white glyphs on top.
        g.centeredText(font, getMessage().getString(), x + w / 2 + 1, y + (h - 8) / 2 + 1, OUTLINE);
        g.centeredText(font, getMessage().getString(), x + w / 2, y + (h - 8) / 2, 0xFFFFFFFF);
    }

    protected void updateWidgetNarration(NarrationElementOutput output) {
        defaultButtonNarrationText(output);
    }
}
