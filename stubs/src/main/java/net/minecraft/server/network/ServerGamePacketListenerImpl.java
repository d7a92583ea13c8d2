// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; it records and reports packets.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundStopSoundPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ServerGamePacketListenerImpl {
    private final ServerPlayer player;
    private final List<Packet> sent = new ArrayList<>();

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    /**
     * Packets are only kept in a list in this stub, and stop-sound ones are also logged; Minecraft
     * sends them to the client.
     */
    public void send(Packet packet) {
        sent.add(packet);
        if (packet instanceof ClientboundStopSoundPacket stop) {
            MinecraftServer.logItem("[stopsound " + player.getName().getString() + " " + stop.source().name().toLowerCase() + "]", stop.name() == null ? "all" : stop.name().toString());
        }
    }

    public List<Packet> sent() {
        return sent;
    }
}
