// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): the camera settings.
package com.github.exopandora.shouldersurfing.api.config;

import net.minecraft.world.phys.Vec3;

public interface ICameraConfig {
    Vec3 getOffset();

    double getCameraTransitionSpeedMultiplier();
}
