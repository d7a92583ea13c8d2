/*
 * Stores Kenny's spawn scheduling and lifecycle flags as saved data under kenny:spawn_state. The
 * End has its own countdowns, mode and active entity UUID. As in the day state, every codec field
 * is optional with a default equal to its field initializer, so a partial save still decodes.
 * UUIDs are kept as strings in the save and converted through uuidString when writing and
 * parseUuid when reading.
 */
package net.cyledor.kenny.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class KennyPersistentState extends SavedData {
    /**
     * The fifteen group entries map by position onto the private constructor's parameters, so
     * reordering one list without the other would load values into the wrong fields.
     */
    public static final Codec<KennyPersistentState> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.BOOL.optionalFieldOf("initialized", false).forGetter(state -> state.initialized),
            Codec.BOOL.optionalFieldOf("kenny_spawned_once", false).forGetter(state -> state.kennySpawnedOnce),
            Codec.LONG.optionalFieldOf("next_spawn_tick", 0L).forGetter(state -> state.nextSpawnTick),
            Codec.INT.optionalFieldOf("initial_spawn_countdown_ticks", 0).forGetter(state -> state.initialSpawnCountdownTicks),
            Codec.INT.optionalFieldOf("respawn_countdown_ticks", 0).forGetter(state -> state.respawnCountdownTicks),
            Codec.INT.optionalFieldOf("retry_cooldown_ticks", 0).forGetter(state -> state.retryCooldownTicks),
            Codec.STRING.optionalFieldOf("spawn_mode", "initial").forGetter(state -> state.spawnMode),
            Codec.BOOL.optionalFieldOf("permanently_defeated", false).forGetter(state -> state.permanentlyDefeated),
            Codec.STRING.optionalFieldOf("last_spawn_reason", "INITIAL").forGetter(state -> state.lastSpawnReason),
            Codec.STRING.optionalFieldOf("active_kenny_uuid", "").forGetter(state -> uuidString(state.activeKennyUuid)),
            Codec.STRING.optionalFieldOf("active_end_kenny_uuid", "").forGetter(state -> uuidString(state.activeEndKennyUuid)),
            Codec.INT.optionalFieldOf("end_initial_spawn_countdown_ticks", 100).forGetter(state -> state.endInitialSpawnCountdownTicks),
            Codec.INT.optionalFieldOf("end_respawn_countdown_ticks", 0).forGetter(state -> state.endRespawnCountdownTicks),
            Codec.STRING.optionalFieldOf("end_spawn_mode", "initial").forGetter(state -> state.endSpawnMode),
            Codec.BOOL.optionalFieldOf("victory_armed", true).forGetter(state -> state.victoryArmed)
    ).apply(instance, KennyPersistentState::new));

    public static final SavedDataType<KennyPersistentState> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("kenny", "spawn_state"),
            KennyPersistentState::new,
            CODEC,
            null
    );

    public boolean initialized;
    public boolean kennySpawnedOnce;
    public long nextSpawnTick;
    public int initialSpawnCountdownTicks;
    public int respawnCountdownTicks;
    public int retryCooldownTicks;
    /**
     * spawnMode and endSpawnMode are free-form strings, and "initial" is the value both for a
     * fresh state and for a save missing the key.
     */
    public String spawnMode = "initial";
    public boolean permanentlyDefeated;
    public String lastSpawnReason = "INITIAL";
    public UUID activeKennyUuid;
    public UUID activeEndKennyUuid;
    /**
     * Unlike the overworld countdowns, the End initial countdown starts at 100, both in a fresh
     * world and when the key is missing. victoryArmed likewise starts true on both paths.
     */
    public int endInitialSpawnCountdownTicks = 100;
    public int endRespawnCountdownTicks;
    public String endSpawnMode = "initial";
    public boolean victoryArmed = true;

    public KennyPersistentState() {
    }

    private KennyPersistentState(
            boolean initialized,
            boolean kennySpawnedOnce,
            long nextSpawnTick,
            int initialSpawnCountdownTicks,
            int respawnCountdownTicks,
            int retryCooldownTicks,
            String spawnMode,
            boolean permanentlyDefeated,
            String lastSpawnReason,
            String activeKennyUuid,
            String activeEndKennyUuid,
            int endInitialSpawnCountdownTicks,
            int endRespawnCountdownTicks,
            String endSpawnMode,
            boolean victoryArmed
    ) {
        this.initialized = initialized;
        this.kennySpawnedOnce = kennySpawnedOnce;
        this.nextSpawnTick = nextSpawnTick;
        this.initialSpawnCountdownTicks = initialSpawnCountdownTicks;
        this.respawnCountdownTicks = respawnCountdownTicks;
        this.retryCooldownTicks = retryCooldownTicks;
        this.spawnMode = spawnMode;
        this.permanentlyDefeated = permanentlyDefeated;
        this.lastSpawnReason = lastSpawnReason;
        // The codec always supplies a string here, "" when the key is absent, so parseUuid is
        // never handed null.
        this.activeKennyUuid = parseUuid(activeKennyUuid);
        this.activeEndKennyUuid = parseUuid(activeEndKennyUuid);
        this.endInitialSpawnCountdownTicks = endInitialSpawnCountdownTicks;
        this.endRespawnCountdownTicks = endRespawnCountdownTicks;
        this.endSpawnMode = endSpawnMode;
        this.victoryArmed = victoryArmed;
    }

    private static String uuidString(UUID uuid) {
        return uuid == null ? "" : uuid.toString();
    }

    /**
     * Returns null for a blank string and also for text that is not a valid UUID. A corrupted
     * value therefore drops the active entity reference instead of failing the whole load.
     */
    private static UUID parseUuid(String value) {
        try {
            return value.isBlank() ? null : UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
