// Stand-in for Minecraft's SpiderRenderer: renders a spider (a model root and its texture; draws nothing).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.spider.Spider;

public class SpiderRenderer<T extends Spider> extends LivingEntityRenderer<T, LivingEntityRenderState, ModelPart> {
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/spider.png");

    /**
     * No layers here; Minecraft's spider renderer adds a glowing-eyes layer over a spider model.
     */
    public SpiderRenderer(EntityRendererProvider.Context context) {
        super(context, new ModelPart());
    }

    @Override
    public LivingEntityRenderState createRenderState() {
        return new LivingEntityRenderState();
    }

    @Override
    public Identifier getTextureLocation(LivingEntityRenderState state) {
        return TEXTURE;
    }
}
