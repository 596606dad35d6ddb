// Stand-in for Minecraft (the host, not served here): ModelLayers.
package net.minecraft.client.model.geom;

public class ModelLayers {
}
