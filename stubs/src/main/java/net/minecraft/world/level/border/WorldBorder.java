// Stand-in for Minecraft's WorldBorder: the square, centred on 0,0, that nothing may leave.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

public final class WorldBorder {
    /**
     * Fixed here; Minecraft's border can be resized and moved.
     */
    private final double half = 29_999_984;

    public boolean isWithinBounds(BlockPos pos) {
        return isWithinBounds(pos.getX(), pos.getZ(), pos.getX() + 1, pos.getZ() + 1);
    }

    public boolean isWithinBounds(AABB box) {
        return isWithinBounds(box.minX, box.minZ, box.maxX, box.maxZ);
    }

    private boolean isWithinBounds(double minX, double minZ, double maxX, double maxZ) {
        return minX >= -half && minZ >= -half && maxX <= half && maxZ <= half;
    }
}
