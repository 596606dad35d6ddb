// Stand-in for Minecraft (the host, not served here): ModelResourceLocation.
package net.minecraft.client.resources.model;

public record ModelResourceLocation(net.minecraft.resources.ResourceLocation id, String variant) {
    public static final String STANDALONE_VARIANT = "standalone";

    public static ModelResourceLocation standalone(net.minecraft.resources.ResourceLocation id) { return new ModelResourceLocation(id, STANDALONE_VARIANT); }
    public static ModelResourceLocation inventory(net.minecraft.resources.ResourceLocation id) { return new ModelResourceLocation(id, "inventory"); }
}
