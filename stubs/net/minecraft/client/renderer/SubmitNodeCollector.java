// Stand-in for Minecraft's SubmitNodeCollector: where render code submits what to draw; every submit does nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.entity.state.EntityRenderState;

public interface SubmitNodeCollector {
    default void submitLeash(PoseStack poseStack, EntityRenderState.LeashState leash) {}
}
