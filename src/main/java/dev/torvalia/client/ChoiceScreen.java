/*
 * Lays out a centred column of fixed-size buttons from the screen's current size each time init
 * runs, and binds each button to its own option. A click hands that option to the send callback
 * and then closes the screen, so each opening delivers at most one choice through these buttons.
 */
package dev.torvalia.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * A one-time choice (the awakening's class, a mage's element): one button per option, its
 * description as the tooltip; the choice is sent to the server.
 */
public final class ChoiceScreen<T> extends Screen {

    private static final int BUTTON_WIDTH = 180;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 6;

    private final List<T> options;
    private final Function<T, String> nameKey;
    private final Function<T, String> descriptionKey;
    private final Consumer<T> send;

    public ChoiceScreen(String titleKey, List<T> options, Function<T, String> nameKey,
                        Function<T, String> descriptionKey, Consumer<T> send) {
        super(Component.translatable(titleKey));
        this.options = options;
        this.nameKey = nameKey;
        this.descriptionKey = descriptionKey;
        this.send = send;
    }

    @Override
    protected void init() {
        // Column height is every button plus the gaps between them: three options give 3 * 20 + 2
        // * 6 = 72.
        int total = options.size() * BUTTON_HEIGHT + (options.size() - 1) * GAP;
        // Ten pixels below true centre: a height of 240 with 72 gives (240 - 72) / 2 + 10 = 94.
        int top = (this.height - total) / 2 + 10;
        int left = (this.width - BUTTON_WIDTH) / 2;
        for (int i = 0; i < options.size(); i++) {
            // Each lambda captures its own option, so every button sends the option it shows.
            final T option = options.get(i);
            addRenderableWidget(Button.builder(Component.translatable(nameKey.apply(option)), b -> choose(option))
                    .bounds(left, top + i * (BUTTON_HEIGHT + GAP), BUTTON_WIDTH, BUTTON_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable(descriptionKey.apply(option))))
                    .build());
        }
    }

    private void choose(T option) {
        send.accept(option);
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 24, 0xFFFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running behind this screen.
        return false;
    }
}
