// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): a screen showing a ModularUI; it passes the screen input to the UI widget.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import net.minecraft.client.gui.GuiGraphics;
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

    public Component getTitle() {
        return screenTitle;
    }

    // Screen input goes to the UI widget; drawing does nothing.

    protected void init() {
    }

    public void tick() {
    }

    public void removed() {
    }

    public void onClose() {
    }

    public boolean isPauseScreen() {
        return false;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return modularUI != null && modularUI.getWidget().keyPressed(keyCode, scanCode, modifiers);
    }

    public boolean keyReleased(int keyCode, int scanCode, int modifiers) {
        return modularUI != null && modularUI.getWidget().keyReleased(keyCode, scanCode, modifiers);
    }

    public boolean charTyped(char codePoint, int modifiers) {
        return modularUI != null && modularUI.getWidget().charTyped(codePoint, modifiers);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return modularUI != null && modularUI.getWidget().mouseClicked(mouseX, mouseY, button);
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        return modularUI != null && modularUI.getWidget().mouseReleased(mouseX, mouseY, button);
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return modularUI != null && modularUI.getWidget().mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return modularUI != null && modularUI.getWidget().mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    public void mouseMoved(double mouseX, double mouseY) {
        if (modularUI != null) {
            modularUI.getWidget().mouseMoved(mouseX, mouseY);
        }
    }
}
