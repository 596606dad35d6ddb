package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.ui.animation_editor.document.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.document.AnimationEditorNodeType
import cn.velvatec.ui.animation_editor.shared.aeText
import cn.velvatec.ui.animation_editor.shared.DetailsFocus
import cn.velvatec.ui.editor.SparkEditor
import net.minecraft.network.chat.Component

class AnimationEditor : SparkEditor(), ActionNotifyGraphDraftOwner {
    private val legacyOwner: AnimationEditorScreen?
    private val view: AnimationEditorViews

    /**
     * Builds the inspector rows for the current focus. Each line's string key identifies the row,
     * and a trailing true marks the hint-style rows.
     */
    private fun inspectorProjection(
        document: AnimationEditorDocument,
        focus: DetailsFocus,
    ): List<InspectorProjectionLine> = when (focus) {
        // An asset focus with no selected asset yields no lines at all, not a placeholder.
        DetailsFocus.ASSET -> document.selectedAssetSummary()?.let { summary ->
            val sourcePackName = AnimationAssetReference.packDisplayName(summary.animationName)
                .ifBlank { summary.modelIndex.displayName }
            listOf(
                InspectorProjectionLine("animation-editor-inspector-selected-asset-title",
                    aeText("inspector.animation_asset")),
                InspectorProjectionLine("animation-editor-inspector-selected-asset",
                    aeText("field.name") + ": " + AnimationAssetReference.displayName(summary.animationName)),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-meta",
                    aeText("field.source") + ": " + sourcePackName),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-length",
                    aeText("field.length") + ": " + formatPreviewFloat(summary.length) + "s / "
                        + summary.loop.name),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-rig",
                    aeText("field.rig") + ": " + aeText(
                        "summary.rig",
                        summary.boneCount,
                        summary.curveCount,
                    )),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-events",
                    aeText("field.events") + ": " + aeText(
                        "summary.events",
                        summary.notifyCount,
                        summary.notifyStateCount,
                        summary.syncMarkerCount,
                    )),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-tracks",
                    aeText("field.tracks") + ": " + aeText(
                        "summary.tracks",
                        summary.trackCount,
                        summary.timelineKeyCount,
                    )),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-scripts",
                    aeText("field.scripts") + ": " + aeText(
                        "summary.scripts",
                        summary.scriptKeyCount,
                        summary.managedNotifyNameCount,
                    )),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-hint",
                    aeText("hint.asset_actions"), true),
            )
        } ?: emptyList()
        // The notification library shows the raw template id, untranslated; nothing is shown
        // without a selection.
        DetailsFocus.NOTIFICATION_LIBRARY -> document.selectedNotificationAssetId?.let { templateId ->
            listOf(InspectorProjectionLine("animation-editor-inspector-selected-notification", templateId))
        } ?: emptyList()
        DetailsFocus.SELECTION -> {
            val selectedNodes = document.selectedNodes()
            when {
            selectedNodes.size > 1 -> {
                // Safe because this branch requires at least two nodes, so minOf and maxOf never
                // see an empty list.
                val startMin = selectedNodes.minOf { it.startTime }
                val startMax = selectedNodes.maxOf { it.startTime }
                // Only NOTIFY_STATE nodes carry a duration here; if none are selected the row
                // reads as instant instead of the "none" label from commonInspectorLabel.
                val durationLabels = selectedNodes
                    .filter { it.nodeType == AnimationEditorNodeType.NOTIFY_STATE }
                    .map { formatPreviewFloat(it.duration) }
                listOf(
                    InspectorProjectionLine("animation-editor-inspector-selection",
                        aeText("inspector.multi_nodes", selectedNodes.size)),
                    InspectorProjectionLine("animation-editor-inspector-selection-types",
                        aeText("field.types") + ": " + commonInspectorLabel(selectedNodes.map { it.nodeType.label })),
                    InspectorProjectionLine("animation-editor-inspector-selection-tracks",
                        aeText("field.tracks") + ": " + commonInspectorLabel(selectedNodes.map { it.trackIndex.toString() })),
                    InspectorProjectionLine("animation-editor-inspector-selection-start",
                        aeText("field.start_range") + ": " + formatPreviewFloat(startMin)
                            + "s - " + formatPreviewFloat(startMax) + "s"),
                    InspectorProjectionLine("animation-editor-inspector-selection-duration",
                        aeText("field.duration") + ": " + if (durationLabels.isEmpty()) {
                            aeText("value.instant")
                        } else {
                            commonInspectorLabel(durationLabels)
                        }),
                    InspectorProjectionLine("animation-editor-inspector-selection-trigger",
                        aeText("field.trigger_weight") + ": "
                            + commonInspectorLabel(selectedNodes.map { formatPreviewFloat(it.triggerWeight) })),
                    InspectorProjectionLine("animation-editor-inspector-selection-hint",
                        aeText("hint.multi_node_actions"), true),
                )
            }
            // A single node shows only its name and type, not the range and mixed-value rows used
            // for several nodes.
            selectedNodes.size == 1 -> listOf(
                InspectorProjectionLine("animation-editor-inspector-selected-node",
                    selectedNodes.single().name),
                InspectorProjectionLine("animation-editor-inspector-selected-node-type",
                    selectedNodes.single().nodeType.label, true),
            )
            // Order sets priority: node selection wins over the active action, then notify name,
            // track, curve, bone, and only when none of these is set does the no-selection
            // placeholder show.
            document.activeActionId != null -> listOf(
                InspectorProjectionLine("animation-editor-inspector-selected-action",
                    document.activeActionId!!),
            )
            // Called twice, once as the guard and once for the value; both calls are expected to
            // return the same item.
            document.selectedNotifyNameItem() != null -> {
                val item = document.selectedNotifyNameItem()!!
                listOf(
                    InspectorProjectionLine("animation-editor-inspector-selected-notify-name",
                        item.name),
                    InspectorProjectionLine("animation-editor-inspector-selected-notify-name-meta",
                        item.nodeType.label, true),
                )
            }
            document.selectedTrackName() != null -> listOf(
                InspectorProjectionLine("animation-editor-inspector-selected-track",
                    document.selectedTrackName()!!),
            )
            document.selectedCurveName != null -> {
                // The outer branch matched on the curve name only; if no item resolves for that
                // name, the whole inspector projection is empty rather than falling through to
                // later branches.
                val curve = document.selectedCurveItem() ?: return emptyList()
                listOf(
                    InspectorProjectionLine("animation-editor-inspector-selected-curve-title",
                        aeText("inspector.animation_curve")),
                    InspectorProjectionLine("animation-editor-inspector-selected-curve",
                        aeText("field.name") + ": " + curve.name),
                    InspectorProjectionLine("animation-editor-inspector-selected-curve-keys",
                        aeText("field.keys") + ": " + curve.keyCount),
                    InspectorProjectionLine("animation-editor-inspector-selected-curve-range",
                        aeText("field.range") + ": " + if (curve.hasKeys) {
                            // hasKeys is checked first, yet the key times are still nullable, so a
                            // missing time prints as 0s instead of failing.
                            formatPreviewFloat(curve.firstKeyTime ?: 0.0f) + "s - "
                                + formatPreviewFloat(curve.lastKeyTime ?: 0.0f) + "s"
                        } else {
                            aeText("value.no_keys")
                        }),
                    InspectorProjectionLine("animation-editor-inspector-selected-curve-hint",
                        aeText("hint.curve_actions"), true),
                )
            }
            document.selectedBone != null -> {
                val bone = document.selectedBone ?: return emptyList()
                listOf(
                    InspectorProjectionLine("animation-editor-inspector-selected-bone-title",
                        aeText("inspector.bone")),
                    InspectorProjectionLine("animation-editor-inspector-selected-bone",
                        aeText("field.name") + ": " + bone),
                    InspectorProjectionLine("animation-editor-inspector-selected-bone-index",
                        aeText("field.index") + ": " + document.bones.indexOf(bone).coerceAtLeast(0)),
                    InspectorProjectionLine("animation-editor-inspector-selected-bone-anim",
                        aeText("field.anim") + ": " + if (document.currentAnimation.bones.containsKey(bone)) {
                            aeText("inspector.bone.animated")
                        } else {
                            aeText("inspector.bone.not_animated")
                        }),
                    InspectorProjectionLine("animation-editor-inspector-selected-bone-hint",
                        aeText("hint.skeleton_actions"), true),
                )
            }
            else -> listOf(
                InspectorProjectionLine("animation-editor-inspector-no-selection",
                    aeText("inspector.no_selection")),
                InspectorProjectionLine("animation-editor-inspector-no-selection-hint",
                    aeText("inspector.no_selection.hint"), true),
            )
            }
        }
    }

    /**
     * Collapses a column of per-node values into one label: no values gives "none", all equal
     * gives that value, otherwise "mixed". For example, track indices 2, 2, 5 show as mixed, and
     * 2, 2 show as "2".
     */
    private fun commonInspectorLabel(values: List<String>): String {
        val distinctValues = values.distinct()
        return when (distinctValues.size) {
            0 -> aeText("value.none")
            1 -> distinctValues.first()
            else -> aeText("value.mixed")
        }
    }

    /**
     * Without a legacy owner the status goes straight to this editor's own label; with one, the
     * owner shows it and the legacy footer is resynced.
     */
    internal fun refreshStatus(detail: String) {
        // Read once into a local so the null check smart-casts and both calls go to the same
        // owner.
        val ownerForRefresh = legacyOwner
        if (ownerForRefresh == null) {
            view.status.text = Component.literal(detail)
        } else {
            ownerForRefresh.showStatus(detail)
            syncLegacyFooter()
        }
    }
}
