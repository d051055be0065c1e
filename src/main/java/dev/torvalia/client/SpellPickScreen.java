/*
 * Turns the given skill ids into a list of offered skills, shows one centered button per skill
 * with the skill's element and name as its label and its description as a tooltip, and sends the
 * clicked skill's id to the server before closing. The title and a subtitle with the first offered
 * skill's minimum level are drawn above the buttons.
 */
package dev.torvalia.client;

import dev.architectury.networking.NetworkManager;
import dev.torvalia.network.ChooseSpellPayload;
import dev.torvalia.skill.Skill;
import dev.torvalia.skill.Skills;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lets the player pick one spell from the offered skills, one button per skill;
 * the choice is sent to the server.
 */
public final class SpellPickScreen extends Screen {

    private static final int BUTTON_WIDTH = 180;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 6;

    private final List<Skill> options = new ArrayList<>();

    public SpellPickScreen(List<String> ids) {
        super(Component.translatable("screen.torvalia.spellpick.title"));
        // Ids that Skills.byId does not resolve are dropped, so options can be shorter than ids
        // but keeps their order.
        for (String id : ids) {
            Skill s = Skills.byId(id);
            if (s != null) {
                options.add(s);
            }
        }
    }

    protected void init() {
        // Height of the button stack: three options give 3 * 20 + 2 * 6 = 72, and top is then
        // centered on that height plus 10 pixels downward; with no options no buttons are added.
        int total = options.size() * BUTTON_HEIGHT + Math.max(0, options.size() - 1) * GAP;
        int top = (this.height - total) / 2 + 10;
        int left = (this.width - BUTTON_WIDTH) / 2;
        for (int i = 0; i < options.size(); i++) {
            final Skill s = options.get(i);
            Component label = Component.translatable(s.element().nameKey())
                    .append(": ").append(Component.translatable(s.nameKey()));
            addRenderableWidget(Button.builder(label, b -> choose(s))
                    .bounds(left, top + i * (BUTTON_HEIGHT + GAP), BUTTON_WIDTH, BUTTON_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable(s.descriptionKey())))
                    .build());
        }
    }

    private void choose(Skill s) {
        // Only the skill id goes to the server, and the screen closes right after sending.
        NetworkManager.sendToServer(new ChooseSpellPayload(s.id()));
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 24, 0xFFFFFFFF);
        if (!options.isEmpty()) {
            // The level shown comes from the first option alone; with no options the subtitle is
            // skipped.
            graphics.centeredText(this.font, Component.translatable(
                    "screen.torvalia.spellpick.subtitle", options.get(0).minLevel()).getString(),
                    this.width / 2, 40, 0xFFAAAAAA);
        }
    }

    public boolean isPauseScreen() {
        return false;
    }
}
