/*
 * canonicalize makes two passes: the first records the last index for each target key, and the
 * second keeps a keyed command only at that index, along with every unkeyed command. For example,
 * [SetPlayRate(scope "run"), WriteParameter, ClearPlayRate("RUN")] becomes [WriteParameter,
 * ClearPlayRate("RUN")], because both play rate commands map to "play_rate:run".
 */
package cn.velvatec.animation_graph.execution

/**
 * Orders one pass's commands for dispatch. A typed Set/Clear command replaces the earlier ones for
 * the same target (kind and side or scope), so only the last request per target is applied, at the
 * position of that last request; all other commands keep their order.
 */
object GraphCommandDispatchPlan {
    fun canonicalize(commands: List<GraphCommand>): List<GraphCommand> {
        val lastIndexByTarget = HashMap<String, Int>()
        // Later indexes overwrite earlier ones, so the map ends up holding each key's last
        // position.
        commands.forEachIndexed { index, command ->
            targetKey(command)?.let { lastIndexByTarget[it] = index }
        }
        return commands.filterIndexed { index, command ->
            val key = targetKey(command) ?: return@filterIndexed true
            // Comparing positions rather than commands keeps exactly one command per key, even
            // when equal commands repeat.
            lastIndexByTarget[key] == index
        }
    }

    /**
     * Null marks commands that never replace one another; sided or scoped kinds add the normalized
     * side or scope to their key, and the others use one fixed key.
     */
    private fun targetKey(command: GraphCommand): String? = when (command) {
        is GraphCommand.SetMeshCompensation, GraphCommand.ClearMeshCompensation -> "mesh_compensation"
        is GraphCommand.SetRootMotionOverride, is GraphCommand.ClearRootMotionOverride -> "root_motion_override"
        is GraphCommand.SetMovementConstraint, is GraphCommand.ClearMovementConstraint -> "movement_constraint"
        is GraphCommand.SetEntityHeightOverride, is GraphCommand.ClearEntityHeightOverride -> "entity_height"
        is GraphCommand.SetLocomotionState, is GraphCommand.ClearLocomotionState -> "locomotion_state"
        is GraphCommand.SetFootLock -> "foot_lock:${normalize(command.payload.side, "default")}"
        is GraphCommand.ClearFootLock -> "foot_lock:${normalize(command.side, "default")}"
        is GraphCommand.SetIkTarget -> "ik_target:${normalize(command.payload.side, "default")}"
        is GraphCommand.ClearIkTarget -> "ik_target:${normalize(command.side, "default")}"
        is GraphCommand.SetPlayRate -> "play_rate:${normalize(command.payload.scope, "default")}"
        is GraphCommand.ClearPlayRate -> "play_rate:${normalize(command.scope, "default")}"
        is GraphCommand.SetStrideScale -> "stride_scale:${normalize(command.payload.scope, "default")}"
        is GraphCommand.ClearStrideScale -> "stride_scale:${normalize(command.scope, "default")}"
        is GraphCommand.SetSampleTime -> "sample_time:${normalize(command.payload.scope, "default")}"
        is GraphCommand.ClearSampleTime -> "sample_time:${normalize(command.scope, "default")}"
        else -> null
    }

    /**
     * Kotlin's lowercase() does not depend on the locale, so " Left " and "left" match; a blank
     * value becomes the fallback.
     */
    private fun normalize(value: String, fallback: String): String = value.trim().lowercase().ifBlank { fallback }
}
