// Stand-in for Minecraft's ServerClockManager: the ticks each world clock has run.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public final class ServerClockManager {
    private final Map<WorldClock, Long> ticks = new HashMap<>();

    public long getTotalTicks(Holder<WorldClock> clock) {
        return getTotalTicks(clock.value());
    }

    public long getTotalTicks(WorldClock clock) {
        return ticks.getOrDefault(clock, 0L);
    }

    public void addTicks(WorldClock clock, long amount) {
        ticks.merge(clock, amount, Long::sum);
    }
}
