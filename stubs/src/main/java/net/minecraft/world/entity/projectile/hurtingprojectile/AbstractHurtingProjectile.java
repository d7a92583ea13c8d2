// Stand-in for Minecraft's AbstractHurtingProjectile: a projectile that flies straight, without gravity, until it hits.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractHurtingProjectile extends Projectile {
    private static final int MAX_AGE = 200;

    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    /** Shot by the owner from its eyes with the given motion per tick. */
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, LivingEntity owner, Vec3 movement, Level level) {
        this(type, level);
        setOwner(owner);
        setPos(owner.getX(), owner.getEyePosition().y, owner.getZ());
        setDeltaMovement(movement);
    }

    /** Hits the nearest living entity (not the owner) on this tick's path, else flies on until a block stops it. */
    @Override
    public void tick() {
        super.tick();
        if (!(level() instanceof ServerLevel server) || tickCount > MAX_AGE) {
            discard();
            return;
        }
        // Minecraft's version also speeds up along its heading and slows by drag each tick; here
        // the motion stays fixed.
        Vec3 motion = getDeltaMovement();
        AABB path = getBoundingBox().expandTowards(motion).inflate(0.3);
        Entity target = null;
        for (Entity entity : server.getEntitiesOfClass(LivingEntity.class, path, e -> e != getOwner() && e.isAlive())) {
            if (target == null || distanceToSqr(entity) < distanceToSqr(target)) target = entity;
        }
        if (target == null) {
            move(motion);
            if (!horizontalCollision && !verticalCollision) return;
        }
        onHit(server, target);
        discard();
    }

    /** What the projectile does when it hits the target, or a block when the target is null. */
    protected abstract void onHit(ServerLevel level, Entity target);
}
