// Stand-in for Minecraft's WitchRenderer: renders a witch (a model root and its texture; draws nothing).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.WitchRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Witch;

public class WitchRenderer extends LivingEntityRenderer<Witch, WitchRenderState, ModelPart> {
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/witch.png");

    /**
     * No layers here; Minecraft's witch renderer adds a layer for the item the witch holds.
     */
    public WitchRenderer(EntityRendererProvider.Context context) {
        super(context, new ModelPart());
    }

    @Override
    public WitchRenderState createRenderState() {
        return new WitchRenderState();
    }

    @Override
    public Identifier getTextureLocation(WitchRenderState state) {
        return TEXTURE;
    }
}
