package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.mesh_compensation.MeshCompensationCommand
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.data.EntityHeightCommandData
import cn.velvatec.animation_graph.data.FootLockData
import cn.velvatec.animation_graph.data.IkTargetData
import cn.velvatec.animation_graph.data.LocomotionStateData
import cn.velvatec.animation_graph.data.MovementConstraintData
import cn.velvatec.animation_graph.data.PlayRateCommandData
import cn.velvatec.animation_graph.data.SampleTimeCommandData
import cn.velvatec.animation_graph.data.StrideScaleCommandData
import cn.velvatec.animation_graph.execution.BufferedGraphCommandSink
import cn.velvatec.animation_graph.execution.GraphCommand
import cn.velvatec.animation_graph.execution.GraphCommandDispatchPlan
import cn.velvatec.animation_graph.execution.GraphCommandParameterMirror
import cn.velvatec.animation_graph.instance.ParallelGraphInstance
import cn.velvatec.entity.EntityHeightOverride
import net.minecraft.world.entity.LivingEntity

// Applies buffered graph commands to the animation, entity height, mesh compensation and typed
// command state; the typed commands are also mirrored into the graph parameters.
open class GraphAnimationController(
    private val animController: AnimationPlaybackController
) {
    private var phaseAlignSpeedEma = 0.0
    private var phaseAlignActiveLastTick = false
    private var predictIkPreStartRootMotionLockState: PredictIkPreStartRootMotionLockState? = null

    @Volatile
    private var typedMovementConstraint: MovementConstraintData? = null
    @Volatile
    private var typedEntityHeightOverride: EntityHeightCommandData? = null
    @Volatile
    private var typedLocomotionState: LocomotionStateData? = null
    private val typedFootLocks = LinkedHashMap<String, FootLockData>()
    private val typedIkTargets = LinkedHashMap<String, IkTargetData>()
    private val typedPlayRates = LinkedHashMap<String, PlayRateCommandData>()
    private val typedStrideScales = LinkedHashMap<String, StrideScaleCommandData>()
    private val typedSampleTimes = LinkedHashMap<String, SampleTimeCommandData>()

    private fun flushGraphCommands(
        graph: ParallelGraphInstance,
        sink: BufferedGraphCommandSink,
        allowSideEffects: Boolean
    ) {
        // Commands go through GraphCommandDispatchPlan.canonicalize before dispatch, so this loop
        // sees them in that plan's order, not in the order they were buffered. The sink is drained
        // even when allowSideEffects is false, so skipped commands are dropped, not kept for a
        // later flush.
        for (command in GraphCommandDispatchPlan.canonicalize(sink.drain())) {
            // Every branch except WriteParameter starts by checking allowSideEffects. With it
            // false, nothing is applied, no typed state changes and nothing is mirrored into the
            // graph parameters.
            when (command) {
                is GraphCommand.WriteParameter -> {}
                is GraphCommand.ResetSyncGroupPhase -> {
                    // A reset with enabled false is consumed here and has no effect.
                    if (!allowSideEffects) continue
                    if (command.enabled) {
                        animController.resetSyncGroupPhase(command.syncGroupName)
                        // Resetting the sync group phase also drops the phase-align history: the
                        // active flag, the speed EMA and any pending predict-IK pre-start
                        // root-motion lock. Later alignment then starts from zero instead of
                        // blending from the old phase.
                        phaseAlignActiveLastTick = false
                        phaseAlignSpeedEma = 0.0
                        predictIkPreStartRootMotionLockState = null
                    }
                    continue
                }

                is GraphCommand.SetMeshCompensation -> {
                    if (!allowSideEffects) continue
                    // Graph mesh output is always tagged "stair_episode_graph". It is checked
                    // against the generic stair takeover, and when suppressed the command is only
                    // logged and neither the offset nor the active flag changes.
                    if (shouldSuppressGraphMeshCommandDuringGenericStairTakeover("stair_episode_graph")) {
                        logSuppressedGraphMeshCommandDuringTakeover(
                            commandName = "SetMeshCompensation",
                            sourceTag = "stair_episode_graph",
                            reason = "graph_mesh_comp_output",
                            active = command.active,
                            offsetY = command.offsetY
                        )
                        continue
                    }
                    // The target offset is applied before SetActive, so the offset is already set
                    // when compensation turns on. When the animatable is not a LivingEntity the
                    // entity argument is null.
                    applyMeshCompensationCommand(
                        entity = animatable.animatable as? LivingEntity,
                        command = MeshCompensationCommand.SetTargetOffset(
                            offsetY = command.offsetY,
                            reason = "graph_mesh_comp_output",
                            sourceTag = "stair_episode_graph"
                        )
                    )
                    applyMeshCompensationCommand(
                        entity = animatable.animatable as? LivingEntity,
                        command = MeshCompensationCommand.SetActive(
                            active = command.active,
                            reason = "graph_mesh_comp_output",
                            sourceTag = "stair_episode_graph"
                        )
                    )
                    continue
                }

                GraphCommand.ClearMeshCompensation -> {
                    if (!allowSideEffects) continue
                    if (shouldSuppressGraphMeshCommandDuringGenericStairTakeover("stair_episode_graph")) {
                        logSuppressedGraphMeshCommandDuringTakeover(
                            commandName = "ClearMeshCompensation",
                            sourceTag = "stair_episode_graph",
                            reason = "graph_mesh_comp_output"
                        )
                        continue
                    }
                    applyMeshCompensationCommand(
                        entity = animatable.animatable as? LivingEntity,
                        command = MeshCompensationCommand.Clear(
                            reason = "graph_mesh_comp_output",
                            sourceTag = "stair_episode_graph"
                        )
                    )
                    continue
                }

                is GraphCommand.SetMeshRecovery -> {
                    if (!allowSideEffects) continue
                    // A blank source or reason falls back to a fixed recovery tag. The suppression
                    // check then uses the same tag that the applied command carries.
                    val regularSourceTag = command.source.ifBlank { "graph_mesh_recovery" }
                    val recoveryReason = command.reason.ifBlank { "graph_mesh_recovery_output" }
                    if (shouldSuppressGraphMeshCommandDuringGenericStairTakeover(regularSourceTag)) {
                        logSuppressedGraphMeshCommandDuringTakeover(
                            commandName = "SetMeshRecovery",
                            sourceTag = regularSourceTag,
                            reason = recoveryReason,
                            active = command.active,
                            offsetY = command.offsetY
                        )
                        continue
                    }
                    // As with SetMeshCompensation, the offset is applied before the active flag.
                    applyMeshCompensationCommand(
                        entity = animatable.animatable as? LivingEntity,
                        command = MeshCompensationCommand.SetTargetOffset(
                            offsetY = command.offsetY,
                            reason = recoveryReason,
                            sourceTag = regularSourceTag
                        )
                    )
                    applyMeshCompensationCommand(
                        entity = animatable.animatable as? LivingEntity,
                        command = MeshCompensationCommand.SetActive(
                            active = command.active,
                            reason = recoveryReason,
                            sourceTag = regularSourceTag
                        )
                    )
                    continue
                }

                is GraphCommand.ClearRootMotionOverride -> {
                    if (!allowSideEffects) continue
                    // Clearing the typed root motion override ends the predict-IK takeover source,
                    // then mirrors the clear into the graph parameters.
                    clearTypedRootMotionOverride()
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetRootMotionOverride -> {
                    if (!allowSideEffects) continue
                    applyTypedRootMotionOverride(command.payload)
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearMovementConstraint -> {
                    if (!allowSideEffects) continue
                    typedMovementConstraint = null
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetMovementConstraint -> {
                    if (!allowSideEffects) continue
                    typedMovementConstraint = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearFootLock -> {
                    if (!allowSideEffects) continue
                    // Side keys are trimmed and lowercased, and a blank side maps to "default".
                    // For example " Left " and "left" use the same slot, so a clear removes the
                    // entry stored by a matching set.
                    typedFootLocks.remove(command.side.trim().lowercase().ifBlank { "default" })
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetFootLock -> {
                    if (!allowSideEffects) continue
                    // This uses the same side normalization as ClearFootLock; a later set for the
                    // same side replaces the earlier payload.
                    val side = command.payload.side.trim().lowercase().ifBlank { "default" }
                    typedFootLocks[side] = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearIkTarget -> {
                    if (!allowSideEffects) continue
                    // IK targets use the same side normalization as foot locks.
                    typedIkTargets.remove(command.side.trim().lowercase().ifBlank { "default" })
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetIkTarget -> {
                    if (!allowSideEffects) continue
                    val side = command.payload.side.trim().lowercase().ifBlank { "default" }
                    typedIkTargets[side] = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearEntityHeightOverride -> {
                    if (!allowSideEffects) continue
                    // The typed state is cleared even when the animatable is not a LivingEntity;
                    // only the entity-side clear is skipped then.
                    typedEntityHeightOverride = null
                    (animatable.animatable as? LivingEntity)?.let { entity ->
                        EntityHeightOverride.clear(entity)
                    }
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetEntityHeightOverride -> {
                    if (!allowSideEffects) continue
                    // The payload is stored even when there is no LivingEntity to apply it to.
                    typedEntityHeightOverride = command.payload
                    (animatable.animatable as? LivingEntity)?.let { entity ->
                        val payload = command.payload
                        val targetHeight = payload.targetHeight
                        // An absolute targetHeight takes priority. heightDelta is used only when
                        // targetHeight is null, so a payload with both applies only the absolute
                        // height.
                        if (targetHeight != null) {
                            EntityHeightOverride.setHeight(
                                entity = entity,
                                targetHeight = targetHeight,
                                keepTop = payload.keepTop,
                                smoothSeconds = payload.smoothSeconds
                            )
                        } else {
                            EntityHeightOverride.setHeightDelta(
                                entity = entity,
                                heightDelta = payload.heightDelta,
                                keepTop = payload.keepTop,
                                smoothSeconds = payload.smoothSeconds
                            )
                        }
                    }
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearPlayRate -> {
                    if (!allowSideEffects) continue
                    // Play rates, stride scales and sample times are keyed by
                    // normalizedTypedCommandScope. A clear must pass a scope that normalizes to
                    // the same key as the set it removes.
                    typedPlayRates.remove(normalizedTypedCommandScope(command.scope))
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetPlayRate -> {
                    if (!allowSideEffects) continue
                    typedPlayRates[normalizedTypedCommandScope(command.payload.scope)] = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearStrideScale -> {
                    if (!allowSideEffects) continue
                    typedStrideScales.remove(normalizedTypedCommandScope(command.scope))
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetStrideScale -> {
                    if (!allowSideEffects) continue
                    typedStrideScales[normalizedTypedCommandScope(command.payload.scope)] = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearSampleTime -> {
                    if (!allowSideEffects) continue
                    typedSampleTimes.remove(normalizedTypedCommandScope(command.scope))
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetSampleTime -> {
                    if (!allowSideEffects) continue
                    typedSampleTimes[normalizedTypedCommandScope(command.payload.scope)] = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.EmitGameplayEvent -> {
                    // Gameplay events, prediction channels, debug draws and telemetry keep no
                    // typed state here; they reach the graph only through the parameter mirror.
                    if (!allowSideEffects) continue
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetPredictionChannel -> {
                    if (!allowSideEffects) continue
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.EmitDebugDraw -> {
                    if (!allowSideEffects) continue
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.EmitTelemetry -> {
                    if (!allowSideEffects) continue
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.SetLocomotionState -> {
                    if (!allowSideEffects) continue
                    // Locomotion state is a single @Volatile slot, so a later set in the same
                    // flush replaces an earlier one.
                    typedLocomotionState = command.payload
                    mirrorGraphCommand(graph, command)
                    continue
                }

                is GraphCommand.ClearLocomotionState -> {
                    if (!allowSideEffects) continue
                    typedLocomotionState = null
                    mirrorGraphCommand(graph, command)
                    continue
                }
            }
        }
    }

    /**
     * GraphCommandParameterMirror translates each command into parameter name/value pairs, and
     * each pair is written to the graph. This is how typed commands become visible as graph
     * parameters.
     */
    private fun mirrorGraphCommand(
        graph: ParallelGraphInstance,
        command: GraphCommand
    ) {
        GraphCommandParameterMirror.mirror(command) { name, value ->
            graph.writeParameter(name, value)
        }
    }

    private fun clearTypedRootMotionOverride() {
        clearPredictIkTakeoverSource("typed_command_clear")
    }
}
