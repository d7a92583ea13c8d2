// Stand-in for Minecraft's Enchantments: the keys of the enchantments the mod applies, registered with their highest levels.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Enchantments {
    public static final ResourceKey<Enchantment> PROTECTION = register("protection", 4);
    public static final ResourceKey<Enchantment> FEATHER_FALLING = register("feather_falling", 4);
    public static final ResourceKey<Enchantment> THORNS = register("thorns", 3);
    public static final ResourceKey<Enchantment> RESPIRATION = register("respiration", 3);
    public static final ResourceKey<Enchantment> AQUA_AFFINITY = register("aqua_affinity", 1);
    public static final ResourceKey<Enchantment> DEPTH_STRIDER = register("depth_strider", 3);
    public static final ResourceKey<Enchantment> SOUL_SPEED = register("soul_speed", 3);
    public static final ResourceKey<Enchantment> SWIFT_SNEAK = register("swift_sneak", 3);
    public static final ResourceKey<Enchantment> SHARPNESS = register("sharpness", 5);
    public static final ResourceKey<Enchantment> KNOCKBACK = register("knockback", 2);
    public static final ResourceKey<Enchantment> FIRE_ASPECT = register("fire_aspect", 2);
    public static final ResourceKey<Enchantment> SWEEPING_EDGE = register("sweeping_edge", 3);
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 5);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 3);
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 3);
    public static final ResourceKey<Enchantment> POWER = register("power", 5);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 1);

    private Enchantments() {
    }

    private static ResourceKey<Enchantment> register(String path, int maxLevel) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.withDefaultNamespace(path));
        // Each key is put into a static registry with only a level cap when the class loads; in
        // Minecraft enchantments are data-driven registry entries and this class holds just their
        // keys.
        Registry.register(BuiltInRegistries.ENCHANTMENT, key, new Enchantment(maxLevel));
        return key;
    }
}
