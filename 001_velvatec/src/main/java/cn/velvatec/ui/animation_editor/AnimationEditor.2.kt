/*
 * Builds a docked animation editor on SparkEditor by placing the navigator, viewport, inspector
 * and timeline views into its left, center, right and bottom windows, then wiring every button,
 * text field and drag event. Most handlers act through legacyOwner and its document. Afterward
 * they clear navigatorRowsSignature or inspectorProjectionSignature and call
 * syncNavigatorProjection so the shown rows and inspector follow the edit. The syncing flags make
 * field responders return early, so code can write a field without feeding the value back into the
 * document. With no legacyOwner, document-bound handlers return early, and undo, redo and save
 * only post status text.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.tools.editor.SparkEditor
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayoutStore
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component

/**
 * All five views arrive through the private constructor. legacyOwner and the typed viewport and
 * timeline may be null, and every use of them is null-guarded.
 */
class AnimationEditor private constructor(
    private val navigationParent: Screen?,
    private val view: AnimationEditorViews,
    private val legacyOwner: AnimationEditorScreen?,
    private val typedViewport: AnimationEditorTypedViewportElement?,
    private val typedTimeline: AnimationEditorTypedTimelineElement?,
) : SparkEditor(), ActionNotifyGraphDraftOwner {
    /**
     * Tab keys are plain strings that must match the literals used in the tab buttons, the drag
     * filters and the search routing. A mismatch silently disables those branches.
     */
    private var selectedTab = "assets"
    private var lastConnectedTab = "assets"
    /**
     * Holds the raw navigator search text. It is stored before the text is forwarded to the
     * tab-specific query on the document.
     */
    private var query = ""
    /**
     * Remembered so the inspector toggle reopens in whichever mode was last chosen, not always
     * DETAILS.
     */
    private var inspectorMode = InspectorMode.DETAILS
    /**
     * While true, the navigator search responder ignores changes, so programmatic writes to the
     * search box are not treated as typing.
     */
    private var syncingNavigatorSearch = false
    /**
     * Handlers reset this to null before syncNavigatorProjection, so the next sync has no earlier
     * row signature to compare with.
     */
    private var navigatorRowsSignature: String? = null
    private var inspectorProjectionSignature: String? = null
    /**
     * Starts false, and the tick listener keeps calling equalizeSidebars until it returns true.
     * After that it is never retried.
     */
    private var sidebarsEqualized = false
    private var syncingPreviewPlaybackSpeed = false
    private val navigatorDoubleClicks = AnimationEditorDoubleClickTracker()
    private val navigatorContextMenu = AnimationEditorTypedContextMenuElement(
        AnimationEditorNavigatorContextMenuHandler(this),
        "animation-editor-navigator-context-menu-layer"
    )
    private val collapsedAssetGroups = linkedSetOf<String>()
    private val collapsedBones = linkedSetOf<String>()
    /**
     * Custom preview speed input, limited to 12 characters by its validator.
     */
    private val previewPlaybackSpeedField = TextField().apply {
        setId("animation-editor-preview-speed-custom")
        addClass("animation-editor-inspector-field")
        setTextValidator { value -> value.length <= 12 }
        layout { layout -> layout.widthPercent(100f).height(18f) }
        setTextResponder { value ->
            if (syncingPreviewPlaybackSpeed) return@setTextResponder
            val document = legacyOwner?.document ?: return@setTextResponder
            // Trims whitespace, then strips one leading "x" and then one leading "X". For example,
            // " x1.5 " becomes 1.5f, but "xx2" leaves "x2", which fails toFloatOrNull and is
            // ignored.
            val raw = value.trim().removePrefix("x").removePrefix("X")
            raw.toFloatOrNull()?.let { speed ->
                if (document.setPlaybackSpeed(speed)) {
                    refreshStatus(aeText("status.playback_speed", formatPreviewFloat(document.playbackSpeed)))
                }
            }
        }
    }

    /**
     * Shared guard for both find/replace fields, so filling them from the document does not
     * re-enter their responders.
     */
    private var syncingFindReplaceFields = false

    /**
     * Each accepted keystroke, up to 128 characters, is pushed to the document, and the whole
     * panel is resynced from it.
     */
    private val findReplaceSearchField = TextField().apply {
        setId("animation-editor-find-replace-search")
        addClass("animation-editor-find-replace-field")
        setTextValidator { value -> value.length <= 128 }
        layout { layout -> layout.widthPercent(100f).height(18f) }
        setTextResponder { value ->
            if (syncingFindReplaceFields) return@setTextResponder
            val document = legacyOwner?.document ?: return@setTextResponder
            document.setFindReplaceSearch(value)
            syncFindReplacePanel(document)
        }
    }

    /**
     * Mirrors the search field, but it writes the replacement text.
     */
    private val findReplaceReplacementField = TextField().apply {
        setId("animation-editor-find-replace-replacement")
        addClass("animation-editor-find-replace-field")
        setTextValidator { value -> value.length <= 128 }
        layout { layout -> layout.widthPercent(100f).height(18f) }
        setTextResponder { value ->
            if (syncingFindReplaceFields) return@setTextResponder
            val document = legacyOwner?.document ?: return@setTextResponder
            document.setFindReplaceReplacement(value)
            syncFindReplacePanel(document)
        }
    }

    private val findReplaceProcessor = Label().apply {
        setId("animation-editor-find-replace-processor")
        addClass("animation-editor-find-replace-muted")
        leftAlignEditorText()
    }

    private val findReplaceReferences = Label().apply {
        setId("animation-editor-find-replace-references")
        addClass("animation-editor-find-replace-muted")
        leftAlignEditorText()
    }

    /**
     * The count returned by the document goes into the status message. The panel is resynced
     * afterwards because replacing changes the references it lists.
     */
    private val findReplaceReplaceSelected = Button().apply {
        setId("animation-editor-find-replace-replace-selected")
        addClass("animation-editor-find-replace-button")
        leftAlignEditorText()
        setText(Component.literal(aeText("find_replace.replace_selected")))
        layout { layout -> layout.flex(1f).height(18f) }
        setOnClick {
            val document = legacyOwner?.document ?: return@setOnClick
            val count = document.replaceFindReplaceSelection()
            refreshStatus(aeText("find_replace.replaced_selected", count))
            syncFindReplacePanel(document)
        }
    }

    /**
     * Same flow as replace-selected, but it covers every reference the document reports.
     */
    private val findReplaceReplaceAll = Button().apply {
        setId("animation-editor-find-replace-replace-all")
        addClass("animation-editor-find-replace-button")
        leftAlignEditorText()
        setText(Component.literal(aeText("find_replace.replace_all")))
        layout { layout -> layout.flex(1f).height(18f) }
        setOnClick {
            val document = legacyOwner?.document ?: return@setOnClick
            val count = document.replaceAllFindReplaceReferences()
            refreshStatus(aeText("find_replace.replaced_all", count))
            syncFindReplacePanel(document)
        }
    }

    init {
        addClass("animation-editor-native-editor")

        // Panels are named, then locked against removal and floating, before being docked. This
        // keeps the four-panel layout fixed.
        view.navigatorView.setName("screen.dbe_npc.animation_editor.navigator.assets")
        view.viewportView.setName("screen.dbe_npc.animation_editor.title")
        view.inspectorView.setName("screen.dbe_npc.animation_editor.right_tab.details")
        view.timelineView.setName("editor.timeline")
        view.all.forEach { panel ->
            panel.setCanRemove(false)
            panel.setFloatable(false)
        }

        leftWindow.leftTop.addView(view.navigatorView)
        centerWindow.leftTop.addView(view.viewportView)
        rightWindow.leftTop.addView(view.inspectorView)
        bottomWindow.leftTop.addView(view.timelineView)

        // The built-in layout is applied and captured before any stored layout loads. That way,
        // reset returns to the built-in arrangement, not the user's saved one.
        applyLayout(animationDefaultLayout())
        val defaultLayout = captureLayout()
        // If nothing is stored under this key, the built-in layout stays in place.
        EditorLayoutStore.load("spark.animation_editor.v3").ifPresent(::applyLayout)
        // Called after loading, so the inspector starts visible even if the stored layout hid it.
        setInspectorVisible(true)
        configureModelSelector()
        // With no typed timeline, no canvas interaction is installed.
        typedTimeline?.setCanvasInteraction(AnimationEditorCanvasInteraction(this))
        addEventListener("tick") {
            if (!sidebarsEqualized) {
                sidebarsEqualized = equalizeSidebars()
            }
        }
        // Added as a child so the navigator context menu layer sits inside this editor.
        addChild(navigatorContextMenu)

        view.inspectorClose.setText(Component.literal("×"))
        // Left-aligns these buttons' text and clips overflow, so long labels do not widen the
        // bars.
        listOf(view.back, view.undo, view.redo, view.save, view.resetLayout, view.skeletonTab, view.assetsTab, view.actionsTab, view.notifiesTab, view.inspectorDetailsTab, view.inspectorPreviewTab).forEach { button ->
            button.setOverflowVisible(false)
            button.textStyle { style -> style.textAlignHorizontal(Horizontal.LEFT).adaptiveWidth(false) }
        }
        listOf(
            view.back to "screen.dbe_npc.animation_editor.bbs.back.tooltip",
            view.undo to "screen.dbe_npc.animation_editor.bbs.undo.tooltip",
            view.redo to "screen.dbe_npc.animation_editor.bbs.redo.tooltip",
            view.save to "screen.dbe_npc.animation_editor.command.save.tooltip",
            view.resetLayout to "screen.dbe_npc.animation_editor.bbs.reset_layout.tooltip",
            view.assetsTab to "screen.dbe_npc.animation_editor.bbs.assets.tooltip",
            view.actionsTab to "screen.dbe_npc.animation_editor.bbs.actions.tooltip",
            view.notifiesTab to "screen.dbe_npc.animation_editor.bbs.notifies.tooltip",
            view.skeletonTab to "screen.dbe_npc.animation_editor.bbs.skeleton",
            view.inspectorDetailsTab to "screen.dbe_npc.animation_editor.bbs.details.select",
            view.inspectorPreviewTab to "screen.dbe_npc.animation_editor.bbs.preview_settings",
        ).forEach { (button, key) -> button.style { style -> style.tooltips(Component.translatable(key)) } }
        view.inspectorClose.style { style -> style.tooltips(Component.translatable("screen.dbe_npc.animation_editor.bbs.details.close")) }
        view.back.setOnClick { close() }
        syncInspectorToggle()
        view.inspectorClose.setOnClick { setInspectorVisible(false) }
        // Hides the inspector if it is visible. Otherwise it reopens it in the remembered
        // inspectorMode.
        view.inspectorToggle.setOnClick {
            if (isInspectorVisible()) setInspectorVisible(false) else selectInspectorMode(inspectorMode)
        }
        view.inspectorDetailsTab.setOnClick { selectInspectorMode(InspectorMode.DETAILS) }
        view.inspectorPreviewTab.setOnClick { selectInspectorMode(InspectorMode.PREVIEW) }
        buildFindReplacePanel()
        // The pending inspector undo is closed first, so the undo step cannot interleave with an
        // open inspector edit. The inspector signature is then cleared so it re-projects the
        // restored state.
        view.undo.setOnClick {
            endTypedInspectorUndo()
            if (legacyOwner != null) legacyOwner.typedUndo() else refreshStatus("undo")
            inspectorProjectionSignature = null
            syncNavigatorProjection()
        }
        view.redo.setOnClick {
            endTypedInspectorUndo()
            if (legacyOwner != null) legacyOwner.typedRedo() else refreshStatus("redo")
            inspectorProjectionSignature = null
            syncNavigatorProjection()
        }
        // Save does not change document content, so no signatures are cleared. Only the footer is
        // refreshed.
        view.save.setOnClick {
            endTypedInspectorUndo()
            if (legacyOwner != null) legacyOwner.typedSave() else refreshStatus("save")
            syncLegacyFooter()
        }
        view.resetLayout.setOnClick {
            // Reapplies the layout captured during construction, then forces the inspector visible
            // and resets the timeline's own layout state.
            applyLayout(defaultLayout)
            setInspectorVisible(true)
            typedTimeline?.resetLayoutState()
            refreshStatus(aeText("status.layout_reset"))
        }
        // Only these four tabs have buttons. The search routing also knows a "curves" key, which
        // no button here selects.
        listOf(
            "skeleton" to view.skeletonTab,
            "assets" to view.assetsTab,
            "actions" to view.actionsTab,
            "notifies" to view.notifiesTab,
        ).forEach { (tab, button) ->
            button.setOnClick { selectTab(tab) }
        }
        // The rows signature is cleared after each structural change, so new actions or categories
        // appear in the navigator.
        view.actionCreate.setOnClick {
            legacyOwner?.typedCreateAction()
            navigatorRowsSignature = null
            syncNavigatorProjection()
        }
        view.actionCategoryCreate.setOnClick {
            legacyOwner?.typedCreateActionCategory()
            navigatorRowsSignature = null
            syncNavigatorProjection()
        }
        // Each button sets its own source filter value. The notification rows are then rebuilt.
        listOf(
            AnimationEditorNotificationSourceFilter.ALL to view.notifySourceAll,
            AnimationEditorNotificationSourceFilter.DEFAULT to view.notifySourceDefault,
            AnimationEditorNotificationSourceFilter.CUSTOM to view.notifySourceCustom,
        ).forEach { (filter, button) ->
            button.setOnClick {
                legacyOwner?.typedSetNotificationSourceFilter(filter)
                navigatorRowsSignature = null
                syncNavigatorProjection()
            }
        }
        listOf(
            AnimationEditorNotificationTypeFilter.WINDOW to view.notifyTypeWindow,
            AnimationEditorNotificationTypeFilter.MARKER to view.notifyTypeMarker,
        ).forEach { (filter, button) ->
            button.setOnClick {
                legacyOwner?.typedSetNotificationTypeFilter(filter)
                navigatorRowsSignature = null
                syncNavigatorProjection()
            }
        }
        view.notifyOpen.setOnClick {
            legacyOwner?.typedOpenSelectedNotification()
            navigatorRowsSignature = null
            syncNavigatorProjection()
        }

        // Registered with the extra true argument, and it reacts only on the notifies tab to an
        // action-notification payload. Stopping propagation keeps other handlers from treating the
        // navigator as their target.
        view.navigator.addEventListener("dragEnter", { event ->
            val dragged = event.dragHandler.draggingObject
            if (selectedTab == "notifies" && dragged is AnimationEditorDragPayload.ActionNotification) {
                view.navigator.addClass("external-drop-target")
                event.stopPropagation()
            }
        }, true)

        // Re-adds the highlight on every update, so it reappears if a leave event fired while
        // still over the navigator.
        view.navigator.addEventListener("dragUpdate", { event ->
            val dragged = event.dragHandler.draggingObject
            if (selectedTab == "notifies" && dragged is AnimationEditorDragPayload.ActionNotification) {
                view.navigator.addClass("external-drop-target")
                event.stopPropagation()
            }
        })

        // Removes the highlight for any payload, even ones that never added it.
        view.navigator.addEventListener("dragLeave", { event ->
            view.navigator.removeClass("external-drop-target")
        }, true)

        view.navigator.addEventListener("dragPerform", { event ->
            val payload = event.dragHandler.draggingObject as? AnimationEditorDragPayload.ActionNotification ?: return@addEventListener
            if (selectedTab != "notifies") return@addEventListener
            view.navigator.removeClass("external-drop-target")
            // Restore the scrub time and dirty state the document had before the drag started.
            legacyOwner?.document?.rollbackExternalWindowDrag(payload.scrubTimeBefore, payload.dirtyBefore)
            // `== true` treats a missing owner the same as a failed copy. Only a successful copy
            // refreshes notifications, rebuilds rows and consumes the event.
            if (legacyOwner?.typedCopyActionNotificationIntoLibrary(payload.nodeGuid) == true) {
                navigatorRowsSignature = null
                legacyOwner.typedRefreshNotifications()
                syncNavigatorProjection()
                event.stopPropagation()
            }
        })

        // The text is routed to the query matching the current tab. On "actions" no query is set,
        // but rows are still rebuilt.
        view.navigatorSearch.setTextResponder { value ->
            if (syncingNavigatorSearch) return@setTextResponder
            query = value
            when (selectedTab) {
                "assets" -> legacyOwner?.document?.setAssetSearchQuery(value)
                "skeleton" -> legacyOwner?.document?.setSkeletonSearchQuery(value)
                "curves" -> legacyOwner?.document?.setCurveSearchQuery(value)
                "notifies" -> legacyOwner?.typedSetNotificationSearchQuery(value)
            }
            navigatorRowsSignature = null
            syncNavigatorProjection()
            // A blank query is reported as "search: all".
            refreshStatus("search: ${value.ifBlank { "all" }}")
        }

        view.status.setText(Component.translatable("screen.dbe_npc.animation_editor.title"))
        // The initial collapsed groups are computed from rows built with nothing collapsed, and
        // they are added to any groups already present.
        legacyOwner?.document?.let { document ->
            val rows = AnimationEditorNavigatorRows.assets(document, emptySet())
            collapsedAssetGroups.addAll(initialCollapsedAssetGroups(rows))
        }
        // Builds the first navigator projection once all handlers and collapsed state are in
        // place.
        syncNavigatorProjection()
    }

    private enum class InspectorMode {
        DETAILS,
        PREVIEW,
    }

}
