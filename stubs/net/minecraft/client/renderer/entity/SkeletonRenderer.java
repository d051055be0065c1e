// Stand-in for Minecraft's SkeletonRenderer: renders a skeleton (a model root and its texture; draws nothing).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.SkeletonRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.skeleton.Skeleton;

public class SkeletonRenderer extends LivingEntityRenderer<Skeleton, SkeletonRenderState, ModelPart> {
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/skeleton.png");

    /**
     * No layers here; Minecraft's skeleton renderer adds armour, held-item and head layers to a
     * skeleton model.
     */
    public SkeletonRenderer(EntityRendererProvider.Context context) {
        super(context, new ModelPart());
    }

    @Override
    public SkeletonRenderState createRenderState() {
        return new SkeletonRenderState();
    }

    @Override
    public Identifier getTextureLocation(SkeletonRenderState state) {
        return TEXTURE;
    }
}
