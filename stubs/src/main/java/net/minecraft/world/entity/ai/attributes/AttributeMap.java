// Stand-in for Minecraft's AttributeMap: the attribute instances of one entity.
package net.minecraft.world.entity.ai.attributes;

import java.util.Map;
import net.minecraft.core.Holder;

public final class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> instances;

    AttributeMap(Map<Holder<Attribute>, AttributeInstance> instances) {
        this.instances = instances;
    }

    /** The entity's instance of the attribute, or null when its type does not have it. */
    public AttributeInstance getInstance(Holder<Attribute> attribute) {
        return instances.get(attribute);
    }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("No attribute " + attribute);
        return instance.getValue();
    }
}
