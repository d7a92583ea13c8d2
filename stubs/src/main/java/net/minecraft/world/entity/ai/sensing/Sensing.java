// Stand-in for Minecraft's Sensing: what a mob can see.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    /** True when no solid block stands on the straight line from the mob's eyes to the other's eyes (sampled every 0.25). */
    public boolean hasLineOfSight(Entity other) {
        if (other.level() != mob.level()) return false;
        Vec3 from = mob.getEyePosition(), to = other.getEyePosition();
        // Minecraft also gives false beyond 128 blocks; this stub has no such cap.
        int steps = (int) Math.ceil(from.distanceTo(to) / 0.25);
        for (int i = 1; i < steps; i++) {
            Vec3 p = from.add(to.subtract(from).scale((double) i / steps));
            BlockPos pos = BlockPos.containing(p.x, p.y, p.z);
            var shape = mob.level().getBlockState(pos).getCollisionShape(mob.level(), pos);
            if (!shape.isEmpty() && shape.bounds().move(pos).contains(p)) return false;
        }
        return true;
    }
}
