/*
 * Builds, for each effector id this frame knows about, the world-space target the rig pass should
 * show. Ids come from three places: the planner frame result, the locomotion effectors parameter,
 * and the ik_target and foot_lock payload maps. All ids are trimmed and lowercased. For each id,
 * the first source that resolves wins, in this order: a typed IK target, then a foot lock, then
 * the planner's ground target. RigPassIkEnvironmentNode runs this on every evaluation and returns
 * the resulting map alongside a copy of the IK environment tagged as "rigpass". The top-level
 * helpers that gate and flatten a sampled target work separately from this lookup.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.model.PredictIkPlannerEffectorFrameResult
import cn.velvatec.animation.ik.foot_planning.model.PredictIkPlannerFrameResult
import cn.velvatec.animation.ik.foot_planning.model.PredictIkSupportSegment
import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.IkTargetData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.execution.GraphContext
import net.minecraft.world.phys.Vec3

/**
 * Collects the normalized effector ids known from the planner result, the locomotion
 * effector parameter and the typed `ik_target` / `foot_lock` command payloads.
 */
internal fun readPredictIkTypedEffectorIds(context: GraphContext): Set<String> {
    // A linked set keeps insertion order and drops duplicates, so an id reported by both the
    // planner and a payload map appears once, in the position where it was first seen.
    val ids = linkedSetOf<String>()
    readPredictIkPlannerResult(context)?.resultsByEffector?.keys?.forEach { effectorId ->
        ids += effectorId.value.trim().lowercase()
    }

    val effectorsRaw = context.getGraphParameter("spark.locomotion.effectors")
    // The effectors parameter may be a list of maps or a map keyed by id; any other shape,
    // including null, adds nothing.
    when (effectorsRaw) {
        is List<*> -> {
            effectorsRaw.forEach { entry ->
                val map = entry as? Map<*, *> ?: return@forEach
                // When both key spellings are present, "effector_id" is used and "effectorId" is
                // ignored.
                val id = UpdateNodeSupport.coerceString(map["effector_id"] ?: map["effectorId"])
                    .trim()
                    .lowercase()
                if (id.isNotBlank()) ids += id
            }
        }
        is Map<*, *> -> {
            effectorsRaw.keys.forEach { key ->
                val id = key?.toString()?.trim()?.lowercase().orEmpty()
                if (id.isNotBlank()) ids += id
            }
        }
        else -> Unit
    }

    ids += readTypedCommandPayloadIds(context, "ik_target")
    ids += readTypedCommandPayloadIds(context, "foot_lock")
    return ids
}

internal fun resolvePredictIkTypedVisualTarget(
    context: GraphContext,
    effectorId: String
): PredictIkVisualTarget? {
    // A blank or whitespace-only id returns null before any lookup is made.
    val normalizedEffectorId = effectorId.trim().lowercase().takeIf { it.isNotBlank() } ?: return null
    resolveTypedIkTarget(context, normalizedEffectorId)?.let { target ->
        return PredictIkVisualTarget(
            worldPosition = target.target.position,
            normalWorld = null,
            progress = target.alpha.coerceIn(0.0f, 1.0f),
            source = target.source.ifBlank { "RIGPASS_TYPED_IK_TARGET" }
        )
    }
    // A foot lock is consulted only when no typed IK target resolved for this effector.
    resolveTypedFootLock(context, normalizedEffectorId)?.let { lock ->
        return PredictIkVisualTarget(
            worldPosition = lock.target.position,
            normalWorld = null,
            progress = lock.alpha.coerceIn(0.0f, 1.0f),
            source = lock.source.ifBlank { "RIGPASS_TYPED_FOOT_LOCK" }
        )
    }
    // This is the last fallback, and it returns null when the planner has no ground target.
    // Progress is fixed at 1 and the normal is taken from the support surface.
    val plannerResult = readPredictIkPlannerEffectorResult(context, normalizedEffectorId) ?: return null
    val target = plannerResult.targetGround ?: return null
    return PredictIkVisualTarget(
        worldPosition = target,
        normalWorld = plannerResult.support?.normalWorld,
        progress = 1.0f,
        source = "RIGPASS_PLANNER_RESULT"
    )
}

private fun resolveTypedIkTarget(context: GraphContext, effectorId: String): IkTargetData? =
    typedPayloadByEffector(context, "ik_target", effectorId) as? IkTargetData

private fun resolveTypedFootLock(context: GraphContext, effectorId: String): FootLockData? =
    typedPayloadByEffector(context, "foot_lock", effectorId) as? FootLockData

private fun typedPayloadByEffector(
    context: GraphContext,
    commandName: String,
    effectorId: String
): Any? {
    val normalizedEffectorId = effectorId.trim().lowercase().takeIf { it.isNotBlank() } ?: return null
    // A per-effector payload parameter takes precedence over any entry in the shared payloads map.
    context.getGraphParameter("spark.command.$commandName.$normalizedEffectorId.payload")?.let {
        return it
    }
    val payloads = context.getGraphParameter("spark.command.$commandName.payloads") as? Map<*, *> ?: return null
    // The exact key is tried first, then each key is trimmed and compared case-insensitively, so a
    // key " LeftFoot " still matches "leftfoot".
    return payloads[normalizedEffectorId] ?: payloads.entries.firstOrNull { entry ->
        entry.key?.toString()?.trim().equals(normalizedEffectorId, ignoreCase = true)
    }?.value
}

/**
 * Returns an empty set when the payloads parameter is missing or is not a map.
 */
private fun readTypedCommandPayloadIds(context: GraphContext, commandName: String): Set<String> =
    (context.getGraphParameter("spark.command.$commandName.payloads") as? Map<*, *>)
        ?.keys
        ?.mapNotNull { key -> key?.toString()?.trim()?.lowercase()?.takeIf { it.isNotBlank() } }
        ?.toCollection(LinkedHashSet())
        ?: emptySet()

/**
 * The predict_ik result is preferred; the locomotion result is read only when the former is absent
 * or has another type.
 */
private fun readPredictIkPlannerResult(context: GraphContext): PredictIkPlannerFrameResult? =
    context.getGraphParameter("spark.predict_ik.planner_result") as? PredictIkPlannerFrameResult
        ?: context.getGraphParameter("spark.locomotion.planner_result") as? PredictIkPlannerFrameResult

private fun readPredictIkPlannerEffectorResult(
    context: GraphContext,
    effectorId: String
): PredictIkPlannerEffectorFrameResult? {
    val normalizedEffectorId = effectorId.trim().lowercase().takeIf { it.isNotBlank() } ?: return null
    // The lookup runs in four steps: exact lookup by wrapped id, then a case-insensitive scan of
    // the result's keys, then per-effector graph parameters under predict_ik and finally under
    // locomotion.
    val frameResult = readPredictIkPlannerResult(context)
    frameResult?.resultsByEffector?.get(PredictIkEffectorId(normalizedEffectorId))?.let {
        return it
    }
    frameResult?.resultsByEffector?.entries?.firstOrNull { (id, _) ->
        id.value.equals(normalizedEffectorId, ignoreCase = true)
    }?.value?.let {
        return it
    }
    return context.getGraphParameter("spark.predict_ik.planner_result.$normalizedEffectorId") as? PredictIkPlannerEffectorFrameResult
        ?: context.getGraphParameter("spark.locomotion.planner_result.$normalizedEffectorId") as? PredictIkPlannerEffectorFrameResult
}

internal fun shouldUsePredictIkVisualTarget(
    pathHasPoints: Boolean,
    movementWindowActive: Boolean,
    rootMotionTakeoverActive: Boolean
): Boolean = movementWindowActive || rootMotionTakeoverActive

internal fun resolvePredictIkVisualTargetOverride(
    baseWorldTarget: Vec3,
    baseComponentTarget: Vec3,
    sampledWorldTarget: Vec3,
    sampledComponentTarget: Vec3,
    lockPlanarPosition: Boolean
): PredictIkResolvedVisualTarget =
    if (lockPlanarPosition) {
        PredictIkResolvedVisualTarget(
            worldTarget = sampledWorldTarget,
            effectorComponentTarget = sampledComponentTarget
        )
    } else {
        // When unlocked, only the sampled height is taken. For example, a base of (1,0,2) with a
        // sample of (5,3,6) gives (1,3,2).
        PredictIkResolvedVisualTarget(
            worldTarget = Vec3(baseWorldTarget.x, sampledWorldTarget.y, baseWorldTarget.z),
            effectorComponentTarget = Vec3(baseComponentTarget.x, sampledComponentTarget.y, baseComponentTarget.z)
        )
    }

/**
 * The IK environment the rig pass solves against: this frame's IK environment, marked as the rig
 * pass's, with the typed visual target of every known effector (typed IK target, foot lock or
 * planner result) alongside it, by effector id.
 */
class RigPassIkEnvironmentNode : PrimitiveNode() {
    override fun onEvaluate(context: GraphContext): NodeOutput {
        // Effectors with no resolvable target are left out of the map rather than mapped to null.
        val visualTargets = readPredictIkTypedEffectorIds(context)
            .mapNotNull { effectorId -> resolvePredictIkTypedVisualTarget(context, effectorId)?.let { effectorId to it } }
            .toMap()
        // The connected "ik_env" input is preferred over the context environment. The result is
        // null when neither one has an environment.
        val environment = (getInputOrNull("ik_env")?.ikEnv ?: context.ikEnv)?.copy(snapshotSource = "rigpass")
        return NodeOutput(ikEnv = environment, anyValue = visualTargets)
    }
}
