// Stand-in for Minecraft's VillagerRenderer: renders a villager (a model root and its texture; draws nothing).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

public class VillagerRenderer extends LivingEntityRenderer<Villager, LivingEntityRenderState, ModelPart> {
    private static final Identifier TEXTURE =
            Identifier.fromNamespaceAndPath("minecraft", "textures/entity/villager.png");

    /**
     * No layers here; Minecraft's villager renderer adds profession, head and crossed-arms item
     * layers.
     */
    public VillagerRenderer(EntityRendererProvider.Context context) {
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
