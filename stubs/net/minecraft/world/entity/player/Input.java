// Stand-in for Minecraft's player Input: the movement keys a client last reported.
package net.minecraft.world.entity.player;

public record Input(boolean forward, boolean backward, boolean jump, boolean shift) {
    public static final Input EMPTY = new Input(false, false, false, false);
}
