// Stand-in for Minecraft's Packet: a message the server sends to a player's client.
package net.minecraft.network.protocol;

/**
 * Unlike Minecraft's generic Packet, this has no methods.
 */
public interface Packet {
}
