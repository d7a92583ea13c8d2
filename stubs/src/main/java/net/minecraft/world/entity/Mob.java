// Stand-in for Minecraft's Mob: a living entity with a target, navigation, move control, sight and persistence.
package net.minecraft.world.entity;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Mob extends LivingEntity {
    private static final EntityDataAccessor<Boolean> NO_AI = SynchedEntityData.defineId(Mob.class, EntityDataSerializers.BOOLEAN);
    /**
     * One fixed distance for every mob, where Minecraft takes the despawn distance from the entity
     * type's MobCategory, which this stub's MobCategory does not carry.
     */
    private static final double DESPAWN_DISTANCE = 128;
    protected MoveControl moveControl;
    protected final PathNavigation navigation;
    private final Sensing sensing;
    private LivingEntity target;
    private boolean persistenceRequired;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        moveControl = new MoveControl(this);
        navigation = createNavigation(level);
        sensing = new Sensing(this);
        registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(NO_AI, false);
    }

    /** The stand-in has no goal system: a mob moves by its navigation and by what its own tick does. */
    protected void registerGoals() {
    }

    protected PathNavigation createNavigation(Level level) {
        return new PathNavigation(this, level);
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public MoveControl getMoveControl() {
        return moveControl;
    }

    public Sensing getSensing() {
        return sensing;
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public boolean isNoAi() {
        return entityData.get(NO_AI);
    }

    public void setNoAi(boolean noAi) {
        entityData.set(NO_AI, noAi);
    }

    /** The aggressive pose only shows on clients, which the stand-in has none of. */
    public void setAggressive(boolean aggressive) {
    }

    public void setPersistenceRequired() {
        persistenceRequired = true;
    }

    /** Whether the mob may despawn with its nearest player this far away (squared distance). */
    public boolean removeWhenFarAway(double distanceSqr) {
        return true;
    }

    /** Without AI the mob still moves by its motion, but neither navigates nor despawns. */
    @Override
    public void aiStep() {
        if (!isNoAi() && level() instanceof ServerLevel server) {
            checkDespawn(server);
            if (isRemoved()) return;
            navigation.tick();
            moveControl.tick();
        }
        super.aiStep();
    }

    private void checkDespawn(ServerLevel level) {
        if (persistenceRequired) return;
        double nearest = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) nearest = Math.min(nearest, distanceToSqr(player));
        // Only the removal beyond 128 blocks is done here; Minecraft also despawns idle mobs at
        // random beyond a nearer distance and removes some mobs on Peaceful difficulty.
        if (nearest > DESPAWN_DISTANCE * DESPAWN_DISTANCE && removeWhenFarAway(nearest)) discard();
    }

    /** A melee hit with the mob's attack damage, plus its attack knockback. */
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
        AttributeInstance knockback = getAttribute(Attributes.ATTACK_KNOCKBACK);
        if (hurt && knockback != null && knockback.getValue() > 0 && target instanceof LivingEntity living) {
            double yaw = Math.toRadians(getYRot());
            living.knockback(knockback.getValue() * 0.5, Math.sin(yaw), -Math.cos(yaw));
        }
        return hurt;
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        out.putBoolean("PersistenceRequired", persistenceRequired);
        out.putBoolean("NoAI", isNoAi());
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        persistenceRequired = in.getBooleanOr("PersistenceRequired", persistenceRequired);
        setNoAi(in.getBooleanOr("NoAI", false));
    }
}
