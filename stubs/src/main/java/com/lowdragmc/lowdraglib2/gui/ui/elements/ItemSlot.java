// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): an item slot: it shows an item, or the item of a container slot it is bound to.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.style.SlotStyle;
import java.util.function.Consumer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

public class ItemSlot extends UIElement {
    private final Slot slot;
    private ItemStack item;
    private Consumer<ItemStack> onItemChanged;
    private final SlotStyle slotStyle = new SlotStyle();

    public ItemSlot() {
        this(null);
    }

    public ItemSlot(Slot slot) {
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }

    public ItemStack getItem() {
        return item;
    }

    public ItemSlot setItem(ItemStack item) {
        return setItem(item, true);
    }

    public ItemSlot setItem(ItemStack item, boolean notify) {
        this.item = item;
        if (notify && onItemChanged != null) {
            onItemChanged.accept(item);
        }
        return this;
    }

    private boolean xeiPhantom;

    /** Marks the slot as a ghost target: recipe viewers may drop a stack into it, it takes no real item. */
    public ItemSlot xeiPhantom() {
        this.xeiPhantom = true;
        return this;
    }

    public boolean isXeiPhantom() {
        return xeiPhantom;
    }

    public ItemSlot registerValueListener(Consumer<ItemStack> listener) {
        return setOnItemChanged(listener);
    }

    public ItemSlot setOnItemChanged(Consumer<ItemStack> listener) {
        this.onItemChanged = listener;
        return this;
    }

    public SlotStyle getSlotStyle() {
        return slotStyle;
    }

    public ItemSlot slotStyle(Consumer<SlotStyle> calls) {
        calls.accept(slotStyle);
        return this;
    }

    // The UIElement calls below return this type, so chained calls keep it.

    @Override
    public ItemSlot setId(String id) {
        super.setId(id);
        return this;
    }

    @Override
    public ItemSlot addClass(String name) {
        super.addClass(name);
        return this;
    }

    @Override
    public ItemSlot removeClass(String name) {
        super.removeClass(name);
        return this;
    }

    @Override
    public ItemSlot layout(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.layout.Layout> calls) {
        super.layout(calls);
        return this;
    }

    @Override
    public ItemSlot style(java.util.function.Consumer<com.lowdragmc.lowdraglib2.gui.ui.Style> calls) {
        super.style(calls);
        return this;
    }

    @Override
    public ItemSlot setDisplay(boolean display) {
        super.setDisplay(display);
        return this;
    }

    @Override
    public ItemSlot setActive(boolean active) {
        super.setActive(active);
        return this;
    }

    @Override
    public ItemSlot setVisible(boolean visible) {
        super.setVisible(visible);
        return this;
    }

    @Override
    public ItemSlot setOverflowVisible(boolean overflowVisible) {
        super.setOverflowVisible(overflowVisible);
        return this;
    }

    @Override
    public ItemSlot setFocusable(boolean focusable) {
        super.setFocusable(focusable);
        return this;
    }

    @Override
    public ItemSlot addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener) {
        super.addEventListener(type, listener);
        return this;
    }

    @Override
    public ItemSlot addEventListener(String type, com.lowdragmc.lowdraglib2.gui.ui.event.UIEventListener listener, boolean capture) {
        super.addEventListener(type, listener, capture);
        return this;
    }

    @Override
    public ItemSlot addChild(com.lowdragmc.lowdraglib2.gui.ui.UIElement child) {
        super.addChild(child);
        return this;
    }
}
