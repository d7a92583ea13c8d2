// Stand-in for Minecraft's Items: the registered items the mod and host use.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;

public final class Items {
    public static final Item AIR = item("air", 64);
    public static final Item DIAMOND = item("diamond", 64);
    public static final Item IRON_INGOT = item("iron_ingot", 64);
    public static final Item NETHERITE_INGOT = item("netherite_ingot", 64);
    public static final Item BLAZE_ROD = item("blaze_rod", 64);
    public static final Item GOLDEN_APPLE = item("golden_apple", 64);
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple", 64);
    public static final Item FIREWORK_ROCKET = item("firework_rocket", 64);
    public static final Item ENDER_PEARL = item("ender_pearl", 16);
    public static final Item WRITTEN_BOOK = item("written_book", 16);
    public static final Item MILK_BUCKET = item("milk_bucket", 1);
    public static final Item POTION = item("potion", 1);
    public static final Item ENCHANTED_BOOK = item("enchanted_book", 1);
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", 1);
    public static final Item NETHERITE_SWORD = register("netherite_sword", 2031, ItemAttributeModifiers.builder()
            .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID, 7, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
            .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID, -2.4, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
            .build());
    /**
     * Passing null leaves these armor pieces without Minecraft's armor, toughness and
     * knockback-resistance modifiers, so wearing them changes no attribute here.
     */
    public static final Item NETHERITE_HELMET = register("netherite_helmet", 407, null);
    public static final Item NETHERITE_CHESTPLATE = register("netherite_chestplate", 592, null);
    public static final Item NETHERITE_LEGGINGS = register("netherite_leggings", 555, null);
    public static final Item NETHERITE_BOOTS = register("netherite_boots", 481, null);

    private Items() {
    }

    /**
     * Only the stack size is set, so food, rarity and other components that Minecraft gives these
     * items are absent.
     */
    private static Item item(String path, int maxStackSize) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path),
                new Item(Map.of(DataComponents.MAX_STACK_SIZE, maxStackSize)));
    }

    /** A tool or armor piece: one per stack, with durability and, for tools, attribute modifiers. */
    private static Item register(String path, int maxDamage, ItemAttributeModifiers modifiers) {
        Map<DataComponentType<?>, Object> components = new HashMap<>(Map.of(DataComponents.MAX_STACK_SIZE, 1, DataComponents.MAX_DAMAGE, maxDamage));
        if (modifiers != null) components.put(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        // Netherite items made here also lack the fire resistance they have in Minecraft.
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), new Item(components));
    }
}
