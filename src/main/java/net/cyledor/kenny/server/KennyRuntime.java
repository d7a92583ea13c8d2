/*
 * Holds the live campaign state for one server: a queue of deferred actions, a queue of per-player
 * action-bar messages with duplicate keys and pacing, and per-player combat and sleep bookkeeping.
 * It is built from a KennySavedState, whose restored CampaignModel and remaining timer seed these
 * fields, and persist() writes them back. All three kinds of queue sort by due tick and then by
 * the shared sequence counter, so entries due on the same tick come out in the order they were
 * added. runDueActions and runDueMessages drain whatever is due at the current server tick.
 */
package net.cyledor.kenny.server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.cyledor.kenny.core.CampaignModel;
import net.cyledor.kenny.core.OperationToken;
import net.cyledor.kenny.entity.KennyEntity;

final class KennyRuntime {
    /**
     * Caps on queued actions and messages; once full, scheduling returns false and optional
     * messages are dropped.
     */
    private static final int MAX_ACTIONS = 256;
    private static final int MAX_MESSAGES = 128;

    final MinecraftServer server;
    final KennySavedState saved;
    final CampaignModel campaign;
    /**
     * The sequence tie-break keeps insertion order among actions due on the same tick.
     */
    final PriorityQueue<ScheduledAction> actions = new PriorityQueue<ScheduledAction>(
            Comparator.comparingLong(ScheduledAction::dueTick).thenComparingLong(ScheduledAction::sequence));
    final PriorityQueue<Message> messages = new PriorityQueue<Message>(
            Comparator.comparingLong(Message::dueTick).thenComparingLong(Message::sequence));
    /**
     * Holds the player-scoped keys of messages still waiting in the queue, so a second message
     * with the same key is refused until the first is sent or dropped.
     */
    final Set<String> messageKeys = new HashSet<String>();
    final Set<UUID> participatingPlayers = new HashSet<UUID>();
    final Map<UUID, CombatTag> combatTags = new HashMap<UUID, CombatTag>();
    final Map<UUID, PendingSleep> sleeps = new HashMap<UUID, PendingSleep>();
    final PriorityQueue<PendingSleep> sleepDue = new PriorityQueue<PendingSleep>(
            Comparator.comparingInt(PendingSleep::dueTick).thenComparingLong(PendingSleep::sequence));
    final Map<UUID, PendingSleepWatch> sleepWatches = new HashMap<UUID, PendingSleepWatch>();
    final PriorityQueue<PendingSleepWatch> sleepWatchDue = new PriorityQueue<PendingSleepWatch>(
            Comparator.comparingInt(PendingSleepWatch::dueTick).thenComparingLong(PendingSleepWatch::sequence));
    KennyEntity canonical;
    UUID lastNormalTarget;
    UUID lastEndTarget;
    long sequence;
    /**
     * Earliest server tick at which each player may receive the next message.
     */
    final Map<UUID, Long> nextMessageTicks = new HashMap<UUID, Long>();
    /**
     * An absolute server tick; remainingTicks() turns it back into a count.
     */
    int deadlineTick;
    int victoryCheckTick;
    int activationTick;
    int missingCanonicalSinceTick;
    String timerKind;
    String lastReason;
    String lastFailure;

    KennyRuntime(MinecraftServer server, KennySavedState saved) {
        this.server = server;
        this.saved = saved;
        this.campaign = saved.restore();
        // The saved count is relative, so it is re-anchored to the current tick: at tick 1000 with
        // 200 ticks remaining, the deadline becomes 1200.
        this.deadlineTick = server.getTickCount() + saved.remainingTicks();
        this.timerKind = saved.timerKind();
        this.lastReason = saved.lastReason();
        this.lastFailure = saved.lastFailure();
    }

    /**
     * Queues an action bound to a campaign token; it is discarded at run time if the campaign no
     * longer accepts the token. A negative delay is clamped to 0, so the action is due at once.
     */
    boolean schedule(int delayTicks, OperationToken token, Runnable action) {
        if (actions.size() >= MAX_ACTIONS) {
            return false;
        }
        actions.add(new ScheduledAction(server.getTickCount() + Math.max(0, delayTicks),
                sequence++, token, null, action));
        return true;
    }

    /**
     * Queues an action with no token, so the campaign check never blocks it; the owner lets
     * clearPlayer remove it when that player is cleared.
     */
    boolean scheduleStable(int delayTicks, UUID owner, Runnable action) {
        if (actions.size() >= MAX_ACTIONS) {
            return false;
        }
        actions.add(new ScheduledAction(server.getTickCount() + Math.max(0, delayTicks),
                sequence++, null, owner, action));
        return true;
    }

    /**
     * Pops every action whose due tick has arrived. Token-bound actions that the campaign rejects
     * are dropped without running. An action queued with zero delay by a running action is also
     * due now, so it runs in the same pass.
     */
    void runDueActions() {
        int now = server.getTickCount();
        while (!actions.isEmpty() && actions.peek().dueTick <= now) {
            ScheduledAction action = actions.remove();
            if ((action.token == null || campaign.accepts(action.token))) {
                action.action.run();
            }
        }
    }

    void message(ServerPlayer player, int delayTicks, String key, Component text) {
        enqueueMessage(player, delayTicks, key, text, null, null, false);
    }

    void requiredMessage(ServerPlayer player, int delayTicks, String key,
                         Component text, BooleanSupplier valid, Runnable delivered) {
        enqueueMessage(player, delayTicks, key, text, valid, delivered, true);
    }

    private void enqueueMessage(ServerPlayer player, int delayTicks, String key, Component text,
                                BooleanSupplier valid, Runnable delivered, boolean required) {
        // Required messages are never dropped by the queue cap.
        if (!required && messages.size() >= MAX_MESSAGES) {
            return;
        }
        // Keys are scoped per player, e.g. "<uuid>:greet", so players do not block each other; a
        // null key is never deduplicated.
        String scopedKey = key == null ? null : player.getUUID() + ":" + key;
        // The key is reserved only after the cap check passes, so a message dropped by the cap
        // never blocks a later one.
        if (scopedKey != null && !messageKeys.add(scopedKey)) {
            return;
        }
        messages.add(new Message(server.getTickCount() + Math.max(0, delayTicks), sequence++,
                scopedKey, player.getUUID(), player.level().dimension(), text, valid, delivered));
    }

    void broadcast(Component text) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            message(player, 0, null, text);
        }
    }

    /**
     * Sends at most one message per player per call, then holds back that player's later messages
     * until gapTicks have passed. A message is dropped, and its key freed, if the player is
     * offline, dead or in another dimension than when it was queued, or if its validity check
     * fails.
     */
    void runDueMessages(int gapTicks) {
        int now = server.getTickCount();
        ArrayList<Message> blocked = new ArrayList<Message>();
        while (!messages.isEmpty() && messages.peek().dueTick <= now) {
            Message message = messages.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(message.playerId);
            if (player == null || !player.isAlive() || !message.dimension.equals(player.level().dimension())) {
                if (message.key != null) {
                    messageKeys.remove(message.key);
                }
                continue;
            }
            if (message.valid != null && !message.valid.getAsBoolean()) {
                if (message.key != null) {
                    messageKeys.remove(message.key);
                }
                continue;
            }
            long nextAllowed = nextMessageTicks.getOrDefault(message.playerId, 0L);
            if (now < nextAllowed) {
                // A held-back message keeps its key, so duplicates stay refused while it waits.
                blocked.add(message);
                continue;
            }
            if (message.key != null) {
                messageKeys.remove(message.key);
            }
            player.sendSystemMessage(message.text, true);
            // The gap is at least one tick: a gap of 40 at tick 500 allows the next message at
            // tick 540.
            nextMessageTicks.put(message.playerId, (long) now + Math.max(1, gapTicks));
            if (message.delivered != null) {
                message.delivered.run();
            }
        }
        // Held-back messages are re-added only after the loop; re-adding them inside it would loop
        // forever, since they are still due.
        messages.addAll(blocked);
    }

    /**
     * Removes everything tracked for one player. Only actions from scheduleStable carry an owner,
     * so token-bound actions stay queued.
     */
    void clearPlayer(UUID playerId) {
        participatingPlayers.remove(playerId);
        combatTags.remove(playerId);
        sleeps.remove(playerId);
        sleepDue.removeIf(sleep -> playerId.equals(sleep.playerId));
        sleepWatches.remove(playerId);
        sleepWatchDue.removeIf(watch -> playerId.equals(watch.playerId));
        messages.removeIf(message -> playerId.equals(message.playerId));
        actions.removeIf(action -> playerId.equals(action.owner));
        // Matches the player-scoped key format built in enqueueMessage.
        messageKeys.removeIf(key -> key.startsWith(playerId + ":"));
        nextMessageTicks.remove(playerId);
    }

    /**
     * Invalidates the campaign's operation tokens and drops all queued work and per-player timing.
     * participatingPlayers, the deadline and the other scalar fields are kept.
     */
    void invalidateAll() {
        campaign.invalidateOperations();
        actions.clear();
        messages.clear();
        messageKeys.clear();
        combatTags.clear();
        sleeps.clear();
        sleepDue.clear();
        sleepWatches.clear();
        sleepWatchDue.clear();
        nextMessageTicks.clear();
    }

    int remainingTicks() {
        // Clamped so an expired deadline reads as 0, not negative.
        return Math.max(0, deadlineTick - server.getTickCount());
    }

    void persist() {
        // Saves the remaining count rather than the absolute deadline, because the server tick
        // count is not the same after a restart.
        saved.capture(campaign, remainingTicks(), timerKind, lastReason, lastFailure);
    }

    /**
     * Exactly one of token and owner is set, depending on which schedule method created the
     * action.
     */
    private record ScheduledAction(long dueTick, long sequence, OperationToken token,
                                   UUID owner, Runnable action) {
    }

    private record Message(long dueTick, long sequence, String key, UUID playerId,
                           ResourceKey<Level> dimension, Component text, BooleanSupplier valid,
                           Runnable delivered) {
    }

    /**
     * expiresAtTick is an absolute server tick.
     */
    record CombatTag(UUID kennyId, int expiresAtTick) {
    }

    record PendingSleep(UUID playerId, BlockPos bed, int dueTick, long sequence,
                        long campaignEpoch, long generation, boolean encounter) {
    }

    record PendingSleepWatch(UUID playerId, int dueTick, long sequence,
                             long campaignEpoch, long generation) {
    }
}
