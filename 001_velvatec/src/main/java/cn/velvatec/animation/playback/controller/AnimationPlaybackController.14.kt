package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.sync.AnimationSyncGroupLogic
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerMath
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerPosition
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickContext
import cn.velvatec.animation.playback.sync.AnimationSyncMarkerTickRecord
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import java.util.Locale
import kotlin.math.abs
import kotlin.math.absoluteValue

class AnimationPlaybackController(private val animatable: AnimationAnimatable<*>) {
    /** 上一次自动传送检测记录的实体位置。 */
    private var lastTeleportPos: Vec3? = null

    /**
     * 上一次记录位置所在维度的 key。
     *
     * 维度发生变化时，无论位置距离多少都视为一次传送。
     */
    private var lastTeleportLevelKey: ResourceKey<net.minecraft.world.level.Level>? = null
    /** 为 true 时，下一次检测只重新记录基准位置，不判定传送。 */
    private var pendingTeleportCheck = false

    private val teleportHorizontalThresholdSq: Double
    private val teleportVerticalThreshold: Double
    private val syncGroupStates: MutableMap<String, SyncGroupRuntimeState> = mutableMapOf()

    /**
     * 根据实体相对上次记录位置的维度变化、水平距离平方和垂直距离判断是否发生了瞬移，
     * 判定为瞬移时调用 [onTeleport]，随后更新基准位置。
     */
    private fun autoDetectTeleport() {
        val entity = animatable.animatable as? Entity ?: return
        val levelKey = entity.level().dimension()
        val pos = entity.position()
        // On the first call, or when a check is pending, this block is skipped and the code below
        // only records the baseline position and dimension. A dimension change counts as a
        // teleport however close the two positions are.
        if (!pendingTeleportCheck && lastTeleportPos != null && lastTeleportLevelKey != null) {
            val lastPos = lastTeleportPos!!
            val delta = pos.subtract(lastPos)
            // Squared horizontal distance is compared with a squared threshold, so no square root
            // is needed. If the threshold square were 64, a delta of (6, 0, 6) gives 72 and counts
            // as a teleport.
            val horizontalDistanceSq = delta.x * delta.x + delta.z * delta.z
            val verticalDistance = abs(delta.y)
            val teleported = levelKey != lastTeleportLevelKey ||
                horizontalDistanceSq > teleportHorizontalThresholdSq ||
                verticalDistance > teleportVerticalThreshold
            if (teleported && DbeCore.LOGGER.isDebugEnabled) {
                DbeCore.LOGGER.debug(
                    "[AnimTeleportDetectDiag] entity={} tick={} levelChanged={} horizontalDistanceSq={} horizontalThresholdSq={} verticalDistance={} verticalThreshold={} lastPos=({}, {}, {}) pos=({}, {}, {}) caller=checkTeleport",
                    entity.id,
                    entity.level().gameTime,
                    levelKey != lastTeleportLevelKey,
                    String.format(Locale.ROOT, "%.4f", horizontalDistanceSq),
                    String.format(Locale.ROOT, "%.4f", teleportHorizontalThresholdSq),
                    String.format(Locale.ROOT, "%.4f", verticalDistance),
                    String.format(Locale.ROOT, "%.4f", teleportVerticalThreshold),
                    String.format(Locale.ROOT, "%.4f", lastPos.x),
                    String.format(Locale.ROOT, "%.4f", lastPos.y),
                    String.format(Locale.ROOT, "%.4f", lastPos.z),
                    String.format(Locale.ROOT, "%.4f", pos.x),
                    String.format(Locale.ROOT, "%.4f", pos.y),
                    String.format(Locale.ROOT, "%.4f", pos.z)
                )
            }
            if (teleported) {
                onTeleport()
            }
            // The baseline moves every call, so each check compares only against the previous
            // call. A slow drift never adds up to a teleport.
            lastTeleportPos = pos
            lastTeleportLevelKey = levelKey
            return
        }
        lastTeleportPos = pos
        lastTeleportLevelKey = levelKey
        pendingTeleportCheck = false
    }

    /**
     * 解析同步组成员 ID，优先使用显式覆盖，避免多个实例共享动画名时发生身份冲突。
     */
    private fun buildSyncMemberId(instance: AnimationPlaybackInstance): String =
        instance.syncMemberIdOverride
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?: "${instance.animIndex.name}#${System.identityHashCode(instance)}"

    /**
     * 将播放实例快照转换成纯同步组算法使用的成员结构。
     */
    private fun buildSyncMember(instance: AnimationPlaybackInstance): AnimationSyncGroupLogic.SyncMember =
        AnimationSyncGroupLogic.SyncMember(
            memberId = buildSyncMemberId(instance),
            instance = instance,
            syncRole = instance.syncRole,
            currentWeight = instance.currentWeight,
            phase = instance.state,
            actualLoop = instance.effectiveLoop,
            maxLength = instance.maxLength,
            typedTime = instance.typedTime,
            hasBeenFullWeight = instance.hasBeenFullWeight,
            markers = instance.effectiveSyncMarkers(),
            uniqueMarkerNames = instance.effectiveUniqueMarkerNames(),
            playbackRateHint = instance.syncPlaybackRateHint,
            moveDelta = instance.syncPlaybackMoveDelta,
            overridePositionWhenJoiningSyncGroupAsLeader = instance.overridePositionWhenJoiningSyncGroupAsLeader
        )

    /**
     * 将播放实例当前时间归一化到 `[0, 1]`，并在无法计算长度时回退到从头起点。
     */
    private fun normalizedTimeOf(instance: AnimationPlaybackInstance): Float {
        val maxLength = instance.maxLength
        // Zero, negative, NaN or infinite lengths map to the start (0) instead of dividing by
        // them.
        if (!maxLength.isFinite() || maxLength <= 1e-6f) {
            return 0f
        }
        return (instance.typedTime / maxLength).coerceIn(0f, 1f)
    }

    /**
     * 记录同步组运行时的采样值。
     *
     * 同一来源再次记录时，上次的 `lastSourceTime` 和标记位置会作为本次的起点。
     */
    private fun recordSyncGroupRuntimeState(
        state: SyncGroupRuntimeState,
        leader: AnimationPlaybackInstance,
        leaderMemberId: String?,
        source: AnimationPlaybackInstance,
        sourceNormalizedTime: Float,
        resolvedMode: AnimationSyncGroupLogic.SyncMode,
        validMarkers: Set<String>,
        markerPosition: AnimationSyncMarkerPosition?,
        markerTickContext: AnimationSyncMarkerTickContext? = null,
        reasonCode: String = syncReasonForResult(resolvedMode, validMarkers)
    ) {
        // Continuity is keyed on the leader member id. When a different leader is recorded, the
        // previous time and marker position are dropped and are not used as the start point.
        val sameSource = state.lastSourceId == leaderMemberId
        val previousSourceTime = state.lastSourceTime.takeIf { sameSource }
        // The start position comes from the tick context first, then from the last recorded end
        // for the same source, and otherwise falls back to INVALID.
        val syncStartPosition = markerTickContext?.markerSyncStartPosition
            ?: (if (sameSource) state.lastMarkerPosition else null)
            ?: AnimationSyncMarkerPosition.INVALID
        val syncEndPosition = markerPosition
            ?: AnimationSyncMarkerPosition.INVALID

        state.lastLeader = leader
        state.lastSourceId = leaderMemberId
        state.lastSourceTime = source.typedTime
        state.lastNormalizedTime = sourceNormalizedTime
        state.lastSyncMode = resolvedMode
        state.lastValidMarkers = validMarkers
        state.lastMarkerPosition = markerPosition
        state.lastMarkerSyncStartPosition = syncStartPosition
        // An end position from the tick context overrides the raw marker position. The tick record
        // below is built from whichever of the two is stored.
        state.lastMarkerSyncEndPosition = markerTickContext?.markerSyncEndPosition ?: syncEndPosition
        state.lastMarkerTickRecord = buildMarkerTickRecord(source, state.lastMarkerSyncEndPosition)
        // The context list is copied. Otherwise markers are computed only in MARKER mode with a
        // valid position. A null previousTime (new source) is passed straight through to the
        // calculation.
        state.lastMarkersPassedThisTick =
            markerTickContext?.markersPassedThisTick?.toList()
            ?: if (resolvedMode == AnimationSyncGroupLogic.SyncMode.MARKER && markerPosition?.isValid() == true) {
                AnimationSyncMarkerMath.computeMarkersPassedThisTick(
                    markers = source.effectiveSyncMarkers(),
                    validMarkers = validMarkers,
                    previousTime = previousSourceTime,
                    currentTime = source.typedTime,
                    maxLength = source.maxLength,
                    actualLoop = source.effectiveLoop,
                    playbackRateHint = source.syncPlaybackRateHint
                )
            } else {
                emptyList()
            }
        state.lastReasonCode = reasonCode
    }

    /**
     * Resetting the mode to LENGTH makes timeToClosestMarker return null until the next record.
     */
    private fun clearSyncGroupRuntimeState(state: SyncGroupRuntimeState, reasonCode: String) {
        state.lastLeader = null
        state.lastSourceId = null
        state.lastSourceTime = null
        state.lastNormalizedTime = 0f
        state.lastSyncMode = AnimationSyncGroupLogic.SyncMode.LENGTH
        state.lastValidMarkers = emptySet()
        state.lastMarkerPosition = null
        state.lastMarkerTickRecord = AnimationSyncMarkerTickRecord()
        state.lastMarkerSyncStartPosition = AnimationSyncMarkerPosition.INVALID
        state.lastMarkerSyncEndPosition = AnimationSyncMarkerPosition.INVALID
        state.lastMarkersPassedThisTick = emptyList()
        state.lastNotifyFollowers = emptySet()
        state.lastExcludedExclusiveLeaders = emptySet()
        state.lastReasonCode = reasonCode
    }

    /**
     * 当没有可参与同步的成员时区分原因。
     *
     * 只要有候选成员被排除在同步组之外，就返回 `transition_role_gated`，否则返回 `no_eligible_members`。
     *
     * @param candidates 同步组的候选成员列表。
     * @return 对应的 reason code。
     */
    private fun syncReasonForNoEligibleMembers(
        candidates: List<AnimationSyncGroupLogic.SyncMember>
    ): String {
        return when {
            // One gated candidate is enough to report gating, even if the others were ineligible
            // for other reasons.
            candidates.any { it.shouldExcludeFromGroup() } -> "transition_role_gated"
            else -> "no_eligible_members"
        }
    }

    /** 按同步结果给出 reason code。 */
    private fun syncReasonForResult(
        mode: AnimationSyncGroupLogic.SyncMode,
        validMarkers: Set<String>
    ): String {
        return when {
            mode == AnimationSyncGroupLogic.SyncMode.MARKER -> "synced_marker"
            // LENGTH mode with no common markers is reported separately from a LENGTH sync chosen
            // while markers did exist.
            validMarkers.isEmpty() -> "length_fallback_no_common_markers"
            else -> "synced_length"
        }
    }

    /**
     * 根据同步边界位置构建前后两个标记的 tick 记录；没有标记边界时返回空记录。
     */
    private fun buildMarkerTickRecord(source: AnimationPlaybackInstance, markerPosition: AnimationSyncMarkerPosition): AnimationSyncMarkerTickRecord {
        // Without a marker boundary both sides stay at the default pair.
        if (!markerPosition.hasMarkerBoundary()) {
            return AnimationSyncMarkerTickRecord()
        }
        return AnimationSyncMarkerTickRecord(
            buildMarkerPair(source, markerPosition.previousMarkerIndex, isPreviousMarker = true),
            buildMarkerPair(source, markerPosition.nextMarkerIndex, isPreviousMarker = false)
        )
    }

    /**
     * 计算单侧标记相对当前时间的时间差；循环动画取绝对值最小的那一个方向。
     *
     * @param markerIndex 当前侧边界对应的标记索引；`-1` 表示该侧没有标记，此时以动画起点或终点计算。
     * @param isPreviousMarker 当前收集的是 previous 还是 next 侧 marker。
     * @return 该边界侧写入 tick 记录的标记结果。
     */
    private fun buildMarkerPair(
        source: AnimationPlaybackInstance,
        markerIndex: Int,
        isPreviousMarker: Boolean
    ): AnimationSyncMarkerTickRecord.MarkerPair {
        val maxLength = source.maxLength
        // A degenerate length yields default pairs, matching normalizedTimeOf's fallback.
        if (!maxLength.isFinite() || maxLength <= 1e-6f) {
            return AnimationSyncMarkerTickRecord.MarkerPair()
        }
        val currentNormalized = normalizeMarkerTime(source.typedTime, maxLength)
        // Index -1 means no marker on that side, so the animation edge is used. With length 2 and
        // current 0.5, previous gives -0.5 (back to the start) and next gives 1.5 (to the end).
        if (markerIndex == -1) {
            val fallbackTimeToMarker = if (isPreviousMarker) {
                -currentNormalized
            } else {
                maxLength - currentNormalized
            }
            return AnimationSyncMarkerTickRecord.MarkerPair(-1, fallbackTimeToMarker)
        }
        // An index past the current marker list yields a default pair and is not an error.
        val marker = source.effectiveSyncMarkers().getOrNull(markerIndex)
            ?: return AnimationSyncMarkerTickRecord.MarkerPair()
        val looping = source.effectiveLoop == AnimationLoop.TRUE
        val markerNormalized = normalizeMarkerTime(marker.time, maxLength)
        val directDelta = markerNormalized - currentNormalized
        val timeToMarker = if (!looping) {
            directDelta
        } else {
            // Looping picks the shortest wrapped distance. With length 2, current 1.8 and marker
            // 0.2, the direct delta -1.6 loses to -1.6 + 2 = 0.4.
            listOf(directDelta, directDelta - maxLength, directDelta + maxLength)
                .minByOrNull(Float::absoluteValue)
                ?: directDelta
        }
        return AnimationSyncMarkerTickRecord.MarkerPair(markerIndex, timeToMarker)
    }

    private fun normalizeMarkerTime(time: Float, maxLength: Float): Float {
        if (maxLength <= 1e-6f) {
            return 0f
        }
        // Kotlin's % keeps the dividend's sign, so -0.5 % 2 is -0.5. Adding the length maps it to
        // 1.5, inside [0, maxLength).
        val normalized = time % maxLength
        return if (normalized < 0f) normalized + maxLength else normalized
    }

    /**
     * 查询同步组里“前一个/后一个”标记相对当前时间的时间差。
     *
     * 返回值取自同步组运行时最近一次记录的标记 tick 信息；
     * 同步组当前不是 `MARKER` 模式时返回 `null`。
     *
     * @param groupName 待查询的同步组名称。
     * @param markerName 待查询的标记名称。
     * @return 若目标标记是最近记录的前一个或后一个标记，则返回相对时间；否则返回 `null`。
     */
    fun timeToClosestMarker(
        groupName: String,
        markerName: String
    ): Float? {
        // Names are trimmed before lookup, so the keys in syncGroupStates must be stored trimmed
        // too.
        val normalizedGroupName = groupName.trim().takeIf { it.isNotEmpty() } ?: return null
        if (markerName.isBlank()) {
            return null
        }
        val groupState = syncGroupStates[normalizedGroupName] ?: return null
        if (groupState.lastSyncMode != AnimationSyncGroupLogic.SyncMode.MARKER) {
            return null
        }
        val markerPosition = groupState.lastMarkerSyncEndPosition
        val markerTickRecord = groupState.lastMarkerTickRecord
        // If the previous and next markers share a name, the previous branch matches first and
        // wins.
        return when (markerName) {
            markerPosition.previousMarkerName -> markerTickRecord.previousMarker.timeToMarker
            markerPosition.nextMarkerName -> markerTickRecord.nextMarker.timeToMarker
            else -> null
        }
    }
}
