// Stand-in for Minecraft's EntityRendererProvider: builds an entity type's renderer from the client context.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T> create(Context context);

    record Context(ClassLoader resources) {
    }
}
