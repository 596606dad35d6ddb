// Stand-in for Minecraft (the host, not served here): DataComponentType.
package net.minecraft.core.component;

public interface DataComponentType<T> {
}
