// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a screen showing a ModularUI; it passes the screen input to the UI widget.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModularUIScreen extends Screen implements IModularUIHolder {
    private ModularUI modularUI;
    private Component screenTitle;

    public ModularUIScreen() {
        this.screenTitle = Component.empty();
    }

    public ModularUIScreen(ModularUI modularUI, Component title) {
        this.modularUI = modularUI;
        this.screenTitle = title;
        if (modularUI != null) {
            modularUI.setScreenAndInit(this);
        }
    }

    @Override
    public ModularUI getModularUI() {
        return modularUI;
    }

    public void setModularUI(ModularUI modularUI) {
        this.modularUI = modularUI;
        if (modularUI != null) {
            modularUI.setScreenAndInit(this);
        }
    }
}
