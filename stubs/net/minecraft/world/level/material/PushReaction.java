// Stand-in for Minecraft's PushReaction: how pistons treat a block (the mod only marks blocks immovable).
package net.minecraft.world.level.material;

public enum PushReaction {
    BLOCK
}
