/*
 * Graph node that forwards its pose input unchanged and, during the pre-update command pass, turns
 * a trigger parameter into at most one section-jump request per trigger cycle for the owning
 * entity's action. Each pass resolves the trigger, reads the previous trigger from the update
 * context's memory store and writes the new one, then observes the current sync state. It then
 * updates the arm/disarm cycle and submits only when the cycle is armed and the chosen edge is
 * seen. The cycle fields persist on this instance between passes, while the previous trigger value
 * lives in the memory store.
 */
package cn.velvatec.action.graph.nodes

import cn.velvatec.action.runtime.playback.ActionPlaybackControlResult
import cn.velvatec.action.runtime.playback.ActionPlaybackController
import cn.velvatec.action.runtime.playback.ActionSectionJumpSyncState
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.animation_graph.instance.PreUpdateCommandNode
import cn.velvatec.animation_graph.nodes.GraphConditionRules

import net.minecraft.world.entity.Entity

internal class ActionSectionJumpNode : NodeInstance(), PreUpdateCommandNode {
    override val capabilities: Set<NodeCapability> =
        setOf(NodeCapability.UPDATE_STATEFUL, NodeCapability.UPDATE_COMMAND)

    /**
     * Result of the last submission attempt, exposed only through the debug data; it is reset to
     * false on warmup and on every pass that does not submit.
     */
    private var lastAccepted = false
    /**
     * False until the first non-warmup pass, which makes updateTriggerCycle set up the cycle from
     * scratch.
     */
    private var triggerCycleInitialized = false
    /**
     * True when the next matching edge may submit a jump; it is cleared after every submission,
     * whether accepted or not.
     */
    private var triggerCycleArmed = false
    /**
     * Session id the cycle was set up under; Long.MIN_VALUE means none is known yet, and a later
     * different id resets the cycle.
     */
    private var triggerCycleSessionId = Long.MIN_VALUE
    /**
     * Sync state captured when the cycle last armed, which is passed to the jump as its prediction
     * baseline.
     */
    private var triggerCycleBaseline: ActionSectionJumpSyncState? = null
    /**
     * Edge the cycle was set up for; a change of the triggerEdge parameter resets the cycle.
     */
    private var triggerCycleEdge: ActionSectionJumpTriggerEdge = ActionSectionJumpTriggerEdge.RISING

    override fun onEvaluate(context: GraphContext): NodeOutput = passThrough()

    /**
     * Jump control runs only in this hook; both evaluation paths just forward the pose.
     */
    override fun onPreUpdateCommand(context: GraphContext, updateContext: UpdateContext) {
        evaluateControl(context, updateContext)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput = passThrough()

    private fun evaluateControl(context: GraphContext, updateContext: UpdateContext) {
        // Warmup returns before the memory store is touched, so the stored previous trigger keeps
        // its pre-warmup value and no jump is sent.
        if (updateContext.warmupPreload) {
            lastAccepted = false
            return
        }

        val triggerKey = getStringParameter("triggerKey", "triggered", context).trim().ifEmpty { "triggered" }
        val triggered = resolveActionSectionJumpTrigger(
            value = getParameter("trigger", context),
            triggerKey = triggerKey,
            parameterLookup = { context.getGraphParameter(it) },
            conditionEvaluator = { GraphConditionRules.evaluate(it, context, false) },
        )
        // The key includes the node id, so several jump nodes in one graph keep separate previous
        // values; an absent entry reads as false.
        val stateKey = "action_section_jump:$id:last_trigger"
        val previous = updateContext.memoryStore.read(id, stateKey) as Boolean? ?: false
        updateContext.memoryStore.write(id, stateKey, triggered)

        val edge = ActionSectionJumpTriggerEdge.parse(
            stringParameter(context, "triggerEdge", "trigger_edge").ifBlank { "RISING" },
        )
        val syncState = observeSyncState(context)
        updateTriggerCycle(
            trigger = triggered,
            previous = previous,
            edge = edge,
            syncState = syncState,
        )
        // Example with RISING and trigger false, true, true, false, true: the first pass arms
        // because the trigger is low, the second submits and disarms, the third does nothing, the
        // fourth re-arms on release, and the fifth submits again.
        lastAccepted = if (triggerCycleArmed && shouldSubmitActionSectionJump(triggered, previous, edge = edge)) {
            submitJump(
                context,
                triggerCycleBaseline,
            ).accepted.also {
                triggerCycleArmed = false
            }
        } else {
            false
        }
    }

    override fun getDebugCustomData(): Map<String, Any> {
        return mapOf("accepted" to lastAccepted)
    }

    private fun submitJump(
        context: GraphContext,
        baseline: ActionSectionJumpSyncState?,
    ): ActionPlaybackControlResult {
        // An animatable that is not an entity gives a null owner, which is still passed on to the
        // controller.
        val owner = context.animatable.animatable as? Entity
        val actionId = stringParameter(context, "actionId", "action_id")
        val sectionName = stringParameter(context, "sectionName", "section_name")
        val packId = stringParameter(context, "packId", "pack_id").ifBlank { null }
        return submitActionSectionJumpCommandResult(
            owner,
            packId,
            actionId,
            sectionName,
            baseline,
            preferredSource = upstreamControlSource(),
        )
    }

    /**
     * Returns null when the animatable is not an entity or no action id is set; a null state never
     * counts as a session change.
     */
    private fun observeSyncState(context: GraphContext): ActionSectionJumpSyncState? {
        val owner = context.animatable.animatable as? Entity ?: return null
        val actionId = stringParameter(context, "actionId", "action_id")
        if (actionId.isBlank()) {
            return null
        }
        val packId = stringParameter(context, "packId", "pack_id").ifBlank { null }
        return ActionPlaybackController.observeSectionJumpSyncState(
            owner = owner,
            packId = packId,
            actionId = actionId,
            preferredSource = upstreamControlSource(),
        )
    }

    private fun updateTriggerCycle(
        trigger: Boolean,
        previous: Boolean,
        edge: ActionSectionJumpTriggerEdge,
        syncState: ActionSectionJumpSyncState?,
    ) {
        // Backfills the session id when the cycle armed before any session was known, and stamps
        // it onto the baseline so the next check does not treat this first id as a change and
        // reset.
        if (
            triggerCycleInitialized &&
            triggerCycleArmed &&
            triggerCycleSessionId == Long.MIN_VALUE &&
            syncState != null &&
            syncState.sessionId != Long.MIN_VALUE
        ) {
            triggerCycleSessionId = syncState.sessionId
            triggerCycleBaseline = (triggerCycleBaseline ?: syncState).copy(sessionId = syncState.sessionId)
        }

        val sessionChanged = syncState != null &&
            triggerCycleSessionId != Long.MIN_VALUE &&
            syncState.sessionId != triggerCycleSessionId
        // Reset path, taken on the first pass, an edge change or a new session. RISING arms unless
        // the trigger was already high on the previous pass, so a held trigger does not fire;
        // FALLING arms only while the trigger is high, since a fall needs it high first.
        if (!triggerCycleInitialized || edge != triggerCycleEdge || sessionChanged) {
            triggerCycleInitialized = true
            triggerCycleEdge = edge
            triggerCycleSessionId = syncState?.sessionId ?: Long.MIN_VALUE
            triggerCycleArmed = when (edge) {
                ActionSectionJumpTriggerEdge.RISING -> !trigger || (!previous && trigger)
                ActionSectionJumpTriggerEdge.FALLING -> trigger
            }
            triggerCycleBaseline = syncState
            return
        }

        // Otherwise the cycle re-arms only on the opposite edge, so the trigger must return to its
        // idle level before another jump.
        val shouldArm = when (edge) {
            ActionSectionJumpTriggerEdge.RISING -> previous && !trigger
            ActionSectionJumpTriggerEdge.FALLING -> !previous && trigger
        }
        if (shouldArm) {
            triggerCycleArmed = true
            triggerCycleBaseline = syncState
        }
    }

    /**
     * Without a connected pose input, the node outputs an empty pose with zero root motion.
     */
    private fun passThrough(): NodeOutput =
        getInputOrNull("pose") ?: NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)

    /**
     * Prefers the source carried in the input pose's metadata and falls back to what graphInstance
     * reports for the pose input.
     */
    private fun upstreamControlSource(): Any? {
        getInputOrNull("pose").actionPlaybackControlSource()?.let { return it }
        return graphInstance.directInputSourceNode(id, "pose")
    }

    /**
     * Reads the primary name, falls back to the alias when the primary value is blank, and trims
     * the result.
     */
    private fun stringParameter(context: GraphContext, primary: String, alias: String): String =
        getStringParameter(primary, "", context).ifBlank {
            getStringParameter(alias, "", context)
        }.trim()

    companion object {
        val INPUT_PORTS = listOf(PortDefinition("pose", GraphDataType.POSE, false))
        val OUTPUT_PORTS = listOf(PortDefinition("pose", GraphDataType.POSE, false))
    }
}
