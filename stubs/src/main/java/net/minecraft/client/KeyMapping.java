// Stand-in for Minecraft (the host, not served here): KeyMapping.
package net.minecraft.client;

public class KeyMapping {
}
