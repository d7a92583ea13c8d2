// Stand-in for Minecraft's Enchantment: here only its highest regular level.
package net.minecraft.world.item.enchantment;

public record Enchantment(int maxLevel) {
    public int getMaxLevel() {
        return maxLevel;
    }
}
