// Stand-in for Minecraft's Inventory: a player's 36 slots (9 in the hotbar), 4 armor slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    private static final int OFFHAND = 40;
    private final Player player;
    private final ItemStack[] items = new ItemStack[41];
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        Arrays.fill(items, ItemStack.EMPTY);
    }

    /**
     * Slots past 40 throw here; Minecraft returns the empty stack.
     */
    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    /** Picks the hotbar slot (0 to 8) held in the main hand. */
    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot > 8) throw new IllegalArgumentException("Hotbar slot must be 0 to 8: " + slot);
        selected = slot;
    }

    /** The slot that holds an equipment slot's item: the selected hotbar slot, the offhand, or feet/legs/chest/head at 36 to 39. */
    static int slotOf(EquipmentSlot slot, int selected) {
        return switch (slot) {
            case MAINHAND -> selected;
            case OFFHAND -> OFFHAND;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }

    /** Merges the stack into matching stacks, then fills empty slots; the stack keeps what did not fit. True when all of it went in. */
    public boolean add(ItemStack stack) {
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            // Unlike Minecraft, the selected slot and offhand get no first merge.
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                ItemStack held = items[i];
                if (pass == 0 && !held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) {
                    int moved = Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount());
                    held.grow(moved);
                    stack.shrink(moved);
                } else if (pass == 1 && held.isEmpty()) {
                    items[i] = stack.copy();
                    stack.setCount(0);
                }
            }
        }
        return stack.isEmpty();
    }

    /** Adds the stack; what does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        if (!add(stack)) player.drop(stack);
    }

    /** Drops every stack (on death). */
    public void dropAll() {
        for (int i = 0; i < items.length; i++) {
            if (!items[i].isEmpty()) player.drop(items[i]);
            items[i] = ItemStack.EMPTY;
        }
    }
}
