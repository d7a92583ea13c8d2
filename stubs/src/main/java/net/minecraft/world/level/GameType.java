// Stand-in for Minecraft's GameType: a player's game mode.
package net.minecraft.world.level;

import java.util.Locale;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public static GameType byName(String name) {
        // An unknown name throws here, unlike Minecraft, which gives survival.
        return valueOf(name.toUpperCase(Locale.ROOT));
    }
}
