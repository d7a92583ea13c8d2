// Stand-in for Minecraft's Mth: the math helper the mod calls.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** The angle brought into [-180, 180). */
    public static float wrapDegrees(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) wrapped -= 360.0F;
        if (wrapped < -180.0F) wrapped += 360.0F;
        return wrapped;
    }
}
