// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): something that holds a ModularUI.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;

public interface IModularUIHolder {
    ModularUI getModularUI();

    /** Whether a modular UI is there to receive input and drawing now. */
    default boolean hasModularUI() { return getModularUI() != null; }
}
