/*
 * Stores the campaign as world saved data through Mojang codecs: scalar counters at the top level,
 * plus nested "progress" and "encounter" records. restore() turns the stored strings and maps into
 * a CampaignModel, dropping UUIDs it cannot parse and day values that are not positive. capture()
 * does the reverse from a CampaignModel snapshot and marks the data dirty so the game writes it.
 * Nearly every field is optional with a default, so partial data decodes to default values.
 * KennyRuntime reads the timer and reason strings from here when built and calls capture through
 * persist.
 */
package net.cyledor.kenny.server;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.cyledor.kenny.core.CampaignModel;

public final class KennySavedState extends SavedData {
    /**
     * capture always rewrites the schema to this value; a decoded schema is stored but not
     * interpreted in this class.
     */
    public static final int CURRENT_SCHEMA = 1;

    /**
     * Each missing field falls back to the same value as ProgressData.defaults(). Both maps are
     * keyed by UUID strings, because the codec uses string keys.
     */
    private static final Codec<ProgressData> PROGRESS_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("base_world_day", 0).forGetter(ProgressData::baseWorldDay),
            Codec.INT.optionalFieldOf("day", 1).forGetter(ProgressData::day),
            Codec.INT.optionalFieldOf("hunt_start_day", 3).forGetter(ProgressData::huntStartDay),
            Codec.INT.optionalFieldOf("watch_day", 1).forGetter(ProgressData::watchDay),
            Codec.INT.optionalFieldOf("watch_count", 0).forGetter(ProgressData::watchCount),
            Codec.INT.optionalFieldOf("sleep_watch_count", 0).forGetter(ProgressData::sleepWatchCount),
            Codec.INT.optionalFieldOf("defeats", 0).forGetter(ProgressData::defeats),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("gift_days", Map.of())
                    .forGetter(ProgressData::giftDays),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("notice_days", Map.of())
                    .forGetter(ProgressData::noticeDays),
            Codec.INT.optionalFieldOf("normal_tnt_day", 0).forGetter(ProgressData::normalTntDay),
            Codec.INT.optionalFieldOf("normal_tnt_count", 0).forGetter(ProgressData::normalTntCount),
            Codec.INT.optionalFieldOf("end_tnt_day", 0).forGetter(ProgressData::endTntDay),
            Codec.INT.optionalFieldOf("end_tnt_count", 0).forGetter(ProgressData::endTntCount),
            Codec.INT.optionalFieldOf("day_one_lightning_count", 0)
                    .forGetter(ProgressData::dayOneLightningCount)
    ).apply(instance, ProgressData::new));

    /**
     * An empty string stands for an absent UUID, and parseUuid maps it to null on restore. The
     * defaults match EncounterData.defaults().
     */
    private static final Codec<EncounterData> ENCOUNTER_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.optionalFieldOf("state", "WATCH_WAIT").forGetter(EncounterData::state),
            Codec.STRING.optionalFieldOf("canonical_uuid", "").forGetter(EncounterData::canonicalUuid),
            Codec.STRING.optionalFieldOf("target_uuid", "").forGetter(EncounterData::targetUuid),
            Codec.INT.optionalFieldOf("remaining_ticks", 0).forGetter(EncounterData::remainingTicks),
            Codec.STRING.optionalFieldOf("timer_kind", "none").forGetter(EncounterData::timerKind),
            Codec.STRING.optionalFieldOf("last_reason", "INITIAL").forGetter(EncounterData::lastReason),
            Codec.STRING.optionalFieldOf("last_failure", "none").forGetter(EncounterData::lastFailure)
    ).apply(instance, EncounterData::new));

    /**
     * Unlike the other fields, progress and encounter use fieldOf instead of optionalFieldOf, so
     * decoding fails if either is missing.
     */
    public static final Codec<KennySavedState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema", 1).forGetter(value -> value.schema),
            Codec.BOOL.optionalFieldOf("initialized", false).forGetter(value -> value.initialized),
            Codec.LONG.optionalFieldOf("campaign_epoch", 0L).forGetter(value -> value.campaignEpoch),
            Codec.LONG.optionalFieldOf("generation", 0L).forGetter(value -> value.generation),
            Codec.BOOL.optionalFieldOf("sealed", false).forGetter(value -> value.sealed),
            Codec.BOOL.optionalFieldOf("victory_armed", false).forGetter(value -> value.victoryArmed),
            Codec.LONG.optionalFieldOf("death_sequence", 0L).forGetter(value -> value.deathSequence),
            Codec.LONG.optionalFieldOf("reward_sequence", 0L).forGetter(value -> value.rewardSequence),
            Codec.LONG.optionalFieldOf("victory_sequence", 0L).forGetter(value -> value.victorySequence),
            PROGRESS_CODEC.fieldOf("progress").forGetter(value -> value.progress),
            ENCOUNTER_CODEC.fieldOf("encounter").forGetter(value -> value.encounter)
    ).apply(instance, KennySavedState::new));

    /**
     * Registers the data under "kenny:campaign"; the no-argument constructor creates fresh data
     * when none is stored.
     */
    public static final SavedDataType<KennySavedState> TYPE = new SavedDataType<KennySavedState>(
            Identifier.fromNamespaceAndPath("kenny", "campaign"),
            KennySavedState::new,
            CODEC,
            null);

    private int schema = CURRENT_SCHEMA;
    /**
     * Stays false on fresh data and becomes true on the first capture.
     */
    private boolean initialized;
    private long campaignEpoch;
    private long generation;
    private boolean sealed;
    private boolean victoryArmed;
    private long deathSequence;
    private long rewardSequence;
    private long victorySequence;
    private ProgressData progress = ProgressData.defaults();
    private EncounterData encounter = EncounterData.defaults();

    public KennySavedState() {
    }

    /**
     * Used only by CODEC; null nested records are replaced with defaults so restore() never sees
     * null.
     */
    private KennySavedState(int schema, boolean initialized, long campaignEpoch, long generation,
                            boolean sealed, boolean victoryArmed, long deathSequence,
                            long rewardSequence, long victorySequence, ProgressData progress,
                            EncounterData encounter) {
        this.schema = schema;
        this.initialized = initialized;
        this.campaignEpoch = campaignEpoch;
        this.generation = generation;
        this.sealed = sealed;
        this.victoryArmed = victoryArmed;
        this.deathSequence = deathSequence;
        this.rewardSequence = rewardSequence;
        this.victorySequence = victorySequence;
        this.progress = progress == null ? ProgressData.defaults() : progress;
        this.encounter = encounter == null ? EncounterData.defaults() : encounter;
    }

    /**
     * Builds a CampaignModel from the stored fields. Gift and notice entries are kept only when
     * the key parses as a UUID and the value is positive. For example, a key "abc" is dropped, and
     * so is a valid UUID mapped to 0. Blank or malformed canonical and target UUID strings become
     * null.
     */
    public CampaignModel restore() {
        Map<UUID, Integer> gifts = new HashMap<UUID, Integer>();
        progress.giftDays.forEach((key, value) -> {
            UUID id = parseUuid(key);
            if (id != null && value != null && value > 0) {
                gifts.put(id, value);
            }
        });
        Map<UUID, Integer> notices = new HashMap<UUID, Integer>();
        progress.noticeDays.forEach((key, value) -> {
            UUID id = parseUuid(key);
            if (id != null && value != null && value > 0) {
                notices.put(id, value);
            }
        });
        return new CampaignModel(new CampaignModel.Snapshot(
                campaignEpoch,
                generation,
                encounter.state,
                progress.baseWorldDay,
                progress.day,
                progress.huntStartDay,
                progress.watchDay,
                progress.watchCount,
                progress.sleepWatchCount,
                progress.defeats,
                sealed,
                victoryArmed,
                parseUuid(encounter.canonicalUuid),
                parseUuid(encounter.targetUuid),
                deathSequence,
                rewardSequence,
                victorySequence,
                gifts,
                notices,
                new CampaignModel.AnomalyLedger(
                        progress.normalTntDay,
                        progress.normalTntCount,
                        progress.endTntDay,
                        progress.endTntCount,
                        progress.dayOneLightningCount)));
    }

    /**
     * Copies a model snapshot into the stored records. UUID map keys become strings and null UUIDs
     * become "" through Objects.toString. Negative remaining ticks are stored as 0, and blank
     * strings get fallbacks. A blank lastReason becomes "UNKNOWN", which differs from the
     * "INITIAL" used when the field is missing at decode time.
     */
    public void capture(CampaignModel model, int remainingTicks, String timerKind,
                        String lastReason, String lastFailure) {
        CampaignModel.Snapshot snapshot = model.snapshot();
        this.schema = CURRENT_SCHEMA;
        this.initialized = true;
        this.campaignEpoch = snapshot.campaignEpoch();
        this.generation = snapshot.generation();
        this.sealed = snapshot.sealed();
        this.victoryArmed = snapshot.victoryArmed();
        this.deathSequence = snapshot.committedDeathSequence();
        this.rewardSequence = snapshot.committedRewardSequence();
        this.victorySequence = snapshot.committedVictorySequence();
        Map<String, Integer> gifts = new HashMap<String, Integer>();
        snapshot.deliveredGiftDays().forEach((key, value) -> gifts.put(key.toString(), value));
        Map<String, Integer> notices = new HashMap<String, Integer>();
        snapshot.presentedDays().forEach((key, value) -> notices.put(key.toString(), value));
        this.progress = new ProgressData(
                snapshot.baseWorldDay(),
                snapshot.day(),
                snapshot.huntStartDay(),
                snapshot.watchDay(),
                snapshot.watchCount(),
                snapshot.sleepWatchCount(),
                snapshot.defeats(),
                gifts,
                notices,
                snapshot.anomaly().normalDay(),
                snapshot.anomaly().normalCount(),
                snapshot.anomaly().endDay(),
                snapshot.anomaly().endCount(),
                snapshot.anomaly().dayOneLightningCount());
        this.encounter = new EncounterData(
                snapshot.encounter(),
                Objects.toString(snapshot.canonicalKenny(), ""),
                Objects.toString(snapshot.target(), ""),
                Math.max(0, remainingTicks),
                safe(timerKind, "none"),
                safe(lastReason, "UNKNOWN"),
                safe(lastFailure, "none"));
        // Without this, the game would not write the new values at save time.
        this.setDirty();
    }

    public int remainingTicks() {
        // Clamped again because decoded data can hold a negative count, e.g. -20 reads as 0.
        return Math.max(0, encounter.remainingTicks);
    }

    public String timerKind() {
        return encounter.timerKind;
    }

    public String lastReason() {
        return encounter.lastReason;
    }

    public String lastFailure() {
        return encounter.lastFailure;
    }

    public boolean initialized() {
        return initialized;
    }

    /**
     * Returns null for null, blank or malformed input instead of throwing, so bad stored strings
     * act as absent UUIDs.
     */
    private static UUID parseUuid(String value) {
        try {
            return value == null || value.isBlank() ? null : UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Treats blank strings like null and substitutes the fallback.
     */
    private static String safe(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }

    private record ProgressData(int baseWorldDay, int day, int huntStartDay, int watchDay, int watchCount,
                                int sleepWatchCount,
                                int defeats, Map<String, Integer> giftDays,
                                Map<String, Integer> noticeDays, int normalTntDay, int normalTntCount,
                                int endTntDay, int endTntCount, int dayOneLightningCount) {
        /**
         * Stores immutable copies, so later changes to the caller's map do not reach the record; a
         * null map becomes empty.
         */
        private ProgressData {
            giftDays = giftDays == null ? Map.of() : Map.copyOf(giftDays);
            noticeDays = noticeDays == null ? Map.of() : Map.copyOf(noticeDays);
        }

        /**
         * A fresh campaign starts on day 1 with watch day 1 and hunt start day 3; every count and
         * anomaly value is 0.
         */
        private static ProgressData defaults() {
            return new ProgressData(0, 1, 3, 1, 0, 0, 0, Map.of(), Map.of(), 0, 0, 0, 0, 0);
        }
    }

    private record EncounterData(String state, String canonicalUuid, String targetUuid,
                                 int remainingTicks, String timerKind, String lastReason,
                                 String lastFailure) {
        /**
         * Fresh encounter state: WATCH_WAIT with no canonical or target UUID, no timer, and reason
         * INITIAL.
         */
        private static EncounterData defaults() {
            return new EncounterData("WATCH_WAIT", "", "", 0, "none", "INITIAL", "none");
        }
    }
}
