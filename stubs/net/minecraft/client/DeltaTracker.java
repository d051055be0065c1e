// Stand-in for Minecraft's DeltaTracker: the frame timing handed to HUD renderers (they read none of it).
package net.minecraft.client;

/**
 * Has no methods, unlike Minecraft's DeltaTracker.
 */
public interface DeltaTracker {}
