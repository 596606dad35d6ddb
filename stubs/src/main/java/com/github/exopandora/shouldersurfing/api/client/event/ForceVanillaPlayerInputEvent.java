// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): asks whether the player input stays vanilla for a camera entity.
package com.github.exopandora.shouldersurfing.api.client.event;

import net.minecraft.world.entity.Entity;

public class ForceVanillaPlayerInputEvent extends ResultEvent<Boolean> {
    private final Entity cameraEntity;

    public ForceVanillaPlayerInputEvent(Entity cameraEntity) {
        super(false);
        this.cameraEntity = cameraEntity;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }
}
