// Stand-in for Minecraft's ZombieRenderState: the render state of a zombie (nothing beyond its parent's).
package net.minecraft.client.renderer.entity.state;

public class ZombieRenderState extends ArmedEntityRenderState {}
