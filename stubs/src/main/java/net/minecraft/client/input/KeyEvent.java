// Stand-in for Minecraft (the host, not served here): KeyEvent.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
