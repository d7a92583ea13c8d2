// Stand-in for Minecraft's Potion: a brew named by its registry id (Potions).
package net.minecraft.world.item.alchemy;

/**
 * Holds no effects, unlike Minecraft's Potion.
 */
public final class Potion {
}
