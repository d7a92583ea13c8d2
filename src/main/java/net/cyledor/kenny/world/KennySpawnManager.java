/*
 * Decides when and where the hostile Kenny entity appears, and tracks it through an
 * overworld/Nether track and a separate End track, each with its own tracked UUID, spawn mode and
 * countdowns. The server calls tick once per tick. Each tick it plays queued spawn sounds, loads
 * saved data once per server instance, watches the End for a dragon kill, and then counts the
 * timers down to a spawnNear call beside a player picked by KennyEncounterDirector. All state
 * lives in static fields, and syncState copies the lasting part into a KennyPersistentState after
 * each change. A dragon kill sets permanentlyDefeated, which stops every later spawn path.
 */
package net.cyledor.kenny.world;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.entity.KennyEntity;
import net.cyledor.kenny.registry.KennyEntities;
import net.cyledor.kenny.registry.KennySounds;
import net.cyledor.kenny.util.KennyParticles;
import net.cyledor.kenny.util.KennyTargeting;

public final class KennySpawnManager {
    /**
     * Absolute server tick at which the next normal spawn is expected, kept for status display and
     * saving. Long.MAX_VALUE marks a respawn that was scheduled without a server at hand, and
     * repairActiveState later turns it into a real tick.
     */
    private static long nextSpawnTick;
    /**
     * Status text for the next spawn. spawnNear receives it as the reason when the tick loop
     * spawns.
     */
    private static String lastSpawnReason = "INITIAL";
    private static String lastSpawnFailure = "none";
    private static String spawnBlockedReason = "initializing";
    /**
     * UUID of the tracked entity outside the End. Null means nothing is tracked, which lets the
     * tick loop count toward a spawn.
     */
    private static UUID activeKennyUuid;
    private static UUID activeEndKennyUuid;
    private static boolean spawnedOnce;
    /**
     * Set only when a living dragon is seen. syncState does not save it, so it lasts only for this
     * run.
     */
    private static boolean endDragonSeen;
    private static boolean permanentlyDefeated;
    /**
     * Gates dragon-victory detection. It is saved, and it only turns true again once a living
     * dragon is seen or the world is reset.
     */
    private static boolean victoryArmed = true;
    /**
     * Server tick before which a disarmed victory check skips its scan entirely.
     */
    private static int victoryRearmTick;
    /**
     * The server whose saved data is loaded into these fields, compared by identity, so a new
     * server instance triggers a fresh load.
     */
    private static MinecraftServer loadedStateServer;
    /**
     * Starts at Integer.MIN_VALUE so the first recovery scan runs at once. repairActiveState
     * subtracts it as a long to avoid int overflow.
     */
    private static int lastRecoveryScanTick = Integer.MIN_VALUE;
    /**
     * Consecutive ticks in which the tracked entity could not be found. After 1200 of them the
     * UUID is dropped.
     */
    private static int missingNormalTicks;
    private static int missingEndTicks;
    /**
     * 20 ticks is one second. The tick loop waits this long between checks when no valid player
     * exists.
     */
    private static final int NO_VALID_PLAYER_RETRY_TICKS = 20;
    private static final int FAILED_SPAWN_RETRY_TICKS = 100;
    /**
     * Ticks left before the first normal spawn. It applies only in INITIAL mode.
     */
    private static int initialSpawnCountdownTicks;
    private static int respawnCountdownTicks;
    private static int retryCooldownTicks;
    private static SpawnMode spawnMode = SpawnMode.INITIAL;
    /**
     * End-track delays: 100 ticks (5 s) before a first End spawn and 120 ticks (6 s) after one
     * leaves.
     */
    private static final int END_INITIAL_SPAWN_TICKS = 100;
    private static final int END_RESPAWN_TICKS = 120;
    private static int endInitialSpawnCountdownTicks = END_INITIAL_SPAWN_TICKS;
    private static int endRespawnCountdownTicks;
    private static int endRetryCooldownTicks;
    private static SpawnMode endSpawnMode = SpawnMode.INITIAL;
    /**
     * Saved-data object that syncState writes to. loadDefeatLock replaces it with the world's
     * stored copy.
     */
    private static KennyPersistentState state = new KennyPersistentState();
    /**
     * Spawn sounds waiting for their tick. playPendingSpawnSounds drains it at the start of each
     * tick.
     */
    private static final List<PendingSpawnSound> PENDING_SPAWN_SOUNDS = new ArrayList<>();
    /**
     * Maps a player UUID to the entity that last fought them. Each player holds at most one tag,
     * and a newer tag overwrites the older one.
     */
    private static final Map<UUID, CombatTag> COMBAT_TAGS = new HashMap<>();

    /**
     * playAtTick is an absolute server tick, not a delay.
     */
    private record PendingSpawnSound(ServerLevel level, BlockPos pos, SoundEvent sound, float volume, float pitch, int playAtTick) {
    }

    /**
     * expiresAtTick is absolute. A death on that exact tick still counts.
     */
    private record CombatTag(UUID kennyId, int expiresAtTick) {
    }

    /**
     * INITIAL counts down initialSpawnCountdownTicks and RESPAWN counts down
     * respawnCountdownTicks. MANUAL is set after a successful spawn and is gated by neither
     * countdown, so once the tracked entity is cleared the next spawn comes as soon as the retry
     * cooldown is zero.
     */
    private enum SpawnMode {
        INITIAL,
        RESPAWN,
        MANUAL
    }

    private KennySpawnManager() {
    }

    /**
     * Restarts both tracks at their first-spawn delays unless the defeat flag is set, in which
     * case only the status text changes.
     */
    public static void resetInitialTimer() {
        if (permanentlyDefeated) {
            spawnBlockedReason = "kenny permanently defeated";
            syncState();
            return;
        }
        // Seconds to ticks. For example, 30 seconds becomes 600 ticks.
        initialSpawnCountdownTicks = KennyConfig.get().initialSpawnDelaySeconds * 20;
        respawnCountdownTicks = 0;
        retryCooldownTicks = 0;
        spawnMode = SpawnMode.INITIAL;
        endInitialSpawnCountdownTicks = END_INITIAL_SPAWN_TICKS;
        endRespawnCountdownTicks = 0;
        endRetryCooldownTicks = 0;
        endSpawnMode = SpawnMode.INITIAL;
        // Without a loaded server the estimate counts from tick 0.
        nextSpawnTick = (loadedStateServer == null ? 0L : loadedStateServer.getTickCount()) + initialSpawnCountdownTicks;
        lastSpawnReason = "INITIAL";
        lastSpawnFailure = "none";
        spawnBlockedReason = "initial spawn countdown";
        activeKennyUuid = null;
        activeEndKennyUuid = null;
        spawnedOnce = false;
        syncState();
    }

    /**
     * Drops data tied to the stopped server. Clearing loadedStateServer makes the next tick reload
     * from the next server's saved data. The fresh state object keeps syncState calls made before
     * that load away from the old server's data.
     */
    public static void onServerStopped() {
        PENDING_SPAWN_SOUNDS.clear();
        COMBAT_TAGS.clear();
        // Defeat and timer fields are not cleared here, because loadDefeatLock overwrites them on
        // the next load.
        loadedStateServer = null;
        state = new KennyPersistentState();
        activeKennyUuid = null;
        activeEndKennyUuid = null;
        endRetryCooldownTicks = 0;
        lastRecoveryScanTick = Integer.MIN_VALUE;
        missingNormalTicks = 0;
        missingEndTicks = 0;
    }

    /**
     * Admin restart: wipes every Kenny, lifts the defeat and starts the first-spawn countdown
     * again. Returns how many entities were discarded.
     */
    public static int restartForWorld(MinecraftServer server) {
        // The load must come first, or a later first tick's load would overwrite the reset values
        // below.
        loadDefeatLock(server);
        KennyActionBar.clear(server);
        int removed = removeExisting(server, false);
        permanentlyDefeated = false;
        // Cleared again after the reset because resetRuntimeForWorld arms victory. The check stays
        // off for 200 ticks (10 s), and after that it arms only when a living dragon is seen, so a
        // dragon killed earlier does not defeat Kenny again at once.
        victoryArmed = false;
        endDragonSeen = false;
        resetRuntimeForWorld(server);
        victoryArmed = false;
        victoryRearmTick = server.getTickCount() + 200;
        lastSpawnReason = "ADMIN_RESTART";
        spawnBlockedReason = "restart countdown";
        syncState();
        return removed;
    }

    /**
     * Outside the hunt phase, discards hunting (non-watching) entities outside the End so they
     * come back under the reloaded settings.
     */
    public static void onConfigReload(MinecraftServer server) {
        // During a hunt the running encounter is left alone.
        if (KennyDayManager.phase() == KennyDayManager.Phase.HUNT) {
            return;
        }
        boolean removedHunter = false;
        // Entities in the End and watch entities are kept.
        for (KennyEntity kenny : allKennyIncludingInactive(server)) {
            if (!kenny.level().dimension().equals(Level.END) && !kenny.isWatching()) {
                kenny.discard();
                removedHunter = true;
            }
        }
        // Timers are restarted only when a hunter was actually removed.
        if (!removedHunter) {
            return;
        }
        activeKennyUuid = null;
        initialSpawnCountdownTicks = KennyConfig.get().initialSpawnDelaySeconds * 20;
        respawnCountdownTicks = 0;
        retryCooldownTicks = 0;
        spawnMode = SpawnMode.INITIAL;
        nextSpawnTick = server.getTickCount() + initialSpawnCountdownTicks;
        spawnBlockedReason = "watch phase after config reload";
        syncState();
    }

    /**
     * Main per-tick driver. The End track runs before the normal checks, so it keeps advancing
     * even while a normal Kenny is active. Each early return writes spawnBlockedReason so the
     * status shows which gate stopped the spawn.
     */
    public static void tick(MinecraftServer server) {
        // Runs before any early return, so queued sounds still play during the grace period or
        // after a defeat.
        playPendingSpawnSounds(server);
        // Cheap after the first call for this server. The identity check returns at once.
        loadDefeatLock(server);
        // Runs before the defeat check so a kill seen on this tick blocks spawning on the same
        // tick.
        tickEndDragonVictory(server);
        // After a defeat, lingering blindness, darkness and nausea are stripped every tick. The
        // state is saved only if a tracked UUID had to be cleared.
        if (permanentlyDefeated) {
            clearHorrorEffects(server);
            boolean changed = activeKennyUuid != null || activeEndKennyUuid != null;
            activeKennyUuid = null;
            activeEndKennyUuid = null;
            spawnBlockedReason = "kenny permanently defeated";
            if (changed) {
                syncState();
            }
            return;
        }
        // During the sky-gift grace period nothing is repaired or counted down.
        if (KennySkyGifts.isBreathing(server)) {
            spawnBlockedReason = "sky gift grace period";
            return;
        }
        // Confirms the tracked UUIDs still point at live entities before deciding whether to
        // spawn.
        repairActiveState(server);
        KennyConfig cfg = KennyConfig.get();
        if (!cfg.autoSpawnEnabled) {
            spawnBlockedReason = "auto spawn disabled";
            return;
        }
        // Moves the single allowed entity between dimension groups before the per-track checks
        // read the UUIDs.
        tickDimensionHandoff(server);
        tickEndSpawn(server);
        // A watch entity also fills this slot, so watching blocks a hunter spawn.
        if (activeKennyUuid != null) {
            spawnBlockedReason = "kenny active";
            return;
        }

        // A player is chosen before the countdown so the watch/hunt decision can depend on that
        // player's level.
        ServerPlayer player = KennyEncounterDirector.nextOverworldPlayer(server);
        if (player != null && !KennyDayManager.shouldUseHunt(server, player.level())) {
            spawnBlockedReason = "watch phase";
            return;
        }
        // With no eligible player the first-spawn countdown is reset to its full length on each
        // such tick, so it only runs down while someone can be targeted. Example: at 200 of 600
        // ticks left, one empty tick puts it back to 600.
        if (player == null) {
            spawnBlockedReason = "no valid survival/adventure player";
            // RESPAWN and MANUAL countdowns are not reset here.
            if (spawnMode == SpawnMode.INITIAL) {
                initialSpawnCountdownTicks = cfg.initialSpawnDelaySeconds * 20;
            }
            // Sets a one-second wait that still applies once a player returns.
            retryCooldownTicks = NO_VALID_PLAYER_RETRY_TICKS;
            nextSpawnTick = server.getTickCount() + activeCountdownTicks();
            return;
        }

        // The retry cooldown is checked before the mode countdowns, so a failed spawn always waits
        // out its full delay first.
        if (retryCooldownTicks > 0) {
            retryCooldownTicks--;
            spawnBlockedReason = "retry cooldown";
            nextSpawnTick = server.getTickCount() + retryCooldownTicks;
            return;
        }

        // Each countdown drops by one per tick and is floored at 0. The spawn happens on the tick
        // after it reaches 0.
        if (spawnMode == SpawnMode.RESPAWN && respawnCountdownTicks > 0) {
            spawnBlockedReason = "respawn countdown";
            respawnCountdownTicks = Math.max(0, respawnCountdownTicks - 1);
            nextSpawnTick = server.getTickCount() + respawnCountdownTicks;
            return;
        }
        // In MANUAL mode neither branch matches, so the code goes straight to spawning.
        if (spawnMode == SpawnMode.INITIAL && initialSpawnCountdownTicks > 0) {
            spawnBlockedReason = "initial spawn countdown";
            initialSpawnCountdownTicks = Math.max(0, initialSpawnCountdownTicks - 1);
            nextSpawnTick = server.getTickCount() + initialSpawnCountdownTicks;
            return;
        }

        // A failed spawn waits 100 ticks (5 s) before the next try. spawnNear has already stored
        // the exact failure text.
        if (spawnNear(player.level(), player, lastSpawnReason, false) == null) {
            retryCooldownTicks = FAILED_SPAWN_RETRY_TICKS;
            spawnBlockedReason = "spawn failed";
            nextSpawnTick = server.getTickCount() + retryCooldownTicks;
        }
    }

    /**
     * Places a watching, non-hunting Kenny near a player outside the End, and only when the day
     * phase is not a hunt. A sleep watch first removes any ordinary watcher so it can take that
     * watcher's place. Returns the entity, or null when any gate or placement step fails.
     */
    public static KennyEntity spawnWatchNear(ServerLevel level, ServerPlayer player, boolean sleepWatch) {
        loadDefeatLock(level.getServer());
        // Blocked after a defeat, during the sky-gift grace period, in the End, and whenever the
        // hunt phase applies to this level.
        if (permanentlyDefeated || KennySkyGifts.isBreathing(level.getServer())
                || level.dimension().equals(Level.END)
                || KennyDayManager.shouldUseHunt(level.getServer(), level)) return null;
        // onWatchVanished runs before discard so the tracked UUID is released and the limit check
        // below does not count the old watcher.
        if (sleepWatch) {
            for (KennyEntity existing : allKennyIncludingInactive(level.getServer())) {
                if (existing.isWatching() && !existing.isSleepWatch()) {
                    onWatchVanished(existing);
                    existing.discard();
                }
            }
        }
        // One entity per dimension group, where the End is one group and every other dimension is
        // the other, plus the configured global cap.
        if (countKennyInDimension(level) >= 1 || countKenny(level.getServer()) >= KennyConfig.get().maxKennyGlobal) return null;
        BlockPos pos = findSafeWatchSpawn(level, player);
        if (pos == null) return null;
        KennyEntity kenny = KennyEntities.KENNY.create(level, EntitySpawnReason.EVENT);
        if (kenny == null) return null;
        // Centres the entity on the block with a random yaw.
        kenny.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        kenny.startWatchSequence(sleepWatch);
        kenny.refreshConfigAttributes();
        // Checks the entity's own box after refreshConfigAttributes, not only the default-size box
        // that findSafeWatchSpawn checked.
        if (!safeEntityBox(level, kenny.getBoundingBox())) {
            kenny.discard();
            return null;
        }
        // A rejected entity returns null without claiming the tracking slot.
        if (!level.addFreshEntity(kenny)) return null;
        // Watchers share the normal track slot with hunters, so the tick loop reports it as
        // active.
        activeKennyUuid = kenny.getUUID();
        spawnBlockedReason = sleepWatch ? "sleep watch active" : "watch active";
        playSpawnFx(level, kenny);
        syncState();
        return kenny;
    }

    /**
     * End-track counterpart of the normal countdown in tick. It holds its own mode, countdowns and
     * 100-tick retry, and does nothing while an End Kenny is tracked.
     */
    private static void tickEndSpawn(MinecraftServer server) {
        if (activeEndKennyUuid != null) {
            return;
        }
        ServerPlayer endPlayer = KennyEncounterDirector.nextEndPlayer(server);
        // With no eligible End player the track falls back to INITIAL with the full 100 ticks, so
        // the first-spawn wait only passes while someone is in the End.
        if (endPlayer == null) {
            if (endSpawnMode == SpawnMode.RESPAWN) {
                endSpawnMode = SpawnMode.INITIAL;
                endInitialSpawnCountdownTicks = END_INITIAL_SPAWN_TICKS;
                endRespawnCountdownTicks = 0;
            } else {
                endInitialSpawnCountdownTicks = END_INITIAL_SPAWN_TICKS;
            }
            return;
        }
        // The retry cooldown is only decremented, and nextSpawnTick is left untouched.
        if (endRetryCooldownTicks > 0) {
            endRetryCooldownTicks--;
            return;
        }
        // MANUAL mode takes the else branch, and its countdown is zero after a spawn.
        if (endSpawnMode == SpawnMode.RESPAWN) {
            if (endRespawnCountdownTicks > 0) {
                endRespawnCountdownTicks--;
                return;
            }
        } else {
            // Caps a larger value, such as one restored from saved state, at 100 ticks.
            if (endInitialSpawnCountdownTicks > END_INITIAL_SPAWN_TICKS) {
                endInitialSpawnCountdownTicks = END_INITIAL_SPAWN_TICKS;
            }
            if (endInitialSpawnCountdownTicks > 0) {
                endInitialSpawnCountdownTicks--;
                return;
            }
        }
        // The reason string tells an End respawn apart from a first End spawn.
        if (spawnNear(endPlayer.level(), endPlayer, endSpawnMode == SpawnMode.RESPAWN ? "END_RESPAWN" : "END_INITIAL", false) == null) {
            endRetryCooldownTicks = FAILED_SPAWN_RETRY_TICKS;
        }
    }

    /**
     * Creates a hunting Kenny near the player and records it in the track for that level's
     * dimension group. Each failure sets lastSpawnFailure and returns null. With force set, every
     * existing Kenny is removed and the per-group and global limits are skipped.
     */
    public static KennyEntity spawnNear(ServerLevel level, ServerPlayer player, String reason, boolean force) {
        loadDefeatLock(level.getServer());
        if (permanentlyDefeated || KennySkyGifts.isBreathing(level.getServer())) {
            lastSpawnFailure = permanentlyDefeated ? "kenny permanently defeated" : "sky gift grace period";
            spawnBlockedReason = lastSpawnFailure;
            return null;
        }
        // Existing entities are discarded without scheduling, so the new spawn's state below is
        // what remains.
        if (force) {
            removeExisting(level.getServer(), false);
        }
        // Without force, spawning is refused if this dimension group already has a live Kenny or
        // the global cap is reached.
        if (!force && (countKennyInDimension(level) >= 1 || countKenny(level.getServer()) >= KennyConfig.get().maxKennyGlobal)) {
            lastSpawnFailure = "Kenny already active in this dimension group";
            spawnBlockedReason = lastSpawnFailure;
            return null;
        }

        // Spawns at a random distance between the configured minimum and maximum.
        BlockPos pos = findSafeSpawn(level, player);
        if (pos == null) {
            lastSpawnFailure = "no safe spawn position";
            spawnBlockedReason = lastSpawnFailure;
            return null;
        }

        KennyEntity kenny = KennyEntities.KENNY.create(level, EntitySpawnReason.EVENT);
        if (kenny == null) {
            lastSpawnFailure = "entity create returned null";
            spawnBlockedReason = lastSpawnFailure;
            return null;
        }
        // Centres on the block and picks a random yaw, with pitch level.
        kenny.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        kenny.startSpawnSequence();
        kenny.refreshConfigAttributes();
        // The actual entity box is checked again because its size can differ from the default used
        // during position search.
        if (!safeEntityBox(level, kenny.getBoundingBox())) {
            lastSpawnFailure = "entity bounding box intersects blocks";
            spawnBlockedReason = lastSpawnFailure;
            kenny.discard();
            return null;
        }
        if (!level.addFreshEntity(kenny)) {
            lastSpawnFailure = "level rejected entity spawn";
            spawnBlockedReason = lastSpawnFailure;
            return null;
        }
        // The UUID goes to the track of the group the entity landed in.
        if (level.dimension().equals(Level.END)) {
            activeEndKennyUuid = kenny.getUUID();
        } else {
            activeKennyUuid = kenny.getUUID();
        }
        spawnedOnce = true;
        lastSpawnReason = reason;
        if (!level.dimension().equals(Level.END)) {
            KennyDayManager.sendHuntStartTextIfNeeded(player);
        }
        lastSpawnFailure = "none";
        spawnBlockedReason = "kenny active";
        // The normal countdowns and retry cooldown are zeroed even for an End spawn. Only the
        // End-specific fields depend on the dimension.
        initialSpawnCountdownTicks = 0;
        respawnCountdownTicks = 0;
        // The spawned group's track switches to MANUAL, so neither first-spawn nor respawn
        // countdown applies until a schedule call changes the mode.
        if (level.dimension().equals(Level.END)) {
            endInitialSpawnCountdownTicks = 0;
            endRespawnCountdownTicks = 0;
            endSpawnMode = SpawnMode.MANUAL;
        } else {
            spawnMode = SpawnMode.MANUAL;
        }
        retryCooldownTicks = 0;
        // Saved before the effects so the new UUID is stored even if the effects code throws.
        syncState();
        playSpawnFx(level, kenny);
        return kenny;
    }

    /**
     * Tries random points on a ring around the player and returns the first that passes
     * safeSpawnAt, or null after all attempts.
     */
    private static BlockPos findSafeSpawn(ServerLevel level, ServerPlayer player) {
        KennyConfig cfg = KennyConfig.get();
        // 96 attempts in the End and 48 elsewhere.
        int attempts = level.dimension().equals(Level.END) ? 96 : 48;
        for (int i = 0; i < attempts; i++) {
            // Uniform distance between the configured limits. For example, a minimum of 24, a
            // maximum of 48 and a roll of 0.5 give 36 blocks, and an angle of 0 puts the point 36
            // blocks east.
            double dist = cfg.spawnMinDistanceFromPlayer + level.getRandom().nextDouble() * (cfg.spawnMaxDistanceFromPlayer - cfg.spawnMinDistanceFromPlayer);
            double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
            int x = player.getBlockX() + (int) Math.round(Math.cos(angle) * dist);
            int z = player.getBlockZ() + (int) Math.round(Math.sin(angle) * dist);
            BlockPos pos;
            // In the Nether the heightmap top lies above the roof, so a vertical scan near the
            // player's height is used there instead.
            if (level.dimension().equals(Level.NETHER)) {
                pos = findNetherColumnSpawn(level, player, x, z);
            } else {
                // The heightmap gives the first y above the highest motion-blocking, non-leaf
                // block, which means the point stands on the surface.
                pos = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            }
            if (pos != null && safeSpawnAt(level, pos)) {
                return pos;
            }
        }
        return null;
    }

    /**
     * Scans one column from 16 above the player down to 24 below and returns the highest safe
     * spot, or null. Example: a player at y 64 scans y 80 down to 40, clamped to stay inside the
     * margins that levelBounds requires.
     */
    private static BlockPos findNetherColumnSpawn(ServerLevel level, ServerPlayer player, int x, int z) {
        // maxY - 4 and minY + 3 are the outermost values levelBounds still accepts.
        int top = Math.min(level.getMaxY() - 4, player.getBlockY() + 16);
        int bottom = Math.max(level.getMinY() + 3, player.getBlockY() - 24);
        for (int y = top; y >= bottom; y--) {
            BlockPos candidate = new BlockPos(x, y, z);
            if (safeSpawnAt(level, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Tries the random ring search first, then a set sweep of radii 8 to 24. Each radius gets 16
     * evenly spaced directions with up to 0.2 radians of jitter, and each point tests heights from
     * 2 below to 4 above the surface, for up to 896 candidates.
     */
    private static BlockPos findSafeWatchSpawn(ServerLevel level, ServerPlayer player) {
        BlockPos pos = findSafeSpawn(level, player);
        if (pos != null) return pos;
        BlockPos origin = player.blockPosition();
        // The radii grow outward, so the closest passing point is preferred.
        for (int radius : new int[] {8, 10, 12, 14, 16, 18, 20, 24}) {
            for (int step = 0; step < 16; step++) {
                double angle = (Math.PI * 2.0 * step / 16.0) + level.getRandom().nextDouble() * 0.2;
                int x = origin.getX() + (int) Math.round(Math.cos(angle) * radius);
                int z = origin.getZ() + (int) Math.round(Math.sin(angle) * radius);
                int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                // The offsets allow for ledges and dips where the exact heightmap cell fails.
                for (int dy = -2; dy <= 4; dy++) {
                    BlockPos candidate = new BlockPos(x, surfaceY + dy, z);
                    if (safeSpawnAt(level, candidate)) return candidate;
                }
            }
        }
        return null;
    }

    /**
     * A position is usable when it lies inside the level margins, is loaded and inside the world
     * border, stands on a solid-rendered block without fluid, has three clear blocks with no fluid
     * or collision from the position upward, and clears the default Kenny box.
     */
    private static boolean safeSpawnAt(ServerLevel level, BlockPos pos) {
        if (!levelBounds(level, pos) || !level.isLoaded(pos) || !level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        BlockState floor = level.getBlockState(pos.below());
        // Together with the next check, the floor must be a full solid-rendered block with no
        // fluid, so air, slabs and liquids are all rejected.
        if (level.getFluidState(pos.below()).isEmpty() && !floor.isAir() && !floor.isSolidRender()) {
            return false;
        }
        if (!floor.isSolidRender() || !floor.getFluidState().isEmpty()) return false;
        // Checks the feet block and the two above it.
        for (int y = 0; y < 3; y++) {
            BlockPos check = pos.above(y);
            if (!level.isLoaded(check) || !level.getWorldBorder().isWithinBounds(check)) return false;
            if (!level.getFluidState(check).isEmpty()) return false;
            BlockState state = level.getBlockState(check);
            if (!state.getCollisionShape(level, check).isEmpty()) return false;
        }
        // Uses the entity type's default size, centred on the block as the spawn code will place
        // it.
        EntityDimensions dimensions = KennyEntities.KENNY.getDimensions();
        AABB box = dimensions.makeBoundingBox(new Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5));
        return safeEntityBox(level, box);
    }

    /**
     * True only if every block cell the box touches is inside the margins, loaded, free of fluid
     * and without collision shape. Flooring both ends makes the range inclusive. For example, a
     * box from x 9.7 to 10.3 checks cells 9 and 10, and y 64.0 to 66.9 checks 64 through 66.
     */
    private static boolean safeEntityBox(ServerLevel level, AABB box) {
        if (!level.getWorldBorder().isWithinBounds(box)) return false;
        // A maximum lying exactly on a block edge also pulls in the next cell, which makes the
        // test stricter rather than looser.
        int minX = (int) Math.floor(box.minX);
        int maxX = (int) Math.floor(box.maxX);
        int minY = (int) Math.floor(box.minY);
        int maxY = (int) Math.floor(box.maxY);
        int minZ = (int) Math.floor(box.minZ);
        int maxZ = (int) Math.floor(box.maxZ);
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    BlockPos check = new BlockPos(x, y, z);
                    if (!levelBounds(level, check) || !level.isLoaded(check)) return false;
                    if (!level.getFluidState(check).isEmpty()) return false;
                    BlockState state = level.getBlockState(check);
                    if (!state.getCollisionShape(level, check).isEmpty()) return false;
                }
            }
        }
        return true;
    }

    /**
     * Requires y strictly above minY + 2 and strictly below maxY - 3. For example, with a minY of
     * -64 the lowest allowed y is -61.
     */
    private static boolean levelBounds(ServerLevel level, BlockPos pos) {
        return pos.getY() > level.getMinY() + 2 && pos.getY() < level.getMaxY() - 3;
    }

    /**
     * Spawn presentation, each part switched by its own config flag: one sound at once and four
     * more queued for the next four ticks, a particle burst with seven visual-only lightning
     * bolts, and blindness for nearby targetable players.
     */
    public static void playSpawnFx(ServerLevel level, Entity entity) {
        BlockPos pos = entity.blockPosition();
        if (KennyConfig.get().enableSpawnSounds) {
            KennySounds.play(level, pos, KennySounds.SPAWN_ANOMALY, SoundSource.HOSTILE, 2.0F, 0.9F);
            // The delays of 1 to 4 ticks stagger the sounds so they play in sequence instead of
            // together.
            queueSpawnSound(level, pos, KennySounds.KENNY_SPAWN, 2.0F, 1.0F, 1);
            queueSpawnSound(level, pos, KennySounds.STATIC_SHORT, 1.5F, 1.0F, 2);
            queueSpawnSound(level, pos, KennySounds.WHISPER_INTRO, 1.3F, 0.95F, 3);
            queueSpawnSound(level, pos, KennySounds.WHISPER_END_ENTER, 0.9F, 1.0F, 4);
        }
        if (KennyConfig.get().enableSpawnParticles) {
            KennyParticles.spawnBurst(level, entity.getX(), entity.getY(), entity.getZ());
            // The bolts land 4 to 9 blocks from the entity in random directions. Visual-only bolts
            // show the strike without its damage or fire.
            for (int i = 0; i < 7; i++) {
                double angle = level.getRandom().nextDouble() * Math.PI * 2.0;
                double radius = 4.0 + level.getRandom().nextDouble() * 5.0;
                LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
                if (bolt != null) {
                    bolt.setVisualOnly(true);
                    bolt.setPos(entity.getX() + Math.cos(angle) * radius, entity.getY(), entity.getZ() + Math.sin(angle) * radius);
                    level.addFreshEntity(bolt);
                }
            }
        }
        if (KennyConfig.get().enableSpawnBlindness) {
            // 1024 is 32 squared, so players within 32 blocks are blinded. The effect is
            // non-ambient with hidden particles, and its duration is the configured seconds times
            // 20.
            for (ServerPlayer nearby : level.getPlayers(KennyTargeting::validPlayer)) {
                if (nearby.distanceToSqr(entity) <= 1024.0) {
                    nearby.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, KennyConfig.get().spawnBlindnessSeconds * 20, 0, false, false));
                }
            }
        }
    }

    /**
     * Queues a sound to play delayTicks after now. Sounds that KennySounds reports as disabled are
     * dropped at once.
     */
    private static void queueSpawnSound(ServerLevel level, BlockPos pos, SoundEvent sound, float volume, float pitch, int delayTicks) {
        if (!KennySounds.enabled(sound)) {
            return;
        }
        // An immutable copy of the position is stored so later changes to the caller's position
        // object cannot shift the queued sound.
        PENDING_SPAWN_SOUNDS.add(new PendingSpawnSound(level, pos.immutable(), sound, volume, pitch, level.getServer().getTickCount() + delayTicks));
    }

    /**
     * Plays each queued sound whose tick has arrived and removes it. Entries from another server
     * instance are removed without playing. Sounds that are not yet due stay queued.
     */
    private static void playPendingSpawnSounds(MinecraftServer server) {
        int tick = server.getTickCount();
        Iterator<PendingSpawnSound> sounds = PENDING_SPAWN_SOUNDS.iterator();
        while (sounds.hasNext()) {
            PendingSpawnSound pending = sounds.next();
            // Entries whose level belongs to another server instance are dropped without playing.
            if (pending.level().getServer() != server) {
                sounds.remove();
                continue;
            }
            // A due tick that has already passed still plays, so a late drain does not lose
            // sounds.
            if (tick >= pending.playAtTick()) {
                KennySounds.play(pending.level(), pending.pos(), pending.sound(), SoundSource.HOSTILE, pending.volume(), pending.pitch());
                sounds.remove();
            }
        }
    }

    /**
     * Schedules a normal-track respawn after the configured delay when no server is available. The
     * countdown alone drives tick, and nextSpawnTick holds the MAX_VALUE marker that
     * repairActiveState later converts.
     */
    public static void scheduleRespawn(String reason) {
        if (permanentlyDefeated) {
            return;
        }
        lastSpawnReason = reason;
        activeKennyUuid = null;
        initialSpawnCountdownTicks = 0;
        respawnCountdownTicks = KennyConfig.get().respawnAfterDeathSeconds * 20;
        retryCooldownTicks = 0;
        spawnMode = SpawnMode.RESPAWN;
        // This value is a marker, not a real tick.
        nextSpawnTick = Long.MAX_VALUE;
        spawnBlockedReason = "respawn scheduled";
        syncState();
    }

    /**
     * Schedules a normal-track respawn using the configured death delay.
     */
    public static void scheduleRespawn(MinecraftServer server, String reason) {
        scheduleRespawn(server, reason, false);
    }

    /**
     * Sends End levels to the End track. Every other level reaches the private overload with the
     * End flag false, so it gets the configured delay.
     */
    public static void scheduleRespawn(ServerLevel level, String reason) {
        if (level.dimension().equals(Level.END)) {
            scheduleEndRespawn(reason);
            return;
        }
        scheduleRespawn(level.getServer(), reason, level.dimension().equals(Level.END));
    }

    /**
     * Like scheduleRespawn, but with an explicit delay for the normal track. End levels ignore the
     * delay and use the fixed 120-tick End respawn.
     */
    public static void scheduleRespawnAfter(ServerLevel level, String reason, int delaySeconds) {
        if (level.dimension().equals(Level.END)) {
            scheduleEndRespawn(reason);
            return;
        }
        if (permanentlyDefeated) return;
        lastSpawnReason = reason;
        activeKennyUuid = null;
        initialSpawnCountdownTicks = 0;
        // A negative delay becomes 0, which means the spawn happens on the next eligible tick. For
        // example, 5 seconds becomes 100 ticks.
        respawnCountdownTicks = Math.max(0, delaySeconds) * 20;
        retryCooldownTicks = 0;
        spawnMode = SpawnMode.RESPAWN;
        nextSpawnTick = level.getServer().getTickCount() + respawnCountdownTicks;
        spawnBlockedReason = "respawn scheduled";
        syncState();
    }

    /**
     * Clears the tracked End UUID and starts the End respawn countdown. Does nothing after a
     * defeat.
     */
    private static void scheduleEndRespawn(String reason) {
        if (permanentlyDefeated) {
            return;
        }
        lastSpawnReason = reason;
        activeEndKennyUuid = null;
        endInitialSpawnCountdownTicks = 0;
        // 120 ticks is 6 seconds. nextSpawnTick stays as it is because that value covers only the
        // normal track.
        endRespawnCountdownTicks = END_RESPAWN_TICKS;
        endRetryCooldownTicks = 0;
        endSpawnMode = SpawnMode.RESPAWN;
        spawnBlockedReason = "end respawn scheduled";
        syncState();
    }

    /**
     * Shared body of the server-based respawn schedules. Clears the tracked normal UUID and
     * switches to RESPAWN mode.
     */
    private static void scheduleRespawn(MinecraftServer server, String reason, boolean fastEndRespawn) {
        if (permanentlyDefeated) {
            return;
        }
        lastSpawnReason = reason;
        activeKennyUuid = null;
        initialSpawnCountdownTicks = 0;
        // The fast path uses the fixed 120 ticks. Otherwise the configured seconds are used, for
        // example 60 seconds becomes 1200 ticks.
        respawnCountdownTicks = fastEndRespawn ? END_RESPAWN_TICKS : KennyConfig.get().respawnAfterDeathSeconds * 20;
        retryCooldownTicks = 0;
        spawnMode = SpawnMode.RESPAWN;
        nextSpawnTick = server.getTickCount() + respawnCountdownTicks;
        spawnBlockedReason = "respawn scheduled";
        syncState();
    }

    /**
     * After Kenny kills a player it either vanishes and schedules a respawn, or turns to the
     * nearest other valid player in the same dimension.
     */
    public static void onKennyKilledPlayer(KennyEntity kenny, ServerPlayer killed) {
        // Only server-side entities are handled.
        if (!(kenny.level() instanceof ServerLevel level)) {
            return;
        }
        COMBAT_TAGS.remove(killed.getUUID());
        // With vanishAfterCombatDeath set, Kenny always vanishes, whoever else is nearby.
        if (KennyConfig.get().vanishAfterCombatDeath) {
            kenny.vanishAfterPlayerKill();
            scheduleRespawn(level, "PLAYER_COMBAT_DEATH_RESPAWN");
            return;
        }
        // Candidates are targetable players in Kenny's dimension, not counting the one who just
        // died.
        List<ServerPlayer> remaining = level.getServer().getPlayerList().getPlayers().stream()
                .filter(KennyTargeting::validPlayer)
                .filter(p -> p.level().dimension().equals(level.dimension()))
                .filter(p -> !p.getUUID().equals(killed.getUUID()))
                .toList();
        if (remaining.isEmpty()) {
            kenny.vanishAfterPlayerKill();
            scheduleRespawn(level, "PLAYER_KILL_VANISH_RESPAWN");
        } else {
            // The nearest player is chosen by squared distance, which orders the same as true
            // distance without a square root.
            ServerPlayer nearest = remaining.stream()
                    .min((a, b) -> Double.compare(a.distanceToSqr(kenny), b.distanceToSqr(kenny)))
                    .orElse(null);
            kenny.setTarget(nearest);
        }
    }

    /**
     * Tags the player as fighting this Kenny until combatTagSeconds from now. For example, 10
     * seconds from tick 1000 expires at 1200.
     */
    public static void markKennyCombat(ServerPlayer player, KennyEntity kenny) {
        COMBAT_TAGS.put(player.getUUID(), new CombatTag(kenny.getUUID(), player.level().getServer().getTickCount() + KennyConfig.get().combatTagSeconds * 20));
    }

    /**
     * Treats a death as a Kenny kill only when the player carries an unexpired combat tag and that
     * Kenny is still alive.
     */
    public static void onPlayerDeath(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        CombatTag tag = COMBAT_TAGS.remove(player.getUUID());
        // The tag is removed in every case. With an expiry of 1200, a death at tick 1200 still
        // counts and one at 1201 does not.
        if (tag == null || server.getTickCount() > tag.expiresAtTick()) {
            return;
        }
        KennyEntity kenny = findKenny(server, tag.kennyId());
        if (kenny != null) {
            onKennyKilledPlayer(kenny, player);
        }
    }

    /**
     * Clears one player's combat tag, queued sounds and client hostile sounds. With
     * cleanupUnusedEnd set, also resets the End track once no End player remains.
     */
    public static void resetPlayerState(ServerPlayer player, boolean cleanupUnusedEnd) {
        COMBAT_TAGS.remove(player.getUUID());
        // Removes every queued sound in the player's level, including those started for other
        // players there.
        PENDING_SPAWN_SOUNDS.removeIf(sound -> sound.level() == player.level());
        // A stop-sound packet with a null sound id silences the whole hostile source on that
        // client.
        stopHorrorSounds(player);
        MinecraftServer server = player.level().getServer();
        // End cleanup runs only when no eligible player is left in the End.
        if (cleanupUnusedEnd && !KennyEncounterDirector.hasEndPlayer(server)) {
            clearUnusedEndState(server);
        }
    }

    /**
     * Discards every End Kenny, including dying ones, drops End sounds and returns the End track
     * to its first-spawn state.
     */
    private static void clearUnusedEndState(MinecraftServer server) {
        for (KennyEntity kenny : allKennyIncludingInactive(server)) {
            if (kenny.level().dimension().equals(Level.END)) {
                kenny.discard();
            }
        }
        PENDING_SPAWN_SOUNDS.removeIf(sound -> sound.level().dimension().equals(Level.END));
        activeEndKennyUuid = null;
        endInitialSpawnCountdownTicks = END_INITIAL_SPAWN_TICKS;
        endRespawnCountdownTicks = 0;
        endRetryCooldownTicks = 0;
        endSpawnMode = SpawnMode.INITIAL;
        syncState();
    }

    /**
     * Releases the tracking slot only if the vanished watcher is the one being tracked.
     */
    public static void onWatchVanished(KennyEntity kenny) {
        if (kenny.getUUID().equals(activeKennyUuid)) {
            activeKennyUuid = null;
            // During a hunt the hunter follows after at least 60 ticks (3 s). deferHunterSpawn
            // saves the state itself, so no second save is needed.
            if (KennyDayManager.phase() == KennyDayManager.Phase.HUNT) {
                deferHunterSpawn(kenny.level().getServer(), 60, "watch to hunt handoff");
                return;
            }
            syncState();
        }
    }

    /**
     * Pushes the next normal spawn back by at least the given ticks and puts the track in INITIAL
     * mode. Does nothing after a defeat or while a Kenny is tracked.
     */
    public static void deferHunterSpawn(MinecraftServer server, int ticks, String reason) {
        if (permanentlyDefeated || activeKennyUuid != null) {
            return;
        }
        // Keeps the longer of the current and requested waits, with a minimum of 1 tick. For
        // example, a current 0 and a request of 60 give 60, while a current 200 stays 200.
        initialSpawnCountdownTicks = Math.max(initialSpawnCountdownTicks, Math.max(1, ticks));
        respawnCountdownTicks = 0;
        retryCooldownTicks = 0;
        spawnMode = SpawnMode.INITIAL;
        nextSpawnTick = server.getTickCount() + initialSpawnCountdownTicks;
        spawnBlockedReason = reason;
        syncState();
    }

    /**
     * Zeroes every normal countdown, so once the sky-gift grace period ends, the tick loop spawns
     * at its first chance.
     */
    public static void prepareHunterAfterGift(MinecraftServer server) {
        if (permanentlyDefeated) return;
        // The reason set here is passed to the following spawnNear as its reason.
        initialSpawnCountdownTicks = 0;
        respawnCountdownTicks = 0;
        retryCooldownTicks = 0;
        spawnMode = SpawnMode.INITIAL;
        nextSpawnTick = server.getTickCount();
        lastSpawnReason = "SUPPLY_GRACE_COMPLETE";
        spawnBlockedReason = "waiting for supply grace";
        syncState();
    }

    /**
     * When the global cap is one, moves the single entity to where the players are. A Kenny left
     * behind by players is vanished, and the other track's countdown is shortened so a new one
     * appears near them.
     */
    private static void tickDimensionHandoff(MinecraftServer server) {
        // With a cap above one, both tracks can hold entities at once and no move is needed.
        if (KennyConfig.get().maxKennyGlobal != 1) {
            return;
        }
        // Case one: someone is in the End while a normal Kenny exists. The normal one vanishes and
        // the End first spawn is brought forward.
        if (KennyEncounterDirector.hasEndPlayer(server) && activeKennyUuid != null) {
            KennyEntity normal = findKenny(server, activeKennyUuid);
            if (normal == null) {
                activeKennyUuid = null;
                syncState();
                return;
            }
            List<ServerPlayer> transitioning = server.getPlayerList().getPlayers().stream()
                    .filter(KennyTargeting::validPlayer)
                    .filter(player -> player.level().dimension().equals(Level.END))
                    .toList();
            resetTransitionEffects(server, transitioning);
            normal.vanishForDimensionHandoff();
            activeKennyUuid = null;
            endSpawnMode = SpawnMode.INITIAL;
            // Clamps to between 1 and 20 ticks. For example, 100 becomes 20 and 0 becomes 1.
            endInitialSpawnCountdownTicks = Math.min(Math.max(1, endInitialSpawnCountdownTicks), 20);
            syncState();
        } else if (!KennyEncounterDirector.hasEndPlayer(server) && KennyEncounterDirector.hasOverworldPlayer(server) && activeEndKennyUuid != null) {
            KennyEntity end = findKenny(server, activeEndKennyUuid);
            if (end == null) {
                activeEndKennyUuid = null;
                syncState();
                return;
            }
            List<ServerPlayer> transitioning = server.getPlayerList().getPlayers().stream()
                    .filter(KennyTargeting::validPlayer)
                    .filter(player -> !player.level().dimension().equals(Level.END))
                    .toList();
            resetTransitionEffects(server, transitioning);
            end.vanishForDimensionHandoff();
            activeEndKennyUuid = null;
            spawnMode = SpawnMode.INITIAL;
            initialSpawnCountdownTicks = Math.min(Math.max(1, initialSpawnCountdownTicks), 20);
            syncState();
        } else if (!KennyEncounterDirector.hasEndPlayer(server) && activeKennyUuid != null) {
            KennyEntity normal = findKenny(server, activeKennyUuid);
            if (normal == null) {
                activeKennyUuid = null;
                syncState();
                return;
            }
            boolean playerInCurrentDimension = server.getPlayerList().getPlayers().stream()
                    .anyMatch(player -> KennyTargeting.validPlayer(player) && player.level().dimension().equals(normal.level().dimension()));
            boolean playerInOtherNormalDimension = server.getPlayerList().getPlayers().stream()
                    .anyMatch(player -> KennyTargeting.validPlayer(player)
                            && !player.level().dimension().equals(Level.END)
                            && !player.level().dimension().equals(normal.level().dimension()));
            // Only when its own dimension is empty, so a Kenny shared between groups of players
            // stays put.
            if (!playerInCurrentDimension && playerInOtherNormalDimension) {
                List<ServerPlayer> transitioning = server.getPlayerList().getPlayers().stream()
                        .filter(KennyTargeting::validPlayer)
                        .filter(player -> !player.level().dimension().equals(normal.level().dimension()))
                        .toList();
                resetTransitionEffects(server, transitioning);
                normal.vanishForDimensionHandoff();
                activeKennyUuid = null;
                spawnMode = SpawnMode.INITIAL;
                // The countdown is set to exactly 20 ticks rather than clamped.
                initialSpawnCountdownTicks = 20;
                syncState();
            }
        }
    }

    /**
     * Clears every queued spawn sound, not only those of the players passed in.
     */
    private static void resetTransitionEffects(MinecraftServer server, List<ServerPlayer> players) {
        PENDING_SPAWN_SOUNDS.clear();
        players.forEach(KennyPlayerState::clearForHandoff);
    }

    /**
     * Sends the client a packet that stops all its hostile-source sounds.
     */
    private static void stopHorrorSounds(ServerPlayer player) {
        player.connection.send(new ClientboundStopSoundPacket(null, SoundSource.HOSTILE));
    }

    /**
     * Discards every Kenny entity, counting dying ones, and returns how many were removed. With
     * schedule set, both tracks restart at their first-spawn delays.
     */
    public static int removeExisting(MinecraftServer server, boolean schedule) {
        int removed = 0;
        for (KennyEntity kenny : allKennyIncludingInactive(server)) {
            kenny.discard();
            removed++;
        }
        activeKennyUuid = null;
        activeEndKennyUuid = null;
        // Without schedule the countdowns keep their values and only the tracked UUIDs are
        // cleared.
        if (schedule) {
            initialSpawnCountdownTicks = KennyConfig.get().initialSpawnDelaySeconds * 20;
            respawnCountdownTicks = 0;
            retryCooldownTicks = 0;
            spawnMode = SpawnMode.INITIAL;
            endInitialSpawnCountdownTicks = END_INITIAL_SPAWN_TICKS;
            endRespawnCountdownTicks = 0;
            endRetryCooldownTicks = 0;
            endSpawnMode = SpawnMode.INITIAL;
            nextSpawnTick = server.getTickCount() + initialSpawnCountdownTicks;
            spawnBlockedReason = "scheduled after remove";
        } else {
            spawnBlockedReason = "removed manually";
        }
        syncState();
        return removed;
    }

    /**
     * Lists every living Kenny across all loaded levels, in level iteration order.
     */
    public static List<KennyEntity> allKenny(MinecraftServer server) {
        List<KennyEntity> result = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof KennyEntity kenny && kenny.isAlive()) {
                    result.add(kenny);
                }
            }
        }
        return result;
    }

    /**
     * Same as allKenny but keeps entities that are no longer alive, so removal and defeat code
     * also catches ones mid-death.
     */
    private static List<KennyEntity> allKennyIncludingInactive(MinecraftServer server) {
        List<KennyEntity> result = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (Entity entity : level.getAllEntities()) {
                if (entity instanceof KennyEntity kenny) {
                    result.add(kenny);
                }
            }
        }
        return result;
    }

    /**
     * Counts living Kenny entities in every dimension. This is what the global cap is compared
     * against.
     */
    public static int countKenny(MinecraftServer server) {
        return allKenny(server).size();
    }

    /**
     * Counts living Kenny entities in this level's group, where the End is one group and all other
     * dimensions form the other. For example, a Kenny in the Nether counts for an overworld level.
     */
    private static int countKennyInDimension(ServerLevel level) {
        boolean end = level.dimension().equals(Level.END);
        int count = 0;
        for (KennyEntity kenny : allKenny(level.getServer())) {
            // Compares End membership instead of exact dimension, which is what joins the
            // overworld and the Nether.
            if (kenny.level().dimension().equals(Level.END) == end) {
                count++;
            }
        }
        return count;
    }

    public static long nextSpawnTick() {
        return nextSpawnTick;
    }

    public static String lastSpawnReason() {
        return lastSpawnReason;
    }

    public static String lastSpawnFailure() {
        return lastSpawnFailure;
    }

    public static String spawnBlockedReason() {
        return spawnBlockedReason;
    }

    /**
     * Reports whichever countdown activeCountdownTicks treats as current.
     */
    public static int spawnCountdownTicks() {
        return activeCountdownTicks();
    }

    public static int initialSpawnCountdownTicks() {
        return initialSpawnCountdownTicks;
    }

    public static int respawnCountdownTicks() {
        return respawnCountdownTicks;
    }

    /**
     * Lower-case mode name, which is also the form saved and read back by parseSpawnMode.
     */
    public static String spawnMode() {
        return spawnMode.name().toLowerCase();
    }

    public static int retryCooldownTicks() {
        return retryCooldownTicks;
    }

    public static int validPlayerCount(MinecraftServer server) {
        return (int) server.getPlayerList().getPlayers().stream().filter(KennyTargeting::validPlayer).count();
    }

    public static UUID activeKennyUuid() {
        return activeKennyUuid;
    }

    public static boolean permanentlyDefeated() {
        return permanentlyDefeated;
    }

    /**
     * Reconciles the tracked UUIDs with the live world each tick. A UUID whose entity cannot be
     * found survives 1199 consecutive misses and is dropped on the 1200th (60 s). When neither
     * track holds anything, a scan at most every 100 ticks adopts the first live Kenny per group
     * and discards any extras.
     */
    private static void repairActiveState(MinecraftServer server) {
        KennyEntity knownNormal = findKenny(server, activeKennyUuid);
        KennyEntity knownEnd = findKenny(server, activeEndKennyUuid);
        // A found entity or an empty slot resets the counter, and each miss adds one.
        missingNormalTicks = knownNormal == null && activeKennyUuid != null ? missingNormalTicks + 1 : 0;
        missingEndTicks = knownEnd == null && activeEndKennyUuid != null ? missingEndTicks + 1 : 0;
        // A found entity keeps its own UUID, a missing one is kept while under 1200 misses, and
        // otherwise the slot becomes null.
        UUID normalUuid = knownNormal != null ? knownNormal.getUUID() : activeKennyUuid != null && missingNormalTicks < 20 * 60 ? activeKennyUuid : null;
        UUID endUuid = knownEnd != null ? knownEnd.getUUID() : activeEndKennyUuid != null && missingEndTicks < 20 * 60 ? activeEndKennyUuid : null;
        boolean changed = !Objects.equals(activeKennyUuid, normalUuid) || !Objects.equals(activeEndKennyUuid, endUuid);
        activeKennyUuid = normalUuid;
        activeEndKennyUuid = endUuid;
        if (changed) {
            syncState();
        }
        // The recovery scan runs only when both tracks are empty.
        if (normalUuid == null && endUuid == null) {
            // The long cast keeps the subtraction from overflowing against the starting
            // Integer.MIN_VALUE.
            if ((long) server.getTickCount() - lastRecoveryScanTick < 100) {
                return;
            }
            lastRecoveryScanTick = server.getTickCount();
            // Only living entities are adopted here. Later duplicates in each group are discarded
            // so one per group remains.
            List<KennyEntity> all = allKenny(server);
            KennyEntity normal = null;
            KennyEntity end = null;
            // The first entity found per group wins, in allKenny's iteration order.
            for (KennyEntity kenny : all) {
                if (kenny.level().dimension().equals(Level.END)) {
                    if (end == null) {
                        end = kenny;
                    } else {
                        kenny.discard();
                    }
                } else if (normal == null) {
                    normal = kenny;
                } else {
                    kenny.discard();
                }
            }
            activeKennyUuid = normal == null ? null : normal.getUUID();
            activeEndKennyUuid = end == null ? null : end.getUUID();
            missingNormalTicks = 0;
            missingEndTicks = 0;
            // If the marker from the serverless scheduleRespawn is still pending and no normal
            // Kenny was found, it is turned into a real RESPAWN countdown of at least the
            // configured delay.
            if (activeKennyUuid == null && nextSpawnTick == Long.MAX_VALUE) {
                respawnCountdownTicks = Math.max(respawnCountdownTicks, KennyConfig.get().respawnAfterDeathSeconds * 20);
                spawnMode = SpawnMode.RESPAWN;
                nextSpawnTick = server.getTickCount() + respawnCountdownTicks;
            }
            syncState();
        }
    }

    /**
     * Looks the UUID up in every dimension through the overworld. Returns it only if it is a
     * living Kenny, and returns null for a null UUID.
     */
    private static KennyEntity findKenny(MinecraftServer server, UUID uuid) {
        if (uuid == null) {
            return null;
        }
        // Looks in every dimension, so the search does not depend on where the entity has moved.
        Entity entity = server.overworld().getEntityInAnyDimension(uuid);
        return entity instanceof KennyEntity kenny && kenny.isAlive() ? kenny : null;
    }

    /**
     * Copies every saved field into the persistent state and marks it dirty for the next world
     * save. Marking it initialized tells loadDefeatLock to restore from it instead of resetting.
     */
    private static void syncState() {
        // lastSpawnFailure, spawnBlockedReason, endRetryCooldownTicks, endDragonSeen and
        // victoryRearmTick are not copied, so they last only for the running session.
        state.initialized = true;
        state.kennySpawnedOnce = spawnedOnce;
        state.nextSpawnTick = nextSpawnTick;
        state.initialSpawnCountdownTicks = initialSpawnCountdownTicks;
        state.respawnCountdownTicks = respawnCountdownTicks;
        state.retryCooldownTicks = retryCooldownTicks;
        state.spawnMode = spawnMode();
        state.permanentlyDefeated = permanentlyDefeated;
        state.lastSpawnReason = lastSpawnReason;
        state.activeKennyUuid = activeKennyUuid;
        state.activeEndKennyUuid = activeEndKennyUuid;
        state.endInitialSpawnCountdownTicks = endInitialSpawnCountdownTicks;
        state.endRespawnCountdownTicks = endRespawnCountdownTicks;
        state.endSpawnMode = endSpawnMode.name().toLowerCase();
        state.victoryArmed = victoryArmed;
        state.setDirty();
    }

    /**
     * The kill counts only after a living dragon has been seen in this session, followed by a
     * dying or dead one. A dragon fight that reports a previous kill also triggers the defeat,
     * unless a living dragon is seen. Both paths wait until victory is armed.
     */
    private static void tickEndDragonVictory(MinecraftServer server) {
        // Once defeated, the End is not scanned again.
        if (permanentlyDefeated) {
            return;
        }
        ServerLevel end = server.getLevel(Level.END);
        if (end == null) {
            return;
        }
        // A disarmed check waits out the rearm window, set to 200 ticks by restartForWorld.
        if (!victoryArmed && server.getTickCount() < victoryRearmTick) {
            return;
        }

        boolean dragonDeathConfirmed = false;
        boolean dragonAlive = false;
        Vec3 dragonPos = null;
        // One pass records whether any dragon is dying or dead, where it is, and whether any
        // dragon is alive.
        for (Entity entity : end.getAllEntities()) {
            if (entity instanceof EnderDragon dragon) {
                // dragonDeathTime rises during the death animation, so a dragon still playing it
                // already counts as a kill.
                if (dragon.dragonDeathTime > 0 || !dragon.isAlive()) {
                    dragonDeathConfirmed = true;
                    dragonPos = dragon.position();
                } else {
                    endDragonSeen = true;
                    dragonAlive = true;
                    // Seeing a living dragon re-arms detection, including after an admin restart.
                    victoryArmed = true;
                }
            }
        }
        // Still disarmed after the rearm window means no living dragon has appeared, so nothing
        // counts yet.
        if (!victoryArmed) {
            return;
        }
        // dragonPos is the last dying or dead dragon found, and it is null if the previous-kill
        // path fires with none present.
        if (endDragonSeen && dragonDeathConfirmed) {
            defeatForever(server, dragonPos);
        } else if (!dragonAlive && end.getDragonFight() != null && end.getDragonFight().hasPreviouslyKilledDragon()) {
            defeatForever(server, dragonPos);
        }
    }

    /**
     * Ends Kenny permanently: every Kenny plays its death and is removed, all timers are zeroed,
     * horror effects are cleared, and every player gets the victory text. Fireworks go off around
     * End players and, if a dragon position is known, fireworks and rewards appear there.
     */
    private static void defeatForever(MinecraftServer server, Vec3 dragonPos) {
        KennyActionBar.clear(server);
        // The flag goes into the saved state at once and is marked dirty, before the entity loop
        // below runs.
        permanentlyDefeated = true;
        state.permanentlyDefeated = true;
        state.setDirty();
        endDragonSeen = true;

        // Includes Kenny entities that are already dying, so none survives the defeat.
        for (KennyEntity kenny : allKennyIncludingInactive(server)) {
            if (kenny.level() instanceof ServerLevel) {
                kenny.playKennyDeathAndRemove();
            } else {
                kenny.discard();
            }
        }
        // All timers are zeroed. Every spawn path checks permanentlyDefeated first, so they are
        // not counted down again.
        activeKennyUuid = null;
        activeEndKennyUuid = null;
        initialSpawnCountdownTicks = 0;
        respawnCountdownTicks = 0;
        endInitialSpawnCountdownTicks = 0;
        endRespawnCountdownTicks = 0;
        endRetryCooldownTicks = 0;
        retryCooldownTicks = 0;
        lastSpawnReason = "END_DRAGON_DEFEATED";
        spawnBlockedReason = "kenny permanently defeated";
        lastSpawnFailure = "the end is won";

        // Fireworks go to players who are in the End when the defeat happens.
        clearHorrorEffects(server);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            sendVictoryText(player);
            if (player.level() instanceof ServerLevel level && player.level().dimension().equals(Level.END)) {
                spawnVictoryFireworks(level, player.position());
            }
        }
        // With no known dragon position, no rewards drop and there are no fireworks at the
        // dragon's spot.
        if (dragonPos != null) {
            ServerLevel end = server.getLevel(Level.END);
            if (end != null) {
                spawnVictoryFireworks(end, dragonPos);
                dropVictoryRewards(end, dragonPos);
            }
        }
        syncState();
    }

    /**
     * Removes blindness, darkness and nausea from every online player, whatever caused them.
     */
    private static void clearHorrorEffects(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            player.removeEffect(MobEffects.BLINDNESS);
            player.removeEffect(MobEffects.DARKNESS);
            player.removeEffect(MobEffects.NAUSEA);
        }
    }

    /**
     * Queues the victory title on the action bar at once, with a delay of 0.
     */
    private static void sendVictoryText(ServerPlayer player) {
        KennyActionBar.schedule(player, 0, "victory-title", Component.translatable("message.kenny.victory.title"));
    }

    /**
     * Launches 12 rockets scattered 7 blocks either side of the centre and 2 to 7 blocks above it,
     * each with one random explosion shape and a launch sound.
     */
    private static void spawnVictoryFireworks(ServerLevel level, Vec3 center) {
        for (int i = 0; i < 12; i++) {
            // (random - 0.5) * 14 spreads the rockets evenly from -7 to +7 on the x and z axes.
            double x = center.x + (level.getRandom().nextDouble() - 0.5) * 14.0;
            double y = center.y + 2.0 + level.getRandom().nextDouble() * 5.0;
            double z = center.z + (level.getRandom().nextDouble() - 0.5) * 14.0;
            ItemStack stack = new ItemStack(Items.FIREWORK_ROCKET);
            // Each of the four shapes has the same chance.
            FireworkExplosion.Shape shape = switch (level.getRandom().nextInt(4)) {
                case 0 -> FireworkExplosion.Shape.LARGE_BALL;
                case 1 -> FireworkExplosion.Shape.STAR;
                case 2 -> FireworkExplosion.Shape.CREEPER;
                default -> FireworkExplosion.Shape.BURST;
            };
            // The arguments are the shape, main colours, fade colours, trail and twinkle, with
            // trail and twinkle both switched on.
            FireworkExplosion explosion = new FireworkExplosion(
                    shape,
                    new IntArrayList(new int[]{0x6CE7FF, 0x8A2BE2, 0xFFFFFF, 0xFF88}),
                    new IntArrayList(new int[]{0x2B0057, 0x00FFFF}),
                    true,
                    true
            );
            // A flight duration of 1 makes a short-lived rocket. The rocket is created shot at an
            // angle, with the final true argument.
            stack.set(DataComponents.FIREWORKS, new Fireworks(1, List.of(explosion)));
            level.addFreshEntity(new FireworkRocketEntity(level, stack, x, y, z, true));
            level.playSound(null, x, y, z, SoundEvents.FIREWORK_ROCKET_LAUNCH, SoundSource.NEUTRAL, 1.3F, 0.8F + level.getRandom().nextFloat() * 0.3F);
            // The large blast sound plays for i = 0, 3, 6 and 9, which is four of the twelve
            // rockets.
            if (i % 3 == 0) {
                level.playSound(null, x, y, z, SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.NEUTRAL, 1.6F, 0.85F + level.getRandom().nextFloat() * 0.25F);
            }
        }
    }

    /**
     * Loads saved state once per server instance. A world without initialized data is reset, and a
     * kenny_defeated.lock file in the world folder carries the defeat over. Otherwise every saved
     * field is restored, with negative counters floored at zero.
     */
    private static void loadDefeatLock(MinecraftServer server) {
        // The identity check makes each later call in the same server session free.
        if (loadedStateServer == server) {
            return;
        }
        loadedStateServer = server;
        // The data lives in the overworld's storage and is created empty when absent.
        state = server.overworld().getDataStorage().computeIfAbsent(KennyPersistentState.TYPE);
        // Uninitialized data means a new world or one without saved Kenny state. syncState below
        // marks it initialized.
        if (!state.initialized) {
            resetRuntimeForWorld(server);
            // The lock file is checked only in this uninitialized case. Once state exists, the
            // saved flag decides.
            if (Files.exists(server.getWorldPath(LevelResource.ROOT).resolve("kenny_defeated.lock"))) {
                permanentlyDefeated = true;
                lastSpawnReason = "END_DRAGON_DEFEATED";
                lastSpawnFailure = "the end is won";
                spawnBlockedReason = "kenny permanently defeated";
            }
            syncState();
            return;
        }
        // The restored values fully replace whatever this run held before.
        spawnedOnce = state.kennySpawnedOnce;
        nextSpawnTick = state.nextSpawnTick;
        initialSpawnCountdownTicks = Math.max(0, state.initialSpawnCountdownTicks);
        respawnCountdownTicks = Math.max(0, state.respawnCountdownTicks);
        retryCooldownTicks = Math.max(0, state.retryCooldownTicks);
        spawnMode = parseSpawnMode(state.spawnMode);
        permanentlyDefeated = state.permanentlyDefeated;
        lastSpawnReason = state.lastSpawnReason;
        activeKennyUuid = state.activeKennyUuid;
        activeEndKennyUuid = state.activeEndKennyUuid;
        endInitialSpawnCountdownTicks = Math.max(0, state.endInitialSpawnCountdownTicks);
        endRespawnCountdownTicks = Math.max(0, state.endRespawnCountdownTicks);
        endSpawnMode = parseSpawnMode(state.endSpawnMode);
        victoryArmed = state.victoryArmed;
        lastRecoveryScanTick = Integer.MIN_VALUE;
        // The status strings are not saved, so they are rebuilt from the defeat flag.
        spawnBlockedReason = permanentlyDefeated ? "kenny permanently defeated" : "state restored";
        lastSpawnFailure = permanentlyDefeated ? "the end is won" : "none";
    }

    /**
     * Converts a saved mode name back to the enum, ignoring case. Null or unknown text gives
     * INITIAL, because both the null dereference and valueOf's rejection are RuntimeExceptions.
     */
    private static SpawnMode parseSpawnMode(String value) {
        try {
            return SpawnMode.valueOf(value.toUpperCase());
        } catch (RuntimeException ignored) {
            return SpawnMode.INITIAL;
        }
    }

    /**
     * Puts every in-memory field into the state of a fresh world and resets the anomalies. It does
     * not save anything itself, so callers must call syncState afterwards.
     */
    private static void resetRuntimeForWorld(MinecraftServer server) {
        KennyConfig cfg = KennyConfig.get();
        permanentlyDefeated = false;
        victoryArmed = true;
        victoryRearmTick = 0;
        endDragonSeen = false;
        spawnedOnce = false;
        activeKennyUuid = null;
        activeEndKennyUuid = null;
        initialSpawnCountdownTicks = cfg.initialSpawnDelaySeconds * 20;
        respawnCountdownTicks = 0;
        retryCooldownTicks = 0;
        spawnMode = SpawnMode.INITIAL;
        endInitialSpawnCountdownTicks = END_INITIAL_SPAWN_TICKS;
        endRespawnCountdownTicks = 0;
        endRetryCooldownTicks = 0;
        endSpawnMode = SpawnMode.INITIAL;
        nextSpawnTick = server.getTickCount() + initialSpawnCountdownTicks;
        lastSpawnReason = "INITIAL";
        lastSpawnFailure = "none";
        spawnBlockedReason = "initial spawn countdown";
        // Part of the reset for a fresh world, so anomaly state starts over together with the
        // spawn timers.
        KennyAnomalies.reset();
    }

    /**
     * Drops the configured diamond total in 10 stacks on a 3-block ring, and the netherite total
     * in 8 stacks on a tighter 1.8-block ring set 0.6 higher.
     */
    private static void dropVictoryRewards(ServerLevel level, Vec3 center) {
        KennyConfig config = KennyConfig.get();
        dropRewardRing(level, center, Items.DIAMOND, config.victoryDiamondReward, 10, 3.0, 0.35);
        dropRewardRing(level, center.add(0.0, 0.6, 0.0), Items.NETHERITE_INGOT, config.victoryNetheriteReward, 8, 1.8, 0.42);
    }

    /**
     * Spreads total items over evenly spaced stacks around the centre, falling from 7 to 12 blocks
     * above it and drifting slightly outward. A total of 0 or less drops nothing. The upward
     * argument is not read.
     */
    private static void dropRewardRing(ServerLevel level, Vec3 center, Item item, int total, int stacks, double radius, double upward) {
        if (total <= 0) {
            return;
        }
        // Limits the stack count to the total so no stack is empty. For example, a total of 3 with
        // 10 stacks gives 3 stacks of 1.
        stacks = Math.min(stacks, total);
        int remaining = total;
        for (int i = 0; i < stacks; i++) {
            // Each stack takes an even share of what remains, so the remainder goes to the later
            // stacks. For example, 25 items over 10 stacks gives five stacks of 2 followed by five
            // of 3.
            int count = remaining / (stacks - i);
            remaining -= count;
            double angle = (Math.PI * 2.0 * i / stacks) + level.getRandom().nextDouble() * 0.35;
            double x = center.x + Math.cos(angle) * radius;
            double z = center.z + Math.sin(angle) * radius;
            double y = center.y + 7.0 + level.getRandom().nextDouble() * 5.0;
            // A slight outward drift along the ring angle and a small downward push make the items
            // fall apart from each other.
            ItemEntity entity = new ItemEntity(level, x, y, z, new ItemStack(item, count), Math.cos(angle) * 0.025, -0.035 - level.getRandom().nextDouble() * 0.015, Math.sin(angle) * 0.025);
            entity.setPickUpDelay(40);
            level.addFreshEntity(entity);
        }
    }

    /**
     * Chooses which countdown to report. The End countdown wins while no End Kenny is tracked and
     * it is positive. For example, with End 80 and normal 600 and nothing in the End, it reports
     * 80.
     */
    private static int activeCountdownTicks() {
        int normal = spawnMode == SpawnMode.RESPAWN ? respawnCountdownTicks : initialSpawnCountdownTicks;
        int end = endSpawnMode == SpawnMode.RESPAWN ? endRespawnCountdownTicks : endInitialSpawnCountdownTicks;
        // Otherwise the normal track's countdown for its current mode is reported, and MANUAL mode
        // reads the first-spawn counter.
        if (activeEndKennyUuid == null && findCountdownPresent(end)) {
            return end;
        }
        return normal;
    }

    /**
     * A countdown counts as running only while it is positive.
     */
    private static boolean findCountdownPresent(int ticks) {
        return ticks > 0;
    }
}
