package cn.velvatec.animation.ik.virtual

import net.minecraft.world.phys.Vec3

/** The unit direction a virtual chain bends toward, square to the root-target line, and the warnings met. */
data class VirtualIkPoleResult(
    val poleDir: Vec3,
    val warnings: List<VirtualIkWarning> = emptyList(),
)

/** Resolves a profile's [VirtualIkPoleSpec] against the evaluated chain and the target. */
object VirtualIkPoleResolver {

    /**
     * Always returns a unit pole square to the axis. Missing inputs fall back, and each fallback
     * from the spec adds a warning.
     */
    fun resolve(
        profile: VirtualIkRigProfile,
        root: Vec3,
        mid: Vec3,
        tip: Vec3,
        target: Vec3,
        context: VirtualIkLandmarkContext,
    ): VirtualIkPoleResult {
        val warnings = mutableListOf<VirtualIkWarning>()
        // If the target sits on the root, the tip direction is used, then straight down, so the
        // axis is always unit length.
        val axis = VirtualIkMath.safeNormalize(target.subtract(root))
            ?: VirtualIkMath.safeNormalize(tip.subtract(root))
            ?: Vec3(0.0, -1.0, 0.0)
        val spec = profile.pole
        val rawDirection: Vec3? = when (spec.mode) {
            VirtualIkPoleMode.FROM_MID -> mid.subtract(root)
            VirtualIkPoleMode.LANDMARK -> {
                val landmark = spec.landmark
                if (landmark == null) {
                    warnings += VirtualIkWarning("virtual_ik_pole_landmark_missing", "Pole mode LANDMARK needs a landmark")
                    null
                } else {
                    val result = VirtualIkLandmarkEvaluator.evaluate(landmark, context)
                    warnings += result.warnings
                    result.point?.subtract(root)
                }
            }
            VirtualIkPoleMode.FIXED_DIRECTION -> spec.direction ?: run {
                warnings += VirtualIkWarning("virtual_ik_pole_direction_missing", "Pole mode FIXED_DIRECTION needs a direction")
                null
            }
        }
        // Only the part square to the root-target line steers the bend; a pole along that line
        // falls back to the current bend, then to any square direction.
        val poleDir = rawDirection?.let { perpendicular(it, axis) }
            ?: perpendicular(mid.subtract(root), axis)
            ?: VirtualIkMath.orthogonalFallback(axis).also {
                warnings += VirtualIkWarning("virtual_ik_pole_degenerate", "Virtual IK pole is parallel to the chain; using a fallback")
            }
        return VirtualIkPoleResult(poleDir, warnings)
    }

    /**
     * Drops the part of v along unitAxis. Null when the remainder cannot be normalized. E.g.
     * v=(1,1,0), axis=(0,1,0) gives (1,0,0).
     */
    private fun perpendicular(v: Vec3, unitAxis: Vec3): Vec3? =
        VirtualIkMath.safeNormalize(v.subtract(unitAxis.scale(v.dot(unitAxis))))
}
