// Stand-in for Minecraft's Pose: standing or crouching.
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING
}
