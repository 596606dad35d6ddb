// Stand-in for the Shoulder Surfing Reloaded API (com.github.exopandora.shouldersurfing, not served here): the client config holder.
package com.github.exopandora.shouldersurfing.config;

import com.github.exopandora.shouldersurfing.api.config.ICameraConfig;
import com.github.exopandora.shouldersurfing.api.config.IPerspectiveConfig;
import net.minecraft.world.phys.Vec3;

public final class Config {
    public static final ClientConfig CLIENT = new ClientConfig();

    private Config() {
    }

    /** The client settings, with the mod's defaults. */
    public static final class ClientConfig implements ICameraConfig, IPerspectiveConfig {
        private Vec3 offset = new Vec3(-0.75, 0.0, -4.0);
        private double cameraTransitionSpeedMultiplier = 0.25;
        private boolean replaceDefaultPerspective;

        public ICameraConfig getCameraConfig() {
            return this;
        }

        public IPerspectiveConfig getPerspectiveConfig() {
            return this;
        }

        @Override
        public Vec3 getOffset() {
            return offset;
        }

        public void setOffset(Vec3 offset) {
            this.offset = offset;
        }

        @Override
        public double getCameraTransitionSpeedMultiplier() {
            return cameraTransitionSpeedMultiplier;
        }

        @Override
        public boolean replaceDefaultPerspective() {
            return replaceDefaultPerspective;
        }
    }
}
