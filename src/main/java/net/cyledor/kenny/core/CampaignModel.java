/*
 * Holds one campaign's mutable state, repairs it when it is loaded from a Snapshot, and checks
 * every change before applying it. Operation tokens carry the campaign epoch and generation. Most
 * ownership and state changes increment the generation, so tokens issued earlier stop being
 * accepted, and reset increments the epoch. Encounter changes made through transition follow the
 * legal table, while recoverTo, updateObservedDay, commitCanonical and seal assign the state
 * directly. Death, reward and victory commits accept only strictly increasing sequences, and
 * snapshot() produces a record this constructor can read back.
 */
package net.cyledor.kenny.core;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Validated state, ownership and staleness authority for one campaign.
 */
public final class CampaignModel {
    /**
     * Incremented only by reset, so tokens from an earlier campaign are rejected even if their
     * generation happens to match.
     */
    private long campaignEpoch;
    /**
     * Incremented by changes that must invalidate outstanding tokens; accepts compares it for
     * equality.
     */
    private long generation;
    /**
     * Not persisted; the constructor rebuilds it above every committed sequence.
     */
    private long nextSequence;
    private EncounterState encounter;
    private int baseWorldDay;
    private int day;
    private int huntStartDay;
    /**
     * Day to which watchCount and sleepWatchCount belong; the counters are zeroed whenever this
     * falls behind day.
     */
    private int watchDay;
    private int watchCount;
    private int sleepWatchCount;
    private int defeats;
    private boolean sealed;
    private boolean victoryArmed;
    private UUID canonicalKenny;
    private UUID target;
    private long committedDeathSequence;
    private long committedRewardSequence;
    private long committedVictorySequence;
    /**
     * Per player, the highest gift day delivered; only positive days are kept.
     */
    private final Map<UUID, Integer> deliveredGiftDays;
    private final Map<UUID, Integer> presentedDays;
    private AnomalyLedger anomaly;

    public CampaignModel() {
        // Starts unanchored (baseWorldDay 0) on day 1 in WATCH_WAIT, with hunt start day 3.
        this(new Snapshot(0, 0, EncounterState.WATCH_WAIT.name(), 0, 1, 3, 1, 0, 0, 0, false, false,
                null, null, 0, 0, 0, Map.of(), Map.of(), null));
    }

    /**
     * Fields are assigned before parseEncounter and repairInvariants because both call phase(),
     * which reads day, huntStartDay and sealed.
     */
    public CampaignModel(Snapshot raw) {
        campaignEpoch = Math.max(0, raw.campaignEpoch());
        generation = Math.max(0, raw.generation());
        baseWorldDay = Math.max(0, raw.baseWorldDay());
        day = Math.max(1, raw.day());
        // Keeps the hunt start in 2..20, so 1 becomes 2 and 35 becomes 20.
        huntStartDay = Math.clamp(raw.huntStartDay(), 2, 20);
        watchDay = Math.max(1, raw.watchDay());
        watchCount = Math.max(0, raw.watchCount());
        sleepWatchCount = Math.max(0, raw.sleepWatchCount());
        defeats = Math.max(0, raw.defeats());
        sealed = raw.sealed();
        victoryArmed = raw.victoryArmed();
        canonicalKenny = raw.canonicalKenny();
        target = raw.target();
        committedDeathSequence = Math.max(0, raw.committedDeathSequence());
        committedRewardSequence = Math.max(0, raw.committedRewardSequence());
        committedVictorySequence = Math.max(0, raw.committedVictorySequence());
        deliveredGiftDays = new HashMap<>();
        raw.deliveredGiftDays().forEach((id, giftDay) -> {
            if (id != null && giftDay != null && giftDay > 0) deliveredGiftDays.put(id, giftDay);
        });
        presentedDays = new HashMap<>();
        raw.presentedDays().forEach((id, presentedDay) -> {
            if (id != null && presentedDay != null && presentedDay > 0) presentedDays.put(id, presentedDay);
        });
        // A missing ledger starts empty, and negative counters in a stored ledger are raised to
        // zero.
        anomaly = raw.anomaly() == null ? AnomalyLedger.empty() : raw.anomaly().repaired();
        encounter = parseEncounter(raw.encounter());
        repairInvariants();
        // Example: committed death 4, reward 7 and victory 2 give a nextSequence of 8, so new
        // tokens never reuse a committed value.
        nextSequence = Math.max(Math.max(committedDeathSequence, committedRewardSequence),
                committedVictorySequence) + 1;
    }

    public CampaignPhase phase() {
        return KennyRules.phase(day, huntStartDay, sealed);
    }

    public EncounterState encounter() { return encounter; }
    public long campaignEpoch() { return campaignEpoch; }
    public long generation() { return generation; }
    public int day() { return day; }
    public int baseWorldDay() { return baseWorldDay; }
    public int huntStartDay() { return huntStartDay; }
    public int watchCount() { return watchCount; }
    public int defeats() { return defeats; }
    public int sleepWatchCount() { return sleepWatchCount; }
    public void recordSleepWatch() { sleepWatchCount++; }
    public boolean sealed() { return sealed; }
    public boolean victoryArmed() { return victoryArmed; }

    public void armVictory() { victoryArmed = true; }
    public UUID canonicalKenny() { return canonicalKenny; }
    public UUID target() { return target; }

    /**
     * Uses the current sequence, then advances it, so each token from this instance has a distinct
     * sequence.
     */
    public OperationToken token() {
        return new OperationToken(campaignEpoch, generation, nextSequence++);
    }

    /**
     * The sequence is not checked here; only the epoch and generation must match the current
     * values.
     */
    public boolean accepts(OperationToken token) {
        return token != null && token.campaignEpoch() == campaignEpoch && token.generation() == generation;
    }

    public void invalidateOperations() {
        generation++;
    }

    /**
     * Asking for the current state succeeds without a generation bump. SEALED is legal from any
     * state and sets the sealed flag, but it leaves committedVictorySequence unchanged, unlike
     * seal.
     */
    public boolean transition(EncounterState next) {
        if (next == encounter) return true;
        if (!legal(encounter, next)) return false;
        encounter = next;
        generation++;
        if (next == EncounterState.SEALED) sealed = true;
        return true;
    }

    /** Accept only a wait state as recovery target; a sealed campaign accepts only SEALED. */
    public boolean recoverTo(EncounterState safeState) {
        // A sealed campaign is forced back to SEALED with no owner, even when the call returns
        // false; the generation is not incremented on this path.
        if (sealed) {
            encounter = EncounterState.SEALED;
            canonicalKenny = null;
            target = null;
            return safeState == EncounterState.SEALED;
        }
        // Bypasses the legal table, so any of the four wait states is reachable from any unsealed
        // state.
        if (safeState != EncounterState.WATCH_WAIT && safeState != EncounterState.SPAWN_WAIT
                && safeState != EncounterState.RESPAWN_WAIT && safeState != EncounterState.HANDOFF_WAIT) {
            return false;
        }
        canonicalKenny = null;
        target = null;
        encounter = safeState;
        generation++;
        return true;
    }

    /**
     * When KennyRules reports a different day, the watch counters restart and outstanding tokens
     * are invalidated. If the hunt phase has begun while a watch state is active, the encounter
     * moves straight to SPAWN_WAIT.
     */
    public void updateObservedDay(int observedDay) {
        int progressed = KennyRules.progressedDay(day, observedDay, huntStartDay, watchCount);
        if (progressed == day) return;
        day = progressed;
        watchDay = day;
        watchCount = 0;
        sleepWatchCount = 0;
        generation++;
        if (phase() == CampaignPhase.HUNT && (encounter == EncounterState.WATCH_WAIT
                || encounter == EncounterState.WATCH_ACTIVE)) {
            encounter = EncounterState.SPAWN_WAIT;
        }
    }

    /**
     * The first observation anchors baseWorldDay so that the current campaign day is kept.
     * Example: at campaign day 3, world day 10 gives a base of 8, and a later world day 12 maps to
     * campaign day 5. The anchor is at least 1, so it is set only once until reset.
     */
    public void observeWorldDay(int worldDay) {
        int safeWorldDay = Math.max(1, worldDay);
        if (baseWorldDay == 0) baseWorldDay = Math.max(1, safeWorldDay - day + 1);
        updateObservedDay(Math.max(1, safeWorldDay - baseWorldDay + 1));
    }

    /**
     * Counters left over from an earlier day are cleared before counting this watch.
     */
    public void recordWatch() {
        if (watchDay != day) {
            watchDay = day;
            watchCount = 0;
            sleepWatchCount = 0;
        }
        watchCount++;
    }

    /**
     * Spawning requires no current owner and one of the wait states, including WATCH_WAIT.
     */
    public boolean canSpawn() {
        return !sealed && canonicalKenny == null && (encounter == EncounterState.SPAWN_WAIT
                || encounter == EncounterState.RESPAWN_WAIT || encounter == EncounterState.HANDOFF_WAIT
                || encounter == EncounterState.WATCH_WAIT);
    }

    /**
     * Takes ownership only with a current token and no existing owner; targetId may be null. The
     * generation bump makes the same token unusable for a second commit.
     */
    public boolean commitCanonical(OperationToken token, UUID entityId, UUID targetId) {
        if (!accepts(token) || sealed || canonicalKenny != null || entityId == null) return false;
        canonicalKenny = entityId;
        target = targetId;
        encounter = phase() == CampaignPhase.HUNT ? EncounterState.SPAWNING : EncounterState.WATCH_ACTIVE;
        generation++;
        return true;
    }

    /**
     * Only the current owner's id releases ownership, and the encounter state is left as it is.
     */
    public boolean clearCanonical(UUID entityId) {
        if (canonicalKenny == null || entityId == null || !canonicalKenny.equals(entityId)) return false;
        canonicalKenny = null;
        target = null;
        generation++;
        return true;
    }

    /**
     * Both SPAWNING and HUNTING may move to LOST_TARGET, so transition always succeeds here and
     * increments the generation.
     */
    public void loseTarget() {
        if (encounter != EncounterState.HUNTING && encounter != EncounterState.SPAWNING) return;
        target = null;
        transition(EncounterState.LOST_TARGET);
    }

    /**
     * Retargeting to the current target returns true without invalidating tokens.
     */
    public boolean retarget(UUID targetId) {
        if (targetId == null || canonicalKenny == null || (encounter != EncounterState.HUNTING
                && encounter != EncounterState.SPAWNING)) return false;
        if (targetId.equals(target)) return true;
        target = targetId;
        generation++;
        return true;
    }

    /**
     * LOST_TARGET to HUNTING is legal, so on this path the result is always true; the target is
     * stored first.
     */
    public boolean reacquireTarget(UUID targetId) {
        if (encounter != EncounterState.LOST_TARGET || targetId == null) return false;
        target = targetId;
        return transition(EncounterState.HUNTING);
    }

    /**
     * True when the recorded day is at or after giftDay; an unknown player counts as day 0.
     * Example: a recorded 3 satisfies day 2 but not day 4.
     */
    public boolean giftDelivered(UUID playerId, int giftDay) {
        return deliveredGiftDays.getOrDefault(playerId, 0) >= giftDay;
    }

    /**
     * Stores only a later day. It does not change the generation, so one token can commit gifts
     * for several players.
     */
    public boolean commitGift(OperationToken token, UUID playerId, int giftDay) {
        if (!accepts(token) || playerId == null || giftDay < 1 || giftDelivered(playerId, giftDay)) return false;
        deliveredGiftDays.put(playerId, giftDay);
        return true;
    }

    public boolean presented(UUID playerId, int presentedDay) {
        return presentedDays.getOrDefault(playerId, 0) >= presentedDay;
    }

    /**
     * Same day ordering as gifts, but no token is required.
     */
    public boolean commitPresentation(UUID playerId, int presentedDay) {
        if (playerId == null || presentedDay < 1 || presented(playerId, presentedDay)) return false;
        presentedDays.put(playerId, presentedDay);
        return true;
    }

    /**
     * Normal and end anomalies keep separate per-day counters. forDay zeroes a counter when the
     * day changes, and that result is stored even when the claim is refused. Example: with limit 2
     * on day 5, the third claim fails, and day 6 starts again from 0.
     */
    public boolean claimTntAnomaly(boolean end, int anomalyDay, int limit) {
        if (sealed || limit <= 0) return false;
        anomaly = anomaly.forDay(end, anomalyDay);
        int count = end ? anomaly.endCount : anomaly.normalCount;
        if (count >= limit) return false;
        anomaly = end
                ? new AnomalyLedger(anomaly.normalDay, anomaly.normalCount, anomaly.endDay,
                anomaly.endCount + 1, anomaly.dayOneLightningCount)
                : new AnomalyLedger(anomaly.normalDay, anomaly.normalCount + 1, anomaly.endDay,
                anomaly.endCount, anomaly.dayOneLightningCount);
        return true;
    }

    /**
     * Only day 1 or earlier is capped; later days always succeed while unsealed. The day-one
     * counter is cleared only by reset, and a negative limit counts as 0.
     */
    public boolean claimLightning(int anomalyDay, int dayOneLimit) {
        if (sealed) return false;
        if (anomalyDay > 1) return true;
        if (anomaly.dayOneLightningCount >= Math.max(0, dayOneLimit)) return false;
        anomaly = new AnomalyLedger(anomaly.normalDay, anomaly.normalCount, anomaly.endDay,
                anomaly.endCount, anomaly.dayOneLightningCount + 1);
        return true;
    }

    /**
     * Replayed or older sequences are rejected, so each death is committed at most once.
     */
    public boolean commitDeath(long sequence) {
        if (sequence <= 0 || sequence <= committedDeathSequence || sealed) return false;
        committedDeathSequence = sequence;
        return true;
    }

    /**
     * defeats grows once for each accepted reward sequence.
     */
    public boolean commitReward(long sequence) {
        if (sequence <= 0 || sequence <= committedRewardSequence || sealed) return false;
        committedRewardSequence = sequence;
        defeats++;
        return true;
    }

    /**
     * Unlike transition(SEALED), this records the victory sequence and drops ownership.
     */
    public boolean seal(long sequence) {
        if (sequence <= 0 || sequence <= committedVictorySequence || sealed) return false;
        committedVictorySequence = sequence;
        sealed = true;
        encounter = EncounterState.SEALED;
        canonicalKenny = null;
        target = null;
        generation++;
        return true;
    }

    /**
     * The epoch bump rejects every older token. Setting baseWorldDay to 0 makes the next
     * observeWorldDay re-anchor. nextSequence keeps counting.
     */
    public void reset(int configuredHuntStartDay) {
        campaignEpoch++;
        generation++;
        canonicalKenny = null;
        target = null;
        huntStartDay = Math.clamp(configuredHuntStartDay, 2, 20);
        sealed = false;
        victoryArmed = false;
        day = 1;
        baseWorldDay = 0;
        watchDay = 1;
        watchCount = 0;
        sleepWatchCount = 0;
        defeats = 0;
        deliveredGiftDays.clear();
        presentedDays.clear();
        anomaly = AnomalyLedger.empty();
        committedDeathSequence = 0;
        committedRewardSequence = 0;
        committedVictorySequence = 0;
        encounter = EncounterState.WATCH_WAIT;
    }

    /**
     * The maps are copied so later changes to this model do not show up in the returned record.
     */
    public Snapshot snapshot() {
        return new Snapshot(campaignEpoch, generation, encounter.name(), baseWorldDay, day, huntStartDay,
                watchDay, watchCount, sleepWatchCount, defeats, sealed, victoryArmed, canonicalKenny,
                target, committedDeathSequence, committedRewardSequence, committedVictorySequence,
                Map.copyOf(deliveredGiftDays), Map.copyOf(presentedDays), anomaly);
    }

    /**
     * Checks run in order: sealed overrides everything, then stale watch counters, then states
     * needing an owner, then hunt states outside the hunt phase, then an owner without a state
     * that needs one.
     */
    private void repairInvariants() {
        if (sealed) {
            encounter = EncounterState.SEALED;
            canonicalKenny = null;
            target = null;
            return;
        }
        if (watchDay != day) {
            watchCount = 0;
            sleepWatchCount = 0;
            watchDay = day;
        }
        if (canonicalKenny == null) target = null;
        // An owner-requiring state with no owner falls back to the wait state for the current
        // phase.
        if (canonicalKenny == null && requiresCanonical(encounter)) {
            encounter = phase() == CampaignPhase.HUNT ? EncounterState.SPAWN_WAIT : EncounterState.WATCH_WAIT;
            target = null;
        }
        if (phase() != CampaignPhase.HUNT && isHuntState(encounter)) {
            encounter = EncounterState.WATCH_WAIT;
            target = null;
        }
        // This runs last, so an owner whose state was demoted by the earlier steps is released
        // too.
        if (canonicalKenny != null && !requiresCanonical(encounter)) {
            canonicalKenny = null;
            target = null;
        }
    }

    /**
     * A null value becomes "" so that valueOf throws IllegalArgumentException and takes the
     * phase-based fallback.
     */
    private EncounterState parseEncounter(String value) {
        try {
            return EncounterState.valueOf(value == null ? "" : value);
        } catch (IllegalArgumentException ignored) {
            return phase() == CampaignPhase.HUNT ? EncounterState.SPAWN_WAIT : EncounterState.WATCH_WAIT;
        }
    }

    /**
     * States in which canonicalKenny must be set; WATCH_ACTIVE is the only one outside the hunt
     * group.
     */
    private static boolean requiresCanonical(EncounterState state) {
        return state == EncounterState.WATCH_ACTIVE || state == EncounterState.SPAWNING
                || state == EncounterState.HUNTING || state == EncounterState.LOST_TARGET
                || state == EncounterState.DYING;
    }

    /**
     * States valid only during the hunt phase, including the two owner-free waits RESPAWN_WAIT and
     * HANDOFF_WAIT.
     */
    private static boolean isHuntState(EncounterState state) {
        return state == EncounterState.SPAWNING || state == EncounterState.HUNTING
                || state == EncounterState.LOST_TARGET || state == EncounterState.DYING
                || state == EncounterState.RESPAWN_WAIT || state == EncounterState.HANDOFF_WAIT;
    }

    /**
     * Once from is SEALED, only SEALED itself passes, through the first check.
     */
    private static boolean legal(EncounterState from, EncounterState to) {
        if (to == EncounterState.SEALED) return true;
        return switch (from) {
            case WATCH_WAIT -> to == EncounterState.WATCH_ACTIVE || to == EncounterState.SPAWN_WAIT;
            case WATCH_ACTIVE -> to == EncounterState.WATCH_WAIT || to == EncounterState.SPAWN_WAIT;
            case SPAWN_WAIT -> to == EncounterState.SPAWNING || to == EncounterState.HANDOFF_WAIT;
            case SPAWNING -> to == EncounterState.HUNTING || to == EncounterState.LOST_TARGET
                    || to == EncounterState.HANDOFF_WAIT || to == EncounterState.DYING;
            case HUNTING -> to == EncounterState.LOST_TARGET || to == EncounterState.DYING
                    || to == EncounterState.HANDOFF_WAIT;
            case LOST_TARGET -> to == EncounterState.HUNTING || to == EncounterState.RESPAWN_WAIT
                    || to == EncounterState.HANDOFF_WAIT;
            case DYING -> to == EncounterState.RESPAWN_WAIT;
            case RESPAWN_WAIT -> to == EncounterState.SPAWN_WAIT || to == EncounterState.HANDOFF_WAIT;
            case HANDOFF_WAIT -> to == EncounterState.SPAWN_WAIT;
            case SEALED -> false;
        };
    }

    /**
     * Normal and end anomaly counts per tracked day, plus a lifetime day-one lightning count.
     */
    public record AnomalyLedger(int normalDay, int normalCount, int endDay, int endCount,
                                int dayOneLightningCount) {
        public static AnomalyLedger empty() {
            return new AnomalyLedger(0, 0, 0, 0, 0);
        }

        private AnomalyLedger repaired() {
            return new AnomalyLedger(Math.max(0, normalDay), Math.max(0, normalCount),
                    Math.max(0, endDay), Math.max(0, endCount), Math.max(0, dayOneLightningCount));
        }

        /**
         * Days below 1 count as day 1, and only the requested kind's day and count are replaced.
         */
        private AnomalyLedger forDay(boolean end, int day) {
            int safeDay = Math.max(1, day);
            if (end && endDay != safeDay) return new AnomalyLedger(normalDay, normalCount, safeDay, 0,
                    dayOneLightningCount);
            if (!end && normalDay != safeDay) {
                return new AnomalyLedger(safeDay, 0, endDay, endCount, dayOneLightningCount);
            }
            return this;
        }
    }

    /**
     * Flat, persistable form of the model; the encounter is stored by name.
     */
    public record Snapshot(long campaignEpoch, long generation, String encounter, int baseWorldDay,
                           int day, int huntStartDay,
                           int watchDay, int watchCount, int sleepWatchCount, int defeats, boolean sealed, boolean victoryArmed,
                           UUID canonicalKenny, UUID target, long committedDeathSequence, long committedRewardSequence,
                           long committedVictorySequence, Map<UUID, Integer> deliveredGiftDays,
                           Map<UUID, Integer> presentedDays,
                           AnomalyLedger anomaly) {
        /**
         * Null maps become empty, and the others are copied into immutable maps.
         */
        public Snapshot {
            deliveredGiftDays = deliveredGiftDays == null ? Map.of() : Map.copyOf(deliveredGiftDays);
            presentedDays = presentedDays == null ? Map.of() : Map.copyOf(presentedDays);
        }
    }
}
