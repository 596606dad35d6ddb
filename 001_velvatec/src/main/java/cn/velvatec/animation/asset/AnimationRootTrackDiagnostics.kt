/*
 * Summarizes the position track of a clip's root bone, looked up as "root" and then "Root", for
 * diagnostic output. summarize takes the earliest and latest keyframes' post values as start and
 * end, plus their difference. describe and hasMeaningfulRootDelta build on that summary and fall
 * back when there is no root bone or it has no position keys.
 */
package cn.velvatec.animation.asset

import org.joml.Vector3f
import java.util.Locale
import kotlin.math.abs

object AnimationRootTrackDiagnostics {
    fun summarize(animation: AnimationClip): AnimationRootTrackSummary? {
        val root = animation.bones["root"] ?: animation.bones["Root"] ?: return null
        if (root.position.isEmpty()) return null

        // Sorting by time makes first and last the earliest and latest keyframes whatever order
        // the map yields; with a single key, start equals end and delta is zero.
        val samples = root.position.entries.sortedBy { it.key }
        val first = samples.first()
        val last = samples.last()
        val start = Vector3f(
            first.value.post.x.toFloat(),
            first.value.post.y.toFloat(),
            first.value.post.z.toFloat()
        )
        val end = Vector3f(
            last.value.post.x.toFloat(),
            last.value.post.y.toFloat(),
            last.value.post.z.toFloat()
        )
        // JOML's sub changes its receiver, so copying end first keeps the summary's end vector
        // intact.
        val delta = Vector3f(end).sub(start)
        return AnimationRootTrackSummary(samples.size, first.key, last.key, start, end, delta)
    }

    fun describe(animation: AnimationClip): String {
        val summary = summarize(animation) ?: return "root.position=none length=${animation.animationLength.format()}"
        return buildString {
            append("keys=")
            append(summary.keyCount)
            append(" time=")
            append(summary.startTime.format())
            append("..")
            append(summary.endTime.format())
            append(" start=")
            append(summary.start.format())
            append(" end=")
            append(summary.end.format())
            append(" delta=")
            append(summary.delta.format())
            append(" length=")
            append(animation.animationLength.format())
        }
    }

    fun hasMeaningfulRootDelta(animation: AnimationClip): Boolean {
        val delta = summarize(animation)?.delta ?: return false
        // A movement above 0.01 on any one axis counts; for example, (0, 0.005, -0.02) is
        // meaningful because of z.
        return abs(delta.x) > 0.01f || abs(delta.y) > 0.01f || abs(delta.z) > 0.01f
    }

    data class AnimationRootTrackSummary(
        val keyCount: Int,
        val startTime: Float,
        val endTime: Float,
        val start: Vector3f,
        val end: Vector3f,
        val delta: Vector3f
    )

    // Four decimals with trailing zeros and a dangling point removed.
    private fun Float.format(): String {
        /**
         * For example, 1.5 becomes "1.5000" and then "1.5", while 2.0 ends as "2".
         */
        return String.format(Locale.ROOT, "%.4f", this).trimEnd('0').trimEnd('.')
    }

    private fun Vector3f.format(): String {
        return "(${x.format()}, ${y.format()}, ${z.format()})"
    }
}
