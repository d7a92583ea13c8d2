/*
 * Holds per-world day-tracking counters as saved data under the id kenny:day_state. Every codec
 * field is optional with a default, so a save missing any key still loads. Loading goes through
 * the private constructor, while a fresh world uses the no-argument constructor and the field
 * initializers, and both paths share the same defaults. All fields are public and mutable, and
 * nothing in this class marks the data dirty after a change.
 */
package net.cyledor.kenny.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class KennyDayState extends SavedData {
    /**
     * The sixteen entries in group must stay in the same order as the private constructor's
     * parameters, because apply passes them by position. Sixteen is also the most fields one
     * RecordCodecBuilder group accepts, so adding a field would mean splitting or nesting the
     * codec. Each default here matches the field initializer below, for example highest_seen_day 1
     * and configured_hunt_start_day 3.
     */
    public static final Codec<KennyDayState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("initialized", false).forGetter(state -> state.initialized),
            Codec.INT.optionalFieldOf("base_world_day", 0).forGetter(state -> state.baseWorldDay),
            Codec.INT.optionalFieldOf("highest_seen_day", 1).forGetter(state -> state.highestSeenDay),
            Codec.INT.optionalFieldOf("watch_count_today", 0).forGetter(state -> state.watchCountToday),
            Codec.INT.optionalFieldOf("watch_count_day", 0).forGetter(state -> state.watchCountDay),
            Codec.LONG.optionalFieldOf("next_watch_tick", 0L).forGetter(state -> state.nextWatchTick),
            Codec.INT.optionalFieldOf("kenny_kill_count", 0).forGetter(state -> state.kennyKillCount),
            Codec.INT.optionalFieldOf("configured_hunt_start_day", 3).forGetter(state -> state.configuredHuntStartDay),
            Codec.INT.optionalFieldOf("tnt_anomaly_day", 0).forGetter(state -> state.tntAnomalyDay),
            Codec.INT.optionalFieldOf("tnt_anomaly_count", 0).forGetter(state -> state.tntAnomalyCount),
            Codec.INT.optionalFieldOf("end_tnt_anomaly_day", 0).forGetter(state -> state.endTntAnomalyDay),
            Codec.INT.optionalFieldOf("end_tnt_anomaly_count", 0).forGetter(state -> state.endTntAnomalyCount),
            Codec.INT.optionalFieldOf("day_one_lightning_count", 0).forGetter(state -> state.dayOneLightningCount),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("gift_delivered_days", Map.of()).forGetter(state -> state.giftDeliveredDays),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("day_notice_days", Map.of()).forGetter(state -> state.dayNoticeDays),
            Codec.INT.optionalFieldOf("sleep_watch_count", 0).forGetter(state -> state.sleepWatchCount)
    ).apply(instance, KennyDayState::new));

    public static final SavedDataType<KennyDayState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("kenny", "day_state"),
            KennyDayState::new,
            CODEC,
            null
    );

    public boolean initialized;
    public int baseWorldDay;
    /**
     * Starts at 1 rather than 0, the same value the codec uses when the key is absent.
     */
    public int highestSeenDay = 1;
    public int watchCountToday;
    public int watchCountDay;
    public long nextWatchTick;
    public int kennyKillCount;
    /**
     * Starts at 3, matching the codec default, so a fresh world and a save without this key agree.
     */
    public int configuredHuntStartDay = 3;
    public int tntAnomalyDay;
    public int tntAnomalyCount;
    public int endTntAnomalyDay;
    public int endTntAnomalyCount;
    public int dayOneLightningCount;
    /**
     * Both maps are keyed by string with integer values, and start as mutable HashMaps so callers
     * can put entries directly.
     */
    public Map<String, Integer> giftDeliveredDays = new HashMap<>();
    public Map<String, Integer> dayNoticeDays = new HashMap<>();
    public int sleepWatchCount;

    public KennyDayState() {
    }

    private KennyDayState(
            boolean initialized,
            int baseWorldDay,
            int highestSeenDay,
            int watchCountToday,
            int watchCountDay,
            long nextWatchTick,
            int kennyKillCount,
            int configuredHuntStartDay,
            int tntAnomalyDay,
            int tntAnomalyCount,
            int endTntAnomalyDay,
            int endTntAnomalyCount,
            int dayOneLightningCount,
            Map<String, Integer> giftDeliveredDays,
            Map<String, Integer> dayNoticeDays,
            int sleepWatchCount
    ) {
        this.initialized = initialized;
        this.baseWorldDay = baseWorldDay;
        this.highestSeenDay = highestSeenDay;
        this.watchCountToday = watchCountToday;
        this.watchCountDay = watchCountDay;
        this.nextWatchTick = nextWatchTick;
        this.kennyKillCount = kennyKillCount;
        this.configuredHuntStartDay = configuredHuntStartDay;
        this.tntAnomalyDay = tntAnomalyDay;
        this.tntAnomalyCount = tntAnomalyCount;
        this.endTntAnomalyDay = endTntAnomalyDay;
        this.endTntAnomalyCount = endTntAnomalyCount;
        this.dayOneLightningCount = dayOneLightningCount;
        // Copies the decoded maps into HashMaps because the default for an absent key is Map.of(),
        // which is immutable. Without the copy, a later put on a state loaded without this key
        // would throw UnsupportedOperationException.
        this.giftDeliveredDays = new HashMap<>(giftDeliveredDays);
        this.dayNoticeDays = new HashMap<>(dayNoticeDays);
        this.sleepWatchCount = sleepWatchCount;
    }
}
