// Stand-in for Minecraft's TeamColor: the colours a scoreboard team can take.
package net.minecraft.world.scores;

public enum TeamColor {
    GOLD,
    DARK_PURPLE
}
