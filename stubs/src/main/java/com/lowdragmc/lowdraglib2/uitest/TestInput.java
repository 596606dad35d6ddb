// Stand-in for LDLib2 (com.lowdragmc.lowdraglib2, not served here): simulated mouse and keyboard input, sent to the widget of the open ModularUI.
package com.lowdragmc.lowdraglib2.uitest;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import java.util.function.Supplier;

public class TestInput {
    private final Supplier<ModularUI> ui;
    private float cursorX;
    private float cursorY;

    public TestInput(Supplier<ModularUI> ui) {
        this.ui = ui;
    }

    private ModularUI.ModularUIWidget widget() {
        ModularUI modularUI = ui.get();
        if (modularUI == null) {
            throw new IllegalStateException("No ModularUI is open");
        }
        return modularUI.getWidget();
    }

    public void placeCursor(float x, float y) {
        cursorX = x;
        cursorY = y;
    }

    public void moveTo(float x, float y) {
        placeCursor(x, y);
        widget().mouseMoved(x, y);
    }

    public void mouseDown(float x, float y, int button) {
        placeCursor(x, y);
        widget().mouseClicked(x, y, button);
    }

    public void mouseDown(double x, double y, int button) {
        mouseDown((float) x, (float) y, button);
    }

    public void mouseUp(float x, float y, int button) {
        placeCursor(x, y);
        widget().mouseReleased(x, y, button);
    }

    public void mouseUp(double x, double y, int button) {
        mouseUp((float) x, (float) y, button);
    }

    public void dragTo(float x, float y, int button) {
        float dx = x - cursorX;
        float dy = y - cursorY;
        placeCursor(x, y);
        widget().mouseDragged(x, y, button, dx, dy);
    }

    public void scroll(float x, float y, double delta) {
        placeCursor(x, y);
        widget().mouseScrolled(x, y, 0, delta);
    }

    public void keyDown(int keyCode, int modifiers) {
        widget().keyPressed(keyCode, 0, modifiers);
    }

    public void keyUp(int keyCode, int modifiers) {
        widget().keyReleased(keyCode, 0, modifiers);
    }

    public void charTyped(char character, int modifiers) {
        widget().charTyped(character, modifiers);
    }

    public float getCursorX() {
        return cursorX;
    }

    public float getCursorY() {
        return cursorY;
    }
}
