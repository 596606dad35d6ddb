package cn.velvatec.animation_graph.integration

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.model.ModelInstance
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.entity.LivingEntity

/**
 * The constructor is private, so instances are created only from code inside this class; the event
 * handler defaults to a fresh GraphEventHandler for each controller.
 */
open class GraphAnimationController private constructor(
    // 事件处理器
    private val eventHandler: GraphEventHandler = GraphEventHandler()
) {
    /**
     * Diagnostic parameter names live here so that logging one parameter needs only a new entry in
     * the set, not a special case in every request log.
     */
    companion object {
        /**
         * 需要单独抓取的诊断参数名。
         * 需要按项排查时，只向这里加入参数名，避免在每条动画请求日志中特判具体资产。
         */
        private val ANIMATION_REQUEST_DIAGNOSTIC_PARAMS: Set<String> = emptySet()

        private fun shouldLogAnimationRequestParameter(name: String): Boolean {
            // Membership test only: with the set empty this always returns false, so no
            // animation-request parameter is logged until a name is added to the set.
            return name in ANIMATION_REQUEST_DIAGNOSTIC_PARAMS
        }
    }

    /**
     * 五段式动画求值前的准备快照。
     */
    data class FiveStageEvaluateTicket(
        val graph: ParallelGraphInstance,
        val model: ModelInstance,
        val deltaTime: Float,
        val livingEntity: LivingEntity?,
        val externalRotationOwner: Boolean,
        val turnSystemYawWritesAllowed: Boolean,
        val isTeleporting: Boolean,
        val postUpdateContext: GraphContext
    )

    /**
     * 五段式动画求值结果。
     *
     * @param prepared 求值前快照
     * @param output 图输出
     * @param finalPose 最终 pose
     * @param graphRootMotion 图提供的 root motion
     * @param deferredRootMotion 延迟求值的 root motion
     */
    data class FiveStageEvaluatedTicket(
        val prepared: FiveStageEvaluateTicket,
        val output: NodeOutput,
        val finalPose: PoseData,
        val graphRootMotion: RootMotionData?,
        val deferredRootMotion: ParallelGraphInstance.DeferredRootMotionEvaluation?
    )

    /**
     * 客户端首帧追踪。
     *
     * 记录从图切换开始，各阶段是否已经输出过首帧日志，
     * 用于定位“从状态切换到首次应用 pose”之间发生了什么。
     */
    private data class ClientFirstFrameTrace(
        val graphId: ResourceLocation,
        val switchNanos: Long,
        val entityId: Int,
        var switchLogged: Boolean = false,
        var physTickLogged: Boolean = false,
        var gameScreenTickLogged: Boolean = false,
        var updateLogged: Boolean = false,
        var prePoseLogged: Boolean = false,
        var finalPoseLogged: Boolean = false,
        var applyPoseLogged: Boolean = false
    )

    /**
     * 左右脚各自的下一步时间。
     */
    private data class CurveNextStepTimes(
        val left: Float,
        val right: Float
    ) {
        /** 返回领先脚对侧（跟随脚）的下一步时间。 */
        fun trailNextStepTime(leadIsLeft: Boolean): Float =
            if (leadIsLeft) right else left
    }
}
