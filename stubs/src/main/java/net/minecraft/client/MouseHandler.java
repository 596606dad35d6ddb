// Stand-in for Minecraft (the host, not served here): MouseHandler.
package net.minecraft.client;

public class MouseHandler {
}
