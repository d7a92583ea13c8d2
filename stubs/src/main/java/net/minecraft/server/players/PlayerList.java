// Stand-in for Minecraft's PlayerList: the players online, with joining, leaving and respawning.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    /** A copy, in joining order. */
    public List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer player : players) if (player.getUUID().equals(id)) return player;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer player : players) if (player.getName().getString().equalsIgnoreCase(name)) return player;
        return null;
    }

    /** The player connects at the overworld spawn. */
    public ServerPlayer join(String name) {
        ServerPlayer player = new ServerPlayer(server.overworld(), name);
        player.moveToSpawn(server.overworld());
        players.add(player);
        server.overworld().addNewPlayer(player);
        MinecraftServer.log("[server] " + name + " joined at " + MinecraftServer.at(player.blockPosition()));
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
        return player;
    }

    public void remove(ServerPlayer player) {
        ServerPlayerEvents.LEAVE.invoker().onLeave(player);
        players.remove(player);
        player.level().removePlayer(player);
        MinecraftServer.log("[server] " + player.getName().getString() + " left");
    }

    /** A new player object takes the place of the old one, at the overworld spawn, alive. */
    public ServerPlayer respawn(ServerPlayer old) {
        // The new player always starts at the overworld spawn here, unlike Minecraft, which looks
        // up the player's bed or respawn point.
        ServerPlayer player = new ServerPlayer(server.overworld(), old);
        player.moveToSpawn(server.overworld());
        players.set(players.indexOf(old), player);
        old.level().removePlayer(old);
        server.overworld().addNewPlayer(player);
        MinecraftServer.log("[server] " + player.getName().getString() + " respawned at " + MinecraftServer.at(player.blockPosition()));
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, player, false);
        return player;
    }
}
