/*
 * Keeps a per-world "Kenny day" counter, derived from the overworld clock. That day drives timed
 * watch spawns, day and objective notices, bed interruptions, anomaly quotas and hunt scaling. The
 * persisted fields live in a static KennyDayState taken from the overworld data storage. load
 * swaps it in once per server instance and clears the per-player runtime maps, and most entry
 * points call load and then updateDay before reading it. Changes only mark that state dirty, and
 * the JSON file in the world folder is read only while the stored state is not yet initialized.
 */
package net.cyledor.kenny.world;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.clock.WorldClocks;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.cyledor.kenny.KennyMod;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.registry.KennySounds;
import net.cyledor.kenny.util.KennyTargeting;

public final class KennyDayManager {
	/**
	 * Indexed by the kill count and clamped to the last entry: 0 kills gives 2.2, 3 kills gives
	 * 4.5, and 14 or more give 10.0.
	 */
	private static final double[] CHASE_SPEED_BY_KILLS = {
			2.2, 3.0, 4.0, 4.5, 5.0, 5.5, 6.0, 6.5, 7.0, 7.5, 8.0, 8.5, 9.0, 9.5, 10.0
	};
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

	/**
	 * The daily watch limit is interpolated between these two bounds. MAX_WATCHES is also the
	 * number of watches that must happen before the final warning day may roll over.
	 */
	private static final int MIN_WATCHES = 4;
	private static final int MAX_WATCHES = 8;
	/**
	 * Cap in ticks (15 s) on the first-watch delay as escalation reaches the final warning day.
	 */
	private static final int FINAL_DAY_FIRST_WATCH_DELAY_TICKS = 300;
	/**
	 * Once this many ticks or fewer remain on the final warning day, sleep watches are queued
	 * instead of spawned directly. It equals the third countdown threshold.
	 */
	private static final int FINAL_COUNTDOWN_START_REMAINING_TICKS = 8400;
	private static final int JOIN_DAY_NOTICE_DELAY_TICKS = 280;
	private static final int DAY_CHANGE_NOTICE_DELAY_TICKS = 120;
	private static final int OBJECTIVE_NOTICE_DELAY_TICKS = 60;
	/**
	 * Identity of the server whose state is loaded; load compares against it with == to detect a
	 * new server instance.
	 */
	private static MinecraftServer loadedServer;
	private static KennyDayState state = new KennyDayState();
	/**
	 * Runtime-only, keyed by player UUID, and cleared by load and resetRuntime. None of these maps
	 * is written to the saved state.
	 */
	private static final Map<UUID, PlayerNoticeState> PLAYER_NOTICES = new HashMap<>();
	private static final Map<UUID, PendingSleepEncounter> PENDING_SLEEP_ENCOUNTERS = new HashMap<>();
	/**
	 * The value is the server tick at or after which a queued sleep watch is next tried.
	 */
	private static final Map<UUID, Integer> PENDING_SLEEP_WATCHES = new HashMap<>();

	private KennyDayManager() {
	}

	/**
	 * updateDay runs first so that notices and spawns see the new day. Bed interruptions are
	 * resolved even after a permanent defeat or in the hunt phase, and the hunt phase also
	 * discards any queued sleep watches.
	 */
	public static void tick(MinecraftServer server) {
		load(server);
		updateDay(server);
		tickDayNotices(server);
		tickPendingSleepEncounters(server);
		if (KennySpawnManager.permanentlyDefeated()) {
			return;
		}
		if (phase() == Phase.HUNT) {
			PENDING_SLEEP_WATCHES.clear();
			return;
		}
		tickWatchSpawns(server);
		tickPendingSleepWatch(server);
	}

	public static int day(MinecraftServer server) {
		load(server);
		updateDay(server);
		return Math.max(1, state.highestSeenDay);
	}

	/**
	 * Does not call load, so it reads whatever state is current. With huntStartDay 3: day 1 is
	 * WARNING, day 2 is ESCALATION and day 3 onward is HUNT. Day 1 is WARNING even if huntStartDay
	 * is 1.
	 */
	public static Phase phase() {
		int day = Math.max(1, state.highestSeenDay);
		if (day <= 1) {
			return Phase.WARNING;
		}
		return day < huntStartDay() ? Phase.ESCALATION : Phase.HUNT;
	}

	public static int watchCountToday(MinecraftServer server) {
		load(server);
		updateDay(server);
		return state.watchCountToday;
	}

	/**
	 * Rounded interpolation from 4 to 8 watches. With huntStartDay 5, day 2 has progress 1/3,
	 * which gives 5.33 and rounds to 5; day 4 gives 8; hunt days give 0.
	 */
	public static int watchLimit(MinecraftServer server) {
		int day = day(server);
		if (day >= huntStartDay()) {
			return 0;
		}
		return (int) Math.round(lerp(MIN_WATCHES, MAX_WATCHES, escalationProgress(day)));
	}

	public static long nextWatchTick(MinecraftServer server) {
		load(server);
		updateDay(server);
		return state.nextWatchTick;
	}

	/**
	 * The base is 0 before the hunt, 0.45 on the hunt start day and 0.7 the day after, plus 0.10
	 * per kill, capped at 1.0. Example: 2 kills on the hunt start day give 0.65. From the second
	 * day after the start it is 1.0.
	 */
	public static double powerScale(MinecraftServer server) {
		int huntAge = day(server) - huntStartDay();
		double base = huntAge >= 2 ? 1.0 : huntAge == 1 ? 0.7 : huntAge == 0 ? 0.45 : 0.0;
		if (huntAge >= 2) {
			return 1.0;
		}
		return Math.min(1.0, base + state.kennyKillCount * 0.10);
	}

	/**
	 * Returns the count after incrementing, so the first kill returns 1.
	 */
	public static int onKennyKilledByPlayer(MinecraftServer server) {
		load(server);
		state.kennyKillCount++;
		save(server);
		return state.kennyKillCount;
	}

	public static int kennyKillCount(MinecraftServer server) {
		load(server);
		return state.kennyKillCount;
	}

	/**
	 * Only clears runtime entries; the persisted per-player notice and gift days are kept.
	 */
	public static void resetPlayer(UUID playerId) {
		PLAYER_NOTICES.remove(playerId);
		PENDING_SLEEP_ENCOUNTERS.remove(playerId);
		PENDING_SLEEP_WATCHES.remove(playerId);
	}

	/**
	 * With loadedServer set to null, the next load call fetches the stored state again.
	 */
	public static void resetRuntime() {
		loadedServer = null;
		state = new KennyDayState();
		PLAYER_NOTICES.clear();
		PENDING_SLEEP_ENCOUNTERS.clear();
		PENDING_SLEEP_WATCHES.clear();
	}

	public static boolean hasReceivedGift(MinecraftServer server, UUID playerId, int day) {
		load(server);
		// Each player's entry holds the highest day a gift was delivered, so any earlier day also
		// counts as received.
		return state.giftDeliveredDays.getOrDefault(playerId.toString(), 0) >= day;
	}

	public static void markGiftReceived(MinecraftServer server, UUID playerId, int day) {
		load(server);
		// Merging with max means the recorded day never goes backward.
		state.giftDeliveredDays.merge(playerId.toString(), day, Math::max);
		save(server);
		server.overworld().getDataStorage().saveAndJoin();
	}

	public static double chaseSpeedMultiplier(MinecraftServer server) {
		load(server);
		return CHASE_SPEED_BY_KILLS[Math.min(state.kennyKillCount, CHASE_SPEED_BY_KILLS.length - 1)];
	}

	/**
	 * The End and the other dimensions have separate daily counters. A counter restarts at 0
	 * whenever its stored day differs from the current Kenny day. Example: with a limit of 2, the
	 * third claim on the same day returns false.
	 */
	public static boolean tryClaimTntAnomaly(MinecraftServer server, boolean inEnd) {
		load(server);
		updateDay(server);
		KennyConfig cfg = KennyConfig.get();
		int day = state.highestSeenDay;
		int limit = tntAnomalyLimit(server, inEnd);
		if (!cfg.enableTntAnomalies || limit <= 0) {
			return false;
		}

		if (inEnd) {
			if (state.endTntAnomalyDay != day) {
				state.endTntAnomalyDay = day;
				state.endTntAnomalyCount = 0;
			}
			if (state.endTntAnomalyCount >= limit) {
				return false;
			}
			state.endTntAnomalyCount++;
			save(server);
			return true;
		}

		if (state.tntAnomalyDay != day) {
			state.tntAnomalyDay = day;
			state.tntAnomalyCount = 0;
		}
		if (state.tntAnomalyCount >= limit) {
			return false;
		}
		state.tntAnomalyCount++;
		save(server);
		return true;
	}

	/**
	 * The End uses one configured value on every day. Elsewhere the limit is 0 on day 1 and before
	 * the configured start day, then per-day values, with day 5 and later sharing one setting.
	 */
	public static int tntAnomalyLimit(MinecraftServer server, boolean inEnd) {
		KennyConfig cfg = KennyConfig.get();
		int day = day(server);
		if (inEnd) {
			return cfg.tntAnomaliesInEnd;
		}
		if (day < cfg.tntAnomalyStartDay || day <= 1) {
			return 0;
		}
		if (day == 2) {
			return cfg.tntAnomaliesDay2;
		}
		if (day == 3) {
			return cfg.tntAnomaliesDay3;
		}
		if (day == 4) {
			return cfg.tntAnomaliesDay4;
		}
		return cfg.tntAnomaliesDay5Plus;
	}

	/**
	 * Unlimited after day 1. On day 1 the claims are capped by the configured event limit, and
	 * that counter is never reset.
	 */
	public static boolean tryClaimLightningAnomaly(MinecraftServer server) {
		load(server);
		updateDay(server);
		if (state.highestSeenDay > 1) {
			return true;
		}
		if (state.dayOneLightningCount >= KennyConfig.get().dayOneLightningEventLimit) {
			return false;
		}
		state.dayOneLightningCount++;
		save(server);
		return true;
	}

	/**
	 * Sent once per player for each hunt start day value. The marker lives in the runtime notice
	 * map, so it is sent again after a reload or after the entry is pruned when the player goes
	 * offline.
	 */
	public static void sendHuntStartTextIfNeeded(ServerPlayer player) {
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		MinecraftServer server = level.getServer();
		load(server);
		updateDay(server);
		int huntStartDay = huntStartDay();
		if (state.highestSeenDay < huntStartDay) {
			return;
		}

		// If this creates the entry, notifiedDay is 0, so tickDayNotices later uses the longer
		// join delay for this player's day notice.
		PlayerNoticeState notice = PLAYER_NOTICES.computeIfAbsent(player.getUUID(), id -> new PlayerNoticeState(server.getTickCount(), 0));
		if (notice.huntNotifiedDay == huntStartDay) {
			return;
		}
		notice.huntNotifiedDay = huntStartDay;
		KennyActionBar.schedule(player, 0, "hunt-start-" + huntStartDay, Component.translatable("message.kenny.hunt_start"));
		playDialogWhisper(player, true);
	}

	/**
	 * The End always uses the hunt, whatever the day.
	 */
	public static boolean shouldUseHunt(MinecraftServer server, ServerLevel level) {
		if (level.dimension().equals(Level.END)) {
			return true;
		}
		return day(server) >= huntStartDay();
	}

	/**
	 * Before the hunt this moves from 420 down to 260 ticks as escalation progresses. With
	 * huntStartDay 5 on day 3, progress 2/3 gives 313.
	 */
	public static int anomalyCooldownMin() {
		if (phase() == Phase.HUNT) {
			return 140;
		}
		return (int) Math.round(lerp(420, 260, escalationProgress(Math.max(1, state.highestSeenDay))));
	}

	/**
	 * Random extra cooldown, from 420 down to 300 before the hunt. With huntStartDay 5 on day 3 it
	 * gives 340.
	 */
	public static int anomalyCooldownRandom() {
		if (phase() == Phase.HUNT) {
			return 260;
		}
		return (int) Math.round(lerp(420, 300, escalationProgress(Math.max(1, state.highestSeenDay))));
	}

	private static void tickWatchSpawns(MinecraftServer server) {
		ServerPlayer player = findOverworldPlayer(server);
		// With no eligible player, the next watch keeps being pushed one full delay ahead, so a
		// watch does not fire the moment a player arrives.
		if (player == null) {
			state.nextWatchTick = server.getTickCount() + watchDelayForDay(state.highestSeenDay);
			return;
		}

		resetWatchCounterIfNeeded(server);
		int max = watchLimit(server);
		if (state.watchCountToday >= max) {
			return;
		}

		// On the final warning day, timing comes from the ticks left in the day, not from
		// nextWatchTick. Example: after 2 watches, the third waits until 8400 or fewer ticks
		// remain.
		boolean finalWarning = state.highestSeenDay == huntStartDay() - 1;
		if (finalWarning) {
			if (finalWarningRemainingTicks(server) > finalWatchThreshold(state.watchCountToday + 1)) {
				return;
			}
		} else {
			// A value of 0 or less counts as unscheduled and is given a fresh delay.
			if (state.nextWatchTick <= 0L) {
				state.nextWatchTick = server.getTickCount() + watchDelayForDay(state.highestSeenDay);
			}
			if (server.getTickCount() < state.nextWatchTick) {
				return;
			}
		}

		// Only one Kenny at a time; the check repeats on later ticks.
		if (KennySpawnManager.countKenny(server) > 0) {
			return;
		}

		if (KennySpawnManager.spawnWatchNear(player.level(), player, false) != null) {
			onWatchSpawned(server, player);
		} else {
			// A failed spawn retries after 400 ticks (20 s).
			state.nextWatchTick = server.getTickCount() + 400L;
		}
	}

	/**
	 * Records a bed interruption that fires sleepPoseDelayTicks later; a new sleep by the same
	 * player replaces the earlier entry. When KennySkyGifts.isBreathing reports true, the player
	 * is still woken, but no encounter follows.
	 */
	public static void onStartedSleeping(ServerPlayer player, BlockPos sleepingPos) {
		KennyConfig cfg = KennyConfig.get();
		if (!cfg.enableSleepEncounters || !KennyTargeting.validPlayer(player) || player.level().dimension().equals(Level.END) || KennySpawnManager.permanentlyDefeated()) {
			return;
		}
		MinecraftServer server = player.level().getServer();
		load(server);
		updateDay(server);
		int now = server.getTickCount();
		boolean triggerEncounter = !KennySkyGifts.isBreathing(server);
		PENDING_SLEEP_ENCOUNTERS.put(player.getUUID(), new PendingSleepEncounter(sleepingPos.immutable(), now + cfg.sleepPoseDelayTicks, triggerEncounter));
	}

	/**
	 * Allows time to reset only where onStartedSleeping would not queue an interruption; it has no
	 * valid-player check.
	 */
	public static boolean allowResettingTime(ServerPlayer player) {
		return !KennyConfig.get().enableSleepEncounters || player.level().dimension().equals(Level.END) || KennySpawnManager.permanentlyDefeated();
	}

	/**
	 * Due entries are removed whether or not they act. An entry acts only if its player is online,
	 * still asleep and in the same bed position that was recorded.
	 */
	private static void tickPendingSleepEncounters(MinecraftServer server) {
		int now = server.getTickCount();
		Iterator<Map.Entry<UUID, PendingSleepEncounter>> iterator = PENDING_SLEEP_ENCOUNTERS.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<UUID, PendingSleepEncounter> entry = iterator.next();
			PendingSleepEncounter pending = entry.getValue();
			if (now < pending.triggerTick()) {
				continue;
			}
			iterator.remove();
			ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
			if (player == null || !player.isSleeping() || player.getSleepingPos().filter(pending.sleepingPos()::equals).isEmpty()) {
				continue;
			}
			player.stopSleepInBed(true, true);
			// Seconds converted to ticks; 0 or less skips the nausea effect.
			int nauseaTicks = KennyConfig.get().sleepWakeNauseaSeconds * 20;
			if (nauseaTicks > 0) {
				player.addEffect(new MobEffectInstance(MobEffects.NAUSEA, nauseaTicks, 0, false, false));
			}
			if (pending.triggerEncounter()) {
				triggerSleepEncounter(player, pending.sleepingPos());
			}
		}
	}

	/**
	 * sleepWatchCount is read before any spawn, so the message index is the attempt number. The
	 * trap path is chosen from the trap start day or once the watch attempts are used up. The
	 * message is shown even when the trap's TNT roll fails or traps are disabled.
	 */
	private static void triggerSleepEncounter(ServerPlayer player, BlockPos sleepingPos) {
		KennyConfig cfg = KennyConfig.get();
		MinecraftServer server = player.level().getServer();
		int now = server.getTickCount();
		int day = day(server);
		int sleepWatchCount = state.sleepWatchCount;
		boolean useTrap = day >= cfg.sleepTrapStartDay || sleepWatchCount >= cfg.sleepWatchMaxAttempts;

		if (useTrap) {
			if (cfg.enableSleepTraps && player.getRandom().nextInt(100) < cfg.sleepTrapTntChancePercent) {
				spawnSleepTrap(player.level(), sleepingPos);
				// Holds off the hunter spawn for 60 ticks after placing the TNT.
				KennySpawnManager.deferHunterSpawn(server, 60, "sleep trap handoff");
			}
		} else if (finalCountdownActive(server)) {
			PENDING_SLEEP_WATCHES.putIfAbsent(player.getUUID(), now + 20);
		} else if (KennySpawnManager.spawnWatchNear(player.level(), player, true) != null) {
			markSleepWatchSpawned(server);
		} else {
			PENDING_SLEEP_WATCHES.putIfAbsent(player.getUUID(), now + 20);
		}

		KennyActionBar.schedule(player, 0, null, useTrap
				? Component.literal(randomSleepTrapMessage(player, cfg))
				: Component.literal(sleepWatchMessage(cfg, sleepWatchCount + 1)));
	}

	/**
	 * The config string is split on '|', trimmed, and blanks are dropped. Messages cycle by
	 * attempt: with 3 messages, attempt 4 gives index 0. An empty list falls back to the built-in
	 * text.
	 */
	private static String sleepWatchMessage(KennyConfig cfg, int attempt) {
		String[] messages = Arrays.stream(cfg.sleepWatchMessages.split("\\|"))
				.map(String::trim)
				.filter(message -> !message.isEmpty())
				.toArray(String[]::new);
		return messages.length == 0 ? "You are not alone." : messages[Math.floorMod(attempt - 1, messages.length)];
	}

	private static void markSleepWatchSpawned(MinecraftServer server) {
		state.sleepWatchCount++;
		save(server);
	}

	/**
	 * Same parsing as sleepWatchMessage, but the pick is random rather than by attempt.
	 */
	private static String randomSleepTrapMessage(ServerPlayer player, KennyConfig cfg) {
		String[] messages = Arrays.stream(cfg.sleepTrapMessages.split("\\|"))
				.map(String::trim)
				.filter(message -> !message.isEmpty())
				.toArray(String[]::new);
		return messages.length == 0 ? "Wake up." : messages[player.getRandom().nextInt(messages.length)];
	}

	private static void tickPendingSleepWatch(MinecraftServer server) {
		// Offline players are dropped first, so the lookup below normally finds the player.
		PENDING_SLEEP_WATCHES.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
		if (PENDING_SLEEP_WATCHES.isEmpty() || KennySpawnManager.countKenny(server) > 0) {
			return;
		}

		// Only one entry is handled per tick, the first in HashMap iteration order, which is
		// unspecified.
		var pending = PENDING_SLEEP_WATCHES.entrySet().iterator().next();
		if (server.getTickCount() < pending.getValue()) {
			return;
		}

		UUID playerId = pending.getKey();
		int count = state.sleepWatchCount;
		// Once traps apply, the queued watch is discarded instead of spawned.
		if (state.highestSeenDay >= KennyConfig.get().sleepTrapStartDay || count >= KennyConfig.get().sleepWatchMaxAttempts) {
			PENDING_SLEEP_WATCHES.remove(playerId);
			return;
		}

		ServerPlayer player = server.getPlayerList().getPlayer(playerId);
		if (player != null && KennyTargeting.validPlayer(player) && !player.level().dimension().equals(Level.END)
				&& KennySpawnManager.spawnWatchNear(player.level(), player, true) != null) {
			PENDING_SLEEP_WATCHES.remove(playerId);
			markSleepWatchSpawned(server);
		} else {
			// On failure the same entry is retried 20 ticks later.
			pending.setValue(server.getTickCount() + 20);
		}
	}

	/**
	 * Places primed TNT centred on the block above the bed position, raised 0.1, with no owner,
	 * and sets its fuse from config.
	 */
	private static void spawnSleepTrap(ServerLevel level, BlockPos sleepingPos) {
		BlockPos spawn = sleepingPos.above();
		PrimedTnt tnt = new PrimedTnt(level, spawn.getX() + 0.5, spawn.getY() + 0.10, spawn.getZ() + 0.5, null);
		tnt.setFuse(KennyConfig.get().sleepTrapFuseTicks);
		level.addFreshEntity(tnt);
	}

	/**
	 * Counts the watch for the current day and shows its text before scheduling the next one.
	 */
	private static void onWatchSpawned(MinecraftServer server, ServerPlayer player) {
		state.watchCountToday++;
		state.watchCountDay = state.highestSeenDay;
		sendWatchText(player, state.highestSeenDay, state.watchCountToday);

		if (state.highestSeenDay == huntStartDay() - 1) {
			state.nextWatchTick = server.getTickCount() + 20L;
		} else {
			// The gap shrinks as the hunt nears. With huntStartDay 5 on day 2: extraDays is 2, the
			// minimum is 150 s and the random part is 0 to 209 s, so the next watch comes 150 to
			// 359 s later (3000 to 7180 ticks).
			int extraDays = Math.max(0, huntStartDay() - state.highestSeenDay - 1);
			int minimumSeconds = 90 + (extraDays * 30);
			int randomSeconds = 150 + (extraDays * 30);
			state.nextWatchTick = server.getTickCount() + 20L * (minimumSeconds + player.getRandom().nextInt(randomSeconds));
		}
		save(server);
	}

	/**
	 * Announces each new Kenny day once per valid player: the day text at once, the objective 60
	 * ticks later, and a sky gift scheduled. Each announced day is persisted per player, and
	 * entries for offline players are pruned.
	 */
	private static void tickDayNotices(MinecraftServer server) {
		int day = Math.max(1, state.highestSeenDay);
		long now = server.getTickCount();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!KennyTargeting.validPlayer(player)) {
				continue;
			}
			// A new entry starts from the higher of the persisted notice day and gift day, so a
			// rejoining player is not told about a day already seen.
			PlayerNoticeState notice = PLAYER_NOTICES.computeIfAbsent(player.getUUID(), id -> new PlayerNoticeState(
					now + JOIN_DAY_NOTICE_DELAY_TICKS,
					Math.max(
							state.dayNoticeDays.getOrDefault(id.toString(), 0),
							state.giftDeliveredDays.getOrDefault(id.toString(), 0)
					)
			));
			// Scheduling happens only on the first tick of a new day. The delay is 280 ticks for a
			// player never notified in this entry, otherwise 120.
			if (notice.notifiedDay != day && notice.pendingDay != day) {
				notice.pendingDay = day;
				notice.notifyTick = notice.notifiedDay <= 0
						? now + JOIN_DAY_NOTICE_DELAY_TICKS
						: now + DAY_CHANGE_NOTICE_DELAY_TICKS;
			}
			if (notice.pendingDay != day || now < notice.notifyTick) {
				continue;
			}
			KennyActionBar.schedule(player, 0, "day-" + day, Component.translatable("message.kenny.day", day));
			KennyActionBar.schedule(player, OBJECTIVE_NOTICE_DELAY_TICKS, "day-objective-" + day, objectiveText(day));
			KennySkyGifts.schedule(player, day);
			notice.notifiedDay = day;
			notice.pendingDay = 0;
			state.dayNoticeDays.merge(player.getUUID().toString(), day, Math::max);
			save(server);
		}
		PLAYER_NOTICES.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
	}

	/**
	 * With huntStartDay 3: day 1 is survive, day 2 prepare, day 3 kill_dragon, day 4 end_this, and
	 * day 5 on no_time.
	 */
	private static Component objectiveText(int day) {
		if (day <= 1) {
			return Component.translatable("message.kenny.objective.survive");
		}
		int huntAge = day - huntStartDay();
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

	private static void sendWatchText(ServerPlayer player, int day, int watchCount) {
		Component text = watchText(day, watchCount);
		if (text == null) {
			return;
		}
		KennyActionBar.schedule(player, 0, null, text);
		// The close whisper is used from day 2 on, for the fourth watch of the day and later.
		playDialogWhisper(player, day >= 2 && watchCount >= MIN_WATCHES);
	}

	/**
	 * Returns null when a watch has no line, and sendWatchText then plays nothing. On day 1 only
	 * the first three watches speak, and the day count is clamped to at least 1.
	 */
	private static Component watchText(int day, int watchCount) {
		if (day <= 1) {
			int daysLeft = Math.max(1, huntStartDay() - day);
			return switch (watchCount) {
				case 1 -> Component.translatable("message.kenny.watch.what_doing");
				case 2 -> Component.translatable("message.kenny.watch.leave_world");
				case 3 -> Component.translatable("message.kenny.watch.days_to_leave", daysLeft);
				default -> null;
			};
		}

		int daysLeft = huntStartDay() - day;
		// On the final warning day, watches 4 to 8 count down from 5 to 1, ending at the eighth
		// watch (MAX_WATCHES).
		if (daysLeft == 1) {
			return switch (watchCount) {
				case 1 -> Component.translatable("message.kenny.watch.still_here");
				case 2 -> Component.translatable("message.kenny.watch.one_day_left");
				case 3 -> Component.translatable("message.kenny.watch.count");
				case 4 -> Component.literal("5");
				case 5 -> Component.literal("4");
				case 6 -> Component.literal("3");
				case 7 -> Component.literal("2");
				case 8 -> Component.literal("1");
				default -> null;
			};
		}

		if (daysLeft > 1) {
			return switch (watchCount) {
				case 1 -> Component.translatable("message.kenny.watch.still_here");
				case 2 -> Component.translatable("message.kenny.watch.days_left", daysLeft);
				case 3 -> Component.translatable("message.kenny.watch.closer");
				default -> null;
			};
		}

		return null;
	}

	/**
	 * A close whisper is louder and lower, with pitch 0.82 to 0.90; a distant one has pitch 0.90
	 * to 1.06. From day 3 a close whisper also adds a scream.
	 */
	private static void playDialogWhisper(ServerPlayer player, boolean close) {
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		float volume = close ? 1.15F : 0.90F;
		float pitch = close ? 0.82F + player.getRandom().nextFloat() * 0.08F : 0.90F + player.getRandom().nextFloat() * 0.16F;
		KennySounds.play(level, player.getX(), player.getY() + 0.60, player.getZ(),
				KennySounds.KENNY_WHISPER, SoundSource.HOSTILE, volume, pitch);
		if (close && state.highestSeenDay >= 3) {
			KennySounds.play(level, player.getX(), player.getY() + 0.60, player.getZ(),
					KennySounds.KENNY_SCREAM, SoundSource.HOSTILE, 0.55F, 1.10F);
		}
	}

	private static ServerPlayer findOverworldPlayer(MinecraftServer server) {
		return KennyEncounterDirector.nextOverworldPlayer(server);
	}

	/**
	 * World day is floor(time / 24000) + 1. The base day is fixed on first use so that the saved
	 * Kenny day lines up with the current world day. Example: at time 50,000 with a fresh state,
	 * the world day is 3, the base is 3 and the Kenny day is 1; at 74,000 the Kenny day becomes 2.
	 * Because only higher values are taken, moving the clock back never lowers the day.
	 */
	private static void updateDay(MinecraftServer server) {
		ServerLevel overworld = server.getLevel(Level.OVERWORLD);
		if (overworld == null) {
			return;
		}
		int worldDay = Math.max(1, (int) Math.floorDiv(readTimeOfDay(overworld), 24000L) + 1);
		if (state.baseWorldDay <= 0) {
			state.baseWorldDay = Math.max(1, worldDay - Math.max(1, state.highestSeenDay) + 1);
		}
		int kennyWorldDay = Math.max(1, worldDay - state.baseWorldDay + 1);
		// The final warning day is held until its full countdown of watches has played out.
		if (state.highestSeenDay == huntStartDay() - 1 && kennyWorldDay >= huntStartDay() && state.watchCountToday < MAX_WATCHES) {
			return;
		}
		if (kennyWorldDay > state.highestSeenDay) {
			int oldDay = state.highestSeenDay;
			state.highestSeenDay = kennyWorldDay;
			if (oldDay != kennyWorldDay) {
				// A new day restarts the watch counter and schedules its first watch.
				state.watchCountToday = 0;
				state.watchCountDay = kennyWorldDay;
				state.nextWatchTick = server.getTickCount() + watchDelayForDay(kennyWorldDay);
			}
			save(server);
		}
	}

	/**
	 * Reads the total ticks of the overworld clock through the clock registry; both lookups throw
	 * if the entry is missing.
	 */
	public static long readTimeOfDay(ServerLevel level) {
		Holder.Reference<WorldClock> overworldClock = level.registryAccess()
				.lookupOrThrow(Registries.WORLD_CLOCK)
				.getOrThrow(WorldClocks.OVERWORLD);
		return level.getServer().clockManager().getTotalTicks(overworldClock);
	}

	/**
	 * Everything after the identity check runs only for a new server instance. It resets the sky
	 * gift and anomaly runtimes, then takes the stored state and migrates the legacy JSON once
	 * while the state is uninitialized. It then normalizes fields, re-syncs the hunt start day and
	 * reschedules the next watch.
	 */
	private static void load(MinecraftServer server) {
		Path path = dataPath(server);
		if (server == loadedServer) {
			return;
		}
		loadedServer = server;
		KennySkyGifts.reset();
		KennyAnomalies.reset();
		state = server.overworld().getDataStorage().computeIfAbsent(KennyDayState.TYPE);
		if (!state.initialized) {
			if (Files.exists(path)) {
				try {
					LegacyState legacy = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), LegacyState.class);
					if (legacy != null) {
						state.baseWorldDay = legacy.baseWorldDay;
						state.highestSeenDay = legacy.highestSeenDay;
						state.watchCountToday = legacy.watchCountToday;
						state.watchCountDay = legacy.watchCountDay;
						state.nextWatchTick = legacy.nextWatchTick;
						state.kennyKillCount = legacy.kennyKillCount;
						state.configuredHuntStartDay = legacy.configuredHuntStartDay;
						KennyMod.LOGGER.info("Migrated legacy Kenny day state from {}", path);
					}
				} catch (Exception e) {
					KennyMod.LOGGER.error("Invalid legacy Kenny world state {}; ignoring it", path, e);
				}
			}
			state.initialized = true;
		}
		// Clamps stored values that may be missing or invalid: day at least 1, base at least 0,
		// and the watch day defaults to the current day.
		state.highestSeenDay = Math.max(1, state.highestSeenDay);
		if (state.baseWorldDay < 0) {
			state.baseWorldDay = 0;
		}
		if (state.watchCountDay <= 0) {
			state.watchCountDay = state.highestSeenDay;
		}
		syncConfiguredHuntStartDay(server);
		state.nextWatchTick = server.getTickCount() + watchDelayForDay(state.highestSeenDay);
		PLAYER_NOTICES.clear();
		PENDING_SLEEP_ENCOUNTERS.clear();
		PENDING_SLEEP_WATCHES.clear();
		save(server);
	}

	/**
	 * Restarts the daily watch counter whenever its recorded day lags the current Kenny day.
	 */
	private static void resetWatchCounterIfNeeded(MinecraftServer server) {
		if (state.watchCountDay == state.highestSeenDay) {
			return;
		}
		state.watchCountDay = state.highestSeenDay;
		state.watchCountToday = 0;
		state.nextWatchTick = server.getTickCount() + watchDelayForDay(state.highestSeenDay);
		save(server);
	}

	/**
	 * Hunt days need no delay. Before that, the delay falls from the configured initial delay
	 * toward at most 300 ticks. Example: an initial 60 s (1200 ticks) with huntStartDay 5 on day 3
	 * gives progress 2/3, so 600 ticks.
	 */
	private static int watchDelayForDay(int day) {
		if (day >= huntStartDay()) {
			return 0;
		}
		int initialDelay = KennyConfig.get().initialWatchDelaySeconds * 20;
		int finalDelay = Math.min(initialDelay, FINAL_DAY_FIRST_WATCH_DELAY_TICKS);
		return (int) Math.round(lerp(initialDelay, finalDelay, escalationProgress(day)));
	}

	/**
	 * True on the final warning day while fewer than 8 watches have happened and no more than 8400
	 * ticks of the day remain.
	 */
	private static boolean finalCountdownActive(MinecraftServer server) {
		return state.highestSeenDay == huntStartDay() - 1
				&& state.watchCountToday < MAX_WATCHES
				&& finalWarningRemainingTicks(server) <= FINAL_COUNTDOWN_START_REMAINING_TICKS;
	}

	/**
	 * Returns Integer.MAX_VALUE before the final warning day or without an overworld. It returns 0
	 * once the clock has passed into the hunt day, which happens while updateDay holds the day
	 * back. Otherwise it gives the ticks to the next 24000 boundary; for example, time 67,000
	 * leaves 5,000.
	 */
	private static int finalWarningRemainingTicks(MinecraftServer server) {
		if (state.highestSeenDay < huntStartDay() - 1) {
			return Integer.MAX_VALUE;
		}

		ServerLevel overworld = server.getLevel(Level.OVERWORLD);
		if (overworld == null) {
			return Integer.MAX_VALUE;
		}

		long time = readTimeOfDay(overworld);
		int worldDay = Math.max(1, (int) Math.floorDiv(time, 24000L) + 1);
		int kennyWorldDay = Math.max(1, worldDay - state.baseWorldDay + 1);
		if (kennyWorldDay >= huntStartDay()) {
			return 0;
		}
		return 24000 - (int) Math.floorMod(time, 24000L);
	}

	/**
	 * Watch n fires once the remaining ticks are at or below its threshold. The first fires 3000
	 * ticks into the day, and the eighth and any later ones at 900 remaining.
	 */
	private static int finalWatchThreshold(int watchCount) {
		return switch (watchCount) {
			case 1 -> 21000;
			case 2 -> 16000;
			case 3 -> 8400;
			case 4 -> 6900;
			case 5 -> 5400;
			case 6 -> 3900;
			case 7 -> 2400;
			default -> 900;
		};
	}

	public static int daysUntilHunt(MinecraftServer server) {
		return Math.max(0, huntStartDay() - day(server));
	}

	/**
	 * After a config change, the hunt start day is compared again and the next watch is
	 * rescheduled with the new delays.
	 */
	public static void onConfigReload(MinecraftServer server) {
		load(server);
		updateDay(server);
		syncConfiguredHuntStartDay(server);
		state.nextWatchTick = server.getTickCount() + watchDelayForDay(state.highestSeenDay);
		save(server);
	}

	/**
	 * A stored value of 0 or less is read as 3. A changed hunt start day restarts the daily watch
	 * counter and schedule. This method does not call save, so its callers do.
	 */
	private static void syncConfiguredHuntStartDay(MinecraftServer server) {
		int current = huntStartDay();
		int previous = state.configuredHuntStartDay <= 0 ? 3 : state.configuredHuntStartDay;
		state.configuredHuntStartDay = current;
		if (previous == current) {
			return;
		}
		state.watchCountToday = 0;
		state.watchCountDay = state.highestSeenDay;
		state.nextWatchTick = server.getTickCount() + watchDelayForDay(state.highestSeenDay);
	}

	private static int huntStartDay() {
		return KennyConfig.get().huntStartDay;
	}

	/**
	 * Runs from 0 on day 1 to 1 on the final warning day, and is fixed at 1 if that day is 1 or
	 * earlier. Example: huntStartDay 5 on day 2 gives 1/3.
	 */
	private static double escalationProgress(int day) {
		int finalWarningDay = huntStartDay() - 1;
		return finalWarningDay <= 1 ? 1.0 : Math.clamp((day - 1.0) / (finalWarningDay - 1.0), 0.0, 1.0);
	}

	private static double lerp(double start, double end, double progress) {
		return start + (end - start) * progress;
	}

	/**
	 * Only marks the stored state dirty; the write happens when the data storage saves.
	 */
	private static void save(MinecraftServer server) {
		state.setDirty();
	}

	/**
	 * Location of the legacy JSON state, used only during migration in load.
	 */
	private static Path dataPath(MinecraftServer server) {
		return server.getWorldPath(LevelResource.ROOT).resolve("kenny_day_rules.json");
	}

	public enum Phase {
		WARNING,
		ESCALATION,
		HUNT
	}

	/**
	 * Gson target for the legacy file; its field names must match the file's keys.
	 */
	private static final class LegacyState {
		int baseWorldDay;
		int highestSeenDay = 1;
		int watchCountToday;
		int watchCountDay;
		long nextWatchTick;
		int kennyKillCount;
		int configuredHuntStartDay = KennyConfig.get().huntStartDay;
	}

	/**
	 * notifiedDay is the last day announced and pendingDay is the day waiting to be shown, with 0
	 * meaning none. huntNotifiedDay is the hunt start day whose hunt text was already sent.
	 */
	private static final class PlayerNoticeState {
		long notifyTick;
		int notifiedDay;
		int pendingDay;
		int huntNotifiedDay;

		PlayerNoticeState(long notifyTick, int notifiedDay) {
			this.notifyTick = notifyTick;
			this.notifiedDay = notifiedDay;
		}
	}

	/**
	 * triggerTick is the server tick at which the interruption fires. triggerEncounter false means
	 * the player is only woken.
	 */
	private record PendingSleepEncounter(BlockPos sleepingPos, int triggerTick, boolean triggerEncounter) {
	}
}
