/*
 * Builds the text lines for the animation editor's inspector panel from the current document
 * selection, and sends status messages to a status widget or to a legacy screen.
 * inspectorProjection switches on the details focus and reads selection state from the document.
 * For multi-node selections it uses commonInspectorLabel to merge per-node values into one label.
 * refreshStatus picks its target by whether legacyOwner is null, and in the legacy case it also
 * resyncs the footer after showing the text.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.tools.editor.SparkEditor
import net.minecraft.network.chat.Component

class AnimationEditor(
    private val view: AnimationEditorViews,
    private val legacyOwner: AnimationEditorScreen?,
) : SparkEditor(), ActionNotifyGraphDraftOwner {
    /**
     * Returns an ordered list of lines, each with a string id and display text. The optional third
     * argument is passed as true only on the trailing hint lines and on secondary type or meta
     * labels.
     */
    private fun inspectorProjection(
        document: AnimationEditorDocument,
        focus: DetailsFocus,
    ): List<InspectorProjectionLine> = when (focus) {
        DetailsFocus.NOTIFICATION_LIBRARY -> buildList {
            // With no notification asset selected, this focus yields an empty list instead of a
            // placeholder line.
            val notificationAssetId = document.selectedNotificationAssetId ?: return@buildList
            add(InspectorProjectionLine("animation-editor-inspector-selected-notification", notificationAssetId))
        }
        DetailsFocus.ASSET -> {
            // A missing asset summary also yields an empty list. Otherwise the result is always
            // the same nine lines, ending with the hint.
            val selectedAsset = document.selectedAssetSummary() ?: return emptyList()
            listOf(
                InspectorProjectionLine("animation-editor-inspector-selected-asset-title", aeText("inspector.animation_asset")),
                InspectorProjectionLine("animation-editor-inspector-selected-asset", aeText("field.name") + ": " + selectedAsset.animationName),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-meta", aeText("field.model") + ": " + selectedAsset.modelIndex),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-length", aeText("field.length") + ": " + formatPreviewFloat(selectedAsset.length) + "s / " + selectedAsset.loop.name),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-rig", aeText("field.rig") + ": " + aeText("summary.rig", selectedAsset.boneCount, selectedAsset.curveCount)),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-events", aeText("field.events") + ": " + aeText("summary.events", selectedAsset.notifyCount, selectedAsset.notifyStateCount, selectedAsset.syncMarkerCount)),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-tracks", aeText("field.tracks") + ": " + aeText("summary.tracks", selectedAsset.trackCount, selectedAsset.timelineKeyCount)),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-scripts", aeText("field.scripts") + ": " + aeText("summary.scripts", selectedAsset.scriptKeyCount, selectedAsset.managedNotifyNameCount)),
                InspectorProjectionLine("animation-editor-inspector-selected-asset-hint", aeText("hint.asset_actions"), true),
            )
        }
        DetailsFocus.SELECTION -> buildList {
            val selectedNodes = document.selectedNodes()
            // When more than one node is selected, each per-node field goes through
            // commonInspectorLabel. A value shared by all nodes is shown as is, and a value that
            // differs between nodes shows the mixed label.
            if (selectedNodes.size > 1) {
                add(InspectorProjectionLine("animation-editor-inspector-selection", aeText("inspector.multi_nodes", selectedNodes.size)))
                add(InspectorProjectionLine("animation-editor-inspector-selection-types", aeText("field.types") + ": " + commonInspectorLabel(selectedNodes.map { it.nodeType.label })))
                add(InspectorProjectionLine("animation-editor-inspector-selection-tracks", aeText("field.tracks") + ": " + commonInspectorLabel(selectedNodes.map { it.trackIndex.toString() })))
                // Shows the span of start times, not one value. For example, nodes starting at
                // 0.2, 1.0 and 0.5 give min 0.2 and max 1.0, formatted as "0.2s - 1.0s" style
                // text.
                add(InspectorProjectionLine("animation-editor-inspector-selection-start", aeText("field.start_range") + ": " + formatPreviewFloat(selectedNodes.minOf { it.startTime }) + "s - " + formatPreviewFloat(selectedNodes.maxOf { it.startTime }) + "s"))
                // Only NOTIFY_STATE nodes add a duration. If the selection has none of them, the
                // instant label is shown. Durations are compared after formatting, so values that
                // format to the same string count as equal.
                val durations = selectedNodes.filter { it.nodeType == AnimationEditorNodeType.NOTIFY_STATE }.map { formatPreviewFloat(it.duration) }
                add(InspectorProjectionLine("animation-editor-inspector-selection-duration", aeText("field.duration") + ": " + if (durations.isEmpty()) aeText("value.instant") else commonInspectorLabel(durations)))
                add(InspectorProjectionLine("animation-editor-inspector-selection-trigger", aeText("field.trigger_weight") + ": " + commonInspectorLabel(selectedNodes.map { formatPreviewFloat(it.triggerWeight) })))
                add(InspectorProjectionLine("animation-editor-inspector-selection-hint", aeText("hint.multi_node_actions"), true))
            } else if (selectedNodes.size == 1) {
                // A single selected node shows only its name plus its type label.
                add(InspectorProjectionLine("animation-editor-inspector-selected-node", selectedNodes.single().name))
                add(InspectorProjectionLine("animation-editor-inspector-selected-node-type", selectedNodes.single().nodeType.label, true))
            } else {
                // With no nodes selected, a priority chain applies, and the first match wins:
                // active action, selected notify name, selected track, selected curve, selected
                // bone, then the no-selection placeholder.
                val actionId = document.activeActionId
                if (actionId != null) {
                    add(InspectorProjectionLine("animation-editor-inspector-selected-action", actionId))
                } else {
                    val notifyName = document.selectedNotifyNameItem()
                    if (notifyName != null) {
                        add(InspectorProjectionLine("animation-editor-inspector-selected-notify-name", notifyName.name))
                        add(InspectorProjectionLine("animation-editor-inspector-selected-notify-name-meta", notifyName.nodeType.label, true))
                    } else {
                        val trackName = document.selectedTrackName()
                        if (trackName != null) {
                            add(InspectorProjectionLine("animation-editor-inspector-selected-track", trackName))
                        } else {
                            // This branch is entered whenever a curve name is set. If no curve
                            // item resolves for it, the list stays empty and the bone check below
                            // is not reached.
                            if (document.selectedCurveName != null) {
                                val curve = document.selectedCurveItem() ?: return@buildList
                                val range = when {
                                    // Even when hasKeys is true, a null first or last key time is
                                    // shown as 0.
                                    curve.hasKeys -> formatPreviewFloat(curve.firstKeyTime ?: 0f) + "s - " + formatPreviewFloat(curve.lastKeyTime ?: 0f) + "s"
                                    else -> aeText("value.no_keys")
                                }
                                add(InspectorProjectionLine("animation-editor-inspector-selected-curve-title", aeText("inspector.animation_curve")))
                                add(InspectorProjectionLine("animation-editor-inspector-selected-curve", aeText("field.name") + ": " + curve.name))
                                add(InspectorProjectionLine("animation-editor-inspector-selected-curve-keys", aeText("field.keys") + ": " + curve.keyCount))
                                add(InspectorProjectionLine("animation-editor-inspector-selected-curve-range", aeText("field.range") + ": " + range))
                                add(InspectorProjectionLine("animation-editor-inspector-selected-curve-hint", aeText("hint.curve_actions"), true))
                            } else {
                                val selectedBone = document.selectedBone
                                if (selectedBone != null) {
                                    // A bone counts as animated only if the current animation has
                                    // an entry keyed by that bone name.
                                    val isAnimated = document.currentAnimation.bones.containsKey(selectedBone)
                                    add(InspectorProjectionLine("animation-editor-inspector-selected-bone-title", aeText("inspector.bone")))
                                    add(InspectorProjectionLine("animation-editor-inspector-selected-bone", aeText("field.name") + ": " + selectedBone))
                                    // indexOf gives -1 for a bone missing from the document's bone
                                    // list, and coerceAtLeast turns that into 0.
                                    add(InspectorProjectionLine("animation-editor-inspector-selected-bone-index", aeText("field.index") + ": " + document.bones.indexOf(selectedBone).coerceAtLeast(0)))
                                    add(InspectorProjectionLine("animation-editor-inspector-selected-bone-anim", aeText("field.anim") + ": " + if (isAnimated) aeText("inspector.bone.animated") else aeText("inspector.bone.not_animated")))
                                    add(InspectorProjectionLine("animation-editor-inspector-selected-bone-hint", aeText("hint.skeleton_actions"), true))
                                } else {
                                    // Reached only when no action, notify name, track, curve name
                                    // or bone is selected.
                                    add(InspectorProjectionLine("animation-editor-inspector-no-selection", aeText("inspector.no_selection")))
                                    add(InspectorProjectionLine("animation-editor-inspector-no-selection-hint", aeText("inspector.no_selection.hint"), true))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Counts distinct strings. An empty list gives the none label, one distinct value is returned
     * itself, and two or more give the mixed label. For example, ["1","1","2"] has 2 distinct
     * values, so it shows mixed. The multi-node callers always pass non-empty lists, except the
     * durations list, which is checked for empty before this is called.
     */
    private fun commonInspectorLabel(values: List<String>): String = when (values.distinct().size) {
        0 -> aeText("value.none")
        1 -> values.first()
        else -> aeText("value.mixed")
    }

    /**
     * Without a legacy owner, the text is written straight into the view's status component as a
     * literal, untranslated Component.
     */
    internal fun refreshStatus(detail: String) {
        if (legacyOwner == null) {
            view.status.text = Component.literal(detail)
        } else {
            // In the legacy path, the status is handed to the owner screen and the footer is
            // synced afterwards. The standalone path does no footer sync.
            legacyOwner.showStatus(detail)
            syncLegacyFooter()
        }
    }
}
