// Stand-in for Minecraft's EnderDragon: the End's boss, circling the island, breathing fireballs at players and biting.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class EnderDragon extends Mob {
    private static final double CIRCLE_RADIUS = 40, CIRCLE_HEIGHT = 75;
    /** Ticks since the dragon died; it is removed at 200. */
    public int dragonDeathTime;
    private final EnderDragonPart head, body;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        head = new EnderDragonPart(this, 1, 1);
        body = new EnderDragonPart(this, 5, 3);
        setNoGravity(true);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMobAttributes().add(Attributes.MAX_HEALTH, 200).add(Attributes.ATTACK_DAMAGE, 10);
    }

    /** A hit on the head counts in full, elsewhere a quarter plus one. */
    public boolean hurt(ServerLevel level, EnderDragonPart part, DamageSource source, float amount) {
        return hurtServer(level, source, part == head ? amount : amount / 4 + Math.min(amount, 1));
    }

    @Override
    public boolean removeWhenFarAway(double distanceSqr) {
        return false;
    }

    /**
     * Flies a circle of radius 40 around the island's centre at y 75, a full turn about every 31 seconds.
     * Every 20 seconds it shoots a fireball at the nearest player within 64 blocks that it can see; a living
     * entity touching its head is bitten for 10 once a second.
     */
    @Override
    public void aiStep() {
        if (isDeadOrDying()) {
            setDeltaMovement(0, 0.1, 0);
            super.aiStep();
            return;
        }
        // Minecraft's dragon follows fight phases, perches and heals from end crystals; this one
        // only circles.
        double angle = tickCount * 0.01;
        Vec3 goal = new Vec3(Math.cos(angle) * CIRCLE_RADIUS, CIRCLE_HEIGHT, Math.sin(angle) * CIRCLE_RADIUS), to = goal.subtract(position());
        setDeltaMovement(to.lengthSqr() > 1 ? to.normalize().scale(0.6) : Vec3.ZERO);
        if (to.horizontalDistanceSqr() > 1e-4) setYRot((float) Math.toDegrees(Math.atan2(to.z, to.x)) - 90);
        super.aiStep();
        Vec3 front = getLookAngle().multiply(1, 0, 1).scale(6);
        head.setPos(getX() + front.x, getY() + 1, getZ() + front.z);
        body.setPos(getX(), getY(), getZ());
        if (!(level() instanceof ServerLevel level)) return;
        if (tickCount % 400 == 0) shootAtNearestPlayer(level);
        if (tickCount % 20 == 0) {
            for (LivingEntity bitten : level.getEntitiesOfClass(LivingEntity.class, head.getBoundingBox().inflate(1), e -> e != this && e.isAlive())) {
                doHurtTarget(level, bitten);
            }
        }
    }

    private void shootAtNearestPlayer(ServerLevel level) {
        ServerPlayer nearest = null;
        for (ServerPlayer player : level.players()) {
            if (!player.isAlive() || player.isCreative() || player.isSpectator() || distanceToSqr(player) > 64 * 64 || !getSensing().hasLineOfSight(player)) continue;
            if (nearest == null || distanceToSqr(player) < distanceToSqr(nearest)) nearest = player;
        }
        if (nearest == null) return;
        Vec3 toPlayer = nearest.position().subtract(head.position()).normalize().scale(0.6);
        DragonFireball fireball = new DragonFireball(level, this, toPlayer);
        fireball.setPos(head.getX(), head.getY(), head.getZ());
        level.addFreshEntity(fireball);
    }

    /** The dying dragon rises for 10 seconds, then it is gone. */
    @Override
    protected void tickDeath() {
        // Unlike Minecraft, no experience drops and no exit portal is made when the dragon goes.
        if (++dragonDeathTime >= 200 && !isRemoved()) remove(RemovalReason.KILLED);
    }
}
