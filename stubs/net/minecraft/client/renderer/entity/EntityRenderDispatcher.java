// Stand-in for Minecraft's EntityRenderDispatcher: the client's renderers, made once, extracting and submitting states.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.architectury.registry.client.level.entity.EntityRendererRegistry;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

@SuppressWarnings({"rawtypes", "unchecked"})
public class EntityRenderDispatcher {
    private final EntityRendererProvider.Context context = new EntityRendererProvider.Context(this);
    private final AvatarRenderer playerRenderer;
    private final Map<EntityType<?>, EntityRenderer> renderers = new HashMap<>();
    private final EntityRenderer plainRenderer = new EntityRenderer<Entity, EntityRenderState>(context) {
        @Override
        public EntityRenderState createRenderState() {
            return new EntityRenderState();
        }
    };
    private final EntityRenderer plainLivingRenderer = new EntityRenderer<LivingEntity, LivingEntityRenderState>(context) {
        @Override
        public LivingEntityRenderState createRenderState() {
            return new LivingEntityRenderState();
        }
    };

    /** Host-facing: made once by the client. */
    public EntityRenderDispatcher() {
        playerRenderer = new AvatarRenderer(context);
        addLayers(EntityTypes.PLAYER, playerRenderer);
    }

    /** Fabric's layer registration for a new living renderer: the listeners add their layers to it. */
    private void addLayers(EntityType<?> type, EntityRenderer renderer) {
        if (renderer instanceof LivingEntityRenderer living) {
            LivingEntityRenderLayerRegistrationCallback.EVENT.invoker().registerRenderLayers(
                    (EntityType<? extends LivingEntity>) type, living, layer -> living.addLayer((RenderLayer) layer),
                    context);
        }
    }

    /** The player renderer for players; for other types the registered one, made on first use, else a plain one. */
    private EntityRenderer getRenderer(Entity entity) {
        if (entity instanceof Player) return playerRenderer;
        EntityRenderer renderer = renderers.get(entity.getType());
        // Made on first use here; Minecraft builds every registered renderer together when
        // resources reload.
        if (renderer == null) {
            EntityRendererProvider<?> provider = EntityRendererRegistry.provider(entity.getType());
            if (provider != null) {
                renderer = provider.create(context);
                addLayers(entity.getType(), renderer);
            } else {
                renderer = entity instanceof LivingEntity ? plainLivingRenderer : plainRenderer;
            }
            renderers.put(entity.getType(), renderer);
        }
        return renderer;
    }

    public EntityRenderState extractEntity(Entity entity, float partialTick) {
        return getRenderer(entity).createRenderState(entity, partialTick);
    }

    /** Submits the state with its renderer, moved by the offset. */
    public void submit(EntityRenderState state, CameraRenderState camera, double x, double y, double z,
                       PoseStack poseStack, SubmitNodeCollector collector) {
        // The renderer that made the state: the player renderer, or the one kept for its type.
        EntityRenderer renderer = state instanceof AvatarRenderState ? playerRenderer : renderers.get(state.entityType);
        if (renderer == null) return;
        poseStack.pushPose();
        poseStack.translate(x, y, z);
        renderer.submit(state, poseStack, collector, camera);
        poseStack.popPose();
    }
}
