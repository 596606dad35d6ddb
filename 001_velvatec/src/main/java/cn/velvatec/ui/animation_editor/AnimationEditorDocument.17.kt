package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.playback.notify.AnimationNotifyKind
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyScriptCodec
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.common.authoring.AuthoringFieldSchema
import cn.velvatec.tools.common.authoring.AuthoringFieldType
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser

internal class AnimationEditorDocument(
    initialFeedbackMessage: String,
    initialStatusMessage: String,
    initialSidebarTab: AnimationEditorSidebarTab,
    initialTimelineEditTab: AnimationEditorTimelineEditTab,
    initialViewportMode: AnimationEditorViewportMode,
    initialPlaybackSpeed: Float,
    initialPlaybackRangePreset: AnimationEditorPlaybackRangePreset,
    initialCustomRangeStartSeconds: Float,
    initialCustomRangeEndSeconds: Float,
    initialAssetSearchQuery: String,
    initialNotifyNameFilter: AnimationEditorNotifyNameFilter,
    initialNotifyNameSearchQuery: String,
    initialAssetHistory: MutableList<String>,
    initialAssetHistoryIndex: Int,
    initialFeedbackSeverity: AnimationEditorFeedbackSeverity,
    initialDiagnosticsReport: AnimationDiagnosticsReport?,
    initialSuppressedDiagnosticKeys: MutableSet<String>,
    initialEditingBoneName: String,
    initialSelectedBones: MutableList<String>,
    initialBoneClipboardTranslation: Vec3,
    initialBoneClipboardRotation: Vec3,
    initialBoneClipboardScale: Vec3,
    initialAnimationSet: AnimationClipSet?,
    initialPreviewPlan: AnimationPlaybackPlan?,
    initialLoadedModelIndex: ModelIndex?,
    initialLoadedTextureTag: String?,
    initialMaxOnionSkinFrames: Int,
    initialPreviewLoopOverride: Boolean?,
    initialSelectedLoopViewportPreviewEnabled: Boolean,
    initialDebugGeneralSearchQuery: String,
    initialDebugCommonLimit: Int,
    initialDebugStateMachineLimit: Int,
    initialDebugLayerLimit: Int,
    initialDebugMeshDebugLimit: Int,
    initialDebugEventsLimit: Int,
    initialDebugWarningsLimit: Int,
    initialDebugMeshExportMode: AnimationEditorStateDebugExportMode,
    initialDebugMeshExportFormat: AnimationEditorStateDebugExportFormat,
    initialDebugMeshShowDetailedPanel: Boolean,
    initialDebugWatchFields: MutableSet<AnimationEditorStateDebugSection>,
    initialTemporaryNotifyScrubSession: Boolean,
    initialNotifyDragSession: AnimationEditorNotifyDragSession?,
    initialNotifyStateResizeSession: AnimationEditorNotifyStateResizeSession?,
    initialNotifyStateMarqueeSession: AnimationEditorNotifyStateMarqueeSession?,
    initialSyncMarkerDragSession: AnimationEditorSyncMarkerDragSession?,
    initialPostDragSelectionGuardNodeKey: String?,
    initialPostDragSelectionGuardDeadlineTime: Float,
    initialPendingNotifyElementSelectionNodeKey: String?,
    initialPendingNotifyElementSelectionPoint: AnimationEditorScreenPoint?,
    initialNotifyElementKeyboardMoveActive: Boolean,
    initialActiveTimelineRulerDrag: AnimationEditorTimelineRulerDragSession?,
    initialAnimationDiagnosticsCacheState: AnimationEditorAnimationDiagnosticsCacheState?,
    initialMeshDebugDiagnosticsCacheState: AnimationEditorMeshDebugDiagnosticsCacheState?,
    initialPreparedSessionState: AnimationEditorPreparedSessionState?,
    initialSelectedMeshSequenceDebugAssetPath: String?,
    initialSelectedMeshSequenceDebugSubAssetName: String?,
    initialSelectedMeshSequenceDebugCurrentState: String?,
    initialRecentCompatibleAssetSelections: MutableList<AnimationEditorRecentCompatibleAssetSelection>,
    initialRecentOtherAssetSelections: MutableList<AnimationEditorRecentAssetSelection>,
    initialRecentTimelineJumpTimesSeconds: MutableList<Float>,
    initialPendingClipDeletionName: String?,
    initialOpenAnimationsScrollElement: ScrollElement?,
    initialOpenAnimationsHorizontalScrollElement: ScrollElement?,
    initialTimelineHorizontalScrollElement: ScrollElement?,
    initialAssetScrollElement: ScrollElement?,
    initialTimelineSelectedRowsScrollElement: ScrollElement?,
    initialTimelineScrollElement: ScrollElement?,
    initialTimelineRowPanelScrollElement: ScrollElement?,
    initialInspectorScrollElement: ScrollElement?,
    initialInspectorRightColumnScrollElement: ScrollElement?,
    initialNotifyScrollElement: ScrollElement?,
    initialMeshSequenceDebugKeyframeScrollElement: ScrollElement?,
    initialMeshSequenceDebugKeyframeListScrollElement: ScrollElement?,
    initialMeshSequenceDebugKeyframeLaneScrollElement: ScrollElement?,
    initialMeshSequenceDebugPreviewRowPanelScrollElement: ScrollElement?,
    initialMeshSequenceDebugPreviewMasterTimelineScrollElement: ScrollElement?,
    initialMeshSequenceDebugPreviewKeyframeTimelineScrollElement: ScrollElement?,
    initialNotifyNodeContextMenuX: Float,
    initialNotifyNodeContextMenuY: Float,
    initialTimelineEventSearchQuery: String,
    initialSelectedNotifyNodeKey: String?,
    initialTimelineViewStartTime: Float,
    initialTimelineViewDuration: Float,
    initialTimelineViewTrackOffset: Int,
    initialRecentPersistedNotifyScriptBatch: AnimationEditorRecentPersistedNotifyScriptBatch?,
    initialNotifyEditorDraftTypedNotifyScript: String?,
    initialNotifyEditorDraftRemoveTypedNotify: Boolean,
    initialAnimationDiagnosticsToolFilterStage: AnimationDiagnosticStage?,
    initialAnimationDiagnosticsToolFilterSeverity: AnimationDiagnosticSeverity?,
    initialAnimationDiagnosticsToolFilterSearch: String,
    initialAnimationDiagnosticsToolSelectedIndex: Int?,
    initialAnimationEditorPlaybackDiagnostics: MutableList<AnimationDiagnostic>,
    initialAnimationEditorPlaybackWarningTokens: MutableSet<String>,
) {
    // Converts a raw authoring value to the type its schema declares. Unparseable input gives
    // null, except string-like types, which give "" for null.
    private fun parseTypedFieldValue(schema: AuthoringFieldSchema, rawValue: Any?): Any? {
        return when (schema.type) {
            AuthoringFieldType.STRING -> rawValue?.toString() ?: ""
            // Numbers are converted directly; other values are parsed from trimmed text, so " 2.5
            // " gives 2.5 and "" or "abc" gives null.
            AuthoringFieldType.FLOAT -> (rawValue as? Number)?.toDouble()
                ?: rawValue?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.toDoubleOrNull()
            // A Number is truncated toward zero, so 2.9 gives 2, while the text "2.9" fails
            // toIntOrNull and gives null.
            AuthoringFieldType.INT -> (rawValue as? Number)?.toInt()
                ?: rawValue?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.toIntOrNull()
            // Text is matched case-insensitively after trimming, so " YES " gives true; anything
            // else unknown gives null.
            AuthoringFieldType.BOOLEAN -> when (rawValue) {
                is Boolean -> rawValue
                null -> null
                else -> when (rawValue.toString().trim().lowercase()) {
                    "true", "1", "yes", "on" -> true
                    "false", "0", "no", "off" -> false
                    else -> null
                }
            }
            // The trimmed input is kept as typed rather than replaced by the matching option's
            // spelling, so "walk" passes for option "Walk" but stays "walk".
            AuthoringFieldType.ENUM -> rawValue?.toString()?.trim()?.takeIf { value ->
                schema.options.any { it.equals(value, ignoreCase = true) }
            }
            AuthoringFieldType.VEC3 -> parseTypedVec3(rawValue)
            AuthoringFieldType.JSON -> when (rawValue) {
                null -> null
                is JsonElement -> rawValue.deepCopy()
                is String -> runCatching { JsonParser.parseString(rawValue) }.getOrNull()
                is Map<*, *>, is Iterable<*>, is Array<*> -> Gson().toJsonTree(rawValue)
                else -> null
            }
            AuthoringFieldType.GAMEPLAY_TAG,
            AuthoringFieldType.BONE,
            AuthoringFieldType.SOCKET -> rawValue?.toString() ?: ""
        }
    }

    // Accepts a list, an array or delimited text; elements that fail to parse are dropped, so "1,
    // x, 2, 3" still yields [1.0, 2.0, 3.0].
    private fun parseTypedVec3(rawValue: Any?): List<Double>? {
        val values = when (rawValue) {
            null -> emptyList()
            is Iterable<*> -> rawValue.mapNotNull { part ->
                (part as? Number)?.toDouble() ?: part?.toString()?.toDoubleOrNull()
            }
            is Array<*> -> rawValue.mapNotNull { part ->
                (part as? Number)?.toDouble() ?: part?.toString()?.toDoubleOrNull()
            }
            else -> rawValue.toString()
                .split(',', ' ', ';')
                .filter { it.isNotBlank() }
                .mapNotNull { it.toDoubleOrNull() }
        }
        // Anything other than exactly three numbers, including empty or null input, gives null.
        return values.takeIf { it.size == 3 }
    }

    private fun chooseInitialAnimation(preferredAnimationName: String?): String {
        val names = animationSet.animations.keys
        return when {
            preferredAnimationName != null && names.contains(preferredAnimationName) -> preferredAnimationName
            else -> names.firstOrNull() ?: "<empty>"
        }
    }

    private fun pushAssetHistory(name: String) {
        // Names not in the current set are never recorded, so history only holds clips that
        // existed when pushed.
        if (!animationSet.hasAnimation(name)) {
            return
        }
        // Reopening the clip already at the cursor adds no duplicate entry.
        if (assetHistory.getOrNull(assetHistoryIndex) == name) {
            return
        }
        // Navigating back and then opening a new clip drops the forward entries, as in browser
        // history.
        if (assetHistoryIndex < assetHistory.lastIndex) {
            assetHistory.subList(assetHistoryIndex + 1, assetHistory.size).clear()
        }
        assetHistory += name
        // History is capped at 10 entries; the oldest are dropped first, and the index then points
        // at the newest.
        while (assetHistory.size > 10) {
            assetHistory.removeAt(0)
        }
        assetHistoryIndex = assetHistory.lastIndex
    }

    private fun assetMatchesSearch(asset: AnimationEditorAsset): Boolean {
        // A blank query matches every asset; otherwise name, model location or any source file may
        // contain it, ignoring case.
        return assetSearchQuery.isBlank() ||
            asset.animationName.contains(assetSearchQuery, ignoreCase = true) ||
            asset.modelIndex.location.toString().contains(assetSearchQuery, ignoreCase = true) ||
            asset.sourceFiles.any { it.contains(assetSearchQuery, ignoreCase = true) }
    }

    private fun assetSummary(
        animationName: String,
        modelIndex: ModelIndex,
        animation: AnimationClip,
    ): AnimationEditorAssetSummary {
        var eventCount = 0
        var stateCount = 0
        var namedNotifyCount = 0
        var rawScriptCount = 0
        val rows = linkedSetOf<Int>()

        // The index runs across all timeline scripts, not per timeline key.
        animation.timeline.values.asSequence().flatten().forEachIndexed { index, script ->
            val first = script.lineSequence().firstOrNull()?.trim().orEmpty()
            val typedNotifies = TypedAnimationNotifyScriptCodec.decodeAll(
                script = script,
                fallbackId = "summary:$animationName:$index",
            )
            if (typedNotifies.isNotEmpty()) {
                typedNotifies.forEach { notify ->
                    if (notify.kind == AnimationNotifyKind.STATE) {
                        stateCount += 1
                    } else {
                        eventCount += 1
                    }
                    // Negative track indices are clamped to row 0 so they still count toward the
                    // row total without lowering it.
                    rows += notify.trackIndex.coerceAtLeast(0)
                }
                // A script that decodes to typed notifies is counted only here; the legacy checks
                // below never see it, so nothing is counted twice.
                return@forEachIndexed
            }
            when {
                parseManagedNotifyName(script) != null -> {
                    namedNotifyCount += 1
                }
                // Only a non-null begin adds its track to the rows; a null result falls through to
                // the next branch.
                parseNotifyStateBegin(script)?.also { rows += it.trackIndex } != null -> {
                    stateCount += 1
                }
                // End markers are skipped so a begin/end pair counts as one state rather than a
                // state plus a raw script.
                first.startsWith("// notify_state_end:") -> Unit
                isNotifyScript(script) -> {
                    val notify = parseNotify(script, index)
                    eventCount += 1
                    rows += notify.trackIndex
                }
                else -> rawScriptCount += 1
            }
        }
        animation.syncMarkers.forEach { rows += it.trackIndex.coerceAtLeast(0) }

        return AnimationEditorAssetSummary(
            animationName = animationName,
            modelIndex = modelIndex,
            animationLength = animation.animationLength,
            loop = animation.loop,
            boneTrackCount = animation.bones.keys.count { !it.startsWith("_curve.") },
            curveTrackCount = animation.bones.keys.count { it.startsWith("_curve.") },
            scriptEventCount = animation.timeline.size,
            eventCount = eventCount,
            stateCount = stateCount,
            syncMarkerCount = animation.syncMarkers.size,
            namedNotifyCount = namedNotifyCount,
            rawScriptCount = rawScriptCount,
            timelineRowCount = (rows.maxOrNull() ?: 0) + 1,
        )
    }

    private fun notifyNameMatchesFilter(item: AnimationEditorNotifyNameItem): Boolean {
        return when (notifyNameFilter) {
            AnimationEditorNotifyNameFilter.ALL -> true
            AnimationEditorNotifyNameFilter.CURRENT_SKELETON -> item.source == AnimationEditorNotifyNameSource.CURRENT_SKELETON
            AnimationEditorNotifyNameFilter.NOTIFIES -> item.nodeType == AnimationEditorNodeType.NOTIFY
            AnimationEditorNotifyNameFilter.SYNC_MARKERS -> item.nodeType == AnimationEditorNodeType.SYNC_MARKER
            AnimationEditorNotifyNameFilter.COMPATIBLE_ASSETS -> item.source == AnimationEditorNotifyNameSource.COMPATIBLE_ASSET
            AnimationEditorNotifyNameFilter.OTHER_ASSETS -> item.source == AnimationEditorNotifyNameSource.OTHER_ASSET
        }
    }

    private fun notifyNameMatchesSearch(item: AnimationEditorNotifyNameItem): Boolean {
        // A blank query matches every item; otherwise the name or the node type label may contain
        // it, ignoring case.
        return notifyNameSearchQuery.isBlank() ||
            item.name.contains(notifyNameSearchQuery, ignoreCase = true) ||
            item.nodeType.label.contains(notifyNameSearchQuery, ignoreCase = true)
    }

}
