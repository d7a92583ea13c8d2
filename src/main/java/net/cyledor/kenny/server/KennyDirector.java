/*
 * Runs a per-server campaign around one hunting entity, Kenny. A singleton receives server ticks
 * and player and entity events, keeps one KennyRuntime bound to the current MinecraftServer, and
 * moves an encounter state machine held in CampaignModel through watch, spawn, hunt, handoff and
 * respawn states. Each tick it waits out an activation delay after a participating player appears.
 * It then runs queued actions and messages, the supply and anomaly systems and pending sleep
 * events. Every 20 ticks it also reconciles players, day progression, victory and the canonical
 * entity, and then steps the encounter. At most one loaded Kenny counts as canonical: the one
 * whose UUID the campaign stores. Spawns, vanishes, handoffs and deaths commit or clear that id
 * and set a deadline tick that later ticks wait for.
 */
package net.cyledor.kenny.server;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;
import net.cyledor.kenny.KennyMod;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.core.CampaignModel;
import net.cyledor.kenny.core.CampaignPhase;
import net.cyledor.kenny.core.EncounterState;
import net.cyledor.kenny.core.KennyRules;
import net.cyledor.kenny.core.OperationToken;
import net.cyledor.kenny.entity.KennyEntity;
import net.cyledor.kenny.item.KennyRewards;
import net.cyledor.kenny.registry.KennySounds;
import net.cyledor.kenny.util.KennyTargeting;

public final class KennyDirector {
    /**
     * Taunt pool for players outside the Nether and the End. tauntsFor picks this pool or one of
     * the two below by dimension. A random line is sent when a hunted player escapes range or when
     * a dimension handoff names a player.
     */
    private static final String[] ESCAPE_TAUNTS = {
            "Keep running.", "I found you.", "You are not safe.", "Still hiding?"
    };
    private static final String[] NETHER_TAUNTS = {"The Nether is not safe.", "I followed you.", "Keep moving."};
    private static final String[] END_TAUNTS = {"The End is not safe.", "I am still here.", "Finish this."};
    /**
     * Translation keys. One is picked at random and sent to the target each time a hunt
     * (non-watch) spawn is committed.
     */
    private static final String[] HUNT_SPAWN_MESSAGES = {
            "message.kenny.hunt_spawn.coming",
            "message.kenny.hunt_spawn.time_over",
            "message.kenny.hunt_spawn.run",
            "message.kenny.hunt_spawn.found_you",
            "message.kenny.hunt_spawn.cannot_hide",
            "message.kenny.hunt_spawn.look_behind",
            "message.kenny.hunt_spawn.keep_running",
            "message.kenny.hunt_spawn.close",
            "message.kenny.hunt_spawn.nowhere_safe",
            "message.kenny.hunt_spawn.not_over"
    };
    /**
     * Retry delay in ticks when no target player is found. At 20 ticks per second this is one
     * second.
     */
    private static final int NO_PLAYER_RETRY_TICKS = 20;
    /**
     * Retry delay after a hunt spawn fails in the bridge or is rejected as stale, five seconds.
     */
    private static final int FAILED_SPAWN_RETRY_TICKS = 100;
    /**
     * Twenty-second retry used after a failed watch spawn, an unexpected removal outside the hunt,
     * and a missing canonical outside the hunt.
     */
    private static final int FAILED_WATCH_RETRY_TICKS = 400;
    /**
     * How long reconcileCanonical tolerates a recorded canonical id whose entity cannot be found
     * loaded before it clears the id and schedules a replacement.
     */
    private static final int MISSING_CANONICAL_TIMEOUT_TICKS = 200;
    /**
     * Short delay used when End players exist. It applies to End handoffs, the expedited End
     * spawn, spawn deadlines with End players present, and a missing canonical during the hunt.
     */
    private static final int END_INITIAL_SPAWN_TICKS = 100;
    /**
     * Presentation delay for the day and objective messages after a join or respawn. It is longer
     * than the delay used by the periodic reconcile.
     */
    private static final int JOIN_NOTICE_TICKS = 280;
    private static final int DAY_NOTICE_TICKS = 120;
    /**
     * Gap between the day message and the objective message for the same day.
     */
    private static final int OBJECTIVE_NOTICE_TICKS = 60;
    /**
     * Ticks between the first participating player being seen and encounters starting.
     * beginActivationDelay also adds it to a fresh encounter timer, so that timer counts from the
     * end of the delay.
     */
    private static final int PLAYER_JOIN_ACTIVATION_TICKS = 220;
    /**
     * On the day before the hunt, watchDue compares the ticks left in the 24000-tick day with the
     * entry indexed by the current watch count, clamped to the last entry. For example, count 0
     * fires once 21000 or fewer remain, i.e. 3000 ticks into the day. Count 3 waits for 6900, and
     * count 8 or more uses 900.
     */
    private static final int[] FINAL_WATCH_REMAINING = {
            21_000, 16_000, 8_400, 6_900, 5_400, 3_900, 2_400, 900
    };

    /**
     * Eagerly created singleton. Its helper systems live across servers, while runtime is rebuilt
     * by state() whenever a different server is seen.
     */
    private static final KennyDirector INSTANCE = new KennyDirector();

    private final MinecraftBridge bridge = new MinecraftBridge();
    private final SupplySystem supplies = new SupplySystem();
    private final AnomalySystem anomalies = new AnomalySystem();
    /**
     * Runtime for the server last seen by state(). It is null before first use and after stop.
     */
    private KennyRuntime runtime;

    private KennyDirector() {
    }

    public static KennyDirector instance() {
        return INSTANCE;
    }

    public void tick(MinecraftServer server) {
        KennyRuntime state = state(server);
        // While no participating player is online, or during the activation delay, nothing below
        // runs. activationReady also clears the participant set and manages the delay.
        if (!activationReady(state)) {
            return;
        }
        // Right after activation the participant set is empty. Here players are reconciled with no
        // presentation delay, and the tick ends. A player is added only once a presentation is
        // scheduled for them, or the campaign is sealed.
        if (state.participatingPlayers.isEmpty()) {
            reconcileParticipatingPlayers(state, 0);
            return;
        }
        state.runDueActions();
        // Due actions and action-bar messages drain first. The gap between consecutive messages
        // comes from config.
        state.runDueMessages(KennyConfig.get().actionBarMessageGapTicks);
        int now = server.getTickCount();
        // A positive return is the tick a supply grace window runs until. beginSupplyGrace then
        // vanishes the canonical Kenny and parks the encounter in a wait state with its deadline
        // at that tick.
        long changedGrace = supplies.tick(state);
        if (changedGrace > 0) {
            beginSupplyGrace(state, changedGrace);
        }
        boolean supplyGraceActive = supplies.graceActive(state);
        anomalies.tick(state, supplyGraceActive);
        // During supply grace, pending sleeps are not processed and tickEncounter returns at once,
        // so no encounter can start inside the window.
        if (!supplyGraceActive) {
            tickSleep(state);
        }

        // Once per second. Participants are reconciled, then the day is advanced, unless the base
        // world day is zero with nobody participating. Victory and the canonical entity are
        // checked before the runtime is persisted.
        if (now % 20 == 0) {
            reconcileParticipatingPlayers(state, DAY_NOTICE_TICKS);
            if (state.campaign.baseWorldDay() != 0 || !state.participatingPlayers.isEmpty()) {
                updateProgression(state);
            }
            checkVictory(state);
            reconcileCanonical(state);
            state.persist();
        }
        // A sealed campaign keeps clearing both helper systems every tick and never steps the
        // encounter again.
        if (state.campaign.sealed()) {
            supplies.clear();
            anomalies.clear();
            return;
        }
        if (state.campaign.baseWorldDay() == 0 && state.participatingPlayers.isEmpty()) {
            return;
        }
        tickEncounter(state);
    }

    public void stop(MinecraftServer server) {
        // Only the runtime belonging to the stopping server is torn down. It is persisted before
        // its queues are invalidated, and dropping it makes the next state() call reload from
        // saved data.
        if (runtime == null || runtime.server != server) {
            return;
        }
        runtime.persist();
        runtime.invalidateAll();
        supplies.clear();
        anomalies.clear();
        runtime = null;
    }

    public void playerJoined(ServerPlayer player) {
        KennyRuntime state = state(player.level().getServer());
        // Per-player queues and presentation are cleared before the activation check. This holds
        // even when the runtime was just created, so leftovers from an earlier session never run
        // for this player.
        clearPlayerRuntime(state, player);
        if (!activationReady(state)) {
            return;
        }
        observeParticipation(state, player, JOIN_NOTICE_TICKS);
    }

    public void playerLeft(ServerPlayer player) {
        // Unlike the other player hooks, this one does not call state(), so a leave event never
        // creates or reloads a runtime.
        if (runtime == null || runtime.server != player.level().getServer()) {
            return;
        }
        clearPlayerRuntime(runtime, player);
        KennyEntity canonical = canonical(runtime);
        if (canonical != null) {
            // The canonical Kenny drops whatever it keeps about the departed player. The runtime
            // is then persisted.
            canonical.forgetPlayer(player.getUUID());
        }
        runtime.persist();
    }

    public void playerRespawned(ServerPlayer player) {
        // Same path as a join: per-player state is cleared and participation is observed with the
        // join delay, so the day and objective can be shown again if not yet presented.
        KennyRuntime state = state(player.level().getServer());
        clearPlayerRuntime(state, player);
        if (!activationReady(state)) {
            return;
        }
        observeParticipation(state, player, JOIN_NOTICE_TICKS);
    }

    public void playerChangedDimension(ServerPlayer player) {
        KennyRuntime state = state(player.level().getServer());
        clearPlayerRuntime(state, player);
        KennyEntity canonical = canonical(state);
        if (canonical != null) {
            canonical.forgetPlayer(player.getUUID());
        }
        if (!activationReady(state)) {
            return;
        }
        // The dimension check runs at once here rather than waiting for the 20-tick check in
        // tickHandoff, so a player entering or leaving the End triggers a handoff immediately.
        reconcileDimension(state);
        observeParticipation(state, player, DAY_NOTICE_TICKS);
    }

    public void startedSleeping(ServerPlayer player, BlockPos bed) {
        KennyRuntime state = state(player.level().getServer());
        KennyConfig config = KennyConfig.get();
        // No sleep is queued before activation, when sleep encounters are disabled, for
        // non-participants, in the End, or once sealed.
        if (!KennyRules.activationReady(state.server.getTickCount(), state.activationTick)
                || !config.enableSleepEncounters || !KennyTargeting.participatingPlayer(player)
                || player.level().dimension().equals(Level.END) || state.campaign.sealed()) {
            return;
        }
        // The pending sleep records the campaign epoch and generation so tickSleep can drop it
        // after a reset. The last flag is false when supply grace is active at bedtime: the player
        // is still woken, but no encounter follows.
        KennyRuntime.PendingSleep pending = new KennyRuntime.PendingSleep(
                player.getUUID(),
                bed.immutable(),
                state.server.getTickCount() + config.sleepPoseDelayTicks,
                state.sequence++,
                state.campaign.campaignEpoch(),
                state.campaign.generation(),
                !supplies.graceActive(state)
        );
        // Only the newest pending sleep per player stays live. The replaced one is pulled from the
        // due queue, and tickSleep also skips any queued entry that is no longer the one mapped
        // for that player.
        KennyRuntime.PendingSleep previous = state.sleeps.put(player.getUUID(), pending);
        if (previous != null) {
            state.sleepDue.remove(previous);
        }
        state.sleepDue.add(pending);
    }

    public boolean allowResettingTime(ServerPlayer player) {
        KennyRuntime state = state(player.level().getServer());
        // Time may be reset by sleeping only when no sleep encounter could occur: before
        // activation, with sleep encounters disabled, in the End, or once sealed. Otherwise the
        // night is kept.
        return !KennyRules.activationReady(state.server.getTickCount(), state.activationTick)
                || !KennyConfig.get().enableSleepEncounters
                || player.level().dimension().equals(Level.END)
                || state.campaign.sealed();
    }

    public void markCombat(ServerPlayer player, KennyEntity kenny) {
        KennyRuntime state = state(player.level().getServer());
        if (!isCanonical(state, kenny)) {
            return;
        }
        // The tag names this Kenny and expires combatTagSeconds later. For example, 10 seconds
        // tagged at tick 4000 expires at tick 4200. A newer tag for the same player replaces the
        // older one.
        state.combatTags.put(player.getUUID(), new KennyRuntime.CombatTag(
                kenny.getUUID(),
                state.server.getTickCount() + KennyConfig.get().combatTagSeconds * 20));
    }

    public boolean owns(KennyEntity entity) {
        KennyRuntime state = state(entity.level().getServer());
        // Besides the canonical Kenny, any Kenny playing its death animation after the seal is
        // owned, so the entities removed on victory stay under this director's control.
        return isCanonical(state, entity)
                || state.campaign.sealed() && entity.deathAnimationActive();
    }

    public void playerDied(ServerPlayer player, DamageSource source) {
        KennyRuntime state = state(player.level().getServer());
        // The combat tag is consumed whether or not it credits the kill.
        KennyRuntime.CombatTag tag = state.combatTags.remove(player.getUUID());
        KennyEntity kenny = canonical(state);
        KennyEntity fatalAttacker = KennyRewards.kennyAttacker(source);
        // A kill by the canonical Kenny itself is credited directly. Otherwise an unexpired tag
        // naming the current canonical Kenny credits it. For example, a tag expiring at tick 5000
        // still counts for a death at tick 4990.
        if (fatalAttacker != null && isCanonical(state, fatalAttacker)) {
            onPlayerKilled(fatalAttacker, player);
        } else if (tag != null && state.server.getTickCount() <= tag.expiresAtTick()
                && kenny != null && tag.kennyId().equals(kenny.getUUID())) {
            onPlayerKilled(kenny, player);
        }
        clearPlayerRuntime(state, player);
    }

    public void onPlayerKilled(KennyEntity kenny, ServerPlayer killed) {
        KennyRuntime state = state(kenny.level().getServer());
        if (!isCanonical(state, kenny)) {
            return;
        }
        state.combatTags.remove(killed.getUUID());
        // scheduleRespawn clears the canonical id before the entity vanishes. Any removal callback
        // that follows then fails the isCanonical check in onEntityRemoved and does not set a
        // second deadline.
        if (KennyConfig.get().vanishAfterCombatDeath) {
            scheduleRespawn(kenny, "PLAYER_COMBAT_DEATH_RESPAWN",
                    respawnDelay(kenny.level() instanceof ServerLevel level ? level : null));
            kenny.vanishAfterPlayerKill();
            return;
        }
        // With vanishing disabled, Kenny switches to the nearest other valid player within
        // awareness range. The killed player is excluded even if still listed in the level.
        ServerPlayer replacement = nearestEligiblePlayer((ServerLevel) kenny.level(), kenny, killed.getUUID());
        if (replacement != null) {
            kenny.setTarget(replacement);
            state.campaign.retarget(replacement.getUUID());
            state.persist();
            return;
        }
        // Nobody else is in range, so Kenny vanishes and the respawn timer starts.
        scheduleRespawn(kenny, "PLAYER_KILL_VANISH_RESPAWN", respawnDelay((ServerLevel) kenny.level()));
        kenny.vanishAfterPlayerKill();
    }

    public long nextCommitSequence(MinecraftServer server) {
        // Returns the sequence of the campaign's current operation token. Callers pass it back to
        // commitDeath or commitReward, which hand it to the campaign model together with the
        // canonical check.
        return state(server).campaign.token().sequence();
    }

    public boolean commitDeath(KennyEntity entity, long sequence) {
        KennyRuntime state = state(entity.level().getServer());
        return isCanonical(state, entity) && state.campaign.commitDeath(sequence);
    }

    public boolean commitReward(KennyEntity entity, long sequence) {
        KennyRuntime state = state(entity.level().getServer());
        // Only a successful reward commit is persisted. commitDeath leaves persistence to its
        // callers.
        boolean committed = isCanonical(state, entity) && state.campaign.commitReward(sequence);
        if (committed) {
            state.persist();
        }
        return committed;
    }

    public void onWatchVanished(KennyEntity entity) {
        KennyRuntime state = state(entity.level().getServer());
        // No isCanonical check here. clearCanonical reports whether this entity's id was the
        // recorded one, and nothing changes when it was not.
        if (!state.campaign.clearCanonical(entity.getUUID())) {
            return;
        }
        state.canonical = null;
        if (state.campaign.phase() == CampaignPhase.HUNT) {
            forceState(state, EncounterState.SPAWN_WAIT);
            // During the hunt a vanished watcher leads straight to a spawn wait. Otherwise the
            // next watch is scheduled with nextWatchDelay.
            setDeadline(state, KennyConfig.get().initialSpawnDelaySeconds * 20, "spawn", "WATCH_TO_HUNT");
            state.persist();
            return;
        }
        forceState(state, EncounterState.WATCH_WAIT);
        setDeadline(state, nextWatchDelay(state), "watch", "WATCH_COMPLETE");
        state.persist();
    }

    public void onEntityRemoved(KennyEntity entity, boolean expected) {
        // Removals the entity reports as expected, and removals of non-canonical entities, leave
        // the campaign alone.
        if (runtime == null || runtime.server != entity.level().getServer() || !isCanonical(runtime, entity)
                || expected) {
            return;
        }
        runtime.campaign.clearCanonical(entity.getUUID());
        runtime.canonical = null;
        // A Kenny removed while dying keeps the respawn deadline already set by beginDeathRespawn.
        // Only the state moves to RESPAWN_WAIT.
        if (runtime.campaign.encounter() == EncounterState.DYING) {
            forceState(runtime, EncounterState.RESPAWN_WAIT);
            runtime.persist();
            return;
        }
        if (runtime.campaign.phase() == CampaignPhase.HUNT) {
            forceState(runtime, EncounterState.RESPAWN_WAIT);
            // An unexpected removal during the hunt waits a full respawn delay. Outside the hunt
            // the next watch is retried after twenty seconds.
            setDeadline(runtime, respawnDelay(entity.level() instanceof ServerLevel level ? level : null), "respawn", "EXTERNAL_REMOVAL");
        } else {
            forceState(runtime, EncounterState.WATCH_WAIT);
            setDeadline(runtime, FAILED_WATCH_RETRY_TICKS, "watch", "WATCH_REMOVED");
        }
        runtime.persist();
    }

    public void scheduleRespawn(KennyEntity entity, String reason, int delayTicks) {
        KennyRuntime state = state(entity.level().getServer());
        // Does not check that the entity is canonical. It clears that entity's id if recorded and
        // moves to RESPAWN_WAIT with a delay clamped at zero.
        if (state.campaign.sealed()) {
            return;
        }
        state.campaign.clearCanonical(entity.getUUID());
        state.canonical = null;
        forceState(state, EncounterState.RESPAWN_WAIT);
        setDeadline(state, Math.max(0, delayTicks), "respawn", reason);
        state.persist();
    }

    public void beginDeathRespawn(KennyEntity entity, String reason, int delayTicks) {
        KennyRuntime state = state(entity.level().getServer());
        if (state.campaign.sealed() || !isCanonical(state, entity)) {
            return;
        }
        // A failed transition is tolerated when the encounter is already DYING, so a repeated call
        // only restarts the respawn deadline.
        if (!state.campaign.transition(EncounterState.DYING) && state.campaign.encounter() != EncounterState.DYING) {
            KennyMod.LOGGER.error("Could not enter DYING for canonical Kenny {}", entity.getUUID());
            return;
        }
        setDeadline(state, Math.max(0, delayTicks), "respawn", reason);
        state.persist();
    }

    public int reset(MinecraftServer server) {
        KennyRuntime state = state(server);
        // Loaded Kennys are removed and queues cleared before the campaign resets to the
        // configured hunt start day. The participant set is emptied and rebuilt so every online
        // participant gets the new day's presentation. The victory check is held off for 200
        // ticks, and the return is the number of entities removed.
        int removed = removeLoaded(state);
        state.invalidateAll();
        supplies.clear();
        anomalies.clear();
        state.campaign.reset(KennyConfig.get().huntStartDay);
        state.participatingPlayers.clear();
        reconcileParticipatingPlayers(state, DAY_NOTICE_TICKS);
        setDeadlineForCurrentState(state, "ADMIN_RESET");
        state.victoryCheckTick = server.getTickCount() + 200;
        clearPresentation(server);
        state.persist();
        return removed;
    }

    public void configReloaded(MinecraftServer server) {
        KennyRuntime state = state(server);
        // Both helper systems and the canonical entity's attributes pick up the new config.
        // Existing deadlines are not recomputed.
        supplies.configReloaded();
        anomalies.configReloaded();
        KennyEntity entity = canonical(state);
        if (entity != null) {
            entity.refreshConfigAttributes();
        }
        state.persist();
    }

    public int defeats(MinecraftServer server) {
        return state(server).campaign.defeats();
    }

    private int watchLimit(MinecraftServer server) {
        CampaignModel campaign = state(server).campaign;
        // Watch limit for the current day, from KennyRules using the configured hunt start day.
        return KennyRules.watchLimit(campaign.day(), campaign.huntStartDay());
    }

    public double powerScale(MinecraftServer server) {
        CampaignModel campaign = state(server).campaign;
        // Power scale grows with the rules' inputs: day, hunt start day and the number of defeats.
        return KennyRules.powerScale(campaign.day(), campaign.huntStartDay(), campaign.defeats());
    }

    public double chaseSpeedMultiplier(MinecraftServer server) {
        return KennyRules.chaseSpeedMultiplier(state(server).campaign.defeats());
    }

    public boolean huntActive(ServerLevel level) {
        // The End always counts as an active hunt, whatever the campaign phase.
        return level.dimension().equals(Level.END)
                || state(level.getServer()).campaign.phase() == CampaignPhase.HUNT;
    }

    public void broadcast(MinecraftServer server, Component text) {
        state(server).broadcast(text);
    }

    private KennyRuntime state(MinecraftServer server) {
        // A cached runtime is reused only for the same server instance. A runtime from another
        // server is invalidated without being persisted.
        if (runtime != null && runtime.server == server) {
            return runtime;
        }
        if (runtime != null) {
            runtime.invalidateAll();
        }
        // Campaign state lives in the overworld's saved data. When it has never been initialised,
        // legacy day and spawn records are imported if present; otherwise a fresh campaign is
        // reset to the configured hunt start day.
        KennySavedState saved = server.overworld().getDataStorage().computeIfAbsent(KennySavedState.TYPE);
        if (!saved.initialized()) {
            LegacySavedState.Day oldDay = server.overworld().getDataStorage().computeIfAbsent(LegacySavedState.Day.TYPE);
            LegacySavedState.Spawn oldSpawn = server.overworld().getDataStorage().computeIfAbsent(LegacySavedState.Spawn.TYPE);
            LegacySavedState.Migration migration = LegacySavedState.importState(oldDay, oldSpawn, KennyConfig.get().huntStartDay);
            if (migration != null) {
                saved.capture(migration.model(), migration.remainingTicks(), migration.timerKind(),
                        "MIGRATED_7_X_" + migration.reason(), "none");
                KennyMod.LOGGER.info("Migrated Kenny 7.x campaign state into schema {}", KennySavedState.CURRENT_SCHEMA);
            } else {
                CampaignModel fresh = new CampaignModel();
                fresh.reset(KennyConfig.get().huntStartDay);
                saved.capture(fresh, 0, "none", "NEW_CAMPAIGN", "none");
            }
        }
        runtime = new KennyRuntime(server, saved);
        // Before the runtime is returned, loaded Kennys are reconciled with the saved canonical
        // id, so duplicates left in the world are discarded.
        reconcileLoadedOnStart(runtime);
        return runtime;
    }

    private boolean activationReady(KennyRuntime state) {
        // Only participating players count. Other players being online keeps deadlines running but
        // still resets activation.
        boolean playerOnline = state.server.getPlayerList().getPlayers().stream()
                .anyMatch(KennyTargeting::participatingPlayer);
        if (!playerOnline) {
            if (state.server.getPlayerList().getPlayers().isEmpty()) {
                // With nobody online at all, the deadline is shifted through
                // KennyRules.pauseDeadline by one tick per call, so encounter timers do not run
                // down on an empty server.
                state.deadlineTick = KennyRules.pauseDeadline(state.deadlineTick, 1);
            }
            state.activationTick = 0;
            state.participatingPlayers.clear();
            return false;
        }
        // activationTick 0 means not started. The first tick with a participant starts the delay
        // and returns false, and later ticks ask KennyRules whether the delay has passed.
        if (state.activationTick == 0) {
            beginActivationDelay(state);
            return false;
        }
        return KennyRules.activationReady(state.server.getTickCount(), state.activationTick);
    }

    private void beginActivationDelay(KennyRuntime state) {
        // Remaining time, encounter, timer kind and reason are read before the teardown below,
        // because forceState and setDeadline overwrite them.
        int remainingTicks = state.remainingTicks();
        EncounterState encounter = state.campaign.encounter();
        String timerKind = state.timerKind;
        String lastReason = state.lastReason;
        boolean preserveDeadline = KennyRules.preserveDeadlineDuringActivation(
                state.campaign.baseWorldDay() != 0, encounter, remainingTicks, timerKind);
        KennyEntity entity = canonical(state);
        UUID canonicalId = state.campaign.canonicalKenny();
        if (canonicalId != null) {
            state.campaign.clearCanonical(canonicalId);
        }
        state.canonical = null;
        if (entity != null) {
            // Any loaded Kenny vanishes on activation. The encounter restarts from a wait state
            // instead of resuming an entity nobody was watching.
            entity.vanishForDimensionHandoff();
        }
        state.invalidateAll();
        supplies.clear();
        anomalies.clear();
        state.participatingPlayers.clear();
        state.activationTick = state.server.getTickCount() + PLAYER_JOIN_ACTIVATION_TICKS;
        if (preserveDeadline) {
            // The entity has just vanished, so a dying encounter can only continue as a respawn
            // wait.
            if (encounter == EncounterState.DYING) {
                forceState(state, EncounterState.RESPAWN_WAIT);
            }
            // The saved remaining time is rebased on the current tick. For example, 600 ticks left
            // at tick 1000 gives a deadline of 1600, while activation ends at 1220.
            state.deadlineTick = state.server.getTickCount() + remainingTicks;
            state.timerKind = timerKind;
            state.lastReason = lastReason;
        } else {
            EncounterState wait = state.campaign.phase() == CampaignPhase.HUNT
                    ? EncounterState.SPAWN_WAIT : EncounterState.WATCH_WAIT;
            forceState(state, wait);
            // A fresh timer covers the activation delay plus the initial delay. For example, a
            // 30-second watch delay gives 220 + 600 = 820 ticks from now.
            int encounterDelay = wait == EncounterState.WATCH_WAIT
                    ? KennyConfig.get().initialWatchDelaySeconds * 20
                    : KennyConfig.get().initialSpawnDelaySeconds * 20;
            setDeadline(state, PLAYER_JOIN_ACTIVATION_TICKS + encounterDelay,
                    wait == EncounterState.WATCH_WAIT ? "watch" : "spawn", "PLAYER_JOIN_ACTIVATION");
        }
        state.persist();
    }

    private void tickEncounter(KennyRuntime state) {
        if (supplies.graceActive(state)) {
            return;
        }
        tickHandoff(state);
        KennyEntity entity = canonical(state);
        EncounterState encounter = state.campaign.encounter();
        // These states need a loaded entity. Without one the tick does nothing, and
        // reconcileCanonical clears the id after its timeout.
        if ((encounter == EncounterState.WATCH_ACTIVE
                || encounter == EncounterState.SPAWNING
                || encounter == EncounterState.HUNTING
                || encounter == EncounterState.LOST_TARGET
                || encounter == EncounterState.DYING) && entity == null) {
            return;
        }
        if (encounter == EncounterState.WATCH_WAIT) {
            if (!KennyConfig.get().autoSpawnEnabled) {
                return;
            }
            // A campaign that entered the hunt while waiting to watch switches to a spawn wait
            // with the initial spawn delay.
            if (state.campaign.phase() == CampaignPhase.HUNT) {
                forceState(state, EncounterState.SPAWN_WAIT);
                setDeadline(state, KennyConfig.get().initialSpawnDelaySeconds * 20, "spawn", "HUNT_STARTED");
            } else {
                // Once the day's watch limit is reached, no more watches spawn until the day or
                // phase changes.
                if (state.campaign.watchCount() >= watchLimit(state.server)) {
                    return;
                }
                if (watchDue(state)) {
                    // Watches rotate through participating players outside the End, remembering
                    // the last normal target.
                    ServerPlayer target = nextParticipatingPlayer(state, false);
                    if (target == null) {
                        setDeadline(state, NO_PLAYER_RETRY_TICKS, "watch", "NO_WATCH_TARGET");
                    } else if (spawn(state, target, true, false, "WATCH") == null) {
                        setDeadline(state, FAILED_WATCH_RETRY_TICKS, "watch", "WATCH_SPAWN_FAILED");
                    }
                }
            }
            return;
        }
        if (encounter == EncounterState.SPAWN_WAIT || encounter == EncounterState.RESPAWN_WAIT
                || encounter == EncounterState.HANDOFF_WAIT) {
            if (!KennyConfig.get().autoSpawnEnabled) {
                return;
            }
            // Spawn, respawn and handoff waits all spawn when the deadline passes.
            if (state.server.getTickCount() < state.deadlineTick) {
                return;
            }
            // Any eligible End player makes the spawn target the End rotation, so the End takes
            // priority over other dimensions.
            boolean end = !bridge.eligiblePlayers(state.server, true).isEmpty();
            ServerPlayer target = nextPlayer(state, end);
            if (target == null) {
                setDeadline(state, NO_PLAYER_RETRY_TICKS, "spawn", "NO_HUNT_TARGET");
            } else if (spawn(state, target, false, false, state.lastReason) == null) {
                setDeadline(state, FAILED_SPAWN_RETRY_TICKS, "spawn", "SPAWN_FAILED");
            }
            return;
        }
        // The hunt starts only after the entity finishes its spawning sequence.
        if (encounter == EncounterState.SPAWNING && !entity.isSpawning()) {
            state.campaign.transition(EncounterState.HUNTING);
            state.lastReason = "SPAWN_COMPLETE";
            state.persist();
            return;
        }
        if (encounter == EncounterState.HUNTING) {
            tickTarget(state, entity);
            return;
        }
        if (encounter == EncounterState.LOST_TARGET) {
            tickLostTarget(state, entity);
        }
    }

    private void tickSleep(KennyRuntime state) {
        int now = state.server.getTickCount();
        // Entries are drained from the head while the head is due, so the loop relies on the queue
        // yielding the earliest due tick first.
        while (!state.sleepDue.isEmpty() && state.sleepDue.peek().dueTick() <= now) {
            KennyRuntime.PendingSleep pending = state.sleepDue.remove();
            // Identity comparison skips entries superseded by a newer sleep for the same player.
            if (state.sleeps.get(pending.playerId()) != pending) {
                continue;
            }
            state.sleeps.remove(pending.playerId(), pending);
            if (pending.campaignEpoch() != state.campaign.campaignEpoch()
                    || pending.generation() != state.campaign.generation()) {
                continue;
            }
            ServerPlayer player = state.server.getPlayerList().getPlayer(pending.playerId());
            // The player must still be sleeping in the same bed the entry recorded. Otherwise the
            // entry is dropped without waking anyone.
            if (player == null || !player.isSleeping()
                    || player.getSleepingPos().filter(pending.bed()::equals).isEmpty()) {
                continue;
            }
            player.stopSleepInBed(true, true);
            // Config seconds become ticks. A zero setting skips the nausea effect but still wakes
            // the player.
            int nausea = KennyConfig.get().sleepWakeNauseaSeconds * 20;
            if (nausea > 0) {
                player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, nausea, 0, false, false));
            }
            if (pending.encounter() && !state.campaign.sealed()) {
                triggerSleepEncounter(state, player, pending.bed());
            }
        }
        // Sleep watches that could not spawn are retried here every 20 ticks while a canonical
        // Kenny exists or the spawn fails. They end once the player stops participating, enters
        // the End, or the hunt begins.
        while (!state.sleepWatchDue.isEmpty() && state.sleepWatchDue.peek().dueTick() <= now) {
            KennyRuntime.PendingSleepWatch pending = state.sleepWatchDue.remove();
            if (state.sleepWatches.get(pending.playerId()) != pending) {
                continue;
            }
            if (pending.campaignEpoch() != state.campaign.campaignEpoch()
                    || pending.generation() != state.campaign.generation()) {
                state.sleepWatches.remove(pending.playerId(), pending);
                continue;
            }
            ServerPlayer player = state.server.getPlayerList().getPlayer(pending.playerId());
            if (!KennyTargeting.participatingPlayer(player)
                    || player.level().dimension().equals(Level.END)
                    || state.campaign.phase() == CampaignPhase.HUNT) {
                state.sleepWatches.remove(pending.playerId(), pending);
                continue;
            }
            if (state.campaign.canonicalKenny() != null
                    || spawn(state, player, true, true, "SLEEP_WATCH") == null) {
                queueSleepWatch(state, player, 20);
                continue;
            }
            state.sleepWatches.remove(pending.playerId(), pending);
        }
    }

    private void triggerSleepEncounter(KennyRuntime state, ServerPlayer player, BlockPos bed) {
        KennyConfig config = KennyConfig.get();
        // attempt is one-based, used to pick the watch message in order. The sleep watch count
        // only grows when a sleep watch spawn succeeds.
        int attempt = state.campaign.sleepWatchCount() + 1;
        // A trap replaces the watch from the configured start day, or once the attempt cap is
        // reached. For example, with a cap of 3 and three sleep watches done, every later sleep is
        // a trap.
        boolean trap = state.campaign.day() >= config.sleepTrapStartDay
                || state.campaign.sleepWatchCount() >= config.sleepWatchMaxAttempts;
        if (trap) {
            // nextInt(100) yields 0 to 99, so a chance setting of 25 fires for 25 of the 100
            // outcomes. The TNT is placed centred above the bed with the configured fuse and no
            // owner.
            if (config.enableSleepTraps && player.getRandom().nextInt(100) < config.sleepTrapTntChancePercent) {
                PrimedTnt tnt = new PrimedTnt(player.level(), bed.getX() + 0.5D,
                        bed.getY() + 1.1D, bed.getZ() + 0.5D, null);
                tnt.setFuse(config.sleepTrapFuseTicks);
                player.level().addFreshEntity(tnt);
            }
            // Trap messages are picked at random. A blank pool falls back to the literal default.
            state.message(player, 0, null, Component.literal(messageFromPool(
                    config.sleepTrapMessages, player.getRandom().nextInt(Integer.MAX_VALUE), "Wake up.")));
            return;
        }
        state.message(player, 0, null, Component.literal(messageFromPool(
                config.sleepWatchMessages, attempt - 1, "You are not alone.")));
        // While another Kenny is canonical, or when the spawn fails, the sleep watch is queued and
        // retried a second later.
        if (state.campaign.canonicalKenny() != null
                || spawn(state, player, true, true, "SLEEP_WATCH") == null) {
            queueSleepWatch(state, player, 20);
        }
    }

    private void queueSleepWatch(KennyRuntime state, ServerPlayer player, int delay) {
        // Uses the same replace-previous pattern as pending sleeps. The new entry carries the
        // epoch and generation so a reset invalidates it.
        KennyRuntime.PendingSleepWatch pending = new KennyRuntime.PendingSleepWatch(
                player.getUUID(), state.server.getTickCount() + delay, state.sequence++,
                state.campaign.campaignEpoch(), state.campaign.generation());
        KennyRuntime.PendingSleepWatch previous = state.sleepWatches.put(player.getUUID(), pending);
        if (previous != null) {
            state.sleepWatchDue.remove(previous);
        }
        state.sleepWatchDue.add(pending);
    }

    private String messageFromPool(String pool, int index, String fallback) {
        // The pool is split on vertical bars, trimmed and stripped of blanks. floorMod keeps any
        // index in range. For example, "A | B|  |C" gives three messages, and index 4 picks "B". A
        // null or blank pool gives the fallback.
        String[] messages = Arrays.stream((pool == null ? "" : pool).split("\\|"))
                .map(String::trim)
                .filter(value -> !value.isEmpty())
                .toArray(String[]::new);
        return messages.length == 0 ? fallback : messages[Math.floorMod(index, messages.length)];
    }

    private void tickTarget(KennyRuntime state, KennyEntity entity) {
        // Targets are re-evaluated every 10 ticks only.
        if (state.server.getTickCount() % 10 != 0) {
            return;
        }
        LivingEntity current = entity.getTarget();
        // A valid target that differs from the recorded one is only written back to the campaign,
        // with no retargeting.
        if (validCurrentTarget(entity, current)) {
            if (!current.getUUID().equals(state.campaign.target())) {
                state.campaign.retarget(current.getUUID());
                state.persist();
            }
            return;
        }
        // An invalid player target is taunted with the pool for the dimension it is in, before a
        // replacement is searched for.
        if (current instanceof ServerPlayer player && KennyConfig.get().enableEscapeTaunts) {
            String[] taunts = tauntsFor(player);
            state.message(player, 0, null, Component.literal(taunts[player.getRandom().nextInt(taunts.length)]));
        }
        ServerPlayer replacement = nearestEligiblePlayer((ServerLevel) entity.level(), entity, null);
        if (replacement != null) {
            entity.setTarget(replacement);
            state.campaign.retarget(replacement.getUUID());
            state.persist();
            return;
        }
        // With nobody in range, the target is dropped and a deadline is set after which
        // tickLostTarget gives up.
        entity.setTarget(null);
        state.campaign.loseTarget();
        setDeadline(state, KennyConfig.get().lostTargetVanishSeconds * 20, "lost_target", "TARGET_LOST");
        state.persist();
    }

    private void tickLostTarget(KennyRuntime state, KennyEntity entity) {
        // Reacquiring is tried once a second, and the campaign model must accept the new target.
        if (state.server.getTickCount() % 20 == 0) {
            ServerPlayer replacement = nearestEligiblePlayer((ServerLevel) entity.level(), entity, null);
            if (replacement != null && state.campaign.reacquireTarget(replacement.getUUID())) {
                entity.setTarget(replacement);
                state.lastReason = "TARGET_REACQUIRED";
                state.persist();
                return;
            }
        }
        if (state.server.getTickCount() < state.deadlineTick) {
            return;
        }
        // Timing out schedules a respawn before the entity vanishes, so the canonical id is
        // already cleared when it goes.
        scheduleRespawn(entity, "LOST_TARGET_TIMEOUT",
                KennyConfig.get().respawnAfterLostTargetSeconds * 20);
        entity.vanishForDimensionHandoff();
    }

    private void tickHandoff(KennyRuntime state) {
        if (state.campaign.sealed() || state.server.getTickCount() % 20 != 0) {
            return;
        }
        reconcileDimension(state);
    }

    private void reconcileDimension(KennyRuntime state) {
        if (state.campaign.sealed()) {
            return;
        }
        KennyEntity entity = canonical(state);
        List<ServerPlayer> endPlayers = bridge.eligiblePlayers(state.server, true);
        boolean wantEnd = !endPlayers.isEmpty();
        // When the rules call for an early End spawn, any reserved canonical id is released and a
        // handoff wait short enough for the End begins. The missing-entity timer is reset because
        // no entity is expected now.
        if (KennyRules.shouldExpediteEndSpawn(state.campaign.phase(), state.campaign.encounter(),
                wantEnd, entity != null)) {
            UUID reserved = state.campaign.canonicalKenny();
            if (reserved != null) {
                state.campaign.clearCanonical(reserved);
            }
            state.canonical = null;
            state.missingCanonicalSinceTick = 0;
            forceState(state, EncounterState.HANDOFF_WAIT);
            state.invalidateAll();
            setDeadline(state, END_INITIAL_SPAWN_TICKS, "handoff", "END_PLAYER_DETECTED");
            state.persist();
            return;
        }
        // A watching Kenny is never moved between dimensions.
        if (entity == null || entity.isWatching()) {
            return;
        }
        boolean entityEnd = entity.level().dimension().equals(Level.END);
        if (wantEnd == entityEnd) {
            // Nobody eligible is near Kenny, but someone outside the End is: hand off to them.
            if (!wantEnd && nearestEligiblePlayer((ServerLevel) entity.level(), entity, null) == null
                    && !bridge.eligiblePlayers(state.server, false).isEmpty()) {
                handoff(state, entity, false);
            }
            return;
        }
        // Kenny is in the wrong dimension relative to End players, so it is handed to the End or
        // away from it.
        handoff(state, entity, wantEnd);
    }

    private void handoff(KennyRuntime state, KennyEntity entity, boolean endDestination) {
        UUID oldId = entity.getUUID();
        state.campaign.clearCanonical(oldId);
        state.canonical = null;
        forceState(state, EncounterState.HANDOFF_WAIT);
        state.invalidateAll();
        entity.vanishForDimensionHandoff();
        // A handoff into the End waits 100 ticks, any other handoff 20.
        setDeadline(state, endDestination ? END_INITIAL_SPAWN_TICKS : 20, "handoff", "DIMENSION_HANDOFF");
        List<ServerPlayer> candidates = bridge.eligiblePlayers(state.server, endDestination);
        // Only the first candidate in the destination is taunted and hears the whisper.
        if (!candidates.isEmpty() && KennyConfig.get().enableDimensionTaunts) {
            ServerPlayer player = candidates.getFirst();
            String[] taunts = tauntsFor(player);
            state.message(player, 0, null, Component.literal(taunts[player.getRandom().nextInt(taunts.length)]));
            KennySounds.play(player.level(), player.blockPosition(), KennySounds.WHISPER_END_ENTER, SoundSource.HOSTILE, 1.2F, 0.85F);
        }
        state.persist();
    }

    private String[] tauntsFor(ServerPlayer player) {
        if (player.level().dimension().equals(Level.END)) {
            return END_TAUNTS;
        }
        if (player.level().dimension().equals(Level.NETHER)) {
            return NETHER_TAUNTS;
        }
        return ESCAPE_TAUNTS;
    }

    private KennyEntity spawn(KennyRuntime state, ServerPlayer target, boolean watch, boolean sleepWatch, String reason) {
        // Watches need a participating target, hunts only a valid one. A campaign that cannot
        // spawn rejects both.
        if (!state.campaign.canSpawn() || !(watch ? KennyTargeting.participatingPlayer(target)
                : KennyTargeting.validPlayer(target))) {
            return null;
        }
        // The token is taken before the world spawn. If the campaign changed during it, accepts or
        // commitCanonical fails and the new entity is discarded, so a stale request never becomes
        // canonical.
        OperationToken token = state.campaign.token();
        KennyEntity entity = bridge.spawn(target.level(), target, watch, sleepWatch);
        if (entity == null) {
            state.lastFailure = "no safe loaded spawn or entity rejected";
            return null;
        }
        if (!state.campaign.accepts(token) || !state.campaign.commitCanonical(token, entity.getUUID(), target.getUUID())) {
            entity.discard();
            state.lastFailure = "stale spawn request";
            return null;
        }
        state.canonical = entity;
        // Only hunt spawns set a target and send a hunt message. Watch spawns keep their target
        // untargeted.
        if (!watch) {
            entity.setTarget(target);
            state.message(target, 0, null, Component.translatable(
                    HUNT_SPAWN_MESSAGES[target.getRandom().nextInt(HUNT_SPAWN_MESSAGES.length)]));
        }
        state.lastReason = reason == null ? "SPAWN" : reason;
        state.lastFailure = "none";
        state.timerKind = "none";
        bridge.spawnEffects(state, entity);
        // Sleep watches count separately and send no watch text. Ordinary watches are counted
        // before sendWatchText, so the first watch reads count 1.
        if (watch && sleepWatch) {
            state.campaign.recordSleepWatch();
        } else if (watch) {
            state.campaign.recordWatch();
            sendWatchText(state, target);
        }
        state.persist();
        return entity;
    }

    private void updateProgression(KennyRuntime state) {
        int previousDay = state.campaign.day();
        CampaignPhase previousPhase = state.campaign.phase();
        // The campaign day follows the overworld clock through worldDay.
        state.campaign.observeWorldDay(worldDay(state.server));
        if (state.campaign.day() != previousDay) {
            for (ServerPlayer player : state.server.getPlayerList().getPlayers()) {
                // As in observeParticipation, a sealed campaign presents no day, objective or gift.
                if (!state.campaign.sealed() && KennyTargeting.participatingPlayer(player)) {
                    // The first argument to opensGlobalSupplyGrace is true here, for a day change,
                    // and false in observeParticipation, for a newly seen player.
                    scheduleDayPresentation(state, player, 0,
                            KennyRules.opensGlobalSupplyGrace(true, state.participatingPlayers.size()));
                }
            }
            // The deadline is recomputed for the current state under the new day, for example the
            // shorter watch delay on the day before the hunt.
            setDeadlineForCurrentState(state, "DAY_CHANGED");
        }
        // Entering the hunt vanishes any watcher and starts the initial spawn delay.
        if (previousPhase != CampaignPhase.HUNT && state.campaign.phase() == CampaignPhase.HUNT) {
            KennyEntity entity = canonical(state);
            if (entity != null) {
                state.campaign.clearCanonical(entity.getUUID());
                state.canonical = null;
                entity.vanishForDimensionHandoff();
            }
            forceState(state, EncounterState.SPAWN_WAIT);
            setDeadline(state, KennyConfig.get().initialSpawnDelaySeconds * 20, "spawn", "HUNT_STARTED");
        }
    }

    private void reconcileParticipatingPlayers(KennyRuntime state, int presentationDelay) {
        // Online players are observed first, then ids whose players are gone or no longer
        // participating are pruned.
        for (ServerPlayer player : state.server.getPlayerList().getPlayers()) {
            observeParticipation(state, player, presentationDelay);
        }
        state.participatingPlayers.removeIf(id -> {
            ServerPlayer player = state.server.getPlayerList().getPlayer(id);
            return !KennyTargeting.participatingPlayer(player);
        });
    }

    private void observeParticipation(KennyRuntime state, ServerPlayer player, int presentationDelay) {
        if (!KennyTargeting.participatingPlayer(player)) {
            state.participatingPlayers.remove(player.getUUID());
            return;
        }
        UUID playerId = player.getUUID();
        // A player already counted is not presented again.
        if (state.participatingPlayers.contains(playerId)) {
            return;
        }
        boolean globalGrace = KennyRules.opensGlobalSupplyGrace(false, state.participatingPlayers.size());
        // A player is added only when a presentation was scheduled, or the campaign is sealed. A
        // failed schedule is retried by the next reconcile.
        if (state.campaign.sealed() || scheduleDayPresentation(state, player, presentationDelay, globalGrace)) {
            state.participatingPlayers.add(playerId);
        }
    }

    private void checkVictory(KennyRuntime state) {
        if (state.campaign.sealed() || state.server.getTickCount() < state.victoryCheckTick) {
            return;
        }
        // Checked at most once a second, after any hold set by reset.
        state.victoryCheckTick = state.server.getTickCount() + 20;
        ServerLevel end = state.server.getLevel(Level.END);
        if (end == null) {
            return;
        }
        // Victory arms only while a participant is in the End and a dragon is alive, so a dragon
        // killed before anyone joined the campaign does not seal it.
        if (!state.campaign.victoryArmed()) {
            if (bridge.participatingPlayers(state.server, true).isEmpty()) {
                return;
            }
            if (dragonAlive(end)) {
                state.campaign.armVictory();
                state.persist();
            }
            if (!state.campaign.victoryArmed()) {
                return;
            }
        }
        // The seal needs the End's record of a killed dragon.
        if (end.getDragonFight() == null || !end.getDragonFight().hasPreviouslyKilledDragon()) {
            return;
        }
        // The killed-before flag stays set once any dragon died, so a living (respawned) dragon
        // still holds the seal back.
        if (dragonAlive(end)) {
            return;
        }
        // The seal is committed with the current token. If the campaign refuses it, nothing else
        // changes.
        long sequence = state.campaign.token().sequence();
        if (!state.campaign.seal(sequence)) {
            return;
        }
        state.lastReason = "END_DRAGON_DEFEATED";
        state.lastFailure = "the end is won";
        state.persist();
        // Saved data is written and awaited before loaded Kennys play their death and are removed.
        state.server.overworld().getDataStorage().saveAndJoin();
        state.invalidateAll();
        for (KennyEntity entity : bridge.loadedKennys(state.server)) {
            entity.playKennyDeathAndRemove();
        }
        state.canonical = null;
        clearPresentation(state.server);
        bridge.presentVictory(state.server);
    }

    private static boolean dragonAlive(ServerLevel end) {
        // Scans every entity in the End for a living dragon.
        for (Entity entity : end.getAllEntities()) {
            if (entity instanceof EnderDragon dragon && dragon.isAlive()) {
                return true;
            }
        }
        return false;
    }

    private void reconcileLoadedOnStart(KennyRuntime state) {
        // The saved canonical id is kept if that entity is loaded. With no id recorded, the first
        // loaded Kenny is adopted. With an id recorded but not loaded, every loaded Kenny is
        // discarded and the id waits for reconcileCanonical's timeout.
        KennyEntity expected = bridge.loadedKenny(state.server, state.campaign.canonicalKenny());
        List<KennyEntity> loaded = bridge.loadedKennys(state.server);
        KennyEntity keeper = expected;
        if (keeper == null && !loaded.isEmpty() && state.campaign.canonicalKenny() == null) {
            keeper = loaded.getFirst();
        }
        for (KennyEntity entity : loaded) {
            if (entity != keeper) {
                entity.discard();
            }
        }
        // An adopted entity is committed as canonical along with its current target, if any.
        if (keeper != null && state.campaign.canonicalKenny() == null) {
            OperationToken token = state.campaign.token();
            state.campaign.commitCanonical(token, keeper.getUUID(), keeper.getTarget() == null
                    ? null : keeper.getTarget().getUUID());
        }
        state.canonical = keeper;
        state.persist();
    }

    private void reconcileCanonical(KennyRuntime state) {
        // A live cached entity resets the missing timer.
        if (state.canonical != null && !state.canonical.isRemoved()) {
            state.missingCanonicalSinceTick = 0;
            return;
        }
        state.canonical = bridge.loadedKenny(state.server, state.campaign.canonicalKenny());
        if (state.canonical == null && state.campaign.canonicalKenny() != null) {
            int now = state.server.getTickCount();
            // Zero marks the timer as unset. For example, first missed at tick 1000, checks at
            // 1020 through 1180 return, and the check at 1200 clears the id.
            if (state.missingCanonicalSinceTick == 0) {
                state.missingCanonicalSinceTick = now;
                return;
            }
            if (now - state.missingCanonicalSinceTick < MISSING_CANONICAL_TIMEOUT_TICKS) {
                return;
            }
            UUID missing = state.campaign.canonicalKenny();
            if (missing != null && state.campaign.clearCanonical(missing)) {
                state.missingCanonicalSinceTick = 0;
                if (state.campaign.phase() == CampaignPhase.HUNT) {
                    forceState(state, EncounterState.RESPAWN_WAIT);
                    setDeadline(state, END_INITIAL_SPAWN_TICKS, "respawn", "MISSING_CANONICAL");
                } else {
                    forceState(state, EncounterState.WATCH_WAIT);
                    setDeadline(state, FAILED_WATCH_RETRY_TICKS, "watch", "MISSING_CANONICAL");
                }
                state.persist();
            }
            return;
        }
        state.missingCanonicalSinceTick = 0;
    }

    private KennyEntity canonical(KennyRuntime state) {
        // Lookup is lazy: the entity is found again by id only after the cached one is removed or
        // lost.
        if (state.canonical == null || state.canonical.isRemoved()) {
            state.canonical = bridge.loadedKenny(state.server, state.campaign.canonicalKenny());
        }
        return state.canonical;
    }

    private boolean isCanonical(KennyRuntime state, KennyEntity entity) {
        // Compares the entity with the recorded id, not the cached entity, so a null id never
        // matches.
        UUID canonical = state.campaign.canonicalKenny();
        return canonical != null && canonical.equals(entity.getUUID());
    }

    private ServerPlayer nextPlayer(KennyRuntime state, boolean end) {
        // The End and other dimensions keep separate last targets, and the bridge picks the next
        // player after that one.
        UUID previous = end ? state.lastEndTarget : state.lastNormalTarget;
        ServerPlayer player = bridge.nextPlayer(state.server, end, previous);
        if (player != null) {
            if (end) {
                state.lastEndTarget = player.getUUID();
            } else {
                state.lastNormalTarget = player.getUUID();
            }
        }
        return player;
    }

    private ServerPlayer nextParticipatingPlayer(KennyRuntime state, boolean end) {
        UUID previous = end ? state.lastEndTarget : state.lastNormalTarget;
        // Same rotation as nextPlayer, but restricted to participating players, for watches.
        ServerPlayer player = bridge.nextParticipatingPlayer(state.server, end, previous);
        if (player != null) {
            if (end) {
                state.lastEndTarget = player.getUUID();
            } else {
                state.lastNormalTarget = player.getUUID();
            }
        }
        return player;
    }

    private ServerPlayer nearestEligiblePlayer(ServerLevel level, KennyEntity entity, UUID excluded) {
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : level.players()) {
            if (!KennyTargeting.validPlayer(player) || player.getUUID().equals(excluded)) {
                continue;
            }
            // Distance ignores height. With an awareness range of 32, the limit is 1024, and a
            // player 30 blocks across and 10 deep at 1000 qualifies.
            double distance = player.position().subtract(entity.position()).horizontalDistanceSqr();
            // Equal distances go to the smaller UUID, so the choice does not depend on the order
            // of the player list.
            if (distance <= KennyConfig.get().awarenessRange * KennyConfig.get().awarenessRange
                    && (distance < bestDistance
                    || distance == bestDistance && (best == null
                    || player.getUUID().compareTo(best.getUUID()) < 0))) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    private boolean validCurrentTarget(KennyEntity entity, LivingEntity target) {
        // A target stays valid only in the same level and within the escape range, measured
        // horizontally and squared in the same way.
        return KennyTargeting.validTarget(target) && target.level() == entity.level()
                && target.position().subtract(entity.position()).horizontalDistanceSqr()
                <= KennyConfig.get().escapeRange * KennyConfig.get().escapeRange;
    }

    private boolean scheduleDayPresentation(
            KennyRuntime state,
            ServerPlayer player,
            int delay,
            boolean globalGrace
    ) {
        int day = state.campaign.day();
        // A player already shown today's presentation but without the gift only gets the gift
        // scheduled. The return value is what scheduleStable reports.
        if (state.campaign.presented(player.getUUID(), day)) {
            if (!state.campaign.giftDelivered(player.getUUID(), day)) {
                UUID playerId = player.getUUID();
                // Runs later, so the player is looked up again and must still participate.
                return state.scheduleStable(delay, playerId, () -> {
                    ServerPlayer current = state.server.getPlayerList().getPlayer(playerId);
                    if (KennyTargeting.participatingPlayer(current)) {
                        long graceUntil = supplies.schedule(state, current, day, globalGrace);
                        if (graceUntil > 0) {
                            beginSupplyGrace(state, graceUntil);
                        }
                    }
                });
            }
            return true;
        }
        UUID playerId = player.getUUID();
        // The day is captured and checked again when the action runs, so a day change or an
        // earlier presentation in between cancels it.
        return state.scheduleStable(delay, playerId, () -> {
            ServerPlayer current = state.server.getPlayerList().getPlayer(playerId);
            if (!KennyTargeting.participatingPlayer(current) || state.campaign.day() != day
                    || state.campaign.presented(playerId, day)) {
                return;
            }
            // The day message is required, keyed per day, and stays wanted only while the day is
            // unchanged and the player still participates.
            state.requiredMessage(current, 0, "day-" + day,
                    Component.translatable("message.kenny.day", day),
                    () -> state.campaign.day() == day
                            && KennyTargeting.participatingPlayer(state.server.getPlayerList().getPlayer(playerId)),
                    null);
            // The objective follows 60 ticks later. Its delivery callback commits the
            // presentation, and only then schedules the day's supply.
            state.requiredMessage(current, OBJECTIVE_NOTICE_TICKS, "objective-" + day,
                    objective(day, state.campaign),
                    () -> state.campaign.day() == day
                            && KennyTargeting.participatingPlayer(state.server.getPlayerList().getPlayer(playerId)),
                    () -> {
                        ServerPlayer deliveredTo = state.server.getPlayerList().getPlayer(playerId);
                        if (KennyTargeting.participatingPlayer(deliveredTo)
                                && state.campaign.day() == day
                                && state.campaign.commitPresentation(playerId, day)) {
                            long graceUntil = supplies.schedule(state, deliveredTo, day, globalGrace);
                            if (graceUntil > 0) {
                                beginSupplyGrace(state, graceUntil);
                            }
                            state.persist();
                        }
                    });
        });
    }

    private void beginSupplyGrace(KennyRuntime state, long graceUntil) {
        // The grace end is clamped to the int range before the anomalies pause for the gift.
        anomalies.pauseForGift((int) Math.min(Integer.MAX_VALUE, graceUntil));
        // Every pending sleep and sleep watch is dropped, so none fires during or right after the
        // grace window.
        state.sleeps.clear();
        state.sleepDue.clear();
        state.sleepWatches.clear();
        state.sleepWatchDue.clear();
        KennyEntity entity = canonical(state);
        if (entity != null) {
            state.campaign.clearCanonical(entity.getUUID());
            state.canonical = null;
            entity.vanishForDimensionHandoff();
        }
        EncounterState wait = state.campaign.phase() == CampaignPhase.HUNT
                ? EncounterState.SPAWN_WAIT : EncounterState.WATCH_WAIT;
        forceState(state, wait);
        // The deadline is set to the ticks left in the window. For example, grace until 5000 at
        // tick 4200 gives 800 ticks, and a past end gives zero.
        setDeadline(state, (int) Math.max(0, graceUntil - state.server.getTickCount()),
                "supply_grace", "SUPPLY_GRACE");
        state.persist();
    }

    private Component objective(int day, CampaignModel campaign) {
        // Day 1 or earlier always shows survive. With a hunt start day of 5, days 2 to 4 show
        // prepare, day 5 kill the dragon, day 6 end this, and day 7 onwards no time.
        if (day <= 1) {
            return Component.translatable("message.kenny.objective.survive");
        }
        int huntAge = day - campaign.huntStartDay();
        if (huntAge < 0) {
            return Component.translatable("message.kenny.objective.prepare");
        }
        if (huntAge == 0) {
            return Component.translatable("message.kenny.objective.kill_dragon");
        }
        if (huntAge == 1) {
            return Component.translatable("message.kenny.objective.end_this");
        }
        return Component.translatable("message.kenny.objective.no_time");
    }

    private void sendWatchText(KennyRuntime state, ServerPlayer player) {
        int day = state.campaign.day();
        int count = state.campaign.watchCount();
        // Clamped to at least one, so day 1 with an early hunt start still reads sensibly.
        int daysLeft = Math.max(1, state.campaign.huntStartDay() - day);
        // Three tables: day 1, the last day before the hunt (daysLeft 1), and any other day.
        // Counts with no entry send no text, but the whisper below still plays.
        Component text = day <= 1
                ? switch (count) {
                    case 1 -> Component.translatable("message.kenny.watch.what_doing");
                    case 2 -> Component.translatable("message.kenny.watch.leave_world");
                    case 3 -> Component.translatable("message.kenny.watch.days_to_leave", daysLeft);
                    case 4 -> Component.translatable("message.kenny.watch.watching");
                    default -> null;
                }
                : daysLeft == 1
                ? switch (count) {
                    case 1 -> Component.translatable("message.kenny.watch.still_here");
                    case 2 -> Component.translatable("message.kenny.watch.one_day_left");
                    case 3 -> Component.translatable("message.kenny.watch.count");
                    // Counts 4 to 8 show a countdown from 5 down to 1, as 9 minus the count.
                    case 4, 5, 6, 7, 8 -> Component.literal(Integer.toString(9 - count));
                    default -> null;
                }
                : switch (count) {
                    case 1 -> Component.translatable("message.kenny.watch.still_here");
                    case 2 -> Component.translatable("message.kenny.watch.days_left", daysLeft);
                    case 3 -> Component.translatable("message.kenny.watch.closer");
                    default -> null;
                };
        if (text != null) {
            state.message(player, 0, null, text);
        }
        // From the fourth watch, the whisper is louder and lower.
        KennySounds.play(player.level(), player.blockPosition(), KennySounds.KENNY_WHISPER, SoundSource.HOSTILE, count >= 4 ? 1.15F : 0.9F, count >= 4 ? 0.86F : 1.0F);
    }

    private boolean watchDue(KennyRuntime state) {
        // After supply grace the watch waits for the grace deadline, even on the last day before
        // the hunt.
        if ("SUPPLY_GRACE".equals(state.lastReason)) {
            return state.server.getTickCount() >= state.deadlineTick;
        }
        // On the last day before the hunt, watches follow the time of day from
        // FINAL_WATCH_REMAINING, not the deadline.
        if (state.campaign.day() == state.campaign.huntStartDay() - 1) {
            int next = Math.clamp(state.campaign.watchCount(), 0, FINAL_WATCH_REMAINING.length - 1);
            return remainingDayTicks(state.server) <= FINAL_WATCH_REMAINING[next];
        }
        return state.server.getTickCount() >= state.deadlineTick;
    }

    private int nextWatchDelay(KennyRuntime state) {
        int day = state.campaign.day();
        if (day == state.campaign.huntStartDay() - 1) {
            return 20;
        }
        // extraDays counts the days beyond the next before the hunt. For example, hunt day 5 on
        // day 2 gives 2, so the delay is 150 plus up to 209 seconds, i.e. 3000 to 7180 ticks.
        int extraDays = Math.max(0, state.campaign.huntStartDay() - day - 1);
        int minimum = 90 + extraDays * 30;
        int random = 150 + extraDays * 30;
        return 20 * (minimum + state.server.overworld().getRandom().nextInt(random));
    }

    private void setDeadlineForCurrentState(KennyRuntime state, String reason) {
        EncounterState encounter = state.campaign.encounter();
        int delay;
        String kind;
        // A sealed campaign gets an immediate, kindless deadline.
        if (state.campaign.sealed()) {
            delay = 0;
            kind = "none";
        } else if (encounter == EncounterState.WATCH_WAIT) {
            int initial = KennyConfig.get().initialWatchDelaySeconds * 20;
            // On the last day before the hunt, the initial watch delay is capped at 300 ticks.
            delay = state.campaign.day() == state.campaign.huntStartDay() - 1
                    ? Math.min(initial, 300) : initial;
            kind = "watch";
        } else if (encounter == EncounterState.RESPAWN_WAIT) {
            delay = KennyConfig.get().respawnAfterDeathSeconds * 20;
            kind = "respawn";
        } else if (encounter == EncounterState.SPAWN_WAIT || encounter == EncounterState.HANDOFF_WAIT) {
            // Spawn and handoff waits are short when End players exist, as in reconcileDimension.
            delay = !bridge.eligiblePlayers(state.server, true).isEmpty()
                    ? END_INITIAL_SPAWN_TICKS
                    : KennyConfig.get().initialSpawnDelaySeconds * 20;
            kind = "spawn";
        } else {
            delay = 0;
            kind = "none";
        }
        setDeadline(state, delay, kind, reason);
    }

    private void setDeadline(KennyRuntime state, int delayTicks, String kind, String reason) {
        // Negative delays clamp to zero, so the deadline never falls before the current tick.
        state.deadlineTick = state.server.getTickCount() + Math.max(0, delayTicks);
        state.timerKind = kind;
        state.lastReason = reason;
    }

    private int removeLoaded(KennyRuntime state) {
        // The canonical id is released before entities are removed, so removal callbacks find no
        // canonical entity.
        UUID canonical = state.campaign.canonicalKenny();
        if (canonical != null) {
            state.campaign.clearCanonical(canonical);
        }
        state.canonical = null;
        int removed = bridge.removeLoadedKennys(state.server);
        state.lastFailure = "none";
        return removed;
    }

    private void forceState(KennyRuntime state, EncounterState desired) {
        // Tries a normal transition first, then the campaign model's recovery path. If both fail,
        // the error is logged and the encounter stays in its current state.
        if (state.campaign.encounter() == desired) {
            return;
        }
        if (state.campaign.transition(desired)) {
            return;
        }
        if (!state.campaign.recoverTo(desired)) {
            KennyMod.LOGGER.error("Kenny lifecycle could not recover from {} to {}", state.campaign.encounter(), desired);
        }
    }

    private int respawnDelay(ServerLevel level) {
        // Converts respawnAfterDeathSeconds to ticks for any level passed, including null. For
        // example, 30 seconds gives 600 ticks.
        return KennyConfig.get().respawnAfterDeathSeconds * 20;
    }

    private void clearPlayerRuntime(KennyRuntime state, ServerPlayer player) {
        // Clears the runtime queues, pending supplies and anomalies for this player, then their
        // on-screen presentation.
        state.clearPlayer(player.getUUID());
        supplies.cancelPlayer(player.getUUID());
        anomalies.cancelPlayer(player.getUUID());
        bridge.clearPlayerPresentation(player);
    }

    private void clearPresentation(MinecraftServer server) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            bridge.clearPlayerPresentation(player);
        }
    }

    private int worldDay(MinecraftServer server) {
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return 1;
        }
        var clock = overworld.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
        long ticks = server.clockManager().getTotalTicks(clock);
        // Days are one-based from the overworld clock's total ticks. For example, 50000 ticks is
        // day 3, and no overworld gives day 1.
        return Math.max(1, (int) Math.floorDiv(ticks, 24000L) + 1);
    }

    private int remainingDayTicks(MinecraftServer server) {
        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return Integer.MAX_VALUE;
        }
        var clock = overworld.registryAccess().lookupOrThrow(Registries.WORLD_CLOCK).getOrThrow(WorldClocks.OVERWORLD);
        // Ticks left in the current 24000-tick day. For example, 50000 total leaves 22000. With no
        // overworld, the maximum int is returned, so watchDue's comparison is never met.
        return 24000
                - (int) Math.floorMod(server.clockManager().getTotalTicks(clock), 24000L);
    }
}
