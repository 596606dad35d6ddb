// Stand-in for Minecraft (the host, not served here): the name of an entity model layer.
package net.minecraft.client.model.geom;

public record ModelLayerLocation(net.minecraft.resources.ResourceLocation model, String layer) {
}
