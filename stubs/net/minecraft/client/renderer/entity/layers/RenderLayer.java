// Stand-in for Minecraft's RenderLayer: an extra pass over a living renderer's model (submits draw nothing).
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.resources.Identifier;

public abstract class RenderLayer<S extends EntityRenderState, M> {
    private final RenderLayerParent<S, M> parent;

    public RenderLayer(RenderLayerParent<S, M> parent) {
        this.parent = parent;
    }

    public M getParentModel() {
        return parent.getModel();
    }

    /**
     * renderColoredCutoutModel below has an empty body, while Minecraft's submits the tinted
     * model.
     */
    public abstract void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, S state,
                                float yRot, float xRot);

    /** Would draw the model with the texture tinted by the colour; draws nothing. */
    protected static <S extends EntityRenderState, M> void renderColoredCutoutModel(
            M model, Identifier texture, PoseStack poseStack, SubmitNodeCollector collector, int light,
            S state, int color, int order) {}
}
