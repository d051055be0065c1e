// Stand-in for Minecraft's SkeletonRenderState: the render state of a skeleton (nothing beyond its parent's).
package net.minecraft.client.renderer.entity.state;

public class SkeletonRenderState extends ArmedEntityRenderState {}
