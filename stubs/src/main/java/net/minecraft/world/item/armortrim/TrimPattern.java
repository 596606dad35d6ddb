// Stand-in for Minecraft (the host, not served here): an armor trim pattern.
package net.minecraft.world.item.armortrim;

import net.minecraft.resources.ResourceLocation;

public record TrimPattern(ResourceLocation assetId, boolean decal) {
}
