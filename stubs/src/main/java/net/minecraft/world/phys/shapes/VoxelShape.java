// Stand-in for Minecraft's VoxelShape: a block's collision shape, here a single box or nothing.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    static final VoxelShape EMPTY = new VoxelShape(null);
    static final VoxelShape BLOCK = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    private final AABB box;

    private VoxelShape(AABB box) {
        this.box = box;
    }

    public boolean isEmpty() {
        return box == null;
    }

    /** The box around the shape, in block coordinates; an empty shape has none. */
    public AABB bounds() {
        if (box == null) throw new UnsupportedOperationException("No bounds for an empty shape");
        return box;
    }
}
