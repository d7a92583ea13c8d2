// Stand-in for Minecraft's AttributeSupplier: the attributes an entity type has and their base values.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public final class AttributeSupplier {
    private final Map<Holder<Attribute>, Double> baseValues;

    private AttributeSupplier(Map<Holder<Attribute>, Double> baseValues) {
        this.baseValues = Map.copyOf(baseValues);
    }

    public static Builder builder() {
        return new Builder();
    }

    /** A fresh set of instances, one per attribute, for a new entity. */
    public AttributeMap createMap() {
        Map<Holder<Attribute>, AttributeInstance> instances = new LinkedHashMap<>();
        baseValues.forEach((attribute, value) -> instances.put(attribute, new AttributeInstance(attribute, value)));
        return new AttributeMap(instances);
    }

    public static final class Builder {
        private final Map<Holder<Attribute>, Double> baseValues = new LinkedHashMap<>();

        public Builder add(Holder<Attribute> attribute) {
            return add(attribute, attribute.value().defaultValue());
        }

        /** Adds the attribute, or sets its base value when it is already there. */
        public Builder add(Holder<Attribute> attribute, double value) {
            baseValues.put(attribute, value);
            return this;
        }

        public AttributeSupplier build() {
            return new AttributeSupplier(baseValues);
        }
    }
}
