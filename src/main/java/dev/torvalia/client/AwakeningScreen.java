package dev.torvalia.client;

import dev.architectury.networking.NetworkManager;
import dev.torvalia.data.TorvaliaClass;
import dev.torvalia.network.ChooseClassPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The awakening: one button per class, its description as the tooltip; the choice is sent to
 * the server.
 */
public final class AwakeningScreen extends Screen {

    private static final int BUTTON_WIDTH = 180;
    private static final int BUTTON_HEIGHT = 20;
    private static final int GAP = 6;

    public AwakeningScreen() {
        super(Component.translatable("screen.torvalia.awakening.title"));
    }

    @Override
    protected void init() {
        TorvaliaClass[] classes = TorvaliaClass.values();
        int total = classes.length * BUTTON_HEIGHT + (classes.length - 1) * GAP;
        int top = (this.height - total) / 2 + 10;
        int left = (this.width - BUTTON_WIDTH) / 2;
        for (int i = 0; i < classes.length; i++) {
            final TorvaliaClass c = classes[i];
            addRenderableWidget(Button.builder(Component.translatable(c.nameKey()), b -> choose(c))
                    .bounds(left, top + i * (BUTTON_HEIGHT + GAP), BUTTON_WIDTH, BUTTON_HEIGHT)
                    .tooltip(Tooltip.create(Component.translatable(c.descriptionKey())))
                    .build());
        }
    }

    private void choose(TorvaliaClass c) {
        NetworkManager.sendToServer(new ChooseClassPayload(c.id()));
        onClose();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 24, 0xFFFFFFFF);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
