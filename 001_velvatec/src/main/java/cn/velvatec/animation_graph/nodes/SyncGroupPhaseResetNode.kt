package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance

/**
 * Emits a SyncGroup phase-reset command on each rising edge of its trigger.
 */
class SyncGroupPhaseResetNode : NodeInstance() {
    /**
     * Stateful because it remembers the last trigger value between updates; a command node because
     * it emits reset commands.
     */
    override val capabilities = setOf(
        NodeCapability.UPDATE_STATEFUL,
        NodeCapability.UPDATE_COMMAND,
    )

    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Outside the update pass no edge can be detected, so this always reports false.
        return NodeOutput.fromBoolean(false)
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // The key includes the node id so several reset nodes sharing a memory store keep separate
        // edge state.
        val rememberedKey = "sync_reset:$id:last_trigger"
        val enabled = UpdateNodeSupport.coerceBoolean(
            getParameter("enabled", context),
            defaultValue = true,
        )
        val triggerKey = UpdateNodeSupport.coerceString(
            getParameter("triggerKey", context),
            defaultValue = "trigger",
        )
        val liveInput = UpdateNodeSupport.readAny(getInputOrNull("trigger"))
        // A map input is read through the configurable key; any other live value is coerced
        // directly, and the "trigger" parameter is used only when no input value exists.
        val triggerValue = when (liveInput) {
            is Map<*, *> -> UpdateNodeSupport.coerceBoolean(liveInput[triggerKey])
            else -> UpdateNodeSupport.coerceBoolean(liveInput ?: getParameter("trigger", context))
        }
        val previous = updateContext.memoryStore.read(id, rememberedKey) as Boolean? ?: false
        // The current value is stored even when disabled, so enabling the node while the trigger
        // is held does not fire a reset.
        updateContext.memoryStore.write(id, rememberedKey, triggerValue)
        // Fires only on a false-to-true transition: holding true for several updates emits one
        // command; the first update counts from false.
        if (enabled && triggerValue && !previous) {
            val syncGroupName = UpdateNodeSupport.coerceString(
                getParameter("syncGroupName", context),
                defaultValue = "locomotion",
            )
            updateContext.commandSink.emit(
                GraphCommand.ResetSyncGroupPhase(
                    syncGroupName = syncGroupName,
                    enabled = true,
                )
            )
        }
        return NodeOutput.fromBoolean(triggerValue)
    }

    companion object {
        val INPUT_PORTS = listOf(
            PortDefinition("trigger", GraphDataType.ANY),
        )

        val OUTPUT_PORTS = listOf(
            PortDefinition("result", GraphDataType.BOOLEAN),
        )
    }
}
