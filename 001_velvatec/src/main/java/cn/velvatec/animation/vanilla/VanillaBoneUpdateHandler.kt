package cn.velvatec.animation.vanilla

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import net.minecraft.world.phys.Vec3

fun applyLegDirectionLagBoneRotation(
    transform: AnimationPlaybackKeyData,
    rotationDegrees: Vec3,
): AnimationPlaybackKeyData {
    // A NaN or infinite component leaves the transform unchanged instead of corrupting the
    // rotation.
    if (!rotationDegrees.x.isFinite() ||
        !rotationDegrees.y.isFinite() ||
        !rotationDegrees.z.isFinite()
    ) {
        return transform
    }

    // Degrees are converted to radians and added to the existing rotation; the factor passes
    // through Float first.
    return transform.copy(
        rotation = transform.rotation.add(rotationDegrees.scale((Math.PI / 180.0).toFloat().toDouble())),
    )
}
