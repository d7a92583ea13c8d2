// Stand-in for Minecraft's EntityType: a kind of entity with its factory and size.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

public final class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final EntityDimensions dimensions;

    private EntityType(EntityFactory<T> factory, EntityDimensions dimensions) {
        this.factory = factory;
        this.dimensions = dimensions;
    }

    /** A new entity of this type, not yet in the level; null when the type cannot be made on its own (players). */
    public T create(Level level, EntitySpawnReason reason) {
        // Minecraft gives null for a type the level's feature flags leave off; this stub always
        // asks the factory.
        return factory.create(this, level);
    }

    /** Rebuilds a saved entity (see Entity.save), or null when its type is unknown or cannot be made. */
    public static Entity loadEntity(ValueInput in, Level level) {
        EntityType<?> type;
        try {
            type = EntityTypes.byId(Identifier.parse(in.getStringOr("id", "")));
        } catch (IllegalArgumentException e) {
            type = null;
        }
        Entity entity = type == null ? null : type.create(level, EntitySpawnReason.LOAD);
        if (entity != null) entity.load(in);
        return entity;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public Component getDescription() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.translatable("entity." + id.getNamespace() + "." + id.getPath());
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static final class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F, height = 1.8F;
        private Float eyeHeight;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /** The category decides natural spawning, which the stand-in does not do. */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.eyeHeight = eyeHeight;
            return this;
        }

        /** The stand-in has no Peaceful difficulty, so it changes nothing. */
        public Builder<T> notInPeaceful() {
            return this;
        }

        /** Client tracking range: the stand-in has no clients to track entities, so it changes nothing. */
        public Builder<T> clientTrackingRange(int chunks) {
            return this;
        }

        /** Client sync interval: no clients, so it changes nothing. */
        public Builder<T> updateInterval(int ticks) {
            return this;
        }

        /** The eye height defaults to 85% of the height. The key names the type; it is registered under it by the caller. */
        public EntityType<T> build(ResourceKey<EntityType<?>> key) {
            float eyes = eyeHeight != null ? eyeHeight : height * 0.85F;
            return new EntityType<>(factory, new EntityDimensions(width, height, eyes));
        }
    }
}
