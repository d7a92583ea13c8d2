// Stand-in for Minecraft's WorldClock: one clock of the world (the overworld's day clock).
package net.minecraft.world.clock;

public final class WorldClock {
}
