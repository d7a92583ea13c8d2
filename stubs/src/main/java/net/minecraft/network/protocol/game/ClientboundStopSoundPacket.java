// Stand-in for Minecraft's ClientboundStopSoundPacket: stops a sound (or all, when name is null) on a client.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;

public record ClientboundStopSoundPacket(Identifier name, SoundSource source) implements Packet {
}
