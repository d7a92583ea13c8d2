// Stand-in for Minecraft's FireworkExplosion: one burst of a firework rocket.
package net.minecraft.world.item.component;

import java.util.List;

public record FireworkExplosion(Shape shape, List<Integer> colors, List<Integer> fadeColors, boolean hasTrail, boolean hasTwinkle) {
    public enum Shape {
        SMALL_BALL, LARGE_BALL, STAR, CREEPER, BURST
    }
}
