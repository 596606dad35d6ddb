// Stand-in for Minecraft (the host, not served here): a player as the client sees it.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = level;
    }

    public PlayerSkin getSkin() { return DefaultPlayerSkin.get(getGameProfile()); }
    /**
     * Both are fixed false here; Minecraft reads them from the player's game mode.
     */
    @Override public boolean isSpectator() { return false; }
    @Override public boolean isCreative() { return false; }
}
