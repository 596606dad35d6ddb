// Stand-in for Minecraft (the host, not served here): a menu: its slots, over containers. LDLib2,
// installed beside the mod, makes every container menu an IModularUIHolderMenu (its UI and item slots).
package net.minecraft.world.inventory;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu implements com.lowdragmc.lowdraglib2.gui.holder.IModularUIHolderMenu {
    public final NonNullList<Slot> slots = NonNullList.create();
    private final MenuType<?> menuType;
    public final int containerId;

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("Unable to construct this menu by type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) { return slots.get(index); }
    private com.lowdragmc.lowdraglib2.gui.ui.ModularUI modularUI;
    private final java.util.List<com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot> itemSlots = new java.util.ArrayList<>();
    @Override public void setModularUI(com.lowdragmc.lowdraglib2.gui.ui.ModularUI modularUI) { this.modularUI = modularUI; }
    @Override public com.lowdragmc.lowdraglib2.gui.ui.ModularUI getModularUI() { return modularUI; }
    /** The UI's item slot joins the menu's slots. */
    @Override public void ldlib2$addSlot(com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot slot) { itemSlots.add(slot); }
    private ItemStack carried = ItemStack.EMPTY;
    /** The stack held on the mouse cursor. */
    public ItemStack getCarried() { return carried; }
    public void setCarried(ItemStack stack) { carried = stack == null ? ItemStack.EMPTY : stack; }
    public abstract ItemStack quickMoveStack(Player player, int index);
    public abstract boolean stillValid(Player player);
    /**
     * Does nothing here; the game hands the carried stack back to the player when the menu closes.
     */
    public void removed(Player player) {}
    /**
     * Empty here; the game sends changed slots to the menu's listeners.
     */
    public void broadcastChanges() {}

    /** Moves the stack into the first slots of start..end (backwards if reverse) that take it. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
            if (stack.isEmpty()) break;
            Slot slot = slots.get(i);
            ItemStack inSlot = slot.getItem();
            if (!inSlot.isEmpty() && ItemStack.isSameItemSameComponents(stack, inSlot)) {
                int max = slot.getMaxStackSize(stack);
                int add = Math.min(stack.getCount(), max - inSlot.getCount());
                if (add > 0) {
                    inSlot.grow(add);
                    stack.shrink(add);
                    slot.setChanged();
                    moved = true;
                }
            }
        }
        // Unlike the game, which fills one empty slot and stops, this keeps splitting what is left
        // into further empty slots.
        for (int i = reverse ? end - 1 : start; reverse ? i >= start : i < end; i += reverse ? -1 : 1) {
            if (stack.isEmpty()) break;
            Slot slot = slots.get(i);
            if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                slot.setByPlayer(stack.split(Math.min(stack.getCount(), slot.getMaxStackSize(stack))));
                moved = true;
            }
        }
        return moved;
    }
}
