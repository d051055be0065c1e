// Stand-in for Minecraft's Abilities: whether the player flies and builds without using up items.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
    public boolean instabuild;
}
