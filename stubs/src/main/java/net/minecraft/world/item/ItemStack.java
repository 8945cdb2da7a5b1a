// Stand-in for Minecraft's ItemStack: an item id and a count.
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Identifier.withDefaultNamespace("air"), 0);

    private final Identifier item;
    private final int count;

    public ItemStack(Identifier item, int count) {
        this.item = item;
        this.count = count;
    }

    /**
     * Compares only item and count, while Minecraft also compares data components.
     */
    public static boolean matches(ItemStack first, ItemStack second) {
        return first.isEmpty() && second.isEmpty() || first.count == second.count && first.item.equals(second.item);
    }

    public boolean isEmpty() {
        return count <= 0 || item.equals(EMPTY.item);
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count);
    }

    /**
     * Equality by value here, unlike Minecraft's ItemStack, which keeps identity equality.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof ItemStack stack && matches(this, stack);
    }

    @Override
    public int hashCode() {
        return isEmpty() ? 0 : Objects.hash(item, count);
    }

    @Override
    public String toString() {
        return count + " " + item;
    }
}
