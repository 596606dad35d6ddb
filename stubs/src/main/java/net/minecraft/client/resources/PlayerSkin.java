// Stand-in for Minecraft (the host, not served here): PlayerSkin.
package net.minecraft.client.resources;

public record PlayerSkin(net.minecraft.resources.ResourceLocation texture, String textureUrl, net.minecraft.resources.ResourceLocation capeTexture, net.minecraft.resources.ResourceLocation elytraTexture, net.minecraft.client.resources.PlayerSkin.Model model, boolean secure) {
    public enum Model {
        SLIM, WIDE;
    }
}
