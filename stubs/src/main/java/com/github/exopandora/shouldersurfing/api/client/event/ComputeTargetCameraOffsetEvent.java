// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): asks for the camera offset for a camera entity.
package com.github.exopandora.shouldersurfing.api.client.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ComputeTargetCameraOffsetEvent extends ResultEvent<Vec3> {
    private final Entity cameraEntity;

    public ComputeTargetCameraOffsetEvent(Entity cameraEntity, Vec3 offset) {
        super(offset);
        this.cameraEntity = cameraEntity;
    }

    public Entity getCameraEntity() {
        return cameraEntity;
    }
}
