// Stand-in for Minecraft's IllagerRenderState: the render state of an illager (nothing beyond its parent's).
package net.minecraft.client.renderer.entity.state;

public class IllagerRenderState extends ArmedEntityRenderState {}
