// Stand-in for Minecraft's MoveControl: turns and pushes a mob toward the position its navigation wants.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.phys.Vec3;

public class MoveControl {
    protected final Mob mob;
    private double wantedX, wantedY, wantedZ, speedModifier;
    private boolean wanted;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public void setWantedPosition(double x, double y, double z, double speedModifier) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        this.speedModifier = speedModifier;
        wanted = true;
    }

    /** One step toward the wanted position, which must be set again each tick to keep going. */
    public void tick() {
        if (!wanted) return;
        wanted = false;
        Vec3 to = new Vec3(wantedX - mob.getX(), wantedY - mob.getY(), wantedZ - mob.getZ());
        if (to.lengthSqr() < 1e-6) return;
        move(to, speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
    }

    /** Walks: horizontal speed toward the spot, facing it; a blocked walk on the ground jumps. */
    protected void move(Vec3 to, double speed) {
        Vec3 flat = new Vec3(to.x, 0, to.z);
        if (flat.lengthSqr() < 1e-6) return;
        turnTo(flat, maxTurn());
        Vec3 step = flat.normalize().scale(Math.min(speed, flat.length()));
        boolean jump = mob.horizontalCollision && mob.onGround();
        // Minecraft sets forward input and lets travel and friction shape the motion; this stub
        // sets the velocity itself, so the mob moves one speed per tick.
        mob.setDeltaMovement(step.x, jump ? 0.42 : mob.getDeltaMovement().y, step.z);
    }

    /** Turns the body at most maxTurn degrees toward the direction. */
    protected void turnTo(Vec3 direction, float maxTurn) {
        float wantedYaw = (float) Math.toDegrees(Math.atan2(direction.z, direction.x)) - 90;
        float yaw = mob.getYRot() + Math.clamp(Mth.wrapDegrees(wantedYaw - mob.getYRot()), -maxTurn, maxTurn);
        mob.setYRot(yaw);
        mob.setYBodyRot(yaw);
    }

    protected float maxTurn() {
        return 90;
    }
}
