// Stand-in for Minecraft's Screen: title, fixed size, widgets from init(), input hooks, and its last frame's texts.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractButton> widgets = new ArrayList<>();
    private List<String> lastTexts = List.of();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /** Opens the screen at the given size: widgets are built again through {@link #init()}. */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        rebuildWidgets();
    }

    protected void init() {}

    protected void rebuildWidgets() {
        widgets.clear();
        init();
    }

    protected <T extends AbstractButton> T addRenderableWidget(T widget) {
        widgets.add(widget);
        return widget;
    }

    /** Host-facing: the widgets in the order they were added. */
    public List<AbstractButton> widgets() {
        return Collections.unmodifiableList(widgets);
    }

    /** Host-facing: the texts drawn in the last frame. */
    public List<String> lastTexts() {
        return lastTexts;
    }

    /** Host-facing: one frame into the given graphics, whose texts are kept. */
    public final void renderFrame(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractRenderState(graphics, mouseX, mouseY, partialTick);
        lastTexts = List.copyOf(graphics.texts());
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractBackground(graphics, mouseX, mouseY, partialTick);
        for (AbstractButton widget : widgets) {
            widget.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {}

    public void tick() {}

    /** A key the screen does not handle itself: nothing happens. */
    public boolean keyPressed(KeyEvent event) {
        // Always false here, unlike Minecraft's Screen, which closes itself on Escape.
        return false;
    }

    /** Presses the active widget under the pointer. */
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (AbstractButton widget : widgets) {
            if (widget.active && widget.isMouseOver(event.x(), event.y())) {
                widget.onPress(event);
                return true;
            }
        }
        return false;
    }

    /** Closes this screen; a screen opened in its place meanwhile stays open. */
    public void onClose() {
        // Minecraft's Screen clears the open screen without this check.
        if (minecraft.gui.screen() == this) minecraft.setScreen(null);
    }

    public boolean isPauseScreen() {
        return true;
    }
}
