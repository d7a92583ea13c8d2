// Stand-in for Minecraft's SmallFireball: a blaze-style fireball that burns what it hits.
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class SmallFireball extends AbstractHurtingProjectile {
    public SmallFireball(EntityType<? extends SmallFireball> type, Level level) {
        super(type, level);
    }

    public SmallFireball(Level level, LivingEntity owner, Vec3 movement) {
        super(EntityTypes.SMALL_FIREBALL, owner, movement, level);
    }

    /** An entity hit takes 5 fireball damage and burns for 5 seconds. */
    @Override
    protected void onHit(ServerLevel level, Entity target) {
        // Minecraft may light fire at a hit block; here nothing.
        if (target == null) return;
        if (target.hurtServer(level, damageSources().fireball(this, getOwner()), 5)) target.igniteForSeconds(5);
    }
}
