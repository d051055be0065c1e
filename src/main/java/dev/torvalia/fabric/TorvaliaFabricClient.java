/*
 * On the client, attaches three extra render layers to each renderer that is an AvatarRenderer,
 * through Fabric's living-entity layer registration event.
 */
package dev.torvalia.fabric;

import dev.torvalia.client.FormBodyLayer;
import dev.torvalia.client.GrappleLeashLayer;
import dev.torvalia.client.QuiverBackLayer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.LivingEntityRenderLayerRegistrationCallback;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;

/** Fabric client entrypoint; see {@link TorvaliaFabric}. */
public final class TorvaliaFabricClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		LivingEntityRenderLayerRegistrationCallback.EVENT.register((entityType, renderer, helper, context) -> {
			// Other living-entity renderers get no layers. The raw RenderLayerParent cast lets
			// each layer be built from the avatar renderer without naming its generic types.
			if (renderer instanceof AvatarRenderer) {
				helper.register(new QuiverBackLayer((RenderLayerParent) renderer));
				helper.register(new GrappleLeashLayer((RenderLayerParent) renderer));
				helper.register(new FormBodyLayer((RenderLayerParent) renderer));
			}
		});
	}
}
