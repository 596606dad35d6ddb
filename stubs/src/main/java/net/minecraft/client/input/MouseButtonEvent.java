// Stand-in for Minecraft (the host, not served here): MouseButtonEvent.
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button, int modifiers) {
}
