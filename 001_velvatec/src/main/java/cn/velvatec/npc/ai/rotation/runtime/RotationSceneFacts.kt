/*
 * Derives facts from active rotation requests by matching each request's owner string by equality.
 * Both queries only consider requests of type CONTINUOUS.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.ai.rotation.RotationAxis
import cn.velvatec.npc.ai.rotation.RotationRequest
import cn.velvatec.npc.ai.rotation.RotationRequestType

/**
 * 从 core 的真实 active request 派生场景事实。
 */
object RotationSceneFacts {
    private const val CONTINUOUS_LOOK_OWNER = "continuous_look_goal"
    private const val MOVEMENT_FACING_OWNER = "movement_facing"

    /** 是否存在来自连续视线 goal 的连续请求。 */
    fun hasContinuousLookRequest(activeRequests: List<RotationRequest>): Boolean =
        activeRequests.any { it.owner == CONTINUOUS_LOOK_OWNER && it.type == RotationRequestType.CONTINUOUS }

    /** 第一个 movement-facing 连续请求的目标 yaw，优先 ROOT 轴，其次 BODY 轴。 */
    fun movementFacingYaw(activeRequests: List<RotationRequest>): Float? =
        activeRequests.firstNotNullOfOrNull { request ->
            if (request.owner != MOVEMENT_FACING_OWNER || request.type != RotationRequestType.CONTINUOUS) return@firstNotNullOfOrNull null
            // If the first matching request targets neither ROOT nor BODY, this yields null, so
            // the search moves on to the next matching request.
            request.axes[RotationAxis.ROOT]?.targetYaw ?: request.axes[RotationAxis.BODY]?.targetYaw
        }

}
