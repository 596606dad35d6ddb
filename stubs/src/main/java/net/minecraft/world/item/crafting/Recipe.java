// Stand-in for Minecraft (the host, not served here): Recipe.
package net.minecraft.world.item.crafting;

public interface Recipe<T> {
}
