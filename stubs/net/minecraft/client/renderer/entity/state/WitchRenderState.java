// Stand-in for Minecraft's WitchRenderState: the render state of a witch (nothing beyond its parent's).
package net.minecraft.client.renderer.entity.state;

public class WitchRenderState extends LivingEntityRenderState {}
