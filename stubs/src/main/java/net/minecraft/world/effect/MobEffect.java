// Stand-in for Minecraft's MobEffect: a status effect; its id comes from the registry (MobEffects).
package net.minecraft.world.effect;

public final class MobEffect {
}
