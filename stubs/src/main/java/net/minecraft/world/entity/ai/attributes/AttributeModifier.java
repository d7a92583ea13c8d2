// Stand-in for Minecraft's AttributeModifier: an id'd change to an attribute's value.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** Applied in this order: add to the base, add base times amount, multiply the total by 1 + amount. */
    public enum Operation {
        ADD_VALUE, ADD_MULTIPLIED_BASE, ADD_MULTIPLIED_TOTAL
    }
}
