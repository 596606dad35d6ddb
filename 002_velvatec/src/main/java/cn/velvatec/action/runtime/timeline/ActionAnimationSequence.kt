/*
 * Builds a checked timeline of animation segments and maps timeline seconds onto source-animation
 * local time. `resolve` checks and sorts the authored segments, turning each source duration into
 * a timeline span by dividing by its speed. An instance then answers point queries through
 * `sampleAt` and interval queries through `motionRangesBetween`. The second splits intervals that
 * cross cycles into per-cycle pieces and passes each piece to `rangesInInterval`. Both queries
 * clamp input to the same fixed `0..length` axis.
 */
package cn.velvatec.action.runtime.timeline

import cn.velvatec.action.asset.ActionAnimationSegment
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * 已校验的单个 Action 动画时间线。
 *
 * 所有分段共享 `0..length` 时间轴；分段按起点排序且互不重叠，`length` 取最后结束的分段终点与 `minimumLength` 中的较大者。
 *
 * 时间轴上的分段长度已按速度换算；采样时用“时间轴秒 * speedMultiplier”映射到源动画时间。
 */
class ActionAnimationSequence private constructor(
    val segments: List<ActionAnimationSequenceSegment>,
    minimumLength: Double = 0.0,
) {
    /**
     * `maxOf` throws on an empty list, which `resolve` rules out; e.g. segments ending at 1.5 and
     * 2.0 with minimumLength 3.0 give length 3.0.
     */
    val length: Double = max(minimumLength, segments.maxOf(ActionAnimationSequenceSegment::endTime))

    fun sampleAt(actionTime: Double): ActionAnimationSequenceSample {
        val safeTime = actionTime.coerceIn(0.0, length)
        // Segments are sorted by start, so this is the latest segment that has started by the
        // clamped time, with epsilon slack at boundaries.
        val segment = segments
            .lastOrNull { it.startTime <= safeTime + TIME_EPSILON }
            ?: segments.first()
        // E.g. start 1.0, speed 2.0, time 1.5 gives local time 1.0; in a gap after the segment
        // ends, the clamp holds the source's last frame.
        val localTime = (
            (safeTime - segment.startTime) * segment.speedMultiplier
            ).coerceIn(0.0, segment.sourceDuration)
        return ActionAnimationSequenceSample(
            segment = segment,
            animationTime = localTime,
            isTransitionTail = safeTime > segment.endTime + TIME_EPSILON,
        )
    }

    /**
     * 计算一段时间线时间如何切进源动画 local time。
     *
     * 起点和终点显式携带 action cycle；跨圈时依次返回起始圈剩余部分、中间整圈以及结束圈开头部分。
     */
    fun motionRangesBetween(
        fromPosition: Double,
        fromCycle: Long,
        toPosition: Double,
        toCycle: Long,
    ): List<ActionAnimationSequenceRange> {
        // A reversed cycle order yields no motion rather than an error.
        if (toCycle < fromCycle) return emptyList()
        val safeFrom = fromPosition.coerceIn(0.0, length)
        val safeTo = toPosition.coerceIn(0.0, length)
        if (toCycle == fromCycle) {
            // Within one cycle, a non-forward or near-zero move yields nothing; wrapping needs a
            // higher toCycle.
            if (safeTo <= safeFrom + TIME_EPSILON) return emptyList()
            return rangesInInterval(safeFrom, safeTo, fromCycle)
        }

        // E.g. length 3, from 2.0 in cycle 0 to 1.0 in cycle 2 gives [2,3] in cycle 0, [0,3] in
        // cycle 1 and [0,1] in cycle 2.
        return buildList {
            addAll(rangesInInterval(safeFrom, length, fromCycle))
            for (cycle in (fromCycle + 1L) until toCycle) {
                addAll(rangesInInterval(0.0, length, cycle))
            }
            addAll(rangesInInterval(0.0, safeTo, toCycle))
        }
    }

    private fun rangesInInterval(
        fromPosition: Double,
        toPosition: Double,
        cycle: Long,
    ): List<ActionAnimationSequenceRange> {
        if (toPosition <= fromPosition + TIME_EPSILON) return emptyList()
        return segments.mapNotNull { segment ->
            val overlapStart = max(fromPosition, segment.startTime)
            val overlapEnd = min(toPosition, segment.endTime)
            // Segments outside the interval, or only touching it at a point, are dropped, so gaps
            // produce no ranges.
            if (overlapEnd <= overlapStart + TIME_EPSILON) return@mapNotNull null
            ActionAnimationSequenceRange(
                segment = segment,
                fromLocalTime = (overlapStart - segment.startTime) * segment.speedMultiplier,
                toLocalTime = (overlapEnd - segment.startTime) * segment.speedMultiplier,
                cycle = cycle,
            )
        }
    }

    companion object {
        /**
         * Tolerance for floating-point comparisons at segment boundaries and zero-length checks.
         */
        private const val TIME_EPSILON = 0.000001

        /**
         * 校验分段时间线并锁定所有源动画长度快照。
         *
         * 校验覆盖起点从 0 开始、分段互不重叠、速度范围与源动画长度。
         */
        fun resolve(
            authoredSegments: List<ActionAnimationSegment>,
            durationOf: (String) -> Double?,
        ): Result<ActionAnimationSequence> = resolve(authoredSegments, 0.0, durationOf)

        /**
         * 同上，但时间线总长不小于 `minimumLength`。
         */
        fun resolve(
            authoredSegments: List<ActionAnimationSegment>,
            minimumLength: Double,
            durationOf: (String) -> Double?,
        ): Result<ActionAnimationSequence> = runCatching {
            require(authoredSegments.isNotEmpty()) { "Action 没有动画片段。" }
            // Any failed `require` throws, and `runCatching` turns it into a failed Result;
            // sorting ties on start are broken by id, so order is deterministic.
            val resolved = authoredSegments
                .map { segment ->
                    val duration = durationOf(segment.animationName)
                    require(duration != null && duration.isFinite() && duration > 0.0) {
                        "动画片段不存在或长度无效：${segment.animationName}"
                    }
                    require(segment.speedMultiplier.isFinite() && segment.speedMultiplier in 0.1..10.0) {
                        "动画片段速度无效：${segment.animationName}"
                    }
                    require(segment.startTime.isFinite() && segment.startTime >= 0.0) {
                        "动画片段起点无效：${segment.animationName}"
                    }
                    // E.g. a 4-second source at speed 2.0 takes 2 timeline seconds.
                    ActionAnimationSequenceSegment(
                        id = segment.id,
                        animationName = segment.animationName,
                        startTime = segment.startTime,
                        durationSeconds = duration / segment.speedMultiplier,
                        speedMultiplier = segment.speedMultiplier,
                    )
                }.sortedWith(compareBy(ActionAnimationSequenceSegment::startTime, ActionAnimationSequenceSegment::id))
            // Checked after sorting, so the earliest segment must begin at zero whatever the
            // authored order.
            require(abs(resolved.first().startTime) <= TIME_EPSILON) { "第一个动画片段必须从 0 开始。" }
            // 相邻分段不能重叠，但允许中间留空。
            resolved.zipWithNext().forEach { (previous, next) ->
                require(next.startTime + TIME_EPSILON >= previous.endTime) {
                    "动画片段不能重叠：${previous.animationName} / ${next.animationName}"
                }
            }
            // Checked last, so segment errors are reported before a bad minimumLength.
            require(minimumLength.isFinite() && minimumLength >= 0.0)
            ActionAnimationSequence(resolved, minimumLength)
        }
    }
}
