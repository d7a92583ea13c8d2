// Stand-in for Minecraft's EntityRenderer: draws one entity per frame (here: works out what would be drawn).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected float shadowRadius;

    public abstract void render(T entity);
}
