package cn.velvatec.animation.ik.foot_planning.runtime

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorSpec
import cn.velvatec.animation.ik.foot_planning.model.PredictIkFootPathPoint
import net.minecraft.world.phys.Vec3

/**
 * One foot's planning state carried from frame to frame: the support it is assigned and where it
 * lands, the swing it launched with, its current path, and how long it stays locked or held.
 * Generations and profile versions start at Long.MIN_VALUE, meaning none yet.
 */
class PredictIkEffectorRuntime(val spec: PredictIkEffectorSpec) {
    /**
     * The spec is fixed at construction, so the effector id never changes for this runtime.
     */
    val effectorId: PredictIkEffectorId get() = spec.effectorId

    var assignedSupportId: String? = null
    var lastCompletedSupportId: String? = null
    var plannedTargetGround: Vec3? = null
    /**
     * Long.MIN_VALUE is the "none yet" mark, so the first real profile version or assignment
     * generation always differs from it.
     */
    var plannerProfileVersion: Long = Long.MIN_VALUE
    var assignmentGeneration: Long = Long.MIN_VALUE
    var lastRequestedForwardDistance: Double? = null

    var lastPathStartWorld: Vec3? = null
    var lastEndGroundWorld: Vec3? = null
    /**
     * Empty, not null, until a path is planned.
     */
    var path: List<PredictIkFootPathPoint> = emptyList()

    /**
     * Captured when a swing launches and held apart from the current assignment fields above.
     */
    var pathLaunchWorld: Vec3? = null
    var swingLaunchSupportId: String? = null
    var swingLaunchTargetGroundWorld: Vec3? = null
    var swingLaunchPreferredForwardDistance: Double? = null

    /** Seconds until the foot may start its next step; above zero while it swings. */
    var unlockNextStepTime: Float = 0.0f

    /** Seconds the landing contact is still held. */
    var landingContactHoldSec: Float = 0.0f
}
