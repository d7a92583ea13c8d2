// Stand-in for Minecraft's Attributes: the registered attributes the mod and host use.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Only ten attributes are registered here, where Minecraft registers many more, such as armor,
 * gravity and scale; these ten keep Minecraft's default values and ranges.
 */
public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20, 1, 1024);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7, 0, 1024);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2, 0, 2048);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", 0, 0, 5);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", 4, 0, 1024);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32, 0, 2048);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0, 0, 1);
    public static final Holder<Attribute> SAFE_FALL_DISTANCE = register("safe_fall_distance", 3, -1024, 1024);
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", 0.6, 0, 10);
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = register("water_movement_efficiency", 0, 0, 1);

    private Attributes() {
    }

    private static Holder<Attribute> register(String path, double defaultValue, double min, double max) {
        return BuiltInRegistries.ATTRIBUTE.registerForHolder(Identifier.withDefaultNamespace(path), new Attribute(defaultValue, min, max));
    }
}
