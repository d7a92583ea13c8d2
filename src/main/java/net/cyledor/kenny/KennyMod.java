/*
 * Entry point for the mod. On initialization it calls the config, sound, entity and event setup
 * classes in that fixed order and then logs one line. MOD_ID supplies the namespace for
 * identifiers and names the shared logger.
 */
package net.cyledor.kenny;

import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.event.KennyEvents;
import net.cyledor.kenny.registry.KennyEntities;
import net.cyledor.kenny.registry.KennySounds;
import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KennyMod implements ModInitializer {
	public static final String MOD_ID = "kenny";

	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		KennyConfig.get();
		KennySounds.register();
		KennyEntities.register();
		KennyEvents.register();
		LOGGER.info("Kenny is listening.");
	}
}
