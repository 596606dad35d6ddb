/*
 * Decides each tick which rotation request controls each axis (root, body, head) and turns the
 * winners into a rotation plan, with one direction and speed per axis. decide first arbitrates
 * each axis on its own and builds a clockwise and a counter-clockwise plan option for every
 * winner. For continuous look while moving or standing, it then rewrites those options so that
 * root and body follow. Next it picks a dominant direction from request changes, motion changes,
 * the leading axis, retained memory or a fallback, chooses one plan per axis and ramps speeds
 * after a plan change. The returned memory must come back as input.memory on the next call,
 * because transitions, ramps and the standing body wait all count across ticks.
 */
package cn.velvatec.npc.ai.rotation

import kotlin.math.abs
import kotlin.math.ceil

/**
 * Holds no mutable state. Everything carried between ticks enters through input.memory and leaves
 * through the returned nextMemory.
 */
internal object RotationDecisionLayer {
    /**
     * A request with this owner gets priority 2 in requestPriority, so it beats one-shot and
     * continuous requests on every axis it names.
     */
    private const val ACTION_WINDOW_FACING_OWNER = "action_window_facing"
    /**
     * Angle tolerance in degrees. It is passed as epsilon to RotationAngles.direction and used to
     * decide whether a winner's target moved between ticks.
     */
    private const val TARGET_EPSILON = 0.0001f
    /**
     * A body within this many degrees of its target counts as aligned. Standing body speed becomes
     * 0, and the aligning flag and wait counter reset.
     */
    private const val STABLE_EPSILON = 1f
    /**
     * Ticks a changed plan takes to reach full speed. It is also the tick count assumed when
     * memory has none for an axis.
     */
    private const val TRANSITION_RAMP_TICKS = 3
    /**
     * Base of the speed ramp in transitionSpeedScale: 0.35 plus the smoothed share of the
     * remaining 0.65.
     */
    private const val TRANSITION_MIN_SPEED_SCALE = 0.35f
    /**
     * Head yaw is clamped to this many degrees on either side of body yaw. At or beyond this
     * head-body angle the standing body wait drops to zero.
     */
    private const val HEAD_BODY_MAX_ANGLE_DEGREES = 75f
    /**
     * Longest wait before a standing body starts to follow a head that is only slightly turned. It
     * also caps the wait counter kept in memory.
     */
    private const val STANDING_BODY_MAX_WAIT_TICKS = 40
    /**
     * While moving, a raw head target farther than this from root yaw makes root and body turn the
     * same way as the head.
     */
    private const val MOVING_HEAD_ROOT_DANGER_ZONE_DEGREES = 105f
    /**
     * Used for the standing look and for one-shot requests: a body farther than this from the
     * target makes the followers take the head's direction.
     */
    private const val STANDING_HEAD_BODY_DANGER_ZONE_DEGREES = 105f

    fun decide(input: RotationDecisionInput): RotationDecisionResult {
        // Each axis is arbitrated separately, so a request naming several axes can win some of
        // them and lose others.
        val arbitrations = RotationAxis.values().associateWith { axis -> arbitrateAxis(input.requests, axis, input.gameTime) }
        // The linked map keeps RotationAxis.values() order. Axes with no unexpired winner are
        // dropped here.
        val winners = arbitrations.mapNotNull { (axis, arbitration) -> arbitration.winner?.let { axis to it } }
            .toMap(linkedMapOf<RotationAxis, RotationRequest>())
        // Superseded keys are gathered from every axis, including axes with no winner, so they are
        // reported on the empty path below as well.
        val supersededAxes = arbitrations.values
            .flatMapTo(linkedSetOf()) { it.supersededAxes }
        // With no winner the plan is empty and memory keeps only the moving flag. Dominant
        // direction, ramps and standing wait state fall back to RotationDecisionMemory's defaults.
        if (winners.isEmpty()) {
            return RotationDecisionResult(
                plan = RotationPlan.EMPTY,
                nextMemory = RotationDecisionMemory(moving = input.scene.moving),
                supersededAxes = supersededAxes,
            )
        }
        // Both directions are planned for every winning axis. Which one is used is decided only
        // after the dominant direction is known.
        val axisPlans = winners.mapValues { (axis, request) ->
            val axisRequest = request.axes.getValue(axis)
            axisPlanOptions(axis, request, axisRequest)
        }.toMutableMap()
        // The moving helper acts only when scene.moving is true and the standing helper only when
        // it is false, so at most one of them changes the options.
        applyMovingContinuousLook(input, winners, axisPlans)
        applyStandingContinuousLook(input, winners, axisPlans)
        // The order is computed after the look helpers because they can add ROOT and BODY options
        // that no request claimed.
        val order = coordinationOrder(input.scene, axisPlans.keys)
        // Non-null only on the tick where the moving flag differs from memory.
        val motionDirection = motionTransitionDirection(input, axisPlans, order)
        // Non-null only while standing, when some axis's winner changed or a standing continuous
        // head look is active.
        val requestDirection = requestTransitionDirection(input, winners, axisPlans, order)
        // Non-null only while moving. It is the first non-NONE direction along the coordination
        // order.
        val leadingAxisDirection = leadingAxisDirection(input, axisPlans, order)
        // When moving, the fallback equals leadingAxisDirection because both call
        // directionFromAxes with the same order. The fallback therefore matters only while
        // standing.
        val dominantDirection = selectDominantDirection(
            requestDirection = requestDirection,
            motionDirection = motionDirection,
            leadingAxisDirection = leadingAxisDirection,
            retainedDirection = input.memory.dominantDirection,
            fallbackDirection = firstAvailableDirection(input, axisPlans, order),
        )
        // Selection may replace the dominant direction, for example with a one-shot or
        // head-crossing direction, and the plan stores the selected one.
        val selected = selectedAxisPlans(
            input = input,
            options = axisPlans,
            order = order,
            dominantDirection = dominantDirection.direction,
        )
        // Ramp ticks compare each selected plan with the plan winners stored last tick. They are
        // computed before the envelope so the stored ticks describe unscaled plans.
        val transitionTicks = transitionTicks(input, selected.axes)
        val planAxes = applyTransitionEnvelope(selected.axes, transitionTicks)
        // The plan keeps every axis's options in both directions next to the selected axes. A
        // source set by selection overrides the source of the dominant direction.
        val plan = RotationPlan(
            axisPlans.toMap(),
            selected.dominantDirection,
            selected.directionSource ?: dominantDirection.source,
            order,
            planAxes,
        )
        // Memory records winners and plan winners separately: request changes are detected from
        // the first, ramp restarts from the second.
        return RotationDecisionResult(
            plan = plan,
            nextMemory = nextMemory(input, winners, plan, transitionTicks),
            supersededAxes = supersededAxes,
        )
    }

    /**
     * Keeps only the latest request of each type that names this axis, then picks the
     * highest-priority unexpired one among those, with ties broken by the larger sequence.
     */
    private fun arbitrateAxis(requests: List<RotationRequest>, axis: RotationAxis, gameTime: Long): AxisArbitration {
        val axisRequests = requests.asSequence()
            .filter { it.axes.containsKey(axis) }
            .toList()
        // Latest means largest submittedTick, then largest sequence. The !! cannot fail because
        // groupBy never produces an empty group.
        val latestByType = axisRequests
            .groupBy { it.type }
            .mapValues { (_, group) -> group.maxWithOrNull(compareBy<RotationRequest> { it.submittedTick }.thenBy { it.sequence })!! }
        // Every request on this axis that is not the latest of its type is reported as superseded,
        // keyed with this axis.
        val supersededAxes = axisRequests.asSequence()
            .filter { request ->
                val latest = latestByType[request.type]
                latest == null || latest.id != request.id || latest.sequence != request.sequence
            }
            .mapTo(linkedSetOf()) { request -> RotationRequestAxisKey(request.id, request.sequence, axis) }
        // An expired latest request is dropped but not reported as superseded. An older unexpired
        // request of the same type is never reconsidered, so that type has no candidate on this
        // axis.
        return AxisArbitration(
            winner = latestByType.values.asSequence()
                .filterNot { it.isExpiredAt(gameTime) }
                .maxWithOrNull(compareBy<RotationRequest> { requestPriority(it) }.thenBy { it.sequence }),
            supersededAxes = supersededAxes,
        )
    }

    /**
     * Example: an ACTION_WINDOW_FACING_OWNER continuous request (2) beats a one-shot (1), which
     * beats any other continuous request (0).
     */
    private fun requestPriority(request: RotationRequest): Int = when {
        request.owner == ACTION_WINDOW_FACING_OWNER -> 2
        request.type == RotationRequestType.ONE_SHOT -> 1
        else -> 0
    }

    /**
     * targetYaw defaults to the requested yaw. The standing look passes a head target already
     * clamped against body yaw.
     */
    private fun axisPlanOptions(
        axis: RotationAxis,
        request: RotationRequest,
        axisRequest: RotationAxisRequest,
        targetYaw: Float = axisRequest.targetYaw,
    ): RotationAxisPlanOptions = RotationAxisPlanOptions(
        clockwise = axisPlan(axis, request, axisRequest, RotationDirection.CLOCKWISE, targetYaw),
        counterClockwise = axisPlan(axis, request, axisRequest, RotationDirection.COUNTERCLOCKWISE, targetYaw),
    )

    /**
     * The plan kind follows the axis request kind. The request's direction preference is kept
     * separately from the fixed direction this option stands for.
     */
    private fun axisPlan(
        axis: RotationAxis,
        request: RotationRequest,
        axisRequest: RotationAxisRequest,
        direction: RotationDirection,
        targetYaw: Float,
    ): RotationAxisPlan = when (axisRequest) {
        is RotationAxisRequest.OneShot -> RotationAxisPlan.OneShot(
            key = RotationRequestAxisKey(request.id, request.sequence, axis),
            owner = request.owner,
            targetYaw = targetYaw,
            directionPreference = axisRequest.direction,
            direction = direction,
            submittedTick = request.submittedTick,
            durationTicks = axisRequest.durationTicks,
        )
        is RotationAxisRequest.Continuous -> RotationAxisPlan.Continuous(
            key = RotationRequestAxisKey(request.id, request.sequence, axis),
            owner = request.owner,
            targetYaw = targetYaw,
            directionPreference = axisRequest.direction,
            direction = direction,
            submittedTick = request.submittedTick,
            speedDegreesPerTick = axisRequest.speedDegreesPerTick,
        )
    }

    /**
     * Applies only while standing with a target and a continuous head winner. The head target is
     * clamped against body yaw, and body and root followers are added only on axes no request
     * claims.
     */
    private fun applyStandingContinuousLook(
        input: RotationDecisionInput,
        winners: Map<RotationAxis, RotationRequest>,
        options: MutableMap<RotationAxis, RotationAxisPlanOptions>,
    ) {
        val scene = input.scene
        if (scene.moving || !scene.hasTarget) return
        val headRequest = winners[RotationAxis.HEAD] ?: return
        if (headRequest.type != RotationRequestType.CONTINUOUS) return
        val headAxisRequest = headRequest.axes[RotationAxis.HEAD] as? RotationAxisRequest.Continuous ?: return
        val pose = RotationAngles.normalize(input.pose)
        val headTarget = standingHeadTarget(pose.bodyYaw, pose.headYaw, headAxisRequest.targetYaw)
        options[RotationAxis.HEAD] = axisPlanOptions(
            axis = RotationAxis.HEAD,
            request = headRequest,
            axisRequest = headAxisRequest,
            targetYaw = headTarget,
        ).copy(headRawTargetYaw = headAxisRequest.targetYaw)
        // Both followers read the same wait and aligning memory, so root follows body's timing
        // rather than keeping its own.
        if (!options.containsKey(RotationAxis.BODY)) {
            options[RotationAxis.BODY] = standingBodyFollowerOptions(
                request = headRequest,
                pose = pose,
                headTarget = headTarget,
                headSpeed = headAxisRequest.speedDegreesPerTick,
                waitedTicks = input.memory.standingBodyWaitTicks,
                aligning = input.memory.standingBodyAligning,
                bodySpeed = input.speeds.bodyDegreesPerTick,
            )
        }
        if (!options.containsKey(RotationAxis.ROOT)) {
            options[RotationAxis.ROOT] = standingRootFollowerOptions(
                request = headRequest,
                pose = pose,
                headTarget = headTarget,
                headSpeed = headAxisRequest.speedDegreesPerTick,
                waitedTicks = input.memory.standingBodyWaitTicks,
                aligning = input.memory.standingBodyAligning,
                bodySpeed = input.speeds.bodyDegreesPerTick,
            )
        }
    }

    /**
     * Applies only while moving with a target, a movement yaw and a continuous head winner.
     * Unclaimed root and body turn toward movementYaw, and the head options are always replaced.
     */
    private fun applyMovingContinuousLook(
        input: RotationDecisionInput,
        winners: Map<RotationAxis, RotationRequest>,
        options: MutableMap<RotationAxis, RotationAxisPlanOptions>,
    ) {
        val scene = input.scene
        if (!scene.moving || !scene.hasTarget) return
        val movementYaw = scene.movementYaw ?: return
        val headRequest = winners[RotationAxis.HEAD] ?: return
        if (headRequest.type != RotationRequestType.CONTINUOUS) return
        val headAxisRequest = headRequest.axes[RotationAxis.HEAD] as? RotationAxisRequest.Continuous ?: return
        // Pose yaws are normalized before the head target is clamped around the current body yaw.
        val pose = RotationAngles.normalize(input.pose)
        if (!options.containsKey(RotationAxis.ROOT)) {
            options[RotationAxis.ROOT] = movingRootOptions(
                request = headRequest,
                rootTarget = movementYaw,
                speed = input.speeds.rootDegreesPerTick,
            )
        }
        if (!options.containsKey(RotationAxis.BODY)) {
            options[RotationAxis.BODY] = movingBodyFollowerOptions(
                request = headRequest,
                rootTarget = movementYaw,
                speed = input.speeds.bodyDegreesPerTick,
            )
        }
        // This replaces the head options even though a head request won. The head target becomes
        // the requested yaw clamped within 75 degrees of the current body yaw.
        options[RotationAxis.HEAD] = movingHeadOptions(
            request = headRequest,
            axisRequest = headAxisRequest,
            bodyYaw = pose.bodyYaw,
        )
    }

    /**
     * Root heads straight to the movement yaw at the configured root speed, with an AUTO
     * preference.
     */
    private fun movingRootOptions(request: RotationRequest, rootTarget: Float, speed: Float): RotationAxisPlanOptions =
        RotationAxisPlanOptions(
            clockwise = movingRootPlan(request, rootTarget, speed, RotationDirection.CLOCKWISE),
            counterClockwise = movingRootPlan(request, rootTarget, speed, RotationDirection.COUNTERCLOCKWISE),
        )

    /**
     * While moving, body chases the movement yaw directly rather than the head, at the configured
     * body speed.
     */
    private fun movingBodyFollowerOptions(request: RotationRequest, rootTarget: Float, speed: Float): RotationAxisPlanOptions =
        RotationAxisPlanOptions(
            clockwise = movingBodyFollowerPlan(request, rootTarget, speed, RotationDirection.CLOCKWISE),
            counterClockwise = movingBodyFollowerPlan(request, rootTarget, speed, RotationDirection.COUNTERCLOCKWISE),
        )

    /**
     * The raw requested yaw is kept for movingHeadOverrideDirection's danger-zone test.
     */
    private fun movingHeadOptions(
        request: RotationRequest,
        axisRequest: RotationAxisRequest.Continuous,
        bodyYaw: Float,
    ): RotationAxisPlanOptions = RotationAxisPlanOptions(
        clockwise = movingHeadPlan(request, axisRequest, bodyYaw, RotationDirection.CLOCKWISE),
        counterClockwise = movingHeadPlan(request, axisRequest, bodyYaw, RotationDirection.COUNTERCLOCKWISE),
        headRawTargetYaw = axisRequest.targetYaw,
    )

    private fun movingRootPlan(
        request: RotationRequest,
        rootTarget: Float,
        speed: Float,
        direction: RotationDirection,
    ): RotationAxisPlan.Continuous = continuousPlan(
        axis = RotationAxis.ROOT,
        request = request,
        targetYaw = rootTarget,
        direction = direction,
        speedDegreesPerTick = speed,
    )

    /**
     * Body yaw is passed for both the body and head arguments, so the requested yaw is unwrapped
     * around the body rather than around the current head yaw.
     */
    private fun movingHeadPlan(
        request: RotationRequest,
        axisRequest: RotationAxisRequest.Continuous,
        bodyYaw: Float,
        direction: RotationDirection,
    ): RotationAxisPlan.Continuous = continuousPlan(
        axis = RotationAxis.HEAD,
        request = request,
        targetYaw = limitedHeadTarget(bodyYaw, bodyYaw, axisRequest.targetYaw),
        direction = direction,
        speedDegreesPerTick = axisRequest.speedDegreesPerTick,
        directionPreference = axisRequest.direction,
    )

    private fun movingBodyFollowerPlan(
        request: RotationRequest,
        rootTarget: Float,
        speed: Float,
        direction: RotationDirection,
    ): RotationAxisPlan.Continuous = continuousPlan(
        axis = RotationAxis.BODY,
        request = request,
        targetYaw = rootTarget,
        direction = direction,
        speedDegreesPerTick = speed,
    )

    /**
     * standingLookFollower marks these options as generated, so selectedStandingBodyPlan rebuilds
     * them from the head plan that is actually chosen.
     */
    private fun standingBodyFollowerOptions(
        request: RotationRequest,
        pose: RotationPose,
        headTarget: Float,
        headSpeed: Float,
        waitedTicks: Int,
        aligning: Boolean,
        bodySpeed: Float,
    ): RotationAxisPlanOptions = RotationAxisPlanOptions(
        clockwise = standingBodyFollowerPlan(request, pose, headTarget, headSpeed, waitedTicks, aligning, bodySpeed, RotationDirection.CLOCKWISE),
        counterClockwise = standingBodyFollowerPlan(request, pose, headTarget, headSpeed, waitedTicks, aligning, bodySpeed, RotationDirection.COUNTERCLOCKWISE),
        standingLookFollower = true,
    )

    private fun standingRootFollowerOptions(
        request: RotationRequest,
        pose: RotationPose,
        headTarget: Float,
        headSpeed: Float,
        waitedTicks: Int,
        aligning: Boolean,
        bodySpeed: Float,
    ): RotationAxisPlanOptions = RotationAxisPlanOptions(
        clockwise = standingRootFollowerPlan(request, pose, headTarget, headSpeed, waitedTicks, aligning, bodySpeed, RotationDirection.CLOCKWISE),
        counterClockwise = standingRootFollowerPlan(request, pose, headTarget, headSpeed, waitedTicks, aligning, bodySpeed, RotationDirection.COUNTERCLOCKWISE),
        standingLookFollower = true,
    )

    /**
     * Body targets where the head will be after one tick in this direction. Its speed stays 0
     * until the standing wait allows movement.
     */
    private fun standingBodyFollowerPlan(
        request: RotationRequest,
        pose: RotationPose,
        headTarget: Float,
        headSpeed: Float,
        waitedTicks: Int,
        aligning: Boolean,
        bodySpeed: Float,
        direction: RotationDirection,
    ): RotationAxisPlan.Continuous {
        val headYawAfterTick = plannedHeadYaw(pose, headTarget, headSpeed, direction)
        return continuousPlan(
            axis = RotationAxis.BODY,
            request = request,
            targetYaw = headYawAfterTick,
            direction = direction,
            speedDegreesPerTick = standingBodySpeed(pose.bodyYaw, headYawAfterTick, waitedTicks, aligning, bodySpeed),
        )
    }

    /**
     * Root targets where the body will be after one tick. Its speed is the whole directed gap to
     * that yaw, so one tick's allowance covers all of it.
     */
    private fun standingRootFollowerPlan(
        request: RotationRequest,
        pose: RotationPose,
        headTarget: Float,
        headSpeed: Float,
        waitedTicks: Int,
        aligning: Boolean,
        bodySpeed: Float,
        direction: RotationDirection,
    ): RotationAxisPlan.Continuous {
        val headYawAfterTick = plannedHeadYaw(pose, headTarget, headSpeed, direction)
        val bodyYawAfterTick = RotationAngles.step(
            currentYaw = pose.bodyYaw,
            targetYaw = headYawAfterTick,
            direction = direction,
            maxStep = standingBodySpeed(pose.bodyYaw, headYawAfterTick, waitedTicks, aligning, bodySpeed),
        )
        return continuousPlan(
            axis = RotationAxis.ROOT,
            request = request,
            targetYaw = bodyYawAfterTick,
            direction = direction,
            speedDegreesPerTick = abs(RotationAngles.directedDelta(pose.rootYaw, bodyYawAfterTick, direction)),
        )
    }

    /**
     * Plans built here default to an AUTO preference unless the head request's own preference is
     * passed in.
     */
    private fun continuousPlan(
        axis: RotationAxis,
        request: RotationRequest,
        targetYaw: Float,
        direction: RotationDirection,
        speedDegreesPerTick: Float,
        directionPreference: RotationDirectionPreference = RotationDirectionPreference.AUTO,
    ): RotationAxisPlan.Continuous = RotationAxisPlan.Continuous(
        key = RotationRequestAxisKey(request.id, request.sequence, axis),
        owner = request.owner,
        targetYaw = targetYaw,
        directionPreference = directionPreference,
        direction = direction,
        submittedTick = request.submittedTick,
        speedDegreesPerTick = speedDegreesPerTick,
    )

    private fun standingHeadTarget(bodyYaw: Float, headYaw: Float, requestedYaw: Float): Float =
        limitedHeadTarget(bodyYaw, headYaw, requestedYaw)

    /**
     * Clamps a requested yaw to within 75 degrees of body yaw and returns it wrapped.
     */
    private fun limitedHeadTarget(bodyYaw: Float, headYaw: Float, requestedYaw: Float): Float {
        // The requested yaw is first expressed next to the current head yaw, so the body-relative
        // delta keeps the head's side of the turn.
        val requestedOnHeadBranch = headYaw + RotationAngles.angleDelta(headYaw, requestedYaw)
        val relativeDelta = RotationAngles.angleDelta(bodyYaw, requestedOnHeadBranch)
        // Example: a body-relative delta of 120 is clamped to 75, and one of -90 to -75. The
        // result is bodyYaw plus that delta.
        val allowedDelta = relativeDelta.coerceIn(-HEAD_BODY_MAX_ANGLE_DEGREES, HEAD_BODY_MAX_ANGLE_DEGREES)
        return RotationAngles.wrap(bodyYaw + allowedDelta)
    }

    /**
     * Head yaw after one step of at most headSpeed toward headTarget in the given direction, as
     * computed by RotationAngles.step.
     */
    private fun plannedHeadYaw(
        pose: RotationPose,
        headTarget: Float,
        headSpeed: Float,
        direction: RotationDirection,
    ): Float = RotationAngles.step(pose.headYaw, headTarget, direction, headSpeed)

    /**
     * Body speed is 0 when the body is within 1 degree of the head, full while already aligning,
     * and otherwise full only once the wait counter reaches the wait required for this angle.
     */
    private fun standingBodySpeed(
        bodyYaw: Float,
        headYaw: Float,
        waitedTicks: Int,
        aligning: Boolean,
        bodySpeed: Float,
    ): Float {
        val headBodyAngle = RotationAngles.absAngleDelta(bodyYaw, headYaw)
        if (headBodyAngle <= STABLE_EPSILON) return 0f
        if (aligning) return bodySpeed
        val requiredWaitTicks = standingBodyWaitTicks(headBodyAngle)
        return if (waitedTicks >= requiredWaitTicks) bodySpeed else 0f
    }

    /**
     * The wait shrinks as the head turns further from the body. Examples: at 30 degrees, ceil(40 ×
     * 0.6) = 24 ticks. At 1.5 degrees, ceil(39.2) = 40 ticks. At 75 degrees or more, 0 ticks.
     */
    private fun standingBodyWaitTicks(headBodyAngle: Float): Int {
        val ratio = (headBodyAngle / HEAD_BODY_MAX_ANGLE_DEGREES).coerceIn(0f, 1f)
        return ceil(STANDING_BODY_MAX_WAIT_TICKS * (1f - ratio)).toInt()
            .coerceIn(0, STANDING_BODY_MAX_WAIT_TICKS)
    }

    /**
     * Moving leads with ROOT, then BODY, then HEAD. Standing leads with HEAD, then BODY, then
     * ROOT. Axes without options are removed, so a standing head-and-body plan gives [HEAD, BODY].
     */
    private fun coordinationOrder(scene: RotationScene, activeAxes: Set<RotationAxis>): List<RotationAxis> {
        val defaultOrder = if (scene.moving) {
            listOf(RotationAxis.ROOT, RotationAxis.BODY, RotationAxis.HEAD)
        } else {
            listOf(RotationAxis.HEAD, RotationAxis.BODY, RotationAxis.ROOT)
        }
        return defaultOrder.filter { it in activeAxes }
    }

    /**
     * Reports the first non-NONE axis direction only on the tick where the moving flag flips.
     */
    private fun motionTransitionDirection(
        input: RotationDecisionInput,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
        order: List<RotationAxis>,
    ): RotationDirection? = if (input.memory.moving != input.scene.moving) {
        directionFromAxes(input, options, order)
    } else {
        null
    }

    /**
     * While standing, collects the axes whose winner is new or changed in request id, type,
     * preference or target, then takes the direction of the strongest request among them.
     */
    private fun requestTransitionDirection(
        input: RotationDecisionInput,
        winners: Map<RotationAxis, RotationRequest>,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
        order: List<RotationAxis>,
    ): RotationDirection? {
        if (input.scene.moving || isMovingContinuousLook(input, winners)) return null
        // A target counts as changed when it differs from the remembered requested yaw by more
        // than TARGET_EPSILON. A missing previous winner already counts as a change.
        val transitionAxes = order.filter { axis ->
            val request = winners[axis] ?: return@filter false
            val axisRequest = request.axes.getValue(axis)
            val previous = input.memory.winners[axis]
            val targetChanged = !input.scene.moving &&
                RotationAngles.absAngleDelta(previous?.targetYaw ?: axisRequest.targetYaw, axisRequest.targetYaw) > TARGET_EPSILON
            previous == null || previous.requestId != request.id || previous.type != request.type ||
                previous.directionPreference != axisRequest.direction || targetChanged
        }
        // With no changed axis, the result is null on a moving-flag flip so motion can decide.
        // Otherwise a standing continuous head look keeps supplying the head's current direction
        // every tick.
        if (transitionAxes.isEmpty()) {
            return if (input.memory.moving != input.scene.moving) null else standingContinuousHeadDirection(input, winners, options)
        }
        return strongestRequestDirection(input, winners, options, transitionAxes)
    }

    /**
     * The head's direction toward its clamped target, given only while standing with a target and
     * a continuous head winner.
     */
    private fun standingContinuousHeadDirection(
        input: RotationDecisionInput,
        winners: Map<RotationAxis, RotationRequest>,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
    ): RotationDirection? {
        val scene = input.scene
        if (scene.moving || !scene.hasTarget) return null
        val headRequest = winners[RotationAxis.HEAD] ?: return null
        if (headRequest.type != RotationRequestType.CONTINUOUS) return null
        return directionFromAxes(input, options, listOf(RotationAxis.HEAD))
    }

    /**
     * Distinct requests are tried from highest priority and then newest sequence. The first whose
     * own axes give a non-NONE direction decides.
     */
    private fun strongestRequestDirection(
        input: RotationDecisionInput,
        winners: Map<RotationAxis, RotationRequest>,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
        axes: List<RotationAxis>,
    ): RotationDirection? {
        val strongestRequests = axes
            .map { winners.getValue(it) }
            .distinctBy { it.id to it.sequence }
            .sortedWith(compareByDescending<RotationRequest> { requestPriority(it) }.thenByDescending { it.sequence })
        return strongestRequests.firstNotNullOfOrNull { request ->
            val requestAxes = axes.filter { axis ->
                val winner = winners.getValue(axis)
                winner.id == request.id && winner.sequence == request.sequence
            }
            directionFromAxes(input, options, requestAxes)
        }
    }

    /**
     * True only for a moving continuous head look with a target and movement yaw, and only when no
     * axis is won by a one-shot request.
     */
    private fun isMovingContinuousLook(input: RotationDecisionInput, winners: Map<RotationAxis, RotationRequest>): Boolean {
        val scene = input.scene
        if (!scene.moving || !scene.hasTarget || scene.movementYaw == null) return false
        if (winners.values.any { it.type == RotationRequestType.ONE_SHOT }) return false
        val headRequest = winners[RotationAxis.HEAD] ?: return false
        return headRequest.type == RotationRequestType.CONTINUOUS &&
            headRequest.axes[RotationAxis.HEAD] is RotationAxisRequest.Continuous
    }

    private fun leadingAxisDirection(
        input: RotationDecisionInput,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
        order: List<RotationAxis>,
    ): RotationDirection? = if (input.scene.moving) directionFromAxes(input, options, order) else null

    /**
     * The clockwise option stands for both options. In options built by axisPlan the two differ
     * only in direction, but standing follower options can have direction-dependent targets.
     */
    private fun directionFromAxes(
        input: RotationDecisionInput,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
        axes: List<RotationAxis>,
    ): RotationDirection? {
        for (axis in axes) {
            val planOptions = options[axis] ?: continue
            val samplePlan = planOptions.clockwise
            val direction = RotationAngles.direction(
                currentYaw = input.pose[axis],
                targetYaw = samplePlan.targetYaw,
                preference = samplePlan.directionPreference,
                epsilon = TARGET_EPSILON,
            )
            // Axes already on target give NONE and are skipped, so a later axis in the list can
            // decide.
            if (direction != RotationDirection.NONE) return direction
        }
        return null
    }

    /**
     * Precedence: request and motion agreeing, then request, then motion, then the leading axis
     * (labelled MOTION), then the retained direction, then the fallback, then NONE.
     */
    private fun selectDominantDirection(
        requestDirection: RotationDirection?,
        motionDirection: RotationDirection?,
        leadingAxisDirection: RotationDirection?,
        retainedDirection: RotationDirection,
        fallbackDirection: RotationDirection?,
    ): DirectionSelection = when {
        requestDirection != null && motionDirection != null && requestDirection == motionDirection ->
            DirectionSelection(requestDirection, RotationDirectionSource.REQUEST_AND_MOTION)
        requestDirection != null -> DirectionSelection(requestDirection, RotationDirectionSource.REQUEST)
        motionDirection != null -> DirectionSelection(motionDirection, RotationDirectionSource.MOTION)
        leadingAxisDirection != null -> DirectionSelection(leadingAxisDirection, RotationDirectionSource.MOTION)
        // A retained direction outranks the fallback, so a stored direction persists until a
        // request or motion direction replaces it.
        retainedDirection != RotationDirection.NONE -> DirectionSelection(retainedDirection, RotationDirectionSource.RETAINED)
        fallbackDirection != null -> DirectionSelection(fallbackDirection, RotationDirectionSource.FALLBACK)
        else -> DirectionSelection(RotationDirection.NONE, RotationDirectionSource.NONE)
    }

    /**
     * Chooses one plan per axis. The paths are tried in order: a single one-shot request, no
     * direction, standing, and finally moving, where each axis takes its own shortest direction.
     */
    private fun selectedAxisPlans(
        input: RotationDecisionInput,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
        order: List<RotationAxis>,
        dominantDirection: RotationDirection,
    ): AxisPlanSelection {
        // The one-shot path runs before the dominant direction is consulted, so that direction is
        // ignored whenever one one-shot request owns every axis.
        selectedOneShotAxisPlans(input, options, order)?.let { return it }
        if (dominantDirection == RotationDirection.NONE) {
            return AxisPlanSelection(options.mapValues { it.value.select(RotationDirection.NONE) }, RotationDirection.NONE)
        }
        if (!input.scene.moving) {
            // With no standing-look head available, every axis simply turns in the dominant
            // direction.
            selectedStandingContinuousLookAxisPlans(input, options, order, dominantDirection)?.let { return it }
            return AxisPlanSelection(options.mapValues { it.value.select(dominantDirection) }, dominantDirection)
        }
        // When moving, the reported dominant direction is the leading axis's own shortest
        // direction rather than the one chosen in decide.
        val movingDominantDirection = movingDominantDirection(input, options, order, dominantDirection)
        val headOptions = options[RotationAxis.HEAD]
        val headPlan = headOptions?.let { shortestPlan(input, RotationAxis.HEAD, it) }
        // Non-null only when the raw head target lies more than 105 degrees from root yaw. Root
        // and body then take the head's direction instead of their own shortest one.
        val movingHeadOverrideDirection = movingHeadOverrideDirection(input, headOptions, headPlan)
        val selectedAxes = linkedMapOf<RotationAxis, RotationAxisPlan>()
        order.forEach { axis ->
            val axisOptions = options[axis] ?: return@forEach
            selectedAxes[axis] = when (axis) {
                RotationAxis.ROOT, RotationAxis.BODY -> movingHeadOverrideDirection?.let(axisOptions::select)
                    ?: shortestPlan(input, axis, axisOptions)
                RotationAxis.HEAD -> headPlan ?: shortestPlan(input, axis, axisOptions)
            }
        }
        return AxisPlanSelection(
            axes = selectedAxes,
            dominantDirection = movingHeadOverrideDirection ?: movingDominantDirection,
            directionSource = movingHeadOverrideDirection?.let { RotationDirectionSource.MOVING_HEAD_CROSSING },
        )
    }

    /**
     * Applies only when every option is a one-shot and all share one request id. Otherwise it
     * returns null so the other paths run.
     */
    private fun selectedOneShotAxisPlans(
        input: RotationDecisionInput,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
        order: List<RotationAxis>,
    ): AxisPlanSelection? {
        if (options.values.any { it.clockwise.type != RotationRequestType.ONE_SHOT }) return null
        if (options.values.map { it.clockwise.key.requestId }.toSet().size != 1) return null
        val headPlan = options[RotationAxis.HEAD]
            ?.takeIf { it.clockwise.type == RotationRequestType.ONE_SHOT }
            ?.let { shortestPlan(input, RotationAxis.HEAD, it) }
        // Followers turn with the head when the body's one-shot target lies more than 105 degrees
        // from body yaw, so they do not go the opposite way round.
        val followerDirection = oneShotFollowerOverrideDirection(input, options, headPlan)
        val selectedAxes = linkedMapOf<RotationAxis, RotationAxisPlan>()
        order.forEach { axis ->
            val axisOptions = options[axis] ?: return@forEach
            selectedAxes[axis] = when (axis) {
                RotationAxis.ROOT, RotationAxis.BODY -> followerDirection
                    ?.takeIf { axisOptions.clockwise.type == RotationRequestType.ONE_SHOT }
                    ?.let(axisOptions::select)
                    ?: shortestPlan(input, axis, axisOptions)
                RotationAxis.HEAD -> headPlan ?: shortestPlan(input, axis, axisOptions)
            }
        }
        // Without an override the dominant direction is NONE and the source is ONE_SHOT.
        return AxisPlanSelection(
            axes = selectedAxes,
            dominantDirection = followerDirection ?: RotationDirection.NONE,
            directionSource = if (followerDirection != null) RotationDirectionSource.ONE_SHOT_HEAD_CROSSING else RotationDirectionSource.ONE_SHOT,
        )
    }

    /**
     * The chain is head, then body, then root. The head takes its shortest plan, body chases the
     * head's yaw after this tick, and root chases the body's yaw after this tick. The results are
     * inserted in coordination order.
     */
    private fun selectedStandingContinuousLookAxisPlans(
        input: RotationDecisionInput,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
        order: List<RotationAxis>,
        fallbackDirection: RotationDirection,
    ): AxisPlanSelection? {
        if (!input.scene.hasTarget) return null
        val headOptions = options[RotationAxis.HEAD] ?: return null
        // headRawTargetYaw is set only by the look helpers, and on this standing path that means
        // the standing look.
        val rawHeadTarget = headOptions.headRawTargetYaw ?: return null
        val headPlan = shortestPlan(input, RotationAxis.HEAD, headOptions) as? RotationAxisPlan.Continuous ?: return null
        // When the raw target is more than 105 degrees from body yaw, body and root are forced to
        // the head's direction.
        val forcedFollowerDirection = standingFollowerOverrideDirection(input, rawHeadTarget, headPlan.direction)
        val selectedAxes = linkedMapOf<RotationAxis, RotationAxisPlan>()
        val headYawAfterTick = plannedHeadYaw(input.pose, headPlan.targetYaw, headPlan.speedDegreesPerTick, headPlan.direction)
        val bodyPlan = selectedStandingBodyPlan(
            input = input,
            options = options[RotationAxis.BODY],
            plannedHeadYaw = headYawAfterTick,
            forcedDirection = forcedFollowerDirection,
            fallbackDirection = fallbackDirection,
        )
        // Root depends on body's stepped yaw. If body has no continuous plan, root gets none and
        // is left out of the selected axes.
        val bodyYawAfterTick = (bodyPlan as? RotationAxisPlan.Continuous)?.let {
            RotationAngles.step(input.pose.bodyYaw, it.targetYaw, it.direction, it.speedDegreesPerTick)
        }
        val rootPlan = selectedStandingRootPlan(
            input = input,
            options = options[RotationAxis.ROOT],
            plannedBodyYaw = bodyYawAfterTick,
            forcedDirection = forcedFollowerDirection,
            fallbackDirection = fallbackDirection,
        )
        order.forEach { axis ->
            when (axis) {
                RotationAxis.ROOT -> rootPlan?.let { selectedAxes[axis] = it }
                RotationAxis.BODY -> bodyPlan?.let { selectedAxes[axis] = it }
                RotationAxis.HEAD -> selectedAxes[axis] = headPlan
            }
        }
        // Preference order: forced follower direction, then the head's own direction, then the
        // dominant direction passed in.
        val dominantDirection = forcedFollowerDirection
            ?: headPlan.direction.takeIf { it != RotationDirection.NONE }
            ?: fallbackDirection
        return AxisPlanSelection(selectedAxes, dominantDirection)
    }

    /**
     * A body claimed by its own request just turns in the fallback direction. A generated follower
     * is rebuilt to target the head's planned yaw, with a wait-gated speed and a forced or
     * AUTO-shortest direction.
     */
    private fun selectedStandingBodyPlan(
        input: RotationDecisionInput,
        options: RotationAxisPlanOptions?,
        plannedHeadYaw: Float,
        forcedDirection: RotationDirection?,
        fallbackDirection: RotationDirection,
    ): RotationAxisPlan? {
        val planOptions = options ?: return null
        if (!planOptions.standingLookFollower) return planOptions.select(fallbackDirection)
        val samplePlan = planOptions.clockwise as? RotationAxisPlan.Continuous ?: return planOptions.select(fallbackDirection)
        val direction = forcedDirection ?: RotationAngles.direction(
            currentYaw = input.pose.bodyYaw,
            targetYaw = plannedHeadYaw,
            preference = RotationDirectionPreference.AUTO,
            epsilon = TARGET_EPSILON,
        )
        val speed = standingBodySpeed(
            bodyYaw = input.pose.bodyYaw,
            headYaw = plannedHeadYaw,
            waitedTicks = input.memory.standingBodyWaitTicks,
            aligning = input.memory.standingBodyAligning,
            bodySpeed = input.speeds.bodyDegreesPerTick,
        )
        return samplePlan.copy(targetYaw = plannedHeadYaw, direction = direction, speedDegreesPerTick = speed)
    }

    /**
     * Same as the body, but root targets the body's planned yaw and takes the whole directed gap
     * as its speed.
     */
    private fun selectedStandingRootPlan(
        input: RotationDecisionInput,
        options: RotationAxisPlanOptions?,
        plannedBodyYaw: Float?,
        forcedDirection: RotationDirection?,
        fallbackDirection: RotationDirection,
    ): RotationAxisPlan? {
        val bodyYaw = plannedBodyYaw ?: return null
        val planOptions = options ?: return null
        if (!planOptions.standingLookFollower) return planOptions.select(fallbackDirection)
        val samplePlan = planOptions.clockwise as? RotationAxisPlan.Continuous ?: return planOptions.select(fallbackDirection)
        val direction = forcedDirection ?: RotationAngles.direction(
            currentYaw = input.pose.rootYaw,
            targetYaw = bodyYaw,
            preference = RotationDirectionPreference.AUTO,
            epsilon = TARGET_EPSILON,
        )
        val speed = abs(RotationAngles.directedDelta(input.pose.rootYaw, bodyYaw, direction))
        return samplePlan.copy(targetYaw = bodyYaw, direction = direction, speedDegreesPerTick = speed)
    }

    /**
     * The first axis in order decides, which is ROOT whenever root has options. With no axes the
     * fallback is returned.
     */
    private fun movingDominantDirection(
        input: RotationDecisionInput,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
        order: List<RotationAxis>,
        fallbackDirection: RotationDirection,
    ): RotationDirection {
        val leadingAxis = order.firstOrNull() ?: return fallbackDirection
        val leadingOptions = options[leadingAxis] ?: return fallbackDirection
        return shortestPlan(input, leadingAxis, leadingOptions).direction
    }

    /**
     * The clockwise head target stands in when no raw target was stored, as for head options from
     * axisPlan.
     */
    private fun movingHeadOverrideDirection(
        input: RotationDecisionInput,
        options: RotationAxisPlanOptions?,
        headPlan: RotationAxisPlan?,
    ): RotationDirection? {
        val headOptions = options ?: return null
        val plan = headPlan ?: return null
        val rawHeadTarget = headOptions.headRawTargetYaw ?: headOptions.clockwise.targetYaw
        val rootToTargetDelta = RotationAngles.absAngleDelta(input.pose.rootYaw, rawHeadTarget)
        return plan.direction.takeIf { rootToTargetDelta > MOVING_HEAD_ROOT_DANGER_ZONE_DEGREES && it != RotationDirection.NONE }
    }

    private fun standingFollowerOverrideDirection(
        input: RotationDecisionInput,
        rawHeadTarget: Float,
        headDirection: RotationDirection,
    ): RotationDirection? {
        val bodyToTargetDelta = RotationAngles.absAngleDelta(input.pose.bodyYaw, rawHeadTarget)
        return headDirection.takeIf { bodyToTargetDelta > STANDING_HEAD_BODY_DANGER_ZONE_DEGREES && it != RotationDirection.NONE }
    }

    /**
     * Needs a head plan with a direction and a one-shot body. The test uses the body's own
     * one-shot target, not the head's.
     */
    private fun oneShotFollowerOverrideDirection(
        input: RotationDecisionInput,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
        headPlan: RotationAxisPlan?,
    ): RotationDirection? {
        val headDirection = headPlan?.direction?.takeIf { it != RotationDirection.NONE } ?: return null
        val bodyOptions = options[RotationAxis.BODY]?.takeIf { it.clockwise.type == RotationRequestType.ONE_SHOT } ?: return null
        val bodyToTargetDelta = RotationAngles.absAngleDelta(input.pose.bodyYaw, bodyOptions.clockwise.targetYaw)
        return headDirection.takeIf { bodyToTargetDelta > STANDING_HEAD_BODY_DANGER_ZONE_DEGREES }
    }

    /**
     * Picks the option whose direction RotationAngles.direction gives from the axis's current yaw
     * toward the clockwise option's target, honouring its preference.
     */
    private fun shortestPlan(
        input: RotationDecisionInput,
        axis: RotationAxis,
        options: RotationAxisPlanOptions,
    ): RotationAxisPlan {
        val samplePlan = options.clockwise
        val shortestDirection = RotationAngles.direction(
            currentYaw = input.pose[axis],
            targetYaw = samplePlan.targetYaw,
            preference = samplePlan.directionPreference,
            epsilon = TARGET_EPSILON,
        )
        return options.select(shortestDirection)
    }

    private fun firstAvailableDirection(
        input: RotationDecisionInput,
        options: Map<RotationAxis, RotationAxisPlanOptions>,
        order: List<RotationAxis>,
    ): RotationDirection? = directionFromAxes(input, options, order)

    /**
     * The count restarts at 0 when the instruction changed, otherwise it rises by 1 up to 3. A
     * missing count counts as 3, so an unchanged plan with no recorded ticks runs at full speed.
     */
    private fun transitionTicks(
        input: RotationDecisionInput,
        plans: Map<RotationAxis, RotationAxisPlan>,
    ): Map<RotationAxis, Int> = plans.mapValues { (axis, plan) ->
        val previous = input.memory.planWinners[axis]
        val previousTicks = input.memory.transitionTicks[axis] ?: TRANSITION_RAMP_TICKS
        if (previous.sameInstruction(plan)) {
            (previousTicks + 1).coerceAtMost(TRANSITION_RAMP_TICKS)
        } else {
            0
        }
    }

    /**
     * Target yaw and chosen direction are not compared, so retargeting the same request does not
     * restart the ramp.
     */
    private fun RotationWinnerState?.sameInstruction(plan: RotationAxisPlan): Boolean =
        this != null &&
            requestId == plan.key.requestId &&
            owner == plan.owner &&
            type == plan.type &&
            directionPreference == plan.directionPreference

    /**
     * Only continuous plans with positive speed are scaled. One-shot plans and zero speeds pass
     * through unchanged.
     */
    private fun applyTransitionEnvelope(
        plans: Map<RotationAxis, RotationAxisPlan>,
        transitionTicks: Map<RotationAxis, Int>,
    ): Map<RotationAxis, RotationAxisPlan> = plans.mapValues { (axis, plan) ->
        if (plan !is RotationAxisPlan.Continuous || plan.speedDegreesPerTick <= 0f) return@mapValues plan
        val speedScale = transitionSpeedScale(transitionTicks[axis] ?: TRANSITION_RAMP_TICKS)
        if (speedScale >= 1f) plan else plan.copy(speedDegreesPerTick = plan.speedDegreesPerTick * speedScale)
    }

    /**
     * Smoothstep on (ticks + 1) / 3. Ticks 0 gives progress 1/3 and smooth 0.259, so the scale is
     * 0.518. Ticks 1 gives about 0.831. Ticks 2 gives progress 1 and a scale of 1.
     */
    private fun transitionSpeedScale(ticks: Int): Float {
        if (ticks >= TRANSITION_RAMP_TICKS) return 1f
        val progress = ((ticks + 1).toFloat() / TRANSITION_RAMP_TICKS).coerceIn(0f, 1f)
        val smooth = progress * progress * (3f - 2f * progress)
        return TRANSITION_MIN_SPEED_SCALE + (1f - TRANSITION_MIN_SPEED_SCALE) * smooth
    }

    /**
     * Stores each winner's requested yaw before any clamping. requestTransitionDirection compares
     * against it next tick.
     */
    private fun winnerMemory(winners: Map<RotationAxis, RotationRequest>): Map<RotationAxis, RotationWinnerState> =
        winners.mapValues { (axis, request) ->
            val axisRequest = request.axes.getValue(axis)
            RotationWinnerState(request.id, request.owner, request.type, axisRequest.direction, axisRequest.targetYaw)
        }

    /**
     * Stores the selected plans. transitionTicks compares against these next tick to decide
     * whether to restart a ramp.
     */
    private fun planWinnerMemory(plans: Map<RotationAxis, RotationAxisPlan>): Map<RotationAxis, RotationWinnerState> =
        plans.mapValues { (_, plan) ->
            RotationWinnerState(
                requestId = plan.key.requestId,
                owner = plan.owner,
                type = plan.type,
                directionPreference = plan.directionPreference,
                targetYaw = plan.targetYaw,
            )
        }

    private fun nextMemory(
        input: RotationDecisionInput,
        winners: Map<RotationAxis, RotationRequest>,
        plan: RotationPlan,
        transitionTicks: Map<RotationAxis, Int>,
    ): RotationDecisionMemory {
        // Aligning is computed first because the wait counter resets whenever aligning is true.
        val standingBodyAligning = nextStandingBodyAligning(input, plan)
        return RotationDecisionMemory(
            moving = input.scene.moving,
            dominantDirection = plan.dominantDirection,
            winners = winnerMemory(winners),
            planWinners = planWinnerMemory(plan.axes),
            transitionTicks = transitionTicks,
            standingBodyWaitTicks = nextStandingBodyWaitTicks(input, plan, standingBodyAligning),
            standingBodyAligning = standingBodyAligning,
        )
    }

    /**
     * Starts when the body plan has positive speed and keeps latching until the body is within 1
     * degree of its target or the standing continuous conditions stop holding. The speed read here
     * is after the ramp scaling.
     */
    private fun nextStandingBodyAligning(input: RotationDecisionInput, plan: RotationPlan): Boolean {
        if (input.scene.moving || !input.scene.hasTarget) return false
        val headPlan = plan.axes[RotationAxis.HEAD] as? RotationAxisPlan.Continuous ?: return false
        val bodyPlan = plan.axes[RotationAxis.BODY] as? RotationAxisPlan.Continuous ?: return false
        if (headPlan.type != RotationRequestType.CONTINUOUS) return false
        val headBodyAngle = RotationAngles.absAngleDelta(input.pose.bodyYaw, bodyPlan.targetYaw)
        if (headBodyAngle <= STABLE_EPSILON) return false
        return input.memory.standingBodyAligning || bodyPlan.speedDegreesPerTick > 0f
    }

    /**
     * The counter resets when aligning, moving, without a target, when aligned, or at 75 degrees
     * or more. It rises by 1 while the body is held still, up to 40, and holds while the body
     * moves.
     */
    private fun nextStandingBodyWaitTicks(
        input: RotationDecisionInput,
        plan: RotationPlan,
        standingBodyAligning: Boolean,
    ): Int {
        if (standingBodyAligning) return 0
        if (input.scene.moving || !input.scene.hasTarget) return 0
        val headPlan = plan.axes[RotationAxis.HEAD] as? RotationAxisPlan.Continuous ?: return 0
        val bodyPlan = plan.axes[RotationAxis.BODY] as? RotationAxisPlan.Continuous ?: return 0
        if (headPlan.type != RotationRequestType.CONTINUOUS) return 0
        val headBodyAngle = RotationAngles.absAngleDelta(input.pose.bodyYaw, bodyPlan.targetYaw)
        if (headBodyAngle <= STABLE_EPSILON || headBodyAngle >= HEAD_BODY_MAX_ANGLE_DEGREES) return 0
        return if (bodyPlan.speedDegreesPerTick <= 0f) {
            (input.memory.standingBodyWaitTicks + 1).coerceAtMost(STANDING_BODY_MAX_WAIT_TICKS)
        } else {
            input.memory.standingBodyWaitTicks
        }
    }

    /**
     * Winner is null when every latest request of each type on the axis has expired.
     */
    private data class AxisArbitration(
        val winner: RotationRequest?,
        val supersededAxes: Set<RotationRequestAxisKey>,
    )

    /**
     * A null source leaves decide to use the source of the dominant direction.
     */
    private data class AxisPlanSelection(
        val axes: Map<RotationAxis, RotationAxisPlan>,
        val dominantDirection: RotationDirection,
        val directionSource: RotationDirectionSource? = null,
    )

    /**
     * The dominant direction together with the reason it was chosen.
     */
    private data class DirectionSelection(
        val direction: RotationDirection,
        val source: RotationDirectionSource,
    )
}
