/*
 * Translates each command into graph-parameter writes through the caller's write callback and
 * holds no state of its own. mirror picks a parameter name, and a key where the command has one,
 * then hands off to set or clear. Emit commands write one fixed key, and command types not listed
 * write nothing. Keyed commands write both the shared and per-key entries on set, but only the
 * per-key ones on clear.
 */
package cn.velvatec.animation_graph.execution

/**
 * Mirrors typed commands into graph parameters under `spark.command.<name>...`, so graph nodes can
 * read what was commanded: `.active`, `.payload` and `.source` per command, and for keyed commands
 * (foot lock, IK target, play rate, stride scale, sample time) the same under `<name>.<key>`.
 */
object GraphCommandParameterMirror {
    /**
     * Writes go to the callback one at a time and in a fixed order; a single command produces
     * between zero and five of them.
     */
    fun mirror(command: GraphCommand, write: (String, Any?) -> Unit) {
        when (command) {
            is GraphCommand.SetRootMotionOverride -> set("root_motion_override", null, command.payload, command.payload.source, write)
            is GraphCommand.ClearRootMotionOverride -> clear("root_motion_override", null, command.source, write)
            is GraphCommand.SetMovementConstraint -> set("movement_constraint", null, command.payload, command.payload.source, write)
            is GraphCommand.ClearMovementConstraint -> clear("movement_constraint", null, command.source, write)
            is GraphCommand.SetEntityHeightOverride -> set("entity_height", null, command.payload, command.payload.source, write)
            is GraphCommand.ClearEntityHeightOverride -> clear("entity_height", null, command.source, write)
            is GraphCommand.SetLocomotionState -> set("locomotion_state", null, command.payload, command.payload.source, write)
            is GraphCommand.ClearLocomotionState -> clear("locomotion_state", null, command.source, write)
            is GraphCommand.SetFootLock -> set("foot_lock", command.payload.side, command.payload, command.payload.source, write)
            is GraphCommand.ClearFootLock -> clear("foot_lock", command.side, command.source, write)
            is GraphCommand.SetIkTarget -> set("ik_target", command.payload.side, command.payload, command.payload.source, write)
            is GraphCommand.ClearIkTarget -> clear("ik_target", command.side, command.source, write)
            is GraphCommand.SetPlayRate -> set("play_rate", command.payload.scope, command.payload, command.payload.source, write)
            is GraphCommand.ClearPlayRate -> clear("play_rate", command.scope, command.source, write)
            is GraphCommand.SetStrideScale -> set("stride_scale", command.payload.scope, command.payload, command.payload.source, write)
            is GraphCommand.ClearStrideScale -> clear("stride_scale", command.scope, command.source, write)
            is GraphCommand.SetSampleTime -> set("sample_time", command.payload.scope, command.payload, command.payload.source, write)
            is GraphCommand.ClearSampleTime -> clear("sample_time", command.scope, command.source, write)
            is GraphCommand.SetPredictionChannel -> set("prediction_channel", null, command.payload, command.payload.source, write)
            is GraphCommand.EmitGameplayEvent -> write("spark.command.gameplay_event.last", command.name)
            is GraphCommand.EmitDebugDraw -> write("spark.command.debug_draw.payload", command.payload)
            is GraphCommand.EmitTelemetry -> write("spark.command.telemetry.payload", command.payload)
            else -> {}
        }
    }

    private fun set(name: String, key: String?, payload: Any, source: String, write: (String, Any?) -> Unit) {
        val base = "spark.command.$name"
        write("$base.active", true)
        write("$base.payload", payload)
        write("$base.source", source)
        // Normalizes the key so " Left " and "left" land on one entry, and a blank key maps to
        // "default". With a null key the function returns after the three shared writes. Example:
        // side "R " writes spark.command.foot_lock.r.active and spark.command.foot_lock.r.payload.
        val normalizedKey = key?.trim()?.lowercase()?.ifBlank { "default" } ?: return
        // The keyed entries carry no source; only the shared .source records where the command
        // came from.
        write("$base.$normalizedKey.active", true)
        write("$base.$normalizedKey.payload", payload)
    }

    private fun clear(name: String, key: String?, source: String, write: (String, Any?) -> Unit) {
        val base = "spark.command.$name"
        // Uses the same normalization as set, so a clear reaches exactly the entries that the
        // matching set wrote.
        val normalizedKey = key?.trim()?.lowercase()?.ifBlank { "default" }
        if (normalizedKey == null) {
            // Without a key, the shared entries are reset and the clearing command's source
            // replaces the setter's.
            write("$base.active", false)
            write("$base.payload", null)
            write("$base.source", source)
            return
        }
        // A keyed clear leaves the shared .active, .payload and .source at their last set values.
        // For example, after setting then clearing "left", foot_lock.active stays true while
        // foot_lock.left.active is false.
        write("$base.$normalizedKey.active", false)
        write("$base.$normalizedKey.payload", null)
    }
}
