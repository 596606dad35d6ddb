// Stand-in for Minecraft (the host, not served here): a key event (GLFW key, scan code, action, modifiers).
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int action, int modifiers) {
    public KeyEvent(int key, int scancode, int modifiers) {
        this(key, scancode, 1, modifiers);
    }

    public boolean hasShiftDown() { return (modifiers & 1) != 0; }
    public boolean hasControlDown() { return (modifiers & 2) != 0; }
    public boolean hasAltDown() { return (modifiers & 4) != 0; }
    public boolean isEscape() { return key == 256; }
    // Ctrl with A, C, X or V and neither Shift nor Alt.
    private boolean isControlShortcut(int letter) { return key == letter && hasControlDown() && !hasShiftDown() && !hasAltDown(); }
    public boolean isSelectAll() { return isControlShortcut(65); }
    public boolean isCopy() { return isControlShortcut(67); }
    public boolean isCut() { return isControlShortcut(88); }
    public boolean isPaste() { return isControlShortcut(86); }
}
