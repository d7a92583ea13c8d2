// Stand-in for Minecraft's SynchedEntityData: an entity's typed values, defined once per class.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public final class SynchedEntityData {
    private static final Map<Class<?>, Integer> ID_COUNTS = new HashMap<>();
    private final Object[] values;

    private SynchedEntityData(Object[] values) {
        this.values = values;
    }

    /**
     * Ids count on from the ids the superclasses took, so the accessors of a class and of its
     * superclasses never share an id.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> owner, EntityDataSerializer<T> serializer) {
        int id = 0;
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            Integer count = ID_COUNTS.get(c);
            if (count != null) {
                id = count;
                break;
            }
        }
        // There is no cap on ids, unlike Minecraft's limit of 254.
        ID_COUNTS.put(owner, id + 1);
        return new EntityDataAccessor<>(id, serializer);
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        Object value = accessor.id() < values.length ? values[accessor.id()] : null;
        if (value == null) throw new IllegalStateException("Entity data " + accessor.id() + " was never defined");
        return accessor.serializer().type().cast(value);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        get(accessor);
        values[accessor.id()] = value;
    }

    /** Collects the values an entity defines in defineSynchedData. */
    public static final class Builder {
        private final Map<Integer, Object> values = new HashMap<>();

        public Builder(Object entity) {
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (values.putIfAbsent(accessor.id(), value) != null) throw new IllegalArgumentException("Duplicate entity data id " + accessor.id());
            return this;
        }

        public SynchedEntityData build() {
            // Undefined ids stay null and fail only in get, where Minecraft's build throws for
            // them.
            Object[] array = new Object[values.keySet().stream().mapToInt(Integer::intValue).max().orElse(-1) + 1];
            values.forEach((id, value) -> array[id] = value);
            return new SynchedEntityData(array);
        }
    }
}
