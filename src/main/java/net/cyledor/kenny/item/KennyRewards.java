/*
 * Builds the item stacks a player is given: a reward list per kill, a stronger day-two loadout and
 * single random potions. It also lowers damage that a KennyEntity deals to a player wearing marked
 * supply armor. Only dayTwoLoadout writes that marker, through supplyArmor, and isSupplyArmor
 * reads it back when reduceKennyDamage runs. KennyConfig.get() is read fresh on each call.
 * Enchantments are looked up through the player's registry access, which is why every builder
 * takes a player.
 */
package net.cyledor.kenny.item;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.entity.KennyEntity;

public final class KennyRewards {
    /**
     * Key of the boolean written into CUSTOM_DATA; armor built by armor() for create never gets
     * it, so that armor gives no damage reduction.
     */
    private static final String SUPPLY_ARMOR_MARKER = "kenny_supply_armor";
    /**
     * The order matters: create cycles through this list by kill count, while randomPotion picks
     * from it at random.
     */
    private static final List<Holder<Potion>> POTIONS = List.of(Potions.STRONG_HEALING, Potions.STRONG_SWIFTNESS, Potions.STRONG_STRENGTH, Potions.STRONG_REGENERATION);

    private KennyRewards() {}

    /**
     * The list comes out in a fixed order: optional totem, four armor pieces, sword, potions, then
     * golden apple stacks.
     */
    public static List<ItemStack> create(ServerPlayer player, int killCount, boolean includeTotem) {
        List<ItemStack> rewards = new ArrayList<>();
        KennyConfig config = KennyConfig.get();
        if (includeTotem) {
            rewards.add(KennyTotems.create());
        }
        rewards.addAll(armorSet(player));
        rewards.add(sword(player));
        // floorMod keeps the index in range for any kill count: kill 1 gives index 0 (healing),
        // kill 5 wraps back to 0, and kill 0 gives floorMod(-1, 4) = 3 (regeneration) instead of a
        // negative index.
        Holder<Potion> potion = POTIONS.get(Math.floorMod(killCount - 1, POTIONS.size()));
        // A configured count of zero or less adds no potions.
        for (int i = 0; i < config.rewardPotionCount; i++) {
            rewards.add(PotionContents.createItemStack(Items.POTION, potion));
        }
        // Splits the apple total into stacks of at most 64; 150 yields 64, 64 and 22, and zero or
        // a negative total yields none.
        for (int apples = config.killGoldenAppleReward; apples > 0; apples -= Math.min(64, apples)) {
            rewards.add(new ItemStack(Items.ENCHANTED_GOLDEN_APPLE, Math.min(64, apples)));
        }
        return rewards;
    }

    /**
     * Enchantment levels here go above the usual caps, for example Protection 10, because
     * enchant() applies the given level directly.
     */
    public static List<ItemStack> dayTwoLoadout(ServerPlayer player) {
        ItemStack helmet = supplyArmor(Items.NETHERITE_HELMET, "Kenny Helmet");
        enchant(player, helmet, Enchantments.PROTECTION, 10);
        enchant(player, helmet, Enchantments.RESPIRATION, 3);
        enchant(player, helmet, Enchantments.AQUA_AFFINITY, 1);
        supplyArmorDurable(player, helmet);

        ItemStack chestplate = supplyArmor(Items.NETHERITE_CHESTPLATE, "Kenny Chestplate");
        enchant(player, chestplate, Enchantments.PROTECTION, 10);
        enchant(player, chestplate, Enchantments.THORNS, 3);
        supplyArmorDurable(player, chestplate);

        ItemStack leggings = supplyArmor(Items.NETHERITE_LEGGINGS, "Kenny Leggings");
        enchant(player, leggings, Enchantments.PROTECTION, 10);
        enchant(player, leggings, Enchantments.SWIFT_SNEAK, 3);
        supplyArmorDurable(player, leggings);

        ItemStack boots = supplyArmor(Items.NETHERITE_BOOTS, "Kenny Boots");
        enchant(player, boots, Enchantments.PROTECTION, 10);
        enchant(player, boots, Enchantments.FEATHER_FALLING, 4);
        enchant(player, boots, Enchantments.DEPTH_STRIDER, 3);
        enchant(player, boots, Enchantments.SOUL_SPEED, 3);
        supplyArmorDurable(player, boots);

        ItemStack sword = named(Items.NETHERITE_SWORD, "Kenny Sword");
        // Sets a new modifier component that replaces the sword's own. It reuses the vanilla base
        // damage and speed IDs: +16 damage and -2.4 attack speed, mainhand only.
        sword.set(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.builder()
                        .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, 16.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                        .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, -2.4, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                        .build());
        enchant(player, sword, Enchantments.SHARPNESS, 7);
        enchant(player, sword, Enchantments.KNOCKBACK, 2);
        enchant(player, sword, Enchantments.SWEEPING_EDGE, 3);
        // The sword gets a fixed Unbreaking 10, while the armor uses the configured level from
        // supplyArmorDurable.
        durable(player, sword);

        return List.of(helmet, chestplate, leggings, boots, sword);
    }

    /**
     * Uniform pick from POTIONS using the player's own random source.
     */
    public static ItemStack randomPotion(ServerPlayer player) {
        return PotionContents.createItemStack(Items.POTION, POTIONS.get(player.getRandom().nextInt(POTIONS.size())));
    }

    private static List<ItemStack> armorSet(ServerPlayer player) {
        return List.of(
                armor(player, Items.NETHERITE_HELMET, "Kenny Helmet"),
                armor(player, Items.NETHERITE_CHESTPLATE, "Kenny Chestplate"),
                armor(player, Items.NETHERITE_LEGGINGS, "Kenny Leggings"),
                armor(player, Items.NETHERITE_BOOTS, "Kenny Boots"));
    }

    /**
     * Per-kill armor: named and enchanted, but without the supply marker or a raised max damage.
     */
    private static ItemStack armor(ServerPlayer player, Item item, String name) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        enchant(player, stack, Enchantments.PROTECTION, 4);
        enchant(player, stack, Enchantments.UNBREAKING, 3);
        enchant(player, stack, Enchantments.MENDING, 1);
        enchant(player, stack, Enchantments.THORNS, 3);
        return stack;
    }

    private static ItemStack named(Item item, String name) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        return stack;
    }

    private static ItemStack supplyArmor(Item item, String name) {
        ItemStack stack = named(item, name);
        CompoundTag marker = new CompoundTag();
        marker.putBoolean(SUPPLY_ARMOR_MARKER, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(marker));
        // Scales the item's current max damage by the config multiplier; a base of 400 with
        // multiplier 3 becomes 1200. multiplyExact throws ArithmeticException if the product
        // overflows an int.
        stack.set(DataComponents.MAX_DAMAGE, Math.multiplyExact(stack.getMaxDamage(), KennyConfig.get().supplyArmorDurabilityMultiplier));
        return stack;
    }

    /**
     * Returns the amount unchanged when it is zero or less, when the reduction percent is zero or
     * less, or when no KennyEntity is behind the source.
     */
    public static float reduceKennyDamage(ServerPlayer player, DamageSource source, float amount) {
        KennyConfig cfg = KennyConfig.get();
        if (amount <= 0.0F || cfg.kennyArmorDamageReductionPercent <= 0 || !isKennyDamage(source)) return amount;
        // With the full-set option, all four slots must hold marked pieces of the matching type;
        // otherwise one such piece in any slot is enough.
        boolean protectedPlayer = cfg.kennyArmorRequiresFullSet
                ? isSupplyArmor(player.getItemBySlot(EquipmentSlot.HEAD), Items.NETHERITE_HELMET)
                && isSupplyArmor(player.getItemBySlot(EquipmentSlot.CHEST), Items.NETHERITE_CHESTPLATE)
                && isSupplyArmor(player.getItemBySlot(EquipmentSlot.LEGS), Items.NETHERITE_LEGGINGS)
                && isSupplyArmor(player.getItemBySlot(EquipmentSlot.FEET), Items.NETHERITE_BOOTS)
                : isSupplyArmor(player.getItemBySlot(EquipmentSlot.HEAD), Items.NETHERITE_HELMET)
                || isSupplyArmor(player.getItemBySlot(EquipmentSlot.CHEST), Items.NETHERITE_CHESTPLATE)
                || isSupplyArmor(player.getItemBySlot(EquipmentSlot.LEGS), Items.NETHERITE_LEGGINGS)
                || isSupplyArmor(player.getItemBySlot(EquipmentSlot.FEET), Items.NETHERITE_BOOTS);
        // Scales by the remaining percentage: 20 damage with a 25 percent reduction gives 20 * 75
        // / 100 = 15.
        return protectedPlayer ? amount * (100 - cfg.kennyArmorDamageReductionPercent) / 100.0F : amount;
    }

    /**
     * Checks in order: the responsible entity, the direct entity, then the owner of a projectile
     * or primed TNT. Returns null if none of them is a KennyEntity.
     */
    public static KennyEntity kennyAttacker(DamageSource source) {
        Entity attacker = source.getEntity();
        Entity direct = source.getDirectEntity();
        if (attacker instanceof KennyEntity kenny) return kenny;
        if (direct instanceof KennyEntity dimKenny) return dimKenny;
        if (direct instanceof Projectile projectile && projectile.getOwner() instanceof KennyEntity ownerKenny) return ownerKenny;
        if (direct instanceof PrimedTnt tnt && tnt.getOwner() instanceof KennyEntity ownerKenny) return ownerKenny;
        return null;
    }

    private static boolean isKennyDamage(DamageSource source) {
        return kennyAttacker(source) != null;
    }

    private static boolean isSupplyArmor(ItemStack stack, Item expectedItem) {
        // Both the item type and the marker must match. A stack without custom data falls back to
        // EMPTY, so its marker reads false.
        return stack.is(expectedItem) && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr(SUPPLY_ARMOR_MARKER, false);
    }

    private static void supplyArmorDurable(ServerPlayer player, ItemStack stack) {
        // The Unbreaking level comes from config, unlike the fixed level 10 in durable().
        enchant(player, stack, Enchantments.UNBREAKING, KennyConfig.get().supplyArmorUnbreakingLevel);
        enchant(player, stack, Enchantments.MENDING, 1);
    }
    private static void durable(ServerPlayer player, ItemStack stack) {
        enchant(player, stack, Enchantments.UNBREAKING, 10);
        enchant(player, stack, Enchantments.MENDING, 1);
    }

    private static ItemStack sword(ServerPlayer player) {
        ItemStack sword = new ItemStack(Items.NETHERITE_SWORD);
        sword.set(DataComponents.CUSTOM_NAME, Component.literal("Kenny Sword"));
        // Unlike dayTwoLoadout, this adds a separate kenny:sword_damage modifier on top of the
        // sword's existing modifiers instead of replacing them.
        var modifiers = sword.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY)
                .withModifierAdded(Attributes.ATTACK_DAMAGE, new AttributeModifier(Identifier.fromNamespaceAndPath("kenny", "sword_damage"), 16.0, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND);
        sword.set(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        enchant(player, sword, Enchantments.UNBREAKING, 3);
        enchant(player, sword, Enchantments.MENDING, 1);
        enchant(player, sword, Enchantments.FIRE_ASPECT, 2);
        enchant(player, sword, Enchantments.SWEEPING_EDGE, 3);
        return sword;
    }

    private static void enchant(ServerPlayer player, ItemStack stack, ResourceKey<Enchantment> enchantment, int level) {
        // Throws if the enchantment key is missing from the player's registry.
        stack.enchant(player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(enchantment), level);
    }
}
