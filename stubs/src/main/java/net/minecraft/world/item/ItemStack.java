// Stand-in for Minecraft (the host, not served here): ItemStack.
package net.minecraft.world.item;

public final class ItemStack {
}
