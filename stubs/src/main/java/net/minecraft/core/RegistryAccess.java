// Stand-in for Minecraft's RegistryAccess: finds every registry by its key.
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public final class RegistryAccess {
    /** The one set of registries the host has; levels and players hand it out. */
    public static final RegistryAccess INSTANCE = new RegistryAccess();

    private RegistryAccess() {
    }

    public <T> Registry<T> lookupOrThrow(ResourceKey<Registry<T>> key) {
        return BuiltInRegistries.lookup(key);
    }
}
