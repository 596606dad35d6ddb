package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.StateDefinition
import cn.velvatec.animation_graph.definition.StateEventDefinition
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.definition.TransitionDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.GraphUpdateMode
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import org.slf4j.LoggerFactory

/**
 * 状态机节点
 * 支持状态切换、过渡计算和动画混合
 *
 * 统一架构：一个状态 = 一个并行图实例
 * - 无动画状态：状态图只触发事件（onEnterEvents/onExitEvents）或计算逻辑，不输出 pose
 * - 有动画状态：状态图输出 pose
 */
class StateMachineNode : NodeInstance() {
    private var machine: StateMachineDefinition? = null

    private val stateWeights: MutableMap<String, Float> = mutableMapOf()

    private var currentStateId: String? = null
    private val activeTransitions = mutableListOf<ActiveTransitionEntry>()

    private val statesPendingZeroWeightUpdate = linkedSetOf<String>()

    /**
     * 存储骨骼级别的过渡权重数据，供系统中读取
     */
    private val perBoneBlendData = mutableMapOf<String, PerBoneStateBlendData>()

    // 状态 → 并行图实例（统一架构核心）
    private val stateGraphInstances: MutableMap<String, ParallelGraphInstance> = mutableMapOf()
    // 状态 id → 状态定义的快速查找缓存
    private val stateDefinitionsById: MutableMap<String, StateDefinition> = mutableMapOf()
    private val stateGraphOutputCache: MutableMap<String, NodeOutput> = mutableMapOf()

    companion object {
        private val logger = LoggerFactory.getLogger(StateMachineNode::class.java)
    }

    /**
     * 比较浮点数
     */
    private fun compareDebugValue(value: Float, op: String, threshold: Float): Boolean {
        // An unknown operator always gives false instead of throwing.
        return when (op) {
            "<" -> value < threshold
            "<=" -> value <= threshold
            ">" -> value > threshold
            ">=" -> value >= threshold
            "==" -> value == threshold
            "!=" -> value != threshold
            else -> false
        }
    }

    private fun shouldBlockIdleTransitionForLocomotionPause(
        transition: TransitionDefinition,
        graphContext: GraphContext?
    ): Boolean {
        // With no graph context there are no parameters to read, so the transition is never
        // blocked.
        if (graphContext == null) return false
        // Only transitions from a non-idle state into an idle state are blocked; idle-to-idle and
        // transitions out of idle always pass.
        if (!transition.toStateId.contains("idle", ignoreCase = true)) return false
        if (transition.fromStateId.contains("idle", ignoreCase = true)) return false
        return isLocomotionPauseProtectionActive(graphContext)
    }

    private fun isLocomotionPauseProtectionActive(graphContext: GraphContext?): Boolean {
        return listOf(
            "stateMachine.pause",
            "stateMachine.pause.${machine?.id ?: ""}",
            "stateMachine.${machine?.id ?: ""}.pause",
            "spark.mesh_recovery.wait_repress",
            "spark.predict_ik.interruption_pause.active",
            "spark.stair_path.takeover.active",
            "spark.predict_ik.root_motion_takeover.active"
        ).any { isTruthyGraphValue(getGraphParameter(it, graphContext)) }
    }

    private fun readPathSize(raw: Any?): Int {
        // Anything that is not a Collection, including null, counts as an empty path.
        return (raw as? Collection<*>)?.size ?: 0
    }

    private fun triggerEnterEvents(stateId: String) {
        val state = findStateDefinition(stateId) ?: return
        if (state.onEnterEvents.isEmpty()) return
        state.onEnterEvents.forEach { logStateEvent("enter", state.id, it) }
    }

    private fun triggerExitEvents(stateId: String) {
        val state = findStateDefinition(stateId) ?: return
        if (state.onExitEvents.isEmpty()) return
        state.onExitEvents.forEach { logStateEvent("exit", state.id, it) }
    }

    private fun findStateDefinition(stateId: String?): StateDefinition? =
        if (stateId != null) stateDefinitionsById[stateId] else null

    /**
     * 真正的状态完整 reset 入口。
     */
    private fun resetStateInternal(stateId: String) {
        // Runtime is cleared first; the weight is then set to exactly zero and the state leaves
        // the pending-zero set, so it does not get a zero-weight update again.
        resetStateRuntime(stateId)
        stateWeights[stateId] = 0f
        statesPendingZeroWeightUpdate.remove(stateId)
        logger.debug("StateMachineNode ${definition.id}: 状态 '$stateId' 已完整重置")
    }

    private fun resetStateRuntime(stateId: String) {
        stateGraphOutputCache.remove(stateId)
        stateGraphInstances[stateId]?.resetPlaybackState()
        // Only the entries for this state are removed; per-bone data for other states stays in
        // place.
        perBoneBlendData.values.forEach { it.weights.remove(stateId) }
        clearClipTimeRemainingForState(stateId)
    }

    private fun clearClipTimeRemainingForState(stateId: String) {
        val state = findStateDefinition(stateId) ?: return
        val animTag = state.animTag ?: return
        val key = "clip.$animTag.timeRemaining"
        // A failed write is only logged at debug level so that a reset always completes.
        try {
            // Float.MAX_VALUE means there is no time limit left, so a reset state will not look
            // like its clip is about to finish.
            graphInstance.setParameter(key, Float.MAX_VALUE)
        } catch (e: Exception) {
            logger.debug("StateMachineNode ${definition.id}: 无法重置参数 $key", e)
        }
    }

    private fun logStateEvent(phase: String, stateId: String, event: StateEventDefinition) {
        logger.info("StateMachineNode ${definition.id}: state $stateId $phase event '${event.id}'")
        // The payload looks like "stateId:phase:eventId"; each event overwrites the one before, so
        // only the last event of a call stays visible.
        val payload = "$stateId:$phase:${event.id}"
        try {
            graphInstance.setParameter("stateMachine.lastEvent", payload)
        } catch (e: Exception) {
            logger.warn("StateMachineNode ${definition.id}: 写入图参数 stateMachine.lastEvent 失败", e)
        }
    }

    private fun updateResultStateFlag() {
        val m = machine ?: return
        val isResult = currentStateId?.let { sid ->
            m.states.find { it.id == sid }?.let { state -> state.isResult == true } ?: false
        } ?: false
        try {
            graphInstance.setParameter("stateMachine.isInResult", isResult)
        } catch (e: Exception) {
            logger.warn("StateMachineNode ${definition.id}: 写入图参数 stateMachine.isInResult 失败", e)
        }
    }

    /**
     * 根据当前权重重算 stateMachine.playRate。
     *
     * 转向状态优先使用运行时参数 turn_play_rate（数值或可解析为数值的字符串），
     * 否则使用状态定义上的 playRate。
     */
    private fun updateEffectivePlayRate() {
        val m = machine ?: return
        var weightedSum = 0f
        var totalWeight = 0f

        // A failed read or an unparsable, non-finite or non-positive value all give null, which
        // falls back to the state's own playRate.
        val dynamicTurnPlayRate = try {
            when (val value = graphInstance.getParameter("turn_play_rate")) {
                is Number -> value.toFloat()
                is String -> value.toFloatOrNull()
                else -> null
            }?.takeIf { it.isFinite() && it > 0f }
        } catch (_: Exception) {
            null
        }

        m.states.forEach { state ->
            val weight = (stateWeights[state.id] ?: 0f)
            // Zero-weight states add nothing to the sum, and skipping them also keeps a state that
            // is fading out from pulling the average.
            if (weight <= 0f) return@forEach
            val effectivePlayRate = when {
                // The runtime turn rate overrides the state's own playRate only for states whose
                // id starts with "turn_", and only when it is finite and positive.
                isTurnState(state.id) && dynamicTurnPlayRate != null -> dynamicTurnPlayRate
                state.playRate != null -> state.playRate
                else -> return@forEach
            }
            weightedSum += weight * effectivePlayRate
            totalWeight += weight
        }

        // If no weighted state has a play rate, the parameters go back to 1.0 instead of dividing
        // by zero.
        if (totalWeight <= 0f) {
            // 没有任何状态贡献权重（极端情况），回退到基础值
            resetPlayRateParameter()
            return
        }

        // This is the weighted mean of the contributing states: weights 0.75 and 0.25 with play
        // rates 1.0 and 2.0 give (0.75 + 0.5) / 1.0 = 1.25.
        var effectivePlayRate = weightedSum / totalWeight
        // This check also catches NaN, which fails every comparison and would otherwise slip past
        // the range clamp below.
        if (!(effectivePlayRate.isFinite() && effectivePlayRate > 0f)) {
            logger.warn("StateMachineNode ${definition.id}: 计算得到的有效 playRate=$effectivePlayRate 非法, 回落为 1.0")
            resetPlayRateParameter()
            return
        }

        // 只限制在合理的非负正范围，避免极端情况下产生异常值
        if (effectivePlayRate < 0.01f || effectivePlayRate > 10f) {
            val clamped = effectivePlayRate.coerceIn(0.01f, 10f)
            logger.warn("StateMachineNode ${definition.id}: 有效 playRate=$effectivePlayRate 超出建议范围, 将裁剪为 $clamped")
            effectivePlayRate = clamped
        }

        try {
            // 写入运行参数 playRate 和 stateMachine.playRate（供外部读取）
            graphInstance.setParameter(getScopedPlayRateParamName(), effectivePlayRate)
            graphInstance.setParameter("stateMachine.playRate", effectivePlayRate)
        } catch (e: Exception) {
            logger.warn(
                "StateMachineNode ${definition.id}: 写入图参数 ${getScopedPlayRateParamName()} 或 stateMachine.playRate 失败",
                e
            )
        }
    }

    private fun updatePausedPlayRate() {
        try {
            // A pause writes 0 to both parameters; unlike the computed rate, this skips the 0.01
            // lower bound.
            graphInstance.setParameter(getScopedPlayRateParamName(), 0f)
            graphInstance.setParameter("stateMachine.playRate", 0f)
        } catch (e: Exception) {
            logger.warn("StateMachineNode ${definition.id}: 写入暂停 playRate 参数 ${getScopedPlayRateParamName()} 或 stateMachine.playRate 失败", e)
        }
    }

    private fun isTransitionPauseActive(context: UpdateContext, graphContext: GraphContext?): Boolean {
        // REUSE 更新模式下直接视为暂停
        if (context.updateMode == GraphUpdateMode.REUSE) return true

        // Everything checked by isStateMachinePauseActive is also checked here; the list below
        // only matters when the first check finds no pause.
        if (graphContext?.let { isStateMachinePauseActive(it) } == true) return true

        // With no machine definition, only the checks above can report a pause.
        val machineId = machine?.id ?: return false
        val candidateParams = listOf(
            "stateMachine.pause.$machineId",
            "stateMachine.interrupted.$machineId",
            "stateMachine.$machineId.pause",
            "stateMachine.$machineId.interrupted",
            "stateMachine.pause",
            "stateMachine.paused",
            "stateMachine.interrupted",
            "stateMachine.freeze"
        )

        return candidateParams.any { parameter ->
            isTruthyGraphValue(getGraphParameter(parameter, graphContext))
        }
    }

    private fun isStateMachinePauseActive(graphContext: GraphContext?): Boolean {
        // With no machine the id becomes empty, so the scoped names turn into keys like
        // "stateMachine.pause." and still get looked up.
        val machineId = machine?.id ?: ""
        val candidateParams = listOf(
            "stateMachine.pause.$machineId",
            "stateMachine.interrupted.$machineId",
            "stateMachine.$machineId.pause",
            "stateMachine.$machineId.interrupted",
            "stateMachine.pause",
            "stateMachine.paused",
            "stateMachine.interrupted",
            "stateMachine.freeze",
            "spark.mesh_recovery.wait_repress",
            "spark.predict_ik.interruption_pause.active"
        )
        return candidateParams.any { parameter ->
            isTruthyGraphValue(getGraphParameter(parameter, graphContext))
        }
    }

    private fun isTruthyGraphValue(value: Any?): Boolean =
        when (value) {
            is Boolean -> value
            is Number -> value.toDouble().isFinite() && value.toDouble() != 0.0
            is String -> value.trim().lowercase() in setOf("interrupted", "freeze", "paused", "1", "y", "on", "yes", "true", "pause", "interrupt")
            else -> false
        }

    private fun isTurnState(stateId: String): Boolean =
        stateId.startsWith("turn_", ignoreCase = true)

    private fun resetPlayRateParameter() {
        try {
            graphInstance.setParameter(getScopedPlayRateParamName(), 1.0f)
            graphInstance.setParameter("stateMachine.playRate", 1.0f)
        } catch (e: Exception) {
            logger.debug("StateMachineNode ${definition.id}: 重置 ${getScopedPlayRateParamName()} / stateMachine.playRate 失败", e)
        }
    }

    /**
     * 从当前激活的过渡中收集骨骼级权重数据。
     */
    private fun updatePerBoneBlendData(context: UpdateContext) {
        // The data is rebuilt from scratch on every update, so bones from transitions that have
        // finished drop out at once.
        perBoneBlendData.clear()

        val graphContext = context.graphContext
        val graphDef = graphContext?.graphDefinition

        for (entry in activeTransitions) {
            // Transitions with a blank or missing profile id add no per-bone data.
            val profileId = entry.blendProfileId?.takeIf { it.isNotBlank() } ?: continue
            val profile = graphDef?.findBlendProfile(profileId)
            if (profile == null) {
                logger.trace("StateMachineNode ${definition.id}: 过渡 ${entry.previousStateId}->${entry.nextStateId} 的 BlendProfile '$profileId' 未找到")
                continue
            }

            // 将过渡 alpha 乘以每骨骼 scale，得到该骨骼最终权重
            for (profileEntry in profile.entries) {
                val boneName = profileEntry.boneName
                val scale = profileEntry.scale
                // Non-finite scales are skipped, so a single bad entry does not put NaN into a
                // bone's weight.
                if (!scale.isFinite()) {
                    logger.trace("StateMachineNode ${definition.id}: BlendProfile '${profile.id}' 中骨骼 '$boneName' 的 scale=$scale 非法，跳过")
                    continue
                }
                perBoneBlendData
                    .getOrPut(boneName) { PerBoneStateBlendData(boneName) }
                    .accumulate("transition_${entry.previousStateId}_${entry.nextStateId}", entry.alpha * scale)
            }
        }

        if (perBoneBlendData.isNotEmpty()) {
            logger.trace("StateMachineNode ${definition.id}: perBoneBlendData updated, ${perBoneBlendData.size} bones affected")
        }
    }

}
