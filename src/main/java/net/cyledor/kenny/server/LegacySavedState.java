/*
 * Decodes two saved-data records, one of day counters and one of spawn timers, through Mojang
 * codecs in which every field is optional with a default. It then folds them into a single
 * CampaignModel snapshot. importState reads both decoded records, derives the phase, hunt day and
 * pending countdown, and wraps the result in a Migration. The private helpers convert between
 * UUIDs and the strings the codecs store, dropping anything that does not parse.
 */
package net.cyledor.kenny.server;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.cyledor.kenny.core.CampaignModel;

/** Legacy saved-data layouts that are read only to import them into a CampaignModel. */
final class LegacySavedState {
    private LegacySavedState() {}

    /**
     * Day counters decoded from the kenny:day_state data; its package-private fields are read
     * directly by importState.
     */
    static final class Day extends SavedData {
        /**
         * Every key is optional, so a missing key decodes to its default instead of failing, and
         * several keys differ from the field names they fill (highest_seen_day fills day,
         * kenny_kill_count fills defeats).
         */
        static final Codec<Day> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("initialized", false).forGetter(state -> state.initialized),
                Codec.INT.optionalFieldOf("base_world_day", 0).forGetter(state -> state.baseWorldDay),
                Codec.INT.optionalFieldOf("highest_seen_day", 1).forGetter(state -> state.day),
                Codec.INT.optionalFieldOf("watch_count_today", 0).forGetter(state -> state.watchCount),
                Codec.INT.optionalFieldOf("watch_count_day", 0).forGetter(state -> state.watchDay),
                Codec.LONG.optionalFieldOf("next_watch_tick", 0L).forGetter(state -> state.nextWatchTick),
                Codec.INT.optionalFieldOf("kenny_kill_count", 0).forGetter(state -> state.defeats),
                Codec.INT.optionalFieldOf("configured_hunt_start_day", 3).forGetter(state -> state.huntStartDay),
                Codec.INT.optionalFieldOf("tnt_anomaly_day", 0).forGetter(state -> state.normalTntDay),
                Codec.INT.optionalFieldOf("tnt_anomaly_count", 0).forGetter(state -> state.normalTntCount),
                Codec.INT.optionalFieldOf("end_tnt_anomaly_day", 0).forGetter(state -> state.endTntDay),
                Codec.INT.optionalFieldOf("end_tnt_anomaly_count", 0).forGetter(state -> state.endTntCount),
                Codec.INT.optionalFieldOf("day_one_lightning_count", 0).forGetter(state -> state.lightningCount),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("gift_delivered_days", Map.of())
                        .forGetter(state -> state.gifts),
                Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("day_notice_days", Map.of())
                        .forGetter(state -> state.notices),
                Codec.INT.optionalFieldOf("sleep_watch_count", 0).forGetter(state -> state.sleepWatchCount)
        ).apply(instance, (initialized, baseWorldDay, day, watchCount, watchDay, nextWatchTick, defeats, huntStartDay,
                           normalTntDay, normalTntCount, endTntDay, endTntCount, lightningCount, gifts, notices,
                           sleepWatchCount)
                -> new Day(initialized, baseWorldDay, day, watchCount, watchDay, nextWatchTick, defeats,
                huntStartDay, normalTntDay, normalTntCount, endTntDay, endTntCount, lightningCount,
                gifts, notices, sleepWatchCount)));

        /**
         * Day::new builds an empty instance whose field initializers match the codec defaults.
         */
        static final SavedDataType<Day> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("kenny", "day_state"), Day::new, CODEC, null);

        boolean initialized;
        int baseWorldDay;
        /**
         * Starts at 1 to agree with the highest_seen_day default, so a fresh and a decoded-empty
         * Day hold the same value.
         */
        int day = 1;
        int watchCount;
        int watchDay;
        long nextWatchTick;
        int defeats;
        /**
         * Defaults to 3 like configured_hunt_start_day; a stored 0 is later replaced by the
         * caller's fallback.
         */
        int huntStartDay = 3;
        int normalTntDay;
        int normalTntCount;
        int endTntDay;
        int endTntCount;
        int lightningCount;
        /**
         * Keys are UUID strings, kept as text here and only parsed during import.
         */
        Map<String, Integer> gifts = Map.of();
        Map<String, Integer> notices = Map.of();
        int sleepWatchCount;

        Day() {}

        private Day(boolean initialized, int baseWorldDay, int day, int watchCount, int watchDay, long nextWatchTick,
                    int defeats, int huntStartDay, int normalTntDay, int normalTntCount, int endTntDay,
                    int endTntCount, int lightningCount, Map<String, Integer> gifts,
                    Map<String, Integer> notices, int sleepWatchCount) {
            this.initialized = initialized;
            this.baseWorldDay = baseWorldDay;
            this.day = day;
            this.watchCount = watchCount;
            this.watchDay = watchDay;
            this.nextWatchTick = nextWatchTick;
            this.defeats = defeats;
            this.huntStartDay = huntStartDay;
            this.normalTntDay = normalTntDay;
            this.normalTntCount = normalTntCount;
            this.endTntDay = endTntDay;
            this.endTntCount = endTntCount;
            this.lightningCount = lightningCount;
            // Null maps become empty, and Map.copyOf yields an unmodifiable map, so importState
            // can iterate without null checks.
            this.gifts = gifts == null ? Map.of() : Map.copyOf(gifts);
            this.notices = notices == null ? Map.of() : Map.copyOf(notices);
            this.sleepWatchCount = sleepWatchCount;
        }
    }

    /**
     * Spawn timers and entity identities decoded from the kenny:spawn_state data.
     */
    static final class Spawn extends SavedData {
        /**
         * UUIDs are stored as strings, with an empty string meaning none; uuid() writes them and
         * parse() reads them back.
         */
        static final Codec<Spawn> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.BOOL.optionalFieldOf("initialized", false).forGetter(state -> state.initialized),
                Codec.BOOL.optionalFieldOf("kenny_spawned_once", false).forGetter(state -> state.spawnedOnce),
                Codec.LONG.optionalFieldOf("next_spawn_tick", 0L).forGetter(state -> state.nextSpawnTick),
                Codec.INT.optionalFieldOf("initial_spawn_countdown_ticks", 0).forGetter(state -> state.initialTicks),
                Codec.INT.optionalFieldOf("respawn_countdown_ticks", 0).forGetter(state -> state.respawnTicks),
                Codec.INT.optionalFieldOf("retry_cooldown_ticks", 0).forGetter(state -> state.retryTicks),
                Codec.STRING.optionalFieldOf("spawn_mode", "initial").forGetter(state -> state.mode),
                Codec.BOOL.optionalFieldOf("permanently_defeated", false).forGetter(state -> state.sealed),
                Codec.STRING.optionalFieldOf("last_spawn_reason", "MIGRATED").forGetter(state -> state.reason),
                Codec.STRING.optionalFieldOf("active_kenny_uuid", "").forGetter(s -> uuid(s.normalUuid)),
                Codec.STRING.optionalFieldOf("active_end_kenny_uuid", "").forGetter(s -> uuid(s.endUuid)),
                Codec.INT.optionalFieldOf("end_initial_spawn_countdown_ticks", 100).forGetter(s -> s.endInitialTicks),
                Codec.INT.optionalFieldOf("end_respawn_countdown_ticks", 0).forGetter(s -> s.endRespawnTicks),
                Codec.STRING.optionalFieldOf("end_spawn_mode", "initial").forGetter(s -> s.endMode),
                Codec.BOOL.optionalFieldOf("victory_armed", false).forGetter(s -> s.victoryArmed)
        ).apply(instance, (initialized, spawnedOnce, nextSpawnTick, initialTicks, respawnTicks, retryTicks, mode,
                           sealed, reason, normalUuid, endUuid, endInitialTicks, endRespawnTicks, endMode, armed)
                -> new Spawn(initialized, spawnedOnce, nextSpawnTick, initialTicks, respawnTicks, retryTicks,
                mode, sealed, reason, normalUuid, endUuid, endInitialTicks, endRespawnTicks, endMode, armed)));

        static final SavedDataType<Spawn> TYPE = new SavedDataType<>(
                Identifier.fromNamespaceAndPath("kenny", "spawn_state"), Spawn::new, CODEC, null);

        boolean initialized;
        boolean spawnedOnce;
        long nextSpawnTick;
        int initialTicks;
        int respawnTicks;
        int retryTicks;
        String mode = "initial";
        boolean sealed;
        String reason = "MIGRATED";
        UUID normalUuid;
        UUID endUuid;
        /**
         * Defaults to 100 to match the end_initial_spawn_countdown_ticks codec default.
         */
        int endInitialTicks = 100;
        int endRespawnTicks;
        String endMode = "initial";
        boolean victoryArmed;

        Spawn() {}

        private Spawn(boolean initialized, boolean spawnedOnce, long nextSpawnTick, int initialTicks,
                      int respawnTicks, int retryTicks, String mode, boolean sealed,
                      String reason, String normalUuid, String endUuid, int endInitialTicks,
                      int endRespawnTicks, String endMode, boolean victoryArmed) {
            this.initialized = initialized;
            this.spawnedOnce = spawnedOnce;
            this.nextSpawnTick = nextSpawnTick;
            this.initialTicks = initialTicks;
            this.respawnTicks = respawnTicks;
            this.retryTicks = retryTicks;
            this.mode = mode;
            this.sealed = sealed;
            this.reason = reason;
            // A blank or malformed stored string becomes null here rather than failing the whole
            // decode.
            this.normalUuid = parse(normalUuid);
            this.endUuid = parse(endUuid);
            this.endInitialTicks = endInitialTicks;
            this.endRespawnTicks = endRespawnTicks;
            this.endMode = endMode;
            this.victoryArmed = victoryArmed;
        }
    }

    /**
     * Returns null when neither record was ever initialized, meaning there is nothing to import. A
     * stored hunt day of 0 uses fallbackHuntDay, and the result is clamped to 2..20. For example,
     * a fallback of 25 gives 20, and a stored 1 gives 2.
     */
    static Migration importState(Day day, Spawn spawn, int fallbackHuntDay) {
        if (!day.initialized && !spawn.initialized) return null;
        int currentDay = Math.max(1, day.day);
        int huntDay = Math.clamp(day.huntStartDay == 0 ? (long) fallbackHuntDay : day.huntStartDay, 2, 20);
        // The end entity takes precedence, so if both UUIDs are set only the end one is carried
        // into the model.
        UUID canonical = spawn.endUuid != null ? spawn.endUuid : spawn.normalUuid;
        // A live end entity forces the hunt phase even before the hunt day. Otherwise day 4 with a
        // hunt day of 3 hunts, and day 2 does not.
        boolean hunt = currentDay >= huntDay || spawn.endUuid != null;
        // Sealed wins over everything; otherwise the state depends on whether an entity is tracked
        // and whether the hunt has begun.
        String active = spawn.sealed ? "SEALED"
                : canonical != null ? (hunt ? "HUNTING" : "WATCH_ACTIVE")
                : (hunt ? "SPAWN_WAIT" : "WATCH_WAIT");
        // Keeps the longest countdown still pending for the chosen phase. For instance, in the
        // hunt phase respawn 200, retry 40 and end respawn 0 give 200. The watch phase ignores the
        // respawn timers.
        int remaining = hunt
                ? Math.max(spawn.endRespawnTicks, Math.max(spawn.respawnTicks, spawn.retryTicks))
                : Math.max(spawn.initialTicks, spawn.retryTicks);
        // Watch day is raised to at least 1, and both day-keyed maps are rebuilt with UUID keys
        // through uuidMap.
        CampaignModel model = new CampaignModel(new CampaignModel.Snapshot(1L, 1L, active, day.baseWorldDay,
                currentDay, huntDay, Math.max(1, day.watchDay), day.watchCount, day.sleepWatchCount,
                day.defeats, spawn.sealed, spawn.victoryArmed, canonical, null, 0L, 0L, 0L,
                uuidMap(day.gifts), uuidMap(day.notices),
                new CampaignModel.AnomalyLedger(day.normalTntDay, day.normalTntCount,
                        day.endTntDay, day.endTntCount, day.lightningCount)));
        // The timer kind tells the caller whether the remaining ticks belong to a spawn or a watch
        // countdown; the stored reason is passed through unchanged.
        return new Migration(model, remaining, hunt ? "spawn" : "watch", spawn.reason);
    }

    /**
     * Skips entries whose key is not a UUID or whose value is null or not positive. For example,
     * {"abc":3, id1:0, id2:5} yields only id2→5. The returned HashMap is mutable.
     */
    private static Map<UUID, Integer> uuidMap(Map<String, Integer> source) {
        Map<UUID, Integer> result = new HashMap<>();
        source.forEach((key, value) -> {
            UUID id = parse(key);
            if (id != null && value != null && value > 0) result.put(id, value);
        });
        return result;
    }

    /**
     * Null, blank and malformed input all give null; UUID.fromString signals bad input with
     * IllegalArgumentException, which is swallowed here.
     */
    private static UUID parse(String value) {
        try { return value == null || value.isBlank() ? null : UUID.fromString(value); }
        catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Inverse of parse for encoding: null becomes the empty string, which parse maps back to null,
     * so an absent UUID survives a round trip.
     */
    private static String uuid(UUID value) { return value == null ? "" : value.toString(); }

    /**
     * Result of importState: the built model plus the countdown to resume, its kind ("spawn" or
     * "watch") and the stored spawn reason.
     */
    record Migration(CampaignModel model, int remainingTicks, String timerKind, String reason) {}
}
