// Stand-in for Minecraft's Holder: a reference to a registered value.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    /** A value held together with its key in a registry. */
    record Reference<T>(ResourceKey<T> key, T value) implements Holder<T> {
        @Override
        public String toString() {
            return key.location().toString();
        }
    }
}
