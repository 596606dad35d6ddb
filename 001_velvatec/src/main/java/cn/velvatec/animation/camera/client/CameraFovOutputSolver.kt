/*
 * Computes the field of view to output each frame. While a target key is present it blends from
 * the base FOV toward the authored FOV by weight. After the target is released, it eases the last
 * offset from the base back to zero. Results are cached per frame key, so a repeat call in the
 * same frame returns the same value. reset clears every cached and exit field.
 */
package cn.velvatec.animation.camera.client

internal class CameraFovOutputSolver {
    /**
     * Long.MIN_VALUE together with a NaN lastOutput means nothing is cached yet.
     */
    private var lastFrameKey: Long = Long.MIN_VALUE
    private var activeTargetKey: String? = null
    private var exiting = false
    private var exitFrom = Float.NaN
    private var exitBase = Float.NaN
    private var lastOutput = Float.NaN

    fun resolve(
        frameKey: Long,
        baseFov: Double,
        authoredFov: Float,
        authoredWeight: Float,
        targetKey: String?,
        transitionAlpha: Float = Float.NaN,
        transitionPhase: CameraTransitionPhase? = null,
    ): Double {
        // Any later call with the same frame key returns the cached value and ignores its new
        // arguments.
        if (frameKey == lastFrameKey && lastOutput.isFinite()) return lastOutput.toDouble()

        val base = baseFov.toFloat().fovOutput()
        val authored = authoredFov.fovOutput()
        val output = if (targetKey != null) {
            // A new or changed key cancels any exit in progress, so the blend starts again from
            // the base.
            if (activeTargetKey != targetKey) {
                activeTargetKey = targetKey
                exiting = false
                exitFrom = Float.NaN
                exitBase = Float.NaN
            }
            val weight = authoredWeight.coerceIn(0f, 1f)
            // Example: base 70, authored 30, weight 0.5 gives 70 + (-40 × 0.5) = 50.
            base + (authored - base) * weight
        } else {
            // Remember the offset from the base FOV at the moment the target is released.
            if (activeTargetKey != null && !exiting) {
                // With no finite earlier output this falls back to base, which makes the exit
                // offset zero.
                exitFrom = lastOutput.takeIf { it.isFinite() } ?: base
                exitBase = base
                activeTargetKey = null
                exiting = true
            }
            // A finite EXIT-phase alpha drives progress; otherwise it is inverted weight, so
            // weight 1 means no progress.
            val progress = if (transitionPhase == CameraTransitionPhase.EXIT && transitionAlpha.isFinite()) {
                transitionAlpha.coerceIn(0f, 1f)
            } else {
                (1f - authoredWeight).coerceIn(0f, 1f)
            }
            if (exiting && exitFrom.isFinite() && exitBase.isFinite()) {
                // The offset rides on the current base. Example: exitFrom 50, exitBase 70, base
                // now 75, progress 0.25 gives 75 + (-20 × 0.75) = 60.
                base + (exitFrom - exitBase) * (1f - progress)
            } else {
                base
            }
        }.fovOutput()

        lastOutput = output
        lastFrameKey = frameKey

        // Once progress reaches about 1, the exit state clears, so later untargeted frames return
        // the plain base.
        if (exiting) {
            val progress = if (transitionPhase == CameraTransitionPhase.EXIT && transitionAlpha.isFinite()) {
                transitionAlpha.coerceIn(0f, 1f)
            } else {
                (1f - authoredWeight).coerceIn(0f, 1f)
            }
            if (progress >= 1f - EPSILON) {
                exiting = false
                exitFrom = Float.NaN
                exitBase = Float.NaN
            }
        }
        return output.toDouble()
    }

    fun reset() {
        lastFrameKey = Long.MIN_VALUE
        activeTargetKey = null
        exiting = false
        exitFrom = Float.NaN
        exitBase = Float.NaN
        lastOutput = Float.NaN
    }

    /**
     * Every output is clamped to 1..160 degrees, including cached ones.
     */
    private fun Float.fovOutput(): Float = coerceIn(MIN_FOV, MAX_FOV)

    private companion object {
        const val MIN_FOV = 1.0f
        const val MAX_FOV = 160.0f
        const val EPSILON = 1.0e-4f
    }
}
