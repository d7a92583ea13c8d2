// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: tells a client an entity's new velocity.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Keyed by UUID, where Minecraft's packet carries the entity's int id.
 */
public record ClientboundSetEntityMotionPacket(UUID entity, Vec3 movement) implements Packet {
    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.getUUID(), entity.getDeltaMovement());
    }
}
