/*
 * Collects per-frame timing samples of an animation graph in memory and turns them into summary
 * statistics, a CSV dump and a Markdown report. Frames enter through either recordFrame overload
 * and are appended to one list in arrival order. buildReport, toCsv and toMarkdown only read that
 * list, so they can be called repeatedly and always reflect everything recorded since the last
 * reset. toMarkdown starts from buildReport and then adds tables from the private aggregation
 * helpers, which share one pattern: per-key nanosecond totals, maxima and sample counts in
 * insertion-ordered maps, converted to milliseconds and sorted by total at the end.
 */
package cn.velvatec.animation_graph.debug.profiler

import cn.velvatec.animation_graph.GraphParallelismMode

class GraphPerformanceProfiler {
    companion object {
        /**
         * Count of earliest recorded frames left out of warmFrameDuration only; every other
         * statistic still includes them. With 10 frames the warm stats cover the 3rd to 10th, and
         * with 2 or fewer frames the drop leaves nothing, so the warm stats fall back to all
         * frames.
         */
        private const val COLD_START_FRAME_COUNT = 2
    }

    /**
     * Kept in recording order, which matters: buildReport takes graphId and entityId from the last
     * element, and the cold-start skip drops by list position, not by frameIndex.
     */
    private val frames = mutableListOf<GraphPerformanceFrame>()

    /**
     * Builds the frame from loose values; the two gap durations default to 0 and diagnostics to
     * the EMPTY instance when callers do not measure them.
     */
    fun recordFrame(
        frameIndex: Long,
        graphId: String,
        entityId: Int,
        updateDurationNs: Long,
        updatePassDurationNs: Long,
        evaluateDurationNs: Long,
        preEvaluateGapNs: Long = 0L,
        postEvaluateGapNs: Long = 0L,
        totalDurationNs: Long,
        activeNodeCount: Int,
        totalNodeCount: Int,
        parallelMode: GraphParallelismMode,
        nodeDurationsNs: Map<String, Long>,
        diagnostics: GraphPerformanceFrameDiagnostics = GraphPerformanceFrameDiagnostics.EMPTY
    ) {
        // nodeDurationsNs is copied with toMap, so a caller that later reuses or clears its own
        // map does not change the stored frame; diagnostics is stored as given.
        frames.add(
            GraphPerformanceFrame(
                frameIndex = frameIndex,
                graphId = graphId,
                entityId = entityId,
                updateDurationNs = updateDurationNs,
                updatePassDurationNs = updatePassDurationNs,
                evaluateDurationNs = evaluateDurationNs,
                preEvaluateGapNs = preEvaluateGapNs,
                postEvaluateGapNs = postEvaluateGapNs,
                totalDurationNs = totalDurationNs,
                activeNodeCount = activeNodeCount,
                totalNodeCount = totalNodeCount,
                parallelMode = parallelMode,
                nodeDurationsNs = nodeDurationsNs.toMap(),
                diagnostics = diagnostics
            )
        )
    }

    /**
     * Stores the frame object as passed, with no copy of its maps, unlike the other overload.
     */
    fun recordFrame(frame: GraphPerformanceFrame) {
        frames.add(frame)
    }

    /**
     * An empty profiler yields a report with frameCount 0 and EMPTY stats everywhere; toMarkdown
     * tests frameCount == 0 to detect this case.
     */
    fun buildReport(): GraphPerformanceReport {
        if (frames.isEmpty()) {
            return GraphPerformanceReport(
                frameCount = 0,
                graphId = "",
                entityId = -1,
                totalDuration = DurationStats.EMPTY,
                updateDuration = DurationStats.EMPTY,
                updatePassDuration = DurationStats.EMPTY,
                evaluateDuration = DurationStats.EMPTY,
                preEvaluateGap = DurationStats.EMPTY,
                postEvaluateGap = DurationStats.EMPTY,
                activeNodeCount = NumericStats.EMPTY,
                warmFrameDuration = DurationStats.EMPTY,
                slowestNodes = emptyList(),
                phaseSummaries = emptyList()
            )
        }

        // Skip the cold-start frames; fall back to all frames when too few were recorded.
        val warmFrames = frames.drop(COLD_START_FRAME_COUNT).ifEmpty { frames }
        // Identity comes from the last frame only, so frames from several graphs or entities
        // recorded into one profiler are mixed into the same statistics. Only the total duration
        // gets a warm-frame variant.
        return GraphPerformanceReport(
            frameCount = frames.size,
            graphId = frames.last().graphId,
            entityId = frames.last().entityId,
            totalDuration = DurationStats.from(frames.map { it.totalDurationNs }),
            updateDuration = DurationStats.from(frames.map { it.updateDurationNs }),
            updatePassDuration = DurationStats.from(frames.map { it.updatePassDurationNs }),
            evaluateDuration = DurationStats.from(frames.map { it.evaluateDurationNs }),
            preEvaluateGap = DurationStats.from(frames.map { it.preEvaluateGapNs }),
            postEvaluateGap = DurationStats.from(frames.map { it.postEvaluateGapNs }),
            activeNodeCount = NumericStats.from(frames.map { it.activeNodeCount.toDouble() }),
            warmFrameDuration = DurationStats.from(warmFrames.map { it.totalDurationNs }),
            slowestNodes = buildSlowestNodeStats(),
            phaseSummaries = buildPhaseSummaries()
        )
    }

    /**
     * Returns an empty string, without even a header, when nothing was recorded. Each row below
     * appends exactly 32 cells in the header's order, so a new column needs both a header name and
     * an append at the same position.
     */
    fun toCsv(): String {
        if (frames.isEmpty()) {
            return ""
        }

        return buildString {
            appendLine(
                "frame,graphId,entityId,totalMs,updateMs,updatePassMs,evaluateMs,preEvaluateGapMs,postEvaluateGapMs," +
                    "stageDurations,inclusivePhaseNodeImplDurations,inclusivePhaseGraphDurations,inclusivePhaseNodeDurations,inclusivePhaseNodeStageDurations," +
                    "activeNodes,totalNodes,parallelMode,phase,stateMachines," +
                    "horizontalSpeed,deltaX,deltaY,deltaZ,locomotionIntentActive,locomotionRecentlyMoving,locomotionBlendForward,locomotionBlendLeft,blendSpaceActive," +
                    "activeNodeIds,activeNodeImplIds,slowestNode,slowestNodeMs"
            )
            for (frame in frames) {
                // Largest node duration of the frame; ties go to the entry met first in the map's
                // iteration order, and an empty map gives null, written as an empty name and 0.000
                // ms.
                val slowest = frame.nodeDurationsNs.maxByOrNull { it.value }
                val diagnostics = frame.diagnostics
                // Same suffix test as in toMarkdown and buildPhaseSummaries; changing it in one
                // place alone would make the CSV and the Markdown counts disagree.
                val blendSpaceActive = diagnostics.activeNodeImplIds.values.any { it.endsWith("blend_space_player") }
                append(frame.frameIndex)
                append(',')
                append(escapeCsv(frame.graphId))
                append(',')
                append(frame.entityId)
                append(',')
                append(formatMs(frame.totalDurationNs))
                append(',')
                append(formatMs(frame.updateDurationNs))
                append(',')
                append(formatMs(frame.updatePassDurationNs))
                append(',')
                append(formatMs(frame.evaluateDurationNs))
                append(',')
                append(formatMs(frame.preEvaluateGapNs))
                append(',')
                append(formatMs(frame.postEvaluateGapNs))
                append(',')
                // Each map is flattened to key:ms pairs joined by "|", for example a stage taking
                // 1_500_000 ns becomes a:1.500, and the whole cell is then escaped because keys
                // may contain commas.
                append(escapeCsv(formatDurationMap(diagnostics.stageDurationsNs)))
                append(',')
                append(escapeCsv(formatDurationMap(diagnostics.phaseNodeImplDurationsNs)))
                append(',')
                append(escapeCsv(formatDurationMap(diagnostics.phaseGraphDurationsNs)))
                append(',')
                append(escapeCsv(formatDurationMap(diagnostics.phaseNodeDurationsNs)))
                append(',')
                append(escapeCsv(formatDurationMap(diagnostics.phaseNodeStageDurationsNs)))
                append(',')
                append(frame.activeNodeCount)
                append(',')
                append(frame.totalNodeCount)
                append(',')
                // Enum names are plain identifiers and cannot hold a comma or quote, so this cell
                // is written without escaping.
                append(frame.parallelMode.name)
                append(',')
                append(escapeCsv(diagnostics.phase))
                append(',')
                // State machines are flattened as key:value joined by "|", using each value's
                // toString.
                append(escapeCsv(diagnostics.stateMachines.entries.joinToString("|") { "${it.key}:${it.value}" }))
                append(',')
                // format uses Locale.ROOT, so the decimal separator is always a dot and never a
                // comma that would split the cell.
                append(format(diagnostics.horizontalSpeed))
                append(',')
                append(format(diagnostics.deltaX))
                append(',')
                append(format(diagnostics.deltaY))
                append(',')
                append(format(diagnostics.deltaZ))
                append(',')
                // Looked up by fixed parameter names; a name missing from the frame gives an empty
                // cell, a Boolean gives 1 or 0.
                append(formatParameter(diagnostics.graphParameters["locomotion_intent_active"]))
                append(',')
                append(formatParameter(diagnostics.graphParameters["locomotion_recently_moving"]))
                append(',')
                append(formatParameter(diagnostics.graphParameters["locomotion_blend_forward"]))
                append(',')
                append(formatParameter(diagnostics.graphParameters["locomotion_blend_left"]))
                append(',')
                // Written as true or false, unlike Boolean graph parameters, which formatParameter
                // writes as 1 or 0.
                append(blendSpaceActive)
                append(',')
                append(escapeCsv(diagnostics.activeNodes.joinToString("|")))
                append(',')
                append(escapeCsv(diagnostics.activeNodeImplIds.entries.joinToString("|") { "${it.key}:${it.value}" }))
                append(',')
                append(escapeCsv(slowest?.key.orEmpty()))
                append(',')
                append(formatMs(slowest?.value ?: 0L))
                // Ends the row with a line feed, so the output has one line per recorded frame
                // after the header.
                appendLine()
            }
        }
    }

    /**
     * Statistics come from buildReport, while the moved, blend-space, phase and slow-frame
     * sections read the frame list directly.
     */
    fun toMarkdown(): String {
        val report = buildReport()
        if (report.frameCount == 0) {
            return "# Graph Performance Report\n\nNo frames captured.\n"
        }

        return buildString {
            appendLine("# Graph Performance Report")
            appendLine()
            appendLine("- Graph: ${report.graphId}")
            appendLine("- Entity: ${report.entityId}")
            appendLine("- Frames: ${report.frameCount}")
            // A frame counts as moved when its horizontal speed exceeds 0.001; buildPhaseSummaries
            // uses the same threshold, so its per-phase counts add up to this total.
            val movedCount = frames.count { it.diagnostics.horizontalSpeed > 0.001 }
            appendLine("- Moved frames: $movedCount/${report.frameCount}")
            val blendSpaceCount = frames.count { frame -> frame.diagnostics.activeNodeImplIds.values.any { it.endsWith("blend_space_player") } }
            appendLine("- BlendSpace active frames: $blendSpaceCount/${report.frameCount}")
            // Lists phases in order of first appearance and omits blank ones, whereas the phase
            // table groups blank phases under "unknown".
            val phases = frames.map { it.diagnostics.phase }.filter { it.isNotBlank() }.distinct()
            if (phases.isNotEmpty()) {
                appendLine("- Phases: ${phases.joinToString(", ")}")
            }
            appendLine()
            appendLine("| Metric | Avg ms | P95 ms | P99 ms | Max ms |")
            appendLine("| --- | ---: | ---: | ---: | ---: |")
            appendMetric("Total", report.totalDuration)
            appendMetric("Update", report.updateDuration)
            appendMetric("UpdatePass", report.updatePassDuration)
            appendMetric("Evaluate", report.evaluateDuration)
            appendMetric("PreEvaluateGap", report.preEvaluateGap)
            appendMetric("PostEvaluateGap", report.postEvaluateGap)
            appendMetric("Warm Frames", report.warmFrameDuration)
            appendLine()
            // Rows appear in order of each phase's first frame, since groupBy keeps keys in
            // insertion order.
            appendLine("| Phase | Frames | Moved | BlendSpace | Avg ms | P95 ms | P99 ms | Max ms | PreGap Avg | PostGap Avg |")
            appendLine("| --- | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: | ---: |")
            for (phase in report.phaseSummaries) {
                appendLine(
                    "| ${phase.phase} | ${phase.frameCount} | ${phase.movedFrameCount} | ${phase.blendSpaceFrameCount} | " +
                        "${format(phase.totalDuration.averageMs)} | ${format(phase.totalDuration.percentile95Ms)} | " +
                        "${format(phase.totalDuration.percentile99Ms)} | ${format(phase.totalDuration.maxMs)} | " +
                        "${format(phase.preEvaluateGap.averageMs)} | ${format(phase.postEvaluateGap.averageMs)} |"
                )
            }
            appendLine()
            appendLine("| Slow Frame | Phase | Total ms | Update ms | Evaluate ms | PreGap ms | PostGap ms | Slowest Node | Slowest Node ms | State Machines |")
            appendLine("| ---: | --- | ---: | ---: | ---: | ---: | ---: | --- | ---: | --- |")
            // The 12 frames with the largest total duration; sortedByDescending is stable, so
            // equal totals keep recording order. State machines are joined with <br> so they stack
            // inside one table cell.
            for (frame in frames.sortedByDescending { it.totalDurationNs }.take(12)) {
                val slowest = frame.nodeDurationsNs.maxByOrNull { it.value }
                appendLine(
                    "| ${frame.frameIndex} | ${frame.diagnostics.phase} | ${formatMs(frame.totalDurationNs)} | ${formatMs(frame.updateDurationNs)} | " +
                        "${formatMs(frame.evaluateDurationNs)} | ${formatMs(frame.preEvaluateGapNs)} | ${formatMs(frame.postEvaluateGapNs)} | " +
                        "${slowest?.key.orEmpty()} | ${formatMs(slowest?.value ?: 0L)} | ${frame.diagnostics.stateMachines.entries.joinToString("<br>") { "${it.key}:${it.value}" }} |"
                )
            }
            appendLine()
            appendLine("| Bridge Stage | Total ms | Max ms | Samples |")
            appendLine("| --- | ---: | ---: | ---: |")
            // Rows are cut after sorting by total time, so only the largest 16 stages are shown
            // here; the CSV keeps every stage of every frame.
            for (stage in buildStageStats().take(16)) {
                appendLine("| ${stage.stageName} | ${format(stage.totalMs)} | ${format(stage.maxMs)} | ${stage.samples} |")
            }
            appendLine()
            appendLine("| Inclusive Execution Phase / Node Impl | Total ms | Max ms | Samples |")
            appendLine("| --- | ---: | ---: | ---: |")
            // Each breakdown table has its own row cap (24 here and for graph and node, 32 for
            // node stages), applied after the descending sort by total.
            for (item in buildDurationMapStats { it.diagnostics.phaseNodeImplDurationsNs }.take(24)) {
                appendLine("| ${item.key} | ${format(item.totalMs)} | ${format(item.maxMs)} | ${item.samples} |")
            }
            appendLine()
            appendLine("| Inclusive Execution Phase / Graph | Total ms | Max ms | Samples |")
            appendLine("| --- | ---: | ---: | ---: |")
            for (item in buildDurationMapStats { it.diagnostics.phaseGraphDurationsNs }.take(24)) {
                appendLine("| ${item.key} | ${format(item.totalMs)} | ${format(item.maxMs)} | ${item.samples} |")
            }
            appendLine()
            appendLine("| Inclusive Execution Phase / Node | Total ms | Max ms | Samples |")
            appendLine("| --- | ---: | ---: | ---: |")
            for (item in buildDurationMapStats { it.diagnostics.phaseNodeDurationsNs }.take(24)) {
                appendLine("| ${item.key} | ${format(item.totalMs)} | ${format(item.maxMs)} | ${item.samples} |")
            }
            appendLine()
            appendLine("| Inclusive Execution Phase / Node Stage | Total ms | Max ms | Samples |")
            appendLine("| --- | ---: | ---: | ---: |")
            for (item in buildDurationMapStats { it.diagnostics.phaseNodeStageDurationsNs }.take(32)) {
                appendLine("| ${item.key} | ${format(item.totalMs)} | ${format(item.maxMs)} | ${item.samples} |")
            }
            appendLine()
            appendLine("| Node | Total ms | Max ms | Samples |")
            appendLine("| --- | ---: | ---: | ---: |")
            // Nodes are ranked by accumulated time across all frames, not by their single worst
            // frame.
            for (node in report.slowestNodes.take(16)) {
                appendLine("| ${node.nodeId} | ${format(node.totalMs)} | ${format(node.maxMs)} | ${node.samples} |")
            }
        }
    }

    /**
     * Returns a snapshot list, so later recording or reset does not change it; the frame objects
     * themselves are shared.
     */
    fun frames(): List<GraphPerformanceFrame> = frames.toList()

    /**
     * After clearing, buildReport returns the empty form and toCsv an empty string until new
     * frames arrive.
     */
    fun reset() {
        frames.clear()
    }

    /**
     * Sums every node's durations in nanoseconds before converting, so per-frame rounding never
     * accumulates. A node timed at 2, 5 and 1 ms in three frames reports total 8, max 5 and 3
     * samples.
     */
    private fun buildSlowestNodeStats(): List<NodeDurationStats> {
        val totals = LinkedHashMap<String, Long>()
        val maxes = LinkedHashMap<String, Long>()
        val samples = LinkedHashMap<String, Int>()
        for (frame in frames) {
            for ((nodeId, duration) in frame.nodeDurationsNs) {
                totals[nodeId] = (totals[nodeId] ?: 0L) + duration
                // The running maximum starts from 0, so a node whose durations are all negative
                // reports a max of 0.
                maxes[nodeId] = maxOf(maxes[nodeId] ?: 0L, duration)
                samples[nodeId] = (samples[nodeId] ?: 0) + 1
            }
        }
        return totals.map { (nodeId, total) ->
            NodeDurationStats(
                nodeId = nodeId,
                totalMs = nsToMs(total),
                maxMs = nsToMs(maxes[nodeId] ?: 0L),
                samples = samples[nodeId] ?: 0
            )
        }.sortedByDescending { it.totalMs }
    }

    /**
     * Frames with a blank phase are grouped under "unknown". Every group holds at least one frame,
     * so DurationStats.from never receives an empty list here.
     */
    private fun buildPhaseSummaries(): List<PhaseDurationStats> {
        return frames.groupBy { it.diagnostics.phase.ifBlank { "unknown" } }.map { (phase, phaseFrames) ->
            PhaseDurationStats(
                phase = phase,
                frameCount = phaseFrames.size,
                movedFrameCount = phaseFrames.count { it.diagnostics.horizontalSpeed > 0.001 },
                blendSpaceFrameCount = phaseFrames.count { frame -> frame.diagnostics.activeNodeImplIds.values.any { it.endsWith("blend_space_player") } },
                totalDuration = DurationStats.from(phaseFrames.map { it.totalDurationNs }),
                updateDuration = DurationStats.from(phaseFrames.map { it.updateDurationNs }),
                evaluateDuration = DurationStats.from(phaseFrames.map { it.evaluateDurationNs }),
                preEvaluateGap = DurationStats.from(phaseFrames.map { it.preEvaluateGapNs }),
                postEvaluateGap = DurationStats.from(phaseFrames.map { it.postEvaluateGapNs })
            )
        }
    }

    /**
     * Same accumulation as buildSlowestNodeStats, keyed by stage name from each frame's
     * diagnostics instead of node id.
     */
    private fun buildStageStats(): List<StageDurationStats> {
        val totals = LinkedHashMap<String, Long>()
        val maxes = LinkedHashMap<String, Long>()
        val samples = LinkedHashMap<String, Int>()
        for (frame in frames) {
            for ((stageName, duration) in frame.diagnostics.stageDurationsNs) {
                totals[stageName] = (totals[stageName] ?: 0L) + duration
                maxes[stageName] = maxOf(maxes[stageName] ?: 0L, duration)
                samples[stageName] = (samples[stageName] ?: 0) + 1
            }
        }
        return totals.map { (stageName, total) ->
            StageDurationStats(
                stageName = stageName,
                totalMs = nsToMs(total),
                maxMs = nsToMs(maxes[stageName] ?: 0L),
                samples = samples[stageName] ?: 0
            )
        }.sortedByDescending { it.totalMs }
    }

    /**
     * The selector chooses which map of each frame to aggregate, letting one routine serve all
     * four phase breakdowns. samples counts the frames in which a key appeared, not how often it
     * ran inside a frame.
     */
    private fun buildDurationMapStats(
        selector: (GraphPerformanceFrame) -> Map<String, Long>
    ): List<BreakdownDurationStats> {
        val totals = LinkedHashMap<String, Long>()
        val maxes = LinkedHashMap<String, Long>()
        val samples = LinkedHashMap<String, Int>()
        for (frame in frames) {
            for ((key, duration) in selector(frame)) {
                totals[key] = (totals[key] ?: 0L) + duration
                maxes[key] = maxOf(maxes[key] ?: 0L, duration)
                samples[key] = (samples[key] ?: 0) + 1
            }
        }
        return totals.map { (key, total) ->
            BreakdownDurationStats(
                key = key,
                totalMs = nsToMs(total),
                maxMs = nsToMs(maxes[key] ?: 0L),
                samples = samples[key] ?: 0
            )
        }.sortedByDescending { it.totalMs }
    }

    /**
     * Writes one row of average, P95, P99 and max in the column order of the metric table header.
     */
    private fun StringBuilder.appendMetric(name: String, stats: DurationStats) {
        appendLine(
            "| $name | ${format(stats.averageMs)} | ${format(stats.percentile95Ms)} | " +
                "${format(stats.percentile99Ms)} | ${format(stats.maxMs)} |"
        )
    }

    /**
     * Dividing by a Double keeps the fraction: 1_234_567 ns becomes 1.234567 ms.
     */
    private fun nsToMs(ns: Long): Double = ns / 1_000_000.0

    private fun formatMs(ns: Long): String = format(nsToMs(ns))

    /**
     * Rounds to three decimals, so 1.234567 ms prints as 1.235.
     */
    private fun format(value: Double): String = String.format(java.util.Locale.ROOT, "%.3f", value)

    /** Numbers are written like durations, anything else as text, a missing value as an empty cell. */
    private fun formatParameter(value: Any?): String = when (value) {
        // Numbers pass through the duration formatter, so an integer parameter of 3 is written as
        // 3.000.
        null -> ""
        is Boolean -> if (value) "1" else "0"
        is Number -> format(value.toDouble())
        else -> escapeCsv(value.toString())
    }

    /**
     * Produces the unescaped pair list; callers escape the finished cell. An empty map gives an
     * empty cell.
     */
    private fun formatDurationMap(durationsNs: Map<String, Long>): String =
        durationsNs.entries.joinToString("|") { "${it.key}:${formatMs(it.value)}" }

    /** Quotes a cell holding a comma, quote or line break, doubling its quotes. */
    private fun escapeCsv(value: String): String {
        // Values without these characters are returned unchanged, so plain ids stay bare; a"b,c
        // becomes "a""b,c" wrapped in quotes.
        if (value.none { it == ',' || it == '"' || it == '\n' || it == '\r' }) return value
        return "\"" + value.replace("\"", "\"\"") + "\""
    }
}
