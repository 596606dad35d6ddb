/*
 * Builds a three-point root, mid and tip chain from a rig profile, a pose and a model so it can be
 * solved toward a target. All landmarks and the pole share one context. The mid point is either
 * read from its own landmark or placed along the root-to-tip line, depending on the mode. Any
 * unresolved point or near-zero segment returns null. Otherwise the result carries the bend plane,
 * the segment lengths and every warning gathered along the way.
 */
package cn.velvatec.animation.ik.virtual

import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.phys.Vec3

object VirtualIkRigEvaluator {
    fun evaluate(
        profile: VirtualIkRigProfile,
        pose: PoseData,
        model: ModelOrigin,
        target: Vec3
    ): VirtualIkPreparedChain? {
        // One context is shared by every landmark evaluation and by the pole resolver below, so
        // they all read the same pose and model.
        val context = VirtualIkLandmarkContext(pose, model)
        val warnings = mutableListOf<VirtualIkWarning>()

        val rootResult = VirtualIkLandmarkEvaluator.evaluate(profile.root, context)
        val tipResult = VirtualIkLandmarkEvaluator.evaluate(profile.tip, context)
        warnings += rootResult.warnings
        warnings += tipResult.warnings

        // Both root and tip are evaluated before either is checked, so the warnings from both are
        // gathered; a missing one aborts with null.
        val root = rootResult.point ?: return null
        val tip = tipResult.point ?: return null
        // BENT_FROM_MID and EXPLICIT_POINTS both need a mid landmark, while STRAIGHT_FROM_SPAN
        // derives the mid point.
        val mid = when (profile.mode) {
            VirtualIkMode.BENT_FROM_MID, VirtualIkMode.EXPLICIT_POINTS -> {
                val midSpec = profile.mid
                if (midSpec == null) {
                    warnings += VirtualIkWarning(
                        "virtual_ik_mid_missing",
                        "Virtual IK mode ${profile.mode} requires a mid landmark"
                    )
                    return null
                }
                val result = VirtualIkLandmarkEvaluator.evaluate(midSpec, context)
                warnings += result.warnings
                result.point ?: return null
            }

            VirtualIkMode.STRAIGHT_FROM_SPAN -> {
                val span = tip.subtract(root)
                val direction = VirtualIkMath.safeNormalize(span)
                if (direction == null) {
                    warnings += VirtualIkWarning(
                        "virtual_ik_span_too_short",
                        "Virtual IK STRAIGHT_FROM_SPAN root-tip span is too short"
                    )
                    return null
                }
                // The ratio is clamped to 0..1. For example, root (0,0,0), tip (0,2,0) and ratio
                // 0.25 place mid at (0,0.5,0).
                val upperRatio = profile.upperRatio.coerceIn(0f, 1f).toDouble()
                root.add(direction.scale(root.distanceTo(tip) * upperRatio))
            }
        }

        val upperLength = root.distanceTo(mid)
        val lowerLength = mid.distanceTo(tip)
        // This also catches a derived mid point sitting on the root (ratio 0) or on the tip (ratio
        // 1).
        if (upperLength <= 1.0e-6 || lowerLength <= 1.0e-6) {
            warnings += VirtualIkWarning(
                "virtual_ik_zero_length",
                "Virtual IK chain has a near-zero segment: upper=$upperLength lower=$lowerLength"
            )
            return null
        }

        val pole = VirtualIkPoleResolver.resolve(profile, root, mid, tip, target, context)
        warnings += pole.warnings

        // Prefer the root-to-target direction, then root-to-tip, then the X axis
        val planeForward = VirtualIkMath.safeNormalize(target.subtract(root))
            ?: VirtualIkMath.safeNormalize(tip.subtract(root))
            ?: Vec3(1.0, 0.0, 0.0)
        // If the forward and pole directions are parallel, the cross product vanishes, so an
        // orthogonal fallback is used.
        val planeNormal = VirtualIkMath.safeNormalize(planeForward.cross(pole.poleDir))
            ?: VirtualIkMath.orthogonalFallback(planeForward)

        return VirtualIkPreparedChain(
            root = root,
            mid = mid,
            tip = tip,
            poleDir = pole.poleDir,
            planeNormal = planeNormal,
            upperLength = upperLength,
            lowerLength = lowerLength,
            warnings = warnings
        )
    }
}
