/*
 * Builds the animation editor's widget tree and keeps two parts of it in step with an
 * AnimationEditorDocument: the navigator rows for curves and notifications, and a simple name
 * inspector for the selected track or notify name. Each navigator row is a Button whose click or
 * right-press goes to the document or the owner screen. When that call succeeds, the handler
 * clears navigatorRowsSignature and calls syncNavigatorProjection. syncSimpleSelectionEditor
 * either reuses the existing name field, when the selection's owner key is unchanged, or detaches
 * the typed inspectors and rebuilds the inspector content. Name edits in that field run inside one
 * document undo transaction, which opens on the first accepted edit and closes on focus loss, blur
 * or Enter.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.tools.editor.SparkEditor
import cn.velvatec.tools.editor.SparkStyles
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import java.util.Locale
import net.minecraft.network.chat.Component
import org.appliedenergistics.yoga.YogaDisplay

internal class AnimationEditor(legacyOwner: AnimationEditorScreen?) : SparkEditor(), ActionNotifyGraphDraftOwner {

    /**
     * The tree is wired once, while the class is built. Within each parent, the order of the
     * addChild calls sets the order of its children, so moving a call moves that element on
     * screen.
     */
    private val view = AnimationEditorViews().also { views ->
        views.menuScroller.setDisplay(YogaDisplay.NONE)
        views.root.addClass(SparkStyles.EDITOR)
        views.root.addClass("animation-editor-root")
        views.content.layout { it.paddingAll(6f) }

        views.content.addChild(views.headerPanel)
        views.headerPanel.addChild(views.titleLabel)
        views.headerPanel.addChild(views.dirtyDot)
        views.headerPanel.addChild(views.undoButton)
        views.headerPanel.addChild(views.redoButton)
        views.headerPanel.addChild(views.saveButton)
        views.headerPanel.addChild(views.newButton)
        views.headerPanel.addChild(views.refButton)
        views.headerPanel.addChild(views.diagnosticsButton)
        views.headerPanel.addChild(views.onDemandButton)
        views.headerPanel.addChild(views.closeButton)

        views.titleLabel.addChild(views.menuScroller)
        views.newButton.addChild(views.createMenuScroller)
        views.fileButton.addChild(views.fileMenuScroller)
        views.viewButton.addChild(views.viewMenuScroller)

        views.content.addChild(views.statusLabel)
        views.content.addChild(views.diagnosticsPanel)
        views.content.addChild(views.workspace)

        views.workspace.addChild(views.browserPanel)
        views.browserPanel.addChild(views.browserHeader)
        views.browserHeader.addChild(views.browserLabel)
        views.browserHeader.addChild(views.addCurvePanel)
        views.browserHeader.addChild(views.addCurveToggle)
        views.browserHeader.addChild(views.curveList)
        views.browserHeader.addChild(views.selectionModeButton)

        views.workspace.addChild(views.assetPane)
        views.assetPane.addChild(views.assetFileBar)
        views.assetPane.addChild(views.assetContent)
        views.assetContent.addChild(views.assetSearchField)
        views.assetContent.addChild(views.assetSearchToggle)
        views.assetContent.addChild(views.simpleAddActionToggle)
        views.assetContent.addChild(views.simpleTrackAddButton)
        views.assetContent.addChild(views.simpleNotifyAddButton)
        views.assetContent.addChild(views.simpleSyncMarkerButton)
        views.assetContent.addChild(views.simpleLoopMarkerButton)
        views.assetContent.addChild(views.notifyAddButton)
        views.assetContent.addChild(views.addActionPanel)
        views.assetContent.addChild(views.assetHeader)
        views.assetHeader.addChild(views.assetHeaderLabel)
        views.assetHeader.addChild(views.addActionToggle)
        views.assetHeader.addChild(views.leadInLoopMarkerButton)
        views.assetHeader.addChild(views.simpleToggle)
        views.assetHeader.addChild(views.viewModeButton)
        views.assetHeader.addChild(views.stageSearchField)
        views.assetHeader.addChild(views.stageSearchToggle)

        views.workspace.addChild(views.navigationSplitter)

        views.workspace.addChild(views.rightPanel)
        views.rightPanel.addChild(views.timelineSection)
        views.timelineSection.addChild(views.timelineHeader)
        views.timelineSection.addChild(views.sectionSplitter)
        views.timelineHeader.addChild(views.playToggle)
        views.timelineHeader.addChild(views.loopToggle)
        views.timelineHeader.addChild(views.soundToggle)
        views.timelineHeader.addChild(views.timeField)
        views.timelineHeader.addChild(views.timelineLabel)
        views.timelineHeader.addChild(views.leadInCurveToggleButton)

        views.timelinePanel.addChild(views.ruler)
        views.timelinePanel.addChild(views.leadInMarker)
        views.timelinePanel.addChild(views.loopMarker)
        views.leadInMarker.addChild(views.leadInHandle)

        views.rightPanel.addChild(views.leadInSplitter)
        views.rightPanel.addChild(views.leadInAxis)

        views.rightPanel.addChild(views.centerSplitter)

        views.rightPanel.addChild(views.graphView)

        views.graphView.addChild(views.curveCanvas)

        views.graphView.addChild(views.cursorLine)
        views.graphView.addChild(views.loopOverlay)
        views.graphView.addChild(views.loopEndLine)
        views.graphView.addChild(views.loopHandle)
        views.loopHandle.addChild(views.loopHandleLabel)

        views.rightPanel.addChild(views.inspectorSplitter)
        views.rightPanel.addChild(views.inspectorPanel)

        views.inspectorPanel.addChild(views.inspectorHeader)
        views.inspectorHeader.addChild(views.inspectorTitle)
        views.inspectorPanel.addChild(views.inspectorContent)

        views.rightPanel.addChild(views.rightTabs)
        views.rightTabs.addChild(views.railScroller)
        views.railScroller.addChild(views.railPanel)
        views.rightTabs.addChild(views.paletteDragLayer)
        views.paletteDragLayer.addChild(views.paletteDragGhost)
    }

    /**
     * The screen this editor was built for, taken from the constructor; the curve rows' context
     * menu opens through it.
     */
    private val legacyOwner: AnimationEditorScreen? = legacyOwner
    /**
     * Every navigator handler that changes a selection sets this to null just before calling
     * syncNavigatorProjection.
     */
    private var navigatorRowsSignature: String? = null
    /**
     * Set to null when the curve selection changes and whenever the simple inspector rebuilds the
     * inspector content.
     */
    private var inspectorProjectionSignature: String? = null
    /**
     * Together with the next three fields, these are the typed inspectors that
     * detachTypedDetailsOwners detaches before the simple name editor takes over the inspector
     * content.
     */
    private var detailsInspector: AnimationEditorTypedDetailsInspector? = null
    private var actionInspector: AnimationEditorTypedActionInspector? = null
    private var notificationInspector: AnimationEditorTypedNotificationInspector? = null
    private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null
    /**
     * This is the name field that syncSimpleSelectionEditor reuses as long as simpleSelectionOwner
     * still matches the selection.
     */
    private var simpleSelectionField: TextField? = null
    private var simpleSelectionOwner: String? = null
    /**
     * This flag is true only while this class writes the field's text itself, so the text
     * responder ignores that write instead of treating it as a user rename.
     */
    private var suppressSimpleSelectionField: Boolean = false
    private var simpleSelectionUndoOpen: Boolean = false
    /**
     * Keeps the document whose undo transaction is open, so endSimpleSelectionUndo closes it on
     * that same document even after the selection has moved.
     */
    private var simpleSelectionUndoDocument: AnimationEditorDocument? = null
    /**
     * Its accept result decides whether a click on a notification row also opens the selected
     * notification's editor.
     */
    private val navigatorDoubleClicks = AnimationEditorDoubleClickTracker()

    // Row ids keep letters and digits; every other character becomes '-'.
    private fun actionNavigatorRowId(actionId: String): String {
        // For example, "Hit Spark.2" becomes "animation-editor-action-hit-spark-2".
        val suffix = actionId.lowercase(Locale.ROOT).map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")
        return "animation-editor-action-$suffix"
    }

    /**
     * Builds one full-width, 19-high row for a library notification. The row gets the "selected"
     * class when its id equals selectedId.
     */
    private fun notificationNavigatorRow(
        owner: AnimationEditorScreen,
        item: AnimationEditorNotificationItem,
        selectedId: String?
    ): UIElement {
        val row = Button()
        row.setId(notificationNavigatorRowId(item.id))
        row.addClass("animation-editor-navigator-row")
        if (item.id == selectedId) {
            row.addClass("selected")
        }
        row.layout { layout ->
            layout.widthPercent(100f)
            layout.height(19f)
        }
        row.setOverflowVisible(false)
        row.leftAlignEditorText()
        row.setText(
            Component.literal(
                item.displayName
            )
        )
        // A drag starts only when an action is active and the left button is still held as the
        // pointer leaves the row. If the owner has no transfer payload for the item, no drag
        // starts.
        row.addEventListener("mouseLeave") { event ->
            if (owner.document.activeActionId == null || !row.isMouseDown(0)) {
                return@addEventListener
            }
            val payload = owner.typedNotificationTransfer(item.id) ?: return@addEventListener
            row.startDrag(AnimationEditorDragPayload.NotificationLibrary(payload), null)
            event.stopPropagation()
        }
        // Selection must succeed first. Only then is the click counted toward a double click, the
        // row list re-synced, and, on a double click, the notification editor opened after the
        // sync.
        row.setOnClick {
            if (!owner.typedSelectNotification(item.id)) {
                return@setOnClick
            }
            val openEditor = navigatorDoubleClicks.accept("notification_library", item.id)
            navigatorRowsSignature = null
            syncNavigatorProjection()
            if (openEditor) {
                owner.typedOpenSelectedNotification()
            }
        }
        // Button 1 is the right button. The context menu is anchored at the row's bottom-left
        // corner, so a row at contentY 40 that is 19 high opens its menu at y 59.
        row.addEventListener("mouseDown") { event ->
            if (event.button != 1) {
                return@addEventListener
            }
            if (owner.typedOpenNotificationContext(item.id, row.contentX.toInt(), (row.contentY + row.contentHeight).toInt())) {
                navigatorRowsSignature = null
                syncNavigatorProjection()
                event.stopPropagation()
            }
        }
        return row
    }

    /**
     * Uses the same lowercase-and-dash scheme as the action rows, under its own prefix.
     */
    private fun notificationNavigatorRowId(notificationId: String): String {
        val suffix = notificationId.lowercase(Locale.ROOT).map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")
        return "animation-editor-notification-$suffix"
    }

    /**
     * Builds a row for one curve. The label shows the display name and the key count, so a curve
     * named "Yaw" with 12 keys reads "Yaw  (12)".
     */
    private fun curveNavigatorRow(document: AnimationEditorDocument, item: AnimationEditorCurveItem): UIElement {
        val row = Button()
        row.setId(curveNavigatorRowId(item.name))
        row.addClass("animation-editor-navigator-row")
        if (item.name == document.selectedCurveName) {
            row.addClass("selected")
        }
        row.layout { layout ->
            layout.widthPercent(100f)
            layout.height(19f)
        }
        row.setOverflowVisible(false)
        row.leftAlignEditorText()
        row.setText(
            Component.literal(
                "${item.displayName}  (${item.keyCount})"
            )
        )
        // When selectCurve returns false, the click changes nothing. When it returns true, both
        // signatures are cleared and the status line names the chosen curve.
        row.setOnClick {
            if (document.selectCurve(item.name)) {
                navigatorRowsSignature = null
                inspectorProjectionSignature = null
                syncNavigatorProjection()
                refreshStatus(item.displayName)
            }
        }
        row.addEventListener("mouseDown") { event ->
            if (event.button != 1) {
                return@addEventListener
            }
            // With no legacyOwner, opened is false, and the mouseDown event keeps propagating.
            val opened = legacyOwner?.typedOpenCurveContext(
                item.name,
                row.contentX.toInt(),
                (row.contentY + row.contentHeight).toInt()
            ) == true
            if (opened) {
                navigatorRowsSignature = null
                syncNavigatorProjection()
                event.stopPropagation()
            }
        }
        return row
    }

    /**
     * Uses the same id scheme as the other navigator rows, with a curve prefix.
     */
    private fun curveNavigatorRowId(curveName: String): String {
        val suffix = curveName.lowercase(Locale.ROOT).map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")
        return "animation-editor-curve-$suffix"
    }

    /**
     * Calls detach on each typed inspector that has been created and skips those still null. The
     * references themselves are kept.
     */
    private fun detachTypedDetailsOwners() {
        detailsInspector?.detach()
        actionInspector?.detach()
        notificationInspector?.detach()
        particleGlowInspector?.detach()
    }

    /**
     * The transaction ends only if one is open, and the flags are always reset. This means
     * repeated calls from focusOut, blur and Enter end a transaction at most once.
     */
    private fun endSimpleSelectionUndo() {
        if (simpleSelectionUndoOpen) {
            simpleSelectionUndoDocument?.endUndoTransaction()
        }
        simpleSelectionUndoOpen = false
        simpleSelectionUndoDocument = null
    }

    /**
     * Any pending rename transaction is closed before the field and its owner key are dropped, so
     * an edit in progress is not left open.
     */
    private fun detachSimpleSelectionEditor() {
        endSimpleSelectionUndo()
        simpleSelectionField = null
        simpleSelectionOwner = null
    }

    /**
     * Returns false and leaves the inspector content untouched when neither an editable notify
     * name nor a track is selected. An editable notify name takes precedence over a selected
     * track.
     */
    private fun syncSimpleSelectionEditor(
        document: AnimationEditorDocument
    ): Boolean {
        val selectedManagedNotify = document.selectedNotifyNameItem()
        val selectedTrack = document.selectedTrackIndex
        // The owner key, such as "track:3" or "notify:SYNC_MARKER:Loop", decides whether the
        // existing field can be reused or the inspector must be rebuilt.
        val owner = when {
            selectedManagedNotify?.isEditable == true -> "notify:${selectedManagedNotify.key}"
            selectedTrack != null -> "track:$selectedTrack"
            else -> return false
        }
        // The field shows the notify's name, or the track's name, or an empty string when the
        // track has no name.
        val currentValue = if (selectedManagedNotify?.isEditable == true) {
            selectedManagedNotify.name
        } else {
            document.selectedTrackName().orEmpty()
        }
        // Reuse path: the text is overwritten only when the field is not focused and differs from
        // the document, so text being typed is not replaced. The suppression flag keeps that write
        // from reaching the responder.
        if (simpleSelectionOwner == owner && simpleSelectionField != null) {
            val field = simpleSelectionField!!
            if (!field.isFocused() && field.text != currentValue) {
                suppressSimpleSelectionField = true
                try {
                    field.setText(currentValue, false)
                } finally {
                    suppressSimpleSelectionField = false
                }
            }
            return true
        }

        // Order matters here. detachSimpleSelectionEditor clears simpleSelectionOwner, so the new
        // owner key must be assigned after it runs.
        detachTypedDetailsOwners()
        detachSimpleSelectionEditor()
        simpleSelectionOwner = owner
        inspectorProjectionSignature = null
        view.inspectorContent.clearAllChildren()

        // The section title reads as a sync marker for sync-marker notifies, as a skeleton notify
        // for any other selected notify, and as a notify track otherwise.
        view.inspectorContent.addChild(Label().also { label ->
            label.addClass("animation-editor-inspector-section")
            label.leftAlignEditorText()
            label.setText(Component.literal(
                when {
                    selectedManagedNotify?.nodeType == AnimationEditorNodeType.SYNC_MARKER -> aeText("node_type.sync_marker")
                    selectedManagedNotify != null -> aeText("inspector.skeleton_notify")
                    else -> aeText("inspector.notify_track")
                }
            ))
        })
        view.inspectorContent.addChild(Label().also { label ->
            label.addClass("animation-editor-inspector-label")
            label.leftAlignEditorText()
            label.setText(Component.literal(aeText("field.name")))
        })
        val field = TextField()
        field.setId(if (selectedManagedNotify?.isEditable == true) {
            "animation-editor-inspector-managed-notify-name"
        } else {
            "animation-editor-inspector-track-name"
        })
        field.addClass("animation-editor-inspector-field")
        // Edits longer than 128 characters are rejected before the responder sees them.
        field.setTextValidator { it.length <= 128 }
        field.layout { layout ->
            layout.widthPercent(100f)
            layout.height(18f)
        }
        field.setText(currentValue, false)
        // Text is checked before any undo transaction opens, so rejected text never opens one. A
        // notify name must pass the document's validation with OK, and a track name only needs to
        // be non-blank after trimming.
        field.setTextResponder { value ->
            if (suppressSimpleSelectionField) {
                return@setTextResponder
            }
            val canAttempt = if (selectedManagedNotify?.isEditable == true) {
                document.validateSelectedNotifyName(value) == AnimationEditorNotifyNameValidation.OK
            } else {
                value.trim().isNotBlank()
            }
            if (!canAttempt) {
                return@setTextResponder
            }
            // A transaction opens only when none is open, so a run of accepted keystrokes, such as
            // typing three letters, shares one transaction until focus leaves or Enter is pressed.
            val openedHere = !simpleSelectionUndoOpen
            if (openedHere) {
                document.beginUndoTransaction()
                simpleSelectionUndoDocument = document
                simpleSelectionUndoOpen = true
            }
            val changed = if (selectedManagedNotify?.isEditable == true) {
                document.renameSelectedNotifyName(value)
            } else {
                document.renameSelectedTrack(value)
            }
            // A renamed notify keeps this field as its owner, so the next sync does not rebuild it
            // in the middle of the edit.
            document.selectedNotifyNameItem()?.let { simpleSelectionOwner = "notify:${it.key}" }
            // If the edit that opened the transaction changed nothing, the transaction closes
            // right away. Unchanged later edits leave an already open transaction in place.
            if (!changed && openedHere) {
                endSimpleSelectionUndo()
            }
        }
        // Both focusOut and blur close the transaction, so it ends whichever of the two events
        // fires.
        field.addEventListener("focusOut") { endSimpleSelectionUndo() }
        field.addEventListener("blur") { endSimpleSelectionUndo() }
        field.addEventListener("keyDown") { event ->
            // Enter and keypad Enter close the pending rename transaction.
            if (event.keyCode == 257 || event.keyCode == 335) {
                endSimpleSelectionUndo()
                event.stopPropagation()
            }
        }
        simpleSelectionField = field
        view.inspectorContent.addChild(field)

        // A notify shows its reference count and source label. A track shows its index and how
        // many document nodes sit on it.
        if (selectedManagedNotify != null) {
            addInspectorInfoLine(
                "animation-editor-inspector-managed-notify-refs",
                aeText("field.refs"),
                selectedManagedNotify.referenceCount.toString()
            )
            addInspectorInfoLine(
                "animation-editor-inspector-managed-notify-source",
                aeText("field.source"),
                selectedManagedNotify.source.label
            )
            addInspectorHint(
                "animation-editor-inspector-managed-notify-hint",
                aeText("hint.notify_name_actions")
            )
        } else if (selectedTrack != null) {
            // Counts the document nodes whose trackIndex equals the selected track.
            val nodes = document.nodes.count { it.trackIndex == selectedTrack }
            addInspectorInfoLine(
                "animation-editor-inspector-track-index",
                aeText("field.index"),
                selectedTrack.toString()
            )
            addInspectorInfoLine(
                "animation-editor-inspector-track-nodes",
                aeText("field.nodes"),
                nodes.toString()
            )
            // The delete hint appears only when the track has no nodes and more than one track
            // exists. With 0 nodes and a single track, the must-empty hint is shown instead.
            addInspectorHint(
                "animation-editor-inspector-track-hint",
                if (nodes == 0 && document.trackNames.size > 1) aeText("hint.track_delete") else aeText("hint.track_must_empty")
            )
        }
        return true
    }

    /**
     * Adds a value line in the form "label: value", for example a label of "Refs" and a value of
     * "3" give "Refs: 3".
     */
    private fun addInspectorInfoLine(id: String, label: String, value: String) {
        val text = Label()
        text.setId(id)
        text.addClass("animation-editor-inspector-value")
        text.leftAlignEditorText()
        text.setText(Component.literal("$label: $value"))
        view.inspectorContent.addChild(text)
    }

    /**
     * The hint text is also set as the label's tooltip, so the full message can still be read when
     * the muted label is clipped.
     */
    private fun addInspectorHint(id: String, message: String) {
        val text = Label()
        text.setId(id)
        text.addClass("animation-editor-inspector-muted")
        text.leftAlignEditorText()
        text.setText(Component.literal(message))
        text.style { style -> style.tooltips(Component.literal(message)) }
        view.inspectorContent.addChild(text)
    }

}
