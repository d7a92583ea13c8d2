// Stand-in for Minecraft's Potions: the registered potions the mod hands out.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Potions {
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing");
    public static final Holder<Potion> STRONG_SWIFTNESS = register("strong_swiftness");
    public static final Holder<Potion> STRONG_STRENGTH = register("strong_strength");
    public static final Holder<Potion> STRONG_REGENERATION = register("strong_regeneration");

    private Potions() {
    }

    private static Holder<Potion> register(String path) {
        // Registered without effects, unlike Minecraft's, whose potions carry their mob effects.
        return BuiltInRegistries.POTION.registerForHolder(Identifier.withDefaultNamespace(path), new Potion());
    }
}
