// Stand-in for Minecraft (the host, not served here): a baked model.
package net.minecraft.client.resources.model;

public interface BakedModel {
}
