// Stand-in for Minecraft's PathNavigation: walks a mob toward a goal in a straight line, at its movement speed.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 goal;
    private double speedModifier;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /** Sets the goal; the straight line there is always taken, so it always succeeds. */
    public boolean moveTo(double x, double y, double z, double speedModifier) {
        goal = new Vec3(x, y, z);
        this.speedModifier = speedModifier;
        // Minecraft returns false when it finds no path; this stub never fails.
        return true;
    }

    public void stop() {
        goal = null;
    }

    /** Hands the next step to the move control; the goal is reached within half a block. */
    public void tick() {
        if (goal == null || mob.level() != level) return;
        Vec3 left = goal.subtract(mob.position());
        if ((followsHeight() ? left.lengthSqr() : left.horizontalDistanceSqr()) < 0.25) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(goal.x, followsHeight() ? goal.y : mob.getY(), goal.z, speedModifier);
    }

    /** Walking keeps to the ground: the goal's height is left to gravity and jumps. */
    protected boolean followsHeight() {
        return false;
    }
}
