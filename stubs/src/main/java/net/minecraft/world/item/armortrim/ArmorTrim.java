// Stand-in for Minecraft (the host, not served here): the trim on a piece of armor.
package net.minecraft.world.item.armortrim;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ArmorMaterial;

public record ArmorTrim(Holder<TrimMaterial> material, Holder<TrimPattern> pattern) {
    /**
     * The armor material is ignored here; Minecraft uses it for override colours.
     */
    public ResourceLocation innerTexture(Holder<ArmorMaterial> armorMaterial) { return texture("_leggings"); }
    public ResourceLocation outerTexture(Holder<ArmorMaterial> armorMaterial) { return texture(""); }

    private ResourceLocation texture(String suffix) {
        return pattern.value().assetId().withPath(path -> "trims/models/armor/" + path + suffix + "_" + material.value().assetName());
    }
}
