// Stand-in for Minecraft's Gui: holds the open screen (null when none).
package net.minecraft.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private Screen screen;

    public Screen screen() {
        return screen;
    }

    /** Host-facing: set by Minecraft#setScreen. */
    public void setScreen(Screen screen) {
        this.screen = screen;
    }
}
