// Stand-in for Minecraft's EntityDimensions: an entity type's box size and eye height.
package net.minecraft.world.entity;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Minecraft's record also carries attachments and a fixed flag.
 */
public record EntityDimensions(float width, float height, float eyeHeight) {
    /** The box standing on the given point, centred on it horizontally. */
    public AABB makeBoundingBox(Vec3 pos) {
        double half = width / 2.0;
        return new AABB(pos.x - half, pos.y, pos.z - half, pos.x + half, pos.y + height, pos.z + half);
    }
}
