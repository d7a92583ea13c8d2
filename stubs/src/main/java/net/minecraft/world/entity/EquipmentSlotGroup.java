// Stand-in for Minecraft's EquipmentSlotGroup: the slots in which an item's attribute modifiers apply.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    /**
     * Minecraft also has ANY, OFFHAND, HAND, ARMOR and more.
     */
    MAINHAND;

    public boolean test(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND;
    }
}
