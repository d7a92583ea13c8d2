/*
 * Checks the pure functions of KennyRules and KennyBallistics with worked numbers: stat scaling
 * and its floors, reward stack counts, when an End player speeds up a spawn, the round-robin
 * player index, the drop check for a target below, phases and watch limits per day, and jump
 * ballistics.
 */
package net.cyledor.kenny.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class KennyRulesTest {
    @Test
    void statsScaleWithDefeatsPlayersPowerAndTheEnd() {
        // The expected values come to 100 × 2.25 × 2.0 × 2.0 = 900 health and 10 × 0.5 × 4.0 × 1.5
        // × 3.0 = 90 damage.
        KennyRules.ScaledStats stats = KennyRules.scaleStats(new KennyRules.Scaling(100, 10, 3, 2, 0.5, 0.25,
                1.5, 2.0, 0.5, true, 2.0, 3.0));
        assertEquals(100 * 2.25 * 2.0 * 2.0, stats.health(), 1e-9);
        assertEquals(10 * 0.5 * 4.0 * 1.5 * 3.0, stats.damage(), 1e-9);
        // A base health of 0 is raised to a floor of 1.0, and a negative base damage is clamped to
        // 0.
        KennyRules.ScaledStats floor = KennyRules.scaleStats(new KennyRules.Scaling(0, -5, 0, -1, 0, 0, 1, 1, 1,
                false, 1, 1));
        assertEquals(1.0, floor.health());
        assertEquals(0.0, floor.damage());
    }

    @Test
    void rewardStacksFitTheMaximumAndNeverExceedTheItems() {
        // Each result is at least enough stacks of 64 to hold the items, and at most one item per
        // stack: 1000 items need 16 stacks (1000 / 64 = 15.6, rounded up), 100 items need 2, 3
        // items give only 3 stacks although 8 were asked for, and 0 items give 0.
        assertEquals(10, KennyRules.rewardStackCount(64, 10, 64));
        assertEquals(16, KennyRules.rewardStackCount(1000, 10, 64));
        assertEquals(2, KennyRules.rewardStackCount(100, 1, 64));
        assertEquals(3, KennyRules.rewardStackCount(3, 8, 64));
        assertEquals(0, KennyRules.rewardStackCount(0, 4, 64));
    }

    @Test
    void anEndPlayerBringsTheFastSpawnOnlyInTheHuntWithNoKennyAndNoHandoffUnderWay() {
        // Only the case in the hunt with RESPAWN_WAIT, the third flag true and the fourth false
        // speeds up the spawn.
        assertTrue(KennyRules.shouldExpediteEndSpawn(CampaignPhase.HUNT, EncounterState.RESPAWN_WAIT, true, false));
        assertFalse(KennyRules.shouldExpediteEndSpawn(CampaignPhase.HUNT, EncounterState.RESPAWN_WAIT, false, false));
        assertFalse(KennyRules.shouldExpediteEndSpawn(CampaignPhase.HUNT, EncounterState.HUNTING, true, true));
        assertFalse(KennyRules.shouldExpediteEndSpawn(CampaignPhase.HUNT, EncounterState.HANDOFF_WAIT, true, false));
        assertFalse(KennyRules.shouldExpediteEndSpawn(CampaignPhase.ESCALATION, EncounterState.WATCH_WAIT, true, false));
        assertFalse(KennyRules.shouldExpediteEndSpawn(CampaignPhase.SEALED, EncounterState.SEALED, true, false));
    }

    @Test
    void nextIndexWrapsAndStartsAtTheFirstForAnUnknownPlayer() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // The index after a is 1, the index after b wraps to 0, an unknown player starts at 0, and
        // an empty list gives −1.
        assertEquals(1, KennyRules.nextIndex(List.of(a, b), a));
        assertEquals(0, KennyRules.nextIndex(List.of(a, b), b));
        assertEquals(0, KennyRules.nextIndex(List.of(a, b), UUID.randomUUID()));
        assertEquals(-1, KennyRules.nextIndex(List.of(), a));
    }

    @Test
    void targetDirectlyBelowNeedsThreeBlocksDropInsideTheColumn() {
        // A drop from 70 to 67, which is 3 blocks, counts while 2.5 does not. x values of 8.5 and
        // 11.9 lie inside the column, while 12.1 is outside it, and NaN coordinates never match.
        assertTrue(KennyRules.targetDirectlyBelow(10.3, 70, 10.3, 8.5, 67, 11.9, 4));
        assertFalse(KennyRules.targetDirectlyBelow(10.3, 70, 10.3, 8.5, 67.5, 11.9, 4));
        assertFalse(KennyRules.targetDirectlyBelow(10.3, 70, 10.3, 12.1, 60, 10.3, 4));
        assertFalse(KennyRules.targetDirectlyBelow(Double.NaN, 70, 10, 10, 60, 10, 4));
    }

    @Test
    void phasesAndWatchLimitsFollowTheHuntStartDay() {
        // With the hunt on day 5, days before it are warning or escalation and day 5 is the hunt
        // unless sealed. The watch limit is 4 on day 1, 8 on day 4 and 0 once the hunt has
        // started.
        assertEquals(CampaignPhase.WARNING, KennyRules.phase(1, 2, false));
        assertEquals(CampaignPhase.ESCALATION, KennyRules.phase(4, 5, false));
        assertEquals(CampaignPhase.HUNT, KennyRules.phase(5, 5, false));
        assertEquals(CampaignPhase.SEALED, KennyRules.phase(5, 5, true));
        assertEquals(4, KennyRules.watchLimit(1, 5));
        assertEquals(8, KennyRules.watchLimit(4, 5));
        assertEquals(0, KennyRules.watchLimit(5, 5));
    }

    @Test
    void ballisticVelocityReachesTheHeightAndFallsBackThroughIt() {
        // The velocity reaches the 10-block height, and 1% less falls short, so it is close to the
        // minimum needed. Passing back down through 5 blocks comes after the peak, and a negative
        // velocity has a peak 0 ticks away.
        double velocity = KennyBallistics.verticalVelocityForHeight(10.0);
        assertTrue(KennyBallistics.jumpHeight(velocity) >= 10.0);
        assertTrue(KennyBallistics.jumpHeight(velocity * 0.99) < 10.0);
        int peak = KennyBallistics.ticksUntilPeak(velocity);
        assertTrue(KennyBallistics.ticksUntilDescendingHeight(velocity, 5.0) > peak);
        assertEquals(0, KennyBallistics.ticksUntilPeak(-1.0));
    }
}
