// Stand-in for Minecraft (the host, not served here): ModelResourceLocation.
package net.minecraft.client.resources.model;

public record ModelResourceLocation(net.minecraft.resources.ResourceLocation id, String variant) {
}
