// Stand-in for Minecraft's DragonFireball: the ender dragon's breath ball, hurting everything near where it lands.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class DragonFireball extends AbstractHurtingProjectile {
    public DragonFireball(EntityType<? extends DragonFireball> type, Level level) {
        super(type, level);
    }

    public DragonFireball(Level level, LivingEntity owner, Vec3 movement) {
        super(EntityTypes.DRAGON_FIREBALL, owner, movement, level);
    }

    /** Every living entity but the owner within 3 blocks of the impact takes 6 magic damage. */
    @Override
    protected void onHit(ServerLevel level, Entity target) {
        // Minecraft leaves a lingering harming cloud instead of this hit.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(3), e -> e != getOwner() && e.isAlive())) {
            entity.hurtServer(level, damageSources().indirectMagic(this, getOwner()), 6);
        }
    }
}
