// Stand-in for Minecraft's RavagerRenderer: renders a ravager (a model root and its texture; draws nothing).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.RavagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Ravager;

public class RavagerRenderer extends LivingEntityRenderer<Ravager, RavagerRenderState, ModelPart> {
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/ravager.png");

    /**
     * Uses a bare ModelPart where Minecraft's ravager renderer uses its own ravager model.
     */
    public RavagerRenderer(EntityRendererProvider.Context context) {
        super(context, new ModelPart());
    }

    @Override
    public RavagerRenderState createRenderState() {
        return new RavagerRenderState();
    }

    @Override
    public Identifier getTextureLocation(RavagerRenderState state) {
        return TEXTURE;
    }
}
