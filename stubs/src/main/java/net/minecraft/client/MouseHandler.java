// Stand-in for Minecraft (the host, not served here): the mouse: position and grab state.
package net.minecraft.client;

public class MouseHandler {
    private double xpos;
    private double ypos;
    private boolean mouseGrabbed;

    public double xpos() { return xpos; }
    public double ypos() { return ypos; }
    public void setPosition(double x, double y) { xpos = x; ypos = y; }
    public boolean isMouseGrabbed() { return mouseGrabbed; }
    public void grabMouse() { mouseGrabbed = true; }
    public void releaseMouse() { mouseGrabbed = false; }
    /**
     * Fixed false here, for all three buttons; Minecraft reports whether each button is held.
     */
    public boolean isLeftPressed() { return false; }
    public boolean isRightPressed() { return false; }
    public boolean isMiddlePressed() { return false; }
    private void onPress(long window, int button, int action, int modifiers) {}
}
