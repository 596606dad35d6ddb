// Stand-in for Minecraft (the host, not served here): InteractionResultHolder.
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
