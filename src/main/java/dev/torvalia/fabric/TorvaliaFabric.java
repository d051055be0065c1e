/*
 * Serves as the Fabric common entrypoint and only hands startup to Torvalia.init().
 */
package dev.torvalia.fabric;

import dev.torvalia.Torvalia;

import net.fabricmc.api.ModInitializer;

/** Fabric entrypoint. */
public final class TorvaliaFabric implements ModInitializer {
	@Override
	public void onInitialize() {
		Torvalia.init();
	}
}
