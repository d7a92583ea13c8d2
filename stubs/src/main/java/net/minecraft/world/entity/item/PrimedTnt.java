// Stand-in for Minecraft's PrimedTnt: lit TNT that falls, counts down its fuse and explodes with power 4.
package net.minecraft.world.entity.item;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Only the fuse is saved here, while Minecraft also stores the owner and block state, so a
 * reloaded charge has no owner.
 */
public class PrimedTnt extends Entity {
    private static final EntityDataAccessor<Integer> FUSE = SynchedEntityData.defineId(PrimedTnt.class, EntityDataSerializers.INT);
    private LivingEntity owner;

    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
        super(type, level);
    }

    /** Lit TNT hops a little in a random direction; the owner is who lit it (may be null). */
    public PrimedTnt(Level level, double x, double y, double z, LivingEntity owner) {
        this(EntityTypes.TNT, level);
        setPos(x, y, z);
        double angle = level.getRandom().nextDouble() * Math.PI * 2;
        setDeltaMovement(-Math.sin(angle) * 0.02, 0.2, -Math.cos(angle) * 0.02);
        this.owner = owner;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(FUSE, 80);
    }

    public LivingEntity getOwner() {
        return owner;
    }

    public int getFuse() {
        return entityData.get(FUSE);
    }

    public void setFuse(int ticks) {
        entityData.set(FUSE, ticks);
    }

    @Override
    public void tick() {
        super.tick();
        applyGravity();
        move(getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.98));
        if (onGround()) setDeltaMovement(getDeltaMovement().multiply(0.7, -0.5, 0.7));
        int fuse = getFuse() - 1;
        setFuse(fuse);
        if (fuse <= 0) {
            discard();
            // Power is always 4 here, while Minecraft takes it from a field that defaults to 4 and
            // is saved when changed.
            if (level() instanceof ServerLevel server) new Explosion(server, this, owner, position().add(0, getBbHeight() / 16, 0), 4).explode();
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        out.putInt("fuse", getFuse());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        setFuse(in.getIntOr("fuse", 80));
    }
}
