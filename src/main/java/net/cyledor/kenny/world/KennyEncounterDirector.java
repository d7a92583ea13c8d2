/*
 * Picks Kenny's next target player in round-robin order, keeping one cursor for players in the End
 * and one for players in any other dimension. Each call rebuilds the list of valid players sorted
 * by UUID. nextIndex then steps past the UUID chosen last time, and the newly chosen player's UUID
 * becomes the cursor. The cursors live in static fields, so they are not saved with the world.
 */
package net.cyledor.kenny.world;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.cyledor.kenny.util.KennyTargeting;

public final class KennyEncounterDirector {
    /**
     * These hold the last selected UUID for each pool. Null means no pick has happened yet, so the
     * next call starts at the first sorted player.
     */
    private static UUID lastOverworldPlayer;
    private static UUID lastEndPlayer;

    private KennyEncounterDirector() {
    }

    public static ServerPlayer nextOverworldPlayer(MinecraftServer server) {
        List<ServerPlayer> players = eligiblePlayers(server, false);
        ServerPlayer selected = selectNext(players, lastOverworldPlayer);
        if (selected != null) lastOverworldPlayer = selected.getUUID();
        return selected;
    }

    public static ServerPlayer nextEndPlayer(MinecraftServer server) {
        List<ServerPlayer> players = eligiblePlayers(server, true);
        ServerPlayer selected = selectNext(players, lastEndPlayer);
        if (selected != null) lastEndPlayer = selected.getUUID();
        return selected;
    }

    public static boolean hasOverworldPlayer(MinecraftServer server) {
        return server.getPlayerList().getPlayers().stream().anyMatch(KennyEncounterDirector::isOverworldPlayer);
    }

    public static boolean hasEndPlayer(MinecraftServer server) {
        return server.getPlayerList().getPlayers().stream().anyMatch(KennyEncounterDirector::isEndPlayer);
    }

    /**
     * Returns the index after previous and wraps to 0. With [a, b, c], previous b gives 2, and
     * previous c gives (2 + 1) % 3 = 0. A previous that has left the list gives indexOf -1, so the
     * result is index 0. An empty list returns -1.
     */
    static int nextIndex(List<UUID> orderedPlayers, UUID previous) {
        if (orderedPlayers.isEmpty()) return -1;
        int index = previous == null ? -1 : orderedPlayers.indexOf(previous);
        return (index + 1) % orderedPlayers.size();
    }

    private static List<ServerPlayer> eligiblePlayers(MinecraftServer server, boolean end) {
        return server.getPlayerList().getPlayers().stream()
                .filter(KennyTargeting::validPlayer)
                .filter(player -> end ? isEndPlayer(player) : isOverworldPlayer(player))
                .sorted(Comparator.comparing(Entity::getUUID))
                .toList();
    }

    private static ServerPlayer selectNext(List<ServerPlayer> players, UUID previous) {
        if (players.isEmpty()) return null;
        List<UUID> ids = players.stream().map(Entity::getUUID).toList();
        return players.get(nextIndex(ids, previous));
    }

    /**
     * Treats every dimension except the End as the overworld pool, so players in the Nether are
     * included here.
     */
    private static boolean isOverworldPlayer(ServerPlayer player) {
        return KennyTargeting.validPlayer(player) && !player.level().dimension().equals(Level.END);
    }

    private static boolean isEndPlayer(ServerPlayer player) {
        return KennyTargeting.validPlayer(player) && player.level().dimension().equals(Level.END);
    }
}
