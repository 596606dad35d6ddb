/*
 * Helpers for section-jump nodes: tagging a pose with the object that controls its action
 * playback, reading that tag back, turning a loosely typed trigger value into a boolean, deciding
 * whether an edge fires, and forwarding jump requests to ActionPlaybackController. The node
 * resolves its trigger here, checks the edge, then submits through the result-returning variant,
 * passing the source found in the pose metadata.
 */
@file:JvmName("ActionSectionJumpNodeKt")

package cn.velvatec.action.graph.nodes

import cn.velvatec.action.runtime.playback.ActionPlaybackControlResult
import cn.velvatec.action.runtime.playback.ActionPlaybackController
import cn.velvatec.action.runtime.playback.ActionSectionJumpSyncState
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.nodes.UpdateNodeSupport

import java.lang.ref.WeakReference
import java.util.Locale

const val ACTION_CONTROL_SOURCE_METADATA_KEY = "sparkcore.action_control_source"

/**
 * Stores the source under the metadata key as a weak reference, so the pose does not keep it
 * alive; an output without a pose is returned as is.
 */
fun NodeOutput.withActionPlaybackControlSource(source: WeakReference<Any>): NodeOutput {
    val sourcePose = pose ?: return this
    return copy(
        pose = sourcePose.copy(
            metadata = sourcePose.metadata + (ACTION_CONTROL_SOURCE_METADATA_KEY to source),
        ),
    )
}

/**
 * Null when there is no output, no pose, no entry, an entry of another type, or a referent that
 * has been collected.
 */
fun NodeOutput?.actionPlaybackControlSource(): Any? =
    (this?.pose?.metadata?.get(ACTION_CONTROL_SOURCE_METADATA_KEY) as? WeakReference<*>)?.get()

fun submitActionSectionJumpCommand(
    owner: Any?,
    packId: String?,
    actionId: String,
    sectionName: String,
    predictionBaseline: ActionSectionJumpSyncState? = null,
): Boolean = submitActionSectionJumpCommandResult(owner, packId, actionId, sectionName, predictionBaseline).accepted

/**
 * With a preferred source the controller is asked to jump through that source; otherwise the plain
 * predicted jump is used.
 */
fun submitActionSectionJumpCommandResult(
    owner: Any?,
    packId: String?,
    actionId: String,
    sectionName: String,
    predictionBaseline: ActionSectionJumpSyncState? = null,
    preferredSource: Any? = null,
): ActionPlaybackControlResult =
    if (preferredSource != null) {
        ActionPlaybackController.jumpToSectionPredictedFromSource(
            owner = owner,
            preferredSource = preferredSource,
            packId = packId,
            actionId = actionId,
            sectionId = sectionName,
            predictionBaseline = predictionBaseline,
        )
    } else {
        ActionPlaybackController.jumpToSectionPredicted(
            owner = owner,
            packId = packId,
            actionId = actionId,
            sectionId = sectionName,
            predictionBaseline = predictionBaseline,
        )
    }

/**
 * A string is tried in order as a boolean literal, as a condition expression, and as a parameter
 * name with a leading $ removed, and the first non-null result wins; if all are null the string
 * itself is kept. A condition result of false stops the chain. A map yields its entry at
 * triggerKey. For example, "$jump" with no literal match and a null condition result looks up
 * parameter "jump".
 */
fun resolveActionSectionJumpTrigger(
    value: Any?,
    triggerKey: String = "triggered",
    parameterLookup: ((String) -> Any?)? = null,
    conditionEvaluator: ((String) -> Boolean?)? = null,
): Boolean {
    val resolved = when (value) {
        is String -> {
            val raw = value.trim()
            booleanLiteralOrNull(raw)
                ?: conditionEvaluator?.invoke(raw)
                ?: parameterLookup?.invoke(raw.removePrefix("$"))
                ?: value
        }
        else -> value
    }
    return when (resolved) {
        is Map<*, *> -> UpdateNodeSupport.coerceBoolean(resolved[triggerKey])
        else -> UpdateNodeSupport.coerceBoolean(resolved)
    }
}

/**
 * Matching is case-insensitive after trimming; an unknown word gives null so the caller tries the
 * next resolution.
 */
private fun booleanLiteralOrNull(value: String): Boolean? =
    when (value.trim().lowercase(java.util.Locale.ROOT)) {
        "true", "1", "yes", "on", "是", "真" -> true
        "false", "0", "no", "off", "假", "否", "" -> false
        else -> null
    }

/**
 * Pure edge test: RISING fires on false to true, FALLING fires on true to false, and warmup always
 * blocks.
 */
fun shouldSubmitActionSectionJump(
    trigger: Boolean,
    previous: Boolean,
    warmupPreload: Boolean = false,
    edge: ActionSectionJumpTriggerEdge = ActionSectionJumpTriggerEdge.RISING,
): Boolean =
    !warmupPreload &&
        when (edge) {
            ActionSectionJumpTriggerEdge.RISING -> trigger && !previous
            ActionSectionJumpTriggerEdge.FALLING -> !trigger && previous
        }
