/*
 * Chooses what the inspector panel shows from the document's details focus and the inspector mode,
 * and rebuilds only what has changed. syncInspectorProjection first derives an owner key that
 * controls scroll resets, then hands the inspector content to one typed inspector (particle glow,
 * node details, simple selection, action or notification) or falls back to a list of plain labels.
 * Typed inspectors are created on first use and reused afterwards, and the ones not chosen are
 * detached. inspectorProjectionSignature caches the label fallback and is cleared whenever a typed
 * inspector takes over, so a later fallback always redraws.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.tools.editor.SparkEditor
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import net.minecraft.network.chat.Component
import java.util.UUID

class AnimationEditor : SparkEditor(), ActionNotifyGraphDraftOwner {
    /**
     * lateinit, so it must be assigned before syncInspectorProjection runs, or the first access
     * throws.
     */
    private lateinit var view: AnimationEditorViews
    private var legacyOwner: AnimationEditorScreen? = null
    private lateinit var navigatorContextMenu: AnimationEditorTypedContextMenuElement

    private enum class InspectorMode { DETAILS, PREVIEW }

    private var inspectorMode = InspectorMode.DETAILS
    /**
     * Text key of the last label projection drawn; null forces the next fallback pass to rebuild.
     */
    private var inspectorProjectionSignature: String? = null
    private var inspectorScrollOwner: String? = null
    private var detailsInspector: AnimationEditorTypedDetailsInspector? = null
    private var actionInspector: AnimationEditorTypedActionInspector? = null
    private var notificationInspector: AnimationEditorTypedNotificationInspector? = null
    private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null
    /**
     * Node whose particle glow editor is open; cleared when another node is selected or the focus
     * leaves the single-node path.
     */
    private var particleGlowEditorNodeId: UUID? = null

    private fun syncInspectorProjection(document: AnimationEditorDocument) {
        val focus = document.centralSelection.detailsFocus
        // Identifies what the inspector shows; the scroll position is reset whenever it changes.
        val owner = when {
            // Preview mode overrides every focus value.
            inspectorMode == InspectorMode.PREVIEW -> "preview"
            // One selected node gives "node:<guid>"; otherwise an active action gives
            // "action:<id>"; otherwise the selected bone, or an empty suffix when there is none.
            focus == DetailsFocus.SELECTION -> document.selectedNodes().singleOrNull()?.let { "node:${it.guid}" }
                ?: document.activeActionId?.let { "action:$it" }
                ?: "selection:${document.selectedBone.orEmpty()}"
            focus == DetailsFocus.NOTIFICATION_LIBRARY -> "notification:${document.selectedNotificationAssetId.orEmpty()}"
            focus == DetailsFocus.ASSET -> "asset:${document.selectedAssetName}"
            else -> focus.name
        }
        if (owner != inspectorScrollOwner) {
            inspectorScrollOwner = owner
            view.resetInspectorScroll()
        }

        if (inspectorMode == InspectorMode.PREVIEW) {
            syncPreviewInspector(document)
            return
        }
        if (focus == DetailsFocus.SELECTION) {
            document.selectedNodes().singleOrNull()?.let { node ->
                if (particleGlowEditorNodeId != node.guid) particleGlowEditorNodeId = null
                inspectorProjectionSignature = null
                detachSimpleSelectionEditor()
                actionInspector?.detach()
                notificationInspector?.detach()
                if (particleGlowEditorNodeId == node.guid) {
                    (particleGlowInspector ?: AnimationEditorTypedParticleGlowInspector(
                        view.inspectorContent,
                        document,
                        { channel -> openParticleGlowCurveEditor(channel) },
                        { particleGlowEditorNodeId = null; particleGlowInspector?.detach(); inspectorProjectionSignature = null; syncInspectorProjection(document) },
                    ).also { particleGlowInspector = it }).sync(node)
                    // Detached after the glow inspector syncs, so the details view cannot keep
                    // writing into the shared content.
                    detailsInspector?.detach()
                    return
                }
                particleGlowInspector?.detach()
                (detailsInspector ?: AnimationEditorTypedDetailsInspector(view.inspectorContent, document, ::openNode, ::openActionGraph, navigatorContextMenu::open, ::replaceTreeItemValue).also { detailsInspector = it }).syncNode(node)
                return
            }
            // A true result means the simple editor has taken the panel, so the action and
            // fallback paths are skipped.
            if (syncSimpleSelectionEditor(document)) return
            document.activeActionId?.let {
                inspectorProjectionSignature = null
                detachSimpleSelectionEditor()
                detailsInspector?.detach()
                notificationInspector?.detach(); particleGlowInspector?.detach()
                (actionInspector ?: AnimationEditorTypedActionInspector(view.inspectorContent, document, ::openNode, ::replaceTreeItemValue, navigatorContextMenu::open, navigatorContextMenu::close).also { actionInspector = it }).sync()
                return
            }
        }
        // Only used for the notification library focus, and only when the legacy owner exists and
        // reports details; otherwise the label fallback runs.
        val notification = if (focus == DetailsFocus.NOTIFICATION_LIBRARY) legacyOwner?.typedSelectedNotificationDetails() else null
        if (notification != null) {
            inspectorProjectionSignature = null
            detachSimpleSelectionEditor()
            detailsInspector?.detach(); actionInspector?.detach(); particleGlowInspector?.detach()
            (notificationInspector ?: AnimationEditorTypedNotificationInspector(view.inspectorContent, { legacyOwner?.typedSelectedNotificationDetails() }, { validateNotificationPayload(it) }, { applyNotificationPayload(it) }, { fieldName, value -> applyNotificationField(fieldName, value) }, { document.bones }, { document.locators }, navigatorContextMenu::open) { title, selected, onApply -> replaceTreeItemValue(title, selected, onApply) }.also{notificationInspector=it}).sync(notification)
            return
        }
        detachSimpleSelectionEditor()
        particleGlowEditorNodeId = null
        detachTypedDetailsOwners()
        val projection = inspectorProjection(document, focus)
        // For example, focus ASSET with one line (id "name", text "Foo", not muted) gives
        // "ASSET|name=Foo:false;".
        val signature = buildString {
            append(focus.name).append('|')
            projection.forEach { line -> append(line.id).append('=').append(line.text).append(':').append(line.muted).append(';') }
        }
        // An unchanged signature means the labels on screen already match, so the rebuild is
        // skipped.
        if (signature == inspectorProjectionSignature) return
        inspectorProjectionSignature = signature

        // Removes everything, including leftovers from a typed inspector, before the labels are
        // added.
        view.inspectorContent.clearAllChildren()
        projection.forEach { line ->
            view.inspectorContent.addChild(Label().apply {
                setId(line.id)
                addClass(if (line.muted) "animation-editor-inspector-muted" else "animation-editor-inspector-value")
                leftAlignEditorText()
                text = Component.literal(line.text)
            })
        }
    }

}
