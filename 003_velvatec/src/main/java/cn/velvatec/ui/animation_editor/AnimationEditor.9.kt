package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.ui.animation_editor.document.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.document.AnimationEditorNodeType
import cn.velvatec.ui.animation_editor.document.AnimationEditorNotifyNameItem
import cn.velvatec.ui.animation_editor.document.AnimationEditorNotifyNameValidation
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedActionInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedDetailsInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedNotificationInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedParticleGlowInspector
import cn.velvatec.ui.animation_editor.menu.AnimationEditorTypedContextMenuElement
import cn.velvatec.ui.animation_editor.shared.aeText
import cn.velvatec.ui.animation_editor.shared.leftAlignEditorText
import cn.velvatec.ui.animation_editor.shared.DetailsFocus
import cn.velvatec.ui.editor.SparkEditor
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import java.util.UUID
import net.minecraft.network.chat.Component
import org.lwjgl.glfw.GLFW

class AnimationEditor : SparkEditor(), ActionNotifyGraphDraftOwner {
    companion object {
        private const val MAX_INSPECTOR_TEXT_FIELD_LENGTH = 128
        private const val INSPECTOR_LABEL_HEIGHT = 18f
    }

    private enum class InspectorMode { DETAILS, PREVIEW }

    private lateinit var view: AnimationEditorViews
    private var legacyOwner: AnimationEditorScreen? = null
    private var inspectorMode = InspectorMode.DETAILS
    private var inspectorProjectionSignature: String? = null
    private var inspectorScrollOwner: String? = null
    private var detailsInspector: AnimationEditorTypedDetailsInspector? = null
    private var actionInspector: AnimationEditorTypedActionInspector? = null
    private var notificationInspector: AnimationEditorTypedNotificationInspector? = null
    private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null
    private var particleGlowEditorNodeId: UUID? = null
    private var simpleSelectionField: TextField? = null
    private var simpleSelectionOwner: String? = null
    private var suppressSimpleSelectionField = false
    private var simpleSelectionUndoOpen = false
    private lateinit var navigatorContextMenu: AnimationEditorTypedContextMenuElement

    private fun syncSimpleSelectionEditor(document: AnimationEditorDocument): Boolean {
        val managedNotify = document.selectedNotifyNameItem()
        val track = document.selectedTrackIndex
        val isNotify = managedNotify?.takeIf(AnimationEditorNotifyNameItem::isEditable)
        val ownerId = when {
            isNotify != null -> "notify:${isNotify.nodeType.name}"
            track != null -> "track:$track"
            else -> return false
        }
        val name = isNotify?.name ?: document.selectedTrackName().orEmpty()
        // When the same subject is still shown, only the text is refreshed, and never while the
        // field is focused, so typing is not overwritten by the document echoing the edit back.
        if (simpleSelectionOwner == ownerId && simpleSelectionField != null) {
            simpleSelectionField?.let { field ->
                if (!field.isFocused && field.text != name) {
                    // Programmatic text updates are flagged so the responder below ignores them
                    // and opens no undo transaction.
                    suppressSimpleSelectionField = true
                    try {
                        field.setText(name, false)
                    } finally {
                        suppressSimpleSelectionField = false
                    }
                }
            }
            return true
        }
        // A different subject tears down every typed inspector and the old field before the
        // content is rebuilt from scratch.
        detachTypedDetailsOwners()
        detachSimpleSelectionEditor()
        simpleSelectionOwner = ownerId
        // Clearing the signature forces the plain projection path to redraw the next time it runs,
        // since this editor replaces its labels.
        inspectorProjectionSignature = null
        view.inspectorContent.clearAllChildren()
        view.inspectorContent.addChild(Label().apply {
            addClass("animation-editor-inspector-section")
            leftAlignEditorText(this)
            setText(
                Component.literal(
                    when {
                        // A sync marker gets its own heading; other managed notifies share the
                        // skeleton notify heading.
                        managedNotify?.nodeType == AnimationEditorNodeType.SYNC_MARKER -> aeText("node_type.sync_marker")
                        managedNotify != null -> aeText("inspector.skeleton_notify")
                        else -> aeText("inspector.notify_track")
                    }
                )
            )
        })
        view.inspectorContent.addChild(Label().apply {
            addClass("animation-editor-inspector-label")
            leftAlignEditorText(this)
            setText(Component.literal(aeText("field.name")))
        })
        val field = TextField().apply {
            id =
                if (isNotify != null) "animation-editor-inspector-managed-notify-name"
                else "animation-editor-inspector-track-name"
            addClass("animation-editor-inspector-field")
            // Input longer than MAX_INSPECTOR_TEXT_FIELD_LENGTH characters is rejected, so a name
            // never exceeds 128 characters.
            setTextValidator { candidate -> candidate.length <= MAX_INSPECTOR_TEXT_FIELD_LENGTH }
            layout { layout ->
                layout.widthPercent(100f).height(INSPECTOR_LABEL_HEIGHT)
            }
            setText(name, false)
            setTextResponder { value ->
                if (suppressSimpleSelectionField) return@setTextResponder
                // Notify names must pass document validation; track names only need some
                // non-whitespace, so a blank or spaces-only value is ignored rather than applied.
                val shouldMutate = when {
                    isNotify != null -> document.validateSelectedNotifyName(value) == AnimationEditorNotifyNameValidation.OK
                    else -> value.trim().isNotBlank()
                }
                if (!shouldMutate) return@setTextResponder
                // Several edits in a row share one undo transaction until focus leaves or Enter is pressed.
                val ownsUndo = !simpleSelectionUndoOpen
                if (ownsUndo) {
                    document.beginUndoTransaction()
                    simpleSelectionUndoOpen = true
                }
                val changed = when {
                    isNotify != null -> document.renameSelectedNotifyName(value)
                    else -> document.renameSelectedTrack(value)
                }
                // A rename that changed nothing closes the transaction it just opened, so no empty
                // undo step stays pending.
                if (!changed && ownsUndo) {
                    endSimpleSelectionUndo()
                }
            }
            // Both focusOut and blur close the transaction, so a run of edits ends however the
            // field loses focus.
            addEventListener("focusOut") { endSimpleSelectionUndo() }
            addEventListener("blur") { endSimpleSelectionUndo() }
            addEventListener("keyDown") { event ->
                if (event.keyCode == GLFW.GLFW_KEY_ENTER || event.keyCode == GLFW.GLFW_KEY_KP_ENTER) {
                    endSimpleSelectionUndo()
                    // Enter commits the undo step and is consumed so it does not reach other
                    // editor key handlers.
                    event.stopPropagation()
                }
            }
        }
        simpleSelectionField = field
        view.inspectorContent.addChild(field)
        if (managedNotify != null) {
            addInspectorInfoLine(
                "animation-editor-inspector-managed-notify-refs",
                aeText("field.refs"),
                managedNotify.referenceCount.toString(),
            )
            addInspectorInfoLine(
                "animation-editor-inspector-managed-notify-source",
                aeText("field.source"),
                managedNotify.source.label,
            )
            addInspectorHint(
                "animation-editor-inspector-managed-notify-hint",
                aeText("hint.notify_name_actions"),
            )
        } else if (track != null) {
            val nodeCount = document.nodes.count { it.trackIndex == track }
            addInspectorInfoLine("animation-editor-inspector-track-index", aeText("field.index"), track.toString())
            addInspectorInfoLine("animation-editor-inspector-track-nodes", aeText("field.nodes"), nodeCount.toString())
            addInspectorHint("animation-editor-inspector-track-hint", when {
                // The delete hint is shown only when the track is empty and is not the last track;
                // otherwise the hint says the track must be emptied first.
                nodeCount == 0 && document.trackNames.size > 1 -> aeText("hint.track_delete")
                else -> aeText("hint.track_must_empty")
            })
        }
        return true
    }

    private fun addInspectorInfoLine(id: String, label: String, value: String) {
        view.inspectorContent.addChild(Label().apply {
            this.id = id
            addClass("animation-editor-inspector-value")
            leftAlignEditorText(this)
            setText(Component.literal("$label: $value"))
        })
    }

    private fun addInspectorHint(id: String, text: String) {
        view.inspectorContent.addChild(Label().apply {
            this.id = id
            addClass("animation-editor-inspector-muted")
            leftAlignEditorText(this)
            setText(Component.literal(text))
            // The hint is repeated as a tooltip so a long text cut off by the panel width can
            // still be read in full.
            style { style -> style.tooltips(Component.literal(text)) }
        })
    }

    private fun syncInspectorProjection(document: AnimationEditorDocument) {
        val focus = document.centralSelection.detailsFocus
        // The inspector scroll position is reset whenever the inspected subject changes.
        val nextScrollOwner = when {
            inspectorMode == InspectorMode.PREVIEW -> "preview"
            focus == DetailsFocus.SELECTION -> {
                val selectedNode = document.selectedNodes().singleOrNull()
                when {
                    selectedNode != null -> "node:${selectedNode.guid}"
                    document.activeActionId != null -> "action:${document.activeActionId}"
                    else -> "selection:${document.selectedBone.orEmpty()}"
                }
            }
            focus == DetailsFocus.NOTIFICATION_LIBRARY -> "notification:${document.selectedNotificationAssetId.orEmpty()}"
            focus == DetailsFocus.ASSET -> "asset:${document.selectedAssetName}"
            else -> focus.name
        }
        if (nextScrollOwner != inspectorScrollOwner) {
            inspectorScrollOwner = nextScrollOwner
            view.resetInspectorScroll()
        }
        if (inspectorMode == InspectorMode.PREVIEW) {
            syncPreviewInspector(document)
            return
        }
        if (focus == DetailsFocus.SELECTION) {
            document.selectedNodes().singleOrNull()?.let { node ->
                if (particleGlowEditorNodeId != node.guid) {
                    particleGlowEditorNodeId = null
                }
                // The typed inspectors own the content area, so the signature is cleared to make
                // the plain projection redraw when it next takes over.
                inspectorProjectionSignature = null
                detachSimpleSelectionEditor()
                actionInspector?.detach()
                notificationInspector?.detach()
                if (particleGlowEditorNodeId == node.guid) {
                    val owner = particleGlowInspector
                        ?: AnimationEditorTypedParticleGlowInspector(
                            view.inspectorContent,
                            document,
                            { channel -> openParticleGlowCurveEditor(channel) },
                            {
                                // Closing the glow editor clears its node id first, so the
                                // recursive sync falls through to the details inspector instead of
                                // reopening the glow editor.
                                particleGlowEditorNodeId = null
                                particleGlowInspector?.detach()
                                inspectorProjectionSignature = null
                                syncInspectorProjection(document)
                            },
                        ).also { particleGlowInspector = it }
                    owner.sync(node)
                    // The details inspector is detached after the glow inspector syncs, so only
                    // one typed owner holds the content area.
                    detailsInspector?.detach()
                    return
                }
                particleGlowInspector?.detach()
                (detailsInspector
                    ?: AnimationEditorTypedDetailsInspector(
                        view.inspectorContent,
                        document,
                        view.leftTabs::switchTo,
                        ::syncInspectorProjection,
                        navigatorContextMenu::promptRename,
                        { title, currentGuids, accepted -> chooseSkeletonObjectGuids(title, currentGuids, false, accepted) },
                    ).also { detailsInspector = it }).syncNode(node)
                return
            }
            // With no single selected node, an editable notify name or a selected track takes
            // priority over the active action.
            if (syncSimpleSelectionEditor(document)) return
            if (document.activeActionId != null) {
                inspectorProjectionSignature = null
                detachSimpleSelectionEditor()
                detailsInspector?.detach()
                notificationInspector?.detach()
                particleGlowInspector?.detach()
                (actionInspector
                    ?: AnimationEditorTypedActionInspector(
                        view.inspectorContent,
                        document,
                        view.leftTabs::switchTo,
                        ::chooseSkeletonObjectGuids,
                        navigatorContextMenu::promptRename,
                        navigatorContextMenu::notifyAssetContextMenuProvider,
                        { requireNotNull(legacyOwner).packId },
                    ).also { actionInspector = it }).sync()
                return
            }
        }
        if (focus == DetailsFocus.NOTIFICATION_LIBRARY) {
            // Notification details come from the owning screen; with no screen or no selection,
            // this falls through to the plain projection.
            val notification = legacyOwner?.typedSelectedNotificationDetails()
            if (notification != null) {
                inspectorProjectionSignature = null
                detachSimpleSelectionEditor()
                detailsInspector?.detach()
                actionInspector?.detach()
                particleGlowInspector?.detach()
                (notificationInspector
                    ?: AnimationEditorTypedNotificationInspector(
                        view.inspectorContent,
                        { legacyOwner?.typedSelectedNotificationDetails() },
                        view.leftTabs::switchTo,
                        { title -> legacyOwner?.assignTypedNotificationAsset(title) ?: false },
                        { title, value -> legacyOwner?.editTypedNotificationSemanticValue(title, value) ?: false },
                        { document.bones },
                        { document.locators },
                        navigatorContextMenu::notificationContextMenuProvider,
                        { title, currentGuids, accepted -> chooseSkeletonObjectGuids(title, currentGuids, true, accepted) },
                    ).also { notificationInspector = it }).sync(notification)
                return
            }
        }
        // From here on, no typed inspector or field is shown and the glow editor is closed.
        detachSimpleSelectionEditor()
        particleGlowEditorNodeId = null
        detachTypedDetailsOwners()
        val lines = inspectorProjection(document, focus)
        // The signature lists the focus and every line's id, text and muted flag, so labels are
        // rebuilt only when something visible changed, e.g. "ASSET|a=Name: x:false;".
        val signature = buildString {
            append(focus.name).append('|')
            lines.forEach { append(it.id).append('=').append(it.text).append(':').append(it.muted).append(';') }
        }
        if (signature == inspectorProjectionSignature) return
        inspectorProjectionSignature = signature
        view.inspectorContent.clearAllChildren()
        lines.forEach { line ->
            view.inspectorContent.addChild(Label().apply {
                this.id = line.id
                addClass(if (line.muted) "animation-editor-inspector-muted" else "animation-editor-inspector-value")
                leftAlignEditorText(this)
                setText(Component.literal(line.text))
            })
        }
    }
}
