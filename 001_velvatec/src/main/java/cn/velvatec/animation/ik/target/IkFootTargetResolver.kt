package cn.velvatec.animation.ik.target

import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f

/** Picks a leg's IK target among the IK bone, the foot bone and the virtual (offset) foot target, in component space. */
object IkFootTargetResolver {

    /**
     * What auto mode goes by: the IK bone stays still while the foot moves ([autoIkLooksUnanimated]),
     * or the IK bone is a marker parented under the foot ([ikTargetIsChildMarker]).
     */
    data class IkFootTargetHeuristics(
        val autoIkLooksUnanimated: Boolean = false,
        val ikTargetIsChildMarker: Boolean = false,
    )

    /**
     * The chosen position, falling back to the foot bone when the requested one is missing. Auto
     * prefers the virtual target when one was configured, then the IK bone unless it looks
     * unanimated (a child marker of the foot always counts as animated), then the foot bone.
     */
    @JvmStatic
    fun resolve(
        ikBonePositionComponent: Vec3?,
        footBonePositionComponent: Vec3?,
        virtualBonePositionComponent: Vec3?,
        source: IkFootTargetSource,
        heuristics: IkFootTargetHeuristics = IkFootTargetHeuristics(),
    ): Vec3? = when (source) {
        IkFootTargetSource.IK_BONE -> ikBonePositionComponent ?: footBonePositionComponent
        /**
         * No fallback here: a missing foot bone gives null even when the IK bone is present.
         */
        IkFootTargetSource.FOOT_BONE -> footBonePositionComponent
        IkFootTargetSource.VIRTUAL -> virtualBonePositionComponent ?: footBonePositionComponent
        /**
         * The trailing IK bone fallback means an IK bone judged unanimated still beats null when
         * no foot bone exists. AUTO gives null only when all three inputs are null.
         */
        IkFootTargetSource.AUTO -> virtualBonePositionComponent
            ?: ikBonePositionComponent?.takeIf { heuristics.ikTargetIsChildMarker || !heuristics.autoIkLooksUnanimated }
            ?: footBonePositionComponent
            ?: ikBonePositionComponent
    }

    /** [bonePivotComponent] moved by [offsetLocal] turned into component space by the bone's rotation. */
    @JvmStatic
    fun applyLocalOffsetToBonePivot(bonePivotComponent: Vec3, boneTransform: Quaternionf, offsetLocal: Vec3): Vec3 {
        // transform writes into the second Vector3f, so neither the rotation nor the offset passed
        // in is modified.
        val rotated = boneTransform.transform(Vector3f(offsetLocal.x.toFloat(), offsetLocal.y.toFloat(), offsetLocal.z.toFloat()), Vector3f())
        return bonePivotComponent.add(rotated.x.toDouble(), rotated.y.toDouble(), rotated.z.toDouble())
    }
}
