package net.cyledor.kenny;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mod entry point; runs sound and entity registration before the event manager so its handlers can
 * use them.
 */
public class Kenny implements ModInitializer {
	public static final String MOD_ID = "kenny";

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		// Touching ModSounds forces its static fields to register every sound event now, while
		// registries are still open.
		ModSounds.initialize();
		ModEntities.initialize();
		KennyEventManager.initialize();
		LOGGER.info("Kenny is listening.");
	}
}
