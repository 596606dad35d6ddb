/*
 * Checks action dispatch requests against tag rules, and keeps track of each owner's active action
 * instances so their granted tags can be added and later removed. evaluate copies the owner's
 * active actions under the lock and resolves the rules: the request's own rules, else those of a
 * matching source action, else an empty asset. It then runs the section, activation, blocking,
 * interrupt and cancel checks and returns a verdict. activate records an instance and adds its
 * grants under a per-instance source key, and deactivate removes both. beginStartTransition joins
 * retiring replaced instances with activating the new one, and returns a handle whose rollback
 * undoes both unless commit ran first.
 */
package cn.velvatec.action.tag

import cn.velvatec.action.runtime.playback.ActionDispatchOperation
import cn.velvatec.action.runtime.playback.ActionDispatchPhase
import cn.velvatec.action.runtime.playback.ActionDispatchRequest
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.tags.rule.GameplayExecutionTagRules
import cn.velvatec.tags.rule.GameplayTagCondition
import cn.velvatec.tags.rule.tagsMatchAny
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import com.mojang.logging.LogUtils
import java.util.WeakHashMap

/**
 * 动作标签规则运行时：按拥有者记录活跃动作实例，评估动作与段落的标签规则，
 * 并在动作活跃期间向拥有者授予主动标签。
 */
object ActionTagRuntime {
    private val logger = LogUtils.getLogger()
    /**
     * Guards only activeByOwner, which is a WeakHashMap and so not thread-safe by itself; tag
     * container calls are made after the lock is released.
     */
    private val lock = Any()
    /**
     * Owners are weak keys, so an owner that is otherwise unreachable can lose its entry. The
     * inner LinkedHashMap keeps insertion order, which decides which active action firstOrNull
     * picks as the source.
     */
    private val activeByOwner = WeakHashMap<Any, LinkedHashMap<PlaybackInstanceId, ActiveAction>>()

    /**
     * Only reads state and returns an allow or reject verdict with a reason string. A
     * preparation-phase request without its own rules passes before the owner is even looked up.
     */
    fun evaluate(request: ActionDispatchRequest): ActionTagEvaluation {
        if (request.phase == ActionDispatchPhase.PREPARATION && request.tagRules == null) {
            return allow()
        }
        val owner = request.owner
        // The active actions are copied into a list, so every later check runs on this snapshot
        // without holding the lock.
        val active = if (owner == null) {
            emptyList()
        } else {
            synchronized(lock) {
                activeByOwner[owner]?.values?.toList().orEmpty()
            }
        }
        val resolved = resolveRules(request, active)
        val validation = ActionTagRuleValidator.validate(resolved)
        if (!validation.valid) {
            logger.warn(
                "[ActionTagRule] event=invalid_rules phase={} operation={} action={} errors={}",
                request.phase,
                request.operation,
                request.actionId,
                validation.errors.joinToString("|")
            )
            // Invalid rules reject the request here, while activate throws for the same validation
            // failure.
            return reject("invalid_tag_rules")
        }

        // Section operations check only the target section's condition; the start-only checks
        // further down are skipped.
        if (isSectionOperation(request.operation)) {
            // Section names match ignoring case, and a target section with no rule entry is
            // allowed.
            val section = resolved.sections.entries.firstOrNull { (name, _) ->
                name.equals(request.targetSectionName, ignoreCase = true)
            }?.value ?: return allow()
            val container = GameplayTagRuntimeRegistry.find(owner)
            // With no tag container, the condition is judged against an empty tag set, which
            // passes only when both all and any are empty. For example, all={} and any={"x"}
            // rejects. The none set is ignored, since nothing can be forbidden.
            val accepted = container?.let(section::matches) ?: matchesEmptyTags(section)
            if (DbeRuntimeDiagnostics.actionTraceEnabled() && logger.isInfoEnabled) {
                val ownerTags = container?.allNames().orEmpty()
                logger.info(
                    "[ActionTagRule] event=query scope={} phase={} operation={} action={} section={} owner_tags={} require_all={} require_any={} forbid={} decision={}",
                    "section",
                    request.phase,
                    request.operation,
                    request.actionId,
                    request.targetSectionName,
                    ownerTags.sorted().joinToString(","),
                    section.all.sorted().joinToString(","),
                    section.any.sorted().joinToString(","),
                    section.none.sorted().joinToString(","),
                    if (accepted) "allow" else "reject"
                )
            }
            return if (accepted) allow() else reject("section_tags_denied")
        }
        if (
            request.operation != ActionDispatchOperation.ACTION_START &&
            request.operation != ActionDispatchOperation.ACTION_REPLACE
        ) {
            // Every other non-section operation passes without tag checks.
            return allow()
        }

        val execution = resolved.execution
        val container = GameplayTagRuntimeRegistry.find(owner)
        val section = resolved.section(request.targetSectionName)
        if (DbeRuntimeDiagnostics.actionTraceEnabled() && logger.isInfoEnabled) {
            val ownerTags = container?.allNames().orEmpty()
            logger.info(
                "[ActionTagRule] event=query scope={} phase={} operation={} action={} target_section={} owner_tags={} identity_tags={} require_all={} require_any={} forbid={} section_all={} section_any={} section_forbid={} active={}",
                "action",
                request.phase,
                request.operation,
                request.actionId,
                request.targetSectionName,
                ownerTags.sorted().joinToString(","),
                execution.identityTags.sorted().joinToString(","),
                execution.activation.all.sorted().joinToString(","),
                execution.activation.any.sorted().joinToString(","),
                execution.activation.none.sorted().joinToString(","),
                section.all.sorted().joinToString(","),
                section.any.sorted().joinToString(","),
                section.none.sorted().joinToString(","),
                active.joinToString("|") { action ->
                    "${action.actionId}:${action.rules.execution.identityTags.sorted().joinToString("+")}"
                }
            )
        }
        // Activation uses the same empty-set fallback as sections when the owner has no container.
        if (container == null) {
            if (!matchesEmptyTags(execution.activation)) return reject("activation_tags_denied")
        } else if (!execution.activation.matches(container)) {
            return reject("activation_tags_denied")
        }
        // The starting section is checked only when its condition has entries.
        if (!section.isEmpty()) {
            val sectionAccepted = container?.let(section::matches) ?: matchesEmptyTags(section)
            if (!sectionAccepted) return reject("starting_section_tags_denied")
        }
        // Rejects when tagsMatchAny reports a match between the new action's identity tags and any
        // active action's blocked execution tags.
        if (active.any { tagsMatchAny(execution.identityTags, it.rules.execution.blockedExecutionTags) }) {
            return reject("blocked_by_active_action")
        }

        // Picks the first matching record in insertion order. The interruptibility test applies
        // only to ACTION_REPLACE, so ACTION_START with a matching source is not checked here.
        val sourceAction = active.firstOrNull { it.matchesSource(request) }
        if (
            request.operation == ActionDispatchOperation.ACTION_REPLACE &&
            sourceAction != null &&
            !sourceAction.acceptsInterruptFrom(execution)
        ) {
            return reject("source_action_not_interruptible")
        }

        // Collects the active actions whose identity tags match the new action's cancelled tags.
        // The replaced source action is only included when its tags match.
        val cancelTargets = active.filter { action ->
            tagsMatchAny(action.rules.execution.identityTags, execution.cancelledExecutionTags)
        }
        // 被主动取消的动作也必须允许被该新动作打断。
        if (cancelTargets.any { !it.acceptsInterruptFrom(execution) }) {
            return reject("cancel_target_not_interruptible")
        }
        // linkedSetOf keeps the cancel targets in the snapshot's order.
        return allow(cancelTargets.mapTo(linkedSetOf()) { it.instanceId })
    }

    fun activate(
        owner: Any?,
        instanceId: PlaybackInstanceId,
        request: ActionDispatchRequest
    ) {
        // Grants are only recorded for authoritative requests with an owner; missing rules fall
        // back to the matching source action's rules, as in evaluate, else to an empty asset,
        // which grants nothing.
        if (owner == null || !request.authoritative) return
        val rules = resolveRules(request, synchronized(lock) { activeByOwner[owner]?.values?.toList().orEmpty() })
        val validation = ActionTagRuleValidator.validate(rules)
        if (!validation.valid) {
            // Validation errors are joined with a full-width semicolon into the exception message.
            throw IllegalArgumentException(validation.errors.joinToString("；"))
        }

        // The key "action:<instance value>" ties the grants to this instance, so deactivate can
        // remove exactly these tags.
        val source = sourceKey(instanceId)
        synchronized(lock) {
            // Activating an instance id that is already recorded replaces its record.
            activeByOwner
                .getOrPut(owner) { LinkedHashMap() }[instanceId] = ActiveAction(
                instanceId = instanceId,
                packId = request.packId,
                actionId = request.actionId,
                slotId = request.slotId,
                rules = rules
            )
        }
        val container = GameplayTagRuntimeRegistry.container(owner)
        // applied keeps only the tags for which container.add returned true, and it is used only
        // in the trace log.
        val applied = rules.execution.grantedWhileActive.filter { tag ->
            container.add(tag, source)
        }
        if (DbeRuntimeDiagnostics.actionTraceEnabled() && logger.isInfoEnabled) {
            logger.info(
                "[ActionTagRule] event=activate action={} instance={} identity_tags={} requested_grants={} applied_grants={} owner_tags_after={}",
                request.actionId,
                instanceId.value,
                rules.execution.identityTags.sorted().joinToString(","),
                rules.execution.grantedWhileActive.sorted().joinToString(","),
                applied.sorted().joinToString(","),
                container.allNames().sorted().joinToString(",")
            )
        }
    }

    /**
     * 将被替换动作的解除与新动作的激活组成一次切换；回滚时撤销新动作，
     * 并恢复旧动作及其主动来源标签。
     */
    internal fun beginStartTransition(
        owner: Any?,
        instanceId: PlaybackInstanceId,
        request: ActionDispatchRequest,
        retireInstanceIds: Set<PlaybackInstanceId>
    ): StartTransition {
        // With no owner, or for a non-authoritative request, the transition does nothing on
        // rollback, just as activate would skip it.
        if (owner == null || !request.authoritative) return StartTransition {}
        // Ids that are not active, and the new instance's own id, are dropped. The records are
        // captured before deactivation so rollback can restore them with their rules.
        val retired = synchronized(lock) {
            val active = activeByOwner[owner]
            retireInstanceIds.asSequence()
                .filter { it != instanceId }
                .mapNotNull { active?.get(it) }
                .toList()
        }
        val transition = StartTransition {
            // Rollback removes the new instance first, then reinstates each retired record and
            // re-adds its grants.
            deactivate(owner, instanceId)
            retired.forEach { restore(owner, it) }
            if (DbeRuntimeDiagnostics.actionTraceEnabled() && logger.isInfoEnabled) {
                logger.info(
                    "[ActionTagRule] event=start_transition_rollback action={} instance={} restored={}",
                    request.actionId,
                    instanceId.value,
                    retired.joinToString(",") { it.instanceId.value.toString() }
                )
            }
        }
        try {
            // Rules are resolved before the retired source is deactivated, so it can still lend
            // them.
            val rules = resolveRules(request, synchronized(lock) { activeByOwner[owner]?.values?.toList().orEmpty() })
            retired.forEach { deactivate(owner, it.instanceId) }
            // The resolved rules are copied into the request so activate does not need to find the
            // retired source, which has just been removed.
            activate(owner, instanceId, request.copy(tagRules = rules))
        } catch (exception: Exception) {
            // Rollback clears pending, so a later rollback by the caller on this failed transition
            // does nothing.
            transition.rollback()
            throw exception
        }
        // The caller gets a live transition, and it can still be rolled back until commit is
        // called.
        return transition
    }

    /** 移除某个动作实例授予的全部主动标签。 */
    fun deactivate(owner: Any?, instanceId: PlaybackInstanceId) {
        if (owner == null) return
        val removed = synchronized(lock) {
            // This return exits deactivate directly, because synchronized is inline; an unknown
            // owner is a no-op.
            val map = activeByOwner[owner] ?: return
            val action = map.remove(instanceId)
            // An owner whose last action is gone loses its map entry.
            if (map.isEmpty()) activeByOwner.remove(owner)
            action?.let { it to map.size }
        } ?: return
        val (record, remaining) = removed
        // Tags are removed outside the lock by source key, so grants from other instances stay.
        val tags = GameplayTagRuntimeRegistry.removeSource(owner, sourceKey(instanceId))
        if (DbeRuntimeDiagnostics.actionTraceEnabled() && logger.isInfoEnabled) {
            val ownerTags = GameplayTagRuntimeRegistry.find(owner)?.allNames().orEmpty()
            logger.info(
                "[ActionTagRule] event=deactivate action={} instance={} remaining_active={} removed_tag_count={} removed_tags={} owner_tags_after={}",
                record.actionId,
                instanceId.value,
                remaining,
                tags.size,
                tags.joinToString(","),
                ownerTags.sorted().joinToString(",")
            )
        }
    }

    internal fun activeCount(owner: Any): Int = synchronized(lock) {
        activeByOwner[owner]?.size ?: 0
    }

    internal fun clearForTests() {
        synchronized(lock) { activeByOwner.clear() }
        GameplayTagRuntimeRegistry.clearForTests()
    }

    private fun resolveRules(
        request: ActionDispatchRequest,
        active: List<ActiveAction>
    ): ActionTagRuleAsset {
        // The request's own rules win even when they are empty; borrowing from the source happens
        // only when they are null.
        request.tagRules?.let { return it }
        return active.firstOrNull { it.matchesSource(request) }?.rules ?: ActionTagRuleAsset()
    }

    private fun allow(cancelTargets: Set<PlaybackInstanceId> = emptySet()) =
        ActionTagEvaluation(true, "tag_rules_approved", cancelTargets)

    private fun reject(reason: String) = ActionTagEvaluation(false, reason)

    /**
     * Evaluates a condition against an empty tag set: only all and any can fail, so none is not
     * consulted.
     */
    private fun matchesEmptyTags(condition: GameplayTagCondition): Boolean =
        condition.all.isEmpty() && condition.any.isEmpty()

    private fun sourceKey(instanceId: PlaybackInstanceId): String = "action:${instanceId.value}"

    /**
     * Puts the record back and re-adds all its grants under the original source key.
     */
    private fun restore(owner: Any, action: ActiveAction) {
        synchronized(lock) {
            activeByOwner.getOrPut(owner) { LinkedHashMap() }[action.instanceId] = action
        }
        val container = GameplayTagRuntimeRegistry.container(owner)
        action.rules.execution.grantedWhileActive.forEach { tag ->
            container.add(tag, sourceKey(action.instanceId))
        }
    }

    private fun isSectionOperation(operation: ActionDispatchOperation): Boolean = operation ==
        ActionDispatchOperation.SECTION_ENTER ||
        operation == ActionDispatchOperation.SECTION_JUMP ||
        operation == ActionDispatchOperation.SECTION_ROUTE

    private data class ActiveAction(
        val instanceId: PlaybackInstanceId,
        val packId: String,
        val actionId: String,
        val slotId: String,
        val rules: ActionTagRuleAsset
    ) {
        /**
         * An explicit source instance id decides alone. Otherwise a source action id matches
         * ignoring case, and a blank pack or slot on the request acts as a wildcard. For example,
         * action "Slash", pack "" and slot "main" match a record "slash" in any pack with slot
         * "MAIN". With no action id, only a non-blank slot match counts.
         */
        fun matchesSource(request: ActionDispatchRequest): Boolean {
            request.sourcePlaybackInstanceId?.let { return instanceId == it }
            return if (request.sourceActionId.isNotBlank()) {
                actionId.equals(request.sourceActionId, ignoreCase = true) &&
                    (request.sourcePackId.isBlank() || packId.equals(request.sourcePackId, ignoreCase = true)) &&
                    (request.slotId.isBlank() || slotId.equals(request.slotId, ignoreCase = true))
            } else {
                request.slotId.isNotBlank() && slotId.equals(request.slotId, ignoreCase = true)
            }
        }

        /**
         * A non-interruptible action refuses every interrupt. An interruptible one with empty
         * interruptibleByTags accepts any incoming action; otherwise the incoming identity tags
         * must match.
         */
        fun acceptsInterruptFrom(incoming: GameplayExecutionTagRules): Boolean {
            val current = rules.execution
            if (!current.interruptible) return false
            return current.interruptibleByTags.isEmpty() ||
                tagsMatchAny(incoming.identityTags, current.interruptibleByTags)
        }
    }

    class StartTransition internal constructor(
        private val rollbackAction: () -> Unit
    ) {
        private var pending = true

        @Synchronized
        fun commit() {
            pending = false
        }

        /**
         * The flag is checked and cleared under the monitor, while the action runs outside it. The
         * rollback action therefore runs at most once, and not at all after commit.
         */
        fun rollback() {
            val action = synchronized(this) {
                if (!pending) return
                pending = false
                rollbackAction
            }
            action()
        }
    }
}
