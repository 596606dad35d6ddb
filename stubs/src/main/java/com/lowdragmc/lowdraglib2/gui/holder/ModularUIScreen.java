// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a screen showing a ModularUI; it adds the UI widget and passes the screen input to it.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModularUIScreen extends Screen implements IModularUIHolder {
    private static final int KEY_ESCAPE = 256;

    private ModularUI modularUI;

    public ModularUIScreen() {
        super();
    }

    public ModularUIScreen(ModularUI modularUI, Component title) {
        super(title);
        setModularUI(modularUI);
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

    @Override
    protected void init() {
        if (modularUI != null) {
            modularUI.setScreenAndInit(this);
            addRenderableWidget(modularUI.getWidget());
            setFocused(modularUI.getWidget());
        }
    }

    @Override
    public void tick() {
        if (modularUI != null) {
            modularUI.tick();
        }
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return modularUI == null || modularUI.shouldCloseOnEsc();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (modularUI != null && modularUI.getWidget().keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        if (keyCode == KEY_ESCAPE && shouldCloseOnEsc()) {
            onClose();
            return true;
        }
        return false;
    }

    @Override
    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return modularUI != null && modularUI.getWidget().keyReleased(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        return modularUI != null && modularUI.getWidget().charTyped(codePoint, modifiers);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return modularUI != null && modularUI.getWidget().mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return modularUI != null && modularUI.getWidget().mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return modularUI != null && modularUI.getWidget().mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return modularUI != null && modularUI.getWidget().mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void mouseMoved(double mouseX, double mouseY) {
        if (modularUI != null) {
            modularUI.getWidget().mouseMoved(mouseX, mouseY);
        }
    }
}
