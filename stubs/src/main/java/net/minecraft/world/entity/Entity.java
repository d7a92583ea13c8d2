// Stand-in for Minecraft's Entity: a thing in a level with a position, motion through solid blocks, and save data.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public abstract class Entity {
    private static final EntityDataAccessor<Boolean> NO_GRAVITY = SynchedEntityData.defineId(Entity.class, EntityDataSerializers.BOOLEAN);
    private final EntityType<?> type;
    private Level level;
    protected final RandomSource random;
    protected final SynchedEntityData entityData;
    private UUID uuid;
    private Vec3 position = Vec3.ZERO;
    private AABB bb;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    private boolean onGround, glowingTag;
    public boolean horizontalCollision, verticalCollision, hurtMarked;
    public int tickCount;
    private int remainingFireTicks;
    private RemovalReason removalReason;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        random = RandomSource.create(level.getRandom().nextLong());
        // The level's random starts over when the world is opened again; the clock does not, so ids stay unique.
        long clock = level.getServer().clockManager().getTotalTicks(level.getServer().overworldClock());
        // This id carries no version bits, so unlike Minecraft's random version-4 UUIDs it is not
        // a standard v4 id.
        uuid = new UUID(random.nextLong() ^ clock * 0x9E3779B97F4A7C15L, random.nextLong());
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        entityData = builder.build();
        setPos(0, 0, 0);
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(NO_GRAVITY, false);
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    protected void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public RandomSource getRandom() {
        return random;
    }

    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    public DamageSources damageSources() {
        return level.damageSources();
    }

    public Component getName() {
        return type.getDescription();
    }

    // Position and size

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public int getBlockX() {
        return (int) Math.floor(position.x);
    }

    public int getBlockY() {
        return (int) Math.floor(position.y);
    }

    public int getBlockZ() {
        return (int) Math.floor(position.z);
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(position.x, position.y, position.z);
    }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = getDimensions().makeBoundingBox(position);
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public EntityDimensions getDimensions() {
        return type.getDimensions();
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public float getBbWidth() {
        return getDimensions().width();
    }

    public float getBbHeight() {
        return getDimensions().height();
    }

    public float getEyeHeight() {
        return getDimensions().eyeHeight();
    }

    public Vec3 getEyePosition() {
        return position.add(0, getEyeHeight(), 0);
    }

    public double distanceToSqr(Vec3 pos) {
        return position.distanceToSqr(pos);
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public float getYRot() {
        return yRot;
    }

    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    /** The unit vector the entity faces: yaw 0 looks along +Z, pitch 90 straight down. */
    public Vec3 getLookAngle() {
        double yaw = Math.toRadians(yRot), pitch = Math.toRadians(xRot);
        return new Vec3(-Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    // Motion

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public void push(double x, double y, double z) {
        setDeltaMovement(deltaMovement.add(x, y, z));
    }

    public boolean onGround() {
        return onGround;
    }

    public boolean isNoGravity() {
        return entityData.get(NO_GRAVITY);
    }

    public void setNoGravity(boolean noGravity) {
        entityData.set(NO_GRAVITY, noGravity);
    }

    protected double getDefaultGravity() {
        // Plain entities fall by 0.04 here, while Minecraft's base Entity has no default gravity
        // and each falling subclass sets its own.
        return 0.04;
    }

    /** Pulls the motion down by the gravity unless gravity is off. */
    protected void applyGravity() {
        if (!isNoGravity()) setDeltaMovement(deltaMovement.add(0, -getDefaultGravity(), 0));
    }

    public boolean isInWater() {
        // Only the fluid in the block at the feet is checked here, while Minecraft tests the fluid
        // over the whole bounding box and keeps the result from the last tick.
        return level.getFluidState(blockPosition()).equals(FluidState.WATER);
    }

    public float maxUpStep() {
        return 0;
    }

    public void setGlowingTag(boolean glowing) {
        glowingTag = glowing;
    }

    /** Nothing rides anything in the stand-in, so there is no vehicle to leave. */
    public void stopRiding() {
    }

    /**
     * Moves by the given offset; the level's solid blocks stop each axis (Y first, then X, Z). A blocked
     * horizontal move on the ground may step up by maxUpStep. Blocked axes lose their motion.
     */
    public void move(Vec3 wanted) {
        AABB start = bb;
        double step = onGround ? maxUpStep() : 0;
        // Only block collision shapes stop the box here, while Minecraft also collides with the
        // world border and with entities such as boats and shulkers.
        List<AABB> solids = solidBoxes(start.expandTowards(wanted).expandTowards(new Vec3(0, step, 0)));
        double[] moved = slide(solids, start, wanted.x, wanted.y, wanted.z);
        boolean blockedSideways = moved[0] != wanted.x || moved[2] != wanted.z;
        if (blockedSideways && step > 0) {
            double up = clip(solids, start, step, 1);
            double[] high = slide(solids, start.move(0, up, 0), wanted.x, 0, wanted.z);
            AABB raised = start.move(high[0], up, high[2]);
            double down = clip(solids, raised, -up, 1);
            if (high[0] * high[0] + high[2] * high[2] > moved[0] * moved[0] + moved[2] * moved[2]) moved = new double[] {high[0], up + down, high[2]};
        }
        bb = start.move(moved[0], moved[1], moved[2]);
        position = new Vec3((bb.minX + bb.maxX) / 2, bb.minY, (bb.minZ + bb.maxZ) / 2);
        horizontalCollision = Math.abs(moved[0] - wanted.x) > 1e-6 || Math.abs(moved[2] - wanted.z) > 1e-6;
        verticalCollision = Math.abs(moved[1] - wanted.y) > 1e-6;
        onGround = verticalCollision && wanted.y < 0;
        setDeltaMovement(Math.abs(moved[0] - wanted.x) > 1e-6 ? 0 : deltaMovement.x, verticalCollision ? 0 : deltaMovement.y,
                Math.abs(moved[2] - wanted.z) > 1e-6 ? 0 : deltaMovement.z);
    }

    /**
     * The axes run Y, X, Z in a fixed order here, while Minecraft runs Y first and then whichever
     * of the X and Z moves is larger.
     */
    private static double[] slide(List<AABB> solids, AABB box, double x, double y, double z) {
        double dy = clip(solids, box, y, 1);
        box = box.move(0, dy, 0);
        double dx = clip(solids, box, x, 0);
        box = box.move(dx, 0, 0);
        return new double[] {dx, dy, clip(solids, box, z, 2)};
    }

    /** The collision boxes of the blocks inside the area, asked of the level. */
    private List<AABB> solidBoxes(AABB area) {
        List<AABB> boxes = new ArrayList<>();
        for (int x = (int) Math.floor(area.minX); x <= (int) Math.floor(area.maxX); x++)
            for (int y = (int) Math.floor(area.minY) - 1; y <= (int) Math.floor(area.maxY); y++)
                for (int z = (int) Math.floor(area.minZ); z <= (int) Math.floor(area.maxZ); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    var shape = level.getBlockState(pos).getCollisionShape(level, pos);
                    if (!shape.isEmpty()) boxes.add(shape.bounds().move(pos));
                }
        return boxes;
    }

    /** How far the box can go along the axis (0 x, 1 y, 2 z) before it meets a solid box. */
    private static double clip(List<AABB> solids, AABB box, double d, int axis) {
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        for (AABB s : solids) {
            double[] slo = {s.minX, s.minY, s.minZ}, shi = {s.maxX, s.maxY, s.maxZ};
            boolean overlaps = true;
            for (int a = 0; a < 3; a++) if (a != axis && (shi[a] <= lo[a] + 1e-7 || slo[a] >= hi[a] - 1e-7)) overlaps = false;
            if (!overlaps) continue;
            if (d > 0 && slo[axis] >= hi[axis] - 1e-7) d = Math.min(d, slo[axis] - hi[axis]);
            else if (d < 0 && shi[axis] <= lo[axis] + 1e-7) d = Math.max(d, shi[axis] - lo[axis]);
        }
        return d;
    }

    // Ticking, fire, damage hooks

    public void tick() {
        baseTick();
    }

    public void baseTick() {
        tickCount++;
        if (remainingFireTicks > 0) {
            if (isInWater()) remainingFireTicks = 0;
            else if (remainingFireTicks-- % 20 == 0 && level instanceof ServerLevel server) hurtServer(server, damageSources().onFire(), 1);
        }
        if (getY() < level.getMinY() - 64) onBelowWorld();
    }

    protected void onBelowWorld() {
        discard();
    }

    public void igniteForSeconds(float seconds) {
        remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20));
    }

    public void clearFire() {
        remainingFireTicks = 0;
    }

    /** Plain entities take no damage; living ones and dragon parts override this. */
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }

    public void kill(ServerLevel level) {
        remove(RemovalReason.KILLED);
    }

    public boolean ignoreExplosion(Explosion explosion) {
        return false;
    }

    public void thunderHit(ServerLevel level, LightningBolt lightning) {
        igniteForSeconds(8);
        hurtServer(level, damageSources().lightningBolt(), 5);
    }

    // Removal

    public boolean isRemoved() {
        return removalReason != null;
    }

    public RemovalReason getRemovalReason() {
        return removalReason;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    /** Marks the entity removed; the level drops it from its list on its next pass. */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    public void discard() {
        remove(RemovalReason.DISCARDED);
    }

    // Saving

    /** Writes the type id, identity, place and motion, then the entity's own data. */
    public void save(ValueOutput out) {
        // These keys differ from Minecraft's save format, which stores Pos, Motion and Rotation as
        // lists and the UUID as an array of four ints, so data saved here does not match a vanilla
        // entity tag.
        out.putString("id", BuiltInRegistries.ENTITY_TYPE.getKey(type).toString());
        out.putString("UUID", uuid.toString());
        out.putDouble("X", getX());
        out.putDouble("Y", getY());
        out.putDouble("Z", getZ());
        out.putDouble("MotionX", deltaMovement.x);
        out.putDouble("MotionY", deltaMovement.y);
        out.putDouble("MotionZ", deltaMovement.z);
        out.putDouble("Yaw", yRot);
        out.putDouble("Pitch", xRot);
        out.putBoolean("NoGravity", isNoGravity());
        out.putBoolean("Glowing", glowingTag);
        out.putInt("Fire", remainingFireTicks);
        addAdditionalSaveData(out);
    }

    public void load(ValueInput in) {
        try {
            uuid = UUID.fromString(in.getStringOr("UUID", uuid.toString()));
        } catch (IllegalArgumentException ignored) {
            // a damaged id keeps the fresh one
        }
        snapTo(in.getDoubleOr("X", 0), in.getDoubleOr("Y", 0), in.getDoubleOr("Z", 0), (float) in.getDoubleOr("Yaw", 0), (float) in.getDoubleOr("Pitch", 0));
        setDeltaMovement(in.getDoubleOr("MotionX", 0), in.getDoubleOr("MotionY", 0), in.getDoubleOr("MotionZ", 0));
        setNoGravity(in.getBooleanOr("NoGravity", false));
        glowingTag = in.getBooleanOr("Glowing", false);
        remainingFireTicks = in.getIntOr("Fire", 0);
        readAdditionalSaveData(in);
    }

    protected void addAdditionalSaveData(ValueOutput out) {
    }

    protected void readAdditionalSaveData(ValueInput in) {
    }

    @Override
    public String toString() {
        return BuiltInRegistries.ENTITY_TYPE.getKey(type) + String.format(" at %.1f %.1f %.1f", getX(), getY(), getZ());
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
