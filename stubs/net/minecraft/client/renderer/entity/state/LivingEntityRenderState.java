// Stand-in for Minecraft's LivingEntityRenderState: body and head angles, walk cycle, hurt and death state.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.Pose;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float scale = 1f;
    public float deathTime;
    public boolean hasRedOverlay;
    public boolean isUpsideDown;
    public Pose pose = Pose.STANDING;

    public boolean hasPose(Pose pose) {
        return this.pose == pose;
    }
}
