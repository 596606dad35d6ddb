/*
 * Keeps timed delays keyed by a generated id, and optionally by a trimmed logical id. A delay's
 * callback runs only when a caller polls updateDelays with a time at or past the delay's end. The
 * current time is an explicit nowMs if given, otherwise the last synced timeline value, otherwise
 * the wall clock. Both startDelay and updateDelays sync the timeline, so later queries without
 * nowMs read that stored value. logicalDelayIds points each logical id at its newest delay, and
 * the delay and cancel methods keep it in step with activeDelays.
 */
package cn.velvatec.state_tree.runtime

import cn.velvatec.npc.DbeNpc
import java.util.concurrent.ConcurrentHashMap

/**
 * 状态树延迟管理器
 * 负责管理状态树中的延迟操作
 */
class StateTreeDelayManager {

    /**
     * Snapshot of one delay: a start of 1000 with a 500 ms duration gives an endTime of 1500.
     */
    data class DelayInfo(
        val id: String,
        val logicalId: String,
        val startTime: Long,
        val endTime: Long,
        val durationMs: Long,
        val callback: (() -> Unit)?,
        val blocking: Boolean = false // 是否为阻塞延迟
    ) {
        /**
         * Clamped at zero, so a query at time 1600 against an end of 1500 returns 0 rather than
         * -100.
         */
        fun getRemainingTime(nowMs: Long = System.currentTimeMillis()): Long {
            return (endTime - nowMs).takeIf { it > 0 } ?: 0L
        }

        fun isCompleted(nowMs: Long = System.currentTimeMillis()): Boolean {
            return nowMs >= endTime
        }

        /**
         * Elapsed time over duration, kept within 0..1: at time 1250, with a start of 1000 and a
         * duration of 500, this gives 0.5.
         */
        fun getProgress(nowMs: Long = System.currentTimeMillis()): Double {
            val elapsed = nowMs - startTime
            return (elapsed.toDouble() / durationMs).coerceIn(0.0, 1.0)
        }
    }

    /**
     * Delay id to delay info. It holds every pending delay until that delay is fired, cancelled or
     * cleared.
     */
    private val activeDelays = ConcurrentHashMap<String, DelayInfo>()
    private var delayCounter = 0L
    /**
     * Last time stored by syncTimeline. Once set, it replaces the wall clock for any call that
     * passes no nowMs.
     */
    private var timelineMs = 0L
    private var timelineInitialized = false
    /**
     * Logical id to the id of the latest delay started under it. Older delays that share a logical
     * id stay only in activeDelays.
     */
    private val logicalDelayIds = ConcurrentHashMap<String, String>()

    /**
     * Order of precedence: the explicit argument, then the synced timeline, then
     * System.currentTimeMillis.
     */
    private fun resolveNowMs(nowMs: Long? = null): Long {
        return nowMs ?: if (timelineInitialized) timelineMs else System.currentTimeMillis()
    }

    fun syncTimeline(nowMs: Long) {
        timelineMs = nowMs
        timelineInitialized = true
    }

    /**
     * 开始延迟操作
     */
    fun startDelay(
        durationMs: Long,
        callback: (() -> Unit)? = null,
        nowMs: Long? = null,
        blocking: Boolean = false,
        logicalId: String = "",
        replaceExisting: Boolean = false
    ): String {
        val startTime = resolveNowMs(nowMs)
        // The timeline moves to the start time, even when that time was passed in explicitly.
        syncTimeline(startTime)
        val cleanLogicalId = logicalId.trim()
        // When replacing, every delay under this logical id is removed first, and none of their
        // callbacks run.
        if (replaceExisting && cleanLogicalId.isNotEmpty()) {
            cancelLogicalDelay(cleanLogicalId)
        }
        // The counter keeps ids distinct within this instance, even when two delays start in the
        // same millisecond.
        delayCounter++
        val delayId = "delay_${delayCounter}_${System.currentTimeMillis()}"
        
        val endTime = startTime + durationMs
        val delayInfo = DelayInfo(
            id = delayId,
            logicalId = cleanLogicalId,
            startTime = startTime,
            endTime = endTime,
            durationMs = durationMs,
            callback = callback,
            blocking = blocking
        )
        
        activeDelays[delayId] = delayInfo
        if (cleanLogicalId.isNotEmpty()) {
            // This overwrites any earlier mapping, so only the newest delay is reachable through
            // the map.
            logicalDelayIds[cleanLogicalId] = delayId
        }
        
        DbeNpc.LOGGER.debug("StateTreeDelayManager: Started delay {} for {}ms", delayId, durationMs)
        return delayId
    }

    /**
     * 取消延迟操作
     */
    fun cancelDelay(delayId: String): Boolean {
        val removed = activeDelays.remove(delayId)
        if (removed != null) {
            if (removed.logicalId.isNotEmpty()) {
                // The two-argument remove unmaps the key only if it still points at this delay, so
                // a newer delay's mapping survives.
                logicalDelayIds.remove(removed.logicalId, delayId)
            }
            DbeNpc.LOGGER.debug("StateTreeDelayManager: Cancelled delay {}", delayId)
            return true
        }
        return false
    }

    fun cancelLogicalDelay(logicalId: String): Int {
        val cleanLogicalId = logicalId.trim()
        if (cleanLogicalId.isEmpty()) {
            return 0
        }

        var removedCount = 0
        // The mapped delay is removed first. The scan below then catches older delays with the
        // same logical id, so two such delays give a count of 2.
        logicalDelayIds.remove(cleanLogicalId)?.let { delayId ->
            if (activeDelays.remove(delayId) != null) {
                removedCount++
            }
        }

        activeDelays.entries
            .filter { it.value.logicalId == cleanLogicalId }
            .map { it.key }
            .forEach { delayId ->
                if (activeDelays.remove(delayId) != null) {
                    removedCount++
                }
            }

        if (removedCount > 0) {
            DbeNpc.LOGGER.debug(
                "StateTreeDelayManager: Cancelled {} delay(s) by logical id {}",
                removedCount,
                cleanLogicalId
            )
        }
        return removedCount
    }

    /**
     * 检查延迟是否已完成
     */
    fun isDelayCompleted(delayId: String, nowMs: Long? = null): Boolean {
        val info = activeDelays[delayId]
        return if (info != null) {
            resolveNowMs(nowMs) >= info.endTime
        } else {
            // Unknown ids read as finished here, and likewise as 0 ms remaining and 1.0 progress
            // below.
            true // 不存在的延迟视为已完成
        }
    }

    /**
     * 获取延迟剩余时间
     */
    fun getRemainingTime(delayId: String, nowMs: Long? = null): Long {
        return activeDelays[delayId]?.let { info ->
            (info.endTime - resolveNowMs(nowMs)).takeIf { it > 0 } ?: 0L
        } ?: 0L
    }

    /**
     * 获取延迟进度（0.0-1.0）
     */
    fun getDelayProgress(delayId: String, nowMs: Long? = null): Double {
        val info = activeDelays[delayId] ?: return 1.0
        val currentTime = resolveNowMs(nowMs)
        val elapsed = currentTime - info.startTime
        return (elapsed.toDouble() / info.durationMs).coerceIn(0.0, 1.0)
    }

    /**
     * 更新所有活动延迟，执行已到期延迟的回调
     * @return 完成的延迟数量
     */
    fun updateDelays(nowMs: Long? = null): Int {
        val currentTime = resolveNowMs(nowMs)
        syncTimeline(currentTime)
        // Expired delays are collected into a list before any removal. Callbacks that start or
        // cancel delays therefore change the map, not the list being iterated.
        val completedDelays = activeDelays.values.filter { currentTime >= it.endTime }
        
        completedDelays.forEach { delayInfo ->
            // 移除延迟
            if (activeDelays.remove(delayInfo.id) == null) return@forEach
            if (delayInfo.logicalId.isNotEmpty()) {
                logicalDelayIds.remove(delayInfo.logicalId, delayInfo.id)
            }
            
            // 执行回调
            try {
                delayInfo.callback?.invoke()
                DbeNpc.LOGGER.debug("StateTreeDelayManager: Delay {} completed", delayInfo.id)
            } catch (e: Exception) {
                DbeNpc.LOGGER.error("StateTreeDelayManager: Error executing delay callback for {}", delayInfo.id, e)
            }
        }
        
        return completedDelays.size
    }

    /**
     * 是否有活动的延迟
     */
    fun hasActiveDelays(): Boolean = activeDelays.isNotEmpty()

    /**
     * 是否有阻塞的延迟
     */
    fun hasBlockingDelays(): Boolean = activeDelays.values.any { it.blocking }

    /**
     * 获取活动延迟数量
     */
    fun getActiveDelayCount(): Int = activeDelays.size

    /**
     * 清除所有延迟
     */
    fun clearAllDelays() {
        val count = activeDelays.size
        // No callbacks run. The counter and the timeline are left as they are.
        activeDelays.clear()
        logicalDelayIds.clear()
        if (count > 0) {
            DbeNpc.LOGGER.debug("StateTreeDelayManager: Cleared {} active delays", count)
        }
    }

    /**
     * 获取所有活动延迟信息
     */
    fun getActiveDelayInfos(): List<DelayInfo> {
        return activeDelays.values.toList()
    }
}
