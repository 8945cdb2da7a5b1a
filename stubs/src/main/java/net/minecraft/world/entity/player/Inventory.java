// Stand-in for Minecraft's player Inventory: slots 0-35 main (0-8 hotbar), 36-39 armor, 40 offhand.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public final class Inventory {
    private final ItemStack[] items = new ItemStack[41];
    /**
     * Stays 0, the first hotbar slot, since this stub has no way to change it.
     */
    private int selectedSlot;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getSelectedSlot() {
        return selectedSlot;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }
}
