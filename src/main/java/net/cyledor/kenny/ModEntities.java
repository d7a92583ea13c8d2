/*
 * Builds and registers the Kenny entity type while the class is being loaded. initialize() then
 * links that type to KennyEntity's default attributes so that living-entity spawning has attribute
 * values to use.
 */
package net.cyledor.kenny;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.cyledor.kenny.entity.KennyEntity;

public final class ModEntities {
	/**
	 * The type is created by a static initializer, so registration happens the first time this
	 * class is touched, before initialize() runs.
	 */
	public static final EntityType<KennyEntity> KENNY = registerKenny();

	private ModEntities() {
	}

	public static void initialize() {
		FabricDefaultAttributeRegistry.register(KENNY, KennyEntity.createAttributes());
		KennyMod.LOGGER.info("Registered Kenny entity.");
	}

	private static EntityType<KennyEntity> registerKenny() {
		Identifier id = Identifier.fromNamespaceAndPath(KennyMod.MOD_ID, "kenny");
		ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE, id);
		// The hitbox is 0.8 blocks wide and 4.2 tall, with eyes at 3.7. Clients track the entity
		// within 12 chunks and get updates every 2 ticks, and it does not spawn on Peaceful.
		EntityType<KennyEntity> type = EntityType.Builder.of(KennyEntity::new, MobCategory.MONSTER)
			.sized(0.8F, 4.2F)
			.eyeHeight(3.7F)
			.clientTrackingRange(12)
			.updateInterval(2)
			.notInPeaceful()
			.build(key);
		return Registry.register(BuiltInRegistries.ENTITY_TYPE, id, type);
	}
}
