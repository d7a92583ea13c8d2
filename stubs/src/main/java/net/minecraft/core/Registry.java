// Stand-in for Minecraft's Registry: a plain map from id to value, kept in order of registration.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.registerForHolder(id, value);
        return value;
    }

    public static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        return register(registry, key.location(), value);
    }

    /** Registers the value and returns its holder; an id registered twice fails. */
    public Holder.Reference<T> registerForHolder(Identifier id, T value) {
        // Registration stays open here; Minecraft freezes built-in registries after start-up.
        if (byId.containsKey(id)) throw new IllegalStateException("Duplicate id " + id + " in registry " + key.location());
        Holder.Reference<T> holder = new Holder.Reference<>(ResourceKey.create(key, id), value);
        byId.put(id, holder);
        // A reused value is silently remapped; Minecraft rejects duplicate values.
        byValue.put(value, holder);
        return holder;
    }

    /** The value with the id, or null. */
    public T getValue(Identifier id) {
        BuiltInRegistries.bootstrap();
        Holder.Reference<T> holder = byId.get(id);
        return holder == null ? null : holder.value();
    }

    /** The id of the value, or null when it is not registered. */
    public Identifier getKey(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.key().location();
    }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        BuiltInRegistries.bootstrap();
        Holder.Reference<T> holder = byId.get(key.location());
        if (holder == null) throw new IllegalStateException("Missing " + key);
        return holder;
    }

    public Set<Identifier> keySet() {
        BuiltInRegistries.bootstrap();
        return byId.keySet();
    }
}
