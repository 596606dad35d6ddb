// Stand-in for Minecraft (the host, not served here): a player's inventory: 36 main slots, armor
// and the off hand.
package net.minecraft.world.entity.player;

import java.util.List;
import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public static boolean isHotbarSlot(int slot) { return slot >= 0 && slot < 9; }
    public ItemStack getSelected() { return isHotbarSlot(selected) ? items.get(selected) : ItemStack.EMPTY; }
    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Unlike the game, which first tops up matching stacks and may spread a stack over several
     * slots, this only moves the whole stack into the first empty main slot and fails when none is
     * free.
     */
    public boolean add(ItemStack stack) {
        int slot = getFreeSlot();
        if (slot < 0 || stack.isEmpty()) return false;
        items.set(slot, stack.copy());
        stack.setCount(0);
        return true;
    }

    @Override public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    @Override public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) for (ItemStack stack : list) if (!stack.isEmpty()) return false;
        return true;
    }

    private NonNullList<ItemStack> listFor(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return list;
            slot -= list.size();
        }
        return null;
    }

    private int indexIn(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return slot;
            slot -= list.size();
        }
        return -1;
    }

    @Override public ItemStack getItem(int slot) {
        NonNullList<ItemStack> list = listFor(slot);
        return list == null ? ItemStack.EMPTY : list.get(indexIn(slot));
    }

    @Override public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() ? ItemStack.EMPTY : stack.split(amount);
    }

    @Override public ItemStack removeItemNoUpdate(int slot) {
        ItemStack stack = getItem(slot);
        setItem(slot, ItemStack.EMPTY);
        return stack;
    }

    @Override public void setItem(int slot, ItemStack stack) {
        NonNullList<ItemStack> list = listFor(slot);
        if (list != null) list.set(indexIn(slot), stack);
    }

    @Override public void setChanged() {}
    /**
     * Always true here, where the game also checks the owning player.
     */
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) list.clear();
    }
}
