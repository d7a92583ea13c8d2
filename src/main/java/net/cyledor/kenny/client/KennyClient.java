package net.cyledor.kenny.client;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.cyledor.kenny.client.renderer.KennyRenderer;
import net.cyledor.kenny.registry.KennyEntities;

/**
 * Client entry point: registers Kenny's GeckoLib renderer for his entity type.
 */
public class KennyClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// The entity type is registered by the common entry point; here only its renderer factory
		// is attached.
		EntityRendererRegistry.register(KennyEntities.KENNY, KennyRenderer::new);
	}
}
