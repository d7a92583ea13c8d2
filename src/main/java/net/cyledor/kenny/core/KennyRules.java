/*
 * Stateless campaign rules: which phase a day falls in, how far the tracked day may advance, watch
 * limits, and power and chase speed per defeat, plus timer, grace, block-geometry and reward
 * arithmetic. Each static method maps raw days, ticks, counts or states to a decision or a number,
 * and keeps nothing between calls. Most methods sanitise their inputs by flooring days at 1,
 * clamping the hunt start to 2..20 or treating negatives as zero.
 */
package net.cyledor.kenny.core;

import java.util.List;
import java.util.UUID;

public final class KennyRules {
    public static final int FINAL_WATCH_COUNT = 8;
    /**
     * The index is the defeat count, and any count beyond the end reuses 10.0.
     */
    private static final double[] CHASE_SPEED_BY_DEFEATS = {2.2, 3.0, 4.0, 4.5, 5.0, 5.5, 6.0, 6.5, 7.0, 7.5, 8.0, 8.5, 9.0, 9.5, 10.0};

    private KennyRules() {
    }

    public static boolean shouldExpediteEndSpawn(CampaignPhase phase, EncounterState encounter,
                                                 boolean endPlayerPresent, boolean canonicalPresent) {
        return phase == CampaignPhase.HUNT
                && endPlayerPresent && !canonicalPresent
                && encounter != EncounterState.HANDOFF_WAIT;
    }

    /**
     * Day 1 is always WARNING, even when the clamped hunt start is 2; with huntStartDay 5, days 2
     * to 4 are ESCALATION and day 5 onward is HUNT.
     */
    public static CampaignPhase phase(int day, int huntStartDay, boolean sealed) {
        if (sealed) return CampaignPhase.SEALED;
        int safeDay = Math.max(1, day);
        int safeHuntDay = Math.clamp(huntStartDay, 2, 20);
        if (safeDay == 1) return CampaignPhase.WARNING;
        return safeDay < safeHuntDay ? CampaignPhase.ESCALATION : CampaignPhase.HUNT;
    }

    /**
     * Moves forward to the observed day but stops on the final warning day (hunt start minus one)
     * until FINAL_WATCH_COUNT watches have happened, and never goes backwards. With huntStartDay
     * 5: current 2 and observed 7 gives 4; current 4 and observed 6 gives 4 with 5 watches and 6
     * with 8.
     */
    public static int progressedDay(int currentDay, int observedDay, int huntStartDay, int watchCount) {
        int current = Math.max(1, currentDay);
        int observed = Math.max(current, observedDay);
        int finalWarningDay = Math.clamp(huntStartDay, 2, 20) - 1;
        if (current < finalWarningDay && observed >= finalWarningDay) return finalWarningDay;
        if (current == finalWarningDay && observed > finalWarningDay
                && watchCount < FINAL_WATCH_COUNT) return current;
        return observed;
    }

    /**
     * Ramps from 4 to 8 over the escalation days; with huntStartDay 5, days 1 to 4 give 4, 5, 7
     * and 8 after rounding.
     */
    public static int watchLimit(int day, int huntStartDay) {
        if (day >= huntStartDay) return 0;
        return (int) Math.round(lerp(4.0, FINAL_WATCH_COUNT, escalationProgress(day, huntStartDay)));
    }

    /**
     * From two days into the hunt, power is 1.0. Before that it starts at 0.45 on the hunt day,
     * 0.7 the day after, and 0 earlier, plus 0.1 per defeat up to 1.0; the hunt day with 3 defeats
     * gives 0.75.
     */
    public static double powerScale(int day, int huntStartDay, int defeats) {
        int huntAge = day - huntStartDay;
        double base = huntAge >= 2 ? 1.0 : huntAge == 1 ? 0.7
                : huntAge == 0 ? 0.45 : 0.0;
        return huntAge >= 2 ? 1.0 : Math.min(1.0, base + Math.max(0, defeats) * 0.1);
    }

    public static double chaseSpeedMultiplier(int defeats) {
        return CHASE_SPEED_BY_DEFEATS[Math.clamp(defeats, 0, CHASE_SPEED_BY_DEFEATS.length - 1)];
    }

    /**
     * A center of 10.3 and width 3 gives floor(8.8) = 8, covering blocks 8 to 10.
     */
    public static int centeredBlockStart(double center, int width) {
        return (int) Math.floor(center - Math.max(1, width) / 2.0);
    }

    /**
     * The 0.05 tolerance keeps feet at 64.03 on block 64, while 64.2 gives 65.
     */
    public static int unstuckMinBlockY(double feetY) {
        return (int) Math.ceil(feetY - 0.05);
    }

    /**
     * The saved deadline counts only when both the kind and the reason mark supply grace, because
     * && binds tighter than ||.
     */
    public static boolean supplyGraceActive(int now, long runtimeGraceUntil,
                                            int savedDeadline, String timerKind, String lastReason) {
        return now < runtimeGraceUntil
                || now < savedDeadline && "supply_grace".equals(timerKind)
                && "SUPPLY_GRACE".equals(lastReason);
    }

    public static boolean opensGlobalSupplyGrace(boolean dayTransition, int currentParticipants) {
        return dayTransition || currentParticipants == 0;
    }

    public static boolean activationReady(int now, int activationTick) {
        return activationTick > 0 && now >= activationTick;
    }

    /**
     * Non-positive deadlines mean there is no deadline and pass through unchanged; the long math
     * saturates at Integer.MAX_VALUE instead of wrapping.
     */
    public static int pauseDeadline(int deadlineTick, int pausedTicks) {
        if (deadlineTick <= 0) return deadlineTick;
        return (int) Math.min(Integer.MAX_VALUE, (long) deadlineTick + Math.max(0, pausedTicks));
    }

    public static boolean reachedTowerLanding(double landingY, double targetY) {
        return Double.isFinite(landingY) && Double.isFinite(targetY)
                && landingY >= targetY - 1.5;
    }

    /**
     * The target must be 3 or more below, in a column of the width-sized square centered on kenny;
     * width 3 at x 10.3 spans blocks 8 to 10.
     */
    public static boolean targetDirectlyBelow(double kennyX, double kennyY, double kennyZ,
                                              double targetX, double targetY, double targetZ, int width) {
        if (!Double.isFinite(kennyX) || !Double.isFinite(kennyY) || !Double.isFinite(kennyZ)
                || !Double.isFinite(targetX) || !Double.isFinite(targetY)
                || !Double.isFinite(targetZ)) return false;
        int safeWidth = Math.max(1, width);
        int startX = centeredBlockStart(kennyX, safeWidth);
        int startZ = centeredBlockStart(kennyZ, safeWidth);
        int targetBlockX = (int) Math.floor(targetX);
        int targetBlockZ = (int) Math.floor(targetZ);
        return targetY <= kennyY - 3.0
                && targetBlockX >= startX && targetBlockX < startX + safeWidth
                && targetBlockZ >= startZ && targetBlockZ < startZ + safeWidth;
    }

    public static boolean preserveDeadlineDuringActivation(boolean campaignStarted,
                                                           EncounterState encounter,
                                                           int remainingTicks, String timerKind) {
        return campaignStarted
                && remainingTicks >= 0
                && !"none".equals(timerKind) && !"activation".equals(timerKind)
                && (encounter == EncounterState.WATCH_WAIT
                || encounter == EncounterState.SPAWN_WAIT
                || encounter == EncounterState.RESPAWN_WAIT
                || encounter == EncounterState.HANDOFF_WAIT
                || encounter == EncounterState.DYING && "respawn".equals(timerKind));
    }

    /**
     * Uses 20 ticks per second, so 30 seconds after tick 1000 gives 1600.
     */
    public static long supplyGraceDeadline(long deliveryTick, int graceSeconds) {
        return deliveryTick + Math.max(0, graceSeconds) * 20L;
    }

    /**
     * Returns at least the preferred count, capped at total, and enough stacks to keep each within
     * maxStackSize; 100 items with preferred 1 and max 64 gives 2. The total guard keeps the
     * clamp's bounds valid.
     */
    public static int rewardStackCount(int total, int preferredStacks, int maxStackSize) {
        if (total <= 0) return 0;
        int maximum = Math.max(1, maxStackSize);
        return Math.max(Math.clamp(preferredStacks, 1, total), Math.ceilDiv(total, maximum));
    }

    /**
     * Per-defeat factors compound and per-player factors grow linearly past the first player; 200
     * health at 1.2 per defeat with 2 defeats, and 3 players at 0.5 each, gives 576.
     */
    public static ScaledStats scaleStats(Scaling input) {
        int additionalPlayers = Math.max(0, input.eligiblePlayers() - 1);
        int defeats = Math.max(0, input.defeats());
        double health = input.baseHealth() * Math.pow(input.healthPerDefeat(), defeats)
                * (1.0 + additionalPlayers * input.healthPerAdditionalPlayer())
                * (input.end() ? input.endHealthMultiplier() : 1.0);
        double damage = input.baseDamage() * input.powerScale() * Math.pow(input.damagePerDefeat(), defeats)
                * (1.0 + additionalPlayers * input.damagePerAdditionalPlayer())
                * (input.end() ? input.endDamageMultiplier() : 1.0);
        return new ScaledStats(Math.clamp(health, 1.0, 100_000.0), Math.max(0.0, damage));
    }

    /**
     * An empty list gives -1, a null or absent previous gives 0, and the last index wraps to 0.
     */
    public static int nextIndex(List<UUID> orderedPlayers, UUID previous) {
        if (orderedPlayers.isEmpty()) return -1;
        int previousIndex = previous == null ? -1 : orderedPlayers.indexOf(previous);
        return (previousIndex + 1) % orderedPlayers.size();
    }

    /**
     * A final warning day of 1 means full progress and avoids dividing by zero.
     */
    private static double escalationProgress(int day, int huntStartDay) {
        int finalWarningDay = Math.max(1, huntStartDay - 1);
        return finalWarningDay == 1 ? 1.0
                : Math.clamp((day - 1.0) / (finalWarningDay - 1.0), 0.0, 1.0);
    }

    private static double lerp(double start, double end, double progress) {
        return start + (end - start) * progress;
    }

    public record Scaling(double baseHealth, double baseDamage, int eligiblePlayers, int defeats,
                          double healthPerAdditionalPlayer, double damagePerAdditionalPlayer,
                          double healthPerDefeat, double damagePerDefeat, double powerScale,
                          boolean end, double endHealthMultiplier, double endDamageMultiplier) {
    }

    public record ScaledStats(double health, double damage) {
    }
}
