/*
 * Decides which position axes root motion owns for a given config. It then merges two position
 * vectors so that owned axes keep the authoritative value and the rest come from the candidate.
 */
package cn.velvatec.animation.root_motion;

import cn.velvatec.animation.root_motion.policy.RootMotionAxisMask;
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig;

import net.minecraft.world.phys.Vec3;

public final class RootMotionPlayerPacketAuthority {

    private RootMotionPlayerPacketAuthority() {
    }

    public static ControlledAxes controlledAxes(RootMotionConfig config) {
        // A missing, disabled or non-applying config owns nothing. X and Z count only under
        // exclusive planar authority, while Y and yaw follow the mask directly.
        if (config == null || !config.getEnabled() || !config.getRuntimePolicy().getAppliesRootMotion()) {
            return ControlledAxes.NONE;
        }
        RootMotionAxisMask mask = config.getAxisMask();
        boolean exclusive = config.getExclusivePlanarAuthority();
        return new ControlledAxes(
                exclusive && mask.getX(),
                mask.getY(),
                exclusive && mask.getZ(),
                mask.getYaw());
    }

    public static Vec3 preserveControlledAxes(Vec3 authoritative,
                                              Vec3 candidate,
                                              ControlledAxes controlled) {
        if (controlled == null || !controlled.any()) {
            return candidate;
        }
        // Yaw makes any() true but has no component here. Example: with x and z owned,
        // authoritative (1,2,3) and candidate (4,5,6) give (1,5,3).
        return new Vec3(
                controlled.x() ? authoritative.x : candidate.x,
                controlled.y() ? authoritative.y : candidate.y,
                controlled.z() ? authoritative.z : candidate.z);
    }

    public record ControlledAxes(boolean x, boolean y, boolean z, boolean yaw) {
        public static final ControlledAxes NONE = new ControlledAxes(false, false, false, false);

        public boolean any() {
            return x || y || z || yaw;
        }
    }
}
