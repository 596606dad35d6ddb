// Stand-in for Minecraft (the host, not served here): RecipeType.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends net.minecraft.world.item.crafting.Recipe<?>> {
}
