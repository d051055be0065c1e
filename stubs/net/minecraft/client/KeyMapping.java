// Stand-in for Minecraft's KeyMapping: a named key binding whose state the host drives (held ticks, queued clicks).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    /** Every mapping made, by name, so the host can hold any of them. */
    private static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    /** The group a mapping is listed under in the controls screen. */
    public record Category(Identifier id) {}

    private final InputConstants.Key key;
    private int heldTicks;
    private boolean pressedNow;
    private int clicks;

    /**
     * The category is ignored here, unlike Minecraft, which stores it.
     */
    public KeyMapping(String name, int keyCode, Category category) {
        this.key = new InputConstants.Key(InputConstants.Type.KEYSYM, keyCode);
        ALL.put(name, this);
    }

    public boolean isDown() {
        return heldTicks > 0;
    }

    /** Takes one queued press; false when none is left. */
    public boolean consumeClick() {
        if (clicks == 0) return false;
        clicks--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return event.key() == key.getValue();
    }

    public String saveString() {
        return key.getName();
    }

    /** The bound key's label: the character for printable keys, else the key's name. */
    public Component getTranslatedKeyMessage() {
        // Minecraft returns the key's display name for every key instead.
        int code = key.getValue();
        return Component.literal(code > 32 && code < 127 ? String.valueOf((char) code) : key.getName());
    }

    /** Host-facing: holds the mapping of that name for the next {@code ticks} client ticks; false if unknown. */
    public static boolean hostHold(String name, int ticks) {
        KeyMapping mapping = ALL.get(name);
        if (mapping == null) return false;
        if (mapping.heldTicks == 0) mapping.pressedNow = true;
        mapping.heldTicks = Math.max(mapping.heldTicks, Math.max(1, ticks));
        return true;
    }

    /**
     * Start of a client tick: new presses go to the open screen as key events, or are queued as
     * clicks when no screen is open. Gives the key codes held down this tick.
     */
    static Set<Integer> startTick(Minecraft mc) {
        Set<Integer> down = new HashSet<>();
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.pressedNow) {
                mapping.pressedNow = false;
                if (mc.gui.screen() != null) {
                    mc.gui.screen().keyPressed(new KeyEvent(mapping.key.getValue(), 0, 0));
                } else {
                    mapping.clicks++;
                }
            }
            if (mapping.heldTicks > 0) down.add(mapping.key.getValue());
        }
        return down;
    }

    /** End of a client tick: one tick less for every held mapping. */
    static void endTick() {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.heldTicks > 0) mapping.heldTicks--;
        }
    }
}
