// Stand-in for Fabric's LivingEntityRenderLayerRegistrationCallback: listeners that add layers to a
// living entity renderer; the client stand-in fires EVENT when it creates such a renderer.
package net.fabricmc.fabric.api.client.rendering.v1;

import dev.architectury.event.Event;
import dev.architectury.event.EventFactory;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * EVENT here is Architectury's Event, not the Fabric Event that Fabric API's callback holds.
 */
@FunctionalInterface
public interface LivingEntityRenderLayerRegistrationCallback {
    /** Fire as EVENT.invoker().registerRenderLayers(type, renderer, helper, context). */
    Event<LivingEntityRenderLayerRegistrationCallback> EVENT =
            EventFactory.create(LivingEntityRenderLayerRegistrationCallback.class);

    void registerRenderLayers(EntityType<? extends LivingEntity> entityType, EntityRenderer<?, ?> entityRenderer,
                              RegistrationHelper registrationHelper, EntityRendererProvider.Context context);

    /** Given by whoever fires the event: adds a layer to the renderer being built. */
    @FunctionalInterface
    interface RegistrationHelper {
        void register(RenderLayer<?, ?> layer);
    }
}
