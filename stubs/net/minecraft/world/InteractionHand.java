// Stand-in for Minecraft's InteractionHand: which hand a use or swing comes from.
package net.minecraft.world;

public enum InteractionHand { MAIN_HAND, OFF_HAND }
