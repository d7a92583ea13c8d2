// Stand-in for Minecraft's FireworkRocketEntity: a rocket that rises for its flight time, then bursts, hurting those close by.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;

public class FireworkRocketEntity extends Projectile {
    private ItemStack stack = ItemStack.EMPTY;
    private boolean shotAtAngle;
    private int lifetime = 20;

    public FireworkRocketEntity(EntityType<? extends FireworkRocketEntity> type, Level level) {
        super(type, level);
    }

    /** Lifetime: 10 ticks per flight level plus one, plus up to 11 random ticks. */
    public FireworkRocketEntity(Level level, ItemStack stack, double x, double y, double z, boolean shotAtAngle) {
        this(EntityTypes.FIREWORK_ROCKET, level);
        this.stack = stack.copy();
        this.shotAtAngle = shotAtAngle;
        setPos(x, y, z);
        Fireworks fireworks = stack.get(DataComponents.FIREWORKS);
        lifetime = 10 * (1 + (fireworks == null ? 0 : fireworks.flightDuration())) + random.nextInt(6) + random.nextInt(7);
        setDeltaMovement(random.nextDouble() * 0.002 - 0.001, 0.05, random.nextDouble() * 0.002 - 0.001);
    }

    /** A rocket shot upright speeds up as it rises; one shot at an angle keeps its motion. A block in the way bursts it early. */
    @Override
    public void tick() {
        super.tick();
        if (!shotAtAngle) setDeltaMovement(getDeltaMovement().multiply(1.15, 1, 1.15).add(0, 0.04, 0));
        move(getDeltaMovement());
        // In Minecraft hitting an entity also bursts the rocket; here only blocks do.
        if (tickCount >= lifetime || horizontalCollision || verticalCollision) burst();
    }

    /** Each burst adds 2 to a base of 5 damage, dealt to living entities within 5 blocks, less further away. */
    private void burst() {
        discard();
        Fireworks fireworks = stack.get(DataComponents.FIREWORKS);
        if (fireworks == null || fireworks.explosions().isEmpty() || !(level() instanceof ServerLevel server)) return;
        float damage = 5 + fireworks.explosions().size() * 2;
        // Unlike Minecraft, blocks between burst and entity shield nothing.
        for (LivingEntity entity : server.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(5), LivingEntity::isAlive)) {
            double distance = Math.sqrt(entity.distanceToSqr(position()));
            if (distance <= 5) entity.hurtServer(server, damageSources().fireworks(this, getOwner()), damage * (float) Math.sqrt((5 - distance) / 5));
        }
    }
}
