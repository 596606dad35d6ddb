// Stand-in for Minecraft (the host, not served here): DataComponents.
package net.minecraft.core.component;

public class DataComponents {
}
