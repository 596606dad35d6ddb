// Stand-in for Minecraft (the host, not served here): the default skins.
package net.minecraft.client.resources;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.resources.ResourceLocation;

public final class DefaultPlayerSkin {
    private static final PlayerSkin STEVE = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), null, null, null, PlayerSkin.Model.WIDE, true);
    private static final PlayerSkin ALEX = new PlayerSkin(ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), null, null, null, PlayerSkin.Model.SLIM, true);

    private DefaultPlayerSkin() {}

    /**
     * Only Steve or Alex, by hash parity; Minecraft picks among several default skins by hash.
     */
    public static PlayerSkin get(UUID id) { return (id.hashCode() & 1) == 0 ? STEVE : ALEX; }
    public static PlayerSkin get(GameProfile profile) { return get(profile.getId()); }
    public static ResourceLocation getDefaultTexture() { return STEVE.texture(); }
    public static PlayerSkin getDefaultSkin() { return STEVE; }
}
