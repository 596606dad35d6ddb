/*
 * Defines the closed set of commands a node may emit into a GraphCommandSink during an update
 * pass. Most carry a payload and come in Set/Clear pairs for one controller-side setting, and
 * GraphCommandDispatchPlan keeps only the last Set or Clear per target in a pass. Commands outside
 * those pairs are kept as emitted: parameter writes, sync group resets, mesh recovery, gameplay
 * events, prediction, debug and telemetry.
 */
package cn.velvatec.animation_graph.execution

import cn.velvatec.animation_graph.data.DebugGeometryData
import cn.velvatec.animation_graph.data.EntityHeightCommandData
import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.IkTargetData
import cn.velvatec.animation_graph.data.LocomotionStateData
import cn.velvatec.animation_graph.data.MovementConstraintData
import cn.velvatec.animation_graph.data.PlayRateCommandData
import cn.velvatec.animation_graph.data.PredictionChannelData
import cn.velvatec.animation_graph.data.RootMotionCommandData
import cn.velvatec.animation_graph.data.SampleTimeCommandData
import cn.velvatec.animation_graph.data.StrideScaleCommandData
import cn.velvatec.animation_graph.data.TelemetryEventData

/**
 * A side effect a node asks for during the update pass. Nodes only emit commands; the controller
 * applies them after the pass, at a committed boundary.
 */
sealed class GraphCommand {
    /** Writes a graph parameter. */
    data class WriteParameter(val name: String, val value: Any?) : GraphCommand()

    /**
     * Has no dispatch target, so two resets of one group in a pass are both kept.
     */
    data class ResetSyncGroupPhase(val syncGroupName: String, val enabled: Boolean = true) : GraphCommand()

    /**
     * Shares one dispatch target with ClearMeshCompensation, so whichever of the two comes last in
     * a pass is the only one kept.
     */
    data class SetMeshCompensation(val active: Boolean, val offsetY: Double) : GraphCommand()

    data object ClearMeshCompensation : GraphCommand()

    /**
     * Has no dispatch target, so every SetMeshRecovery emitted is kept.
     */
    data class SetMeshRecovery(
        val active: Boolean,
        val offsetY: Double,
        val source: String = "",
        val reason: String = ""
    ) : GraphCommand()

    /**
     * Set and Clear for the override share one target with no side or scope, so the last of them
     * in a pass wins.
     */
    data class SetRootMotionOverride(val payload: RootMotionCommandData) : GraphCommand()

    /**
     * source is not part of the target key, so a Clear that comes later also drops an override set
     * earlier in the pass by another source.
     */
    data class ClearRootMotionOverride(val source: String = "") : GraphCommand()

    data class SetMovementConstraint(val payload: MovementConstraintData) : GraphCommand()

    data class ClearMovementConstraint(val source: String = "") : GraphCommand()

    data class SetFootLock(val payload: FootLockData) : GraphCommand()

    /**
     * side is trimmed and lowercased for matching, and a blank side means "default"; " Left" here
     * matches a SetFootLock whose payload side is "left".
     */
    data class ClearFootLock(val side: String, val source: String = "") : GraphCommand()

    data class SetIkTarget(val payload: IkTargetData) : GraphCommand()

    /**
     * Matches SetIkTarget by side, normalized the same way as foot locks.
     */
    data class ClearIkTarget(val side: String, val source: String = "") : GraphCommand()

    data class SetEntityHeightOverride(val payload: EntityHeightCommandData) : GraphCommand()

    data class ClearEntityHeightOverride(val source: String = "") : GraphCommand()

    /**
     * The payload's scope is trimmed and lowercased, and a blank scope is the same target as
     * "default".
     */
    data class SetPlayRate(val payload: PlayRateCommandData) : GraphCommand()

    /**
     * With the default scope, this matches a SetPlayRate whose payload scope is blank or
     * "default".
     */
    data class ClearPlayRate(val scope: String = "default", val source: String = "") : GraphCommand()

    data class SetStrideScale(val payload: StrideScaleCommandData) : GraphCommand()

    data class ClearStrideScale(val scope: String = "default", val source: String = "") : GraphCommand()

    data class SetSampleTime(val payload: SampleTimeCommandData) : GraphCommand()

    data class ClearSampleTime(val scope: String = "default", val source: String = "") : GraphCommand()

    /** A gameplay event named [name], with its [payload], raised by the graph. */
    data class EmitGameplayEvent(val name: String, val payload: Map<String, Any?> = emptyMap()) : GraphCommand()

    data class SetPredictionChannel(val payload: PredictionChannelData) : GraphCommand()

    /**
     * Never merged, so each debug draw emitted is dispatched.
     */
    data class EmitDebugDraw(val payload: DebugGeometryData) : GraphCommand()

    data class EmitTelemetry(val payload: TelemetryEventData) : GraphCommand()

    /**
     * Shares one target with ClearLocomotionState; a source string plays no part in the match.
     */
    data class SetLocomotionState(val payload: LocomotionStateData) : GraphCommand()

    data class ClearLocomotionState(val source: String = "") : GraphCommand()
}
