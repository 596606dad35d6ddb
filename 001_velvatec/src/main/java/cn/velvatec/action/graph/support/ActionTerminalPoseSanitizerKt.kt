/*
 * Turns action-slot outputs into inert ones. Both public neutralizers go through one private
 * helper that empties the pose, zeroes root motion and contribution weights, and rewrites the
 * embedded action data as inactive. It also collects the playback instance ids named by an
 * incoming action token and by sample ids.
 */
@file:JvmName("ActionTerminalPoseSanitizerKt")

package cn.velvatec.action.graph.support

import cn.velvatec.action.runtime.playback.PlaybackInstanceId
import cn.velvatec.animation_graph.data.ActiveAnimationData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import java.util.UUID

fun suppressInactiveActionTail(output: NodeOutput): NodeOutput {
    val data = ActiveAnimationData.fromAny(output.anyValue) ?: return output
    // All three conditions must hold. For example, weight 0 with a non-blank token leaves the
    // output unchanged. Output whose anyValue is not action data passes through untouched.
    val inactive = !data.active && data.weight <= 0.0001f && data.token.isBlank()
    if (!inactive) return output

    return neutralizedActionOutput(
        output = output,
        source = data,
        outputSource = data.source.ifBlank { "action" }
    )
}

fun neutralizeInvalidActionSlotOutput(
    sampled: NodeOutput,
    incoming: ActiveAnimationData? = ActiveAnimationData.fromAny(sampled.anyValue)
): NodeOutput {
    // When no action data can be parsed, a default instance is neutralized, so the result still
    // carries inactive action data.
    val data = incoming ?: ActiveAnimationData()
    return neutralizedActionOutput(
        output = sampled,
        source = data,
        outputSource = "action_slot"
    )
}

// Ids that do not parse as UUIDs are skipped.
fun collectInvalidActionSlotInstanceIds(
    incoming: ActiveAnimationData?,
    sampleIds: Iterable<String>
): Set<PlaybackInstanceId> = buildSet {
    // The token is checked before the sample ids. Each id is trimmed before parsing, and the set
    // drops duplicates.
    sequenceOf(incoming?.token.orEmpty())
        .plus(sampleIds.asSequence())
        .mapNotNull { raw -> runCatching { PlaybackInstanceId(UUID.fromString(raw.trim())) }.getOrNull() }
        .forEach { id -> add(id) }
}

private fun neutralizedActionOutput(
    output: NodeOutput,
    source: ActiveAnimationData,
    outputSource: String
): NodeOutput {
    // Clears the slot and instance binding and marks it inactive, so the output drives no pose.
    val inactive = source.copy(
        active = false,
        finished = false,
        source = outputSource,
        weight = 0f,
        phase = "inactive",
        actionSlotId = "",
        token = ""
    )
    // Clears root-motion authorization, root-motion config and head-look control along with the
    // pose, so none of them carry over from the sampled output.
    return output.copy(
        pose = PoseData.empty(),
        rootMotion = RootMotionData.ZERO,
        rootMotionAuthorized = false,
        rootMotionConfig = null,
        headLookControl = null,
        contributionWeight = 0f,
        boneContributionWeights = emptyMap(),
        anyValue = inactive.toMap()
    )
}
