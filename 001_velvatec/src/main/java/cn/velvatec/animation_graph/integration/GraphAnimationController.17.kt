package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.mesh_compensation.MeshCompensationCommand
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.root_motion.source.PredictIkPathTakeoverSource
import net.minecraft.world.entity.LivingEntity

class GraphAnimationController(
	private val animController: AnimationPlaybackController,
) {
	@Volatile
	private var meshCompRecoveryPausedForInput = false

	@Volatile
	private var meshCompRecoveryPausedForFootSupport = false

	@Volatile
	private var meshCompRecoveryResumeGranted = false

	@Volatile
	private var meshCompRecoveryFreezeAfterHoldResume = false

	@Volatile
	private var meshCompRecoveryResumeTrigger: String? = null

	@Volatile
	private var meshCompRecoveryHoldOffsetY: Double? = null

	@Volatile
	private var meshCompRecoveryHoldGravityFallbackActive = false

	@Volatile
	private var meshCompRecoveryHoldResumePathVersion = 0L

	@Volatile
	private var genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE

	@Volatile
	private var genericStairMeshRecoveryPoseActive = false

	@Volatile
	private var meshCompRecoveryActivationPrelock = false

	@Volatile
	private var genericStairHoldBoundaryConsumed = false

	@Volatile
	private var stairResidualPlanarLockActive = false

	@Volatile
	private var genericStairTakeoverWasActiveLastTick = false

	@Volatile
	private var genericStairContinuousAscentProbeGraceTicks = 0

	@Volatile
	private var stairResidualPlanarLockTicksRemaining = 0

	@Volatile
	private var meshRecoveryForwardPushAppliedPathVersion = 0L

	@Volatile
	private var meshRecoveryForwardPushHorizontalBypassTicksRemaining = 0

	private enum class GenericStairTakeoverReleaseTarget {
		NONE,
		STAND,
		HOLD,
	}

	// Drives mesh compensation while a generic stair takeover runs and through the recovery after it ends.
	private fun syncGenericStairMeshCompensation(
		activeSource: PredictIkPathTakeoverSource?,
		publishedState: PredictIkTakeoverPublishedState?,
	) {
		val entity = animatable.animatable as? LivingEntity
		val progress = publishedState?.progress?.coerceIn(0.0, 1.0)
		val inputSnapshot = buildStairHoldInputSnapshot(entity)
		if (activeSource != null && activeSource.effectorId.equals("stair", ignoreCase = true)) {
			if (shouldCancelGenericStairTakeoverForJumpPresentation(entity, inputSnapshot)) {
				cancelGenericStairTakeoverForJumpPresentation(activeSource, entity, inputSnapshot)
				return
			}
		}
		val forwardHeld = inputSnapshot.forwardAxis > 0.2f
		val moveOverrideIntent = shouldCancelGenericStairInputHoldForMoveOverride(
			inputSnapshot.forwardAxis,
			inputSnapshot.leftAxis,
			0.2f,
		)
		val genericStairActive = activeSource != null &&
			activeSource.effectorId.equals("stair", ignoreCase = true) &&
			publishedState != null &&
			progress != null &&
			progress < 0.999
		if (activeSource != null && activeSource.effectorId.equals("stair", ignoreCase = true)) {
			activeSource.updateGenericStairForwardInput(forwardHeld)
		}
		// True for exactly one tick, the first tick after an active takeover ends. The flag itself
		// is set at the end of each branch.
		val justExitedGenericStairTakeover = genericStairTakeoverWasActiveLastTick && !genericStairActive
		val meshRecoveryPhysicalVisible = isMeshRecoveryVisible()
		val descentRecoveryActive = isGenericStairDescentRecoveryActive()
		val publishedFootSupportWait = readBooleanValue(
			getGraphParameter("spark.mesh_recovery.wait_foot_support"),
		)
		// A foot-support wait is only meaningful during descent recovery. Outside it, both the
		// local flag and the shared parameter are cleared. The restore pause is cleared only when
		// no input pause still needs it.
		if (!descentRecoveryActive && (meshCompRecoveryPausedForFootSupport || publishedFootSupportWait)) {
			meshCompRecoveryPausedForFootSupport = false
			writeSharedGraphParameter("spark.mesh_recovery.wait_foot_support", false)
			if (!meshCompRecoveryPausedForInput) {
				writeSharedGraphParameter("spark.mesh_recovery.restore_pause", false)
			}
		}
		// Read before any hold state is rewritten this tick. Later decisions need to know whether
		// a hold was latched when the tick began.
		val holdLatchedBeforeRecoveryDecision = isGenericStairHoldLatched()
		val completedAscentHandoffActive = currentGenericStairCompletedAscentHandoff() != null
		val meshRecoveryVisible = shouldTreatGenericStairMeshRecoveryVisible(
			physicalVisible = meshRecoveryPhysicalVisible,
			holdLatched = holdLatchedBeforeRecoveryDecision,
			completedAscentHandoffActive = completedAscentHandoffActive,
		)
		val offsetRecoveryProgress = resolveGenericStairMeshRecoveryOffsetProgress()
		// Visibility is recorded once here with the offset-mapped progress. It is recorded again
		// after the timeline update with the timeline progress.
		rememberGenericStairRecoveryVisibility(
			visible = meshRecoveryPhysicalVisible || completedAscentHandoffActive,
			mappedProgress = offsetRecoveryProgress,
		)
		val continuousStairAscentCandidate = !genericStairActive &&
			justExitedGenericStairTakeover &&
			forwardHeld &&
			!moveOverrideIntent &&
			hasContinuousGenericStairAscentCandidate(publishedState?.pathVersion)
		val continuousStairRecoveryCarry = shouldCarryGenericStairMeshRecoveryAcrossContinuousAscent(
			justExitedGenericStairTakeover = justExitedGenericStairTakeover,
			forwardHeld = forwardHeld,
			moveOverrideIntent = moveOverrideIntent,
			meshRecoveryVisible = meshRecoveryVisible,
			continuousAscentCandidateVisible = continuousStairAscentCandidate,
			descentRecoveryActive = descentRecoveryActive,
			recoveryProgress = offsetRecoveryProgress,
			forwardPressedEnergy = 1.0f,
		)
		if (
			shouldStartGenericStairContinuousAscentProbeGrace(
				justExitedGenericStairTakeover = justExitedGenericStairTakeover,
				forwardHeld = forwardHeld,
				moveOverrideIntent = moveOverrideIntent,
				meshRecoveryVisible = meshRecoveryVisible,
				continuousAscentCandidateVisible = continuousStairAscentCandidate,
				descentRecoveryActive = descentRecoveryActive,
				recoveryProgress = offsetRecoveryProgress,
				forwardPressedEnergy = 1.0f,
			)
		) {
			// Grace lasts four ticks. While it holds, recovery is suppressed so a follow-up ascent
			// can be probed before the mesh starts to restore.
			genericStairContinuousAscentProbeGraceTicks = 4
		}
		val continuousStairProbeGrace = !continuousStairRecoveryCarry &&
			genericStairContinuousAscentProbeGraceTicks > 0 &&
			!genericStairActive &&
			forwardHeld &&
			!moveOverrideIntent &&
			meshRecoveryVisible &&
			!descentRecoveryActive
		// Any tick that fails the grace conditions drops the remaining ticks at once, so grace
		// never resumes after a break.
		if (!continuousStairProbeGrace && genericStairContinuousAscentProbeGraceTicks > 0) {
			genericStairContinuousAscentProbeGraceTicks = 0
		}
		// Carry and probe grace both count as chaining stairs. Every hold, pause, forward push and
		// rear-leg tilt decision below is gated on this flag.
		val suppressGenericStairRecoveryForChain = continuousStairRecoveryCarry || continuousStairProbeGrace
		writeSharedGraphParameter("spark.mesh_recovery.continuous_stair_carry", suppressGenericStairRecoveryForChain)
		writeSharedGraphParameter("spark.mesh_recovery.continuous_stair_probe_grace", continuousStairProbeGrace)
		logStairChainRecoveryGate(
			entity = entity,
			continuousStairRecoveryCarry = continuousStairRecoveryCarry,
			continuousStairProbeGrace = continuousStairProbeGrace,
			probeGraceTicks = genericStairContinuousAscentProbeGraceTicks,
			continuousStairAscentCandidate = continuousStairAscentCandidate,
			justExitedGenericStairTakeover = justExitedGenericStairTakeover,
			forwardHeld = forwardHeld,
			moveOverrideIntent = moveOverrideIntent,
			meshRecoveryVisible = meshRecoveryVisible,
			offsetRecoveryProgress = offsetRecoveryProgress,
			publishedState = publishedState,
		)
		// Includes the shared restore_pause parameter, so a pause published by another writer also
		// counts as previously paused.
		val previousRecoveryPause = meshCompRecoveryPausedForInput ||
			meshCompRecoveryPausedForFootSupport ||
			readBooleanValue(getGraphParameter("spark.mesh_recovery.restore_pause"))
		val footSupportSnapshot = animController.ikEnvironmentSnapshot
		val leftFootGrounded = footSupportSnapshot?.resolveFoot("default", true)?.isGrounded ?: false
		val rightFootGrounded = footSupportSnapshot?.resolveFoot("default", false)?.isGrounded ?: false
		val holdRecoveryForFootSupport = !suppressGenericStairRecoveryForChain &&
			!genericStairActive &&
			shouldHoldGenericStairMeshRecoveryForFootSupport(
				recoveryActive = meshRecoveryVisible,
				leftFootGrounded = leftFootGrounded,
				rightFootGrounded = rightFootGrounded,
				descentRecoveryActive = descentRecoveryActive,
			)
		val pauseRecoveryForFreshPress = !suppressGenericStairRecoveryForChain &&
			resolveMeshRecoveryPauseForFreshForwardPress(
				active = genericStairActive,
				meshRecoveryVisible = meshRecoveryVisible,
				forwardHeld = forwardHeld,
				moveOverrideIntent = moveOverrideIntent,
				recoveryProgress = offsetRecoveryProgress,
			)
		val resumeForwardHeldGameTicks = currentMeshRecoveryForwardHoldGameTicks(forwardHeld)
		val holdRecoveryForInput = !suppressGenericStairRecoveryForChain &&
			shouldHoldGenericStairMeshCompRecovery(
				pauseForFreshForwardPress = pauseRecoveryForFreshPress,
				previouslyPausedForInput = previousRecoveryPause,
				meshRecoveryVisible = meshRecoveryVisible,
				resumeGranted = meshCompRecoveryResumeGranted,
				standTakeoverTarget = genericStairTakeoverReleaseTarget == GenericStairTakeoverReleaseTarget.HOLD,
			)
		val recoveryPhaseActive = !genericStairActive &&
			meshRecoveryVisible &&
			!suppressGenericStairRecoveryForChain &&
			!holdRecoveryForInput &&
			!holdRecoveryForFootSupport
		val recoveryPathVersion = resolveGenericStairMeshRecoveryPathVersion(publishedState)
		// The timeline returns null when it has nothing to report. In that case the offset-mapped
		// progress is used instead.
		val recoveryProgress = updateGenericStairMeshRecoveryTimeline(
			active = recoveryPhaseActive,
			pathVersion = recoveryPathVersion,
			holdVisible = !genericStairActive && (meshRecoveryVisible || holdRecoveryForInput),
		) ?: offsetRecoveryProgress
		rememberGenericStairRecoveryVisibility(
			visible = meshRecoveryPhysicalVisible || recoveryPhaseActive || completedAscentHandoffActive,
			mappedProgress = recoveryProgress,
		)
		if (!genericStairActive) {
			// Always false here, so the recovery pose flag set below is always cleared on this
			// path.
			val playRecoveryPose = false
			val queueRecoveryForwardPush = !suppressGenericStairRecoveryForChain && shouldQueueGenericStairMeshRecoveryForwardPush(
				previouslyPaused = previousRecoveryPause,
				wasHolding = holdLatchedBeforeRecoveryDecision,
				holdActive = holdRecoveryForInput,
				resumeGranted = meshCompRecoveryResumeGranted,
				meshRecoveryVisible = meshRecoveryVisible,
				recoveryProgress = recoveryProgress,
				justExitedGenericStairTakeover = justExitedGenericStairTakeover,
				releaseFacingAligned = !holdRecoveryForFootSupport,
				forwardHeld = forwardHeld && !moveOverrideIntent,
			)
			val playRearLegRecoveryTilt = !suppressGenericStairRecoveryForChain && shouldUseGenericStairRearRecoveryIk(
				active = genericStairActive,
				meshRecoveryVisible = meshRecoveryVisible,
				holdActive = holdRecoveryForInput,
				resumeGranted = meshCompRecoveryResumeGranted,
			)
			logMeshRecoveryForwardPushDecision(
				entity = entity,
				queueForwardPush = queueRecoveryForwardPush,
				playRecoveryPose = playRecoveryPose,
				previousRecoveryPause = previousRecoveryPause,
				holdRecoveryForInput = holdRecoveryForInput,
				recoveryFreezeAfterHoldResume = meshCompRecoveryFreezeAfterHoldResume,
				recoveryResumeGranted = meshCompRecoveryResumeGranted,
				meshRecoveryVisible = meshRecoveryVisible,
				forwardAxis = inputSnapshot.forwardAxis,
				leftAxis = inputSnapshot.leftAxis,
				forwardHeld = forwardHeld,
				moveOverrideIntent = moveOverrideIntent,
				resumeForwardHeldGameTicks = resumeForwardHeldGameTicks,
				resumeTrigger = meshCompRecoveryResumeTrigger,
				pauseForFreshForwardPress = pauseRecoveryForFreshPress,
				justExitedGenericStairTakeover = justExitedGenericStairTakeover,
				recoveryProgress = recoveryProgress,
				holdRecoveryForFootSupport = holdRecoveryForFootSupport,
				leftFootGrounded = leftFootGrounded,
				rightFootGrounded = rightFootGrounded,
			)
			maybeQueueGenericStairMeshRecoveryForwardPush(
				entity = entity,
				publishedState = publishedState,
				queueForwardPush = queueRecoveryForwardPush,
			)
			consumeGenericStairHoldBoundaryResidualMotion(
				entity = entity,
				source = activeSource,
				hold = holdRecoveryForInput || holdRecoveryForFootSupport,
			)
			genericStairMeshRecoveryPoseActive = playRecoveryPose
			if (playRearLegRecoveryTilt) {
				startStairRearLegRecoveryTilt()
			} else {
				clearStairRearLegRecoveryTilt()
			}
			// A queued forward push always releases the residual planar lock. Otherwise the lock
			// stays while either hold is active.
			stairResidualPlanarLockActive = if (queueRecoveryForwardPush) {
				false
			} else {
				shouldKeepStairResidualPlanarLock() || holdRecoveryForInput || holdRecoveryForFootSupport
			}
			val keepInputHoldLatched = !suppressGenericStairRecoveryForChain &&
				(
					holdRecoveryForInput ||
				shouldKeepGenericStairHoldLatched(
					previouslyPausedForHold = previousRecoveryPause,
					forwardHeld = forwardHeld,
					resumeGranted = meshCompRecoveryResumeGranted,
					recoveryProgress = recoveryProgress,
					meshRecoveryVisible = meshRecoveryVisible,
				)
			)
			meshCompRecoveryPausedForInput = keepInputHoldLatched
			meshCompRecoveryPausedForFootSupport = holdRecoveryForFootSupport
			// With no hold, the release target resets only once resume is granted or recovery is
			// no longer visible. Otherwise the previous target is kept.
			if (!keepInputHoldLatched && !holdRecoveryForFootSupport) {
				if (meshCompRecoveryResumeGranted || !meshRecoveryVisible) {
					genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE
				}
			} else {
				genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.HOLD
			}
			// Pose, freeze and prelock flags are reset only when recovery is neither physically
			// visible nor paused. This avoids dropping them mid-hold.
			if (!meshRecoveryPhysicalVisible && !meshCompRecoveryPausedForInput && !meshCompRecoveryPausedForFootSupport) {
				genericStairMeshRecoveryPoseActive = false
				meshCompRecoveryFreezeAfterHoldResume = false
				meshCompRecoveryActivationPrelock = false
			}
			genericStairTakeoverWasActiveLastTick = false
			writeSharedGraphParameter("spark.mesh_recovery.wait_repress", false)
			writeSharedGraphParameter("spark.mesh_recovery.wait_foot_support", meshCompRecoveryPausedForFootSupport)
			writeSharedGraphParameter(
				"spark.mesh_recovery.restore_pause",
				meshCompRecoveryPausedForInput || meshCompRecoveryPausedForFootSupport,
			)
			publishGroundStateMachinePause(
				meshCompRecoveryPausedForInput || meshCompRecoveryPausedForFootSupport,
				if (meshCompRecoveryPausedForFootSupport) {
					"generic_stair_recovery_wait_foot_support"
				} else {
					"generic_stair_recovery_wait_repress"
				},
			)
			val exitPlan = resolveGenericStairMeshCompExitPlan(
				holdRecoveryForInput = meshCompRecoveryPausedForInput,
				holdRecoveryForFootSupport = meshCompRecoveryPausedForFootSupport,
				currentOffsetY = animController.meshCompensationOffsetY,
				recoveryHoldOffsetY = meshCompRecoveryHoldOffsetY,
				gravityFallbackActive = meshCompRecoveryHoldGravityFallbackActive,
				continuousStairRecoveryCarry = continuousStairRecoveryCarry,
				continuousStairProbeGrace = continuousStairProbeGrace,
			)
			// Two hold ticks keep the mesh offset in place across the gap between chained stair
			// takeovers.
			if (suppressGenericStairRecoveryForChain) {
				applyMeshCompensationCommand(
					entity,
					MeshCompensationCommand.SetHoldTicks(
						ticks = 2,
						holdReason = exitPlan.reason,
						reason = "body_path_takeover_mesh",
					),
				)
			}
			// Grace is decremented only after the commands for this tick are built, so a grace of
			// 4 covers four ticks.
			if (continuousStairProbeGrace) {
				genericStairContinuousAscentProbeGraceTicks =
					(genericStairContinuousAscentProbeGraceTicks - 1).coerceAtLeast(0)
			}
			// The prelock is published before the commands below change the mesh state, so the
			// locomotion state reflects the upcoming restore.
			if (
				shouldPrepublishGenericStairMeshRecoveryRestoreLock(
					meshCompensationAlreadyActive = animController.meshCompensationActive,
					restoreActive = exitPlan.active,
					holdActive = meshCompRecoveryPausedForInput || meshCompRecoveryPausedForFootSupport,
					meshCompensationOffsetY = animController.meshCompensationOffsetY,
					meshRecoveryVisible = meshRecoveryVisible,
				)
			) {
				meshCompRecoveryActivationPrelock = true
				publishCanonicalLocomotionState()
			}
			// Outside an active takeover the authoritative lock is always released. The exit plan
			// decides only the target and the active state.
			applyMeshCompensationCommand(
				entity,
				MeshCompensationCommand.SetAuthoritativeLock(
					active = false,
					holdReason = exitPlan.reason,
					reason = "body_path_takeover_mesh",
				),
			)
			applyMeshCompensationCommand(
				entity,
				MeshCompensationCommand.SetTargetOffset(
					offsetY = exitPlan.targetOffsetY,
					reason = exitPlan.reason,
					holdReason = "body_path_takeover_mesh",
				),
				darkY = exitPlan.targetOffsetY,
				darkZ = exitPlan.targetOffsetY,
			)
			applyMeshCompensationCommand(
				entity,
				MeshCompensationCommand.SetActive(
					active = exitPlan.active,
					reason = exitPlan.reason,
					holdReason = "body_path_takeover_mesh",
				),
			)
			return
		}
		// Only reached with an active stair takeover, so activeSource is non-null here. A new path
		// version drops any horizontal bypass ticks left from a forward push applied to an earlier
		// path.
		if (activeSource!!.pathVersion != meshRecoveryForwardPushAppliedPathVersion) {
			meshRecoveryForwardPushHorizontalBypassTicksRemaining = 0
		}
		genericStairHoldBoundaryConsumed = false
		stairResidualPlanarLockActive = false
		stairResidualPlanarLockTicksRemaining = 0
		genericStairTakeoverWasActiveLastTick = true
		// The path version is recorded when a takeover starts from a latched hold, so later logic
		// can match the resume to this path.
		val activeFromHoldLatch = holdLatchedBeforeRecoveryDecision &&
			activeSource.effectorId.equals("stair", ignoreCase = true)
		if (activeFromHoldLatch) {
			meshCompRecoveryHoldResumePathVersion = activeSource.pathVersion
		}
		// An active takeover supersedes all recovery state. Holds, timeline, tilt and every shared
		// recovery parameter are reset, and the ground state machine is unpaused.
		genericStairTakeoverReleaseTarget = GenericStairTakeoverReleaseTarget.NONE
		genericStairContinuousAscentProbeGraceTicks = 0
		meshCompRecoveryPausedForInput = false
		meshCompRecoveryPausedForFootSupport = false
		clearMeshRecoveryHoldGravityFallback()
		meshCompRecoveryFreezeAfterHoldResume = false
		genericStairMeshRecoveryPoseActive = false
		clearGenericStairMeshRecoveryTimeline()
		clearStairRearLegRecoveryTilt()
		writeSharedGraphParameter("spark.mesh_recovery.wait_repress", false)
		writeSharedGraphParameter("spark.mesh_recovery.wait_foot_support", false)
		writeSharedGraphParameter("spark.mesh_recovery.restore_pause", false)
		writeSharedGraphParameter("spark.mesh_recovery.continuous_stair_carry", false)
		writeSharedGraphParameter("spark.mesh_recovery.continuous_stair_probe_grace", false)
		publishGroundStateMachinePause(false, "generic_stair_takeover_active")
		// Fewer than two track points give no segment to sample. Compensation is switched off and
		// the lock released instead.
		if (activeSource.trackPointCount() < 2) {
			applyMeshCompensationCommand(
				entity,
				MeshCompensationCommand.SetAuthoritativeLock(
					active = false,
					holdReason = "generic_stair_takeover_no_track",
					reason = "body_path_takeover_mesh",
				),
			)
			applyMeshCompensationCommand(
				entity,
				MeshCompensationCommand.SetActive(
					active = false,
					reason = "generic_stair_takeover_no_track",
					holdReason = "body_path_takeover_mesh",
				),
			)
			return
		}
		val trackPoints = activeSource.trackPointsCopy()
		val startY = activeSource.trackStartY()
		val sampledY = activeSource.currentTrackY()
		// Falls back to the current sampled Y when the track list is empty.
		val endY = trackPoints.lastOrNull()?.y ?: sampledY
		val capsuleY = entity?.position()?.y
		val descentPhase = resolveGenericStairDescentPhaseForMeshSync(activeSource, entity?.position())
		val descentContactDistance = resolveAuthoredStairDescentRemainingContactDistance(
			trackPoints = trackPoints,
			traveledPlanarDistance = activeSource.traveledPlanarDistance,
			currentPreviewDistance = activeSource.initialPlanarDistance,
		)
		// A resolved descent phase uses the two-phase descent target. Otherwise the general
		// takeover target is computed from the track and capsule heights.
		val meshTarget = descentPhase?.let { phase ->
			resolveGenericStairTwoPhaseDescentMeshCompTargetOffset(
				phase = phase,
				maxOffset = animController.meshCompensationMaxOffset,
			)
		} ?: resolveGenericStairTakeoverMeshCompTargetOffset(
			startY = startY,
			currentTrackY = sampledY,
			capsuleY = capsuleY,
			maxOffset = animController.meshCompensationMaxOffset,
			endY = endY,
			planarProgress = activeSource.planarProgress,
			traveledPlanarDistance = activeSource.traveledPlanarDistance,
			totalPlanarDistance = activeSource.totalPlanarDistance,
			pressAheadDistance = readDoubleValue(getGraphParameter("spark.stair_path.descent_press_start_distance"))
				?: readDoubleValue(getGraphParameter("spark.stair_probe.descent_probe_max")) ?: 0.45,
			edgeDistance = readDoubleValue(getGraphParameter("spark.stair_path.edge_distance")),
			remainingPlanarDistance = 0.0,
			descentContactDistance = descentContactDistance,
		)
		val clampedOffsetY = resolveGenericStairDescentTakeoverMeshOffsetY(
			raisePlannedOffsetY = meshTarget.offsetY,
			currentOffsetY = animController.meshCompensationOffsetY,
			descentPhase = descentPhase,
			descentPressAheadLimitY = meshTarget.descentPressAheadLimitY,
		)
		// Only a non-zero, finite offset is stored as the hold offset. A zero or NaN offset leaves
		// the last usable value for the exit plan.
		if (kotlin.math.abs(clampedOffsetY) > 0.0001 && clampedOffsetY.isFinite()) {
			meshCompRecoveryHoldOffsetY = clampedOffsetY
		}
		// Magnitudes at or below 0.0001 count as zero. The same threshold decides SetActive below.
		val willActivateMeshRecovery = kotlin.math.abs(clampedOffsetY) > 0.0001
		// The lock is published ahead of time only when recovery is not yet logically visible, so
		// the state change is announced once.
		val shouldPrepublishMeshRecoveryLock = willActivateMeshRecovery &&
			!isGenericStairMeshRecoveryLogicallyVisible()
		meshCompRecoveryActivationPrelock = willActivateMeshRecovery
		if (shouldPrepublishMeshRecoveryLock) {
			publishCanonicalLocomotionState()
		}
		applyMeshCompensationCommand(
			entity,
			MeshCompensationCommand.SetAuthoritativeLock(
				active = true,
				holdReason = "generic_stair_takeover_active",
				reason = "body_path_takeover_mesh",
			),
		)
		applyMeshCompensationCommand(
			entity,
			MeshCompensationCommand.SetTargetOffset(
				offsetY = clampedOffsetY,
				snapOffset = shouldSnapGenericStairTakeoverMeshCurrent(descentPhase),
				followSpeed = resolveGenericStairTakeoverMeshFollowSpeedOverride(descentPhase),
				reason = "generic_stair_takeover_active",
				holdReason = "body_path_takeover_mesh",
			),
			darkX = -meshTarget.plannedLiftY,
			darkY = clampedOffsetY,
			darkZ = clampedOffsetY,
		)
		applyMeshCompensationCommand(
			entity,
			MeshCompensationCommand.SetActive(
				active = kotlin.math.abs(clampedOffsetY) > 0.0001,
				reason = "generic_stair_takeover_active",
				holdReason = "body_path_takeover_mesh",
			),
			darkX = -meshTarget.plannedLiftY,
			darkY = clampedOffsetY,
			darkZ = clampedOffsetY,
		)
		if (shouldSyncGenericStairTakeoverMeshCurrentToTarget(descentPhase)) {
			animController.syncActiveMeshCompensationCurrentToTarget()
		}
		// Applies only without a descent phase and when no drop is planned (plannedDropY ≤
		// 0.0001). The current down-press then catches up to the target.
		if (
			descentPhase == null &&
			meshTarget.plannedDropY <= 0.0001
		) {
			animController.catchUpActiveMeshCompensationDownPressToTarget()
		}
		maybeLogMeshCompSample(
			entity = entity,
			source = activeSource,
			publishedState = publishedState,
			startY = startY,
			sampledY = sampledY,
			capsuleY = capsuleY,
			plannedLiftY = meshTarget.plannedLiftY,
			capsuleLiftY = meshTarget.capsuleLiftY,
			plannedDropY = meshTarget.plannedDropY,
			descentPressY = meshTarget.descentPressY,
			descentDesiredDropY = meshTarget.descentDesiredDropY,
			descentPressAheadLimitY = meshTarget.descentPressAheadLimitY,
			descentRemainingPlanarDistance = meshTarget.descentRemainingPlanarDistance,
			descentContactDistance = meshTarget.descentContactDistance,
			descentPressStartDistance = meshTarget.descentPressStartDistance,
			descentEdgeDistance = meshTarget.descentEdgeDistance,
			descentContactDelayDistance = meshTarget.descentContactDelayDistance,
			descentPhase = descentPhase?.phase,
			descentPhaseProgress = descentPhase?.phaseProgress,
			descentSurfaceProgress = descentPhase?.slopeProgress,
			descentSampledDropY = descentPhase?.sampledDropY,
			clipped = meshTarget.clipped,
			requestedOffsetY = clampedOffsetY,
		)
	}

}
