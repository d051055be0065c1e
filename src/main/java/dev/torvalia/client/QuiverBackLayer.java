/*
 * Draws a quiver item model on the back of any visible player whose UUID ClientQuiverData reports
 * as owning one. One ItemStackRenderState and one lazily created quiver stack are reused across
 * calls. Each call clears the state, resolves the model against the owner, and submits it within
 * the body part's transform.
 */
package dev.torvalia.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.torvalia.compat.ClientCompat;
import dev.torvalia.data.ClientQuiverData;
import dev.torvalia.item.QuiverItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Renders the quiver on the back of any player whose quiver sync says
 * they own one: translate into the body part, transform, then submit
 * the item model directly.
 */
public final class QuiverBackLayer extends RenderLayer<AvatarRenderState, PlayerModel> {
    /**
     * This is shared by every player this layer draws and cleared at the start of each submit, so
     * no model data carries over between players.
     */
    private final ItemStackRenderState item = new ItemStackRenderState();
    private ItemStack stack;

    public QuiverBackLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector cmds, int light,
                       AvatarRenderState s, float yRot, float xRot) {
        if (s.isInvisible || s.isSpectator) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) return;
        Entity owner = level.getEntity(s.id);
        if (owner == null || !ClientQuiverData.has(owner.getUUID())) return;

        // The stack is created on the first draw and reused afterwards.
        if (stack == null) stack = new ItemStack(QuiverItem.QUIVER.get());
        item.clear();
        mc.getItemModelResolver()
                .updateForNonLiving(item, stack, ItemDisplayContext.NONE, owner);
        // If the model resolves to nothing, the method returns before the pose stack is touched,
        // so there is no push left unpopped.
        if (item.isEmpty()) return;

        poses.pushPose();
        PlayerModel model = getParentModel();
        // Starting from the body part's transform makes the quiver follow the body's pose.
        model.body.translateAndRotate(poses);
        // Within body space the quiver is shifted 0.4 on y and 0.36 on z, turned 180 degrees about
        // Z, then enlarged by 10 percent.
        poses.translate(0.0F, 0.4F, 0.36F);
        ClientCompat.rotateDegrees(poses, Axis.ZP, 180.0F);
        poses.scale(1.1F, 1.1F, 1.1F);
        // The item uses the layer's light and the render state's outline colour.
        item.submit(poses, cmds, light, OverlayTexture.NO_OVERLAY, s.outlineColor);
        poses.popPose();
    }
}
