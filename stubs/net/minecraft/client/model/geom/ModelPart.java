// Stand-in for Minecraft's ModelPart: one bone of a model; every bone sits at the model's origin, unturned.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;

public class ModelPart {
    /** Moves the pose to this bone's pivot and turns it like the bone: at the origin, unturned, nothing to do. */
    public void translateAndRotate(PoseStack poseStack) {}
}
