// Stand-in for Minecraft's Block: a kind of block with its one state.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public final class Block {
    private final BlockState state;

    /** A non-solid block has no collision. */
    Block(boolean solid, FluidState fluid) {
        state = new BlockState(this, solid, fluid);
    }

    public BlockState defaultBlockState() {
        return state;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.BLOCK.getKey(this));
    }
}
