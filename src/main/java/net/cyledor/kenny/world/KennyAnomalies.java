/*
 * Drives ambient horror effects for each valid online player every server tick: positional sounds
 * behind the player, short fake footstep trails, visual-only lightning and occasional primed TNT
 * near one chosen player. Per-player cooldowns and footstep trails live in UUID-keyed maps, which
 * are pruned once the player leaves the player list. Spawned TNT is tracked by UUID, so config
 * reloads and gift pauses can discard it, and End TNT can be removed when a living dragon comes
 * near. Once KennySpawnManager reports permanent defeat, tick clears all state instead. While
 * KennySkyGifts reports breathing, the rest of the tick is skipped.
 */
package net.cyledor.kenny.world;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.entity.KennyEntity;
import net.cyledor.kenny.registry.KennySounds;
import net.cyledor.kenny.util.KennyParticles;
import net.cyledor.kenny.util.KennyTargeting;

public final class KennyAnomalies {
    /**
     * Ticks left before each player's next ambient anomaly; a missing entry gives the player a
     * fresh random cooldown on first use.
     */
    private static final Map<UUID, Integer> AMBIENT_COOLDOWNS = new HashMap<>();
    private static final Map<UUID, Integer> LIGHTNING_COOLDOWNS = new HashMap<>();
    /**
     * Active fake footstep trails, at most one per player; a new trail replaces any unfinished
     * one.
     */
    private static final Map<UUID, SoundSequence> SOUND_SEQUENCES = new HashMap<>();
    /**
     * UUIDs of every TNT spawned here, used to find and discard them later.
     */
    private static final Set<UUID> ANOMALY_TNT = new HashSet<>();
    /**
     * The subset of ANOMALY_TNT spawned in the End, checked each tick against nearby dragons.
     */
    private static final Set<UUID> END_ANOMALY_TNT = new HashSet<>();
    /**
     * Server tick before which tickTnt does nothing.
     */
    private static long nextTntTick;
    /**
     * Every real context contains a colon, so the initial value never matches and the first
     * tickTnt call after a reset only reschedules.
     */
    private static String tntContext = "";

    private KennyAnomalies() {
    }

    public static void reset() {
        AMBIENT_COOLDOWNS.clear();
        LIGHTNING_COOLDOWNS.clear();
        SOUND_SEQUENCES.clear();
        ANOMALY_TNT.clear();
        END_ANOMALY_TNT.clear();
        nextTntTick = 0L;
        tntContext = "";
    }

    public static void tick(MinecraftServer server) {
        if (KennySpawnManager.permanentlyDefeated()) {
            reset();
            return;
        }
        // Breathing pauses everything here; cooldowns stay frozen, but half-played footstep trails
        // are dropped.
        if (KennySkyGifts.isBreathing(server)) {
            SOUND_SEQUENCES.clear();
            return;
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!KennyTargeting.validPlayer(player)) {
                clearPlayer(player.getUUID());
                continue;
            }
            // Lightning is ticked regardless of this flag because tickLightning checks its own
            // enable flag.
            if (KennyConfig.get().enableAmbientAnomalies) {
                tickSoundSequence(player);
                tickAmbient(player);
            } else {
                AMBIENT_COOLDOWNS.remove(player.getUUID());
                SOUND_SEQUENCES.remove(player.getUUID());
            }
            tickLightning(player);
        }
        protectEndDragon(server);
        tickTnt(server);
        // Drops entries for players who have left; players who are online but invalid are handled
        // in the loop above.
        AMBIENT_COOLDOWNS.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        LIGHTNING_COOLDOWNS.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        SOUND_SEQUENCES.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
    }

    private static void clearPlayer(UUID id) {
        AMBIENT_COOLDOWNS.remove(id);
        LIGHTNING_COOLDOWNS.remove(id);
        SOUND_SEQUENCES.remove(id);
    }

    public static void resetPlayer(UUID id) { clearPlayer(id); }

    public static void onConfigReload(MinecraftServer server) {
        KennyConfig cfg = KennyConfig.get();
        if (!cfg.enableAmbientAnomalies) {
            AMBIENT_COOLDOWNS.clear();
            SOUND_SEQUENCES.clear();
        }
        if (!cfg.enableLightningAnomalies) {
            LIGHTNING_COOLDOWNS.clear();
        }
        // Turning TNT off discards every tracked TNT still loaded in any level, not only future
        // spawns.
        if (!cfg.enableTntAnomalies) {
            for (ServerLevel level : server.getAllLevels()) {
                for (Entity entity : level.getAllEntities()) {
                    if (ANOMALY_TNT.contains(entity.getUUID())) {
                        entity.discard();
                    }
                }
            }
            ANOMALY_TNT.clear();
            END_ANOMALY_TNT.clear();
            nextTntTick = 0L;
            tntContext = "";
        }
    }

    private static void tickAmbient(ServerPlayer player) {
        // The first call for a player seeds the cooldown without triggering. For example, a
        // minimum of 1200 and a random range of 600 gives 1200 to 1799 ticks, counted down one per
        // tick before triggerAmbient runs.
        int cooldown = AMBIENT_COOLDOWNS.getOrDefault(player.getUUID(),
                KennyDayManager.anomalyCooldownMin() + player.getRandom().nextInt(KennyDayManager.anomalyCooldownRandom()));
        if (cooldown > 0) {
            AMBIENT_COOLDOWNS.put(player.getUUID(), cooldown - 1);
            return;
        }
        triggerAmbient(player);
        AMBIENT_COOLDOWNS.put(player.getUUID(),
                KennyDayManager.anomalyCooldownMin() + player.getRandom().nextInt(KennyDayManager.anomalyCooldownRandom()));
    }

    private static void triggerAmbient(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        Vec3 soundPos = anomalySoundPos(player);
        KennyConfig cfg = KennyConfig.get();

        // With both toggles on, footsteps take one trigger in three, a door sound one in twelve
        // (2/3 × 1/8), and the random sound the remaining seven in twelve.
        if (cfg.enableAnomalyFootsteps && player.getRandom().nextInt(3) == 0) {
            SOUND_SEQUENCES.put(player.getUUID(), new SoundSequence(cfg.anomalyFootstepCount, 0, soundPos));
            return;
        }
        if (cfg.enableDoorAnomalies && player.getRandom().nextInt(8) == 0) {
            level.playSound(null, soundPos.x, soundPos.y, soundPos.z, SoundEvents.WOODEN_DOOR_OPEN, SoundSource.HOSTILE,
                    1.0f, 0.72f + player.getRandom().nextFloat() * 0.18f);
            return;
        }
        KennyParticles.anomalyBehindPlayer(level, player);
        // nextInt(13) yields 0 to 12, so the default covers 12 and each sound has a
        // one-in-thirteen chance.
        SoundEvent sound = switch (player.getRandom().nextInt(13)) {
            case 0 -> KennySounds.KENNY_FAKE_FOOTSTEPS;
            case 1 -> KennySounds.KENNY_WHISPER;
            case 2 -> KennySounds.KENNY_CREEPY_RAMBLE;
            case 3 -> KennySounds.KENNY_HEARTBEAT_PANIC;
            case 4 -> KennySounds.KENNY_SCREAM;
            case 5 -> KennySounds.WHISPER_ISEE;
            case 6 -> KennySounds.WHISPER_WARNING;
            case 7 -> KennySounds.WHISPER_DIAMOND;
            case 8 -> KennySounds.WHISPER_INTRO;
            case 9 -> KennySounds.SLEEP_WATCH;
            case 10 -> KennySounds.STATIC_SHORT;
            case 11 -> KennySounds.SPAWN_ANOMALY;
            default -> KennySounds.WHISPER_TIMEOUT;
        };
        double distance = soundPos.distanceTo(player.position());
        // Closer sounds are louder but capped. At 2 blocks, 1.15 - 0.16 = 0.99 clamps to 0.95; at
        // 6 blocks the volume is 0.67; from 10 blocks on it stays at the 0.35 floor.
        float volume = (float) Math.clamp(1.15 - distance * 0.08, 0.35, 0.95);
        if (sound == KennySounds.KENNY_HEARTBEAT_PANIC) {
            volume *= 0.75f;
        }
        // Sounds within 3 blocks use a lower pitch band (0.72 to 0.84) than farther ones (0.88 to
        // 1.12).
        float pitch = distance < 3.0 ? 0.72f + player.getRandom().nextFloat() * 0.12f
                : 0.88f + player.getRandom().nextFloat() * 0.24f;
        if (KennySounds.enabled(sound)) {
            level.playSound(null, soundPos.x, soundPos.y, soundPos.z, sound, SoundSource.HOSTILE, volume, pitch);
        }
    }

    private static void tickSoundSequence(ServerPlayer player) {
        SoundSequence sequence = SOUND_SEQUENCES.get(player.getUUID());
        if (sequence == null || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (!KennyConfig.get().enableAmbientAnomalies || !KennyConfig.get().enableAnomalyFootsteps) {
            SOUND_SEQUENCES.remove(player.getUUID());
            return;
        }
        // Post-decrement: a new trail with delay 0 plays its first step on the next call. After
        // delay is set to 6, six calls are skipped, so steps sound every seventh tick.
        if (sequence.delay-- > 0) {
            return;
        }
        level.playSound(null, sequence.pos.x, sequence.pos.y, sequence.pos.z, SoundEvents.STONE_STEP,
                SoundSource.HOSTILE, 0.8f, 0.75f + player.getRandom().nextFloat() * 0.2f);
        sequence.remaining--;
        sequence.delay = 6;
        // Each step drifts the source by up to 0.75 blocks on x and z, so the trail seems to move.
        sequence.pos = sequence.pos.add(
                (player.getRandom().nextDouble() - 0.5) * 1.5,
                0.0,
                (player.getRandom().nextDouble() - 0.5) * 1.5);
        if (sequence.remaining <= 0) {
            SOUND_SEQUENCES.remove(player.getUUID());
        }
    }

    private static void tickLightning(ServerPlayer player) {
        KennyConfig cfg = KennyConfig.get();
        boolean end = player.level().dimension().equals(Level.END);
        if (!cfg.enableLightningAnomalies
                || !end && KennyDayManager.day(player.level().getServer()) < cfg.lightningAnomalyStartDay) {
            return;
        }
        // A player's first check starts at the plain minimum delay, with no random part.
        int cooldown = LIGHTNING_COOLDOWNS.getOrDefault(
                player.getUUID(),
                cfg.lightningAnomalyMinimumDelayTicks);
        if (cooldown > 0) {
            LIGHTNING_COOLDOWNS.put(player.getUUID(), cooldown - 1);
            return;
        }
        // The cooldown is rearmed before the chance roll, so a failed roll still waits a full
        // cooldown. With a minimum of 6000, the next attempt comes after 6000 to 11999 ticks.
        LIGHTNING_COOLDOWNS.put(
                player.getUUID(),
                cfg.lightningAnomalyMinimumDelayTicks + player.getRandom().nextInt(Math.max(1,
                        cfg.lightningAnomalyMinimumDelayTicks)));
        if (!end && player.getRandom().nextInt(100) >= cfg.lightningAnomalyChancePercent
                || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        if (!end && !KennyDayManager.tryClaimLightningAnomaly(level.getServer())) {
            return;
        }
        for (int i = 0; i < cfg.lightningAnomalyCount; i++) {
            double angle = player.getRandom().nextDouble() * Math.PI * 2.0;
            // Each bolt lands 4 to 14 blocks from the player in a random direction, on top of the
            // highest motion-blocking block with leaves ignored. Visual-only bolts set no fire and
            // deal no damage.
            double radius = 4.0 + player.getRandom().nextDouble() * 10.0;
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * radius);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * radius);

            LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
            if (bolt != null) {
                bolt.setVisualOnly(true);
                bolt.setPos(x + 0.5, lightningBaseY(level, x, z), z + 0.5);
                level.addFreshEntity(bolt);
            }
        }
    }

    private static int lightningBaseY(ServerLevel level, int x, int z) {
        return level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
    }

    private static void tickTnt(MinecraftServer server) {
        KennyConfig cfg = KennyConfig.get();
        if (!cfg.enableTntAnomalies || KennySkyGifts.isBreathing(server) || server.getTickCount() < nextTntTick) {
            return;
        }
        List<ServerPlayer> players = server.getPlayerList().getPlayers().stream()
                .filter(KennyTargeting::validPlayer)
                .toList();
        if (players.isEmpty()) {
            return;
        }
        // A player in the End is preferred. Otherwise the target rotates through the list by tick
        // count; for example, tick 1003 with 4 players picks index 3.
        ServerPlayer player = players.stream()
                .filter(p -> p.level().dimension().equals(Level.END))
                .findAny()
                .orElse(players.get(server.getTickCount() % players.size()));
        boolean end = player.level().dimension().equals(Level.END);
        int day = KennyDayManager.day(server);
        int limit = KennyDayManager.tntAnomalyLimit(server, end);

        // A new day or dimension context only reschedules; no TNT is spawned this tick.
        String context = day + ":" + end;
        // The schedule restarts from the minimum delay whenever the day changes or the chosen
        // player moves into or out of the End.
        if (!context.equals(tntContext)) {
            tntContext = context;
            nextTntTick = server.getTickCount() + cfg.tntAnomalyMinimumDelayTicks;
            return;
        }
        if (limit <= 0) {
            // No TNT is allowed right now, so check again in 200 ticks.
            nextTntTick = server.getTickCount() + 200;
            return;
        }

        // Spreads the limit across the day length but never faster than the minimum delay. A
        // 24000-tick day with a limit of 4 gives 6000; a limit of 40 gives 600, and a 1200-tick
        // minimum would win.
        int interval = Math.max(cfg.tntAnomalyMinimumDelayTicks, cfg.tntAnomalyDayLengthTicks / limit);
        // Scheduled before the attempt, so a refused claim still waits the full interval.
        nextTntTick = server.getTickCount() + interval;
        tryTntAnomaly(player.level(), player, end);
    }

    private static void tryTntAnomaly(ServerLevel level, ServerPlayer player, boolean end) {
        Vec3 look = player.getLookAngle();
        Vec3 flat = new Vec3(look.x, 0.0, look.z);
        // Looking straight up or down leaves almost no horizontal component, so +Z is used as the
        // facing direction.
        if (flat.lengthSqr() < 0.001) {
            flat = new Vec3(0.0, 0.0, 1.0);
        }
        // The default spot is 2 blocks behind the player, measured horizontally.
        Vec3 pos = player.position().subtract(flat.normalize().scale(2.0));

        if (end) {
            EnderDragon nearbyDragon = level.getEntitiesOfClass(EnderDragon.class,
                    new AABB(pos, pos).inflate(16.0),
                    LivingEntity::isAlive).stream().findFirst().orElse(null);
            if (nearbyDragon != null) {
                // Move the TNT 18 blocks from the dragon, towards the player's side.
                Vec3 away = player.position().subtract(nearbyDragon.position()).multiply(1.0, 0.0, 1.0);
                // If the player stands on the dragon's column, the direction falls back to the
                // opposite of the player's horizontal facing.
                if (away.lengthSqr() < 0.01) {
                    away = flat.scale(-1.0);
                }
                // 18 blocks is outside the 16-block box that protectEndDragon checks, so the TNT
                // is not discarded at once unless the dragon moves closer.
                pos = nearbyDragon.position().add(away.normalize().scale(18.0));
                pos = new Vec3(pos.x, player.getY() + 0.1, pos.z);
            }
        }
        // The safe spot is chosen before the claim, so a refused claim spends no allowance.
        pos = safeTntPosition(level, pos);
        if (!KennyDayManager.tryClaimTntAnomaly(level.getServer(), end)) {
            return;
        }

        // Spawned with no owner, so pauseForGift finds it through ANOMALY_TNT rather than through
        // the KennyEntity owner check.
        PrimedTnt tnt = new PrimedTnt(level, pos.x, pos.y + 0.1, pos.z, null);
        tnt.setFuse(KennyConfig.get().tntFuseTicks);
        level.addFreshEntity(tnt);
        ANOMALY_TNT.add(tnt.getUUID());
        if (end) {
            END_ANOMALY_TNT.add(tnt.getUUID());
        }
        // Options are separated by | with the whitespace around each separator trimmed; a string
        // without | yields a single option.
        String[] messages = KennyConfig.get().tntAnomalyMessages.split("\\s*\\|\\s*");
        // Sent without a key, so it counts as transient in KennyActionBar and is never
        // deduplicated.
        KennyActionBar.schedule(player, 0, null,
                Component.literal(messages[player.getRandom().nextInt(messages.length)]));
    }

    private static void protectEndDragon(MinecraftServer server) {
        ServerLevel end = server.getLevel(Level.END);
        if (end == null || END_ANOMALY_TNT.isEmpty()) {
            return;
        }

        // Returning true stops watching an id. That happens when its entity is not found in the
        // End level or is not a live PrimedTnt, and when a living dragon is near, in which case
        // the TNT is also discarded and removed from ANOMALY_TNT.
        END_ANOMALY_TNT.removeIf(id -> {
            Entity entity = end.getEntity(id);
            if (!(entity instanceof PrimedTnt tnt) || !tnt.isAlive()) {
                return true;
            }

            boolean nearbyDragon = !end.getEntitiesOfClass(
                    EnderDragon.class,
                    tnt.getBoundingBox().inflate(16.0),
                    LivingEntity::isAlive).isEmpty();

            if (nearbyDragon) {
                tnt.discard();
                ANOMALY_TNT.remove(id);
                return true;
            }

            return false;
        });
    }

    public static void pauseForGift(MinecraftServer server, long untilTick) {
        // Max keeps any later schedule. For example, a gift ending at tick 10000 with a 1200-tick
        // minimum delay holds TNT off until at least tick 11200.
        nextTntTick = Math.max(nextTntTick, untilTick + KennyConfig.get().tntAnomalyMinimumDelayTicks);
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                // Also catches TNT owned by a KennyEntity, which ANOMALY_TNT does not track.
                if (entity instanceof PrimedTnt tnt
                        && (ANOMALY_TNT.contains(tnt.getUUID()) || tnt.getOwner() instanceof KennyEntity)) {
                    tnt.discard();
                    ANOMALY_TNT.remove(tnt.getUUID());
                    END_ANOMALY_TNT.remove(tnt.getUUID());
                }
            }
        }
    }

    /**
     * Searches squares growing up to 3 blocks out, from 2 below to 4 above, for an air block with
     * air above it and a non-air block below. Inner cells are checked again at each radius, and
     * within a column the lower spots win. If nothing fits, it falls back to the surface height of
     * the origin column.
     */
    private static Vec3 safeTntPosition(ServerLevel level, Vec3 preferred) {
        BlockPos origin = BlockPos.containing(preferred);
        for (int radius = 0; radius <= 3; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    for (int dy = -2; dy <= 4; dy++) {
                        BlockPos pos = origin.offset(dx, dy, dz);
                        if (level.getBlockState(pos).isAir()
                                && level.getBlockState(pos.above()).isAir()
                                && !level.getBlockState(pos.below()).isAir()) {
                            return Vec3.atBottomCenterOf(pos);
                        }
                    }
                }
            }
        }
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin.getX(), origin.getZ());
        return new Vec3(origin.getX() + 0.5, surfaceY, origin.getZ() + 0.5);
    }

    private static Vec3 anomalySoundPos(ServerPlayer player) {
        Vec3 look = player.getLookAngle();

        Vec3 flatLook = new Vec3(look.x, 0.0, look.z);

        if (flatLook.lengthSqr() < 0.001) {
            flatLook = new Vec3(0.0, 0.0, 1.0);
        }

        flatLook = flatLook.normalize();

        // Four equally likely distance bands behind the player: 1.2 to 2.0, 2.8 to 4.6, 6 to 9,
        // and 10 to 16 blocks.
        double distance = switch (player.getRandom().nextInt(4)) {
            case 0 -> 1.2 + player.getRandom().nextDouble() * 0.8;
            case 1 -> 2.8 + player.getRandom().nextDouble() * 1.8;
            case 2 -> 6.0 + player.getRandom().nextDouble() * 3.0;
            default -> 10.0 + player.getRandom().nextDouble() * 6.0;
        };

        // The sideways offset is at least 0.5 blocks and grows with distance up to 4.5; at 10
        // blocks, min(4.0, 5.5) caps the random part at 4.
        double side = (player.getRandom().nextBoolean() ? 1.0 : -1.0)
                * (0.5 + player.getRandom().nextDouble() * Math.min(4.0, distance * 0.55));

        // (-z, 0, x) is the look direction rotated 90 degrees about the vertical axis, so this
        // shifts the point left or right behind the player.
        Vec3 sideVector = new Vec3(-flatLook.z, 0.0, flatLook.x)
                .scale(side);

        return player.position()
                .subtract(flatLook.scale(distance))
                .add(sideVector)
                .add(0.0, 0.4, 0.0);
    }

    /**
     * Mutable footstep trail state: the steps remaining, the ticks to wait before the next step,
     * and the current sound position.
     */
    private static final class SoundSequence {
        int remaining;
        int delay;
        Vec3 pos;

        SoundSequence(int remaining, int delay, Vec3 pos) {
            this.remaining = remaining;
            this.delay = delay;
            this.pos = pos;
        }
    }
}
