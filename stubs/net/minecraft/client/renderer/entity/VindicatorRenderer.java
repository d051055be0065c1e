// Stand-in for Minecraft's VindicatorRenderer: renders a vindicator (a model root and its texture; draws nothing).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.IllagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.illager.Vindicator;

public class VindicatorRenderer extends LivingEntityRenderer<Vindicator, IllagerRenderState, ModelPart> {
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/vindicator.png");

    /**
     * No layers here; Minecraft's vindicator renderer adds a held-item layer and uses an illager
     * model.
     */
    public VindicatorRenderer(EntityRendererProvider.Context context) {
        super(context, new ModelPart());
    }

    @Override
    public IllagerRenderState createRenderState() {
        return new IllagerRenderState();
    }

    @Override
    public Identifier getTextureLocation(IllagerRenderState state) {
        return TEXTURE;
    }
}
