// Stand-in for Minecraft's BlockState: a block as placed; here each block has exactly one state.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final boolean solid;
    private final FluidState fluid;

    public BlockState(Block block, boolean solid, FluidState fluid) {
        this.block = block;
        this.solid = solid;
        this.fluid = fluid;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    public boolean is(TagKey<Block> tag) {
        return tag.contains(BuiltInRegistries.BLOCK.getKey(block));
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** Solid blocks are full opaque cubes here. */
    public boolean isSolidRender() {
        return solid;
    }

    public FluidState getFluidState() {
        return fluid;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        // Level and position are ignored: solid blocks give a full cube and others nothing,
        // whatever shape the block has in Minecraft.
        return solid ? Shapes.block() : Shapes.empty();
    }

    @Override
    public String toString() {
        return block.toString();
    }
}
