// Stand-in for Minecraft's Item: a kind of item with the components its stacks start with.
package net.minecraft.world.item;

import java.util.Map;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Item {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");
    private final Map<DataComponentType<?>, Object> components;

    Item(Map<DataComponentType<?>, Object> components) {
        this.components = Map.copyOf(components);
    }

    /** The components every new stack of this item has. */
    Map<DataComponentType<?>, Object> components() {
        return components;
    }

    public int getDefaultMaxStackSize() {
        return (Integer) components.get(DataComponents.MAX_STACK_SIZE);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
