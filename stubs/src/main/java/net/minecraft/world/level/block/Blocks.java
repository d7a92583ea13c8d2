// Stand-in for Minecraft's Blocks: the registered blocks the mod and the plain terrain use.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.FluidState;

public final class Blocks {
    public static final Block AIR = register("air", false, FluidState.EMPTY);
    public static final Block STONE = register("stone", true, FluidState.EMPTY);
    public static final Block GRASS_BLOCK = register("grass_block", true, FluidState.EMPTY);
    public static final Block BEDROCK = register("bedrock", true, FluidState.EMPTY);
    public static final Block NETHERRACK = register("netherrack", true, FluidState.EMPTY);
    public static final Block END_STONE = register("end_stone", true, FluidState.EMPTY);
    public static final Block WATER = register("water", false, FluidState.WATER);
    public static final Block LAVA = register("lava", false, FluidState.LAVA);

    private Blocks() {
    }

    /**
     * Each block gets one state with just a solid flag and a fluid, unlike Minecraft's
     * property-driven states.
     */
    private static Block register(String path, boolean solid, FluidState fluid) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(path), new Block(solid, fluid));
    }
}
