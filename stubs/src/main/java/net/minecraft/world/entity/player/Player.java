// Stand-in for Minecraft's Player: a named living entity with an inventory, a game mode, melee attacks and item pickup.
package net.minecraft.world.entity.player;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final String name;

    /** The id is the offline-mode one of the name, so a player keeps it across joins and respawns. */
    protected Player(Level level, String name) {
        super(EntityTypes.PLAYER, level);
        this.name = name;
        setUUID(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1).add(Attributes.MOVEMENT_SPEED, 0.1).add(Attributes.ATTACK_SPEED);
    }

    @Override
    public Component getName() {
        return Component.literal(name);
    }

    public Inventory getInventory() {
        return inventory;
    }

    public abstract boolean isCreative();

    public abstract boolean isSpectator();

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return inventory.getItem(Inventory.slotOf(slot, inventory.getSelectedSlot()));
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        inventory.setItem(Inventory.slotOf(slot, inventory.getSelectedSlot()), stack);
    }

    /** Throws the stack from the player's feet; null when there is nothing to drop. */
    public ItemEntity drop(ItemStack stack) {
        if (!(level() instanceof ServerLevel server)) return null;
        ItemEntity item = spawnAtLocation(server, stack);
        if (item != null) item.setPickUpDelay(40);
        return item;
    }

    /** Hits the target with the attack damage, which counts the held item's modifiers. */
    public void attack(Entity target) {
        // Unlike Minecraft, there is no attack cooldown, crit or knockback, so every hit deals the
        // full attribute value.
        if (!(level() instanceof ServerLevel server) || isSpectator() || !isAlive()) return;
        updateEquipmentModifiers();
        target.hurtServer(server, damageSources().playerAttack(this), (float) getAttributeValue(Attributes.ATTACK_DAMAGE));
    }

    /** Spectators take no damage, creative players only that of a kill. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // Minecraft also lets void damage hurt creative players; here only the kill does.
        if (isSpectator() || isCreative() && !source.is(DamageTypes.GENERIC_KILL)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean hitByPlayer) {
        inventory.dropAll();
    }

    /** A dead player stays in the level until it respawns as a new player object. */
    @Override
    protected void tickDeath() {
        deathTime++;
    }

    /**
     * With no hunger in the stand-in the food bar is always full, so a hurt player heals 1 every 4 seconds.
     * A living player that is not a spectator picks up the items it touches.
     */
    @Override
    public void aiStep() {
        super.aiStep();
        if (!isAlive() || isSpectator()) return;
        if (tickCount % 80 == 0) heal(1);
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1, 0.5, 1), item -> true)) item.playerTouch(this);
    }
}
