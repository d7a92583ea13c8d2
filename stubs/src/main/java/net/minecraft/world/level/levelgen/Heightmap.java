// Stand-in for Minecraft's Heightmap: which blocks count as a column's top.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public final class Heightmap {
    private Heightmap() {
    }

    public enum Types {
        MOTION_BLOCKING_NO_LEAVES;

        /** Blocks that stop movement, and fluids, count. */
        public boolean isOpaque(BlockState state, BlockGetter level, BlockPos pos) {
            return !state.getCollisionShape(level, pos).isEmpty() || !state.getFluidState().isEmpty();
        }
    }
}
