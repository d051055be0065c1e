// Stand-in for Minecraft's ArmedEntityRenderState: a living state with the arm swing.
package net.minecraft.client.renderer.entity.state;

public class ArmedEntityRenderState extends LivingEntityRenderState {
    public float attackTime;
}
