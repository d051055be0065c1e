// Stand-in for Minecraft's RavagerRenderState: the render state of a ravager (nothing beyond its parent's).
package net.minecraft.client.renderer.entity.state;

public class RavagerRenderState extends LivingEntityRenderState {}
