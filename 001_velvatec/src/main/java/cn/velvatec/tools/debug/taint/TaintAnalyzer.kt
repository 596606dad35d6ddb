/*
 * Groups taint events by tick and finds, inside each tick, target-and-method pairs written more
 * than once; each such pair becomes a conflict whose winner is its latest write and whose severity
 * comes from the spread of its numeric values. groupByTick also flags every earlier write in such
 * a pair as overwritten, which changes the event objects passed in, and detectConflicts inherits
 * this because it calls groupByTick. detectAnomalies runs three separate scans over the whole
 * event list, not per tick, and the two statistics methods only count events.
 */
package cn.velvatec.tools.debug.taint

import kotlin.math.abs

/**
 * 时序分析器
 * 
 * 分析污点事件在时间轴上的分布，检测冲突和异常模式
 */
object TaintAnalyzer {

    /**
     * 单个 Tick 的事件时间线
     */
    data class TickTimeline(
        val tick: Int,
        val events: List<TaintEvent>,
        val conflicts: List<TaintConflict>,
        val threadDistribution: Map<ThreadType, Int>
    )

    /**
     * 按 Tick 分组污点事件
     */
    fun groupByTick(events: List<TaintEvent>): Map<Int, TickTimeline> {
        /**
         * The result keeps ticks in the order they first appear in the input, not in numeric
         * order.
         */
        return events.groupBy { it.tickCount }
            .mapValues { (tick, tickEvents) ->
                val sortedEvents = tickEvents.sortedBy { it.eventIndexInTick }
                // Conflicts are found on the index-sorted list, but writers are sorted again by
                // timestamp, so the index order only shapes the timeline's own event list.
                val conflicts = detectConflictsInTick(sortedEvents)
                val threadDist = tickEvents.groupBy { it.threadType }
                    .mapValues { it.value.size }
                
                // 标记被覆盖的事件
                markOverwrittenEvents(sortedEvents)
                
                // The timeline holds the same event objects that markOverwrittenEvents has just
                // flagged, so those flags can be read through it.
                TickTimeline(tick, sortedEvents, conflicts, threadDist)
            }
    }

    /**
     * 检测单个 Tick 内部的冲突
     */
    private fun detectConflictsInTick(events: List<TaintEvent>): List<TaintConflict> {
        val conflicts = mutableListOf<TaintConflict>()
        
        // 按目标 + 方法分组
        val groupedByTargetMethod = events.groupBy { 
            "${it.targetHash}:${it.methodName}" 
        }
        
        // Only pairs with two or more events become conflicts. Because sortedBy is stable, writers
        // with equal timestamps keep their index order, and the last of them wins.
        groupedByTargetMethod.forEach { (_, group) ->
            if (group.size > 1) {
                // 存在多个写入，检测冲突
                val writers = group.map { event ->
                    TaintWriter(
                        event.eventId,
                        event.shortCallPath,
                        event.callerModule,
                        event.newValue,
                        event.timestamp
                    )
                }.sortedBy { it.timestamp }
                
                // 胜者是最后一个写入的
                val winner = writers.last()
                
                // 计算严重程度
                val severity = computeConflictSeverity(writers)
                
                // Every event in a group shares its tick, target and method, so the group's first
                // event supplies all three.
                conflicts.add(
                    TaintConflict(
                        tickCount = group.first().tickCount,
                        targetHash = group.first().targetHash,
                        methodName = group.first().methodName,
                        writers = writers,
                        winningWriter = winner,
                        severity = severity
                    )
                )
            }
        }
        
        return conflicts
    }

    /**
     * 标记被覆盖的事件
     */
    private fun markOverwrittenEvents(events: List<TaintEvent>) {
        // 按目标 + 方法分组，检测覆盖关系
        val groupedByTarget = events.groupBy { 
            "${it.targetHash}:${it.methodName}" 
        }
        
        groupedByTarget.forEach { (_, group) ->
            if (group.size > 1) {
                // Each write points to the one right after it, not to the last one. For writes at
                // t=1, 2 and 3, the first is overwritten by the second and the second by the
                // third, while the third is left unflagged. Flags are never set back to false.
                val sorted = group.sortedBy { it.timestamp }
                for (i in 0 until sorted.size - 1) {
                    sorted[i].apply {
                        overwritten = true
                        overwrittenBy = sorted[i + 1].eventId
                    }
                }
            }
        }
    }

    /**
     * 计算冲突严重程度
     */
    private fun computeConflictSeverity(writers: List<TaintWriter>): ConflictSeverity {
        // The conflict path only passes groups of two or more writers, so this guard is not
        // reached from there.
        if (writers.size < 2) return ConflictSeverity.LOW
        
        // 比较相邻写入数值的差异
        val values = writers.mapNotNull { it.value?.toDoubleOrNull() }
        // With fewer than two numeric values, for example when the values are text, the result is
        // MEDIUM however different the values are.
        if (values.size < 2) return ConflictSeverity.MEDIUM
        
        // Values that do not parse are dropped first, so neighbours here may not be neighbours in
        // write order. For 1.0, 1.005 and 3.0 the differences are 0.005 and 1.995, so the maximum
        // is 1.995 and the result is HIGH.
        val maxDiff = values.zipWithNext { a, b -> abs(a - b) }.maxOrNull() ?: 0.0
        
        return when {
            // The bands are below 0.01 for LOW, from 0.01 up to below 1.0 for MEDIUM, and 1.0 or
            // more for HIGH.
            maxDiff < 0.01 -> ConflictSeverity.LOW
            maxDiff < 1.0 -> ConflictSeverity.MEDIUM
            else -> ConflictSeverity.HIGH
        }
    }

    /**
     * 检测事件中的冲突
     */
    fun detectConflicts(events: List<TaintEvent>): List<TaintConflict> {
        // This rebuilds every timeline, so it also sets the overwritten flags on the given events.
        return groupByTick(events).values
            .flatMap { it.conflicts }
    }

    /**
     * 检测异常模式
     */
    fun detectAnomalies(events: List<TaintEvent>): List<TaintAnomaly> {
        // Results come in scan order: cross-thread writes, then oscillations, then rapid changes.
        val anomalies = mutableListOf<TaintAnomaly>()
        
        // 模式1: 跨线程写入
        anomalies.addAll(detectCrossThreadWrites(events))
        
        // 模式2: 值振荡（A → B → A）
        anomalies.addAll(detectValueOscillation(events))
        
        // 模式3: 短时间内大量修改
        anomalies.addAll(detectRapidChanges(events))
        
        return anomalies
    }

    private fun detectCrossThreadWrites(events: List<TaintEvent>): List<TaintAnomaly> {
        val anomalies = mutableListOf<TaintAnomaly>()
        
        // 按目标分组
        val byTarget = events.groupBy { it.targetHash }
        
        // Events are grouped by target only, across all ticks and methods.
        byTarget.forEach { (targetHash, targetEvents) ->
            val threads = targetEvents.map { it.threadType }.distinct()
            // A target written only by non-GAME threads is not reported. When this passes,
            // nonGameThreads is never empty, because there are at least two distinct threads and
            // one of them is GAME.
            if (threads.size > 1 && ThreadType.GAME in threads) {
                // 非游戏线程写入游戏对象
                val nonGameThreads = threads.filter { it != ThreadType.GAME }
                anomalies.add(
                    TaintAnomaly(
                        type = AnomalyType.CROSS_THREAD_WRITE,
                        description = "对象 $targetHash 被多个线程写入: $threads",
                        relatedEvents = targetEvents.map { it.eventId },
                        suggestion = "检查 ${nonGameThreads.first()} 线程的写入是否线程安全"
                    )
                )
            }
        }
        
        return anomalies
    }

    private fun detectValueOscillation(events: List<TaintEvent>): List<TaintAnomaly> {
        val anomalies = mutableListOf<TaintAnomaly>()
        
        // 按目标+方法分组
        val byTargetMethod = events.groupBy { "${it.targetHash}:${it.methodName}" }
        
        byTargetMethod.forEach { (_, group) ->
            // 只保留有新值的事件，使下标与 values 一一对应
            val sorted = group.sortedBy { it.timestamp }.filter { it.newValue != null }
            val values = sorted.mapNotNull { it.newValue }
            
            // 检测 A → B → A 模式
            if (values.size >= 3) {
                for (i in 0 until values.size - 2) {
                    // Values are compared as strings, so "a", "b", "a" matches but "1.0", "1",
                    // "1.0" does too. The break records only the first match for each target and
                    // method.
                    if (values[i] == values[i + 2] && values[i] != values[i + 1]) {
                        anomalies.add(
                            TaintAnomaly(
                                type = AnomalyType.VALUE_OSCILLATION,
                                description = "值振荡: ${values[i]} -> ${values[i + 1]} -> ${values[i + 2]}",
                                relatedEvents = listOf(sorted[i].eventId, sorted[i + 1].eventId, sorted[i + 2].eventId),
                                suggestion = "可能存在两个系统在互相覆盖对方的值"
                            )
                        )
                        break
                    }
                }
            }
        }
        
        return anomalies
    }

    private fun detectRapidChanges(events: List<TaintEvent>): List<TaintAnomaly> {
        val anomalies = mutableListOf<TaintAnomaly>()
        // Every event for the target counts toward the threshold, even when the events use
        // different methods.
        val threshold = 5  // 同一 Tick 内 5 次及以上修改视为异常
        
        // 按 Tick 和目标分组
        val byTickAndTarget = events.groupBy { "${it.tickCount}:${it.targetHash}" }
        
        byTickAndTarget.forEach { (_, group) ->
            if (group.size >= threshold) {
                anomalies.add(
                    TaintAnomaly(
                        type = AnomalyType.RAPID_CHANGE,
                        description = "Tick ${group.first().tickCount} 内对象 ${group.first().targetHash} 被修改 ${group.size} 次",
                        relatedEvents = group.map { it.eventId },
                        suggestion = "检查是否有循环调用或重复计算"
                    )
                )
            }
        }
        
        return anomalies
    }

    /**
     * 获取调用模式统计
     */
    fun getCallFrequency(events: List<TaintEvent>): Map<String, Int> {
        // toMap keeps insertion order, so the most frequent paths come first, and paths with equal
        // counts keep their first-seen order.
        return events.groupBy { it.shortCallPath }
            .mapValues { it.value.size }
            .toList()
            .sortedByDescending { it.second }
            .toMap()
    }

    /**
     * 获取线程分布统计
     */
    fun getThreadDistribution(events: List<TaintEvent>): Map<String, Int> {
        // The counts are keyed by threadName, unlike the per-tick distribution, which is keyed by
        // threadType.
        return events.groupBy { it.threadName }
            .mapValues { it.value.size }
    }
}
