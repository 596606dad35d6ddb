package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.ui.animation_editor.document.AnimationEditorCurveItem
import cn.velvatec.ui.animation_editor.document.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.document.AnimationEditorNotificationItem
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedActionInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedDetailsInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedNotificationInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedParticleGlowInspector
import cn.velvatec.ui.animation_editor.navigator.AnimationEditorActionBrowserRow
import cn.velvatec.ui.animation_editor.navigator.AnimationEditorBoneBrowserRow
import cn.velvatec.ui.animation_editor.shared.AnimationEditorDoubleClickTracker
import cn.velvatec.ui.animation_editor.shared.AnimationEditorDragPayload
import cn.velvatec.ui.animation_editor.shared.aeText
import cn.velvatec.ui.animation_editor.shared.leftAlignEditorText
import cn.velvatec.ui.editor.SparkEditor
import com.lowdragmc.lowdraglib2.gui.texture.TextTexture
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.network.chat.Component
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import kotlin.math.abs

class AnimationEditor(
    private val legacyOwner: AnimationEditorScreen?,
) : SparkEditor(), ActionNotifyGraphDraftOwner {

    private val actionDragLogger: Logger = LoggerFactory.getLogger("AnimationEditorDrag")

    /**
     * Clearing either signature to null makes the next sync rebuild that view, which is why every
     * handler that changes selection or structure resets it first.
     */
    private var navigatorRowsSignature: String? = null
    private var inspectorProjectionSignature: String? = null
    private val navigatorDoubleClicks = AnimationEditorDoubleClickTracker()

    private var detailsInspector: AnimationEditorTypedDetailsInspector? = null
    private var actionInspector: AnimationEditorTypedActionInspector? = null
    private var notificationInspector: AnimationEditorTypedNotificationInspector? = null
    private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null

    private var simpleSelectionField: TextField? = null
    private var simpleSelectionOwner: String? = null
    private var simpleSelectionUndoOpen = false

    private fun skeletonNavigatorRow(
        document: AnimationEditorDocument,
        row: AnimationEditorBoneBrowserRow,
    ): UIElement = Button().also { item ->
        item.setId(skeletonNavigatorRowId(row.name))
        item.addClass("animation-editor-navigator-row")
        item.addClass("skeleton")
        if (row.name == document.selectedBone) {
            item.addClass("selected")
        }
        item.layout { layout ->
            layout.widthPercent(100f)
            layout.height(19f)
        }
        item.overflowVisible = false
        leftAlignEditorText(item)
        val marker = when {
            // Leaf bones get two spaces so their names line up with rows that show an expand
            // marker.
            !row.hasChildren -> "  "
            row.expanded -> "▾ "
            else -> "▸ "
        }
        // Indentation is two spaces per depth level, capped at 8 levels (16 spaces), so deep bones
        // keep the name visible in the 19 pixel row.
        item.setText(Component.literal("  ".repeat(row.depth.coerceAtMost(8)) + marker + row.name))
        item.setOnClick {
            if (document.selectBone(row.name)) {
                // The double click is only counted after the selection succeeds, so a rejected
                // selection never feeds the tracker.
                val doubleClick = navigatorDoubleClicks.accept("bone", row.name)
                navigatorRowsSignature = null
                syncNavigatorProjection()
                // A double click also moves the camera onto the selected bone.
                if (doubleClick && document.focusCameraOnSelectedBone()) {
                    // Falls back to an empty string when no orbit bone is set after focusing.
                    refreshStatus(aeText("status.camera_focused", document.previewOrbitBone ?: ""))
                } else {
                    refreshStatus(aeText("status.selected_bone", row.name))
                }
            }
        }
        item.addEventListener("mouseDown", { event ->
            if (event.button == 1 && legacyOwner?.typedOpenSkeletonContext(row.name, item.getContentX().toInt(), (item.getContentY() + item.getContentHeight()).toInt()) == true) {
                navigatorRowsSignature = null
                syncNavigatorProjection()
                event.stopPropagation()
            }
        })
    }

    private fun skeletonNavigatorRowId(boneName: String): String =
        "animation-editor-bone-${boneName.lowercase().map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")}"

    private fun actionNavigatorRow(
        owner: AnimationEditorScreen,
        row: AnimationEditorActionBrowserRow,
        selectedActionId: String?,
    ): UIElement = Button().also { item ->
        item.addClass("animation-editor-navigator-row")
        item.layout { layout ->
            layout.widthPercent(100f)
            layout.height(19f)
        }
        item.overflowVisible = false
        leftAlignEditorText(item)
        when (row) {
            is AnimationEditorActionBrowserRow.Category -> {
                // The category key is hashed to an unsigned hex string for the element id, so two
                // keys with the same hash would share an id.
                item.setId("animation-editor-action-group-${row.key.hashCode().toUInt().toString(16)}")
                // Only dragged action assets can be dropped on a category; other payloads are ignored.
                item.addEventListener("dragPerform", { event ->
                    val payload = event.dragHandler.getDraggingObject()
                    if (payload is AnimationEditorDragPayload.ActionAsset) {
                        actionDragLogger.info(
                            "drop action={} group={} editable={}",
                            payload.actionId,
                            row.key,
                            row.editable,
                        )
                        // A non-editable category passes null as the target group instead of its
                        // own key.
                        owner.typedMoveAction(payload.actionId, row.key.takeIf { row.editable })
                        navigatorRowsSignature = null
                        syncNavigatorProjection()
                        event.stopPropagation()
                    }
                })
                // The drag-target highlight is only added for action payloads, matching what the
                // drop handler accepts.
                item.addEventListener("dragEnter", { event ->
                    if (event.dragHandler.getDraggingObject() is AnimationEditorDragPayload.ActionAsset) {
                        item.addClass("drag-target")
                    }
                })
                item.addEventListener("dragLeave", { item.removeClass("drag-target") })
                item.addClass("group")
                item.setText(Component.literal("${if (row.expanded) "▾" else "▸"} ${row.label} (${row.actionCount})"))
                item.setOnClick {
                    if (owner.typedToggleActionCategory(row.key)) {
                        navigatorRowsSignature = null
                        syncNavigatorProjection()
                    }
                }
                if (row.editable) {
                    item.addEventListener("mouseDown", { event ->
                        if (event.button == 1 && owner.typedOpenActionCategoryContext(
                            row.key,
                            item.getContentX().toInt(),
                            (item.getContentY() + item.getContentHeight()).toInt(),
                        )) {
                            navigatorRowsSignature = null
                            syncNavigatorProjection()
                            event.stopPropagation()
                        }
                    })
                }
            }

            is AnimationEditorActionBrowserRow.Action -> {
                // Per-row drag state captured by the listeners below; it is reset on each left
                // press.
                var dragMoved = false
                var pressX = 0f
                var pressY = 0f
                // Every left press starts a drag at once, so a click that never moves is handled
                // by the dragEnd listener rather than by an onClick handler.
                item.addEventListener("mouseDown", { event ->
                    if (event.button == 0) {
                        dragMoved = false
                        pressX = event.x
                        pressY = event.y
                        actionDragLogger.info("press action={} x={} y={}", row.item.id, event.x, event.y)
                        // The drag preview is the display name on a fixed background color, sized
                        // to the row width and the 19 pixel row height.
                        item.startDrag(
                            AnimationEditorDragPayload.ActionAsset(row.item.id),
                            TextTexture("    ${row.item.displayName}").setBackgroundColor(-14473684),
                        ).setDragTexture(0f, 0f, item.getSizeWidth().toFloat(), 19f)
                        event.stopPropagation()
                    }
                })
                item.addEventListener("dragSourceUpdate", { event ->
                    if (!dragMoved && (abs(event.x - pressX) > 3f || abs(event.y - pressY) > 3f)) {
                        dragMoved = true
                        actionDragLogger.info("drag-start action={}", row.item.id)
                    }
                })
                // Registered with the trailing true flag; the end handler opens the action only
                // when the release lands inside the row's content box and no movement past the 3
                // pixel threshold was seen, so a plain click and a drag share one press.
                item.addEventListener("dragEnd", { event ->
                    actionDragLogger.info(
                        "drag-end action={} moved={} target={} x={} y={}",
                        row.item.id,
                        dragMoved,
                        event.relatedTarget,
                        event.x,
                        event.y,
                    )
                    // A release inside the row without any drag movement counts as a click that opens the action.
                    if (!dragMoved &&
                        event.x >= item.getContentX() &&
                        event.x < item.getContentX() + item.getContentWidth() &&
                        event.y >= item.getContentY() &&
                        event.y < item.getContentY() + item.getContentHeight()
                    ) {
                        if (owner.typedOpenAction(row.item.id)) {
                            navigatorRowsSignature = null
                            syncNavigatorProjection()
                        }
                    }
                }, true)
                item.addClass("action")
                item.setId(actionNavigatorRowId(row.item.id))
                if (row.item.id == selectedActionId) {
                    item.addClass("selected")
                    item.addClass("action-selected")
                }
                // Actions inside a category are indented by four spaces.
                item.setText(Component.literal((if (row.grouped) "    " else "") + row.item.displayName))
                item.addEventListener("mouseDown", { event ->
                    if (event.button == 1 && owner.typedOpenActionContext(
                        row.item.id,
                        item.getContentX().toInt(),
                        (item.getContentY() + item.getContentHeight()).toInt(),
                    )) {
                        navigatorRowsSignature = null
                        syncNavigatorProjection()
                        event.stopPropagation()
                    }
                })
            }
        }
    }

    private fun actionNavigatorRowId(actionId: String): String =
        "animation-editor-action-${actionId.lowercase().map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")}"

    private fun notificationNavigatorRow(
        owner: AnimationEditorScreen,
        item: AnimationEditorNotificationItem,
        selectedNotificationId: String?,
    ): UIElement = Button().also { element ->
        element.setId(notificationNavigatorRowId(item.id))
        element.addClass("animation-editor-navigator-row")
        if (item.id == selectedNotificationId) {
            element.addClass("selected")
        }
        element.layout { layout ->
            layout.widthPercent(100f)
            layout.height(19f)
        }
        element.overflowVisible = false
        leftAlignEditorText(element)
        element.setText(Component.literal(item.displayName))
        // A notification drag starts only when the pointer leaves the row with the left button
        // still held and an action is open; without a transfer no drag begins.
        element.addEventListener("mouseLeave", { event ->
                if (owner.document.activeActionId != null && element.isMouseDown(0)) {
                    val transfer = owner.typedNotificationTransfer(item.id)
                    if (transfer != null) {
                        element.startDrag(
                            AnimationEditorDragPayload.NotificationLibrary(transfer),
                            null,
                        )
                        event.stopPropagation()
                    }
                }
            })
        element.setOnClick {
            // Blur the inspector's text fields before the selection changes.
            notificationInspector?.blurFocusedTextFields()
            if (owner.typedSelectNotification(item.id)) {
                val doubleClick = navigatorDoubleClicks.accept("notification_library", item.id)
                navigatorRowsSignature = null
                syncNavigatorProjection()
                // Opening on a double click happens only after the selection went through and the
                // navigator was rebuilt.
                if (doubleClick) owner.typedOpenSelectedNotification()
            }
        }
        element.addEventListener("mouseDown", { event ->
            if (event.button == 1 && owner.typedOpenNotificationContext(
                item.id,
                element.getContentX().toInt(),
                (element.getContentY() + element.getContentHeight()).toInt(),
            )) {
                navigatorRowsSignature = null
                syncNavigatorProjection()
                event.stopPropagation()
            }
        })
    }

    private fun notificationNavigatorRowId(notificationId: String): String =
        "animation-editor-notification-${
            notificationId
                .lowercase()
                .map { if (it.isLetterOrDigit()) it else '-' }
                .joinToString("")
        }"

    private fun curveNavigatorRow(
        document: AnimationEditorDocument,
        item: AnimationEditorCurveItem,
    ): UIElement = Button().also { element ->
        element.setId(curveNavigatorRowId(item.name))
        element.addClass("animation-editor-navigator-row")
        if (item.name == document.selectedCurveName) {
            element.addClass("selected")
        }
        element.layout { layout ->
            layout.widthPercent(100f)
            layout.height(19f)
        }
        element.overflowVisible = false
        leftAlignEditorText(element)
        element.setText(Component.literal("${item.displayName}  (${item.keyCount})"))
        element.setOnClick {
            if (document.selectCurve(item.name)) {
                // Both the navigator and the inspector are rebuilt for the new curve.
                navigatorRowsSignature = null
                // Unlike other rows, curve selection also invalidates the inspector so it rebuilds
                // for the new curve.
                inspectorProjectionSignature = null
                syncNavigatorProjection()
                refreshStatus(item.displayName)
            }
        }
        element.addEventListener("mouseDown", { event ->
            if (event.button == 1 && legacyOwner?.typedOpenCurveContext(
                    item.name,
                    element.getContentX().toInt(),
                    (element.getContentY() + element.getContentHeight()).toInt(),
                ) == true) {
                navigatorRowsSignature = null
                syncNavigatorProjection()
                event.stopPropagation()
            }
        })
    }

    private fun curveNavigatorRowId(curveName: String): String =
        "animation-editor-curve-${curveName.lowercase().map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")}"

    /** Detaches every typed inspector that has been created. */
    private fun detachTypedDetailsOwners() {
        detailsInspector?.detach()
        actionInspector?.detach()
        notificationInspector?.detach()
        particleGlowInspector?.detach()
    }

    // Closes the undo transaction of the simple selection edit, if one is open.
    private fun endSimpleSelectionUndo() {
        // The transaction is ended only if this editor opened one; the flag is cleared either way
        // so a second call never ends it twice.
        if (simpleSelectionUndoOpen) legacyOwner?.document?.endUndoTransaction()
        simpleSelectionUndoOpen = false
    }

    private fun detachSimpleSelectionEditor() {
        // The undo transaction is closed before the field and owner are dropped, so an edit in
        // progress is not left open.
        endSimpleSelectionUndo()
        simpleSelectionField = null
        simpleSelectionOwner = null
    }

}
