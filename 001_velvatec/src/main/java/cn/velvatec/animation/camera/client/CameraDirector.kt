/*
 * Each render frame, this picks one camera request, blends from the previous target toward it,
 * smooths the result with a lag solver and passes it to a caller-supplied finalize step, caching
 * the outcome by frame key. Data flows from resolve through selectRequest and updateViewTarget,
 * then evaluate, withWeights, lagSolver.advance and finalizePose. The transition state, the frame
 * cache and the lag solver are shared across calls, and the lag solver advances only on frames
 * that are actually evaluated. reset clears the cache and then either drops everything at once or
 * starts an exit fade from the pose the camera currently shows.
 */
package cn.velvatec.animation.camera.client

import kotlin.math.abs

internal class CameraDirector<M : Any> {
    /**
     * Snapshot of a transition at one frame time, where alpha is the progress after the curve is
     * applied.
     */
    private data class EvaluatedTarget<M>(
        val pose: CameraClientRuntime.CameraPose,
        val weights: CameraChannelWeights,
        val metadata: M?,
        val alpha: Float,
        val curve: CameraTransitionCurve,
        val phase: CameraTransitionPhase,
    )

    /**
     * Mutable record of the current transition; a null targetIdentity marks an exit that fades
     * weights to zero, and completionEmitted lets a finished exit be reported for exactly one
     * frame before the state is dropped.
     */
    private data class ViewTargetState<M>(
        var targetIdentity: Any?,
        var metadata: M?,
        var fromPose: CameraClientRuntime.CameraPose?,
        var fromWeights: CameraChannelWeights,
        var toPose: CameraClientRuntime.CameraPose?,
        var toWeights: CameraChannelWeights,
        var startFrameTime: Double,
        var durationSeconds: Float,
        var curve: CameraTransitionCurve,
        var phase: CameraTransitionPhase,
        var completionEmitted: Boolean = false,
    )

    private var viewTarget: ViewTargetState<M>? = null
    /**
     * Long.MIN_VALUE serves as the "nothing cached" key, and reset restores it.
     */
    private var cachedKey: Long = Long.MIN_VALUE
    private var cachedFrame: CameraDirectorFrame<M>? = null
    private val lagSolver = CameraLagSolver()

    var enterBlendSeconds: Float = 0.15f
    var switchBlendSeconds: Float = 0.12f
    var exitBlendSeconds: Float = 0.15f
    var defaultCurve: CameraTransitionCurve = CameraTransitionCurve.EASE_IN_OUT
    var lagConfig: CameraLagConfig = CameraLagConfig()

    fun resolve(
        renderFrame: CameraRenderFrame,
        requests: () -> List<CameraDirectorRequest<M>>,
        finalizePose: (CameraClientRuntime.CameraPose, CameraRenderFrame) -> CameraPipelineResult,
    ): CameraDirectorLookup<M> {
        // A repeated key returns the cached frame without calling requests or finalizePose, so the
        // lag solver is not advanced twice for the same frame.
        if (cachedKey == renderFrame.key) {
            return CameraDirectorLookup(cachedFrame, evaluated = false)
        }

        val selected = selectRequest(requests())
        val evaluated = updateViewTarget(
            request = selected,
            frameTime = renderFrame.frameTime,
        )
        // A null evaluation means there is no target and no exit in progress; that null frame is
        // still cached under this key.
        val resolved = evaluated?.let { target ->
            val weighted = withWeights(
                pose = target.pose,
                weights = target.weights,
            )
            val lagged = lagSolver.advance(
                target = weighted,
                targetFrameTime = renderFrame.frameTime,
                config = lagConfig,
            )
            val pipeline = finalizePose(lagged, renderFrame)
            CameraDirectorFrame(
                renderFrame = renderFrame,
                pose = pipeline.pose,
                request = selected,
                trace = CameraDirectorTrace(
                    rawPose = selected?.pose ?: target.pose,
                    transitionPose = weighted,
                    lagPose = lagged,
                    collisionPose = pipeline.collisionPose,
                    finalPose = pipeline.pose,
                    transitionAlpha = target.alpha,
                    transitionCurve = target.curve,
                    transitionPhase = target.phase,
                    collisionBlocked = pipeline.collisionBlocked,
                    collisionFraction = pipeline.collisionFraction,
                    armDistance = pipeline.armDistance,
                ),
            )
        }

        cachedKey = renderFrame.key
        cachedFrame = resolved
        return CameraDirectorLookup(frame = resolved, evaluated = true)
    }

    fun peek(): CameraDirectorFrame<M>? = cachedFrame

    fun reset(cut: Boolean, frameTime: Double = Double.NaN) {
        // The start time is the given time if finite, otherwise the last cached frame time,
        // otherwise NaN; a NaN start makes rawElapsed return 1, so the exit ends at once.
        val startTime = if (frameTime.isFinite()) frameTime else cachedFrame?.renderFrame?.frameTime ?: frameTime
        cachedKey = Long.MIN_VALUE
        cachedFrame = null
        if (cut) {
            viewTarget = null
            lagSolver.reset()
            return
        }

        // Freezes the blended pose at startTime and fades only its weights to zero over
        // exitBlendSeconds, seeding the lag solver with that pose.
        val frozen = viewTarget?.let { state -> evaluate(state, startTime) }
        if (frozen == null) {
            viewTarget = null
            lagSolver.reset()
        } else {
            val exitState = ViewTargetState<M>(
                targetIdentity = null,
                metadata = null,
                fromPose = frozen.pose,
                fromWeights = frozen.weights,
                toPose = frozen.pose,
                toWeights = CameraChannelWeights.ZERO,
                startFrameTime = startTime,
                durationSeconds = exitBlendSeconds,
                curve = defaultCurve,
                phase = CameraTransitionPhase.EXIT,
            )
            viewTarget = exitState
            lagSolver.seed(frozen.pose, startTime)
        }
    }

    private fun selectRequest(requests: List<CameraDirectorRequest<M>>): CameraDirectorRequest<M>? {
        // Requests with an aggregate weight at or below MIN_WEIGHT are ignored; the rest are
        // ranked by highest priority, then highest aggregate weight. For example, with priority 2
        // at 0.5 and 0.499995 and priority 1 at 0.9, both priority-2 requests tie because they
        // differ by no more than WEIGHT_TIE_EPSILON.
        val weighted = requests.filter { request -> request.weights.aggregate > MIN_WEIGHT }
        if (weighted.isEmpty()) return null

        val topPriority = weighted.maxOf { it.priority }
        val priorityGroup = weighted.filter { it.priority == topPriority }
        val maxWeight = priorityGroup.maxOf { it.weights.aggregate }
        val tied = priorityGroup.filter { abs(it.weights.aggregate - maxWeight) <= WEIGHT_TIE_EPSILON }
        // Among tied requests keep the current target, otherwise take the lowest stable key.
        val currentIdentity = viewTarget?.targetIdentity
        return tied.firstOrNull { it.identity == currentIdentity }
            ?: tied.minBy { it.stableKey }
    }

    private fun updateViewTarget(
        request: CameraDirectorRequest<M>?,
        frameTime: Double,
    ): EvaluatedTarget<M>? {
        val state = viewTarget
        val current = when {
            // On first entry there is no from pose, so evaluate uses toPose for both ends and only
            // the weights ramp up from zero.
            state == null -> {
                if (request == null) return null
                ViewTargetState(
                    targetIdentity = request.identity,
                    metadata = request.metadata,
                    fromPose = null,
                    fromWeights = CameraChannelWeights.ZERO,
                    toPose = request.pose,
                    toWeights = request.weights.clamped(),
                    startFrameTime = frameTime,
                    durationSeconds = request.transition.durationSeconds.finiteDuration(enterBlendSeconds),
                    curve = request.transition.curve,
                    phase = CameraTransitionPhase.ENTER,
                ).also { viewTarget = it }
            }

            // Any change of identity, including to or from null, restarts the blend from the pose
            // frozen at this frame, so a mid-blend switch continues from where the camera is.
            state.targetIdentity != request?.identity -> {
                val frozen = evaluate(state, frameTime)
                val nextPhase = when {
                    // A null request means exit, leaving an exit means enter, and any other change
                    // is a switch.
                    request == null -> CameraTransitionPhase.EXIT
                    state.targetIdentity == null -> CameraTransitionPhase.ENTER
                    else -> CameraTransitionPhase.SWITCH
                }
                ViewTargetState(
                    targetIdentity = request?.identity,
                    metadata = request?.metadata,
                    fromPose = frozen?.pose,
                    fromWeights = frozen?.weights ?: CameraChannelWeights.ZERO,
                    toPose = request?.pose ?: frozen?.pose,
                    toWeights = request?.weights?.clamped() ?: CameraChannelWeights.ZERO,
                    startFrameTime = frameTime,
                    durationSeconds = when (nextPhase) {
                        CameraTransitionPhase.EXIT -> exitBlendSeconds
                        CameraTransitionPhase.SWITCH -> switchBlendSeconds
                        else -> request?.transition?.durationSeconds.finiteDuration(enterBlendSeconds)
                    },
                    curve = request?.transition?.curve ?: defaultCurve,
                    phase = nextPhase,
                ).also { viewTarget = it }
            }

            else -> {
                // Same identity: the target is updated in place without restarting the blend.
                // During a continuing exit, the null request keeps the old toPose and zero
                // weights.
                state.metadata = request?.metadata
                state.toPose = request?.pose ?: state.toPose
                state.toWeights = request?.weights?.clamped() ?: CameraChannelWeights.ZERO
                // If the frame time moves more than FRAME_EPSILON before the start, the start
                // moves back to it, so progress counts from the earlier time.
                if (frameTime < state.startFrameTime - FRAME_EPSILON) {
                    state.startFrameTime = frameTime
                }
                state
            }
        }

        val evaluated = evaluate(current, frameTime) ?: return null
        // A finished exit is returned once, marked EXIT, with completionEmitted set; the next call
        // clears the state and the lag solver and returns null.
        if (
            current.targetIdentity == null &&
            evaluated.weights.aggregate <= MIN_WEIGHT &&
            rawElapsed(current, frameTime) >= 1f
        ) {
            return if (!current.completionEmitted) {
                current.completionEmitted = true
                evaluated.copy(phase = CameraTransitionPhase.EXIT)
            } else {
                viewTarget = null
                lagSolver.reset()
                null
            }
        }
        // A transition with a target becomes ACTIVE once its progress reaches 1, and this is
        // stored, so later frames keep that phase.
        if (rawElapsed(current, frameTime) >= 1f && current.targetIdentity != null) {
            current.phase = CameraTransitionPhase.ACTIVE
        }
        return evaluated.copy(phase = current.phase)
    }

    private fun evaluate(state: ViewTargetState<M>, frameTime: Double): EvaluatedTarget<M>? {
        // The target pose falls back to fromPose; if both are null, nothing can be evaluated.
        val to = state.toPose ?: state.fromPose ?: return null
        val rawAlpha = rawElapsed(state, frameTime)
        // The same curved alpha drives both the pose interpolation and the weight interpolation.
        val alpha = state.curve.transform(rawAlpha)
        return EvaluatedTarget(
            pose = CameraRuntimeMath.interpolatePose(state.fromPose ?: to, to, alpha),
            weights = state.fromWeights.lerp(state.toWeights, alpha),
            metadata = state.metadata,
            alpha = alpha,
            curve = state.curve,
            phase = state.phase,
        )
    }

    /**
     * Returns progress in [0, 1]. A non-finite or near-zero duration, or a non-finite frame or start
     * time, counts as already finished. For example, start 10.0, duration 0.15, frame 10.06 gives 0.4.
     */
    private fun rawElapsed(state: ViewTargetState<M>, frameTime: Double): Float {
        val duration = state.durationSeconds
        if (!duration.isFinite() || duration <= FRAME_EPSILON) return 1f
        if (!frameTime.isFinite() || !state.startFrameTime.isFinite()) return 1f
        return ((frameTime - state.startFrameTime) / duration).toFloat().coerceIn(0f, 1f)
    }

    /**
     * Null, NaN, infinite or negative durations use the fallback, which is itself clamped to at
     * least zero; for example, a fallback of -1 becomes 0, and rawElapsed treats that as already
     * finished.
     */
    private fun Float?.finiteDuration(fallback: Float): Float =
        if (this != null && this.isFinite() && this >= 0f) this else fallback.coerceAtLeast(0f)

    /**
     * Copies the blended channel weights onto the pose so that the lag solver and finalizePose
     * both see the current blend strength.
     */
    private fun withWeights(
        pose: CameraClientRuntime.CameraPose,
        weights: CameraChannelWeights,
    ): CameraClientRuntime.CameraPose = pose.copy(
        weight = weights.aggregate,
        positionWeight = weights.position,
        rotationWeight = weights.rotation,
        fovWeight = weights.fov,
    )

    companion object {
        // Tie tolerance for aggregate weights, the weight threshold below which a request or an
        // exit counts as gone, and the tolerance for durations and backward time.
        private const val WEIGHT_TIE_EPSILON = 0.00001f
        private const val MIN_WEIGHT = 0.0001f
        private const val FRAME_EPSILON = 0.00001f
    }
}
