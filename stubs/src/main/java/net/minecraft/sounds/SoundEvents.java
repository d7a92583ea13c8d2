// Stand-in for Minecraft's SoundEvents: the game's own sounds the mod and host play.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final SoundEvent BLAZE_SHOOT = sound("entity.blaze.shoot");
    public static final SoundEvent FIREWORK_ROCKET_LAUNCH = sound("entity.firework_rocket.launch");
    public static final SoundEvent FIREWORK_ROCKET_LARGE_BLAST = sound("entity.firework_rocket.large_blast");
    public static final SoundEvent PLAYER_LEVELUP = sound("entity.player.levelup");
    public static final SoundEvent STONE_STEP = sound("block.stone.step");
    public static final SoundEvent WOODEN_DOOR_OPEN = sound("block.wooden_door.open");

    private SoundEvents() {
    }

    /**
     * This stub does not add the sound to a registry, unlike Minecraft, which registers each sound
     * event.
     */
    private static SoundEvent sound(String path) {
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(path));
    }
}
