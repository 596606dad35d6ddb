// Stand-in for Minecraft (the host, not served here): which mouse button, with which modifier keys.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
