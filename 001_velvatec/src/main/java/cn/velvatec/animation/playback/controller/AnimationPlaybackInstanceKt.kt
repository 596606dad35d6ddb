/*
 * Derives the sync markers an AnimationPlaybackInstance actually uses by applying its name remap
 * to the origin's markers, and derives the set of distinct names among them.
 */
@file:JvmName("AnimationPlaybackInstanceKt")

package cn.velvatec.animation.playback.controller

import cn.velvatec.animation.playback.sync.AnimationSyncMarker

/**
 * 获取实例实际参与同步的标记列表。
 *
 * 根据 [AnimationPlaybackInstance.syncMarkerNameRemap] 中非空白的映射对原始标记重命名,
 * 无有效映射时直接返回原始标记列表。
 */
fun AnimationPlaybackInstance.effectiveSyncMarkers(): List<AnimationSyncMarker> {
    // Entries with a blank key or a blank value are dropped, so mapping a marker to a blank name
    // leaves it unrenamed.
    val remap = syncMarkerNameRemap
        .filter { it.key.isNotBlank() && it.value.isNotBlank() }
    if (remap.isEmpty()) return origin.syncMarkers
    return origin.syncMarkers.map { marker ->
        val mappedName = remap[marker.markerName] ?: marker.markerName
        // Markers whose name is unchanged keep the same object, and only renamed ones are copied;
        // for example, remap {a→b} turns marker a into a copy named b.
        if (mappedName == marker.markerName) marker else marker.copy(markerName = mappedName)
    }
}

/** 实例实际生效的唯一标记名集合。 */
fun AnimationPlaybackInstance.effectiveUniqueMarkerNames(): Set<String> =
    effectiveSyncMarkers().mapTo(mutableSetOf()) { it.markerName }
