// Stand-in for Minecraft (the host, not served here): RecipeSerializer.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends net.minecraft.world.item.crafting.Recipe<?>> {
}
