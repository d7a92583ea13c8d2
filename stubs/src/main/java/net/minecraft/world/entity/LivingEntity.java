// Stand-in for Minecraft's LivingEntity: health, attributes with modifiers, damage, death, effects, equipment and walking physics.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public abstract class LivingEntity extends Entity {
    private static final Identifier SPRINTING = Identifier.fromNamespaceAndPath("minecraft", "sprinting");
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, Active> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> appliedEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private boolean dead;
    private int airSupply = getMaxAirSupply();
    private double fallen;
    protected int deathTime;
    protected float yBodyRot, yHeadRot;

    /** An effect and the tick count at which it runs out. */
    private record Active(MobEffectInstance effect, int endTick) {
    }

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier defaults = FabricDefaultAttributeRegistry.get(type);
        if (defaults == null) throw new IllegalStateException("No default attributes registered for " + type.getDescription().getString());
        attributes = defaults.createMap();
        health = getMaxHealth();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE).add(Attributes.MOVEMENT_SPEED)
                .add(Attributes.STEP_HEIGHT).add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    // Attributes

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance instance = getAttribute(attribute);
        if (instance == null) throw new IllegalArgumentException("Missing attribute " + attribute + " on " + this);
        return instance.getValue();
    }

    @Override
    public float maxUpStep() {
        AttributeInstance step = getAttribute(Attributes.STEP_HEIGHT);
        return step == null ? 0 : (float) step.getValue();
    }

    /** Sprinting adds 30% to the movement speed, as a modifier. */
    public void setSprinting(boolean sprinting) {
        AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        speed.removeModifier(SPRINTING);
        if (sprinting) speed.addOrUpdateTransientModifier(new AttributeModifier(SPRINTING, 0.3, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    }

    // Health and damage

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0;
    }

    /** Takes the damage off the health, knocks the entity back from the attacker, reports it, and dies at zero. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // No armor, absorption, resistance or invulnerability ticks apply here, while Minecraft
        // reduces damage by these and lets a hit during the invulnerable ticks deal only what
        // exceeds the previous hit.
        if (isRemoved() || isDeadOrDying() || amount <= 0) return false;
        setHealth(health - amount);
        Entity direct = source.getDirectEntity();
        if (direct != null) knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
        ServerLivingEntityEvents.AFTER_DAMAGE.invoker().afterDamage(this, source, amount, amount, false);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Pushes the entity away from the direction (x, z), less so with knockback resistance. */
    public void knockback(double strength, double x, double z) {
        AttributeInstance resistance = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        strength *= 1 - (resistance == null ? 0 : resistance.getValue());
        double length = Math.sqrt(x * x + z * z);
        if (strength <= 0 || length < 1e-5) return;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x / 2 - x / length * strength, onGround() ? Math.min(0.4, motion.y / 2 + strength) : motion.y,
                motion.z / 2 - z / length * strength);
        hurtMarked = true;
    }

    @Override
    public void kill(ServerLevel level) {
        hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE);
    }

    @Override
    protected void onBelowWorld() {
        if (level() instanceof ServerLevel server) hurtServer(server, damageSources().fellOutOfWorld(), 4);
    }

    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        if (level() instanceof ServerLevel server) dropCustomDeathLoot(server, source, source.getEntity() instanceof Player);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
    }

    /** Drops what the entity wears and holds. */
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitByPlayer) {
        // Every worn and held stack drops here, while Minecraft's mobs drop equipment by per-slot
        // chances and also roll a loot table.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty()) {
                spawnAtLocation(level, stack);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    /** The body lies for 20 ticks, then it is removed. */
    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    /** Drops the stack at the entity's feet; null when there is nothing to drop or the level refuses it. */
    public ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, getX(), getY(), getZ(), stack);
        item.setPickUpDelay(10);
        return level.addFreshEntity(item) ? item : null;
    }

    // Air

    public int getMaxAirSupply() {
        return 300;
    }

    public void setAirSupply(int air) {
        airSupply = air;
    }

    public boolean canBreatheUnderwater() {
        return false;
    }

    protected boolean shouldTakeDrowningDamage() {
        return airSupply <= -20;
    }

    // Effects

    /** Gives the effect unless a stronger or longer one of the same kind is running; reports a new one. */
    public boolean addEffect(MobEffectInstance effect) {
        Active old = effects.get(effect.getEffect());
        if (old != null && (old.effect().getAmplifier() > effect.getAmplifier()
                || old.effect().getAmplifier() == effect.getAmplifier() && old.endTick() >= tickCount + effect.getDuration())) return false;
        // A weaker effect is refused here, while Minecraft keeps a weaker but longer one hidden
        // and brings it back when the stronger one ends.
        effects.put(effect.getEffect(), new Active(effect, tickCount + effect.getDuration()));
        if (old == null) MinecraftServer.log("[effect] " + BuiltInRegistries.MOB_EFFECT.getKey(effect.getEffect().value()) + " " + (effect.getAmplifier() + 1)
                + " for " + effect.getDuration() + " ticks on " + getName().getString());
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return effects.remove(effect) != null;
    }

    /** Runs out finished effects; regeneration heals 1 every 50 ticks, halved per level. */
    private void tickEffects() {
        effects.values().removeIf(active -> active.endTick() <= tickCount);
        // Only regeneration acts here, while in Minecraft speed also changes the movement speed
        // attribute and other effects run their own ticks.
        Active regeneration = effects.get(MobEffects.REGENERATION);
        if (regeneration != null && tickCount % Math.max(1, 50 >> regeneration.effect().getAmplifier()) == 0) heal(1);
    }

    // Equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    /** Moves the attribute modifiers of changed equipment: the old stack's come off, the new stack's go on. */
    protected void updateEquipmentModifiers() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = getItemBySlot(slot), before = appliedEquipment.getOrDefault(slot, ItemStack.EMPTY);
            // Stacks are compared by identity here, so a stack changed in place keeps its old
            // modifiers, while Minecraft compares stack contents against a copy.
            if (now == before) continue;
            forEachModifier(before, slot, (attribute, modifier) -> attribute.removeModifier(modifier.id()));
            forEachModifier(now, slot, AttributeInstance::addOrUpdateTransientModifier);
            appliedEquipment.put(slot, now);
        }
    }

    private void forEachModifier(ItemStack stack, EquipmentSlot slot, java.util.function.BiConsumer<AttributeInstance, AttributeModifier> action) {
        if (stack.isEmpty()) return;
        for (ItemAttributeModifiers.Entry entry : stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            AttributeInstance instance = getAttribute(entry.attribute());
            if (instance != null && entry.slot().test(slot)) action.accept(instance, entry.modifier());
        }
    }

    // Rotation

    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    // Ticking and movement

    @Override
    public void baseTick() {
        super.baseTick();
        if (isRemoved() || !(level() instanceof ServerLevel server)) return;
        tickAir(server);
        tickEffects();
        updateEquipmentModifiers();
        if (isDeadOrDying()) tickDeath();
    }

    private void tickAir(ServerLevel server) {
        boolean underwater = isInWater() && !canBreatheUnderwater();
        airSupply = underwater ? airSupply - 1 : Math.min(getMaxAirSupply(), airSupply + 4);
        if (underwater && shouldTakeDrowningDamage()) {
            airSupply = 0;
            hurtServer(server, damageSources().drown(), 2);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!isRemoved()) aiStep();
    }

    public void aiStep() {
        travel();
    }

    /**
     * Moves by the motion, then applies gravity (0.08) and drag: 0.98 vertically, horizontally 0.91 in the
     * air and 0.546 on the ground, 0.8 in water. Landing after a fall past the safe distance hurts.
     */
    protected void travel() {
        double before = getY();
        move(getDeltaMovement());
        if (isInWater()) {
            fallen = 0;
            setDeltaMovement(getDeltaMovement().scale(0.8));
            if (!isNoGravity()) push(0, -0.02, 0);
            return;
        }
        if (!onGround() && getY() < before) fallen += before - getY();
        if (onGround() && fallen > 0) {
            AttributeInstance safe = getAttribute(Attributes.SAFE_FALL_DISTANCE);
            int damage = (int) Math.ceil(fallen - (safe == null ? 3 : safe.getValue()));
            fallen = 0;
            if (damage > 0 && level() instanceof ServerLevel server) hurtServer(server, damageSources().fall(), damage);
        }
        applyGravity();
        double drag = onGround() ? 0.546 : 0.91;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * drag, motion.y * 0.98, motion.z * drag);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.08;
    }

    // Saving

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // Minecraft saves max health inside its attributes list rather than under a MaxHealth key,
        // while Health and Air use the same keys there.
        out.putDouble("MaxHealth", getAttribute(Attributes.MAX_HEALTH).getBaseValue());
        out.putDouble("Health", health);
        out.putInt("Air", airSupply);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(in.getDoubleOr("MaxHealth", getAttribute(Attributes.MAX_HEALTH).getBaseValue()));
        setHealth((float) in.getDoubleOr("Health", getMaxHealth()));
        airSupply = in.getIntOr("Air", getMaxAirSupply());
    }
}
