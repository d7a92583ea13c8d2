/*
 * Registers each Kenny sound event while the class initialises and records every path in insertion
 * order. Playback goes through the play overloads, which first ask enabled() whether the current
 * config allows that sound's group. They then broadcast the sound from the server level with no
 * player excluded. stopAll reuses the recorded paths to send one stop packet each to a single
 * player.
 */
package net.cyledor.kenny.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.cyledor.kenny.config.KennyConfig;

public final class KennySounds {
    /**
     * sound() fills this map as each constant below initialises. It must be declared above them;
     * otherwise the static initializer would call put on a still-null map.
     */
    private static final Map<String, SoundEvent> REGISTERED = new LinkedHashMap<>();

    public static final SoundEvent SPAWN_ANOMALY = sound("kenny_spawn_anomaly");
    public static final SoundEvent STATIC_SHORT = sound("kenny_static_short");
    public static final SoundEvent IDLE_BREATH = sound("kenny_idle_breath");
    public static final SoundEvent BREATH = sound("kenny_breath");
    public static final SoundEvent LAUGH_LOW = sound("kenny_laugh_low");
    public static final SoundEvent WALK_STEP = sound("kenny_walk_step");
    public static final SoundEvent FOOTSTEP_WEIRD = sound("kenny_footstep_weird");
    public static final SoundEvent CHASE_BREATH = sound("kenny_chase_breath");
    public static final SoundEvent ATTACK_SCREECH = sound("kenny_attack_screech");
    public static final SoundEvent SWIM_GURGLE = sound("kenny_swim_gurgle");
    public static final SoundEvent CRAWL_SCRAPE = sound("kenny_crawl_scrape");
    public static final SoundEvent DEATH_DISTORT = sound("kenny_death_distort");
    public static final SoundEvent VANISH_ANOMALY = sound("kenny_vanish_anomaly");
    public static final SoundEvent WHISPER_ISEE = sound("kenny_whisper_isee");
    public static final SoundEvent WHISPER_WARNING = sound("kenny_whisper_warning");
    public static final SoundEvent WHISPER_TIMEOUT = sound("kenny_whisper_timeout");
    public static final SoundEvent WHISPER_DIAMOND = sound("kenny_whisper_diamond");
    public static final SoundEvent WHISPER_INTRO = sound("kenny_whisper_intro");
    public static final SoundEvent WHISPER_END_ENTER = sound("kenny_whisper_end_enter");
    public static final SoundEvent WHISPER_END_DEATH = sound("kenny_whisper_end_death");
    public static final SoundEvent SLEEP_WATCH = sound("kenny_sleep_watch");

    public static final SoundEvent KENNY_CHASE = sound("kenny_chase");
    public static final SoundEvent KENNY_CREEPY_RAMBLE = sound("kenny_creepy_ramble");
    public static final SoundEvent KENNY_DEATH = sound("kenny_death");
    public static final SoundEvent KENNY_FAKE_FOOTSTEPS = sound("kenny_fake_footsteps");
    public static final SoundEvent KENNY_FOOTSTEPS_CHASE = sound("kenny_footsteps_chase");
    public static final SoundEvent KENNY_HEARTBEAT_PANIC = sound("kenny_heartbeat_panic");
    public static final SoundEvent KENNY_HIT = sound("kenny_hit");
    public static final SoundEvent KENNY_HURT = sound("kenny_hurt");
    public static final SoundEvent KENNY_IDLE = sound("kenny_idle");
    public static final SoundEvent KENNY_SCREAM = sound("kenny_scream");
    public static final SoundEvent KENNY_SPAWN = sound("kenny_spawn");
    public static final SoundEvent KENNY_WALK = sound("kenny_walk");
    public static final SoundEvent KENNY_WHISPER = sound("kenny_whisper");

    /**
     * The empty body is intentional: calling this only forces class loading, which runs all the
     * registrations held in the field initializers.
     */
    public static void register() {
    }

    /**
     * Sounds are compared by identity against the constants, so the returned instances must be the
     * ones passed in. For example, KENNY_SCREAM falls to enableJumpscareSounds, while KENNY_CHASE
     * matches no branch and is always allowed.
     */
    public static boolean enabled(SoundEvent sound) {
        KennyConfig cfg = KennyConfig.get();
        if (sound == STATIC_SHORT) {
            return cfg.enableStaticSound;
        }
        if (sound == KENNY_HEARTBEAT_PANIC) {
            return cfg.enableHeartbeat;
        }
        if (sound == SPAWN_ANOMALY || sound == KENNY_SPAWN) {
            return cfg.enableSpawnSounds;
        }
        if (sound == KENNY_WHISPER || sound == WHISPER_ISEE || sound == WHISPER_WARNING || sound == WHISPER_TIMEOUT
                || sound == WHISPER_DIAMOND || sound == WHISPER_INTRO || sound == WHISPER_END_ENTER || sound == WHISPER_END_DEATH) {
            return cfg.enableWhispers;
        }
        if (sound == ATTACK_SCREECH || sound == KENNY_SCREAM || sound == DEATH_DISTORT || sound == VANISH_ANOMALY || sound == SLEEP_WATCH) {
            return cfg.enableJumpscareSounds;
        }
        // Any sound not listed in a group above has no config switch.
        return true;
    }

    public static void play(ServerLevel level, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (enabled(sound)) {
            // Passing null as the player excludes nobody, so every client in range hears the
            // sound, including the player whose action caused it.
            level.playSound(null, pos, sound, source, volume, pitch);
        }
    }

    /**
     * Same gate as the BlockPos overload, but the sound is placed at exact coordinates rather than
     * at a block position.
     */
    public static void play(ServerLevel level, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (enabled(sound)) {
            level.playSound(null, x, y, z, sound, source, volume, pitch);
        }
    }

    public static void stopAll(ServerPlayer player) {
        for (String path : REGISTERED.keySet()) {
            // Each packet is limited to SoundSource.HOSTILE, so a Kenny sound played on any other
            // source keeps playing.
            player.connection.send(new ClientboundStopSoundPacket(Identifier.fromNamespaceAndPath("kenny", path), SoundSource.HOSTILE));
        }
    }

    /**
     * Registers the event under the kenny namespace with a variable range. It stores the path so
     * stopAll can address it and returns the very same instance, which keeps the identity checks
     * in enabled() working.
     */
    private static SoundEvent sound(String path) {
        Identifier id = Identifier.fromNamespaceAndPath("kenny", path);
        SoundEvent event = SoundEvent.createVariableRangeEvent(id);
        REGISTERED.put(path, Registry.register(BuiltInRegistries.SOUND_EVENT, id, event));
        return event;
    }
}
