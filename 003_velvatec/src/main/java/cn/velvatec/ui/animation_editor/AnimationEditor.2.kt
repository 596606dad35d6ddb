package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.ui.animation_editor.document.AnimationEditorNotificationSourceFilter
import cn.velvatec.ui.animation_editor.document.AnimationEditorNotificationTypeFilter
import cn.velvatec.ui.animation_editor.menu.AnimationEditorTypedContextMenuElement
import cn.velvatec.ui.animation_editor.navigator.AnimationEditorNavigatorRows
import cn.velvatec.ui.animation_editor.navigator.initialCollapsedAssetGroups
import cn.velvatec.ui.animation_editor.preview.AnimationEditorTypedViewportElement
import cn.velvatec.ui.animation_editor.shared.AnimationEditorDoubleClickTracker
import cn.velvatec.ui.animation_editor.shared.AnimationEditorDragPayload
import cn.velvatec.ui.animation_editor.shared.aeText
import cn.velvatec.ui.animation_editor.shared.leftAlignEditorText
import cn.velvatec.ui.animation_editor.timeline.AnimationEditorTypedTimelineElement
import cn.velvatec.ui.editor.SparkEditor
import cn.velvatec.ui.skill_editor.SkillEditorSelection
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayoutStore
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import org.slf4j.LoggerFactory

    internal class AnimationEditor private constructor(
        private val navigationParent: Screen?,
        private val view: AnimationEditorViews,
        private val legacyOwner: AnimationEditorScreen?,
        private val typedViewport: AnimationEditorTypedViewportElement?,
        private val typedTimeline: AnimationEditorTypedTimelineElement?,
    ) : SparkEditor(),
        ActionNotifyGraphDraftOwner {

        private enum class InspectorMode { DETAILS, PREVIEW }

        private val actionDragLogger = LoggerFactory.getLogger("DBE NPC/ActionDrag")
        private var selectedTab = "actions"
        private var lastConnectedTab = "actions"
        private var query = ""
        private var inspectorMode = InspectorMode.DETAILS
        /**
         * Set while the editor writes into the search field itself, so the text responder does not
         * treat that write as user input and re-query the document.
         */
        private var syncingNavigatorSearch = false
        /**
         * Cached projection signatures; setting one to null forces the next sync to rebuild rather
         * than reuse the cached rows or inspector.
         */
        private var navigatorRowsSignature: String? = null
        private var inspectorProjectionSignature: String? = null
        private var sidebarsEqualized = false
        /**
         * Guards the speed field the same way: programmatic updates must not feed back into
         * setPlaybackSpeed.
         */
        private var syncingPreviewPlaybackSpeed = false
        private val navigatorDoubleClicks = AnimationEditorDoubleClickTracker()
        private val navigatorContextMenu = AnimationEditorTypedContextMenuElement(
            NavigatorContextMenuCallback(),
            "animation-editor-navigator-context-menu-layer",
        )
        private val collapsedAssetGroups = LinkedHashSet<String>()
        private val collapsedBones = LinkedHashSet<String>()
        private val previewPlaybackSpeedField = TextField().apply {
            id = "animation-editor-preview-speed-custom"
            addClass("animation-editor-inspector-field")
            // Caps input at 12 characters, enough for a multiplier like "x0.125".
            setTextValidator { value -> value.length <= 12 }
            layout { layout ->
                layout.widthPercent(100.0f)
                layout.height(18.0f)
            }
            setTextResponder { value ->
                if (syncingPreviewPlaybackSpeed) return@setTextResponder
                val document = legacyOwner?.document ?: return@setTextResponder
                // Accepts "x1.5", "X1.5" and "1.5" alike; text that still fails to parse as a
                // float is ignored without any status change.
                val normalized = value.trim().removePrefix("x").removePrefix("X")
                val speed = normalized.toFloatOrNull() ?: return@setTextResponder
                // The status line is only refreshed when the document accepts the new speed.
                if (document.setPlaybackSpeed(speed)) {
                    refreshStatus(aeText("status.playback_speed", formatPreviewFloat(document.playbackSpeed)))
                }
            }
        }
        /**
         * Prevents the find/replace responders from writing back into the document while
         * syncFindReplacePanel is filling the fields.
         */
        private var syncingFindReplaceFields = false
        private val findReplaceSearchField = TextField().apply {
            id = "animation-editor-find-replace-search"
            addClass("animation-editor-find-replace-field")
            setTextValidator { value -> value.length <= 128 }
            layout { layout ->
                layout.widthPercent(100.0f)
                layout.height(18.0f)
            }
            setTextResponder { value ->
                if (syncingFindReplaceFields) return@setTextResponder
                val document = legacyOwner?.document ?: return@setTextResponder
                document.setFindReplaceSearch(value)
                syncFindReplacePanel(document)
            }
        }
        private val findReplaceReplacementField = TextField().apply {
            id = "animation-editor-find-replace-replacement"
            addClass("animation-editor-find-replace-field")
            setTextValidator { value -> value.length <= 128 }
            layout { layout ->
                layout.widthPercent(100.0f)
                layout.height(18.0f)
            }
            setTextResponder { value ->
                if (syncingFindReplaceFields) return@setTextResponder
                val document = legacyOwner?.document ?: return@setTextResponder
                document.setFindReplaceReplacement(value)
                syncFindReplacePanel(document)
            }
        }
        private val findReplaceProcessor = Label().apply {
            id = "animation-editor-find-replace-processor"
            addClass("animation-editor-find-replace-muted")
            leftAlignEditorText()
        }
        private val findReplaceReferences = Label().apply {
            id = "animation-editor-find-replace-references"
            addClass("animation-editor-find-replace-muted")
            leftAlignEditorText()
        }
        private val findReplaceReplaceSelected = Button().apply {
            id = "animation-editor-find-replace-replace-selected"
            addClass("animation-editor-find-replace-button")
            leftAlignEditorText()
            setText(Component.literal(aeText("find_replace.replace_selected")))
            layout { layout ->
                layout.flex(1.0f)
                layout.height(18.0f)
            }
            setOnClick {
                val document = legacyOwner?.document ?: return@setOnClick
                val replaced = document.replaceFindReplaceSelection()
                refreshStatus(aeText("find_replace.replaced_selected", replaced))
                syncFindReplacePanel(document)
            }
        }
        private val findReplaceReplaceAll = Button().apply {
            id = "animation-editor-find-replace-replace-all"
            addClass("animation-editor-find-replace-button")
            leftAlignEditorText()
            setText(Component.literal(aeText("find_replace.replace_all")))
            layout { layout ->
                layout.flex(1.0f)
                layout.height(18.0f)
            }
            setOnClick {
                val document = legacyOwner?.document ?: return@setOnClick
                val replaced = document.replaceAllFindReplaceReferences()
                refreshStatus(aeText("find_replace.replaced_all", replaced))
                syncFindReplacePanel(document)
            }
        }
        // Skill tab state and its replaceable callbacks.
        private var skillTab = "actions"
        private var skillPackAvailable = true
        private var selectSkillTab: (String) -> Unit = { }
        private var openSkillAsset: (String, String) -> Unit = { _, _ -> }
        private var flushSkillDraft: () -> Boolean = { true }
        /**
         * By default leaving the skill tab proceeds only if flushing the draft succeeds; the
         * callbacks here are placeholders that installSkillTabs can replace.
         */
        private var resolveSkillExit: (() -> Unit) -> Unit = { proceed -> if (flushSkillDraft()) proceed() }

        init {
            legacyOwner?.let {
                // Selects this pack and model for the skill editor before the skill tabs are
                // installed.
                SkillEditorSelection.select(it.packId, it.document.modelIndex)
            }
            addClass("animation-editor-native-editor")
            installSkillTabs()

            view.navigatorView.name =  "screen.dbe_npc.animation_editor.navigator.assets"
            view.viewportView.name =  "screen.dbe_npc.animation_editor.title"
            view.inspectorView.name =  "screen.dbe_npc.animation_editor.right_tab.details"
            view.timelineView.name = "editor.timeline"
            // Every panel is pinned: none can be removed or floated out of its window.
            view.all.forEach { panel ->
                panel.canRemove = false
                panel.floatable = false
            }
            leftWindow.getLeftTop().addView(view.navigatorView)
            centerWindow.getLeftTop().addView(view.viewportView)
            rightWindow.getLeftTop().addView(view.inspectorView)
            bottomWindow.getLeftTop().addView(view.timelineView)
            applyLayout(animationDefaultLayout())
            // Captured right after the default layout is applied and before any saved layout, so
            // it always holds the built-in arrangement.
            val defaultLayout = captureLayout()
            // A saved layout, when one exists, overrides the default; defaultLayout is captured
            // first so Reset Layout restores the built-in arrangement, not the saved one.
            EditorLayoutStore.load("spark.animation_editor.v3").ifPresent(::applyLayout)
            setInspectorVisible(true)

            configureModelSelector()

            typedTimeline?.setCanvasInteraction(CanvasInteractionCallback())
            addEventListener("tick") {
                if (!sidebarsEqualized) {
                    // Retried on every tick until equalizeSidebars reports success, then never
                    // again.
                    sidebarsEqualized = equalizeSidebars()
                }
            }
            addChild(navigatorContextMenu)
            view.inspectorClose.text = Component.literal("×")
            listOf(view.back, view.undo, view.redo, view.save, view.resetLayout, view.skeletonTab, view.assetsTab, view.actionsTab, view.notifiesTab, view.inspectorDetailsTab, view.inspectorPreviewTab).forEach { button ->
                button.overflowVisible = false
                button.textStyle { text -> text.textAlignHorizontal(Horizontal.LEFT).adaptiveWidth(false) }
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
            ).forEach { (button, key) ->
                button.style { style -> style.tooltips(Component.translatable(key)) }
            }
            view.inspectorClose.style { style -> style.tooltips(Component.translatable("screen.dbe_npc.animation_editor.bbs.details.close")) }
            view.back.setOnClick { close() }
            syncInspectorToggle()
            view.inspectorClose.setOnClick { setInspectorVisible(false) }
            view.inspectorToggle.setOnClick {
                // The toggle reopens the inspector in the last mode used rather than always in
                // DETAILS.
                if (isInspectorVisible()) setInspectorVisible(false)
                else selectInspectorMode(inspectorMode)
            }
            view.inspectorDetailsTab.setOnClick { selectInspectorMode(InspectorMode.DETAILS) }
            view.inspectorPreviewTab.setOnClick { selectInspectorMode(InspectorMode.PREVIEW) }
            buildFindReplacePanel()
            view.undo.setOnClick {
                // Any open inspector undo group is closed before undo, redo or save, so pending
                // inspector edits land in the history first.
                endTypedInspectorUndo()
                // Without a legacy owner these buttons only report the action in the status line.
                legacyOwner?.typedUndo() ?: refreshStatus("undo")
                // Undo and redo can change any field, so the inspector cache is dropped as well as
                // the navigator being resynced.
                inspectorProjectionSignature = null
                syncNavigatorProjection()
            }
            view.redo.setOnClick {
                endTypedInspectorUndo()
                legacyOwner?.typedRedo() ?: refreshStatus("redo")
                inspectorProjectionSignature = null
                syncNavigatorProjection()
            }
            view.save.setOnClick {
                endTypedInspectorUndo()
                legacyOwner?.typedSave() ?: refreshStatus("save")
                syncLegacyFooter()
            }
            view.resetLayout.setOnClick {
                // Besides the window layout, the inspector is reopened and the timeline's own
                // layout state is reset.
                applyLayout(defaultLayout)
                setInspectorVisible(true)
                typedTimeline?.resetLayoutState()
                refreshStatus(aeText("status.layout_reset"))
            }

            listOf(
                "skeleton" to view.skeletonTab,
                "assets" to view.assetsTab,
                "actions" to view.actionsTab,
                "notifies" to view.notifiesTab,
            ).forEach { (tab, button) ->
                button.setOnClick { selectTab(tab) }
            }
            view.actionCreate.setOnClick {
                legacyOwner?.typedCreateAction()
                // Creating an action or category changes the row set, so the cached row signature
                // is cleared before syncing.
                navigatorRowsSignature = null
                syncNavigatorProjection()
            }
            view.actionCategoryCreate.setOnClick {
                legacyOwner?.typedCreateActionCategory()
                navigatorRowsSignature = null
                syncNavigatorProjection()
            }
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
            // Only notification payloads dragged while the notifies tab is shown highlight the
            // navigator as a drop target; other drags pass through.
            view.navigator.addEventListener("dragEnter", { event ->
                val payload = event.dragHandler.draggingObject
                if (selectedTab == "notifies" && payload is AnimationEditorDragPayload.ActionNotification) {
                    view.navigator.addClass("external-drop-target")
                    event.stopPropagation()
                }
            }, true)
            view.navigator.addEventListener("dragUpdate", { event ->
                val payload = event.dragHandler.draggingObject
                if (selectedTab == "notifies" && payload is AnimationEditorDragPayload.ActionNotification) {
                    view.navigator.addClass("external-drop-target")
                    event.stopPropagation()
                }
            })
            // Registered with the same flag as dragEnter so the highlight is always cleared on
            // leave, whatever the payload.
            view.navigator.addEventListener("dragLeave", { _ ->
                view.navigator.removeClass("external-drop-target")
            }, true)
            // Dropping a notification here copies it into the library instead of moving it.
            view.navigator.addEventListener("dragPerform", { event ->
                val payload = event.dragHandler.draggingObject
                if (payload !is AnimationEditorDragPayload.ActionNotification) return@addEventListener
                if (selectedTab != "notifies") return@addEventListener
                view.navigator.removeClass("external-drop-target")
                // The drop first rolls back the scrub time and dirty flag recorded when the drag
                // started, undoing any window drag preview on the timeline.
                legacyOwner?.document?.rollbackExternalWindowDrag(
                    payload.scrubTimeBefore,
                    payload.dirtyBefore,
                )
                // Rows are refreshed and the event consumed only when the copy succeeds; a failed
                // copy leaves the event to other listeners.
                if (legacyOwner?.typedCopyActionNotificationIntoLibrary(payload.nodeGuid) == true) {
                    navigatorRowsSignature = null
                    legacyOwner.typedRefreshNotifications()
                    syncNavigatorProjection()
                    event.stopPropagation()
                }
            })
            view.navigatorSearch.setTextResponder { value ->
                if (syncingNavigatorSearch) return@setTextResponder
                // The query is stored for every tab, but only assets, curves, skeleton and
                // notifies forward it to the document.
                query = value
                when (selectedTab) {
                    "assets" -> legacyOwner?.document?.setAssetSearchQuery(value)
                    "curves" -> legacyOwner?.document?.setCurveSearchQuery(value)
                    "skeleton" -> legacyOwner?.document?.setSkeletonSearchQuery(value)
                    "notifies" -> legacyOwner?.typedSetNotificationSearchQuery(value)
                }
                navigatorRowsSignature = null
                syncNavigatorProjection()
                // A blank query is shown as "all" in the status line.
                refreshStatus("search: ${value.ifBlank { "all" }}")
            }
            view.status.setText(Component.translatable("screen.dbe_npc.animation_editor.title"))
            legacyOwner?.document?.let { document ->
                collapsedAssetGroups.addAll(initialCollapsedAssetGroups(AnimationEditorNavigatorRows.assets(document, emptySet())))
            }
            // Runs last so the initial tab sees fully wired buttons, search and collapsed state.
            selectTab(selectedTab)
        }

    }
