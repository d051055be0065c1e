// Stand-in for Minecraft's EvokerRenderer: renders an evoker (a model root and its texture; draws nothing).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EvokerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.illager.Evoker;

public class EvokerRenderer<T extends Evoker> extends LivingEntityRenderer<T, EvokerRenderState, ModelPart> {
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/evoker.png");

    /**
     * No layers here; Minecraft's evoker renderer adds a held-item layer and uses an illager
     * model.
     */
    public EvokerRenderer(EntityRendererProvider.Context context) {
        super(context, new ModelPart());
    }

    @Override
    public EvokerRenderState createRenderState() {
        return new EvokerRenderState();
    }

    @Override
    public Identifier getTextureLocation(EvokerRenderState state) {
        return TEXTURE;
    }
}
