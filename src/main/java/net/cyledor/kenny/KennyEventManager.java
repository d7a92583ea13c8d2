/*
 * Runs a server-side horror schedule: on every 100th tick it picks per-player encounters in the
 * overworld and the End from the world day, the night window and random rolls. An encounter plays
 * sounds, particles, status effects and chat lines, or spawns a KennyEntity near the player.
 * initialize hooks the server tick, server stop and player join. Each tick first delivers due chat
 * lines; on an encounter pass it either clears every loaded Kenny once the world is defeated, or
 * checks for a dragon kill and walks each level. Cooldowns, pending lines and one-time flags sit
 * in static collections keyed by player UUID and measured in server tick counts, while
 * KennyWorldState holds the lasting defeated and first-screech flags that gate which branch runs.
 */
package net.cyledor.kenny;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.cyledor.kenny.entity.KennyEntity;
import net.cyledor.kenny.world.KennyDayManager;

public final class KennyEventManager {
	/**
	 * Ticks between encounter passes, five seconds at 20 ticks per second; the totem tests also
	 * use it as the width of their firing window.
	 */
	private static final int CHECK_INTERVAL = 100;
	/**
	 * Cooldown in ticks after the first screech, 1800 ticks or 90 seconds, used directly without
	 * the seconds-times-20 step used elsewhere.
	 */
	private static final long PLAYER_MAJOR_COOLDOWN = 1800L;
	/**
	 * Respite in ticks granted by markTemporaryDefeat, 3600 ticks or three minutes.
	 */
	private static final long TEMP_DEFEAT_COOLDOWN = 3600L;
	/**
	 * Tick before which a player gets no new encounter; the overworld and End passes share it, so
	 * a cooldown set in one dimension also holds in the other.
	 */
	private static final Map<UUID, Long> playerCooldowns = new HashMap<>();
	/**
	 * Tick until which overworld encounters skip the player; ambient bursts and the totem still
	 * run during it.
	 */
	private static final Map<UUID, Long> temporarySafety = new HashMap<>();
	/**
	 * Kept apart from playerCooldowns so ambient bursts keep their own rhythm alongside
	 * encounters.
	 */
	private static final Map<UUID, Long> anomalyCooldowns = new HashMap<>();
	/**
	 * Tick after which the End pass respawns Kenny for a player; each entry is consumed once.
	 */
	private static final Map<UUID, Long> endRespawnTicks = new HashMap<>();
	/**
	 * Players already given the join intro in this server run, so a rejoin does not repeat it.
	 */
	private static final Set<UUID> introShown = new HashSet<>();
	private static final Set<UUID> firstDayScenePlayed = new HashSet<>();
	/**
	 * Pending chat lines, scanned in full on every tick.
	 */
	private static final List<ScheduledMessage> scheduledMessages = new ArrayList<>();
	/**
	 * Set once a live dragon has been seen in this server run; a kill counts only after that.
	 */
	private static boolean sawDragonAlive;

	private KennyEventManager() {
	}

	public static void initialize() {
		ServerTickEvents.END_SERVER_TICK.register(KennyEventManager::tickServer);
		// The maps hold tick numbers and players of one world, so they are emptied when its server
		// stops, before another world starts in the same session.
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
			playerCooldowns.clear();
			temporarySafety.clear();
			anomalyCooldowns.clear();
			endRespawnTicks.clear();
			introShown.clear();
			firstDayScenePlayed.clear();
			scheduledMessages.clear();
			sawDragonAlive = false;
		});
		// The join work is queued with server.execute, so the intro runs as a server task rather
		// than inside the connection callback.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> server.execute(() -> {
			ServerPlayer player = handler.player;
			ServerLevel world = player.level();
			// Days count from 1: game time 100000 gives 100000 / 24000 = 4, plus one, so day 5;
			// the max keeps the result at 1 or above.
			long day = Math.max(1, server.overworld().getLevelData().getGameTime() / 24000L + 1L);
			showIntroIfNeeded(world, player, day);
		}));
	}

	private static void tickServer(MinecraftServer server) {
		// Delivery runs before the interval check, so scheduled lines land on their own tick
		// rather than on the next encounter pass.
		deliverScheduledMessages(server);

		if (server.getTickCount() % CHECK_INTERVAL != 0) {
			return;
		}

		ServerLevel overworld = server.overworld();
		// While defeated, each pass discards every loaded Kenny, so any that appear later are gone
		// within 100 ticks, and no encounter runs.
		if (KennyWorldState.isDefeated(overworld)) {
			removeAllKenny(server);
			return;
		}

		checkDragonEnding(server);
		// The dragon check can set the defeated flag itself, so it is read again to keep this pass
		// from spawning anything after the seal.
		if (KennyWorldState.isDefeated(overworld)) {
			return;
		}

		for (ServerLevel world : server.getAllLevels()) {
			tickWorld(world, server.getTickCount());
		}
	}

	private static void tickWorld(ServerLevel world, long tick) {
		// Peaceful levels get nothing; the End has its own loop, and any other dimension besides
		// the overworld is skipped.
		if (world.getDifficulty() == Difficulty.PEACEFUL) {
			return;
		}
		if (world.dimension() == Level.END) {
			tickEndWorld(world, tick);
			return;
		}
		if (world.dimension() != Level.OVERWORLD) {
			return;
		}

		long day = Math.max(1, world.getLevelData().getGameTime() / 24000L + 1L);
		boolean night = isNight(world);
		KennyWorldState state = KennyWorldState.getOrCreate(world);
		// Horror level follows the day clamped to 1..10, so day 14 stores 10.
		state.setGlobalHorrorLevel((int) Mth.clamp(day, 1L, 10L));

		for (ServerPlayer player : world.players()) {
			// Creative and spectator players are exempt from everything below, ambient effects
			// included.
			if (player.isCreative() || player.isSpectator()) {
				continue;
			}

			// Totem and ambient effects run before the safety check, so a player under temporary
			// safety still hears them.
			tickKennyTotemHeld(world, player, tick);
			tickAmbientAnomaly(world, player, day, night, tick);
			if (temporarySafety.getOrDefault(player.getUUID(), 0L) > tick) {
				continue;
			}

			// The first screech comes before the cooldown check, so it fires on the first night
			// pass from day 5 even for a cooling-down player; the flag it sets sends later players
			// in the pass down the normal path.
			if (day >= 5 && night && !KennyWorldState.isFirstScreechTriggered(world)) {
				triggerFirstScreech(world, player, tick);
				continue;
			}

			if (playerCooldowns.getOrDefault(player.getUUID(), 0L) > tick) {
				continue;
			}

			runPhaseEncounter(world, player, day, night, tick);
		}
	}

	private static void tickEndWorld(ServerLevel world, long tick) {
		// Runs whatever the day, but only while a live dragon is loaded and the End is not marked
		// defeated.
		if (KennyWorldState.isDefeated(world) || !isDragonAlive(world)) {
			return;
		}

		for (ServerPlayer player : world.players()) {
			if (player.isCreative() || player.isSpectator()) {
				continue;
			}

			// The End's own first-screech flag makes this greeting play once, for whichever player
			// is handled first.
			if (!KennyWorldState.isFirstScreechTriggered(world)) {
				KennyWorldState.setFirstScreechTriggered(world, true);
				player.sendSystemMessage(Component.literal("The End heard you."));
				player.sendSystemMessage(Component.literal("Kenny waited here."));
				playAtPlayer(world, player, ModSounds.JUMPSCARE_SCREAM, 1.4F, 0.75F);
				playAtPlayer(world, player, ModSounds.STARE_LOW_DRONE, 0.9F, 0.55F);
			}

			// A due respawn takes this player's whole turn: the entry is removed whether or not
			// Kenny spawns, and the pass moves on.
			Long respawnAt = endRespawnTicks.get(player.getUUID());
			if (respawnAt != null && respawnAt <= tick) {
				endRespawnTicks.remove(player.getUUID());
				// 72 blocks is a squared distance of 5184; with a Kenny already that close the
				// respawn is dropped.
				if (!hasKennyNearby(world, player, 72.0)) {
					player.sendSystemMessage(Component.literal("Kenny rises."));
					playEndKennyOmen(world, player);
					// The respawn comes closer, 10 to 18 blocks, with only a 160-tick cooldown
					// after it.
					spawnKenny(world, player, 10, 18, true);
					playerCooldowns.put(player.getUUID(), tick + 160L);
				}
				continue;
			}

			// Otherwise a fresh hunter appears 12 to 26 blocks away at most once per 440 ticks,
			// and only with no Kenny within 72 blocks.
			if (playerCooldowns.getOrDefault(player.getUUID(), 0L) > tick || hasKennyNearby(world, player, 72.0)) {
				continue;
			}

			player.sendSystemMessage(Component.literal("The scream is here."));
			playEndKennyOmen(world, player);
			spawnKenny(world, player, 12, 26, true);
			playerCooldowns.put(player.getUUID(), tick + 440L);
		}
	}

	private static void playEndKennyOmen(ServerLevel world, ServerPlayer player) {
		playAtPlayer(world, player, ModSounds.JUMPSCARE_SILENCE_PULL, 0.9F, 0.5F);
		playAtPlayer(world, player, ModSounds.STARE_LOW_DRONE, 1.0F, 0.42F);
		playAtPlayer(world, player, ModSounds.SPAWN_WET_GROWL, 0.85F, 0.58F);
		// Darkness lasts 80 ticks, four seconds, with particles and icon hidden.
		player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0, false, false, false));
		world.sendParticles(ParticleTypes.SCULK_SOUL, player.getX(), player.getY() + 1.5, player.getZ(), 24, 1.0, 1.0, 1.0, 0.035);
		world.sendParticles(ParticleTypes.REVERSE_PORTAL, player.getX(), player.getY() + 1.0, player.getZ(), 42, 1.4, 1.2, 1.4, 0.08);
	}

	private static void showIntroIfNeeded(ServerLevel world, ServerPlayer player, long day) {
		// add returns false for a UUID already present, which limits the intro to once per player
		// per server run.
		if (!introShown.add(player.getUUID())) {
			return;
		}

		// The join tick comes from the server tick count, the same clock deliverScheduledMessages
		// compares; the ten lines spread over 980 ticks, about 49 seconds.
		long now = world.getServer().getTickCount();
		UUID playerId = player.getUUID();
		scheduledMessages.add(new ScheduledMessage(playerId, now + 30L, "..."));
		scheduledMessages.add(new ScheduledMessage(playerId, now + 110L, "Something came through."));
		scheduledMessages.add(new ScheduledMessage(playerId, now + 210L, "Daylight will not hide you."));
		scheduledMessages.add(new ScheduledMessage(playerId, now + 310L, "If Kenny stares, leave."));
		scheduledMessages.add(new ScheduledMessage(playerId, now + 430L, "Live until Night 5."));
		scheduledMessages.add(new ScheduledMessage(playerId, now + 540L, "The screech starts it."));
		scheduledMessages.add(new ScheduledMessage(playerId, now + 650L, "After that, he gets worse."));
		scheduledMessages.add(new ScheduledMessage(playerId, now + 760L, "His totem remembers."));
		scheduledMessages.add(new ScheduledMessage(playerId, now + 870L, "The End knows his name."));
		scheduledMessages.add(new ScheduledMessage(playerId, now + 980L, "Current day: Day " + day + "."));

		playAtPlayer(world, player, ModSounds.STARE_LOW_DRONE, 0.55F, 0.65F);
		world.sendParticles(ParticleTypes.ASH, player.getX(), player.getY() + 1.0, player.getZ(), 18, 0.8, 0.7, 0.8, 0.01);
	}

	/**
	 * Due lines go out in list order, so lines due on the same tick keep their insertion order; a
	 * line whose player is offline at that moment is dropped, not held. Removing through the
	 * iterator lets entries leave the list during the scan.
	 */
	private static void deliverScheduledMessages(MinecraftServer server) {
		long now = server.getTickCount();
		Iterator<ScheduledMessage> iterator = scheduledMessages.iterator();
		while (iterator.hasNext()) {
			ScheduledMessage scheduled = iterator.next();
			if (scheduled.deliverAtTick() > now) {
				continue;
			}

			ServerPlayer player = server.getPlayerList().getPlayer(scheduled.playerId());
			if (player != null) {
				player.sendSystemMessage(Component.literal(scheduled.message()));
			}
			iterator.remove();
		}
	}

	private static void runPhaseEncounter(ServerLevel world, ServerPlayer player, long day, boolean night, long tick) {
		if (hasKennyNearby(world, player, 72.0)) {
			return;
		}

		// One roll picks the outcome: below chance a full scene, in the next band an omen with a
		// cooldown, above both nothing, so the player rolls again next pass.
		float roll = world.getRandom().nextFloat();
		if (!KennyWorldState.isFirstScreechTriggered(world)) {
			// On day 1 the scripted scene runs once per player, and only after the server has run
			// more than 700 ticks.
			if (day == 1L && tick > 700L && firstDayScenePlayed.add(player.getUUID())) {
				runPreScreechScene(world, player, day, night, tick);
				return;
			}

			// Day 1 by day gives a scene below 0.56 and an omen from 0.56 to 0.76; from day 3 at
			// night the scene band reaches 0.80 and the omen band covers the rest to 1.0, so every
			// roll acts.
			float chance = night ? 0.72F : 0.56F;
			if (day >= 3L) {
				chance += 0.08F;
			}
			if (roll < chance) {
				runPreScreechScene(world, player, day, night, tick);
			} else if (roll < chance + 0.20F) {
				playOmenAtPlayer(world, player, night);
				// 45 seconds at night or 60 by day, times 20 for ticks.
				playerCooldowns.put(player.getUUID(), tick + (night ? 45L : 60L) * 20L);
			}
		} else if (day >= 5L) {
			float chance = postScreechChance(day, night);
			if (roll < chance) {
				runPostScreechHunt(world, player, day, night, tick);
			} else if (roll < chance + 0.24F) {
				warn(player, postScreechOmen(day, night));
				playPostScreechOmen(world, player, day, night);
				// The omen cooldown loses two seconds per day: day 5 gives 50 - 10 = 40 seconds,
				// and from day 9 the cut is capped at 18, giving 32.
				playerCooldowns.put(player.getUUID(), tick + Math.max(28L, 50L - Math.min(18L, day * 2L)) * 20L);
			}
		}
	}

	/**
	 * Day 8 night: 0.58 + 3 * 0.045 + 0.08 = 0.795. Day 10 night would reach 0.58 + 0.225 + 0.08 +
	 * 0.08 = 0.965 and is capped at 0.88; the per-day part stops growing at 0.26 from day 11.
	 */
	private static float postScreechChance(long day, boolean night) {
		float chance = night ? 0.58F : 0.32F;
		chance += Math.min(0.26F, Math.max(0, day - 5L) * 0.045F);
		if (day >= 8L && night) {
			chance += 0.08F;
		}
		if (day >= 10L) {
			chance += 0.08F;
		}
		return Math.min(0.88F, chance);
	}

	private static void runPostScreechHunt(ServerLevel world, ServerPlayer player, long day, boolean night, long tick) {
		// Pressure is the number of days past 5, held between 0 and 10.
		int pressure = (int) Math.min(10L, Math.max(0, day - 5L));
		int minDistance = night ? 24 : 30;
		int maxDistance = night ? 44 : 56;
		minDistance -= pressure;
		maxDistance -= pressure * 2;
		if (day >= 8L && night) {
			minDistance -= 4;
			maxDistance -= 6;
		}
		if (day >= 10L) {
			minDistance -= 5;
			maxDistance -= 8;
		}

		// Day 10 night: pressure 5 gives 19 and 34, the late-night cut 15 and 28, the day-10 cut
		// 10 and 20; the floors then raise min to 12 and max to 12 + 10 = 22.
		minDistance = Math.max(12, minDistance);
		maxDistance = Math.max(minDistance + 10, maxDistance);
		warn(player, warningForDay(day, night));
		playPostScreechOmen(world, player, day, night);
		spawnKenny(world, player, minDistance, maxDistance, true);
		// Day 10 night: max(38, 88 - 35 - 10) = 43 seconds.
		long cooldownSeconds = Math.max(38L, 88L - pressure * 7L - (night ? 10L : 0L));
		playerCooldowns.put(player.getUUID(), tick + cooldownSeconds * 20L);
	}

	private static void runPreScreechScene(ServerLevel world, ServerPlayer player, long day, boolean night, long tick) {
		playOmenAtPlayer(world, player, night);
		// A stalker follows at night or from day 3; by day on day 1 or 2 it does not.
		boolean follows = night || day >= 3L;
		int minDistance = night ? 26 : 38;
		int maxDistance = night ? 44 : 58;
		int duration = night ? 560 : 400;
		if (day == 1L && night) {
			follows = true;
			minDistance = 22;
			maxDistance = 38;
			duration = 640;
		}
		if (day >= 3L) {
			minDistance -= night ? 6 : 8;
			maxDistance -= night ? 8 : 10;
			duration += 120;
		}
		if (day >= 4L) {
			minDistance -= 6;
			maxDistance -= 6;
			duration += 100;
		}

		warn(player, preScreechWarning(day, night));
		// Day 4 night: min 26 - 6 - 6 = 14 is raised to 20, max 44 - 8 - 6 = 30, duration 560 +
		// 120 + 100 = 780 ticks, following. Day 2 by day stays 38 to 58 blocks off for 400 ticks
		// without following.
		spawnKenny(world, player, Math.max(20, minDistance), Math.max(30, maxDistance), false, duration, follows);
		playerCooldowns.put(player.getUUID(), tick + (night ? 75L : 95L) * 20L);
	}

	private static String preScreechWarning(long day, boolean night) {
		// Order matters: day 1 is matched before the night cases, and night from day 4 before
		// night from day 3.
		if (day == 1L && night) {
			return "Kenny is outside.";
		}
		if (day == 1L) {
			return "Kenny is here.";
		}
		if (night && day >= 4L) {
			return "He hears you breathe.";
		}
		if (night && day >= 3L) {
			return "Your steps are not alone.";
		}
		if (night) {
			return "The dark opened.";
		}
		if (day >= 4L) {
			return "He found the daylight.";
		}
		if (day >= 2L) {
			return "He saw you first.";
		}
		return "The world stopped.";
	}

	private static void playOmenAtPlayer(ServerLevel world, ServerPlayer player, boolean night) {
		// Night adds two sounds and soul particles and doubles the ash and more than doubles the
		// smoke.
		playAtPlayer(world, player, night ? ModSounds.STARE_LOW_DRONE : ModSounds.IDLE_BREATH_IN, night ? 0.65F : 0.45F, night ? 0.58F : 0.72F);
		playAtPlayer(world, player, ModSounds.JUMPSCARE_SILENCE_PULL, night ? 0.55F : 0.32F, night ? 0.62F : 0.75F);
		playAtPlayer(world, player, ModSounds.IDLE_BREATH_OUT, night ? 0.50F : 0.32F, 0.70F);
		if (night) {
			playAtPlayer(world, player, ModSounds.NECK_TWITCH_CREAK, 0.42F, 0.70F);
			playAtPlayer(world, player, ModSounds.CLOTH_BONE_RATTLE, 0.38F, 0.68F);
			world.sendParticles(ParticleTypes.SCULK_SOUL, player.getX(), player.getY() + 1.4, player.getZ(), 8, 0.6, 0.7, 0.6, 0.015);
		}
		world.sendParticles(ParticleTypes.ASH, player.getX(), player.getY() + 1.1, player.getZ(), night ? 24 : 12, 0.9, 0.8, 0.9, 0.018);
		world.sendParticles(ParticleTypes.LARGE_SMOKE, player.getX(), player.getY() + 0.2, player.getZ(), night ? 14 : 6, 0.6, 0.2, 0.6, 0.018);
	}

	private static String warningForDay(long day, boolean night) {
		// Thresholds run from the highest day down, so day 11 takes the day-10 line, day 12 on the
		// last one, and day 5 and below share the default.
		if (day >= 12L) {
			return "He will not stop.";
		}
		if (day >= 10L) {
			return night ? "Kenny is done hiding." : "He walks in daylight.";
		}
		if (day >= 9L) {
			return "The End is calling him.";
		}
		if (day >= 8L) {
			return night ? "The night is wrong." : "The day sounds wrong.";
		}
		if (day >= 7L) {
			return "The silence is fake.";
		}
		if (day >= 6L) {
			return night ? "He remembers your path." : "He is closer today.";
		}
		return "He is close.";
	}

	private static String postScreechOmen(long day, boolean night) {
		if (day >= 9L) {
			return "The Dragon keeps him alive.";
		}
		if (day >= 7L) {
			return night ? "The walls are listening." : "Your shadow is late.";
		}
		return night ? "The dark went quiet." : "The air stopped.";
	}

	private static void playPostScreechOmen(ServerLevel world, ServerPlayer player, long day, boolean night) {
		// From day 8 the drone is louder and the particles denser; the breath joins at night or
		// from day 7, the growl from day 9.
		float volume = day >= 8L ? 0.75F : 0.55F;
		playAtPlayer(world, player, ModSounds.STARE_LOW_DRONE, volume, night ? 0.55F : 0.65F);
		if (day >= 7L || night) {
			playAtPlayer(world, player, ModSounds.IDLE_BREATH_OUT, 0.5F, 0.68F);
		}
		if (day >= 9L) {
			playAtPlayer(world, player, ModSounds.SPAWN_WET_GROWL, 0.55F, 0.72F);
		}
		world.sendParticles(ParticleTypes.ASH, player.getX(), player.getY() + 1.0, player.getZ(), day >= 8L ? 34 : 20, 1.0, 0.9, 1.0, 0.025);
		world.sendParticles(ParticleTypes.SCULK_SOUL, player.getX(), player.getY() + 1.5, player.getZ(), day >= 8L ? 14 : 7, 0.7, 0.8, 0.7, 0.018);
	}

	private static void tickAmbientAnomaly(ServerLevel world, ServerPlayer player, long day, boolean night, long tick) {
		// Each pass that gets past the cooldown either plays a burst or only sets a short retry
		// wait of 18 seconds at night or 28 by day.
		if (anomalyCooldowns.getOrDefault(player.getUUID(), 0L) > tick) {
			return;
		}

		float chance = night ? 0.42F : 0.22F;
		chance += Math.min(0.32F, day * 0.035F);
		if (KennyWorldState.isFirstScreechTriggered(world)) {
			chance += 0.18F;
		}
		// Day 5 night after the screech: 0.42 + 0.175 + 0.18 = 0.775; a roll equal to the chance
		// still plays.
		if (world.getRandom().nextFloat() > chance) {
			anomalyCooldowns.put(player.getUUID(), tick + (night ? 18L : 28L) * 20L);
			return;
		}

		playAnomalyBurst(world, player, day, night);
		// Day 5 night: 24 - 10 = 14 seconds, and after the screech 14 - 7 = 7 seconds, so 140
		// ticks.
		long cooldownSeconds = Math.max(7L, (night ? 24L : 38L) - Math.min(18L, day * 2L));
		if (KennyWorldState.isFirstScreechTriggered(world)) {
			cooldownSeconds = Math.max(5L, cooldownSeconds - 7L);
		}
		anomalyCooldowns.put(player.getUUID(), tick + cooldownSeconds * 20L);
	}

	private static void playAnomalyBurst(ServerLevel world, ServerPlayer player, long day, boolean night) {
		double angle = world.getRandom().nextDouble() * Math.PI * 2.0;
		// The source sits on a random circle 4 to 14 blocks from the player at night, or 4 to 11
		// by day, just above the player's feet.
		double distance = 4.0 + world.getRandom().nextDouble() * (night ? 10.0 : 7.0);
		double x = player.getX() + Math.cos(angle) * distance;
		double y = player.getY() + 0.15;
		double z = player.getZ() + Math.sin(angle) * distance;
		// Types 0 to 4 play sounds or ash; from day 5 types 5 and 6 join, adding running steps
		// with two seconds of darkness, or a snap with one second of blindness through the default
		// branch.
		int type = world.getRandom().nextInt(day >= 5L ? 7 : 5);

		switch (type) {
			case 0 -> {
				world.playSound(null, x, y, z, ModSounds.FOOTSTEP_HEAVY_1, SoundSource.HOSTILE, night ? 0.70F : 0.46F, 0.58F);
				world.playSound(null, x, y, z, ModSounds.WEIGHT_SHIFT_THUD, SoundSource.HOSTILE, night ? 0.52F : 0.32F, 0.66F);
			}
			case 1 -> {
				world.playSound(null, x, y, z, ModSounds.FOOTSTEP_HEAVY_2, SoundSource.HOSTILE, night ? 0.68F : 0.42F, 0.62F);
				world.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.IDLE_BREATH_IN, SoundSource.HOSTILE, 0.34F, 0.72F);
			}
			case 2 -> {
				world.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.JUMPSCARE_SILENCE_PULL, SoundSource.HOSTILE, night ? 0.55F : 0.32F, 0.55F);
				world.playSound(null, x, y + 1.0, z, ModSounds.IDLE_BREATH_OUT, SoundSource.HOSTILE, night ? 0.48F : 0.28F, 0.64F);
			}
			case 3 -> {
				world.playSound(null, x, y + 1.2, z, ModSounds.CLOTH_BONE_RATTLE, SoundSource.HOSTILE, night ? 0.62F : 0.40F, 0.68F);
				world.playSound(null, x, y + 1.4, z, ModSounds.NECK_TWITCH_CREAK, SoundSource.HOSTILE, night ? 0.50F : 0.34F, 0.66F);
			}
			case 4 -> {
				world.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.STARE_LOW_DRONE, SoundSource.HOSTILE, night ? 0.54F : 0.34F, 0.48F);
				world.sendParticles(ParticleTypes.ASH, player.getX(), player.getY() + 1.0, player.getZ(), night ? 18 : 8, 0.9, 0.65, 0.9, 0.015);
			}
			case 5 -> {
				world.playSound(null, x, y, z, ModSounds.FOOTSTEP_RUN_1, SoundSource.HOSTILE, 0.58F, 0.72F);
				world.playSound(null, x + 1.2, y, z - 1.2, ModSounds.FOOTSTEP_RUN_2, SoundSource.HOSTILE, 0.54F, 0.74F);
				player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 40, 0, false, false, false));
			}
			default -> {
				world.playSound(null, player.getX(), player.getY(), player.getZ(), ModSounds.JUMPSCARE_CLOSE_SNAP, SoundSource.HOSTILE, 0.44F, 0.62F);
				world.playSound(null, x, y + 1.0, z, ModSounds.SPAWN_WET_GROWL, SoundSource.HOSTILE, 0.46F, 0.62F);
				player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 20, 0, false, false, false));
			}
		}

		if (night || day >= 4L) {
			world.sendParticles(ParticleTypes.SCULK_SOUL, x, y + 1.0, z, day >= 5L ? 8 : 4, 0.35, 0.45, 0.35, 0.012);
		}
		world.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 0.2, z, night ? 10 : 4, 0.45, 0.18, 0.45, 0.012);
	}

	private static void tickKennyTotemHeld(ServerLevel world, ServerPlayer player, long tick) {
		// This runs on every encounter pass, so tick is always a multiple of 100. Each test below
		// fires when a multiple of its interval fell within the 100 ticks since the last pass.
		if (!isKennyTotem(player.getMainHandItem()) && !isKennyTotem(player.getOffhandItem())) {
			return;
		}

		long day = Math.max(1, world.getLevelData().getGameTime() / 24000L + 1L);
		// Intervals shrink with the day: day 1 gives 107, 66 and 141 ticks.
		long anomalyInterval = Math.max(35L, 115L - Math.min(70L, day * 8L));
		long breathInterval = Math.max(24L, 70L - Math.min(38L, day * 4L));
		long blindInterval = Math.max(55L, 150L - Math.min(90L, day * 9L));

		// breathInterval is at most 66, so the remainder is always under 100 and this cue plays on
		// every pass while the totem is held.
		if (tick % breathInterval < CHECK_INTERVAL) {
			playAtPlayer(world, player, world.getRandom().nextBoolean() ? ModSounds.IDLE_BREATH_IN : ModSounds.IDLE_BREATH_OUT, day >= 5L ? 0.62F : 0.46F, 0.52F + world.getRandom().nextFloat() * 0.16F);
			playAtPlayer(world, player, ModSounds.CLOTH_BONE_RATTLE, day >= 5L ? 0.32F : 0.22F, 0.70F);
			world.sendParticles(ParticleTypes.ASH, player.getX(), player.getY() + 0.85, player.getZ(), day >= 5L ? 12 : 6, 0.35, 0.25, 0.35, 0.012);
		}

		// From day 2 anomalyInterval is 99 or less and this fires every pass; on day 1, at 107, it
		// skips passes whose remainder is 100 to 106.
		if (tick % anomalyInterval < CHECK_INTERVAL) {
			SoundEvent sound = switch (world.getRandom().nextInt(5)) {
				case 0 -> ModSounds.FOOTSTEP_HEAVY_1;
				case 1 -> ModSounds.FOOTSTEP_HEAVY_2;
				case 2 -> ModSounds.CLOTH_BONE_RATTLE;
				case 3 -> ModSounds.NECK_TWITCH_CREAK;
				default -> ModSounds.STARE_LOW_DRONE;
			};
			playAtPlayer(world, player, sound, day >= 5L ? 0.62F : 0.42F, 0.55F + world.getRandom().nextFloat() * 0.16F);
			world.sendParticles(ParticleTypes.SCULK_SOUL, player.getX(), player.getY() + 1.2, player.getZ(), day >= 5L ? 9 : 5, 0.35, 0.45, 0.35, 0.012);
			world.sendParticles(ParticleTypes.ASH, player.getX(), player.getY() + 0.8, player.getZ(), day >= 5L ? 20 : 10, 0.7, 0.45, 0.7, 0.018);
		}

		// Day 1 uses 141: tick 700 leaves 136 and is skipped, tick 800 leaves 95 and fires. From
		// day 6 the interval is 96 or less, so it fires every pass.
		if (tick % blindInterval < CHECK_INTERVAL) {
			int darknessSeconds = day >= 8L ? 4 : day >= 5L ? 3 : 2;
			int blindnessSeconds = day >= 8L ? 3 : 2;
			player.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 20 * darknessSeconds, 0, false, false, false));
			player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 20 * blindnessSeconds, 0, false, false, false));
			playAtPlayer(world, player, ModSounds.JUMPSCARE_SILENCE_PULL, 0.48F, 0.58F);
			playAtPlayer(world, player, ModSounds.IDLE_BREATH_OUT, 0.36F, 0.62F);
			world.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, player.getX(), player.getY() + 1.0, player.getZ(), 10, 0.45, 0.45, 0.45, 0.035);
		}
	}

	private static boolean isKennyTotem(ItemStack stack) {
		// Only a totem of undying whose custom name reads exactly "Kenny Totem" counts; without a
		// custom name the check fails.
		if (!stack.is(Items.TOTEM_OF_UNDYING)) {
			return false;
		}
		Component customName = stack.get(DataComponents.CUSTOM_NAME);
		return customName != null && "Kenny Totem".equals(customName.getString());
	}

	private static void triggerFirstScreech(ServerLevel world, ServerPlayer player, long tick) {
		warn(player, "Night 5.");
		playAtPlayer(world, player, ModSounds.JUMPSCARE_SILENCE_PULL, 1.0F, 0.70F);
		playAtPlayer(world, player, ModSounds.JUMPSCARE_SCREAM, 1.7F, 0.78F);
		playAtPlayer(world, player, ModSounds.SPAWN_WET_GROWL, 1.1F, 0.75F);
		playAtPlayer(world, player, ModSounds.STARE_LOW_DRONE, 0.8F, 0.60F);
		scheduledMessages.add(new ScheduledMessage(player.getUUID(), tick + 35L, "The screech found you."));
		scheduledMessages.add(new ScheduledMessage(player.getUUID(), tick + 75L, "Kenny has heard you."));
		scheduledMessages.add(new ScheduledMessage(player.getUUID(), tick + 120L, "Run."));
		scheduledMessages.add(new ScheduledMessage(player.getUUID(), tick + 190L, "Tomorrow gets worse."));
		// The flag is set before the spawn, and the player gets the 1800-tick major cooldown; the
		// follow-up lines arrive 35 to 190 ticks later through the scheduled queue.
		KennyWorldState.setFirstScreechTriggered(world, true);
		spawnKenny(world, player, 18, 32, true);
		playerCooldowns.put(player.getUUID(), tick + PLAYER_MAJOR_COOLDOWN);
	}

	private static void checkDragonEnding(MinecraftServer server) {
		ServerLevel end = server.getLevel(Level.END);
		// Without an End level there is nothing to check.
		if (end == null) {
			return;
		}

		boolean dragonAlive = isDragonAlive(end);
		// Once sealed, tickServer returns before reaching here, so the seal runs only once per
		// defeat.
		if (dragonAlive) {
			sawDragonAlive = true;
		} else if (sawDragonAlive && end.getDragonFight() != null && end.getDragonFight().hasPreviouslyKilledDragon()) {
			// A dragon that is only unloaded is not found either; the dragon fight tells a kill.
			sealKenny(server);
		}
	}

	private static void sealKenny(MinecraftServer server) {
		// The defeated flag lives on the overworld state, which tickServer reads at the top of
		// every pass.
		KennyWorldState.setDefeated(server.overworld(), true);
		endRespawnTicks.clear();
		removeAllKenny(server);
		long now = server.getTickCount();
		// Only players online now get the win lines and effects, each in their own level.
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			UUID playerId = player.getUUID();
			scheduledMessages.add(new ScheduledMessage(playerId, now + 20L, "The Dragon falls."));
			scheduledMessages.add(new ScheduledMessage(playerId, now + 75L, "The scream has no home."));
			scheduledMessages.add(new ScheduledMessage(playerId, now + 130L, "Kenny is sealed."));
			scheduledMessages.add(new ScheduledMessage(playerId, now + 190L, "YOU WIN."));
			scheduledMessages.add(new ScheduledMessage(playerId, now + 250L, "Your world is free."));
			playAtPlayer(player.level(), player, ModSounds.DEATH_FINAL_BREATH, 1.0F, 0.75F);
			player.level().sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.2, player.getZ(), 28, 1.0, 0.8, 1.0, 0.04);
			player.level().sendParticles(ParticleTypes.END_ROD, player.getX(), player.getY() + 1.8, player.getZ(), 36, 1.2, 1.1, 1.2, 0.05);
			player.level().sendParticles(ParticleTypes.ASH, player.getX(), player.getY() + 0.7, player.getZ(), 40, 1.0, 0.5, 1.0, 0.02);
		}
	}

	private static boolean isDragonAlive(ServerLevel end) {
		// Scans every loaded entity of the level; only a living dragon counts.
		for (Entity entity : end.getAllEntities()) {
			if (entity instanceof EnderDragon && entity.isAlive()) {
				return true;
			}
		}
		return false;
	}

	private static void removeAllKenny(MinecraftServer server) {
		for (ServerLevel world : server.getAllLevels()) {
			for (Entity entity : world.getAllEntities()) {
				if (entity instanceof KennyEntity) {
					// discard removes each Kenny outright in every level rather than killing it.
					entity.discard();
				}
			}
		}
	}

	private static boolean spawnKenny(ServerLevel world, ServerPlayer player, int minDistance, int maxDistance, boolean hunter) {
		// The stalking defaults of 320 ticks and no following only matter when hunter is false.
		return spawnKenny(world, player, minDistance, maxDistance, hunter, 320, false);
	}

	private static boolean spawnKenny(ServerLevel world, ServerPlayer player, int minDistance, int maxDistance, boolean hunter, int stalkingTicks, boolean stalkingFollows) {
		// Up to 18 random ring points are tried; the first one the level accepts wins, and false
		// means none did.
		for (int attempt = 0; attempt < 18; attempt++) {
			double angle = world.getRandom().nextDouble() * Math.PI * 2.0;
			// Distance is a whole number from minDistance to maxDistance inclusive; Math.max(1,
			// ...) keeps nextInt valid if max is below min.
			double distance = minDistance + world.getRandom().nextInt(Math.max(1, maxDistance - minDistance + 1));
			int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
			int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
			// Y is the top of the motion-blocking heightmap, ignoring leaves, at the chosen
			// column.
			int y = world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
			BlockPos pos = new BlockPos(x, y, z);
			if (!Level.isInSpawnableBounds(pos)) {
				continue;
			}

			KennyEntity kenny = ModEntities.KENNY.create(world, EntitySpawnReason.EVENT);
			// A null from create ends the whole call instead of trying another position.
			if (kenny == null) {
				return false;
			}

			kenny.setPos(x + 0.5, y, z + 0.5);
			kenny.setYRot(world.getRandom().nextFloat() * 360.0F);
			// Persistence keeps the spawned Kenny from being despawned.
			kenny.setPersistenceRequired();
			// Hunters target the player at once; stalkers get the timed encounter with its
			// duration and following flag instead.
			if (hunter) {
				kenny.setTarget(player);
			} else {
				kenny.setStalkingEncounter(player, stalkingTicks, stalkingFollows);
			}
			// Sounds and particles play only when the level accepts the entity; a refusal moves on
			// to the next attempt.
			if (world.addFreshEntity(kenny)) {
				world.playSound(null, pos, ModSounds.SPAWN_EARTH_RUMBLE, SoundSource.HOSTILE, 0.9F, 0.72F);
				world.playSound(null, pos, ModSounds.SPAWN_BONE_CREAK, SoundSource.HOSTILE, 0.8F, 0.85F);
				playEncounterSpawnEffects(world, pos);
				return true;
			}
		}

		return false;
	}

	private static void playEncounterSpawnEffects(ServerLevel world, BlockPos pos) {
		double x = pos.getX() + 0.5;
		double y = pos.getY();
		double z = pos.getZ() + 0.5;
		world.sendParticles(ParticleTypes.REVERSE_PORTAL, x, y + 1.8, z, 36, 1.0, 1.7, 1.0, 0.08);
		world.sendParticles(ParticleTypes.SCULK_SOUL, x, y + 2.3, z, 12, 0.45, 1.1, 0.45, 0.02);
		world.sendParticles(ParticleTypes.LARGE_SMOKE, x, y + 0.6, z, 38, 0.8, 0.35, 0.8, 0.03);
		world.sendParticles(ParticleTypes.DUST_PLUME, x, y + 0.1, z, 44, 1.1, 0.08, 1.1, 0.05);
	}

	private static boolean hasKennyNearby(ServerLevel world, Player player, double range) {
		// Squared distances avoid a square root; any loaded Kenny in the level counts, not only
		// one tied to this player.
		double rangeSquared = range * range;
		for (Entity entity : world.getAllEntities()) {
			if (entity instanceof KennyEntity && entity.distanceToSqr(player) <= rangeSquared) {
				return true;
			}
		}
		return false;
	}

	private static boolean isNight(ServerLevel world) {
		// Time of day is taken modulo 24000; 12000 through 23500 inclusive is night, so 23600
		// counts as day.
		long time = KennyDayManager.readTimeOfDay(world) % 24000L;
		return time >= 12000L && time <= 23500L;
	}

	private static void warn(ServerPlayer player, String message) {
		player.sendSystemMessage(Component.literal(message));
	}

	private static void playAtPlayer(ServerLevel world, ServerPlayer player, SoundEvent sound, float volume, float pitch) {
		world.playSound(null, player.getX(), player.getY(), player.getZ(), sound, SoundSource.HOSTILE, volume, pitch);
	}

	public static void markTemporaryDefeat(Player player, long worldTick) {
		// Stored against worldTick, then compared with the server tick count in tickWorld, so
		// callers must pass that clock; the player then skips overworld encounters for 3600 ticks.
		temporarySafety.put(player.getUUID(), worldTick + TEMP_DEFEAT_COOLDOWN);
	}

	public static void markEndKennyDeath(Player player, long worldTick) {
		// The first End pass at or after worldTick + 80 handles the respawn, and only while a live
		// dragon is loaded; a new mark replaces an older one.
		endRespawnTicks.put(player.getUUID(), worldTick + 80L);
	}

	/**
	 * Keeps the UUID rather than the player, so the recipient is looked up again when the line is
	 * due.
	 */
	private record ScheduledMessage(UUID playerId, long deliverAtTick, String message) {
	}
}
