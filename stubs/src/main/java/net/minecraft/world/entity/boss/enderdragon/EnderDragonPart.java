// Stand-in for Minecraft's EnderDragonPart: one hit box of the ender dragon; damage to it goes to the dragon.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;

public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    private final EntityDimensions size;

    public EnderDragonPart(EnderDragon parent, float width, float height) {
        super(parent.getType(), parent.level());
        parentMob = parent;
        size = new EntityDimensions(width, height, height / 2);
    }

    /** The part's own size (the dragon's while the part is being built). */
    @Override
    public EntityDimensions getDimensions() {
        return size == null ? super.getDimensions() : size;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Minecraft first drops damage that the part is invulnerable to.
        return parentMob.hurt(level, this, source, amount);
    }
}
