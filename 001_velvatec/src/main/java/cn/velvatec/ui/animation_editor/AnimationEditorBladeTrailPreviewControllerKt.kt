/*
 * Chooses the pose sample times for one trail window and holds the preview's small visibility and
 * replacement tests. Samples run from max(start, now − tail) to min(now, window end) in 0.05 s
 * steps, and the closing time is always included. Example: start 0, duration 1, lifetime 10 and
 * now 0.8 give a 0.5 s tail and eleven samples from 0.3 to 0.8.
 */
package cn.velvatec.ui.animation_editor

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

private const val SAMPLE_STEP_SECONDS = 0.05f
private const val TIME_EPSILON = 0.0001f

internal fun bladeTrailPreviewSampleTimes(
    startTime: Float,
    duration: Float,
    lifetimeTicks: Int,
    currentTime: Float
): List<Float> {
    if (!startTime.isFinite() || !duration.isFinite() || !currentTime.isFinite() || lifetimeTicks <= 0) {
        return emptyList()
    }
    // The lifetime is clamped to 1 to 60 ticks, so the tail never exceeds 3 s and the list holds
    // at most 62 samples.
    val clampedLifetime = lifetimeTicks.coerceIn(1, 60)
    val windowEnd = startTime + duration.coerceAtLeast(0f)
    val tailSeconds = clampedLifetime / 20f
    // The result is empty before the window starts or after its tail has fully faded.
    if (currentTime < startTime - TIME_EPSILON || currentTime > windowEnd + tailSeconds + TIME_EPSILON) {
        return emptyList()
    }
    val sampleStart = max(startTime, currentTime - tailSeconds)
    val sampleEnd = min(currentTime, windowEnd)
    if (sampleEnd < sampleStart - TIME_EPSILON) return emptyList()
    val samples = mutableListOf(sampleStart)
    val maxSamples = clampedLifetime + 2
    // Intermediate samples leave room for the closing sample at sampleEnd.
    var sample = sampleStart + SAMPLE_STEP_SECONDS
    while (sample < sampleEnd - TIME_EPSILON && samples.size < maxSamples - 1) {
        samples += sample
        sample += SAMPLE_STEP_SECONDS
    }
    if (abs(samples.last() - sampleEnd) > TIME_EPSILON) {
        samples += sampleEnd
    }
    return samples
}

internal fun shouldRenderBladeTrailPreview(showMesh: Boolean, showNotifies: Boolean): Boolean {
    return showMesh && showNotifies
}

internal fun shouldReplaceBladeTrailPreview(expectedMeshCount: Int, builtMeshCount: Int): Boolean {
    // Replace the meshes when none were expected or at least one was built.
    return expectedMeshCount == 0 || builtMeshCount > 0
}
