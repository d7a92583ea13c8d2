/*
 * Queues action-bar messages for everyone or for one player and releases them one at a time from
 * tick, which has to be called every server tick. Entries are ordered by due tick and then by
 * scheduling order. Optional keys, held in a shared set, stop the same keyed message from being
 * queued twice until it is shown or dropped. All state is static and is wiped whenever a different
 * server instance is passed in.
 */
package net.cyledor.kenny.world;

import java.util.Comparator;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.cyledor.kenny.config.KennyConfig;

public final class KennyActionBar {
    /**
     * Once 128 entries are pending, new schedule calls are ignored; older entries are never
     * evicted to make room.
     */
    private static final int MAX_PENDING = 128;
    /**
     * Two entries due on the same tick come out in the order they were scheduled, because the
     * sequence counter only increases.
     */
    private static final PriorityQueue<Entry> QUEUE = new PriorityQueue<>(
            Comparator.comparingLong(Entry::dueTick).thenComparingLong(Entry::sequence));
    /**
     * Holds the scoped keys of queued keyed entries; a key is released when its entry is shown,
     * dropped or cleared.
     */
    private static final Set<String> KEYS = new HashSet<>();
    private static MinecraftServer activeServer;
    /**
     * Server tick before which tick shows nothing, which enforces the configured gap between
     * messages.
     */
    private static long nextDisplayTick;
    private static long sequence;

    private KennyActionBar() {
    }

    public static void broadcast(MinecraftServer server, Component text) {
        schedule(server, 0, null, text);
    }

    public static void schedule(MinecraftServer server, int delayTicks, String key, Component text) {
        schedule(server, null, null, delayTicks, key, text);
    }

    public static void schedule(ServerPlayer player, int delayTicks, String key, Component text) {
        schedule(player.level().getServer(), player.getUUID(), player.level().dimension(), delayTicks, key, text);
    }

    /**
     * A null playerId means a broadcast to everyone online at display time. A negative delay is
     * clamped to zero, so the entry is due on the current tick.
     */
    private static void schedule(MinecraftServer server, UUID playerId, ResourceKey<Level> dimension, int delayTicks,
            String key, Component text) {
        resetFor(server);
        if (QUEUE.size() >= MAX_PENDING) {
            return;
        }
        // Keys of player messages are scoped by the player's id.
        String scopedKey = key == null || playerId == null ? key : playerId + ":" + key;
        // A duplicate key makes the whole call a no-op, and the earlier entry keeps its text and
        // due tick.
        if (scopedKey != null && !KEYS.add(scopedKey)) {
            return;
        }
        QUEUE.add(new Entry(server.getTickCount() + Math.max(0, delayTicks), sequence++, scopedKey, playerId, dimension, text));
    }

    public static void clear(MinecraftServer server) {
        resetFor(server);
        QUEUE.clear();
        KEYS.clear();
        // Zeroing the gap lets the next due message show on the very next tick call.
        nextDisplayTick = 0L;
    }

    public static void clearTransient(MinecraftServer server) {
        resetFor(server);
        // Keyed entries stay queued, so their keys in KEYS remain valid and are left alone here.
        QUEUE.removeIf(entry -> entry.key() == null);
        nextDisplayTick = 0L;
    }

    public static void clearPlayer(MinecraftServer server, UUID playerId) {
        resetFor(server);
        String prefix = playerId + ":";
        QUEUE.removeIf(entry -> playerId.equals(entry.playerId));
        // Only player-scoped keys carry this prefix, so keyed broadcasts are untouched.
        KEYS.removeIf(key -> key.startsWith(prefix));
        nextDisplayTick = 0L;
    }

    public static void tick(MinecraftServer server) {
        resetFor(server);
        long now = server.getTickCount();
        if (now < nextDisplayTick) {
            return;
        }
        // At most one message is shown per call: dropped player entries are skipped with continue,
        // but the first delivered entry ends the call.
        while (!QUEUE.isEmpty() && QUEUE.peek().dueTick <= now) {
            Entry entry = QUEUE.remove();
            if (entry.playerId == null) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    player.sendSystemMessage(entry.text, true);
                }
            } else {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.playerId);
                // Drop entries whose player left, died or changed dimension.
                if (player == null || !player.isAlive()
                        || entry.dimension != null && !entry.dimension.equals(player.level().dimension())) {
                    if (entry.key != null) {
                        KEYS.remove(entry.key);
                    }
                    continue;
                }
                player.sendSystemMessage(entry.text, true);
            }
            // A shown entry releases its key, so the same message can be scheduled again later.
            KEYS.remove(entry.key);
            // Example: a message shown at tick 500 with a gap of 40 ticks means the next one
            // appears no earlier than tick 540, even if several are already due.
            nextDisplayTick = now + KennyConfig.get().actionBarMessageGapTicks;
            return;
        }
    }

    /**
     * Compares by identity, so any new server instance starts with an empty queue and sequence
     * zero.
     */
    private static void resetFor(MinecraftServer server) {
        if (activeServer == server) {
            return;
        }
        activeServer = server;
        QUEUE.clear();
        KEYS.clear();
        nextDisplayTick = 0L;
        sequence = 0L;
    }

    private record Entry(long dueTick, long sequence, String key, UUID playerId, ResourceKey<Level> dimension, Component text) {
    }
}
