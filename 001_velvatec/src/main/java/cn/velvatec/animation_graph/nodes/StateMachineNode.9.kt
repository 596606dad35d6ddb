package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.binding.ParameterBinding
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.StateMachineDefinition
import cn.velvatec.animation_graph.definition.StateTransitionSwitchMode
import cn.velvatec.animation_graph.definition.TransitionBlendMode
import cn.velvatec.animation_graph.definition.TransitionDefinition
import cn.velvatec.animation_graph.definition.TransitionRule
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeInstance
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * 状态机节点 - 实现动画状态机逻辑
 * <p>
 * 状态机的核心运行时节点，负责管理状态切换、过渡逻辑和状态更新。
 * </p>
 * <p>
 * 功能：
 * <ol>
 *   <li>状态管理：根据过渡规则切换状态</li>
 *   <li>状态评估：记录并返回当前激活状态</li>
 *   <li>过渡处理：处理状态间的淡入淡出</li>
 *   <li>条件检查：根据参数比较、时间等条件判断过渡</li>
 * </ol>
 * </p>
 */
class StateMachineNode : NodeInstance() {

    private var machine: StateMachineDefinition? = null

    // 运行时诊断缓存：避免每帧刷同类警告日志。
    private val runtimeWarningKeys = mutableSetOf<String>()

    private var currentStateId: String? = null
    private var stateElapsedTime: Float = 0f

    private var pendingTransitionRequest: PendingTransitionRequest? = null

    // 状态图输出缓存（按状态 ID 索引）。
    private val stateGraphOutputCache = mutableMapOf<String, NodeOutput>()

    /**
     * 将调试上下文中的任意值转换为 Float。
     * <p>
     * 这里按“宽容解析”原则工作：优先接受 Number，其次兼容 String/Boolean，
     * 解析失败或结果非有限值时返回 0。
     * </p>
     */
    private fun readDebugFloat(raw: Any?): Float {
        val value = when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            is Boolean -> if (raw) 1f else 0f
            else -> null
        }
        // Parse failures and NaN or infinity all collapse to 0, so debug output never shows a
        // non-finite value.
        return value?.takeIf { it.isFinite() } ?: 0f
    }

    /**
     * 统一格式化调试浮点数字段（保留三位小数）。
     */
    private fun formatDebugFloat(value: Float): String {
        // Uses the default locale, so the decimal separator may differ between machines.
        return String.format("%.3f", value)
    }

    /**
     * 生成状态过渡规则的稳定键。
     *
     * @param transition 状态过渡定义
     * @return 稳定键
     */
    private fun transitionKey(transition: TransitionDefinition): String {
        // A blank id falls back to from->to@priority, which stays unique only while no two
        // transitions share source, target and priority.
        return if (transition.id.isNotBlank()) {
            transition.id
        } else {
            "${transition.fromStateId}->${transition.toStateId}@${transition.priority}"
        }
    }

    /**
     * 评估过渡规则是否满足。
     * <p>
     * 基础规则由 {@link #isRuleSatisfiedInternal(TransitionRule, TransitionDefinition, GraphContext, int)} 评估。
     * 暂停保护由 {@link #findValidTransitionFromState(String, UpdateContext, Set)} 在规则满足之后
     * 通过 {@link #shouldBlockIdleTransitionForLocomotionPause(TransitionDefinition, GraphContext)} 检查。
     * </p>
     */
    private fun isRuleSatisfied(transition: TransitionDefinition, updateContext: UpdateContext): Boolean {
        val graphContext = updateContext.graphContext
        val baseSatisfied = isRuleSatisfiedInternal(transition.rule, transition, graphContext, 0)
        if (!baseSatisfied) return false

        return true
    }

    /**
     * 内部递归评估过渡规则。
     *
     * @param rule 过渡规则节点
     * @param transition 过渡定义（用于诊断）
     * @param graphContext 图上下文
     * @param depth 当前递归深度
     * @return 规则是否满足
     */
    private fun isRuleSatisfiedInternal(
        rule: TransitionRule,
        transition: TransitionDefinition,
        graphContext: GraphContext?,
        depth: Int
    ): Boolean {
        // Depth starts at 0, so up to nine nested levels are evaluated; deeper nesting counts as
        // unsatisfied rather than failing.
        if (depth > 8) {
            logger.warn(
                "StateMachineNode ${definition.id}: 过渡规则嵌套深度超过限制(8)"
            )
            return false
        }

        return when (rule) {
            TransitionRule.Always -> true
            TransitionRule.Never -> false
            is TransitionRule.ParamComparison -> evaluateParamComparisonRule(rule, graphContext)
            is TransitionRule.TimeRemaining -> evaluateTimeRemainingRule(rule, graphContext)
            // 空的 And 视为不满足
            is TransitionRule.And -> rule.children.isNotEmpty() && rule.children.all {
                isRuleSatisfiedInternal(it, transition, graphContext, depth + 1)
            }
            is TransitionRule.Or -> rule.children.any {
                isRuleSatisfiedInternal(it, transition, graphContext, depth + 1)
            }
            is TransitionRule.Not -> !isRuleSatisfiedInternal(rule.child, transition, graphContext, depth + 1)
        }
    }

    /**
     * 评估 ParamComparison 规则。
     * <p>
     * 支持两种值来源：
     * </p>
     * <ul>
     *   <li>普通参数名：直接从 GraphContext 中读取参数值</li>
     *   <li>以 {@code $} 开头（如 {@code $clip.<animTag>.xxx}、{@code $gas.xxx}）：通过 ParameterBinding 解析求值</li>
     * </ul>
     * <p>
     * {@code $gas.} 参数求值缺失时按 0 参与比较，不写 missing_param 警告。
     * </p>
     */
    private fun evaluateParamComparisonRule(rule: TransitionRule.ParamComparison, graphContext: GraphContext?): Boolean {
        val raw: Any? = if (rule.paramName.startsWith("$") && graphContext != null) {
            // 通过 ParameterBinding 查询动画时钟等外部数据
            try {
                ParameterBinding.parse(rule.paramName).resolve(graphContext)
            } catch (e: Exception) {
                // Warning keys are remembered for the node's lifetime, so each distinct problem is
                // logged once rather than every frame.
                if (runtimeWarningKeys.add("binding_parse:${rule.paramName}")) {
                    logger.warn(
                        "StateMachineNode ${definition.id}: 解析绑定表达式 '${rule.paramName}' 失败: ${e.message}"
                    )
                }
                null
            }
        } else {
            // 普通参数查询
            getGraphParameter(rule.paramName, graphContext)
        }
        
        if (raw == null) {
            // $gas.* 缺失时按 0 默认值比较，不写 missing_param 告警。
            if (rule.paramName.startsWith("\$gas.")) {
                val asNumber = 0f
                return when (rule.op) {
                    "<" -> asNumber < rule.threshold
                    ">" -> asNumber > rule.threshold
                    "!=" -> asNumber != rule.threshold
                    "<=" -> asNumber <= rule.threshold
                    "==" -> asNumber == rule.threshold
                    ">=" -> asNumber >= rule.threshold
                    else -> false
                }
            }
            if (runtimeWarningKeys.add("missing_param:${rule.paramName}")) {
                logger.warn(
                    "StateMachineNode ${definition.id}: 过渡规则引用了不存在的参数 '${rule.paramName}'"
                )
            }
            // Any other missing parameter makes the comparison fail, whatever the operator.
            return false
        }

        val asNumber = when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            is Boolean -> if (raw) 1f else 0f
            else -> null
        }
        if (asNumber == null) {
            // The key includes the value's runtime class, so the same parameter arriving with a
            // different unparsable type is logged again.
            if (runtimeWarningKeys.add("invalid_number:${rule.paramName}:${raw::class.java.name}")) {
                logger.warn(
                    "StateMachineNode ${definition.id}: 参数 '${rule.paramName}' 无法解析为数值 (${raw::class.java.simpleName})"
                )
            }
            return false
        }

        return when (rule.op) {
            "<" -> asNumber < rule.threshold
            ">" -> asNumber > rule.threshold
            "==" -> asNumber == rule.threshold
            "!=" -> asNumber != rule.threshold
            "<=" -> asNumber <= rule.threshold
            ">=" -> asNumber >= rule.threshold
            else -> false
        }
    }

    /**
     * 评估 TimeRemaining 规则。
     * <p>
     * 当前状态已开始计时，且剩余时间不大于过渡触发时间时满足。
     * </p>
     */
    private fun evaluateTimeRemainingRule(rule: TransitionRule.TimeRemaining, graphContext: GraphContext?): Boolean {
        // A state that has not yet accumulated time never triggers on remaining time, which keeps
        // stale clip values from firing on entry.
        if (stateElapsedTime <= 0f) return false

        val timeRemaining = queryClipTimeRemainingForCurrentState(graphContext) ?: return false

        // A negative trigger time is treated as 0, so the rule then fires only once the clip
        // reports no time left.
        val transitionTriggerTime = if (rule.triggerTime >= 0) rule.triggerTime else 0f
        // Satisfied when timeRemaining <= triggerTime; e.g. trigger 0.2 with 0.15 remaining gives
        // 0.05 >= 0, so it fires, while 0.3 remaining gives -0.1 and does not.
        val crossfadeTimeAdjustment = transitionTriggerTime - timeRemaining

        return crossfadeTimeAdjustment >= 0
    }

    /**
     * 返回固定的极短过渡时长。
     */
    private fun computeTransitionDuration(): Float {
        return 0.0001f
    }

    /**
     * 从图参数 clip.<animTag>.timeRemaining 读取当前状态动画片段的剩余时间，
     * 缺失或无效时返回 null（等效于不触发对应迁移）。
     */
    private fun queryClipTimeRemainingForCurrentState(graphContext: GraphContext?): Float? {
        val m = machine ?: return null
        val current = currentStateId ?: return null

        val state = m.states.find { it.id == current } ?: return null
        val clipTag = state.animTag ?: return null

        val key = "clip.${clipTag}.timeRemaining"
        val value = getGraphParameter(key, graphContext)
        val asNumber = when (value) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }

        // NaN or infinite remaining time is rejected like a missing value, so the rule stays
        // unsatisfied.
        if (asNumber != null && asNumber.isFinite()) {
            return asNumber
        }

        if (runtimeWarningKeys.add("missing_remaining_time:$clipTag:$key")) {
            logger.warn(
                "StateMachineNode ${definition.id}: 无法获取 animTag=$clipTag 的动画剩余时间 (key=$key)"
            )
        }
        return null
    }

    private fun selectTransitionForCurrentFrame(
        fromStateId: String,
        updateContext: UpdateContext
    ): TransitionDefinition? {
        // If the current state's playback reports exit reason "interrupted", any queued request is
        // dropped and no transition is taken this frame, so an interrupted clip never fires a
        // deferred switch.
        if (fromStateId == currentStateId && currentStatePlaybackInterrupted()) {
            pendingTransitionRequest = null
            return null
        }

        val pending = pendingTransitionRequest
        // A pending request belongs to the state it was raised in; evaluating a different source
        // state discards it so it cannot fire from the wrong state.
        if (pending != null && pending.fromStateId != fromStateId) {
            pendingTransitionRequest = null
        }

        val candidate = findValidTransitionFromState(fromStateId, updateContext, mutableSetOf())
        if (candidate != null) {
            val activePending = pendingTransitionRequest
            // A NATURAL candidate is returned at once only when nothing is pending or it outranks
            // the pending request by strictly higher priority; an equal priority leaves the
            // pending request in charge.
            if (candidate.switchMode == StateTransitionSwitchMode.NATURAL &&
                (activePending == null || candidate.priority > activePending.transition.priority)
            ) {
                if (activePending != null) {
                    pendingTransitionRequest = null
                }
                return candidate
            }

            // Non-NATURAL candidates are only queued, and a new one replaces the queued request
            // only with strictly higher priority, so the first request raised at a given priority
            // is kept.
            if (candidate.switchMode != StateTransitionSwitchMode.NATURAL &&
                (activePending == null || candidate.priority > activePending.transition.priority)
            ) {
                pendingTransitionRequest = PendingTransitionRequest(candidate, fromStateId)
            }
        }

        val request = pendingTransitionRequest ?: return null
        if (request.fromStateId != fromStateId) return null

        // The queued request is cleared only when it actually fires, so it survives across frames
        // until its wait condition is met.
        if (!isPendingTransitionReady(request)) return null

        pendingTransitionRequest = null
        return request.transition
    }

    private fun isPendingTransitionReady(request: PendingTransitionRequest): Boolean {
        val playback = currentStatePlaybackData()
        return when (request.transition.switchMode) {
            StateTransitionSwitchMode.NATURAL -> true
            // Both finished and canExit must be true; with no playback data this mode never
            // becomes ready.
            StateTransitionSwitchMode.WAIT_ANIMATION_END -> playback?.finished == true && playback.canExit
            StateTransitionSwitchMode.WAIT_PLAY_TIME -> {
                // A missing, negative or non-finite switchAtTime falls back to 0, which makes
                // WAIT_PLAY_TIME ready on the first check.
                val target = request.transition.switchAtTime?.takeIf { it.isFinite() && it >= 0f } ?: 0f
                // Playback elapsed time is preferred; without usable playback data the node's own
                // stateElapsedTime is used instead.
                val elapsed = playback?.elapsed?.takeIf { it.isFinite() } ?: stateElapsedTime
                elapsed >= target
            }
        }
    }

    private fun currentStatePlaybackData(): ActiveAnimationData? {
        // With no current state, or no data for it, the output chosen by selectStatePlaybackOutput
        // is used as a fallback.
        val current = currentStateId ?: return selectStatePlaybackOutput()?.let { ActiveAnimationData.fromAny(it.anyValue) }
        return statePlaybackData(current) ?: selectStatePlaybackOutput()?.let { ActiveAnimationData.fromAny(it.anyValue) }
    }

    private fun statePlaybackData(stateId: String): ActiveAnimationData? {
        val direct = findStateDefinition(stateId)
            ?.takeIf { it.posePortName.isNotBlank() }
            ?.let { state -> getInputOrNull(state.posePortName)?.let { ActiveAnimationData.fromAny(it.anyValue) } }
        val cached = stateGraphOutputCache[stateId]?.let { ActiveAnimationData.fromAny(it.anyValue) }
        // The live input on the state's pose port wins over the cached graph output for the same
        // state.
        return direct ?: cached
    }

    private fun currentStatePlaybackInterrupted(): Boolean {
        return currentStatePlaybackData()?.exitReason == "interrupted"
    }

    /**
     * 从指定状态查找有效的出口过渡。
     * <p>
     * 如果指定状态是 Conduit，则向下递归检查其出口。只有普通状态作为最终目标时返回。
     * </p>
     *
     * @param fromStateId 起始状态 ID
     * @param updateContext 更新上下文
     * @param visited 已访问状态集合（防死循环）
     * @return 有效的过渡定义，若无则返回 null
     */
    private fun findValidTransitionFromState(
        fromStateId: String,
        updateContext: UpdateContext,
        visited: MutableSet<String>
    ): TransitionDefinition? {
        val m = machine ?: return null
        
        // 防死循环：如果已经访问过该状态，返回 null
        if (!visited.add(fromStateId)) return null
        
        val state = findStateDefinition(fromStateId) ?: return null
        
        // 对于非 Conduit 第一站，确保最小停留时间
        if (fromStateId == currentStateId && !state.isConduit) {
            val minTimeBeforeTransition = 0.016f // 约 1 frame
            if (stateElapsedTime < minTimeBeforeTransition) return null
        }
        
        // 先校验 Conduit 入口节点的状态级 entryRule，未满足则当前分支直接阻断
        if (state.isConduit) {
            val entryRule = state.entryRule
            if (entryRule != null) {
                // The entry rule is evaluated through a synthetic self-transition so the shared
                // evaluator, which takes a transition for diagnostics, can be reused.
                val dummyTransition = TransitionDefinition(
                    id = "\$entry@$fromStateId",
                    fromStateId = fromStateId,
                    toStateId = fromStateId,
                    priority = 0,
                    rule = entryRule,
                    blendMode = TransitionBlendMode.LINEAR
                )
                if (!isRuleSatisfiedInternal(entryRule, dummyTransition, updateContext.graphContext, 0)) {
                    return null
                }
            }
        }
        
        // 获取并排序该状态的所有出口
        val transitionsFromState = m.transitions
            .filter { it.fromStateId == fromStateId }
            .sortedByDescending { it.priority }
        
        // 遍历所有出口，找到第一个满足规则的
        for (transition in transitionsFromState) {
            if (!isRuleSatisfied(transition, updateContext)) continue
            if (shouldBlockIdleTransitionForLocomotionPause(transition, updateContext.graphContext)) {
                logger.debug(
                    "StateMachineNode ${definition.id}: 暂停保护阻止过渡 ${transition.fromStateId} -> ${transition.toStateId}"
                )
                continue
            }
            
            val toState = findStateDefinition(transition.toStateId) ?: continue
            
            if (toState.isConduit) {
                // 目标是 Conduit，需要递归查找后续
                val finalTransition = findValidTransitionFromState(transition.toStateId, updateContext, visited)
                if (finalTransition != null) {
                    return finalTransition // 返回最终的非 Conduit 状态的过渡
                }
                // 如果递归没找到，继续查找下一个出口
            } else {
                // 目标不是 Conduit，直接返回
                return transition
            }
        }
        
        return null
    }

    /**
     * 通过参数名读取原始值：以 $ 开头时经 ParameterBinding 解析（失败返回 null），否则读取图参数。
     */
    private fun resolveTransitionRuleRawValue(paramName: String, graphContext: GraphContext?): Any? {
        return if (paramName.startsWith("$") && graphContext != null) {
            try {
                ParameterBinding.parse(paramName).resolve(graphContext)
            } catch (_: Exception) {
                null
            }
        } else {
            getGraphParameter(paramName, graphContext)
        }
    }

    /**
     * 将原始值转为可用于调试诊断的 Float。
     * 返回 null 表示原始值不可比较（例如缺失、非法类型、无效数值）。
     */
    private fun rawToDebugFloat(raw: Any?): Float? {
        if (raw == null) {
            return null
        }

        val num = when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            is Boolean -> if (raw) 1f else 0f
            else -> null
        }

        // Unlike readDebugFloat, unusable values give null rather than 0 so callers can tell "not
        // comparable" from a real zero.
        return num?.takeIf { it.isFinite() }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(StateMachineNode::class.java)
    }

}
