// Stand-in for Minecraft's SoundSource: the channel a sound plays on.
package net.minecraft.sounds;

public enum SoundSource {
    /**
     * Only three of the game's channels, so ordinals differ from the real enum.
     */
    HOSTILE, NEUTRAL, PLAYERS
}
