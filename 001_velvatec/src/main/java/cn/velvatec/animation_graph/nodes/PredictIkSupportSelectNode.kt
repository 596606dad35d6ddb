/*
 * Each update tick, picks the ground support segment and target ground point that one IK effector
 * should step onto, and records that choice in a planner shared through the update memory store.
 * Values come first from input ports, then from node parameters, then from a planner_profile map.
 * The planner and the effector runtime live under memory keys built from the planner key, so every
 * node that resolves the same key sees the same planner and its reservations. An authority
 * snapshot, built from animation curves and graph parameters, sets the phase (planted, swing or
 * takeover), decides whether the forward planner runs, and decides whether landing contact
 * suppresses the path. The live selection then passes through swing-lock helpers, so a step
 * committed at launch keeps its support and target; after that the reservation is kept, assigned
 * or cleared, and both states are staged back. Each tick also records one diagnostic line and
 * outputs the selection, target and authority details as a map.
 */
package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.foot_planning.diagnostics.PredictIkReleaseDiagnostics
import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorId
import cn.velvatec.animation.ik.foot_planning.model.PredictIkEffectorSpec
import cn.velvatec.animation.ik.foot_planning.model.PredictIkLegSide
import cn.velvatec.animation.ik.foot_planning.model.PredictIkPlannerFrameInput
import cn.velvatec.animation.ik.foot_planning.model.PredictIkPlannerMode
import cn.velvatec.animation.ik.foot_planning.model.PredictIkSupportSegment
import cn.velvatec.animation.ik.foot_planning.planning.PredictIkPlanner
import cn.velvatec.animation.ik.foot_planning.planning.PredictIkSupportSelection
import cn.velvatec.animation.ik.foot_planning.planning.assignPlannerSupport
import cn.velvatec.animation.ik.foot_planning.planning.clearPlannerReservation
import cn.velvatec.animation.ik.foot_planning.planning.resolvePredictIkSupportTargetS
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkAuthorityPhase
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkAuthoritySnapshot
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkEffectorRuntime
import cn.velvatec.animation.ik.foot_planning.runtime.PredictIkPlannerRuntime
import cn.velvatec.animation.ik.foot_planning.runtime.resolvePredictIkAuthoritySnapshot
import cn.velvatec.animation.ik.foot_planning.runtime.shouldSelectPredictIkForwardSupport
import cn.velvatec.animation.ik.foot_planning.runtime.shouldSuppressPredictIkPathAuthorityAfterLanding
import cn.velvatec.animation_graph.GraphDataType
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.definition.PortDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.execution.UpdateContext
import cn.velvatec.animation_graph.instance.NodeCapability
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import java.util.Locale

/**
 * The node holds no per-effector fields of its own: all persistent state is read from and staged
 * to the update memory store inside onUpdateEvaluate.
 */
class PredictIkSupportSelectNode : NodeInstance() {

    /**
     * UPDATE_STATEFUL is the only capability declared; all selection work happens in
     * onUpdateEvaluate.
     */
    override val capabilities: Set<NodeCapability> = setOf(
        NodeCapability.UPDATE_STATEFUL
    )

    /**
     * Plain evaluation does no planning and returns an empty map, so downstream nodes see no
     * selection outside the update pass.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        return NodeOutput.fromAny(emptyMap<String, Any?>())
    }

    override fun onUpdateEvaluate(context: GraphContext, updateContext: UpdateContext): NodeOutput {
        // The profile map is the last fallback for planner_key, support_ground_anchor and
        // forward_dir_world, and resolveTargetGround reads its anchor_ground and forward
        // direction.
        val plannerProfile = UpdateNodeSupport.asMap(getInputOrNull("planner_profile"))
        val plannerKey = resolvePlannerKey(context, plannerProfile)
        // A fresh PredictIkPlannerRuntime is used when nothing is stored under this key yet.
        val planner = readPlanner(updateContext, plannerKey)
        // The gait_policy parameter overrides the planner's active gait policy on every tick;
        // without the parameter, the stored value is kept.
        planner.activeGaitPolicyId = getStringParameter("gait_policy", planner.activeGaitPolicyId, context)
        val effectorId = PredictIkEffectorId(resolveEffectorId(context))
        // The runtime is read before the early returns below; if the method exits there, nothing
        // is staged back this tick.
        val effectorRuntime = readRuntime(context, updateContext, plannerKey, planner, effectorId)
        // Without a support anchor from ports, parameters or the profile, the node returns an
        // empty map and skips planning, diagnostics and memory writes.
        val startGround = resolveSupportGroundAnchor(context, plannerProfile)
            ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        val fallbackSupportGroundAnchor = startGround
        // The frame's anchor is only a fallback, because the helper also gets the runtime, so
        // stored per-effector state can supply the anchor instead.
        val supportGroundAnchor = resolvePredictIkSupportGroundAnchor(effectorRuntime, fallbackSupportGroundAnchor)
        // The current foot position falls back to start_ground and then to the support anchor, so
        // it is never null after this point.
        val currentFootWorld = resolveVec3(context, "current_foot_world")
            ?: resolveVec3(context, "start_ground")
            ?: supportGroundAnchor
        // The forward direction has no default: if neither the port, the parameter nor the profile
        // supplies one, the node returns an empty map, as in the missing-anchor case.
        val forwardDirWorld = resolveVec3(context, "forward_dir_world")
            ?: UpdateNodeSupport.coerceVec3OrNull(plannerProfile["forward_dir_world"])
            ?: return NodeOutput.fromAny(emptyMap<String, Any?>())
        val nextStepTimeSec = resolveNextStepTime(context)
        // Swing state is sampled from last tick's unlockNextStepTime before anything below changes
        // the runtime; the swing-lock helpers compare it with the new phase. Values at or below
        // 0.001 count as not in swing.
        val wasInSwingBeforeEvaluation = effectorRuntime.unlockNextStepTime > SWING_EPSILON
        // The landing ground prefers the planned target and falls back to the last end ground;
        // both may be null, and the snapshot receives the value as it is.
        val endGroundCurveTemp = effectorRuntime.plannedTargetGround
            ?: effectorRuntime.lastEndGroundWorld
        val authoritySnapshot = resolveAuthoritySnapshot(
            context = context,
            effectorId = effectorId,
            runtime = effectorRuntime,
            fallbackNextStepTimeSec = nextStepTimeSec,
            currentFootWorld = currentFootWorld,
            landingGround = endGroundCurveTemp,
            deltaTimeSec = updateContext.deltaTime
        )
        // Writing the remaining hold back lets the next tick continue the countdown, because
        // resolveAuthoritySnapshot takes runtime.landingContactHoldSec as its starting value.
        effectorRuntime.landingContactHoldSec = authoritySnapshot.landingContact.holdRemainingSec
        val landingPathSuppressed = shouldSuppressPredictIkPathAuthorityAfterLanding(authoritySnapshot)
        val livePreferredDistance = resolvePreferredDistance(context, effectorId, nextStepTimeSec)
        // This must run before the stable distance is resolved, so that a launch snapshot already
        // consumed cannot feed a stale preferred distance into this tick.
        invalidatePredictIkConsumedSwingLaunchSnapshot(
            runtime = effectorRuntime,
            authorityPhase = authoritySnapshot.phase,
            wasInSwingBeforeEvaluation = wasInSwingBeforeEvaluation,
            currentFootWorld = currentFootWorld,
            forwardDirWorld = forwardDirWorld
        )
        // During a swing, the distance captured at launch can stand in for the live one, so the
        // target does not drift mid-step.
        val preferredDistance = resolvePredictIkSwingStablePreferredDistance(
            runtime = effectorRuntime,
            authorityPhase = authoritySnapshot.phase,
            wasInSwingBeforeEvaluation = wasInSwingBeforeEvaluation,
            livePreferredDistance = livePreferredDistance
        )
        // The forward planner runs only when the authority snapshot allows forward support;
        // otherwise plannerTrace is null and the selection below is empty.
        val plannerTrace = if (shouldSelectPredictIkForwardSupport(authoritySnapshot)) {
            PredictIkPlanner(planner).step(
                PredictIkPlannerFrameInput(
                    runtime = effectorRuntime,
                    startGround = supportGroundAnchor,
                    currentFootWorld = currentFootWorld,
                    forwardDirWorld = forwardDirWorld,
                    preferredDistance = preferredDistance,
                    allowAssignment = authoritySnapshot.phase != PredictIkAuthorityPhase.PLANTED,
                    rootMotionTakeoverActive = authoritySnapshot.phase == PredictIkAuthorityPhase.TAKEOVER,
                    otherRuntimes = otherRuntimes(planner, updateContext, plannerKey, effectorId),
                    effectorId = effectorId,
                    mode = when (authoritySnapshot.phase) {
                        // Phase maps one-to-one onto planner mode; PLANTED also turns off
                        // allowAssignment above, so the planner holds instead of picking a new
                        // support.
                        PredictIkAuthorityPhase.TAKEOVER -> PredictIkPlannerMode.TAKEOVER
                        PredictIkAuthorityPhase.SWING -> PredictIkPlannerMode.LOCOMOTION
                        PredictIkAuthorityPhase.PLANTED -> PredictIkPlannerMode.HOLD
                    }
                )
            )
        } else {
            null
        }
        // With no planner run, the empty selection carries the authority reason as its conflict
        // reason, and that reason is what the output reports.
        val liveSelection = plannerTrace?.selection ?: PredictIkSupportSelection(
            selectedSupport = null,
            conflictResolutionReason = authoritySnapshot.reason
        )
        // Landing suppression overrides both the live and the swing-locked selection, forcing no
        // support and the fixed reason landing_contact_suppressed.
        val selection = if (landingPathSuppressed) {
            PredictIkSupportSelection(
                selectedSupport = null,
                conflictResolutionReason = "landing_contact_suppressed"
            )
        } else {
            // Outside suppression, a support locked at swing launch can replace the live choice.
            resolvePredictIkSwingLockedSupportSelection(
                planner = planner,
                runtime = effectorRuntime,
                authorityPhase = authoritySnapshot.phase,
                wasInSwing = wasInSwingBeforeEvaluation,
                selection = liveSelection
            )
        }
        val selectedSupport = selection.selectedSupport
        // resolvePredictIkSwingLockedTargetGround 返回 null 表示"非锁定模式，继续用 live 选择"
        val targetGround = if (landingPathSuppressed) {
            null
        } else {
            // Resolution order: first the swing-locked target, then the planner's own target when
            // it chose the same support, then a geometric target built from the planner anchor and
            // the profile direction.
            resolvePredictIkSwingLockedTargetGround(
                runtime = effectorRuntime,
                authorityPhase = authoritySnapshot.phase,
                wasInSwing = wasInSwingBeforeEvaluation,
                selectedSupport = selectedSupport
            ) ?: when {
                selectedSupport == null -> null
                // The planner's target is reused only when its trace picked the very support that
                // survived the swing lock; a locked support that differs from the trace gets a
                // freshly computed target.
                plannerTrace != null && plannerTrace.support == selectedSupport -> plannerTrace.targetGround
                    ?: resolveTargetGround(planner, plannerProfile, supportGroundAnchor, selectedSupport, preferredDistance)
                else -> resolveTargetGround(planner, plannerProfile, supportGroundAnchor, selectedSupport, preferredDistance)
            }
        }
        // When suppressed, the launch snapshot is wiped field by field, so no committed launch
        // point, support, target or distance carries into later ticks.
        if (landingPathSuppressed) {
            effectorRuntime.pathLaunchWorld = null
            effectorRuntime.swingLaunchTargetGroundWorld = null
            effectorRuntime.swingLaunchSupportId = null
            effectorRuntime.swingLaunchPreferredForwardDistance = null
        } else {
            // Otherwise the snapshot is synced from the final support, target and distance,
            // depending on phase and the swing state sampled earlier.
            syncPredictIkSwingLaunchSnapshot(
                runtime = effectorRuntime,
                authorityPhase = authoritySnapshot.phase,
                wasInSwing = wasInSwingBeforeEvaluation,
                support = selectedSupport,
                targetGround = targetGround,
                preferredDistance = preferredDistance
            )
        }
        // A committed step lock keeps the reservation taken at launch even if this tick selected
        // something else; the lock is never active while landing suppression holds.
        val committedStepLockActive = !landingPathSuppressed &&
            shouldPreservePredictIkCommittedStepAssignment(effectorRuntime, authoritySnapshot.phase, wasInSwingBeforeEvaluation)
        // Each tick ends in exactly one of three outcomes: keep the committed reservation, assign
        // the new support and target, or clear the reservation when either of them is missing.
        if (committedStepLockActive) {
            preservePredictIkCommittedPlannerReservation(planner, effectorRuntime, preferredDistance)
        } else if (selectedSupport != null && targetGround != null) {
            assignPlannerSupport(
                planner = planner,
                runtime = effectorRuntime,
                selectedSupport = selectedSupport,
                targetGround = targetGround,
                preferredDistance = preferredDistance
            )
        } else {
            clearPlannerReservation(planner, effectorRuntime)
        }
        // Both states are staged only after the reservation step, so the stored planner and
        // runtime reflect this tick's assignment when other effectors read them through
        // otherRuntimes.
        writePlanner(updateContext, plannerKey, planner)
        writeRuntime(updateContext, plannerKey, effectorRuntime)
        // Everything from here only builds diagnostics; it reads the runtime after assignment, so
        // committedSupport and assignedSupport show the final values.
        val living = currentLivingEntity(context)
        val nextTick = updateContext.physicsTick
        val effectorSerial = effectorId.value
        val nextStepDiagText = PredictIkReleaseDiagnostics.formatFloat(nextStepTimeSec)
        val phaseText = authoritySnapshot.phase.name.lowercase(Locale.ROOT)
        val rawSupportGateReason = authoritySnapshot.reason
        val rawSwingSourceText = authoritySnapshot.rawSwingDecision.source
        // Null values are printed as the text null, so every key appears on the diagnostic line.
        val resolvedSwingSideText = authoritySnapshot.rawSwingDecision.resolvedSwingSide ?: "null"
        val leftFootPlantedText = PredictIkReleaseDiagnostics.formatFloat(authoritySnapshot.rawSwingDecision.leftFootPlanted)
        val rightFootPlantedText = PredictIkReleaseDiagnostics.formatFloat(authoritySnapshot.rawSwingDecision.rightFootPlanted)
        val leftNextStepTimeText = PredictIkReleaseDiagnostics.formatFloat(authoritySnapshot.rawSwingDecision.leftNextStepTimeSec)
        val rightNextStepTimeText = PredictIkReleaseDiagnostics.formatFloat(authoritySnapshot.rawSwingDecision.rightNextStepTimeSec)
        val contactForceGrounded = authoritySnapshot.landingContact.forceGrounded
        val contactFresh = authoritySnapshot.landingContact.freshContact
        val contactHoldText = PredictIkReleaseDiagnostics.formatFloat(authoritySnapshot.landingContact.holdRemainingSec)
        val contactGapText = PredictIkReleaseDiagnostics.formatFloat(authoritySnapshot.landingContact.verticalGap?.toFloat())
        val contactPlanarGapText = PredictIkReleaseDiagnostics.formatFloat(authoritySnapshot.landingContact.planarGap?.toFloat())
        val contactGroundText = PredictIkReleaseDiagnostics.formatVec3(authoritySnapshot.landingContact.referenceGround)
        val preferredDistanceText = PredictIkReleaseDiagnostics.formatFloat(preferredDistance)
        val supportIdText = selectedSupport?.supportId ?: "null"
        val committedSupportText = effectorRuntime.swingLaunchSupportId ?: "null"
        val assignedSupportText = effectorRuntime.assignedSupportId ?: "null"
        // One flat key=value record per tick, under the stage support_select.
        PredictIkReleaseDiagnostics.record(
            entity = living,
            stage = "support_select",
            detail = buildString {
                append("physics=").append(nextTick)
                append(" plannerKey=").append(plannerKey)
                append(" effector=").append(effectorSerial)
                append(" nextStep=").append(nextStepDiagText)
                append(" authorityPhase=").append(phaseText)
                append(" phaseRawInSwing=").append(authoritySnapshot.phaseRawInSwing)
                append(" supportGate=").append(rawSupportGateReason)
                append(" rawSwingSource=").append(rawSwingSourceText)
                append(" resolvedSwingSide=").append(resolvedSwingSideText)
                append(" leftFootPlanted=").append(leftFootPlantedText)
                append(" rightFootPlanted=").append(rightFootPlantedText)
                append(" leftNextStep=").append(leftNextStepTimeText)
                append(" rightNextStep=").append(rightNextStepTimeText)
                append(" contactForceGrounded=").append(contactForceGrounded)
                append(" contactFresh=").append(contactFresh)
                append(" contactHold=").append(contactHoldText)
                append(" contactGap=").append(contactGapText)
                append(" contactPlanarGap=").append(contactPlanarGapText)
                append(" contactGround=").append(contactGroundText)
                append(" landingPathSuppressed=").append(landingPathSuppressed)
                append(" preferredDistance=").append(preferredDistanceText)
                append(" support=").append(supportIdText)
                append(" committedStepLock=").append(committedStepLockActive)
                append(" committedSupport=").append(committedSupportText)
                append(" assignedSupport=").append(assignedSupportText)
                append(" assignmentGeneration=").append(effectorRuntime.assignmentGeneration)
                append(" blocked=").append(selection.blockedSupportIds.size)
                append(" forwardCandidates=").append(selection.forwardCandidates.size)
                append(" unblockedCandidates=").append(selection.unblockedForwardCandidates.size)
                append(" conflict=").append(selection.conflictResolutionReason ?: "null")
                append(" supportAnchor=").append(PredictIkReleaseDiagnostics.formatVec3(supportGroundAnchor))
                // launchStart re-reads start_ground and falls back to the current foot, not to the
                // support anchor used for planning.
                append(" launchStart=").append(PredictIkReleaseDiagnostics.formatVec3(resolveVec3(context, "start_ground") ?: currentFootWorld))
                append(" currentFoot=").append(PredictIkReleaseDiagnostics.formatVec3(currentFootWorld))
                append(" forwardDir=").append(PredictIkReleaseDiagnostics.formatVec3(forwardDirWorld))
                append(" target=").append(PredictIkReleaseDiagnostics.formatVec3(targetGround))
            }
        )
        // Output keys keep insertion order; supports are flattened with toSupportMap, and the
        // assignment fields come from the runtime after this tick's assign, keep or clear.
        return NodeOutput.fromAny(
            linkedMapOf(
                "planner_key" to plannerKey,
                "effector_id" to effectorId.value,
                "selected_support" to selectedSupport?.toSupportMap(),
                "target_ground" to targetGround,
                "blocked_support_ids" to selection.blockedSupportIds.toList(),
                "forward_candidates" to selection.forwardCandidates.map { it.toSupportMap() },
                "unblocked_forward_candidates" to selection.unblockedForwardCandidates.map { it.toSupportMap() },
                "conflict_resolution_reason" to selection.conflictResolutionReason,
                "planner_profile_version" to planner.profileVersion,
                "assignment_generation" to effectorRuntime.assignmentGeneration,
                "assigned_support_id" to effectorRuntime.assignedSupportId,
                "preferred_forward_distance" to preferredDistance,
                "support_gate_reason" to authoritySnapshot.reason,
                "raw_swing_source" to authoritySnapshot.rawSwingDecision.source,
                "authority" to authoritySnapshot.toSelectionMap()
            )
        )
    }

    /**
     * Builds the phase decision from shared planted curves and per-side next-step times, together
     * with this effector's takeover and forced-lock flags and its stored landing hold.
     */
    private fun resolveAuthoritySnapshot(
        context: GraphContext,
        effectorId: PredictIkEffectorId,
        runtime: PredictIkEffectorRuntime,
        fallbackNextStepTimeSec: Float,
        currentFootWorld: Vec3,
        landingGround: Vec3?,
        deltaTimeSec: Float
    ): PredictIkAuthoritySnapshot {
        return resolvePredictIkAuthoritySnapshot(
            effectorId = effectorId,
            plantedLeft = context.curves["spark_foot_planted_left"] as Float?,
            plantedRight = context.curves["spark_foot_planted_right"] as Float?,
            nextStepLeftTimeSec = resolvePredictIkCurveNextStepTime(context, PredictIkEffectorId("left"))?.toFloat() ?: 0f,
            nextStepRightTimeSec = resolvePredictIkCurveNextStepTime(context, PredictIkEffectorId("right"))?.toFloat() ?: 0f,
            fallbackNextStepTimeSec = fallbackNextStepTimeSec,
            currentFootWorld = currentFootWorld,
            landingGround = landingGround,
            landingContactHoldSec = runtime.landingContactHoldSec,
            deltaTimeSec = deltaTimeSec,
            rootMotionTakeoverActive = resolveRootMotionTakeoverActive(context, effectorId),
            forceFootLockActive = resolveForcedFootLockActive(context, effectorId)
        )
    }

    /**
     * Precedence: the planner_key input, then the parameter, then the profile entry, and
     * predict_ik.default when all of them are absent.
     */
    private fun resolvePlannerKey(context: GraphContext, plannerProfile: Map<String, Any?>): String {
        return UpdateNodeSupport.coerceString(
            UpdateNodeSupport.readAny(getInputOrNull("planner_key"))
                ?: getParameter("planner_key", context)
                ?: plannerProfile["planner_key"],
            "predict_ik.default"
        )
    }

    /**
     * Falls back to the node's own id, also when the input or parameter is blank; for example,
     * effector_id set to whitespace yields id.
     */
    private fun resolveEffectorId(context: GraphContext): String {
        return UpdateNodeSupport.coerceString(
            UpdateNodeSupport.readAny(getInputOrNull("effector_id"))
                ?: getParameter("effector_id", context),
            id
        ).ifBlank { id }
    }

    /**
     * A connected port wins over a parameter of the same name; a value that cannot be read as a
     * vector yields null.
     */
    private fun resolveVec3(context: GraphContext, portName: String): Vec3? {
        return UpdateNodeSupport.coerceVec3OrNull(
            UpdateNodeSupport.readAny(getInputOrNull(portName))
                ?: getParameter(portName, context)
        )
    }

    /**
     * Anchor order is support_ground_anchor, then start_ground (port before parameter in each
     * case), then the profile entry; null makes onUpdateEvaluate return an empty map.
     */
    private fun resolveSupportGroundAnchor(context: GraphContext, plannerProfile: Map<String, Any?>): Vec3? {
        return resolveVec3(context, "support_ground_anchor")
            ?: resolveVec3(context, "start_ground")
            ?: UpdateNodeSupport.coerceVec3OrNull(plannerProfile["support_ground_anchor"])
    }

    /**
     * NaN marks a missing or unusable value. A finite value such as 0.6 is returned directly;
     * absent, NaN or infinite input falls through to the animated step distance, which may itself
     * be null.
     */
    private fun resolvePreferredDistance(context: GraphContext, effectorId: PredictIkEffectorId, nextStepTimeSec: Float): Double? {
        val portDist = UpdateNodeSupport.coerceDouble(
            UpdateNodeSupport.readAny(getInputOrNull("preferred_distance"))
                ?: getParameter("preferred_distance", context),
            Double.NaN
        )
        if (portDist.isFinite()) return portDist
        return resolvePredictIkAnimatedStepDistance(
            context = context,
            effectorId = effectorId,
            fallbackNextStepTimeSec = nextStepTimeSec
        )
    }

    // 用包名限定调用顶层函数，避免解析回本成员造成递归
    private fun resolvePredictIkSwingLockedSupportSelection(
        planner: PredictIkPlannerRuntime,
        runtime: PredictIkEffectorRuntime,
        authorityPhase: PredictIkAuthorityPhase,
        wasInSwing: Boolean,
        selection: PredictIkSupportSelection
    ): PredictIkSupportSelection {
        return cn.velvatec.animation_graph.nodes.resolvePredictIkSwingLockedSupportSelection(
            planner,
            runtime,
            authorityPhase,
            wasInSwing,
            selection
        )
    }

    /**
     * Forwards to the package-level function of the same name; it is given the support that
     * survived the selection lock, not the raw planner choice.
     */
    private fun resolvePredictIkSwingLockedTargetGround(
        runtime: PredictIkEffectorRuntime,
        authorityPhase: PredictIkAuthorityPhase,
        wasInSwing: Boolean,
        selectedSupport: PredictIkSupportSegment?
    ): Vec3? {
        return cn.velvatec.animation_graph.nodes.resolvePredictIkSwingLockedTargetGround(
            runtime,
            authorityPhase,
            wasInSwing,
            selectedSupport
        )
    }

    /**
     * Forwards unchanged; it returns nothing, so its effect is carried only by the runtime it is
     * given, which onUpdateEvaluate stages afterwards.
     */
    private fun syncPredictIkSwingLaunchSnapshot(
        runtime: PredictIkEffectorRuntime,
        authorityPhase: PredictIkAuthorityPhase,
        wasInSwing: Boolean,
        support: PredictIkSupportSegment?,
        targetGround: Vec3?,
        preferredDistance: Double?
    ) {
        cn.velvatec.animation_graph.nodes.syncPredictIkSwingLaunchSnapshot(
            runtime,
            authorityPhase,
            wasInSwing,
            support,
            targetGround,
            preferredDistance
        )
    }

    /**
     * Negative or unreadable values become 0; for example, -0.2 and a missing value both give 0.
     */
    private fun resolveNextStepTime(context: GraphContext): Float {
        return UpdateNodeSupport.coerceFloat(
            UpdateNodeSupport.readAny(getInputOrNull("next_step_time"))
                ?: getParameter("next_step_time", context),
            0f
        ).coerceAtLeast(0f)
    }

    /**
     * The key is built from the lowercased effector id; for example, effector Left reads
     * spark.predict_ik.left.root_motion_takeover_active. Absent or unreadable values mean false.
     */
    private fun resolveRootMotionTakeoverActive(context: GraphContext, effectorId: PredictIkEffectorId): Boolean {
        val side = effectorId.value.lowercase(Locale.ROOT)
        return UpdateNodeSupport.coerceBoolean(
            context.getGraphParameter("spark.predict_ik.$side.root_motion_takeover_active"),
            false
        )
    }

    /**
     * Uses an underscore key, for example spark_force_foot_lock_left, unlike the dotted takeover
     * key; the default is false.
     */
    private fun resolveForcedFootLockActive(context: GraphContext, effectorId: PredictIkEffectorId): Boolean {
        val side = effectorId.value.lowercase(Locale.ROOT)
        return UpdateNodeSupport.coerceBoolean(
            context.getGraphParameter("spark_force_foot_lock_$side"),
            false
        )
    }

    /**
     * A new planner is created when nothing is stored under the key; it persists only once
     * writePlanner stages it.
     */
    private fun readPlanner(updateContext: UpdateContext, plannerKey: String): PredictIkPlannerRuntime {
        return updateContext.memoryStore.read<PredictIkPlannerRuntime>(plannerMemoryKey(plannerKey))
            ?: PredictIkPlannerRuntime()
    }

    private fun writePlanner(updateContext: UpdateContext, plannerKey: String, planner: PredictIkPlannerRuntime) {
        updateContext.memoryStore.stage(plannerMemoryKey(plannerKey), planner)
    }

    /**
     * The side, lane_mask and priority parameters take effect only when the runtime is first
     * created; a stored runtime keeps the spec it was built with.
     */
    private fun readRuntime(
        context: GraphContext,
        updateContext: UpdateContext,
        plannerKey: String,
        planner: PredictIkPlannerRuntime,
        effectorId: PredictIkEffectorId
    ): PredictIkEffectorRuntime {
        return updateContext.memoryStore.read<PredictIkEffectorRuntime>(runtimeMemoryKey(plannerKey, effectorId))
            ?: PredictIkEffectorRuntime(resolveEffectorSpec(context, planner, effectorId))
    }

    /**
     * Starts from the planner's registered spec for this effector, or a default one, then lets
     * node parameters override it; an unrecognised side keeps the base side.
     */
    private fun resolveEffectorSpec(context: GraphContext, planner: PredictIkPlannerRuntime, effectorId: PredictIkEffectorId): PredictIkEffectorSpec {
        val base = planner.effectorSpec(effectorId) ?: PredictIkEffectorSpec(effectorId = effectorId)
        return base.copy(
            side = resolveSide(getParameter("side", context)) ?: base.side,
            laneMask = UpdateNodeSupport.coerceInt(getParameter("lane_mask", context), base.laneMask),
            priority = UpdateNodeSupport.coerceInt(getParameter("priority", context), base.priority)
        )
    }

    /**
     * The key is taken from runtime.effectorId, not from the id resolved in onUpdateEvaluate.
     */
    private fun writeRuntime(updateContext: UpdateContext, plannerKey: String, runtime: PredictIkEffectorRuntime) {
        updateContext.memoryStore.stage(runtimeMemoryKey(plannerKey, runtime.effectorId), runtime)
    }

    private fun otherRuntimes(
        planner: PredictIkPlannerRuntime,
        updateContext: UpdateContext,
        plannerKey: String,
        currentEffectorId: PredictIkEffectorId
    ): List<PredictIkEffectorRuntime> {
        // Only effectors holding a reservation in this planner are visible as peers; a peer with
        // no stored runtime is represented by a fresh default runtime that is not staged.
        return planner.reservations.keys
            .filter { it != currentEffectorId }
            .map { effectorId ->
                updateContext.memoryStore.read<PredictIkEffectorRuntime>(runtimeMemoryKey(plannerKey, effectorId))
                    ?: PredictIkEffectorRuntime(
                        planner.effectorSpec(effectorId) ?: PredictIkEffectorSpec(effectorId = effectorId)
                    )
            }
    }

    /**
     * Geometric fallback target: walk targetS along the forward direction from the anchor in x and
     * z, and take the height from the support. Example: anchor (0, 64, 0), forward (1, 0, 0),
     * targetS 0.8 and supportY 64.5 give (0.8, 64.5, 0).
     */
    private fun resolveTargetGround(
        planner: PredictIkPlannerRuntime,
        plannerProfile: Map<String, Any?>,
        startGround: Vec3,
        support: PredictIkSupportSegment,
        preferredDistance: Double?
    ): Vec3 {
        val anchorGround = planner.anchorGround ?: UpdateNodeSupport.coerceVec3(plannerProfile["anchor_ground"])
        // This uses the profile's forward direction, not the per-frame forward_dir_world resolved
        // in onUpdateEvaluate; its y component does not enter the returned position.
        val forwardDirWorld = UpdateNodeSupport.coerceVec3(plannerProfile["forward_dir_world"])
        // The planner's stored anchor is preferred over the profile anchor, both for computing
        // targetS and as the base point of the returned position.
        val targetS = resolvePredictIkSupportTargetS(
            anchorGround,
            startGround,
            forwardDirWorld,
            support,
            preferredDistance
        )
        return Vec3(
            anchorGround.x + forwardDirWorld.x * targetS,
            support.supportY,
            anchorGround.z + forwardDirWorld.z * targetS
        )
    }

    /**
     * Matching ignores case, so left, Left and LEFT all map to LEFT; any other value yields null.
     */
    private fun resolveSide(value: Any?): PredictIkLegSide? {
        return when (UpdateNodeSupport.coerceString(value).uppercase(Locale.ROOT)) {
            "LEFT" -> PredictIkLegSide.LEFT
            "RIGHT" -> PredictIkLegSide.RIGHT
            else -> null
        }
    }

    /**
     * Example: planner key predict_ik.default gives predict_ik.planner.predict_ik.default, and
     * every node using that key shares one planner.
     */
    private fun plannerMemoryKey(plannerKey: String): String = "predict_ik.planner.$plannerKey"

    /**
     * Example: predict_ik.runtime.predict_ik.default.left, which gives one runtime per planner key
     * and effector pair.
     */
    private fun runtimeMemoryKey(plannerKey: String, effectorId: PredictIkEffectorId): String {
        return "predict_ik.runtime.$plannerKey.${effectorId.value}"
    }

    /**
     * Flattens a segment into a string-keyed map for node outputs, keeping the field order.
     */
    private fun PredictIkSupportSegment.toSupportMap(): Map<String, Any?> {
        return linkedMapOf(
            "support_id" to supportId,
            "start_s" to startS,
            "end_s" to endS,
            "support_y" to supportY,
            "center_ground" to centerGround,
            "normal_world" to normalWorld,
            "clearance" to clearance,
            "lane_mask" to laneMask
        )
    }

    companion object {
        /**
         * The threshold above which unlockNextStepTime counts as an active swing, so tiny residual
         * values read as not in swing.
         */
        private const val SWING_EPSILON = 0.001f

        /**
         * All inputs are typed ANY and coerced when read; every one except planner_profile can
         * also be given as a node parameter of the same name.
         */
        val INPUT_PORTS = listOf(
            PortDefinition("planner_profile", GraphDataType.ANY, false),
            PortDefinition("planner_key", GraphDataType.ANY, false),
            PortDefinition("effector_id", GraphDataType.ANY, false),
            PortDefinition("support_ground_anchor", GraphDataType.ANY, false),
            PortDefinition("start_ground", GraphDataType.ANY, false),
            PortDefinition("current_foot_world", GraphDataType.ANY, false),
            PortDefinition("forward_dir_world", GraphDataType.ANY, false),
            PortDefinition("preferred_distance", GraphDataType.ANY, false)
        )
        val OUTPUT_PORTS = listOf(
            PortDefinition("selection", GraphDataType.ANY, false)
        )
    }
}
