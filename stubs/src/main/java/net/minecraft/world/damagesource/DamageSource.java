// Stand-in for Minecraft's DamageSource: what hurt an entity, through what and who caused it.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public record DamageSource(ResourceKey<DamageType> type, Entity directEntity, Entity causingEntity) {
    /** The entity responsible (the owner of a projectile), or null. */
    public Entity getEntity() {
        return causingEntity;
    }

    /** The entity that touched the victim (the projectile itself), or null. */
    public Entity getDirectEntity() {
        return directEntity;
    }

    public boolean is(ResourceKey<DamageType> key) {
        return type.equals(key);
    }

    public boolean is(TagKey<DamageType> tag) {
        return tag.contains(type.location());
    }
}
