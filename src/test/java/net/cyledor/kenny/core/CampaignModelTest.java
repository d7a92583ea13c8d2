/*
 * Exercises CampaignModel on its own, without a server: encounter transitions and recovery,
 * sealing as an end state, operation tokens going stale, world-day anchoring with the hold on the
 * final warning day, gift and presentation ledgers, daily anomaly limits, and the snapshot round
 * trip with repair on load.
 */
package net.cyledor.kenny.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class CampaignModelTest {
    /**
     * Random ids are used because only their identity matters to the model.
     */
    private static final UUID KENNY = UUID.randomUUID();
    private static final UUID STEVE = UUID.randomUUID();

    /**
     * Builds a model in the hunt with a committed Kenny. Days 1 and 2 are observed first, then the
     * required final watches, then day 3, which moves the encounter to SPAWN_WAIT; the commit with
     * the current token then moves it to SPAWNING.
     */
    private static CampaignModel huntingModel() {
        CampaignModel model = new CampaignModel();
        model.observeWorldDay(1);
        model.observeWorldDay(2);
        // Without these watches, observing day 3 would stay on day 2, as the world-day test shows.
        for (int i = 0; i < KennyRules.FINAL_WATCH_COUNT; i++) model.recordWatch();
        model.observeWorldDay(3);
        assertEquals(EncounterState.SPAWN_WAIT, model.encounter());
        assertTrue(model.commitCanonical(model.token(), KENNY, STEVE));
        return model;
    }

    @Test
    void encounterMovesOnlyAlongLegalTransitions() {
        CampaignModel model = huntingModel();
        assertEquals(EncounterState.SPAWNING, model.encounter());
        // SPAWNING may go on to HUNTING but not back to WATCH_ACTIVE.
        assertFalse(model.transition(EncounterState.WATCH_ACTIVE));
        assertTrue(model.transition(EncounterState.HUNTING));
        model.loseTarget();
        assertEquals(EncounterState.LOST_TARGET, model.encounter());
        assertNull(model.target());
        assertTrue(model.reacquireTarget(STEVE));
        assertEquals(EncounterState.HUNTING, model.encounter());
        // Recovery refuses HUNTING as a target but accepts RESPAWN_WAIT, and that recovery also
        // clears the canonical Kenny.
        assertFalse(model.recoverTo(EncounterState.HUNTING));
        assertTrue(model.recoverTo(EncounterState.RESPAWN_WAIT));
        assertNull(model.canonicalKenny());
    }

    @Test
    void sealedIsTerminalForRecoveryAndTransitions() {
        CampaignModel model = huntingModel();
        assertTrue(model.transition(EncounterState.SEALED));
        // The generation is captured so the test can show that the refused recovery does not bump
        // it.
        long generation = model.generation();
        assertFalse(model.recoverTo(EncounterState.SPAWN_WAIT));
        assertEquals(EncounterState.SEALED, model.encounter());
        assertEquals(generation, model.generation());
        assertFalse(model.transition(EncounterState.SPAWN_WAIT));
        // A fresh token does not help once the model is sealed.
        assertFalse(model.commitCanonical(model.token(), KENNY, STEVE));
    }

    @Test
    void tokensGoStaleOnChangeAndAcrossReset() {
        CampaignModel model = new CampaignModel();
        OperationToken token = model.token();
        assertTrue(model.accepts(token));
        // A reset makes every token issued before it unusable.
        model.reset(3);
        assertFalse(model.accepts(token));
        OperationToken fresh = model.token();
        // Invalidating operations makes even the newest token stale, and a gift commit with it is
        // refused.
        model.invalidateOperations();
        assertFalse(model.accepts(fresh));
        assertFalse(model.commitGift(fresh, STEVE, 1));
    }

    @Test
    void worldDayIsAnchoredAndFinalWarningDayHoldsUntilItsWatches() {
        CampaignModel model = new CampaignModel();
        // The first observed world day becomes the base and counts as campaign day 1. Day 14 would
        // give 14 − 10 + 1 = 5, but the day stops at 2, the final warning day.
        model.observeWorldDay(10);
        assertEquals(10, model.baseWorldDay());
        assertEquals(1, model.day());
        model.observeWorldDay(14);
        assertEquals(2, model.day(), "a jump stops on the final warning day");
        model.observeWorldDay(15);
        assertEquals(2, model.day(), "held until the final watches happened");
        for (int i = 0; i < KennyRules.FINAL_WATCH_COUNT; i++) model.recordWatch();
        model.observeWorldDay(15);
        // With the watches recorded, the hold is released and day 15 gives 15 − 10 + 1 = 6, which
        // is in the hunt.
        assertEquals(6, model.day());
        assertEquals(CampaignPhase.HUNT, model.phase());
    }

    @Test
    void giftsNeedAFreshTokenWhilePresentationDoesNot() {
        CampaignModel model = new CampaignModel();
        // A gift committed for day 2 also reports day 1 as delivered, and a second gift for day 2
        // is refused even with a fresh token.
        assertTrue(model.commitGift(model.token(), STEVE, 2));
        assertTrue(model.giftDelivered(STEVE, 1));
        assertFalse(model.commitGift(model.token(), STEVE, 2));
        // Presentations need no token: the first for day 1 succeeds, a repeat is refused, day 2
        // still succeeds after invalidation, and a null player is refused.
        assertTrue(model.commitPresentation(STEVE, 1));
        assertFalse(model.commitPresentation(STEVE, 1));
        model.invalidateOperations();
        assertTrue(model.commitPresentation(STEVE, 2));
        assertFalse(model.commitPresentation(null, 3));
    }

    @Test
    void anomalyLedgerKeepsDailyLimitsPerKindAndDayOneLightning() {
        CampaignModel model = new CampaignModel();
        // The last argument is the daily limit: a limit of 1 allows one claim per day and kind,
        // the End counts separately from other levels, and a limit of 0 allows none.
        assertTrue(model.claimTntAnomaly(false, 1, 1));
        assertFalse(model.claimTntAnomaly(false, 1, 1));
        assertTrue(model.claimTntAnomaly(true, 1, 1), "the End keeps its own count");
        assertTrue(model.claimTntAnomaly(false, 2, 1), "a new day starts from zero");
        assertFalse(model.claimTntAnomaly(false, 2, 0));
        // For lightning, the limit binds on day 1 only: day 2 is claimed even with a limit of 0.
        assertTrue(model.claimLightning(1, 1));
        assertFalse(model.claimLightning(1, 1));
        assertTrue(model.claimLightning(2, 0));
    }

    @Test
    void sealingStopsCommitsAndSurvivesASnapshotRoundTrip() {
        CampaignModel model = huntingModel();
        // The reward and gift commits succeed before sealing. After seal(sequence), a second seal,
        // a death commit and a lightning claim with a limit of 9 are all refused.
        assertTrue(model.commitReward(model.token().sequence()));
        assertTrue(model.commitGift(model.token(), STEVE, 3));
        long sequence = model.token().sequence();
        assertTrue(model.seal(sequence));
        assertFalse(model.seal(sequence + 1));
        assertFalse(model.commitDeath(sequence + 2));
        assertFalse(model.claimLightning(5, 9));
        // The snapshot round trip keeps the sealed phase and encounter, defeats reading 1 and the
        // day-3 gift, and the loaded model issues sequences above the last one used before the
        // save.
        CampaignModel loaded = new CampaignModel(model.snapshot());
        assertEquals(CampaignPhase.SEALED, loaded.phase());
        assertEquals(EncounterState.SEALED, loaded.encounter());
        assertEquals(1, loaded.defeats());
        assertTrue(loaded.giftDelivered(STEVE, 3));
        assertTrue(loaded.token().sequence() > sequence);
    }

    @Test
    void anArmedVictoryIsSavedAndANewCampaignDisarmsIt() {
        CampaignModel model = huntingModel();
        assertFalse(model.victoryArmed());
        model.armVictory();
        CampaignModel loaded = new CampaignModel(model.snapshot());
        // The armed victory survives a snapshot, and reset clears it.
        assertTrue(loaded.victoryArmed());
        loaded.reset(3);
        assertFalse(loaded.victoryArmed());
    }

    @Test
    void loadingRepairsAStateThatNeedsAMissingKenny() {
        CampaignModel.Snapshot raw = new CampaignModel().snapshot();
        // The raw snapshot supplies empty gift and presentation ledgers. The hand-built snapshot
        // names HUNTING with STEVE as target but no Kenny id, and loading drops the target and
        // falls back to WATCH_WAIT.
        CampaignModel loaded = new CampaignModel(new CampaignModel.Snapshot(0, 0, "HUNTING", 1, 1, 3, 1, 0, 0, 0,
                false, false, null, STEVE, 0, 0, 0, raw.deliveredGiftDays(), raw.presentedDays(), null));
        assertEquals(EncounterState.WATCH_WAIT, loaded.encounter());
        assertNull(loaded.target());
    }
}
