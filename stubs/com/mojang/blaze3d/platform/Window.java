// Stand-in for Minecraft's Window: no real window, only the keyboard keys the host holds down.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class Window {
    private final Set<Integer> keysDown = new HashSet<>();

    /** Host-facing: the key codes held down this tick. */
    public void setKeysDown(Set<Integer> keys) {
        keysDown.clear();
        keysDown.addAll(keys);
    }

    boolean isKeyDown(int key) {
        return keysDown.contains(key);
    }
}
