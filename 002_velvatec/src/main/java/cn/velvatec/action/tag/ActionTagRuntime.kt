/*
 * Tracks, per owner object, the actions that are currently playing and the tag rules each one
 * carries, and decides whether a dispatch request may go ahead against them. evaluate works on a
 * snapshot of the owner's active actions and checks section, activation, blocking and interruption
 * rules; on approval it returns the instance ids the caller should cancel. activate and
 * beginStartTransition record a new action and add its granted tags to the owner's tag container
 * under a per-instance source, while deactivate removes both. One lock guards the map, but
 * tag-container calls run outside it.
 */
package cn.velvatec.action.tag

import cn.velvatec.action.runtime.playback.ActionDispatchOperation
import cn.velvatec.action.runtime.playback.ActionDispatchPhase
import cn.velvatec.action.runtime.playback.ActionDispatchRequest
import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.tags.rule.tagsMatchAny
import cn.velvatec.tags.runtime.GameplayTagRuntimeRegistry
import java.util.WeakHashMap

object ActionTagRuntime {
    private val lock = Any()
    /**
     * Weak keys let an owner's entry be dropped once the owner is otherwise unreachable. The inner
     * linked map keeps insertion order, so the first matching source is always the
     * earliest-activated match.
     */
    private val activeByOwner = WeakHashMap<Any, LinkedHashMap<PlaybackInstanceId, ActiveAction>>()

    fun evaluate(request: ActionDispatchRequest): ActionTagEvaluation {
        // Non-authoritative requests pass unchecked, and so does a preparation request that
        // carries no explicit rules.
        if (!request.authoritative) return allow()
        if (request.phase == ActionDispatchPhase.PREPARATION && request.tagRules == null) return allow()
        val owner = request.owner
        // The list is copied under the lock, so every later check sees one consistent snapshot
        // even if other threads activate or deactivate meanwhile.
        val active = synchronized(lock) {
            activeByOwner[owner]?.values?.toList() ?: emptyList()
        }
        val rules = request.tagRules ?: active.firstOrNull { it.matchesSource(request) }?.rules ?: ActionTagRuleAsset()
        val validation = ActionTagRuleValidator.validate(rules)
        if (!validation.valid) {
            return reject("invalid_tag_rules")
        }

        val sectionOperations = setOf(
            ActionDispatchOperation.SECTION_ENTER,
            ActionDispatchOperation.SECTION_JUMP,
            ActionDispatchOperation.SECTION_ROUTE,
        )
        if (request.operation in sectionOperations) {
            // Section operations check only the target section's condition against the owner's
            // tags and never return cancel targets.
            return if (owner.matches(rules.section(request.targetSectionName))) allow() else reject("section_tags_denied")
        }
        if (request.operation != ActionDispatchOperation.ACTION_START &&
            request.operation != ActionDispatchOperation.ACTION_REPLACE) return allow()

        val incoming = rules.execution
        if (!owner.matches(incoming.activation)) return reject("activation_tags_denied")
        if (!owner.matches(rules.section(request.targetSectionName))) return reject("starting_section_tags_denied")
        // If the incoming identity tags hit any active action's blocked tags, the request is
        // rejected; for example, incoming identity {Attack} against an active action blocking
        // {Attack} fails here.
        if (active.any { tagsMatchAny(incoming.identityTags, it.rules.execution.blockedExecutionTags) }) {
            return reject("blocked_by_active_action")
        }

        val source = active.firstOrNull { it.matchesSource(request) }
        // The source's interruptibility is checked only on replace. A plain start with a matching
        // source reaches the cancel-target checks instead.
        if (request.operation == ActionDispatchOperation.ACTION_REPLACE &&
            source != null &&
            !source.acceptsInterruptFrom(incoming)
        ) {
            return reject("source_action_not_interruptible")
        }

        // Active actions whose identity tags hit the incoming cancelled tags become targets. If
        // one of them refuses the interrupt, the whole request fails. Otherwise all their ids are
        // returned for the caller to cancel.
        val targets = active.filter {
            tagsMatchAny(it.rules.execution.identityTags, incoming.cancelledExecutionTags)
        }
        if (targets.any { !it.acceptsInterruptFrom(incoming) }) {
            return reject("cancel_target_not_interruptible")
        }
        return allow(targets.mapTo(linkedSetOf()) { it.instanceId })
    }

    fun activate(owner: Any?, instanceId: PlaybackInstanceId, request: ActionDispatchRequest) {
        if (owner == null || !request.authoritative) return
        activateWith(owner, instanceId, request, rulesFor(owner, request))
    }

    // Explicit rules win, then the rules of the matching source action, then the default asset.
    private fun rulesFor(owner: Any, request: ActionDispatchRequest): ActionTagRuleAsset =
        request.tagRules
            ?: synchronized(lock) { activeByOwner[owner]?.values?.firstOrNull { it.matchesSource(request) }?.rules }
            ?: ActionTagRuleAsset()

    private fun activateWith(owner: Any, instanceId: PlaybackInstanceId, request: ActionDispatchRequest, rules: ActionTagRuleAsset) {
        val validation = ActionTagRuleValidator.validate(rules)
        // Invalid rules throw IllegalArgumentException, with the validator errors joined into its
        // message.
        require(validation.valid) { validation.errors.joinToString("；") }
        restore(owner, ActiveAction(instanceId, request.packId, request.actionId, request.slotId, rules))
    }

    internal fun beginStartTransition(
        owner: Any?,
        instanceId: PlaybackInstanceId,
        request: ActionDispatchRequest,
        retireInstanceIds: Set<PlaybackInstanceId>,
    ): StartTransition {
        if (owner == null || !request.authoritative) return StartTransition {}
        // Retired actions are captured before anything changes, so rollback can restore them. Ids
        // that are unknown are dropped, and the new id is excluded so that restoring never re-adds
        // the new action.
        val retired = synchronized(lock) {
            retireInstanceIds
                .filter { it != instanceId }
                .mapNotNull { activeByOwner[owner]?.get(it) }
        }
        // Rolling back removes the new action and restores the retired ones.
        val transition = StartTransition {
            deactivate(owner, instanceId)
            retired.forEach { restore(owner, it) }
        }
        try {
            // Rules are resolved before retiring, so a source action that is also being retired
            // can still lend its rules.
            val rules = rulesFor(owner, request)
            retired.forEach { deactivate(owner, it.instanceId) }
            activateWith(owner, instanceId, request, rules)
            return transition
        } catch (failure: Exception) {
            // A failure undoes whatever was already done and then rethrows. On success the
            // transition stays pending until the caller commits or rolls back.
            transition.rollback()
            throw failure
        }
    }

    fun deactivate(owner: Any?, instanceId: PlaybackInstanceId) {
        if (owner == null) return
        val action = synchronized(lock) {
            // Returns early when the owner has no entry. An emptied inner map is removed, so
            // activeCount falls back to 0.
            val actions = activeByOwner[owner] ?: return
            actions.remove(instanceId).also {
                if (actions.isEmpty()) activeByOwner.remove(owner)
            }
        } ?: return
        GameplayTagRuntimeRegistry.removeSource(owner, source(action.instanceId))
    }

    internal fun activeCount(owner: Any): Int = synchronized(lock) {
        activeByOwner[owner]?.size ?: 0
    }

    internal fun clearForTests() {
        synchronized(lock) { activeByOwner.clear() }
        GameplayTagRuntimeRegistry.clearForTests()
    }

    private fun restore(owner: Any, action: ActiveAction) {
        synchronized(lock) {
            // An existing entry with the same instance id is replaced, keeping its original
            // position.
            activeByOwner.getOrPut(owner) { linkedMapOf() }[action.instanceId] = action
        }
        val container = GameplayTagRuntimeRegistry.container(owner)
        action.rules.execution.grantedWhileActive.forEach { container.add(it, source(action.instanceId)) }
    }

    private fun Any?.matches(condition: cn.velvatec.tags.rule.GameplayTagCondition): Boolean {
        val container = GameplayTagRuntimeRegistry.find(this)
        return if (container != null) {
            condition.matches(container)
        } else {
            // An owner with no tag container passes only conditions whose all and any sets are
            // both empty.
            condition.all.isEmpty() && condition.any.isEmpty()
        }
    }

    /**
     * Because each instance has its own source string, deactivating one action removes only the
     * tags that action granted.
     */
    private fun source(instanceId: PlaybackInstanceId): String = "action:${instanceId.value}"

    class StartTransition(private val rollbackAction: () -> Unit) {
        private var pending = true

        @Synchronized
        fun commit() {
            pending = false
        }

        /**
         * Only the first rollback while still pending runs the action, and after commit it does
         * nothing. The action runs outside the monitor.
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

    private data class ActiveAction(
        val instanceId: PlaybackInstanceId,
        val packId: String,
        val actionId: String,
        val slotId: String,
        val rules: ActionTagRuleAsset,
    ) {
        /**
         * Precedence: an exact instance id, then an action id compared ignoring case (a blank pack
         * or slot acts as a wildcard), then the slot alone. Requests with every field blank match
         * nothing. Example: source action "Jab" with a blank pack and slot "main" matches action
         * "jab" from any pack in slot "MAIN".
         */
        fun matchesSource(request: ActionDispatchRequest): Boolean {
            val sourceId = request.sourcePlaybackInstanceId
            if (sourceId != null) return instanceId == sourceId
            if (request.sourceActionId.isNotBlank()) {
                return actionId.equals(request.sourceActionId, ignoreCase = true) &&
                    (request.sourcePackId.isBlank() || packId.equals(request.sourcePackId, ignoreCase = true)) &&
                    (request.slotId.isBlank() || slotId.equals(request.slotId, ignoreCase = true))
            }
            return request.slotId.isNotBlank() && slotId.equals(request.slotId, ignoreCase = true)
        }

        fun acceptsInterruptFrom(incoming: cn.velvatec.tags.rule.GameplayExecutionTagRules): Boolean {
            val execution = rules.execution
            // An empty interruptibleByTags lets any incoming action interrupt, provided the action
            // is interruptible at all.
            return execution.interruptible &&
                (execution.interruptibleByTags.isEmpty() || tagsMatchAny(incoming.identityTags, execution.interruptibleByTags))
        }
    }

    private fun allow(targets: Set<PlaybackInstanceId> = emptySet()) =
        ActionTagEvaluation(true, "tag_rules_approved", targets)

    private fun reject(reason: String) = ActionTagEvaluation(false, reason)
}
