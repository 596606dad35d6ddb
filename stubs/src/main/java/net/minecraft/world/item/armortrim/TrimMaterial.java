// Stand-in for Minecraft (the host, not served here): an armor trim material.
package net.minecraft.world.item.armortrim;

public record TrimMaterial(String assetName) {
}
