// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): asks for the camera rotation (pitch, yaw) for a player.
package com.github.exopandora.shouldersurfing.api.client.event;

import com.github.exopandora.shouldersurfing.api.math.Vec2f;
import net.minecraft.world.entity.player.Player;

public class SetupCameraRotationEvent extends ResultEvent<Vec2f> {
    private final Player player;

    public SetupCameraRotationEvent(Player player, Vec2f rotation) {
        super(rotation);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
