/*
 * Creates and registers the Kenny entity type under kenny:kenny when the class initialises.
 * register() then attaches the entity's default attributes through Fabric's attribute registry.
 */
package net.cyledor.kenny.registry;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.cyledor.kenny.entity.KennyEntity;

public final class KennyEntities {
    public static final Identifier KENNY_ID = Identifier.fromNamespaceAndPath("kenny", "kenny");
    public static final ResourceKey<EntityType<?>> KENNY_KEY = ResourceKey.create(BuiltInRegistries.ENTITY_TYPE.key(), KENNY_ID);
    /**
     * Registration runs in the static initializer, the first time this class is used. The hitbox
     * is 1.6 wide and 5.2 tall, with the eye at 4.8. Clients track the entity within 10 chunks and
     * receive updates every 2 ticks.
     */
    public static final EntityType<KennyEntity> KENNY = Registry.register(
            BuiltInRegistries.ENTITY_TYPE,
            KENNY_ID,
            EntityType.Builder.of(KennyEntity::new, MobCategory.MONSTER)
                    .sized(1.6F, 5.2F)
                    .eyeHeight(4.8F)
                    .clientTrackingRange(10)
                    .updateInterval(2)
                    .build(KENNY_KEY)
    );

    /**
     * This must run before any Kenny spawns, because a living entity type without registered
     * default attributes cannot be created. Calling it also forces the static fields above to
     * initialise.
     */
    public static void register() {
        FabricDefaultAttributeRegistry.register(KENNY, KennyEntity.createAttributes());
    }
}
