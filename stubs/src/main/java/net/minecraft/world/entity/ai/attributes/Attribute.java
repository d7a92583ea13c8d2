// Stand-in for Minecraft's Attribute: a numeric stat with a default and a range.
package net.minecraft.world.entity.ai.attributes;

public record Attribute(double defaultValue, double min, double max) {
    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? min : Math.clamp(value, min, max);
    }
}
