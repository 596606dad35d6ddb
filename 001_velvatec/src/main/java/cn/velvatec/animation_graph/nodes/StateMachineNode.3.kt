package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.AnimationFlowTrace
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.player.PlayerAnimationStallDiagnostics
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 状态机节点。
 *
 * 管理一个状态机。
 *
 * ## onActivate
 * 节点被激活时直接 reset 到 entry state，
 * 并触发 entry state 的 Enter 事件，保证从 entry state 重新开始。
 */
class StateMachineNode : NodeInstance() {

    /** 状态机定义（运行时引用） */
    private var machine: StateMachineDefinition? = null

    /** 是否在 onActivate 中刚执行过 reset */
    private var activatedThisFrame: Boolean = false

    /**
     * Starts empty, so the first trace after construction is always logged.
     */
    private var lastStateEntryBlendTraceSignature: String = ""

    private fun traceStateEntryBlend(
        snapshot: StateEntryBlendSnapshot,
        duration: Float,
        alpha: Float
    ) {
        // Returns before building the signature, so nothing is allocated or remembered unless both
        // the trace switch and debug logging are on.
        if (!AnimationFlowTrace.enabled() || !logger.isDebugEnabled) return

        val machineId = machine?.id ?: "unknown"
        val signature = listOf(
            definition.id,
            machineId,
            snapshot.previousStateId,
            snapshot.nextStateId,
            formatDebugFloat(snapshot.elapsedTime),
            formatDebugFloat(duration),
            formatDebugFloat(alpha)
        ).joinToString("|")

        // 与上次输出相同则不重复记录
        if (signature == lastStateEntryBlendTraceSignature) return
        // The signature holds the formatted floats, so values that differ only past the formatting
        // precision count as the same entry and are logged once.
        lastStateEntryBlendTraceSignature = signature

        logger.debug(
            "[AnimFlow:StateEntryBlend] node={} machine={} from={} to={} elapsed={} duration={} alpha={} snapshotBones={}",
            definition.id,
            machineId,
            snapshot.previousStateId,
            snapshot.nextStateId,
            formatDebugFloat(snapshot.elapsedTime),
            formatDebugFloat(duration),
            formatDebugFloat(alpha),
            snapshot.pose.boneTransforms.size
        )
    }

    override fun onActivate() {
        // Without a machine reference activation does nothing, including leaving
        // activatedThisFrame unset.
        val m = machine ?: return
        logger.debug("StateMachineNode ${definition.id}: onActivate 触发，重置到 entry state '${m.entryStateId}'")
        resetToEntryState()
        triggerEnterEvents(m.entryStateId)
        // Set after the reset and Enter events so the flag only marks an activation that
        // completed.
        activatedThisFrame = true
    }


    override fun onUpdate(context: UpdateContext) {
        val startNanos = System.nanoTime()
        try {
            onUpdateInternal(context)
        } finally {
            val durationNanos = System.nanoTime() - startNanos
            // 仅记录耗时达到 50ms 的更新
            if (durationNanos >= 50_000_000L) {
                // Only updates that ran at least 50 ms (50_000_000 ns) are reported; the check
                // sits in finally so the timing is recorded even when onUpdateInternal throws.
                PlayerAnimationStallDiagnostics.recordDurationGraphContext(
                    context.graphContext,
                    graphInstance.definition.id,
                    "state_machine.onUpdate",
                    durationNanos,
                    stateMachineTraceDetail(context)
                )
            }
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(StateMachineNode::class.java)
    }

}
