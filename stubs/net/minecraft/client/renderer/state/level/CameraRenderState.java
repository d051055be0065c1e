// Stand-in for Minecraft's CameraRenderState: the camera of a frame (nothing is read from it).
package net.minecraft.client.renderer.state.level;

public class CameraRenderState {}
