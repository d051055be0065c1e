// Stand-in for Minecraft's EvokerRenderState: the render state of an evoker (nothing beyond its parent's).
package net.minecraft.client.renderer.entity.state;

public class EvokerRenderState extends IllagerRenderState {}
