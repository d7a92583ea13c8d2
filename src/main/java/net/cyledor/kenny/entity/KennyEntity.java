/*
 * Runs a hostile boss monster whose server-side behaviour is driven almost entirely from aiStep
 * rather than AI goals. Three synced values (lifecycle, attacking flag, current action) carry
 * state to the GeckoLib animation controller, and every other timer and phase is a plain field
 * that is decremented each tick and written to and read back from save data. Each tick the entity
 * first checks that KennyDirector still owns it. It then advances the spawn, watch or death
 * lifecycle, and while hunting it steers straight at its target. It melees, escalates a hit combo
 * into TNT, fireballs and a player throw, tower-jumps at players standing above, and breaks blocks
 * when stuck. Damage handling enforces a minimum hit count and asks the director to commit death
 * and rewards before the death animation starts.
 */
package net.cyledor.kenny.entity;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.object.PlayState;
import com.geckolib.animation.state.AnimationTest;
import com.geckolib.util.GeckoLibUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.SmoothSwimmingMoveControl;
import net.minecraft.world.entity.ai.navigation.AmphibiousPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.DragonFireball;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.core.KennyBallistics;
import net.cyledor.kenny.core.KennyRules;
import net.cyledor.kenny.item.KennyRewards;
import net.cyledor.kenny.item.KennyTotems;
import net.cyledor.kenny.registry.KennySounds;
import net.cyledor.kenny.server.KennyDirector;
import net.cyledor.kenny.util.KennyParticles;
import net.cyledor.kenny.util.KennyTargeting;

/**
 * The animation controller reads only the synced lifecycle, action and attacking values plus
 * vanilla movement and water state, so those three are the whole client-visible combat state.
 */
public class KennyEntity extends Monster implements GeoEntity {
    /**
     * Block tag that limits breakable blocks only when restrictBlockBreakingToTag is on; otherwise
     * canBreak uses just bedrock, empty-collision and blacklist checks.
     */
    private static final TagKey<Block> BREAKABLE_BY_KENNY = TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("kenny", "breakable_by_kenny"));
    /**
     * Ticks spent in the DYING lifecycle before tickKennyDeathPhase spawns the vanish lightning
     * and removes the entity.
     */
    private static final int KENNY_DEATH_ANIMATION_TICKS = 34;
    /**
     * Factor in the movement speed formula cfg.movementSpeed * 0.45 * chaseSpeed * endMultiplier;
     * for example 0.3 * 0.45 * 2.2 gives 0.297 outside the End.
     */
    private static final double INITIAL_CHASE_MOVEMENT_FACTOR = 0.45D;
    /**
     * Compared against random.nextInt(100), so values 0 to 9 pass and a qualifying player hit has
     * a 10 in 100 chance of a sky throw.
     */
    private static final int SKY_THROW_CHANCE_PERCENT = 10;
    /**
     * Apex height fed to KennyBallistics.verticalVelocityForHeight to get the upward launch speed
     * of a sky throw.
     */
    private static final double SKY_THROW_HEIGHT = 200.0D;
    /**
     * Horizontal speed of a sky throw, used instead of the configured
     * playerThrowHorizontalStrength.
     */
    private static final double SKY_THROW_HORIZONTAL_STRENGTH = 0.65D;
    /**
     * Side length in blocks of the square dug out under Kenny when a tower jump lands at the
     * target's height.
     */
    private static final int TOWER_LANDING_SMASH_WIDTH = 4;
    /**
     * Delay before the landing fireball and again between that fireball and the following TNT.
     */
    private static final int TOWER_LANDING_VOLLEY_DELAY_TICKS = 8;
    /**
     * The vertical breach clears a 4 by 4 column of blocks under Kenny, at most three layers per
     * attempt, and only on ticks divisible by 10.
     */
    private static final int VERTICAL_BREACH_WIDTH = 4;
    private static final int VERTICAL_BREACH_DEPTH = 3;
    private static final int VERTICAL_BREACH_INTERVAL_TICKS = 10;
    /**
     * Each of these enums is stored by ordinal in synced data and saves, so reordering constants
     * changes how existing saves decode; decode maps any out-of-range id to a fallback constant
     * instead of throwing.
     */
    private enum Lifecycle { HUNT_APPEARING, WATCH_APPEARING, ACTIVE, WATCHING, DYING; static Lifecycle decode(int id) { return id >= 0 && id < Lifecycle.values().length ? Lifecycle.values()[id] : ACTIVE; } }
    /**
     * THROW_FIREBALL has no animation of its own and reuses the player-throw animation.
     */
    private enum Action { NONE, JUMP, THROW_PLAYER, THROW_TNT, THROW_MOB, BREAK_BLOCKS, THROW_FIREBALL; static Action decode(int id) { return id >= 0 && id < Action.values().length ? Action.values()[id] : NONE; } }
    /**
     * NONE means no tower jump; LOCKED_GROUND is set at launch by beginTowerJump; AIRBORNE is set
     * by tickDirectCombat once Kenny leaves the ground, and a landing in AIRBORNE ends the jump.
     */
    private enum TowerPhase { NONE, LOCKED_GROUND, AIRBORNE; static TowerPhase decode(int id) { return id >= 0 && id < TowerPhase.values().length ? TowerPhase.values()[id] : NONE; } }
    /**
     * Close-range combo progress: MELEE moves to TNT_COMPLETE at three hits, then to
     * FIREBALL_COMPLETE at five, and the seventh hit leads to a player throw.
     */
    private enum ComboStage { MELEE, TNT_COMPLETE, FIREBALL_COMPLETE; static ComboStage decode(int id) { return id >= 0 && id < ComboStage.values().length ? ComboStage.values()[id] : MELEE; } }
    /**
     * Which ranged attack is tried next at range or in the landing volley; successful throws flip
     * it between the two values.
     */
    private enum RangedStep { FIREBALL, TNT; static RangedStep decode(int id) { return id >= 0 && id < RangedStep.values().length ? RangedStep.values()[id] : FIREBALL; } }

    /**
     * Synced so clients can pick spawn, idle and death animations; everything else in the
     * lifecycle is derived from this int.
     */
    private static final EntityDataAccessor<Integer> LIFECYCLE = SynchedEntityData.defineId(KennyEntity.class, EntityDataSerializers.INT);
    /**
     * Set true on each attack and cleared by aiStep when attackCooldown counts down to zero, which
     * drives the attack animation.
     */
    private static final EntityDataAccessor<Boolean> ATTACKING = SynchedEntityData.defineId(KennyEntity.class, EntityDataSerializers.BOOLEAN);
    /**
     * Current special action ordinal; aiStep resets it to NONE only when a positive actionTicks
     * reaches zero.
     */
    private static final EntityDataAccessor<Integer> ACTION = SynchedEntityData.defineId(KennyEntity.class, EntityDataSerializers.INT);
    /**
     * spawnTicks counts down the appearing phase; tickSpawnState moves to WATCHING or ACTIVE on
     * the tick it reaches zero.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this); private int spawnTicks = 30; private int attackCooldown; private int footstepCooldown;
    /**
     * lowMotionTicks grows by 5 on every fifth tick without progress and triggers block breaking
     * once it reaches chaseStuckTicks; lastProgressPosition is the position sampled at the
     * previous check.
     */
    private int chaseSoundCooldown; private int idleSoundCooldown; private int lowMotionTicks; private Vec3 lastProgressPosition;
    /**
     * Blocks found in Kenny's path, nearest first; tickObstacleBreaking drains it in bounded
     * batches and refills it only when empty.
     */
    private int breakBlockCooldown; private final ArrayDeque<BlockPos> breakQueue = new ArrayDeque<>(); private int endFireballCooldown;
    /**
     * comboHits counts player melee hits since the last throw; pendingPlayerThrowTicks is the
     * delay between the seventh hit and the throw.
     */
    private int rangedPressureCooldown; private int jumpCooldown; private int playerThrowCooldown; private int pendingPlayerThrowTicks; private int comboHits; private ComboStage comboStage = ComboStage.MELEE;
    /**
     * towerLandingVolleyTicks counts down to the next shot of the post-landing volley; zero means
     * no volley is running.
     */
    private RangedStep rangedStep = RangedStep.FIREBALL; private int mobThrowCooldown; private int tntThrowCooldown; private int towerLandingVolleyTicks; private int chaseDarknessCooldown;
    /**
     * watchedByPlayerTicks counts ticks a player has been staring at Kenny and drives darkness and
     * nausea; the thrownMob fields describe the single mob currently flying at a player.
     */
    private int actionTicks; private int kennyDeathTicks; private int watchTicks; private int watchedByPlayerTicks; private boolean sleepWatch; private int playerHitCount; private Mob thrownMob; private ServerPlayer thrownMobTarget;
    /**
     * The thrown mob's previous no-AI flag is remembered so release restores it rather than
     * forcing AI back on.
     */
    private Vec3 thrownMobLastPosition; private boolean thrownMobHadNoAi; private int thrownMobTicks; private boolean postThrowJumpPending;
    /** Run-up point relative to the target, used before a tower jump. */
    private Vec3 towerApproachOffset; private TowerPhase towerPhase = TowerPhase.NONE; private UUID towerJumpTargetId;
    /**
     * Horizontal and vertical ballistic state for the tower jump; the vertical value is simulated
     * separately from actual motion so an upward push can be restored after breaking a ceiling.
     */
    private Vec3 towerBallisticHorizontalVelocity = Vec3.ZERO; private int towerFlightTicksRemaining; private double towerBallisticVerticalVelocity;
    /**
     * towerTargetLandingY holds the target's Y at launch; a landing only counts as reaching the
     * tower if KennyRules.reachedTowerLanding accepts the landed Y against it.
     */
    private int towerAscentTicksRemaining; private double towerTargetLandingY;

    /**
     * The swim move control lets Kenny steer freely in water, persistence keeps it from
     * despawning, and attributes are rescaled at once so a new entity starts with scaled health
     * and damage.
     */
    public KennyEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level); moveControl=new SmoothSwimmingMoveControl(this,85,90,0.65F,1.0F,true); setPersistenceRequired(); refreshConfigAttributes();
    }
    /**
     * Registers base attributes from config; refreshConfigAttributes later overwrites health,
     * speed, damage, knockback and follow range with scaled values.
     */
    public static AttributeSupplier.Builder createAttributes() { KennyConfig cfg=KennyConfig.get(); return Monster.createMonsterAttributes()
        .add(Attributes.MAX_HEALTH,cfg.firstEncounterHealth).add(Attributes.MOVEMENT_SPEED,cfg.movementSpeed).add(Attributes.ATTACK_DAMAGE,cfg.attackDamage)
        .add(Attributes.ATTACK_KNOCKBACK,cfg.attackKnockback).add(Attributes.FOLLOW_RANGE,cfg.awarenessRange).add(Attributes.KNOCKBACK_RESISTANCE,0.9D)
        .add(Attributes.STEP_HEIGHT,2.0D).add(Attributes.SAFE_FALL_DISTANCE,64.0D).add(Attributes.WATER_MOVEMENT_EFFICIENCY,1.0D); }
    /**
     * Returns early when MAX_HEALTH is not yet attached. On the server the power scale comes from
     * the director except in the End, where it stays 1; on the client fixed defaults stand in
     * (chase speed 2.2, one player, zero defeats).
     */
    public void refreshConfigAttributes() { KennyConfig cfg=KennyConfig.get(); if (getAttribute(Attributes.MAX_HEALTH)==null) return; boolean end=level().dimension().equals(Level.END);
        double scale=level() instanceof ServerLevel sl && !end ? KennyDirector.instance().powerScale(sl.getServer()) : 1D; double chaseSpeed=level() instanceof ServerLevel sl ? KennyDirector.instance().chaseSpeedMultiplier(sl.getServer()) : 2.2D; long players=level() instanceof ServerLevel sl ? sl.players().stream().filter(KennyTargeting::validPlayer).count() : 1L;
        // A watching Kenny gets a scale of zero, which zeroes attack knockback and is passed into
        // the stat scaling.
        if (isWatching()) scale = 0.0D;
        // Health and damage come from KennyRules.scaleStats using player count, defeat count,
        // scale and End multipliers; speed applies the End multiplier only in the End.
        int defeats=level() instanceof ServerLevel sl ? KennyDirector.instance().defeats(sl.getServer()) : 0; KennyRules.ScaledStats stats=KennyRules.scaleStats(new KennyRules.Scaling(cfg.firstEncounterHealth,cfg.attackDamage,(int)players,defeats,cfg.healthPerAdditionalPlayer,cfg.damagePerAdditionalPlayer,cfg.healthMultiplierPerDefeat,cfg.damageMultiplierPerDefeat,scale,end,cfg.endHealthMultiplier,cfg.endDamageMultiplier)); double scaledMaxHealth=stats.health(); getAttribute(Attributes.MAX_HEALTH).setBaseValue(scaledMaxHealth); getAttribute(Attributes.MOVEMENT_SPEED).setBaseValue(cfg.movementSpeed*INITIAL_CHASE_MOVEMENT_FACTOR*chaseSpeed*(end?cfg.endSpeedMultiplier:1.0D));
        // Current health is clamped down to the new maximum but never raised, except that a health
        // of zero or less becomes the full maximum; for example health 150 with a new maximum 120
        // becomes 120.
        getAttribute(Attributes.ATTACK_DAMAGE).setBaseValue(stats.damage()); getAttribute(Attributes.ATTACK_KNOCKBACK).setBaseValue(cfg.attackKnockback*scale); getAttribute(Attributes.FOLLOW_RANGE).setBaseValue(cfg.awarenessRange); setHealth((float)Math.min(getHealth()<=0?scaledMaxHealth:getHealth(),scaledMaxHealth)); }
    // Movement is driven directly by the combat tick, so no goals are registered.
    @Override protected void registerGoals() {}
    /**
     * Navigation is picked when the entity is built, so the swim setting in effect at that moment
     * decides between amphibious and default navigation.
     */
    @Override protected PathNavigation createNavigation(Level level) { return KennyConfig.get().enableSwimAI ? new AmphibiousPathNavigation(this, level) : super.createNavigation(level); }

    /**
     * Entities start in HUNT_APPEARING with no attack flag and no action.
     */
    @Override protected void defineSynchedData(SynchedEntityData.Builder b){ super.defineSynchedData(b); b.define(LIFECYCLE,Lifecycle.HUNT_APPEARING.ordinal()); b.define(ATTACKING,false); b.define(ACTION,Action.NONE.ordinal()); }

    /**
     * The lifecycle ordinal is written alongside the spawning, dying and watching flags; reading
     * prefers the ordinal and uses the flags only when it is absent.
     */
    @Override protected void addAdditionalSaveData(ValueOutput o){ super.addAdditionalSaveData(o); o.putInt("KennyLifecycle",lifecycle().ordinal()); o.putBoolean("KennySpawning",isSpawning()); o.putBoolean("KennyDying",isKennyDying()); o.putBoolean("KennyWatching",isWatching()); o.putBoolean("KennySleepWatch",sleepWatch); o.putInt("KennySpawnTicks",spawnTicks); o.putInt("KennyDeathTicks",kennyDeathTicks); o.putInt("KennyWatchTicks",watchTicks); o.putInt("KennyAction",entityData.get(ACTION)); o.putInt("KennyActionTicks",actionTicks); o.putInt("KennyPlayerHitCount",playerHitCount);
        o.putInt("KennyAttackCooldown",attackCooldown); o.putInt("KennyFireballCooldown",endFireballCooldown); o.putInt("KennyRangedCooldown",rangedPressureCooldown); o.putInt("KennyJumpCooldown",jumpCooldown); o.putInt("KennyPlayerThrowCooldown",playerThrowCooldown); o.putInt("KennyMobThrowCooldown",mobThrowCooldown); o.putInt("KennyTntThrowCooldown",tntThrowCooldown); o.putInt("KennyDarknessCooldown",chaseDarknessCooldown);
        o.putInt("KennyPendingThrowTicks",pendingPlayerThrowTicks); o.putInt("KennyComboHits",comboHits); o.putInt("KennyComboStage",comboStage.ordinal()); o.putInt("KennyRangedStep",rangedStep.ordinal()); o.putBoolean("KennyPostThrowJump",postThrowJumpPending); o.putInt("KennyTowerPhase",towerPhase.ordinal());
        // The target UUID and approach offset are optional and written only when set; the offset's
        // Y is not stored because the offset is always horizontal.
        if (towerJumpTargetId != null) o.putString("KennyTowerTarget",towerJumpTargetId.toString()); if (towerApproachOffset != null) { o.putDouble("KennyTowerApproachX",towerApproachOffset.x); o.putDouble("KennyTowerApproachZ",towerApproachOffset.z); }
        o.putDouble("KennyTowerVelocityX",towerBallisticHorizontalVelocity.x); o.putDouble("KennyTowerVelocityZ",towerBallisticHorizontalVelocity.z); o.putInt("KennyTowerFlightTicks",towerFlightTicksRemaining); o.putDouble("KennyTowerVerticalVelocity",towerBallisticVerticalVelocity); o.putInt("KennyTowerAscentTicks",towerAscentTicksRemaining); o.putDouble("KennyTowerTargetY",towerTargetLandingY); }
    /**
     * A missing lifecycle ordinal is rebuilt from the flags: dying wins, then watching (appearing
     * if spawning), then hunting. Every counter read back is clamped to zero or more so a bad save
     * cannot leave a negative timer.
     */
    @Override protected void readAdditionalSaveData(ValueInput i){ super.readAdditionalSaveData(i); int saved=i.getIntOr("KennyLifecycle",-1); if(saved>=0) setLifecycle(Lifecycle.decode(saved)); else if(i.getBooleanOr("KennyDying",false)) setLifecycle(Lifecycle.DYING); else if(i.getBooleanOr("KennyWatching",false)) setLifecycle(i.getBooleanOr("KennySpawning",false)?Lifecycle.WATCH_APPEARING:Lifecycle.WATCHING); else setLifecycle(i.getBooleanOr("KennySpawning",false)?Lifecycle.HUNT_APPEARING:Lifecycle.ACTIVE); sleepWatch=i.getBooleanOr("KennySleepWatch",false); spawnTicks=Math.max(0,i.getIntOr("KennySpawnTicks",0)); kennyDeathTicks=Math.max(0,i.getIntOr("KennyDeathTicks",0)); watchTicks=Math.max(0,i.getIntOr("KennyWatchTicks",0)); entityData.set(ACTION,Action.decode(i.getIntOr("KennyAction",0)).ordinal());actionTicks=Math.max(0,i.getIntOr("KennyActionTicks",0)); playerHitCount=Math.max(0,i.getIntOr("KennyPlayerHitCount",0));
        // Each cooldown is clamped to zero or more, so a negative stored value reads as ready.
        attackCooldown=Math.max(0,i.getIntOr("KennyAttackCooldown",0)); endFireballCooldown=Math.max(0,i.getIntOr("KennyFireballCooldown",0)); rangedPressureCooldown=Math.max(0,i.getIntOr("KennyRangedCooldown",0)); jumpCooldown=Math.max(0,i.getIntOr("KennyJumpCooldown",0)); playerThrowCooldown=Math.max(0,i.getIntOr("KennyPlayerThrowCooldown",0)); mobThrowCooldown=Math.max(0,i.getIntOr("KennyMobThrowCooldown",0)); tntThrowCooldown=Math.max(0,i.getIntOr("KennyTntThrowCooldown",0)); chaseDarknessCooldown=Math.max(0,i.getIntOr("KennyDarknessCooldown",0));
        // Enum fields go through decode, so unknown ordinals fall back to MELEE, FIREBALL or NONE.
        pendingPlayerThrowTicks=Math.max(0,i.getIntOr("KennyPendingThrowTicks",0)); comboHits=Math.max(0,i.getIntOr("KennyComboHits",0)); comboStage=ComboStage.decode(i.getIntOr("KennyComboStage",0)); rangedStep=RangedStep.decode(i.getIntOr("KennyRangedStep",0)); postThrowJumpPending=i.getBooleanOr("KennyPostThrowJump",false); towerPhase=TowerPhase.decode(i.getIntOr("KennyTowerPhase",0));
        // An unparsable target string drops the target and the tower phase; the approach offset
        // defaults to NaN so a missing value leaves it null.
        String tower=i.getStringOr("KennyTowerTarget",""); try{towerJumpTargetId=tower.isEmpty()?null:UUID.fromString(tower);}catch(IllegalArgumentException ignored){towerJumpTargetId=null; towerPhase=TowerPhase.NONE;} double tx=i.getDoubleOr("KennyTowerApproachX",Double.NaN), tz=i.getDoubleOr("KennyTowerApproachZ",Double.NaN); towerApproachOffset=Double.isFinite(tx)&&Double.isFinite(tz)?new Vec3(tx,0,tz):null;
        // Non-finite horizontal velocity reads as zero. If a tower phase survives without a target
        // id or with a non-finite vertical velocity or landing Y, the whole tower jump is cleared.
        double vx=i.getDoubleOr("KennyTowerVelocityX",0D), vz=i.getDoubleOr("KennyTowerVelocityZ",0D); towerBallisticHorizontalVelocity=Double.isFinite(vx)&&Double.isFinite(vz)?new Vec3(vx,0,vz):Vec3.ZERO; towerFlightTicksRemaining=Math.max(0,i.getIntOr("KennyTowerFlightTicks",0)); towerBallisticVerticalVelocity=i.getDoubleOr("KennyTowerVerticalVelocity",0D); towerAscentTicksRemaining=Math.max(0,i.getIntOr("KennyTowerAscentTicks",0)); towerTargetLandingY=i.getDoubleOr("KennyTowerTargetY",0D); if(towerPhase!=TowerPhase.NONE&&(towerJumpTargetId==null||!Double.isFinite(towerBallisticVerticalVelocity)||!Double.isFinite(towerTargetLandingY))) clearTowerJump(); }

    /**
     * A single controller named main with a 4-tick transition plays every animation.
     */
    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers){ controllers.add(new AnimationController<>("main",4,this::animation)); }
    /**
     * Animations are chosen by priority: death, then spawn, then watch idle, then the current
     * action, then attack, swim, chase when the target is a player, walk when moving, and finally
     * idle.
     */
    private PlayState animation(AnimationTest<KennyEntity> state){ if(isKennyDying()||isDeadOrDying()) return state.setAndContinue(KennyAnimations.DEATH); if(isSpawning()) return state.setAndContinue(KennyAnimations.SPAWN); if(isWatching()) return state.setAndContinue(KennyAnimations.IDLE); Action a=Action.decode(entityData.get(ACTION)); if(a==Action.JUMP) return state.setAndContinue(KennyAnimations.JUMP); if(a==Action.THROW_PLAYER) return state.setAndContinue(KennyAnimations.THROW); if(a==Action.THROW_TNT) return state.setAndContinue(KennyAnimations.THROW_TNT); if(a==Action.THROW_MOB) return state.setAndContinue(KennyAnimations.THROW_MOB); if(a==Action.BREAK_BLOCKS) return state.setAndContinue(KennyAnimations.BREAK_BLOCKS); if(a==Action.THROW_FIREBALL) return state.setAndContinue(KennyAnimations.THROW); if(isAttacking()) return state.setAndContinue(KennyAnimations.ATTACK); if(isInWater()) return state.setAndContinue(KennyAnimations.SWIM); if(getTarget() instanceof Player) return state.setAndContinue(KennyAnimations.CHASE); if(state.isMoving()) return state.setAndContinue(KennyAnimations.WALK); return state.setAndContinue(KennyAnimations.IDLE); }
    /**
     * WATCH_APPEARING counts as both spawning and watching, so the spawn animation plays first and
     * watch logic still runs during it.
     */
    @Override public AnimatableInstanceCache getAnimatableInstanceCache(){ return cache; } public boolean isSpawning(){ return lifecycle()==Lifecycle.HUNT_APPEARING||lifecycle()==Lifecycle.WATCH_APPEARING; } public boolean isAttacking(){ return entityData.get(ATTACKING); } public boolean isWatching(){ return lifecycle()==Lifecycle.WATCH_APPEARING||lifecycle()==Lifecycle.WATCHING; } public boolean isSleepWatch(){ return sleepWatch; } private boolean isKennyDying(){ return lifecycle()==Lifecycle.DYING; } public boolean deathAnimationActive(){ return isKennyDying(); }
    /**
     * The lifecycle lives only in synced data, so client and server read the same value.
     */
    private Lifecycle lifecycle(){ return Lifecycle.decode(entityData.get(LIFECYCLE)); } private void setLifecycle(Lifecycle state){ entityData.set(LIFECYCLE,state.ordinal()); }
    private boolean isInTheEnd(){ return level().dimension().equals(Level.END); }

    /**
     * Puts Kenny back into hunt-appearance with full health and a fresh 30-tick spawn timer,
     * clearing combo, tower, break queue and progress tracking so no earlier chase state carries
     * over.
     */
    public void startSpawnSequence(){ setLifecycle(Lifecycle.HUNT_APPEARING); entityData.set(ATTACKING,false); kennyDeathTicks=0; watchTicks=0; watchedByPlayerTicks=0; setAction(Action.NONE,0); endFireballCooldown=0;lowMotionTicks=0; comboHits=0; comboStage=ComboStage.MELEE; postThrowJumpPending=false; clearTowerJump(); sleepWatch=false; breakQueue.clear(); lastProgressPosition=position(); spawnTicks=30; setHealth(getMaxHealth()); }
    /**
     * Starts a watch appearance; unlike startSpawnSequence it leaves combo and tower state alone
     * but clears the target.
     */
    public void startWatchSequence(boolean sleeping){ setLifecycle(Lifecycle.WATCH_APPEARING); entityData.set(ATTACKING,false); sleepWatch=sleeping; spawnTicks=30; watchTicks=0; watchedByPlayerTicks=0; setHealth(getMaxHealth()); setTarget(null); }
    /**
     * Together with aiStep refilling air each tick and the drowning override, Kenny never runs out
     * of air or drowns.
     */
    @Override public boolean canBreatheUnderwater(){ return true; }
    @Override protected boolean shouldTakeDrowningDamage(){ return false; }
    /**
     * Distance never despawns Kenny; removal happens only through death, vanish or director-driven
     * paths.
     */
    @Override public boolean removeWhenFarAway(double distance){ return false; }

    // Unload-type removals are reported to the director separately from real removals.
    @Override public void remove(Entity.RemovalReason reason){ releaseThrownMob(); boolean unloaded=reason==Entity.RemovalReason.UNLOADED_TO_CHUNK||reason==Entity.RemovalReason.UNLOADED_WITH_PLAYER||reason==Entity.RemovalReason.CHANGED_DIMENSION; if(level() instanceof ServerLevel server) KennyDirector.instance().onEntityRemoved(this,unloaded); super.remove(reason); }

    /**
     * Checks run in a fixed order: Nether fire immunity, any hit on a watching Kenny makes it
     * vanish, no damage while dying, and explosions and lightning are ignored.
     */
    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount){ if(KennyConfig.get().netherFireLavaImmunity && level.dimension().equals(Level.NETHER) && source.is(DamageTypeTags.IS_FIRE)){ clearFire(); return false; } if(isWatching()){ vanishWatch(level); return false; } if(isKennyDying()||isDeadOrDying()) return false; if(source.is(DamageTypeTags.IS_EXPLOSION)||source.is(DamageTypeTags.IS_LIGHTNING)) return false;
        // Damage from the dragon is refused and the target is dropped, so Kenny does not turn on
        // the dragon.
        if(isDragonSource(source)){ setTarget(null); return false; }
        // killer is non-null only when a server player caused the damage, and it gates the
        // minimum-hit rule and rewards.
        ServerPlayer killer=source.getEntity() instanceof ServerPlayer player?player:null;
        // When immune to non-player damage, the attacker may be targeted unless it is a monster
        // under the alliance rule. With one-hit enabled and both in the same level, the attacker
        // takes max(2 x its max health, 1000) damage. The hit on Kenny itself is always refused.
        if(killer==null&&KennyConfig.get().immuneToNonPlayerDamage){ if(KennyConfig.get().enableRetaliation&&source.getEntity() instanceof LivingEntity attacker&&(!KennyConfig.get().hostileMobAlliance||!(attacker instanceof Monster))){ if(KennyConfig.get().oneHitNonPlayerMobs&&attacker.level()==level){ entityData.set(ATTACKING,true); attackCooldown=KennyConfig.get().attackCooldownTicks; attacker.hurtServer(level,damageSources().mobAttack(this),Math.max(attacker.getMaxHealth()*2F,1000F)); KennySounds.play(level,blockPosition(),KennySounds.ATTACK_SCREECH,SoundSource.HOSTILE,1.8F,0.9F+random.nextFloat()*0.2F); } setTarget(attacker);} return false; }
        // Each player hit counts. Until the count reaches requiredHits (End, first encounter or
        // repeat setting), damage is replaced by one share of max health. Example: max 300 with 10
        // required gives 30 per hit, and after the third hit the floor is 300 x 7 / 10 = 210.
        if(killer!=null){ playerHitCount++; int defeats=KennyDirector.instance().defeats(level.getServer()); int requiredHits=isInTheEnd() ? KennyConfig.get().endMinimumHits : defeats <= 0 ? KennyConfig.get().firstEncounterMinimumHits : KennyConfig.get().repeatEncounterMinimumHits; if(playerHitCount<requiredHits){ float damagePerHit=getMaxHealth()/requiredHits; // A strong hit still only removes one hit's share of health and cannot drop below the current phase floor.
                // A hit at or above minimumHitReferenceDamage removes a full share, and weaker
                // hits remove their own amount up to a share. Health never drops below the floor,
                // and the method returns true without calling the vanilla damage path.
                float cappedDamage=amount>=KennyConfig.get().minimumHitReferenceDamage?damagePerHit:Math.min(amount,damagePerHit); if(cappedDamage<=0) return false; float healthFloor=getMaxHealth()*(requiredHits-playerHitCount)/requiredHits; setHealth(Math.max(healthFloor,getHealth()-cappedDamage)); if(KennyConfig.get().enableRetaliation) setTarget(killer); KennySounds.play(level,blockPosition(),KennySounds.KENNY_HURT,SoundSource.HOSTILE,1.2F,0.9F+random.nextFloat()*0.2F); return true; } }
        // For a lethal hit the director must commit the death under a fresh sequence, or the
        // damage is refused. Player kills that also win the reward commit get rewards and an
        // optional announcement; otherwise only the totem may drop. Health is not lowered here,
        // and the custom death sequence starts with respawn scheduled.
        if(amount>=getHealth()){ long sequence=KennyDirector.instance().nextCommitSequence(level.getServer()); if(!KennyDirector.instance().commitDeath(this,sequence)) return false; boolean playerReward=killer!=null; if(playerReward&&KennyDirector.instance().commitReward(this,sequence)){ int kills=KennyDirector.instance().defeats(level.getServer()); for(ItemStack reward:KennyRewards.create(killer,kills,KennyConfig.get().enableKennyTotemDrop)) dropOrGive(level,reward,killer); if(KennyConfig.get().enableDeathAnnouncements) KennyDirector.instance().broadcast(level.getServer(),Component.literal("Kenny was defeated by "+killer.getName().getString()+".")); }else if(KennyConfig.get().enableKennyTotemDrop) dropOrGive(level,KennyTotems.create(),killer); startKennyDeath(level,true,false); return true; }
        // Ordinary damage goes through vanilla handling; retaliation skips creative and spectator
        // players and, under the alliance rule, monsters.
        boolean hit=super.hurtServer(level,source,amount); if(hit && KennyConfig.get().enableRetaliation && source.getEntity() instanceof LivingEntity attacker && (!KennyConfig.get().hostileMobAlliance||!(attacker instanceof Monster)) && !(attacker instanceof Player player && (player.isCreative()||player.isSpectator()))) setTarget(attacker); if(hit) KennySounds.play(level,blockPosition(),KennySounds.KENNY_HURT,SoundSource.HOSTILE,1.2F,0.9F+random.nextFloat()*0.2F); return hit; }
    /**
     * Explosion knockback never moves Kenny, matching the explosion damage immunity in hurtServer.
     */
    @Override public boolean ignoreExplosion(Explosion explosion){ return true; }
    /**
     * Overridden as a no-op so lightning, including the visual bolts Kenny spawns, has no effect
     * on it.
     */
    @Override public void thunderHit(ServerLevel level, LightningBolt lightning){ }
    /**
     * The dragon, any of its parts, or a dragon fireball in either the causing or direct position
     * counts as dragon damage.
     */
    private boolean isDragonSource(DamageSource source){ Entity entity=source.getEntity(), direct=source.getDirectEntity(); return entity instanceof EnderDragon || entity instanceof EnderDragonPart || direct instanceof EnderDragon || direct instanceof EnderDragonPart || direct instanceof DragonFireball; }
    /**
     * On the server an entity the director does not own is discarded before anything else runs.
     * Dying skips all combat and only advances the death timer. Otherwise every cooldown drops by
     * one each tick, and the landing volley is ticked here so it runs even when the target is
     * lost.
     */
    @Override public void aiStep(){ if(level() instanceof ServerLevel && !KennyDirector.instance().owns(this)){ discard(); return; } super.aiStep(); if(!(level() instanceof ServerLevel level)) return; setAirSupply(getMaxAirSupply()); if(KennyConfig.get().netherFireLavaImmunity && level.dimension().equals(Level.NETHER)) clearFire(); if(isKennyDying()||isDeadOrDying()){ entityData.set(ATTACKING,false); setTarget(null); setDeltaMovement(Vec3.ZERO); setNoGravity(false); if(isKennyDying()) tickKennyDeathPhase(level); return; } if(endFireballCooldown>0) endFireballCooldown--; if(rangedPressureCooldown>0) rangedPressureCooldown--; if(jumpCooldown>0) jumpCooldown--; if(playerThrowCooldown>0) playerThrowCooldown--; if(mobThrowCooldown>0) mobThrowCooldown--; if(tntThrowCooldown>0) tntThrowCooldown--; tickTowerLandingVolley(level); if(chaseDarknessCooldown>0) chaseDarknessCooldown--;
        // During a tower jump the locked player becomes the target. Landing in AIRBORNE smashes
        // the floor and starts the volley only if the landing Y qualifies, and the jump clears
        // either way. If the locked player is gone while airborne, Kenny keeps falling and skips
        // combat until it lands.
        if(actionTicks>0&&--actionTicks==0) entityData.set(ACTION,Action.NONE.ordinal()); if(attackCooldown>0&&--attackCooldown==0) entityData.set(ATTACKING,false); tickThrownMob(level); tickHostileAlliance(level); tickSpawnState(level); if(isWatching()){ tickWatchMode(level); tickSoundsAndParticles(level); return; } if(towerActive()){ ServerPlayer locked=towerJumpTargetId==null?null:level.getPlayerByUUID(towerJumpTargetId) instanceof ServerPlayer player?player:null; if(KennyTargeting.validPlayer(locked)&&locked.level()==level){ setTarget(locked); if(towerPhase==TowerPhase.AIRBORNE&&onGround()){ if(KennyRules.reachedTowerLanding(getY(),towerTargetLandingY)){ smashTowerLanding(level); startTowerLandingVolley(locked);} clearTowerJump(); } } else { setTarget(null); if(!onGround()){ tickSoundsAndParticles(level); return; } clearTowerJump(); } } LivingEntity target=getTarget(); if(KennyTargeting.validTarget(target)&&target.level()==level) tickDirectCombat(level,target); else resetCombatSupport(); tickSoundsAndParticles(level); if(KennyTargeting.validTarget(getTarget())&&getTarget().level()==level) faceTarget(getTarget()); }
    /**
     * Ends the appearing phase after spawnTicks reaches zero, moving to WATCHING or ACTIVE
     * according to which appearance started.
     */
    private void tickSpawnState(ServerLevel level){ if(spawnTicks>0&&--spawnTicks==0) setLifecycle(isWatching()?Lifecycle.WATCHING:Lifecycle.ACTIVE); }

    /**
     * Watch mode stops all movement, vanishes at once if a hunt is active, and faces the nearest
     * participating player within 36 blocks, ties broken by lower UUID. Continuous staring pulses
     * darkness every stareBlindnessPulseTicks and adds nausea after stareNauseaTicks. Outside
     * sleep watches, staring for max(100, nausea + 40) ticks, e.g. 100 for a nausea of 60, ends
     * the watch, as does timeout, no player, or distance beyond 48.
     */
    private void tickWatchMode(ServerLevel level){ if(KennyDirector.instance().huntActive(level)){ vanishWatch(level); return; } entityData.set(ATTACKING,false); setTarget(null); setDeltaMovement(Vec3.ZERO); getNavigation().stop(); ServerPlayer nearest=null; double bestDistance=36D*36D; for(ServerPlayer player:level.players()){ if(!KennyTargeting.participatingPlayer(player)) continue; double score=distanceToSqr(player); if(score<bestDistance||score==bestDistance&&(nearest==null||player.getUUID().compareTo(nearest.getUUID())<0)){ nearest=player; bestDistance=score; } } if(KennyTargeting.participatingPlayer(nearest)){ faceTarget(nearest); watchedByPlayerTicks=playerLookingAt(nearest)?watchedByPlayerTicks+1:0; if(watchedByPlayerTicks>=KennyConfig.get().stareBlindnessPulseTicks && watchedByPlayerTicks % KennyConfig.get().stareBlindnessPulseTicks == 0) nearest.addEffect(new MobEffectInstance(MobEffects.DARKNESS,24,0,false,false)); if(watchedByPlayerTicks>=KennyConfig.get().stareNauseaTicks) nearest.addEffect(new MobEffectInstance(MobEffects.NAUSEA,80,0,false,false)); } else watchedByPlayerTicks=0; watchTicks++; int normal=KennyConfig.get().normalWatchDurationSeconds*20, sleep=KennyConfig.get().sleepWatchDurationSeconds*20; int staleAt=Math.max(100,KennyConfig.get().stareNauseaTicks+40); if((!sleepWatch&&watchedByPlayerTicks>=staleAt)||watchTicks>=(sleepWatch?sleep:normal)||nearest==null||distanceToSqr(nearest)>48D*48D) vanishWatch(level); }
    /**
     * A player counts as looking when the angle between their look vector and the line from their
     * eyes to Kenny's middle has cosine above 0.94 and Kenny is in sight; standing inside Kenny
     * (under 0.1 blocks) also counts.
     */
    private boolean playerLookingAt(ServerPlayer player){ Vec3 look=player.getLookAngle().normalize(), toKenny=position().add(0,getBbHeight()*0.5,0).subtract(player.position().add(0,player.getEyeHeight(),0)); return toKenny.lengthSqr()<0.01 || (look.dot(toKenny.normalize())>0.94 && getSensing().hasLineOfSight(player)); }
    /** Ends a watch appearance with vanish effects and notifies the director. */
    private void vanishWatch(ServerLevel level){ KennySounds.play(level,blockPosition(),KennySounds.VANISH_ANOMALY,SoundSource.HOSTILE,1.3F,1.05F); spawnVanishLightning(level); KennyParticles.vanish(level,this); KennyDirector.instance().onWatchVanished(this); remove(Entity.RemovalReason.DISCARDED); }
    /** Removes Kenny with vanish effects, without loot or death handling. */
    public void vanishForDimensionHandoff(){ if(level() instanceof ServerLevel level){ KennySounds.play(level,blockPosition(),KennySounds.VANISH_ANOMALY,SoundSource.HOSTILE,1.7F,0.9F); spawnVanishLightning(level); KennyParticles.vanish(level,this); } remove(Entity.RemovalReason.DISCARDED); }

    /** Drops the target if it is this player and resets combo, tower and obstacle state. */
    public void forgetPlayer(UUID playerId){ if(getTarget()!=null&&getTarget().getUUID().equals(playerId)) setTarget(null); comboHits=0; comboStage=ComboStage.MELEE; postThrowJumpPending=false; clearTowerJump(); rangedStep=RangedStep.FIREBALL; pendingPlayerThrowTicks=0; breakQueue.clear(); getNavigation().stop(); }

    /**
     * A zero duration leaves the action set indefinitely, because aiStep clears it only when a
     * positive actionTicks reaches zero.
     */
    private void setAction(Action action,int ticks){ entityData.set(ACTION,action.ordinal()); actionTicks=Math.max(0,ticks); }
    /**
     * Runs only after spawning and only for player targets. Close means within 5 blocks
     * horizontally between block centres and within 2 vertically. While stared at, the stare
     * counter grows and applies shorter darkness pulses than watch mode; otherwise it decays by 2
     * per tick.
     */
    private void tickCombatAttacks(ServerLevel level, LivingEntity huntedTarget, boolean breakingObstacle){ if(isSpawning()) return; if(!(huntedTarget instanceof ServerPlayer target)) return; KennyConfig cfg=KennyConfig.get(); double planarDistance=Vec3.atBottomCenterOf(target.blockPosition()).subtract(Vec3.atBottomCenterOf(blockPosition())).horizontalDistanceSqr(); boolean close=planarDistance<=25.0D && Math.abs(target.getY()-getY())<=2.0D; boolean lineOfSight=getSensing().hasLineOfSight(target); if(cfg.enableStareEffects&&playerLookingAt(target)){ watchedByPlayerTicks++; if(watchedByPlayerTicks>=cfg.stareBlindnessPulseTicks && watchedByPlayerTicks % cfg.stareBlindnessPulseTicks==0) target.addEffect(new MobEffectInstance(MobEffects.DARKNESS,18,0,false,false)); if(watchedByPlayerTicks>=cfg.stareNauseaTicks) target.addEffect(new MobEffectInstance(MobEffects.NAUSEA,80,0,false,false)); } else watchedByPlayerTicks=Math.max(0,watchedByPlayerTicks-2);
        // The pending-throw delay counts down here, so it only advances while Kenny is fighting a
        // player.
        if(cfg.enableChaseDarkness&&chaseDarknessCooldown<=0) pulseChaseDarkness(level,target,cfg); if(pendingPlayerThrowTicks>0) pendingPlayerThrowTicks--;
        // The throw needs seven combo hits, the fireball stage complete, the delay expired, the
        // target within 6 blocks and in sight; it returns so no other attack fires that tick.
        if(comboHits>=7&&comboStage==ComboStage.FIREBALL_COMPLETE&&pendingPlayerThrowTicks<=0&&cfg.enablePlayerThrow&&playerThrowCooldown<=0&&planarDistance<=36&&lineOfSight){ throwPlayer(target,cfg); return; }
        // At close range each combo stage is tried once per tick. A disabled TNT or fireball stage
        // is skipped so the combo can still reach the throw, and a stage advances only when its
        // throw actually spawned.
        if(close){ if(rangedPressureCooldown>0) return; if(comboHits>=3&&comboStage==ComboStage.MELEE&&!cfg.enableTntThrow) comboStage=ComboStage.TNT_COMPLETE; if(comboHits>=3&&comboStage==ComboStage.MELEE&&cfg.enableTntThrow&&tntThrowCooldown<=0&&safeToThrowTnt(level,target)&&throwTntAtPlayer(level,target,cfg)) comboStage=ComboStage.TNT_COMPLETE; else if(comboHits>=5&&comboStage==ComboStage.TNT_COMPLETE&&!cfg.enableFireballs) comboStage=ComboStage.FIREBALL_COMPLETE; else if(comboHits>=5&&comboStage==ComboStage.TNT_COMPLETE&&lineOfSight&&throwFireball(level,target,true)) comboStage=ComboStage.FIREBALL_COMPLETE; return; }
        // While breaking an obstacle only TNT pressure is used. A grounded Kenny holds ranged
        // attacks within 10 blocks, and nothing is thrown beyond 30 blocks.
        if(breakingObstacle){ pressureBlockedPath(level,target); return; } if(rangedPressureCooldown>0||onGround()&&planarDistance<100)return; if(planarDistance>900) return;
        // Ranged attacks alternate fireball then TNT. The fireball is also taken when TNT is off
        // or cooling down, and airborne throws set an 8-tick gap instead of the 30 ticks set by
        // the throw itself.
        if(lineOfSight&&(rangedStep!=RangedStep.TNT||!cfg.enableTntThrow||tntThrowCooldown>0)&&throwFireball(level,target,false)){ rangedStep=RangedStep.TNT; if(!onGround())rangedPressureCooldown=8; return; } if(cfg.enableTntThrow&&tntThrowCooldown<=0&&safeToThrowTnt(level,target)&&lineOfSight&&(rangedStep==RangedStep.TNT||!cfg.enableFireballs) &&throwTntAtPlayer(level,target,cfg)){rangedStep=RangedStep.FIREBALL;if(!onGround())rangedPressureCooldown=8;return;}
        // As a last option within 12 blocks a nearby mob is flung at the player, which blocks
        // other ranged attacks for 30 ticks.
        if(planarDistance<=144&&cfg.enableMobThrow&&mobThrowCooldown<=0&&kickMobAtPlayer(level,target)){setAction(Action.THROW_MOB,28);mobThrowCooldown=cfg.mobThrowCooldownTicks;rangedPressureCooldown=30;} }
    /**
     * TNT is lobbed at a player within 30 blocks while Kenny is stuck, subject to the same
     * cooldowns and End dragon check.
     */
    private void pressureBlockedPath(ServerLevel level,LivingEntity target){ KennyConfig cfg=KennyConfig.get(); if(!(target instanceof ServerPlayer player)) return; if(cfg.enableTntThrow&&tntThrowCooldown<=0&&rangedPressureCooldown<=0&&distanceToSqr(player)<=900&&safeToThrowTnt(level,player)) throwTntAtPlayer(level,player,cfg); }
    private void pulseChaseDarkness(ServerLevel level,ServerPlayer target,KennyConfig cfg){ target.addEffect(new MobEffectInstance(MobEffects.DARKNESS,35,0,false,false)); KennySounds.play(level,target.blockPosition(),KennySounds.KENNY_HEARTBEAT_PANIC,SoundSource.HOSTILE,1.15F,0.85F); chaseDarknessCooldown=cfg.chaseDarknessCooldownTicks; }
    /**
     * The normal throw uses configured strengths; the sky throw uses a fixed horizontal speed and
     * the vertical speed for a 200-block apex.
     */
    private void throwPlayer(ServerPlayer target, KennyConfig cfg){ throwPlayer(target,cfg,cfg.playerThrowHorizontalStrength,cfg.playerThrowVerticalStrength); }
    private void throwPlayerSkyward(ServerPlayer target,KennyConfig cfg){ throwPlayer(target,cfg,SKY_THROW_HORIZONTAL_STRENGTH,KennyBallistics.verticalVelocityForHeight(SKY_THROW_HEIGHT)); }
    /**
     * Skipped when the player is almost directly on top of Kenny, since there is no away
     * direction. The motion packet is sent so the client applies the launch. Combo and ranged
     * cooldowns reset to zero so attacks resume at once, and a follow-up jump is queued.
     */
    private void throwPlayer(ServerPlayer target,KennyConfig cfg,double horizontalStrength,double verticalPower){ Vec3 away=target.position().subtract(position()); if(away.horizontalDistanceSqr()<=0.01) return; Vec3 horizontal=new Vec3(away.x,0,away.z).normalize().scale(horizontalStrength); target.setDeltaMovement(horizontal.x,verticalPower,horizontal.z); target.hurtMarked=true; target.connection.send(new ClientboundSetEntityMotionPacket(target)); setAction(Action.THROW_PLAYER,24); playerThrowCooldown=cfg.playerThrowCooldownTicks; comboHits=0; comboStage=ComboStage.MELEE; rangedStep=RangedStep.FIREBALL; pendingPlayerThrowTicks=0; postThrowJumpPending=true; rangedPressureCooldown=0; endFireballCooldown=0; tntThrowCooldown=0; }
    /**
     * Aims at the target's feet plus half a block at speed 1.05 with extra lift of clamp(0.18 +
     * 0.012 x distance, 0.22, 0.48): 10 blocks gives 0.30 and 30 blocks caps at 0.48. Cooldowns
     * apply only when the TNT was actually added.
     */
    private boolean throwTntAtPlayer(ServerLevel level,ServerPlayer target,KennyConfig cfg){ PrimedTnt tnt=new PrimedTnt(level,getX(),getY()+getBbHeight()*0.75,getZ(),this); tnt.setFuse(cfg.tntFuseTicks); Vec3 delta=target.position().add(0,0.5,0).subtract(tnt.position()); if(delta.lengthSqr()>0.01){double horizontal=delta.horizontalDistance(); delta=delta.normalize().scale(1.05D).add(0,Math.clamp(0.18D+horizontal*0.012D,0.22D,0.48D),0); tnt.setDeltaMovement(delta);} if(!level.addFreshEntity(tnt)) return false; setAction(Action.THROW_TNT,28); tntThrowCooldown=cfg.tntThrowCooldownTicks; rangedPressureCooldown=30; return true; }
    /**
     * Gain is the height difference plus tower apex clearance or 1. Gains above 3 use the
     * ballistic speed for that height, never below the configured jump speed. Tower jumps divide
     * the lead-predicted offset by the flight ticks to the target's height and cap it. Normal
     * jumps cover the distance over at least 10 ticks, clamped between 0.05 or 0.45 and the
     * configured speed.
     */
    private void jumpToward(LivingEntity target,KennyConfig cfg){ Vec3 desired=chaseDestination(target), delta=desired.subtract(position()), horizontal=new Vec3(delta.x,0,delta.z); double verticalGain=Math.max(0D,delta.y+(towerActive()?cfg.towerJumpApexClearance:1.0D)); double vertical=verticalGain>3D?Math.max(cfg.jumpVerticalSpeed,KennyBallistics.verticalVelocityForHeight(verticalGain)):cfg.jumpVerticalSpeed; if(towerActive()){ towerFlightTicksRemaining=KennyBallistics.ticksUntilDescendingHeight(vertical,target.getY()-getY()); towerBallisticVerticalVelocity=vertical; towerAscentTicksRemaining=KennyBallistics.ticksUntilPeak(vertical); Vec3 targetMotion=target.getDeltaMovement().multiply(1,0,1); horizontal=target.position().add(targetMotion.scale(cfg.towerJumpTargetLeadTicks)).subtract(position()).multiply(1,0,1).scale(1D/Math.max(1,towerFlightTicksRemaining)); towerBallisticHorizontalVelocity=capHorizontal(horizontal,cfg.jumpHorizontalSpeed); horizontal=towerBallisticHorizontalVelocity; }else{ double flight=Math.max(10D,KennyBallistics.ticksUntilPeak(vertical)); double minimumSpeed=verticalGain>3.0D?0.05D:0.45D; double speed=Math.clamp(horizontal.length()/flight,minimumSpeed,Math.max(minimumSpeed,cfg.jumpHorizontalSpeed)); if(horizontal.lengthSqr()>0.01) horizontal=horizontal.normalize().scale(speed);} setDeltaMovement(horizontal.x,vertical,horizontal.z); setAction(Action.JUMP,20); jumpCooldown=cfg.jumpCooldownTicks; }

    /**
     * Scales the whole vector so its horizontal length is at most the maximum; for example (3, 0,
     * 4) with maximum 1 becomes (0.6, 0, 0.8).
     */
    private static Vec3 capHorizontal(Vec3 velocity,double maximum){ double h=velocity.horizontalDistance(); return h>maximum?velocity.scale(maximum/h):velocity; }

    /**
     * Candidates must be alive, in front of Kenny, not the dragon and not already thrown. Only the
     * first 32 are compared and the nearest wins. The mob is dismounted, its AI and gravity turned
     * off, and it is launched at the player's middle, or along Kenny's look when they overlap,
     * with a 60-tick lifetime.
     */
    private boolean kickMobAtPlayer(ServerLevel level, ServerPlayer target){ double range=KennyConfig.get().mobThrowRange; List<Mob> mobs=level.getEntitiesOfClass(Mob.class,getBoundingBox().inflate(range),mob->mob!=this&&mob!=thrownMob&&mob.isAlive()&&!(mob instanceof EnderDragon)&&KennyTargeting.inFront(this,mob)); if(mobs.isEmpty()) return false; Mob mob=null; double best=Double.MAX_VALUE; for(int i=0;i<Math.min(32,mobs.size());i++){Mob candidate=mobs.get(i);double distance=distanceToSqr(candidate);if(distance<best){best=distance;mob=candidate;}} if(mob==null)return false; thrownMobHadNoAi=mob.isNoAi(); mob.stopRiding(); mob.setNoAi(true); mob.setNoGravity(true); Vec3 direction=target.position().add(0,target.getBbHeight()*0.5,0).subtract(mob.position().add(0,mob.getBbHeight()*0.5,0)); if(direction.lengthSqr()<0.01) direction=getLookAngle(); mob.setDeltaMovement(direction.normalize().scale(KennyConfig.get().mobThrowSpeed)); mob.hurtMarked=true; thrownMob=mob; thrownMobTarget=target; thrownMobLastPosition=mob.position(); thrownMobTicks=60; return true; }
    /**
     * Each tick the mob's speed is reset to mobThrowSpeed along its current heading; it is
     * released when it expires, dies or nearly stops. Hits are found in a box swept from last to
     * current position, padded at least 1.2 blocks, and only the aimed player can be struck. A hit
     * deals damage, restores gravity and AI, and slows the mob to a fifth.
     */
    private void tickThrownMob(ServerLevel level){ if(thrownMob==null) return; if(thrownMob.isRemoved()||!thrownMob.isAlive()||--thrownMobTicks<=0){releaseThrownMob();return;} Vec3 current=thrownMob.position(), previous=thrownMobLastPosition==null?current.subtract(thrownMob.getDeltaMovement()):thrownMobLastPosition; Vec3 velocity=thrownMob.getDeltaMovement(); if(velocity.lengthSqr()<=0.01){releaseThrownMob();return;} thrownMob.setDeltaMovement(velocity.normalize().scale(KennyConfig.get().mobThrowSpeed)); thrownMob.hurtMarked=true; AABB swept=new AABB(previous,current).inflate(Math.max(1.2,thrownMob.getBbWidth()*0.75),Math.max(1.2,thrownMob.getBbHeight()*0.5),Math.max(1.2,thrownMob.getBbWidth()*0.75)); List<ServerPlayer> hits=level.getEntitiesOfClass(ServerPlayer.class,swept,player->KennyTargeting.validPlayer(player)&&(thrownMobTarget==null||player.getUUID().equals(thrownMobTarget.getUUID()))); thrownMobLastPosition=current; if(hits.isEmpty()) return; ServerPlayer hit=hits.getFirst(); hit.hurtServer(level,damageSources().mobAttack(this),(float)KennyConfig.get().mobThrowDamage); thrownMob.setNoGravity(false); thrownMob.setNoAi(thrownMobHadNoAi); thrownMob.setDeltaMovement(thrownMob.getDeltaMovement().scale(0.2D)); thrownMob=null; thrownMobTarget=null; thrownMobLastPosition=null; }
    /**
     * Restores gravity and the remembered AI flag only on a mob that still exists, then clears
     * every thrown-mob field.
     */
    private void releaseThrownMob(){ if(thrownMob!=null&&!thrownMob.isRemoved()){thrownMob.setNoGravity(false); thrownMob.setNoAi(thrownMobHadNoAi);} thrownMob=null; thrownMobTarget=null; thrownMobLastPosition=null; thrownMobHadNoAi=false; }
    /**
     * Every 20 ticks, up to 32 monsters within 24 blocks that target Kenny drop that target and
     * stop moving.
     */
    private void tickHostileAlliance(ServerLevel level){ if(!KennyConfig.get().hostileMobAlliance||tickCount%20!=0) return; List<Monster> monsters=level.getEntitiesOfClass(Monster.class,getBoundingBox().inflate(24),mob->mob!=this&&mob.getTarget()==this); for(int i=0;i<Math.min(32,monsters.size());i++){Monster mob=monsters.get(i);mob.setTarget(null);mob.getNavigation().stop();} }
    /**
     * Outside the End TNT is always allowed; in the End it is held while a live dragon is within
     * 14 blocks of the target.
     */
    private boolean safeToThrowTnt(ServerLevel level, ServerPlayer target){ if(!isInTheEnd()) return true; return level.getEntitiesOfClass(EnderDragon.class,target.getBoundingBox().inflate(14),LivingEntity::isAlive).isEmpty(); }
    /**
     * A forced shot skips the rule that a normal shot needs the target more than 2 blocks higher
     * or at least 10 blocks away; no shot goes past 30 blocks or when the two points nearly
     * coincide.
     */
    private boolean throwFireball(ServerLevel level, LivingEntity target, boolean force){ KennyConfig cfg=KennyConfig.get(); if(!cfg.enableFireballs||endFireballCooldown>0) return false; double upward=target.getY()-getY(), dx=target.getX()-getX(), dz=target.getZ()-getZ(), horizontalDistanceSq=dx*dx+dz*dz; if(!force&&upward<=2.0&&horizontalDistanceSq<100) return false; if(horizontalDistanceSq>900) return false; Vec3 start=position().add(0,getBbHeight()*0.82,0), end=target.position().add(0,target.getBbHeight()*0.55,0), direction=end.subtract(start); if(direction.lengthSqr()<0.01) return false;
        // Launched from 82% of Kenny's height toward 55% of the target's height at speed 0.55;
        // cooldowns apply only after the fireball spawns.
        direction=direction.normalize().scale(0.55D); SmallFireball fireball=new SmallFireball(level,this,direction); fireball.setPos(start.x,start.y,start.z); if(!level.addFreshEntity(fireball)) return false; level.playSound(null,blockPosition(),SoundEvents.BLAZE_SHOOT,SoundSource.HOSTILE,1.5F,0.65F+random.nextFloat()*0.2F); setAction(Action.THROW_FIREBALL,24); endFireballCooldown=cfg.fireballCooldownTicks; rangedPressureCooldown=30; return true; }


    /**
     * Returns true while breaking is under way, so callers suppress other movement. A new scan
     * runs only after lowMotionTicks reaches max(5, chaseStuckTicks) and the cooldown has expired,
     * and an empty scan waits 5 ticks. Each pass breaks at most 24 blocks from at most 48
     * inspected, and the cooldown only counts down on calls.
     */
    private boolean tickObstacleBreaking(ServerLevel level){ if(breakBlockCooldown>0) breakBlockCooldown--; if(!KennyConfig.get().enableBlockBreaking){ breakQueue.clear(); return false; } LivingEntity target=getTarget(); if(target==null){ breakQueue.clear(); return false; } int blockedThreshold=Math.max(5,KennyConfig.get().chaseStuckTicks); if(breakQueue.isEmpty()){ if(lowMotionTicks<blockedThreshold||breakBlockCooldown>0) return false; breakQueue.addAll(blockingBlocksAhead(level,target)); if(breakQueue.isEmpty()){breakBlockCooldown=5;return false;} } if(breakQueue.isEmpty()) return false; if(breakBlockCooldown>0) return true; boolean broke=false; int attempts=0, inspected=0; while(!breakQueue.isEmpty()&&attempts<24&&inspected++<48){ BlockPos pos=breakQueue.removeFirst(); if(tryBreakRelevantBlock(level,pos)){ broke=true; attempts++; } } if(broke){breakBlockCooldown=Math.max(1,KennyConfig.get().blockBreakCooldownTicks); setAction(Action.BREAK_BLOCKS,18);} return broke||!breakQueue.isEmpty(); }
    /**
     * Probes half a width plus 0.6 blocks ahead at foot level toward the chase point. A solid
     * block there with open space for Kenny's full height above it is one worth jumping over
     * instead of breaking.
     */
    private boolean canStepOneBlock(ServerLevel level, LivingEntity target){ if(!onGround()||isInWater()||!horizontalCollision) return false; Vec3 motion=chaseDestination(target).subtract(position()).multiply(1,0,1); if(motion.lengthSqr()<0.01) return false; Vec3 step=motion.normalize().scale(getBbWidth()*0.5+0.6); BlockPos obstacle=BlockPos.containing(getX()+step.x,getY()+0.1,getZ()+step.z); if(level.getBlockState(obstacle).getCollisionShape(level,obstacle).isEmpty()) return false; int clearance=(int)Math.ceil(getBbHeight()); for(int y=1;y<=clearance;y++){ BlockPos above=obstacle.above(y); if(!level.getBlockState(above).getCollisionShape(level,above).isEmpty()) return false; } return true; }
    /**
     * Scans Kenny's box widened by half a block and stretched 2.5 blocks toward the chase point,
     * from KennyRules.unstuckMinBlockY upward for at most blockBreakHeight rows. Only breakable
     * blocks whose collision box meets the sweep are kept, nearest to Kenny's middle first.
     */
    private List<BlockPos> blockingBlocksAhead(ServerLevel level, LivingEntity target){ List<BlockPos> result=new ArrayList<>(); Vec3 motion=chaseDestination(target).subtract(position()).multiply(1,0,1); AABB swept=getBoundingBox().inflate(0.5,0.2,0.5); if(motion.lengthSqr()>=0.01) swept=swept.expandTowards(motion.normalize().scale(2.5D)); int minX=(int)Math.floor(swept.minX),maxX=(int)Math.floor(swept.maxX),minY=KennyRules.unstuckMinBlockY(getY()),maxY=Math.min((int)Math.floor(swept.maxY),minY+KennyConfig.get().blockBreakHeight-1),minZ=(int)Math.floor(swept.minZ),maxZ=(int)Math.floor(swept.maxZ); for(int y=minY;y<=maxY;y++) for(int x=minX;x<=maxX;x++) for(int z=minZ;z<=maxZ;z++){ BlockPos pos=new BlockPos(x,y,z); if(!isBreakableObstacle(level,pos)) continue; BlockState state=level.getBlockState(pos); if(state.getCollisionShape(level,pos).bounds().move(pos).intersects(swept)) result.add(pos); } result.sort(Comparator.comparingDouble(p->p.distToCenterSqr(getX(),getY()+getBbHeight()*0.5,getZ()))); return result; }
    /**
     * Both bounds are exclusive, so the lowest world row and the maximum Y are never touched.
     */
    private boolean levelBounds(ServerLevel level,BlockPos pos){return pos.getY()>level.getMinY()&&pos.getY()<level.getMaxY();}
    private boolean tryBreakRelevantBlock(ServerLevel level,BlockPos pos){ return tryBreakRelevantBlock(level,pos,true); }
    /**
     * The mob griefing rule, world bounds, loaded chunks and the world border are all checked
     * before breaking; broken blocks drop items.
     */
    private boolean tryBreakRelevantBlock(ServerLevel level,BlockPos pos,boolean playSound){ if(!level.getGameRules().get(GameRules.MOB_GRIEFING)||!levelBounds(level,pos)||!level.isLoaded(pos)||!level.getWorldBorder().isWithinBounds(pos)) return false; BlockState state=level.getBlockState(pos); if(!canBreak(state,level,pos)) return false; if(level.destroyBlock(pos,true,this,64)){if(playSound) KennySounds.play(level,pos,KennySounds.CRAWL_SCRAPE,SoundSource.HOSTILE,1.0F,0.8F+random.nextFloat()*0.25F); return true;} return false; }
    /**
     * Performs the same checks as tryBreakRelevantBlock without breaking, for use while scanning.
     */
    private boolean isBreakableObstacle(ServerLevel level,BlockPos pos){ if(!level.getGameRules().get(GameRules.MOB_GRIEFING)||!levelBounds(level,pos)||!level.isLoaded(pos)||!level.getWorldBorder().isWithinBounds(pos)) return false; BlockState state=level.getBlockState(pos); return canBreak(state,level,pos); }
    /**
     * Bedrock and blocks with no collision are never breakable; config can blacklist blocks by
     * registry id and can restrict breaking to the tag.
     */
    private boolean canBreak(BlockState state, ServerLevel level, BlockPos pos){ if(state.is(Blocks.BEDROCK) || state.getCollisionShape(level,pos).isEmpty()) return false; KennyConfig cfg=KennyConfig.get(); if(cfg.blockBreakBlacklisted(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return false; return !cfg.restrictBlockBreakingToTag || state.is(BREAKABLE_BY_KENNY); }
    /**
     * Turns toward the target by at most facingTurnSpeedDegrees per call along the shorter way
     * round; from yaw 0 toward 90 with a limit of 20 the new yaw is 20. Body and head follow, and
     * pitch is reset to level.
     */
    private void faceTarget(LivingEntity target){ Vec3 delta=target.position().subtract(position()); if(delta.horizontalDistanceSqr()<=1.0E-6D) return; float wantedYaw=(float)(Math.toDegrees(Math.atan2(delta.z,delta.x))-90.0D); float max=KennyConfig.get().facingTurnSpeedDegrees; float current=Mth.wrapDegrees(getYRot()); float yaw=Mth.wrapDegrees(current+Math.clamp(Mth.wrapDegrees(wantedYaw-current),-max,max)); setYRot(yaw); setYBodyRot(yaw); setYHeadRot(yaw); setXRot(0F); }

    /**
     * Dying Kenny never attacks. Each attack sets the attack flag and cooldown and plays a screech
     * plus a scream one time in four, otherwise a hit sound.
     */
    @Override public boolean doHurtTarget(ServerLevel level, Entity target){ if(isKennyDying()||isDeadOrDying()) return false; entityData.set(ATTACKING,true); attackCooldown=KennyConfig.get().attackCooldownTicks; KennySounds.play(level,blockPosition(),KennySounds.ATTACK_SCREECH,SoundSource.HOSTILE,1.8F,0.9F+random.nextFloat()*0.2F); KennySounds.play(level,blockPosition(),random.nextInt(4)==0?KennySounds.KENNY_SCREAM:KennySounds.KENNY_HIT,SoundSource.HOSTILE,1.4F,0.95F);
        // With one-hit enabled, non-player living targets take max(2 x max health, 1000).
        // Successful hits add a horizontal push of min(1.6, knockback x 0.18) with 0.28 lift, so
        // knockback 5 gives 0.9.
        boolean hurt=target instanceof LivingEntity living&&!(target instanceof Player)&&KennyConfig.get().oneHitNonPlayerMobs?living.hurtServer(level,damageSources().mobAttack(this),Math.max(living.getMaxHealth()*2F,1000F)):super.doHurtTarget(level,target); if(!hurt) return false; Vec3 knockback=target.position().subtract(position()).multiply(1,0,1); if(knockback.lengthSqr()>0.01D){ knockback=knockback.normalize().scale(Math.min(1.6D,KennyConfig.get().attackKnockback*0.18D)); target.push(knockback.x,0.28D,knockback.z); target.hurtMarked=true; } KennyConfig cfg=KennyConfig.get();
        // Each player hit has a 10% chance of an immediate sky throw when throws are on and none is
        // pending. Otherwise it adds to the combo, and the seventh hit schedules the delayed throw.
        if(target instanceof ServerPlayer player&&playerThrowCooldown<=0){ if(cfg.enablePlayerThrow&&pendingPlayerThrowTicks<=0&&random.nextInt(100)<SKY_THROW_CHANCE_PERCENT&&player.position().subtract(position()).horizontalDistanceSqr()>0.01D) throwPlayerSkyward(player,cfg); else{comboHits++; if(comboHits>=7&&pendingPlayerThrowTicks<=0) pendingPlayerThrowTicks=cfg.playerThrowDelayTicks;} }
        return true; }
    /**
     * Runs the vertical breach first and skips the rest of the tick if it broke anything. A player
     * more than 3 blocks above gets a run-up point. Every fifth tick progress is sampled: moving
     * 0.2 blocks, or being within 2 blocks with sight, resets the stuck counter.
     */
    private void tickDirectCombat(ServerLevel level, LivingEntity target){ if(isSpawning()) return; getNavigation().stop(); setAggressive(true); setSprinting(true); if(tickVerticalBreach(level,target)){ breakQueue.clear(); lowMotionTicks=0; return; } if(towerActive()&&!onGround()) towerPhase=TowerPhase.AIRBORNE; KennyConfig cfg=KennyConfig.get(); double verticalGap=target.getY()-getY(); boolean playerIsAbove=verticalGap>3.0D; if(!towerActive()){ if(playerIsAbove&&cfg.enableJumpAttack&&towerApproachOffset==null) towerApproachOffset=chooseTowerApproachOffset(level,target); else if(!playerIsAbove) towerApproachOffset=null; } steerStraightToTarget(target); if(tickCount%5==0){Vec3 now=position(); boolean progressed=lastProgressPosition==null||now.distanceToSqr(lastProgressPosition)>=0.04D||distanceToSqr(target)<=4.0D&&getSensing().hasLineOfSight(target);lowMotionTicks=progressed?0:lowMotionTicks+5;lastProgressPosition=now;}
        // A collision jumps the stuck counter straight to the threshold, and breaking is attempted
        // only while colliding. Kenny is ready to launch a tower jump within max(1.5, half width +
        // 0.75) of the run-up point; for width 1 that is 1.5 blocks.
        boolean smallObstacle=canStepOneBlock(level,target); boolean collided=horizontalCollision; if(collided) lowMotionTicks=Math.max(lowMotionTicks,cfg.chaseStuckTicks); boolean breaking=collided&&tickObstacleBreaking(level); Vec3 horizontalTargetMotion=target.getDeltaMovement(); double targetDistance=target.position().subtract(position()).horizontalDistanceSqr(); Vec3 runUpPosition=towerApproachOffset==null?target.position():target.position().add(towerApproachOffset); double runUpTolerance=Math.max(1.5D,getBbWidth()*0.5D+0.75D); boolean readyForTowerLaunch=playerIsAbove&&towerApproachOffset!=null&&runUpPosition.subtract(position()).horizontalDistanceSqr()<=runUpTolerance*runUpTolerance;
        // A jump needs no active breaking, the jump attack enabled, a ready cooldown and ground
        // contact, plus one reason: tower launch, pending post-throw jump at 6 or more blocks, a
        // moving target at 12 or more blocks, a step-up obstacle, or a collision.
        boolean shouldTacticalJump=!breaking&&cfg.enableJumpAttack&&jumpCooldown<=0&&onGround()&&(readyForTowerLaunch||postThrowJumpPending&&targetDistance>=36.0D||horizontalTargetMotion.horizontalDistanceSqr()>0.01D&&targetDistance>=144.0D||smallObstacle&&horizontalCollision||collided&&!breaking);
        // beginTowerJump runs before jumpToward so the jump is computed as tower ballistics. While
        // a tower jump is airborne, blocks in the flight path are broken. Melee and ranged attacks
        // are then tried every tick regardless of movement.
        if(shouldTacticalJump){ breakQueue.clear(); if(readyForTowerLaunch) beginTowerJump(level,target); jumpToward(target,cfg); lowMotionTicks=0; if(postThrowJumpPending&&targetDistance>=36.0D) postThrowJumpPending=false; } if(towerActive()&&!onGround()) breaking |= breakAirborneObstacles(level,target); if(!shouldTacticalJump&&!breaking&&lowMotionTicks>=cfg.chaseStuckTicks) breaking=tickObstacleBreaking(level); tryDirectMelee(level,target); tickCombatAttacks(level,target,breaking); }
    /**
     * Fires when a player target is directly below within the breach width as judged by
     * KennyRules. It digs from the block under Kenny's feet down at most three layers, but never
     * into the layer at the target's feet. For feet at 70 and a target at 64 that breaks layers
     * 69, 68 and 67.
     */
    private boolean tickVerticalBreach(ServerLevel level,LivingEntity target){
        KennyConfig config=KennyConfig.get();
        if(!(target instanceof ServerPlayer)||!config.enableBlockBreaking||!onGround()||isInWater()||tickCount%VERTICAL_BREACH_INTERVAL_TICKS!=0||!KennyRules.targetDirectlyBelow(getX(),getY(),getZ(),target.getX(),target.getY(),target.getZ(),VERTICAL_BREACH_WIDTH))return false;
        // top is the block just under Kenny's feet, and minimumY sits one block above the target's
        // foot block.
        int startX=KennyRules.centeredBlockStart(getX(),VERTICAL_BREACH_WIDTH),startZ=KennyRules.centeredBlockStart(getZ(),VERTICAL_BREACH_WIDTH),top=(int)Math.floor(getBoundingBox().minY-0.01D),minimumY=(int)Math.floor(target.getY())+1;
        boolean broke=false;
        for(int depth=0;depth<VERTICAL_BREACH_DEPTH&&top-depth>=minimumY;depth++)for(int x=0;x<VERTICAL_BREACH_WIDTH;x++)for(int z=0;z<VERTICAL_BREACH_WIDTH;z++)broke|=tryBreakRelevantBlock(level,new BlockPos(startX+x,top-depth,startZ+z),false);
        if(broke){setAction(Action.BREAK_BLOCKS,10);KennySounds.play(level,blockPosition(),KennySounds.CRAWL_SCRAPE,SoundSource.HOSTILE,1.25F,0.68F+random.nextFloat()*0.16F);}
        // Returns true only if a block broke, so tickDirectCombat skips normal chasing for that
        // tick.
        return broke;
    }
    /**
     * Airborne tower flight uses its own steering. In water Kenny swims straight at the chase
     * point in 3D. On land it runs until within max(1.5, 0.45 x combined widths), then damps
     * horizontal motion to 35%. During run-up speed eases to max(0.08, distance x 0.25), so at
     * speed 0.6 and 2 blocks away it moves 0.5.
     */
    private void steerStraightToTarget(LivingEntity target){ if(towerActive()&&!onGround()){ steerTowerFlight(target); return; } Vec3 desired=chaseDestination(target), delta=desired.subtract(position()); double stopDistance=Math.max(1.5D,(getBbWidth()+target.getBbWidth())*0.45D); double speed=Math.max(0.25D,getAttributeValue(Attributes.MOVEMENT_SPEED)); Vec3 motion=getDeltaMovement(); if(isInWater()){ Vec3 swim=delta.lengthSqr()>0.01D?delta.normalize().scale(speed):Vec3.ZERO; setDeltaMovement(swim); } else if(delta.horizontalDistanceSqr()>stopDistance*stopDistance){ double shortRunUpSpeed=towerActive()?Math.min(speed,Math.max(0.08D,delta.horizontalDistance()*0.25D)):speed; Vec3 horizontal=new Vec3(delta.x,0,delta.z).normalize().scale(shortRunUpSpeed); setDeltaMovement(horizontal.x,motion.y,horizontal.z); } else setDeltaMovement(motion.x*0.35D,motion.y,motion.z*0.35D); hurtMarked=true; }

    /**
     * Locks the target's UUID and current Y as the landing height and zeroes the ballistic fields;
     * jumpToward fills them in right after.
     */
    private void beginTowerJump(ServerLevel level,LivingEntity target){ if(towerApproachOffset==null) towerApproachOffset=chooseTowerApproachOffset(level,target); towerPhase=TowerPhase.LOCKED_GROUND; towerJumpTargetId=target.getUUID(); towerBallisticHorizontalVelocity=Vec3.ZERO; towerFlightTicksRemaining=0; towerBallisticVerticalVelocity=0; towerAscentTicksRemaining=0; towerTargetLandingY=target.getY(); }

    /**
     * Flight ticks decrease each call but never below 1 in the maths. Desired velocity is the
     * lead-predicted landing offset divided by remaining ticks, moved toward by at most
     * towerJumpAirCorrection per tick and capped. The simulated vertical speed decays by gravity
     * 0.08 and drag 0.98 only during ascent; actual vertical motion is left to physics.
     */
    private void steerTowerFlight(LivingEntity target){ KennyConfig config=KennyConfig.get(); int ticks=Math.max(1,towerFlightTicksRemaining--); Vec3 targetMotion=target.getDeltaMovement().multiply(1.0D,0.0D,1.0D); Vec3 predictedLanding=target.position().add(targetMotion.scale(Math.min(config.towerJumpTargetLeadTicks,ticks))); Vec3 desiredVelocity=predictedLanding.subtract(position()).multiply(1.0D,0.0D,1.0D).scale(1.0D/ticks); Vec3 correction=desiredVelocity.subtract(towerBallisticHorizontalVelocity); double correctionLength=correction.horizontalDistance(); if(correctionLength>config.towerJumpAirCorrection) correction=correction.scale(config.towerJumpAirCorrection/correctionLength); towerBallisticHorizontalVelocity=capHorizontal(towerBallisticHorizontalVelocity.add(correction),config.jumpHorizontalSpeed); if(towerAscentTicksRemaining>0){ towerBallisticVerticalVelocity=(towerBallisticVerticalVelocity-0.08D)*0.98D; towerAscentTicksRemaining--; } Vec3 motion=getDeltaMovement(); setDeltaMovement(towerBallisticHorizontalVelocity.x,motion.y,towerBallisticHorizontalVelocity.z); hurtMarked=true; }

    /**
     * Before a tower jump the chase point is the run-up spot; during one it is the target's
     * position led by its horizontal motion; otherwise it is the target itself.
     */
    private Vec3 chaseDestination(LivingEntity target){ if(towerApproachOffset!=null&&!towerActive()) return target.position().add(towerApproachOffset); if(towerActive()){ Vec3 motion=target.getDeltaMovement().multiply(1.0D,0.0D,1.0D); return target.position().add(motion.scale(KennyConfig.get().towerJumpTargetLeadTicks)); } return target.position(); }

    /**
     * Starts from the direction target-to-Kenny, or the target's look, or +X when those are too
     * short. Eight directions 45 degrees apart are tried, keeping the first where Kenny's box fits
     * on the ground there and in the air at least 3 blocks out just above the target's feet.
     * Otherwise the straight-back point is used.
     */
    private Vec3 chooseTowerApproachOffset(ServerLevel level,LivingEntity target){ Vec3 pathToKenny=position().subtract(target.position()).multiply(1,0,1); if(pathToKenny.horizontalDistanceSqr()<0.01D){ Vec3 look=target.getLookAngle().multiply(1,0,1); pathToKenny=look.horizontalDistanceSqr()<0.01D?new Vec3(1,0,0):look; } pathToKenny=pathToKenny.normalize(); double distance=Math.max(KennyConfig.get().towerJumpRunUpDistance,getBbWidth()+1.25D); Vec3 fallback=pathToKenny.scale(distance); for(int i=0;i<8;i++){ double angle=Math.PI*2.0D*i/8.0D; double cos=Math.cos(angle), sin=Math.sin(angle); Vec3 candidate=new Vec3(pathToKenny.x*cos-pathToKenny.z*sin,0.0D,pathToKenny.x*sin+pathToKenny.z*cos).scale(distance); AABB ground=getBoundingBox().move(target.getX()+candidate.x-getX(),0,target.getZ()+candidate.z-getZ()); Vec3 airDirection=candidate.normalize().scale(Math.max(3.0D,getBbWidth()+1.25D)); AABB air=getBoundingBox().move(target.getX()+airDirection.x-getX(),target.getY()+0.1D-getY(),target.getZ()+airDirection.z-getZ()); if(level.noCollision(this,ground)&&level.noCollision(this,air)) return candidate; } return fallback; }

    /**
     * Skipped without breaking or griefing, and optionally when not ascending. The box is swept
     * along motion and widened by the configured radius, with at most 96 cells inspected. Blocks
     * under the target's feet within reach are kept so the landing floor survives. After breaking
     * a ceiling with no bedrock met, upward velocity is restored if physics stopped the climb.
     */
    private boolean breakAirborneObstacles(ServerLevel level,LivingEntity target){ if(!KennyConfig.get().enableBlockBreaking||!level.getGameRules().get(GameRules.MOB_GRIEFING)) return false; Vec3 motion=getDeltaMovement(); boolean ascending=towerAscentTicksRemaining>0||motion.y>0.01D; if(KennyConfig.get().towerJumpBreakOnlyWhileAscending&&!ascending) return false; double pathY=towerAscentTicksRemaining>0?Math.max(motion.y,towerBallisticVerticalVelocity):motion.y; Vec3 look=new Vec3(motion.x,pathY,motion.z); if(look.lengthSqr()<1.0E-4D) return false; int radius=KennyConfig.get().towerJumpBreakRadius; AABB swept=getBoundingBox().expandTowards(look).inflate(radius,0.2D,radius); int minX=(int)Math.floor(swept.minX),maxX=(int)Math.floor(swept.maxX),minY=Math.max(level.getMinY()+1,(int)Math.floor(getBoundingBox().minY)),maxY=Math.min(level.getMaxY()-1,(int)Math.floor(swept.maxY)),minZ=(int)Math.floor(swept.minZ),maxZ=(int)Math.floor(swept.maxZ),targetY=(int)Math.floor(target.getY())-1; double range=Math.max(1.25D,target.getBbWidth()+0.75D); boolean broke=false, bedrock=false; int inspected=0; for(int y=minY;y<=maxY;y++)for(int x=minX;x<=maxX;x++)for(int z=minZ;z<=maxZ;z++){ if(++inspected>96) break; double feetDx=x+0.5D-target.getX(), feetDz=z+0.5D-target.getZ(); if(y==targetY&&feetDx*feetDx+feetDz*feetDz<=range*range) continue; BlockPos p=new BlockPos(x,y,z); BlockState state=level.getBlockState(p); if(state.getCollisionShape(level,p).isEmpty()||!state.getCollisionShape(level,p).bounds().move(p).intersects(swept)) continue; if(state.is(Blocks.BEDROCK)) bedrock=true; else broke|=tryBreakRelevantBlock(level,p,false); } if(broke){ setAction(Action.BREAK_BLOCKS,8); KennySounds.play(level,blockPosition(),KennySounds.CRAWL_SCRAPE,SoundSource.HOSTILE,1F,0.8F+random.nextFloat()*0.25F); if(!bedrock&&motion.y<=0.0D&&towerBallisticVerticalVelocity>0.0D){ setDeltaMovement(towerBallisticHorizontalVelocity.x,towerBallisticVerticalVelocity,towerBallisticHorizontalVelocity.z); hurtMarked=true; } } return broke; }

    /**
     * Resets every tower field, including the run-up offset, so the next chase recomputes it from
     * scratch.
     */
    private void clearTowerJump(){ towerApproachOffset=null; towerPhase=TowerPhase.NONE; towerJumpTargetId=null; towerBallisticHorizontalVelocity=Vec3.ZERO; towerFlightTicksRemaining=0; towerBallisticVerticalVelocity=0; towerAscentTicksRemaining=0; towerTargetLandingY=0; }
    private boolean towerActive(){ return towerPhase!=TowerPhase.NONE; }

    /**
     * Digs a 4 by 4 area centred on Kenny, starting at the block under its feet and going down
     * towerJumpLandingSmashDepth layers.
     */
    private void smashTowerLanding(ServerLevel level){ KennyConfig config=KennyConfig.get(); if(!config.towerJumpLandingSmashEnabled||!config.enableBlockBreaking||!level.getGameRules().get(GameRules.MOB_GRIEFING)) return; BlockPos center=BlockPos.containing(getX(),getBoundingBox().minY-0.01D,getZ()); int startX=KennyRules.centeredBlockStart(getX(),TOWER_LANDING_SMASH_WIDTH),startZ=KennyRules.centeredBlockStart(getZ(),TOWER_LANDING_SMASH_WIDTH); boolean broke=false; for(int depth=0;depth<config.towerJumpLandingSmashDepth;depth++)for(int x=0;x<TOWER_LANDING_SMASH_WIDTH;x++)for(int z=0;z<TOWER_LANDING_SMASH_WIDTH;z++) broke|=tryBreakRelevantBlock(level,new BlockPos(startX+x,center.getY()-depth,startZ+z),false); if(broke){ setAction(Action.BREAK_BLOCKS,8); KennySounds.play(level,center,KennySounds.CRAWL_SCRAPE,SoundSource.HOSTILE,1.2F,0.72F+random.nextFloat()*0.18F); } }

    /**
     * Clears fireball and TNT cooldowns and starts with a fireball when enabled. Ranged pressure
     * is held for at least 17 ticks, which covers the two 8-tick volley delays.
     */
    private void startTowerLandingVolley(ServerPlayer target){ KennyConfig config=KennyConfig.get(); if(!config.enableFireballs&&!config.enableTntThrow) return; endFireballCooldown=0; tntThrowCooldown=0; rangedStep=config.enableFireballs?RangedStep.FIREBALL:RangedStep.TNT; towerLandingVolleyTicks=TOWER_LANDING_VOLLEY_DELAY_TICKS; rangedPressureCooldown=Math.max(rangedPressureCooldown,17); setTarget(target); }

    /**
     * Acts when the counter reaches zero. A fireball shot schedules TNT 8 ticks later if TNT is
     * enabled; a TNT shot, or a missing or invalid target, ends the volley with the step back at
     * FIREBALL.
     */
    private void tickTowerLandingVolley(ServerLevel level){ if(towerLandingVolleyTicks<=0||--towerLandingVolleyTicks>0) return; if(!(getTarget() instanceof ServerPlayer target)||!KennyTargeting.validPlayer(target)||target.level()!=level){rangedStep=RangedStep.FIREBALL;return;} KennyConfig config=KennyConfig.get(); if(rangedStep==RangedStep.FIREBALL){ throwFireball(level,target,true); rangedStep=RangedStep.TNT; if(config.enableTntThrow){towerLandingVolleyTicks=TOWER_LANDING_VOLLEY_DELAY_TICKS;return;} } else if(config.enableTntThrow&&safeToThrowTnt(level,target)) throwTntAtPlayer(level,target,config); rangedStep=RangedStep.FIREBALL; }

    /**
     * Melee needs a ready cooldown, a height gap of at most 4 blocks and line of sight; reach is
     * max(4, half Kenny's width + target width + 2).
     */
    private boolean tryDirectMelee(ServerLevel level, LivingEntity target){ if(attackCooldown>0||Math.abs(target.getY()-getY())>4D||!getSensing().hasLineOfSight(target)) return false; double reach=Math.max(4D,getBbWidth()*0.5D+target.getBbWidth()+2D); return distanceToSqr(target)<=reach*reach&&doHurtTarget(level,target); }
    /**
     * Called when no valid target is in the level; clears stuck tracking, breaking, the landing
     * volley and any tower jump.
     */
    private void resetCombatSupport(){ lowMotionTicks=0; lastProgressPosition=null; breakQueue.clear(); setAggressive(false); setSprinting(false); towerLandingVolleyTicks=0; clearTowerJump(); }
    /**
     * Ambient and head particles run on fixed intervals. Footsteps play only while moving
     * horizontally faster than 0.05. Chase sounds play with a player target and idle sounds with
     * none, each with its own countdown, and water adds a gurgle every 60 ticks.
     */
    private void tickSoundsAndParticles(ServerLevel level){ KennyConfig cfg=KennyConfig.get(); if(cfg.enableAmbientSoulParticles&&tickCount%cfg.ambientSoulParticleIntervalTicks==0) KennyParticles.ambient(level,this); if(tickCount%12==0) KennyParticles.headSoul(level,this); boolean moving=getDeltaMovement().horizontalDistanceSqr()>0.0025D; if(moving&&cfg.enableFootstepSounds&&--footstepCooldown<=0){footstepCooldown=cfg.footstepIntervalTicks; BlockPos p=blockPosition(); SoundEvent sound=switch(random.nextInt(3)){case 0->KennySounds.KENNY_WALK;case 1->KennySounds.WALK_STEP;default->KennySounds.FOOTSTEP_WEIRD;}; KennySounds.play(level,p,sound,SoundSource.HOSTILE,1.25F,0.9F);} if(getTarget() instanceof Player&&cfg.enableChaseSounds&&--chaseSoundCooldown<=0){chaseSoundCooldown=cfg.chaseSoundIntervalTicks; BlockPos p=blockPosition(); SoundEvent sound=switch(random.nextInt(3)){case 0->KennySounds.KENNY_CHASE;case 1->KennySounds.KENNY_FOOTSTEPS_CHASE;default->KennySounds.CHASE_BREATH;}; KennySounds.play(level,p,sound,SoundSource.HOSTILE,1.6F,1.0F);} else if(getTarget()==null&&cfg.enableIdleSounds&&--idleSoundCooldown<=0){idleSoundCooldown=cfg.idleSoundIntervalTicks; BlockPos p=blockPosition(); SoundEvent sound=switch(random.nextInt(4)){case 0->KennySounds.KENNY_IDLE;case 1->KennySounds.IDLE_BREATH;case 2->KennySounds.BREATH;default->KennySounds.LAUGH_LOW;}; KennySounds.play(level,p,sound,SoundSource.HOSTILE,1F,1F);} if(isInWater()&&tickCount%60==0) KennySounds.play(level,blockPosition(),KennySounds.SWIM_GURGLE,SoundSource.HOSTILE,1F,1F); }

    /**
     * Vanilla death loot is replaced; rewards and totems are handed out by hurtServer and
     * startKennyDeath through dropOrGive.
     */
    @Override protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitByPlayer){}
    /**
     * The copy is taken first so that if the stack cannot spawn in the world, the given player
     * receives an untouched stack in their inventory.
     */
    private void dropOrGive(ServerLevel level,ItemStack stack,ServerPlayer player){ ItemStack copy=stack.copy(); if(spawnAtLocation(level,stack)==null&&player!=null) player.getInventory().placeItemBackInInventory(copy); }

    /**
     * On the server a vanilla death that bypassed hurtServer's lethal path still runs the custom
     * death, with loot and a scheduled respawn; clients fall back to vanilla handling.
     */
    @Override protected void tickDeath(){ if(level() instanceof ServerLevel level){ if(!isKennyDying()) startKennyDeath(level,true,true); tickKennyDeathPhase(level); return; } super.tickDeath(); }
    /**
     * Health is set to 1 so the entity stays alive through the 34-tick animation. The totem is
     * dropped without a recipient, and respawn is scheduled with the director as
     * respawnAfterDeathSeconds x 20 ticks.
     */
    private void startKennyDeath(ServerLevel level,boolean scheduleRespawn,boolean dropLoot){ setLifecycle(Lifecycle.DYING); entityData.set(ATTACKING,false); setTarget(null); setHealth(1F); setDeltaMovement(Vec3.ZERO); setNoGravity(false); kennyDeathTicks=0; KennySounds.play(level,blockPosition(),KennySounds.DEATH_DISTORT,SoundSource.HOSTILE,2F,0.8F); KennySounds.play(level,blockPosition(),KennySounds.KENNY_DEATH,SoundSource.HOSTILE,1.7F,0.95F); KennySounds.play(level,blockPosition(),KennySounds.WHISPER_END_DEATH,SoundSource.HOSTILE,1.2F,0.9F); KennyParticles.vanish(level,this); if(dropLoot && KennyConfig.get().enableKennyTotemDrop) dropOrGive(level,KennyTotems.create(),null); if(scheduleRespawn) KennyDirector.instance().beginDeathRespawn(this,"DEATH_RESPAWN",KennyConfig.get().respawnAfterDeathSeconds*20); }
    /**
     * Advanced each tick from aiStep or tickDeath; removal uses KILLED after the animation length.
     */
    private void tickKennyDeathPhase(ServerLevel level){ kennyDeathTicks++; if(kennyDeathTicks>=KENNY_DEATH_ANIMATION_TICKS){ spawnVanishLightning(level); remove(Entity.RemovalReason.KILLED); } }

    /** Removes Kenny with vanish effects, without starting the death sequence or dropping loot. */
    public void vanishAfterPlayerKill(){ if(level() instanceof ServerLevel level){ KennySounds.play(level,blockPosition(),KennySounds.VANISH_ANOMALY,SoundSource.HOSTILE,2F,0.9F); spawnVanishLightning(level); KennyParticles.vanish(level,this); } remove(Entity.RemovalReason.DISCARDED); }

    /**
     * Spawns three visual-only bolts about 120 degrees apart with up to 0.4 radians of jitter,
     * each 1.5 to 3.5 blocks from Kenny.
     */
    private void spawnVanishLightning(ServerLevel level){ for(int i=0;i<3;i++){ LightningBolt bolt=EntityTypes.LIGHTNING_BOLT.create(level,EntitySpawnReason.EVENT); if(bolt==null) continue; double angle=Math.PI*2.0D*i/3.0D+random.nextDouble()*0.4D; double distance=1.5D+random.nextDouble()*2.0D; bolt.setVisualOnly(true); bolt.setPos(getX()+Math.cos(angle)*distance,getY(),getZ()+Math.sin(angle)*distance); level.addFreshEntity(bolt); } }
    /**
     * Starts the death animation with no respawn and no loot on the server; on the client the
     * entity is simply removed.
     */
    public void playKennyDeathAndRemove(){ if(level() instanceof ServerLevel level) startKennyDeath(level,false,false); else remove(Entity.RemovalReason.KILLED); }
}
