// Stand-in for Minecraft's LightningBolt: a strike that hits the entities around it, unless it is only visual.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class LightningBolt extends Entity {
    private boolean visualOnly;

    public LightningBolt(EntityType<? extends LightningBolt> type, Level level) {
        super(type, level);
    }

    public void setVisualOnly(boolean visualOnly) {
        this.visualOnly = visualOnly;
    }

    /** Strikes on its first tick (entities within 3 blocks, 6 up); the flash is gone after 3 ticks. */
    @Override
    public void tick() {
        super.tick();
        // Unlike Minecraft's bolt, this one sets no blocks on fire.
        if (tickCount == 1 && !visualOnly && level() instanceof ServerLevel server) {
            AABB area = new AABB(getX() - 3, getY() - 3, getZ() - 3, getX() + 3, getY() + 6, getZ() + 3);
            for (Entity entity : server.getEntitiesOfClass(Entity.class, area, Entity::isAlive)) entity.thunderHit(server, this);
        }
        if (tickCount >= 3) discard();
    }
}
