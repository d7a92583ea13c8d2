// Stand-in for Minecraft's ServerClockManager: the ticks each world clock has run.
package net.minecraft.world.clock;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public final class ServerClockManager {
    private final Map<WorldClock, Long> ticks = new HashMap<>();

    public long getTotalTicks(Holder<WorldClock> clock) {
        return ticks.getOrDefault(clock.value(), 0L);
    }

    public void addTicks(Holder<WorldClock> clock, long amount) {
        ticks.merge(clock.value(), amount, Long::sum);
    }
}
