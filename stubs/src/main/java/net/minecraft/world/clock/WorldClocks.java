// Stand-in for Minecraft's WorldClocks: the keys of the world's clocks.
package net.minecraft.world.clock;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class WorldClocks {
    public static final ResourceKey<WorldClock> OVERWORLD = ResourceKey.create(Registries.WORLD_CLOCK, Identifier.fromNamespaceAndPath("minecraft", "overworld"));

    static {
        Registry.register(BuiltInRegistries.WORLD_CLOCK, OVERWORLD, new WorldClock());
    }

    private WorldClocks() {
    }
}
