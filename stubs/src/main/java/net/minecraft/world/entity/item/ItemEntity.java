// Stand-in for Minecraft's ItemEntity: a dropped item stack that falls, despawns after 5 minutes and is picked up by players.
package net.minecraft.world.entity.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age, pickupDelay, health = 5;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    /** Drops the stack with a small random hop. */
    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.getRandom().nextDouble() * 0.2 - 0.1, 0.2, level.getRandom().nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        item = stack;
    }

    public ItemStack getItem() {
        return item;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    /** The item lasts twice as long before it despawns. */
    public void setExtendedLifetime() {
        age = -LIFETIME;
    }

    @Override
    public void tick() {
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        applyGravity();
        move(getDeltaMovement());
        double drag = onGround() ? 0.6 * 0.98 : 0.98;
        Vec3 motion = getDeltaMovement();
        setDeltaMovement(motion.x * drag, motion.y * 0.98, motion.z * drag);
        // Minecraft also merges nearby stacks of the same item; this stub never does.
        if (++age >= LIFETIME || item.isEmpty()) discard();
    }

    /** Explosions, fire and lightning wear the item down; at 0 health it is gone. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Unlike Minecraft, every source hurts here, even for damage-resistant items such as a
        // nether star in an explosion.
        health -= (int) Math.ceil(amount);
        if (health <= 0) discard();
        return true;
    }

    /** The touching player takes what fits in its inventory once the pickup delay is over. */
    public void playerTouch(Player player) {
        if (pickupDelay > 0 || isRemoved()) return;
        int before = item.getCount();
        Identifier id = BuiltInRegistries.ITEM.getKey(item.getItem());
        player.getInventory().add(item);
        if (item.getCount() < before) MinecraftServer.log("[item] " + player.getName().getString() + " picked up " + (before - item.getCount()) + " " + id);
        if (item.isEmpty()) discard();
    }

    /** Only the item and its count are kept, not its components. */
    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // Unlike Minecraft, health is not saved either.
        out.putString("Item", String.valueOf(BuiltInRegistries.ITEM.getKey(item.getItem())));
        out.putInt("Count", item.getCount());
        out.putInt("Age", age);
        out.putInt("PickupDelay", pickupDelay);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        Item saved = BuiltInRegistries.ITEM.getValue(Identifier.parse(in.getStringOr("Item", "air")));
        item = saved == null ? ItemStack.EMPTY : new ItemStack(saved, in.getIntOr("Count", 1));
        age = in.getIntOr("Age", 0);
        pickupDelay = in.getIntOr("PickupDelay", 0);
    }

    @Override
    public String toString() {
        return super.toString() + " holding " + item.getCount() + " " + BuiltInRegistries.ITEM.getKey(item.getItem());
    }
}
