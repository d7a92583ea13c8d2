package net.cyledor.kenny.core;

/**
 * Vertical ballistics using fixed gravity (0.08 per tick) and vertical drag (0.98 per tick).
 */
public final class KennyBallistics {
    /**
     * Caps the fall simulation so a value that never comes back down still returns.
     */
    private static final int MAX_SIMULATION_TICKS = 100_000;

    private KennyBallistics() {
    }

    /** Return the smallest finite launch speed reaching the requested height. */
    public static double verticalVelocityForHeight(double requestedHeight) {
        double height = Math.max(0.0D, requestedHeight);
        // The search assumes no needed speed is below this lower bound.
        double low = 0.42D;
        double high = 12.0D;
        // High doubles until it reaches the height, stopping short of overflow, so very large
        // heights stay finite.
        while (jumpHeight(high) < height && high < Double.MAX_VALUE / 2.0D) {
            high *= 2.0D;
        }
        // 32 halvings narrow the bracket to about a four-billionth of its width; high always
        // reaches the height.
        for (int i = 0; i < 32; i++) {
            double candidate = (low + high) * 0.5D;
            if (jumpHeight(candidate) >= height) {
                high = candidate;
            } else {
                low = candidate;
            }
        }
        return high;
    }

    public static double jumpHeight(double velocity) {
        int ticks = ticksUntilPeak(velocity);
        double dragPower = Math.pow(0.98D, ticks);
        // Closed-form sum of the per-tick heights up to the peak, using terminal speed 3.92 (0.08
        // × 0.98 / 0.02).
        return (velocity + 3.92D) * (1.0D - dragPower) / 0.02D - 3.92D * ticks;
    }

    public static int ticksUntilPeak(double velocity) {
        if (velocity <= 0.0D || !Double.isFinite(velocity)) {
            return 0;
        }
        // Solves for the tick where velocity first turns non-positive, rounded up and at least
        // one.
        double ticks = Math.log(3.92D / (velocity + 3.92D)) / Math.log(0.98D);
        return (int) Math.min(Integer.MAX_VALUE, Math.max(1.0D, Math.ceil(ticks)));
    }

    /**
     * Simulate from launch and return the first tick at which the body, once falling,
     * is at or below the target height; MAX_SIMULATION_TICKS if that never happens.
     */
    public static int ticksUntilDescendingHeight(double initialVelocity, double targetHeight) {
        if (!Double.isFinite(initialVelocity) || !Double.isFinite(targetHeight)) {
            return MAX_SIMULATION_TICKS;
        }
        double velocity = initialVelocity;
        double height = 0.0D;
        boolean descending = false;
        for (int ticks = 1; ticks <= MAX_SIMULATION_TICKS; ticks++) {
            height += velocity;
            velocity = (velocity - 0.08D) * 0.98D;
            // Once set, descending stays true even if velocity changes sign again.
            descending |= velocity <= 0.0D;
            if (descending && height <= targetHeight) {
                return ticks;
            }
        }
        return MAX_SIMULATION_TICKS;
    }
}
