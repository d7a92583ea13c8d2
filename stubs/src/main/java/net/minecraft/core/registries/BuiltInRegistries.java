// Stand-in for Minecraft's BuiltInRegistries: the registries and the game data filled into them.
package net.minecraft.core.registries;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> ALL = new HashMap<>();
    private static boolean bootstrapped;
    public static final Registry<Block> BLOCK = create(Registries.BLOCK);
    public static final Registry<Item> ITEM = create(Registries.ITEM);
    public static final Registry<EntityType<?>> ENTITY_TYPE = create(Registries.ENTITY_TYPE);
    public static final Registry<SoundEvent> SOUND_EVENT = create(Registries.SOUND_EVENT);
    public static final Registry<MobEffect> MOB_EFFECT = create(Registries.MOB_EFFECT);
    public static final Registry<Potion> POTION = create(Registries.POTION);
    public static final Registry<Attribute> ATTRIBUTE = create(Registries.ATTRIBUTE);
    /** In the game these two come from data packs; here they are filled in code like the rest. */
    public static final Registry<Enchantment> ENCHANTMENT = create(Registries.ENCHANTMENT);
    public static final Registry<WorldClock> WORLD_CLOCK = create(Registries.WORLD_CLOCK);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> create(ResourceKey<Registry<T>> key) {
        Registry<T> registry = new Registry<>(key);
        ALL.put(key, registry);
        return registry;
    }

    /** Loads, once, the classes whose fields register the game's values; lookups by id call it first. */
    public static synchronized void bootstrap() {
        if (bootstrapped) return;
        // No registry is frozen after this, unlike Minecraft, which freezes its built-in
        // registries when bootstrap ends so that a later registration throws. Here, values may be
        // registered at any time.
        bootstrapped = true;
        for (String name : List.of("level.block.Blocks", "entity.ai.attributes.Attributes", "item.Items", "effect.MobEffects",
                "item.alchemy.Potions", "item.enchantment.Enchantments", "entity.EntityTypes")) {
            try {
                Class.forName("net.minecraft.world." + name);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> lookup(ResourceKey<Registry<T>> key) {
        Registry<?> registry = ALL.get(key);
        if (registry == null) throw new IllegalStateException("Missing registry " + key);
        return (Registry<T>) registry;
    }
}
