/*
 * Schedules and delivers per-player supply drops that fall from above the player some time after a
 * day starts. schedule records one pending gift per player UUID, queues an action-bar prompt and
 * may extend a shared grace window that pauses anomalies and clears spawns. tick, run each server
 * tick, delivers gifts that are due and prunes stale or offline entries. deliver builds the items
 * through gifts and its helpers, spawns them as glowing item entities, and marks the gift received
 * only after every stack spawned. All state is static and server-wide and is cleared by reset.
 */
package net.cyledor.kenny.world;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.levelgen.Heightmap;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.item.KennyRewards;
import net.cyledor.kenny.item.KennyTotems;
import net.cyledor.kenny.registry.KennySounds;
import net.cyledor.kenny.util.KennyTargeting;

public final class KennySkyGifts {
	/**
	 * deliveryTick is an absolute value compared against MinecraftServer.getTickCount, not a
	 * delay.
	 */
	private record PendingGift(int day, long deliveryTick) {}

	/**
	 * Holds at most one gift per player, so scheduling a different day replaces that player's
	 * earlier entry.
	 */
	private static final Map<UUID, PendingGift> PENDING = new HashMap<>();
	/**
	 * Latest tick of any scheduled gift's grace window; schedule only moves it later, and it
	 * returns to 0 on reset or when a config reload leaves PENDING empty.
	 */
	private static long graceUntilTick;
	private static final List<ResourceKey<Enchantment>> USEFUL_BOOKS = List.of(
			Enchantments.MENDING, Enchantments.PROTECTION, Enchantments.UNBREAKING, Enchantments.EFFICIENCY,
			Enchantments.FORTUNE, Enchantments.POWER, Enchantments.FEATHER_FALLING, Enchantments.RESPIRATION);
	/**
	 * Day 1 and day 2 both use index 0; from day 2 the keys cycle with floorMod(day - 2, 8), so
	 * day 3 gets index 1 and day 10 wraps back to 0.
	 */
	private static final String[] SUPPLY_MESSAGES = {
			"message.kenny.gift.prepare.1", "message.kenny.gift.prepare.2", "message.kenny.gift.prepare.3",
			"message.kenny.gift.prepare.4", "message.kenny.gift.prepare.5", "message.kenny.gift.prepare.6",
			"message.kenny.gift.prepare.7", "message.kenny.gift.prepare.8"
	};

	private KennySkyGifts() {
	}

	public static void reset() {
		PENDING.clear();
		graceUntilTick = 0L;
	}

	public static void resetPlayer(UUID playerId) {
		PENDING.remove(playerId);
	}

	/**
	 * Day-one entries follow enableDayOneSupply and every other day follows enableSkyGifts, so
	 * turning a flag off cancels gifts already waiting.
	 */
	public static void onConfigReload() {
		KennyConfig cfg = KennyConfig.get();
		PENDING.entrySet().removeIf(entry -> entry.getValue().day == 1
				? !cfg.enableDayOneSupply
				: !cfg.enableSkyGifts);
		if (PENDING.isEmpty()) {
			graceUntilTick = 0L;
		}
	}

	public static void schedule(ServerPlayer player, int day) {
		KennyConfig cfg = KennyConfig.get();
		// Days below 1, disabled gift kinds and days already recorded as received are ignored.
		if (day < 1 || (day == 1 && !cfg.enableDayOneSupply) || (day > 1 && !cfg.enableSkyGifts)
				|| KennyDayManager.hasReceivedGift(player.level().getServer(), player.getUUID(), day)) {
			return;
		}
		PendingGift existing = PENDING.get(player.getUUID());
		// Scheduling the same day again keeps the first delivery tick, so repeated calls don't
		// push the drop back.
		if (existing != null && existing.day == day) {
			return;
		}
		MinecraftServer server = player.level().getServer();
		long now = server.getTickCount();
		// Seconds become ticks at 20 per second; with a 5 s prompt delay, a 10-tick gap and a 10 s
		// drop delay, the prompt shows at now+110 and delivery is at now+310.
		int promptDelay = cfg.skyGiftPromptDelaySeconds * 20 + cfg.actionBarMessageGapTicks;
		long deliveryTick = now + promptDelay + cfg.skyGiftDropDelaySeconds * 20L;
		PENDING.put(player.getUUID(), new PendingGift(day, deliveryTick));
		KennyActionBar.schedule(player, promptDelay, "gift-prompt-" + day, Component.translatable(
				SUPPLY_MESSAGES[day == 1 ? 0 : Math.floorMod(day - 2, SUPPLY_MESSAGES.length)]));
		// Grace lasts skyGiftGraceSeconds past delivery; the pause, spawn removal and hunter
		// preparation run only when this gift pushes the window later than before.
		long newGrace = deliveryTick + cfg.skyGiftGraceSeconds * 20L;
		if (newGrace > graceUntilTick) {
			graceUntilTick = newGrace;
			KennyAnomalies.pauseForGift(server, graceUntilTick);
			KennySpawnManager.removeExisting(server, false);
			if (KennyDayManager.phase() == KennyDayManager.Phase.HUNT) {
				KennySpawnManager.prepareHunterAfterGift(server);
			}
		}
		if (player.level() instanceof ServerLevel level) {
			KennySounds.play(level, player.blockPosition(), KennySounds.WHISPER_DIAMOND, SoundSource.HOSTILE, 1.0F, 0.9F);
		}
	}

	public static boolean isBreathing(MinecraftServer server) {
		// False once the window has passed or after reset sets it to 0.
		return server.getTickCount() < graceUntilTick;
	}

	public static void tick(MinecraftServer server) {
		long now = server.getTickCount();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			if (!KennyTargeting.validPlayer(player)) {
				continue;
			}
			PendingGift gift = PENDING.get(player.getUUID());
			// A day-one entry is dropped once the day counter has moved on, so the day-one supply
			// is never delivered on a later day.
			if (gift != null && gift.day == 1 && KennyDayManager.day(server) != 1) {
				PENDING.remove(player.getUUID());
				continue;
			}
			// The entry stays in PENDING until deliver succeeds, so a failed drop is tried again
			// on the next tick.
			if (gift != null && now >= gift.deliveryTick) {
				deliver(player, gift.day);
			}
		}
		// A gift still pending when its player logs out is discarded here, not kept for their
		// return.
		PENDING.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
	}

	private static void deliver(ServerPlayer player, int day) {
		// Outside a ServerLevel the entry is left pending and checked again next tick.
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		// Stops a second drop for a day already marked received, for example when it was scheduled
		// twice.
		if (KennyDayManager.hasReceivedGift(level.getServer(), player.getUUID(), day)) {
			PENDING.remove(player.getUUID());
			return;
		}
		int x = player.blockPosition().getX();
		int z = player.blockPosition().getZ();
		// Drop height is the higher of player Y plus the offset and surface height plus the
		// offset, capped two blocks below the world top; a player at Y 60 under a surface at 80
		// with offset 20 gets Y 100.
		double y = Math.min(level.getMaxY() - 2.0,
				Math.max(player.getY() + KennyConfig.get().skyGiftDropHeight,
						level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
								+ KennyConfig.get().skyGiftDropHeight));
		List<ItemStack> stacks = gifts(player, day);
		List<ItemEntity> spawned = new ArrayList<>();
		for (int i = 0; i < stacks.size(); i++) {
			// Stacks sit evenly on a circle of radius 1.5 around the block centre, each 0.15
			// higher than the last; four stacks land at 0, 90, 180 and 270 degrees.
			double angle = Math.PI * 2.0 * i / Math.max(1, stacks.size());
			ItemEntity entity = new ItemEntity(level, x + 0.5 + Math.cos(angle) * 1.5, y + i * 0.15,
					z + 0.5 + Math.sin(angle) * 1.5, stacks.get(i));
			// A small downward push, glow and an extended lifetime make the falling stacks easy to
			// see and slow to despawn.
			entity.setDeltaMovement(0.0, -0.08, 0.0);
			entity.setGlowingTag(true);
			entity.setExtendedLifetime();
			if (!level.addFreshEntity(entity)) {
				// Roll back the partial drop; the gift stays pending and is retried next tick.
				spawned.forEach(Entity::discard);
				return;
			}
			spawned.add(entity);
		}
		// Only reached after every stack spawned, so the pending entry and the received mark
		// change together.
		PENDING.remove(player.getUUID());
		KennyDayManager.markGiftReceived(level.getServer(), player.getUUID(), day);
		if (KennyConfig.get().enableSpawnParticles) {
			level.sendParticles(ParticleTypes.END_ROD, x + 0.5, y, z + 0.5, 35, 2.0, 2.0, 2.0, 0.04);
			level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x + 0.5, y, z + 0.5, 28, 1.5, 1.5, 1.5, 0.08);
		}
		if (KennyConfig.get().enableSpawnSounds) {
			level.playSound(null, x + 0.5, y, z + 0.5, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.4F, 0.75F);
		}
		KennyActionBar.schedule(player, 0, "gift-drop-" + day, Component.translatable("message.kenny.gift.drop"));
	}

	/**
	 * Day 5 and later share the last branch; after the per-day items, days 2, 4, 6 and 8 onward
	 * add the loadout and every day adds five random potions.
	 */
	private static List<ItemStack> gifts(ServerPlayer player, int day) {
		List<ItemStack> result = new ArrayList<>();
		if (day == 1) {
			KennyConfig cfg = KennyConfig.get();
			for (int i = 0; i < cfg.dayOneKennyTotemCount; i++) {
				result.add(KennyTotems.create());
			}
			add(result, Items.GOLDEN_APPLE, cfg.dayOneGoldenAppleCount);
			add(result, Items.IRON_INGOT, cfg.dayOneIronIngotCount);
			add(result, Items.DIAMOND, cfg.dayOneDiamondCount);
			add(result, Items.MILK_BUCKET, cfg.dayOneMilkBucketCount);
			addBooks(result, player, cfg.dayOneEnchantedBookCount);
		} else if (day == 2) {
			result.add(KennyTotems.create());
			add(result, Items.GOLDEN_APPLE, 23);
			add(result, Items.IRON_INGOT, 20);
			add(result, Items.DIAMOND, 5);
			add(result, Items.ENDER_PEARL, 40);
			add(result, Items.BLAZE_ROD, 40);
			result.add(PotionContents.createItemStack(Items.POTION, Potions.STRONG_REGENERATION));
			// Day 2 gets a single level-1 book plus the unsigned written note.
			result.add(book(player, randomUseful(player), 1));
			result.add(dayTwoMessage());
		} else if (day == 3) {
			result.add(KennyTotems.create());
			add(result, Items.ENCHANTED_GOLDEN_APPLE, 50);
			add(result, Items.MILK_BUCKET, 3);
			add(result, Items.DIAMOND, 20);
			add(result, Items.NETHERITE_INGOT, 2);
			add(result, Items.IRON_INGOT, 20);
			addBooks(result, player, 2);
			result.add(book(player, Enchantments.SHARPNESS, 2));
		} else if (day == 4) {
			result.add(KennyTotems.create());
			add(result, Items.ENCHANTED_GOLDEN_APPLE, 64);
			add(result, Items.DIAMOND, 30);
			add(result, Items.NETHERITE_INGOT, 4);
			add(result, Items.IRON_INGOT, 20);
			add(result, Items.MILK_BUCKET, 6);
			addBooks(result, player, 4);
		} else {
			result.add(KennyTotems.create());
			add(result, Items.ENCHANTED_GOLDEN_APPLE, 64);
			add(result, Items.DIAMOND, 50);
			add(result, Items.NETHERITE_INGOT, 10);
			add(result, Items.IRON_INGOT, 30);
			add(result, Items.MILK_BUCKET, 11);
			addBooks(result, player, 5);
		}
		if (hasDayTwoLoadout(day)) {
			result.addAll(KennyRewards.dayTwoLoadout(player));
		}
		for (int i = 0; i < 5; i++) {
			result.add(KennyRewards.randomPotion(player));
		}
		return result;
	}

	private static boolean hasDayTwoLoadout(int day) {
		return day == 2 || day == 4 || day == 6 || day >= 8;
	}

	/**
	 * The book content has generation 0 and a resolved flag of true.
	 */
	private static ItemStack dayTwoMessage() {
		ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
		book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Supply Instructions"),
				"Unknown", 0, List.of(Filterable.passThrough(Component.literal(
						"If you think this supply came from Kenny, you're wrong. You don't need to know who we are. Just do your job."))),
				true));
		return book;
	}

	private static void addBooks(List<ItemStack> result, ServerPlayer player, int count) {
		for (int i = 0; i < count; i++) {
			// Each book rolls a level from 1 to 4, later capped at the enchantment's maximum.
			result.add(book(player, randomUseful(player), 1 + player.getRandom().nextInt(4)));
		}
	}

	private static ResourceKey<Enchantment> randomUseful(ServerPlayer player) {
		return USEFUL_BOOKS.get(player.getRandom().nextInt(USEFUL_BOOKS.size()));
	}

	private static ItemStack book(ServerPlayer player, ResourceKey<Enchantment> key, int level) {
		// Both lookups throw if the registry or the enchantment key is missing from the player's
		// registry access.
		Holder<Enchantment> enchantment = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
		ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
		// Clamping means Mending, whose maximum is 1, stays at 1 even when the roll was 3.
		stored.set(enchantment, Math.min(level, enchantment.value().getMaxLevel()));
		ItemStack stack = new ItemStack(Items.ENCHANTED_BOOK);
		stack.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
		return stack;
	}

	private static void add(List<ItemStack> result, Item item, int count) {
		while (count > 0) {
			// Splits the count into full stacks by default max size: 40 ender pearls give 16, 16
			// and 8, while 50 enchanted golden apples stay one stack; a count of zero or less adds
			// nothing.
			int stackSize = Math.min(count, item.getDefaultMaxStackSize());
			result.add(new ItemStack(item, stackSize));
			count -= stackSize;
		}
	}
}
