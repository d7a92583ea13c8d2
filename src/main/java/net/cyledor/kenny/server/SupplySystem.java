/*
 * Schedules and hands out per-player supply gifts for campaign days. schedule records a
 * PendingGift both in a per-player map and in a tick-ordered queue, sends a delayed prompt, and
 * may extend a shared grace deadline. tick pops due gifts and drops any that are stale,
 * superseded, for a player not taking part, in another dimension or for a past day. For the rest
 * it spawns glowing item entities above the player, retries every 100 ticks, and from the third
 * try falls back to the inventory. A queue entry counts only while the map still holds that exact
 * object for its player.
 */
package net.cyledor.kenny.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.cyledor.kenny.config.KennyConfig;
import net.cyledor.kenny.core.KennyRules;
import net.cyledor.kenny.core.OperationToken;
import net.cyledor.kenny.item.KennyRewards;
import net.cyledor.kenny.item.KennyTotems;
import net.cyledor.kenny.util.KennyTargeting;

final class SupplySystem {
    /**
     * On the try whose attempt is 2, the third, a failed entity drop falls back to inventory
     * delivery.
     */
    private static final int MAX_ENTITY_DELIVERY_ATTEMPTS = 3;
    /**
     * Day 1 uses index 0; later days cycle with floorMod(day - 2, 8), so day 2 maps to 0, day 9 to
     * 7 and day 10 back to 0.
     */
    private static final String[] PROMPTS = {
        "message.kenny.gift.prepare.1", "message.kenny.gift.prepare.2", "message.kenny.gift.prepare.3",
        "message.kenny.gift.prepare.4",
        "message.kenny.gift.prepare.5", "message.kenny.gift.prepare.6", "message.kenny.gift.prepare.7",
        "message.kenny.gift.prepare.8"};
    private static final List<ResourceKey<Enchantment>> BOOKS = List.of(Enchantments.MENDING,
        Enchantments.PROTECTION, Enchantments.UNBREAKING, Enchantments.EFFICIENCY, Enchantments.FORTUNE,
        Enchantments.POWER, Enchantments.FEATHER_FALLING, Enchantments.RESPIRATION);
    /**
     * At most one pending gift per player; a queued gift that is not the identical object mapped
     * here is treated as stale.
     */
    private final Map<UUID, PendingGift> current = new HashMap<>();
    /**
     * Earliest delivery tick first; the sequence breaks ties so gifts due on the same tick come
     * out in scheduling order.
     */
    private final PriorityQueue<PendingGift> due = new PriorityQueue<>(Comparator.comparingLong(
        PendingGift::deliveryTick).thenComparingLong(PendingGift::sequence));
    /**
     * Shared counter for both queue ordering and OperationToken ids; it is never reset, even by
     * clear.
     */
    private long sequence;
    /**
     * Only grows through Math.max until clear, or configReloaded leaves no pending gifts.
     */
    private long graceUntilTick;

    /**
     * Returns 0 when nothing is scheduled or the gift has no global grace, otherwise the current
     * grace deadline.
     */
    long schedule(KennyRuntime state, ServerPlayer player, int day, boolean globalGrace) {
        KennyConfig config = KennyConfig.get();
        // && binds tighter than ||, so day 1 is gated by the day-one flag and later days by the
        // sky-gift flag.
        if (day < 1 || day == 1 && !config.enableDayOneSupply
            || day > 1 && !config.enableSkyGifts
            || state.campaign.giftDelivered(player.getUUID(), day)) {
            return 0L;
        }
        PendingGift existing = current.get(player.getUUID());
        // A repeat call for the same day keeps the original delivery tick and does not resend the
        // prompt.
        if (existing != null && existing.day == day) {
            return graceUntilTick;
        }
        // A gift for another day is taken off the queue here; its map entry is overwritten by the
        // put below.
        if (existing != null) {
            due.remove(existing);
        }
        // For example, a 5-second prompt delay with a 40-tick gap gives 140 ticks, and a 10-second
        // drop delay puts delivery 340 ticks from now.
        int promptDelay = config.skyGiftPromptDelaySeconds * 20 + config.actionBarMessageGapTicks;
        long deliveryTick = state.server.getTickCount() + promptDelay
            + config.skyGiftDropDelaySeconds * 20L;
        PendingGift gift = new PendingGift(player.getUUID(), player.level().dimension(), day,
            deliveryTick, sequence++, state.campaign.campaignEpoch(), globalGrace, 0);
        current.put(player.getUUID(), gift);
        due.add(gift);
        state.message(player, promptDelay, "gift-prompt-" + day,
            Component.translatable(PROMPTS[day == 1 ? 0 : Math.floorMod(day - 2, PROMPTS.length)]));
        if (!globalGrace) {
            return 0L;
        }
        // Several global-grace gifts keep the latest of their delivery ticks.
        graceUntilTick = Math.max(graceUntilTick, deliveryTick);
        return graceUntilTick;
    }

    /**
     * Returns the new grace deadline if a global-grace gift changed it during this call, else 0.
     */
    long tick(KennyRuntime state) {
        long now = state.server.getTickCount();
        long changedGrace = 0L;
        while (!due.isEmpty() && due.peek().deliveryTick <= now) {
            PendingGift gift = due.remove();
            // Identity comparison: a gift replaced by a reschedule, retry or cancel is skipped, as
            // is one from an earlier campaign epoch.
            if (current.get(gift.playerId) != gift
                || gift.campaignEpoch != state.campaign.campaignEpoch()) {
                continue;
            }
            ServerPlayer player = state.server.getPlayerList().getPlayer(gift.playerId);
            // These gifts are dropped without a retry and removed from the map only if still
            // mapped to this object.
            if (!KennyTargeting.participatingPlayer(player) || !gift.dimension.equals(player.level().dimension())
                || gift.day != state.campaign.day()) {
                current.remove(gift.playerId, gift);
                continue;
            }

            // Short-circuit order: the entity drop is always tried first, and the inventory is
            // used only when it fails on attempt 2 or later.
            boolean delivered = deliver(state, player, gift.day)
                || gift.attempt + 1 >= MAX_ENTITY_DELIVERY_ATTEMPTS && deliverToInventory(state, player, gift.day);
            if (delivered) {
                current.remove(gift.playerId, gift);
                if (gift.globalGrace) {
                    // After delivery the grace runs from now for the configured grace seconds,
                    // never shortening an existing deadline.
                    graceUntilTick = Math.max(graceUntilTick, KennyRules.supplyGraceDeadline(
                        now, KennyConfig.get().skyGiftGraceSeconds));
                    changedGrace = graceUntilTick;
                }
            } else {
                // Retries 100 ticks later with a fresh sequence and the original epoch, so the
                // epoch check in later ticks still applies.
                PendingGift retry = new PendingGift(gift.playerId, gift.dimension, gift.day,
                    now + 100L, sequence++, gift.campaignEpoch,
                    gift.globalGrace, gift.attempt + 1);
                current.put(gift.playerId, retry);
                due.add(retry);
                // Grace is pushed out to cover the retry so it does not expire while the gift is
                // still pending.
                if (gift.globalGrace) {
                    graceUntilTick = Math.max(graceUntilTick, retry.deliveryTick);
                    changedGrace = graceUntilTick;
                }
            }
        }
        return changedGrace;
    }

    boolean graceActive(KennyRuntime state) {
        return KennyRules.supplyGraceActive(state.server.getTickCount(), graceUntilTick,
            state.deadlineTick, state.timerKind, state.lastReason);
    }

    /**
     * Removes the map entry and its queued object together so neither outlives the other.
     */
    void cancelPlayer(UUID playerId) {
        PendingGift gift = current.remove(playerId);
        if (gift != null) {
            due.remove(gift);
        }
    }

    /**
     * The sequence counter is kept, so later tokens keep increasing.
     */
    void clear() {
        current.clear();
        due.clear();
        graceUntilTick = 0L;
    }

    /**
     * Drops pending gifts whose feature was switched off, then prunes queue entries no longer
     * mapped. Grace is reset only if nothing remains pending, so it can outlast removed gifts.
     */
    void configReloaded() {
        KennyConfig config = KennyConfig.get();
        current.entrySet().removeIf(entry -> entry.getValue().day == 1
            ? !config.enableDayOneSupply : !config.enableSkyGifts);
        due.removeIf(gift -> current.get(gift.playerId) != gift);
        if (current.isEmpty()) {
            graceUntilTick = 0L;
        }
    }

    /**
     * Returning true also covers a non-server level or an already recorded gift, which ends
     * retries; false means not loaded, a failed spawn, or a refused commit with no record.
     */
    private boolean deliver(KennyRuntime state, ServerPlayer player, int day) {
        if (!(player.level() instanceof ServerLevel level)
            || state.campaign.giftDelivered(player.getUUID(), day)) {
            return true;
        }
        int x = player.getBlockX();
        int z = player.getBlockZ();
        // An unloaded chunk yields false, so tick schedules a retry.
        if (!level.isLoaded(player.blockPosition())) {
            return false;
        }
        // Drop height is added to the higher of the player's Y and the surface ignoring leaves,
        // capped 2 below the build limit; with the player at 64, the surface at 70 and a height of
        // 20, y is 90.
        double y = Math.min(level.getMaxY() - 2.0, Math.max(
            player.getY() + KennyConfig.get().skyGiftDropHeight,
            level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z)
                + KennyConfig.get().skyGiftDropHeight));
        List<ItemEntity> spawned = new ArrayList<>();
        List<ItemStack> items = gifts(player, day);
        for (int index = 0; index < items.size(); index++) {
            // Spreads stacks evenly on a 1.5-block circle around the block centre; four stacks sit
            // at 0, 90, 180 and 270 degrees, each raised 0.15 per index.
            double angle = Math.TAU * index / Math.max(1, items.size());
            ItemEntity entity = new ItemEntity(level, x + 0.5 + Math.cos(angle) * 1.5,
                y + index * 0.15, z + 0.5 + Math.sin(angle) * 1.5, items.get(index));
            entity.setDeltaMovement(0.0, -0.08, 0.0);
            entity.setGlowingTag(true);
            entity.setExtendedLifetime();
            // Any failed spawn discards the stacks already spawned, so no partial drop is left
            // behind.
            if (!level.addFreshEntity(entity)) {
                spawned.forEach(ItemEntity::discard);
                return false;
            }
            spawned.add(entity);
        }
        var token = new OperationToken(
            state.campaign.campaignEpoch(), state.campaign.generation(), sequence++);
        // The commit follows spawning; a refusal discards the entities and returns whether the
        // gift was recorded anyway.
        if (!state.campaign.commitGift(token, player.getUUID(), day)) {
            spawned.forEach(ItemEntity::discard);
            return state.campaign.giftDelivered(player.getUUID(), day);
        }
        level.sendParticles(ParticleTypes.END_ROD, x + 0.5, y, z + 0.5, 35,
            2.0, 2.0, 2.0, 0.04);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x + 0.5, y, z + 0.5, 28,
            1.5, 1.5, 1.5, 0.08);
        level.playSound(null, x + 0.5, y, z + 0.5, SoundEvents.PLAYER_LEVELUP,
            SoundSource.PLAYERS, 1.4f, 0.75f);
        state.message(player, 0, "gift-drop-" + day, Component.translatable("message.kenny.gift.drop"));
        // Persisted only after a successful commit.
        state.persist();
        return true;
    }

    /**
     * Called only after repeated entity drops failed, so the player gets the gift even where
     * nothing can spawn.
     */
    private boolean deliverToInventory(KennyRuntime state, ServerPlayer player, int day) {
        if (state.campaign.giftDelivered(player.getUUID(), day)) {
            return true;
        }
        var token = new OperationToken(
            state.campaign.campaignEpoch(), state.campaign.generation(), sequence++);
        // Items cannot be taken back out of the inventory, so the delivery is recorded first and
        // a refused commit adds nothing.
        if (!state.campaign.commitGift(token, player.getUUID(), day)) {
            return state.campaign.giftDelivered(player.getUUID(), day);
        }
        for (ItemStack stack : gifts(player, day)) {
            player.getInventory().placeItemBackInInventory(stack);
        }
        player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
            SoundSource.PLAYERS, 1.4f, 0.75f);
        state.message(player, 0, "gift-drop-" + day, Component.translatable("message.kenny.gift.drop"));
        state.persist();
        return true;
    }

    /**
     * Built fresh on each call, so random books and potions differ between attempts; day 5 and
     * later share the last branch.
     */
    private List<ItemStack> gifts(ServerPlayer player, int day) {
        List<ItemStack> result = new ArrayList<>();
        if (day == 1) {
            KennyConfig config = KennyConfig.get();
            // Day-one counts come from config; zero or negative counts add nothing here or in add.
            for (int i = 0; i < config.dayOneKennyTotemCount; i++) {
                result.add(KennyTotems.create());
            }
            add(result, Items.GOLDEN_APPLE, config.dayOneGoldenAppleCount);
            add(result, Items.IRON_INGOT, config.dayOneIronIngotCount);
            add(result, Items.DIAMOND, config.dayOneDiamondCount);
            add(result, Items.MILK_BUCKET, config.dayOneMilkBucketCount);
            addBooks(result, player, config.dayOneEnchantedBookCount);
        } else if (day == 2) {
            result.add(KennyTotems.create());
            add(result, Items.GOLDEN_APPLE, 23);
            add(result, Items.IRON_INGOT, 20);
            add(result, Items.DIAMOND, 5);
            add(result, Items.ENDER_PEARL, 40);
            add(result, Items.BLAZE_ROD, 40);
            result.add(PotionContents.createItemStack(Items.POTION, Potions.STRONG_REGENERATION));
            // Asked for level 1, which book still clamps to the enchantment's maximum.
            result.add(book(player, randomBook(player), 1));
            result.add(instructions());
        } else if (day == 3) {
            result.add(KennyTotems.create());
            add(result, Items.ENCHANTED_GOLDEN_APPLE, 50);
            add(result, Items.MILK_BUCKET, 3);
            add(result, Items.DIAMOND, 20);
            add(result, Items.NETHERITE_INGOT, 2);
            add(result, Items.IRON_INGOT, 20);
            addBooks(result, player, 2);
            // Sharpness is not in BOOKS, so day 3 is the only source of it here.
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
        // The extra loadout comes on days 2, 4, 6 and every day from 8 on.
        if (day == 2 || day == 4 || day == 6 || day >= 8) {
            result.addAll(KennyRewards.dayTwoLoadout(player));
        }
        for (int i = 0; i < 5; i++) {
            result.add(KennyRewards.randomPotion(player));
        }
        return result;
    }

    private void addBooks(List<ItemStack> result, ServerPlayer player, int count) {
        for (int i = 0; i < count; i++) {
            // Level is drawn from 1 to 4 and clamped in book; Mending, with a maximum of 1, always
            // ends at level 1.
            result.add(book(player, randomBook(player), 1 + player.getRandom().nextInt(4)));
        }
    }

    private ResourceKey<Enchantment> randomBook(ServerPlayer player) {
        return BOOKS.get(player.getRandom().nextInt(BOOKS.size()));
    }

    private ItemStack book(ServerPlayer player, ResourceKey<Enchantment> key, int level) {
        // Throws if the enchantment is absent from the registry, which aborts building the whole
        // gift list.
        Holder<Enchantment> enchantment = player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
        ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        stored.set(enchantment, Math.min(level, enchantment.value().getMaxLevel()));
        ItemStack stack = new ItemStack(Items.ENCHANTED_BOOK);
        stack.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        return stack;
    }

    /**
     * A finished, resolved written book with a fixed title, author and single page.
     */
    private ItemStack instructions() {
        ItemStack book = new ItemStack(Items.WRITTEN_BOOK);
        book.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(Filterable.passThrough("Supply Instructions"),
            "Unknown", 0, List.of(Filterable.passThrough(Component.literal(
                "If you think this supply came from Kenny, you're wrong. You don't need to know who we are. Just do your job."))), true));
        return book;
    }

    /**
     * Splits a count into stacks of the item's default maximum: 40 ender pearls become 16, 16 and
     * 8, and 11 milk buckets become 11 single stacks.
     */
    private void add(List<ItemStack> result, Item item, int count) {
        while (count > 0) {
            int stack = Math.min(count, item.getDefaultMaxStackSize());
            result.add(new ItemStack(item, stack));
            count -= stack;
        }
    }

    /**
     * The attempt counts failed entity drops from 0; the epoch is captured at scheduling so a
     * campaign reset makes the gift stale.
     */
    private record PendingGift(UUID playerId, ResourceKey<Level> dimension, int day,
        long deliveryTick, long sequence, long campaignEpoch, boolean globalGrace, int attempt) {}
}
