// Stand-in for Minecraft's SmoothSwimmingMoveControl: a move control that swims in three dimensions in water.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class SmoothSwimmingMoveControl extends MoveControl {
    private final int maxTurnX, maxTurnY;
    private final float inWaterSpeedModifier, outsideWaterSpeedModifier;
    private final boolean applyGravity;

    public SmoothSwimmingMoveControl(Mob mob, int maxTurnX, int maxTurnY, float inWaterSpeedModifier, float outsideWaterSpeedModifier, boolean applyGravity) {
        super(mob);
        this.maxTurnX = maxTurnX;
        this.maxTurnY = maxTurnY;
        this.inWaterSpeedModifier = inWaterSpeedModifier;
        this.outsideWaterSpeedModifier = outsideWaterSpeedModifier;
        this.applyGravity = applyGravity;
    }

    /** In water the mob heads straight at the spot, up or down too, turning at most maxTurnY / maxTurnX degrees a tick. */
    @Override
    protected void move(Vec3 to, double speed) {
        if (!mob.isInWater()) {
            super.move(to, speed * outsideWaterSpeedModifier);
            return;
        }
        turnTo(to, maxTurnY);
        float pitch = (float) -Math.toDegrees(Math.atan2(to.y, to.horizontalDistance()));
        mob.setXRot(mob.getXRot() + Math.clamp(pitch - mob.getXRot(), -maxTurnX, maxTurnX));
        Vec3 swim = to.normalize().scale(Math.min(speed * inWaterSpeedModifier, to.length()));
        mob.setDeltaMovement(swim.add(0, applyGravity ? 0 : 0.02, 0));
    }

    @Override
    protected float maxTurn() {
        return maxTurnY;
    }
}
