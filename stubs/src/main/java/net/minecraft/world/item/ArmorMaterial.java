// Stand-in for Minecraft (the host, not served here): an armor material and its texture layers.
package net.minecraft.world.item;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public record ArmorMaterial(List<Layer> layers) {
    public record Layer(ResourceLocation assetName, String suffix, boolean dyeable) {
        public Layer(ResourceLocation assetName) { this(assetName, "", false); }

        public ResourceLocation texture(boolean innerModel) {
            return assetName.withPath(path -> "textures/models/armor/" + path + "_layer_" + (innerModel ? 2 : 1) + suffix + ".png");
        }
    }
}
