// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a container menu that holds a ModularUI and its item slots.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;

public interface IModularUIHolderMenu {
    void setModularUI(ModularUI modularUI);

    ModularUI getModularUI();

    void ldlib2$addSlot(ItemSlot slot);
}
