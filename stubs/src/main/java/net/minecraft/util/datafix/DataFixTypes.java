// Stand-in for Minecraft's DataFixTypes: the kind of data a saved file holds (no upgrades run here).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    SAVED_DATA_MAP_DATA
}
