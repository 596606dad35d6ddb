/*
 * Hosts the animation editor inside a docked editor window: the navigator, viewport, inspector and
 * timeline panels go into splittable docks, and a skill top bar switches between the action
 * editing page and the skill, attribute and tag data views. With an AnimationEditorScreen owner,
 * button, drag and key handlers forward to the owner or its document, then redraw through
 * syncNavigatorProjection, which always ends in syncInspectorProjection. Each projection builds a
 * string signature of its content and rebuilds its elements only when that signature changes, so
 * handlers set the signature fields to null to force a rebuild. tickEditor advances playback and
 * re-runs these syncs on every tick.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.ui.action.AnimationEditorActionRenameScreen
import cn.velvatec.ui.animation_editor.AnimationEditorCurveItem
import cn.velvatec.ui.animation_editor.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.AnimationEditorNodeType
import cn.velvatec.ui.animation_editor.AnimationEditorNotificationItem
import cn.velvatec.ui.animation_editor.AnimationEditorNotificationSourceFilter
import cn.velvatec.ui.animation_editor.AnimationEditorNotificationTypeFilter
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNameItem
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNameValidation
import cn.velvatec.ui.animation_editor.AnimationEditorParticleGlowCurveChannel
import cn.velvatec.ui.animation_editor.AnimationEditorPreviewCameraMode
import cn.velvatec.ui.animation_editor.AnimationEditorPreviewCharacterMode
import cn.velvatec.ui.animation_editor.AnimationEditorPreviewLodMode
import cn.velvatec.ui.animation_editor.AnimationEditorPreviewProjection
import cn.velvatec.ui.animation_editor.AnimationEditorPreviewShowFlag
import cn.velvatec.ui.animation_editor.AnimationEditorPreviewViewMode
import cn.velvatec.ui.animation_editor.AnimationEditorTypedActionInspector
import cn.velvatec.ui.animation_editor.AnimationEditorTypedDetailsInspector
import cn.velvatec.ui.animation_editor.AnimationEditorTypedNotificationInspector
import cn.velvatec.ui.animation_editor.AnimationEditorTypedParticleGlowInspector
import cn.velvatec.ui.animation_editor.AnimationEditorActionCategoryDeleteDialog
import cn.velvatec.ui.animation_editor.AnimationEditorActionCategoryNameDialog
import cn.velvatec.ui.animation_editor.AnimationEditorActionDeleteDialog
import cn.velvatec.ui.animation_editor.AnimationEditorActionMoveConflictDialog
import cn.velvatec.ui.animation_editor.AnimationEditorActionUnsavedDialog
import cn.velvatec.ui.animation_editor.AnimationEditorModelSwitchUnsavedDialog
import cn.velvatec.ui.animation_editor.AnimationEditorNotificationDeleteDialog
import cn.velvatec.ui.animation_editor.AnimationEditorNotificationRenameDialog
import cn.velvatec.ui.animation_editor.AnimationEditorTypedContextMenuElement
import cn.velvatec.ui.animation_editor.AnimationEditorActionBrowserRow
import cn.velvatec.ui.animation_editor.AnimationEditorAssetBrowserRow
import cn.velvatec.ui.animation_editor.AnimationEditorBoneBrowserRow
import cn.velvatec.ui.animation_editor.AnimationEditorNavigatorRows
import cn.velvatec.ui.animation_editor.initialCollapsedAssetGroups
import cn.velvatec.ui.animation_editor.AnimationEditorTypedViewportElement
import cn.velvatec.ui.animation_editor.AnimationEditorDoubleClickTracker
import cn.velvatec.ui.animation_editor.AnimationEditorDragPayload
import cn.velvatec.ui.animation_editor.AnimationEditorI18n
import cn.velvatec.ui.animation_editor.ContextMenu
import cn.velvatec.ui.animation_editor.DetailsFocus
import cn.velvatec.ui.animation_editor.DocumentTab
import cn.velvatec.ui.animation_editor.NavigatorTab
import cn.velvatec.ui.animation_editor.aeText
import cn.velvatec.ui.animation_editor.displayAnimationName
import cn.velvatec.ui.animation_editor.leftAlignEditorText
import cn.velvatec.ui.animation_editor.AnimationEditorTypedTimelineElement
import cn.velvatec.ui.documentation.PlayerGuide
import cn.velvatec.ui.editor.SparkEditor
import cn.velvatec.ui.skill_editor.AttributeProfileView
import cn.velvatec.ui.skill_editor.GameplayTagManagerView
import cn.velvatec.ui.skill_editor.SkillAssetView
import cn.velvatec.ui.skill_editor.SkillEditorSelection
import cn.velvatec.ui.skill_editor.skillButton
import cn.velvatec.ui.skill_editor.skillLabel
import cn.velvatec.ui.skill_editor.skillRow
import cn.velvatec.ui.skill_editor.skillText
import cn.velvatec.ui.tags.GameplayTagSelectionScreen
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import com.lowdragmc.lowdraglib2.editor.ui.Editor
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayout
import com.lowdragmc.lowdraglib2.editor.ui.EditorLayoutStore
import com.lowdragmc.lowdraglib2.editor.ui.SplittableWindow
import com.lowdragmc.lowdraglib2.gui.texture.TextTexture
import com.lowdragmc.lowdraglib2.gui.texture.Icons
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.data.Horizontal
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvents
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Div
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.SplitView
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import com.lowdragmc.lowdraglib2.gui.ui.layout.LayoutProperties
import com.lowdragmc.lowdraglib2.gui.ui.style.StyleOrigin
import dev.vfyjxf.taffy.style.FlexDirection
import dev.vfyjxf.taffy.style.FlexWrap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import kotlin.Lazy
import kotlin.Pair
import kotlin.math.abs
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Font
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation
import org.appliedenergistics.yoga.YogaDisplay
import org.lwjgl.glfw.GLFW
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The primary constructor is internal. legacyOwner is null when the plain constructor is used; in
 * that case the handlers that need a document return early or only write status text.
 * typedViewport and typedTimeline are optional, and each use of them is null-safe.
 */
class AnimationEditor internal constructor(
    private val navigationParent: Screen?,
    private val view: AnimationEditorViews,
    private val legacyOwner: AnimationEditorScreen?,
    private val typedViewport: AnimationEditorTypedViewportElement?,
    private val typedTimeline: AnimationEditorTypedTimelineElement?,
) : SparkEditor(), ActionNotifyGraphDraftOwner {
    companion object {
        internal val WINDOW_ID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_editor")

        private const val LAYOUT_KEY = "spark.animation_editor.v3"

        private val TITLE: MutableComponent = Component.translatable("screen.dbe_npc.animation_editor.bbs.title")

        private const val LAYOUT_ID = "spark.animation_editor.v3"

        /**
         * Maximum character count the name field of the simple selection editor accepts. Its
         * validator rejects any edit that would go past it, so longer text never reaches the
         * document.
         */
        private const val MAX_INSPECTOR_TEXT_FIELD_LENGTH = 128

        private const val INSPECTOR_LABEL_HEIGHT = 18f

        /** Default layout leaf placed at the given anchor. */
        fun animationDefaultLayoutLeaf(anchor: String) = SplittableWindow.LayoutConfig(anchor, false, 50.0f, null, null)

        /** Ignores skill tab selection. */
        fun selectSkillTabIgnored(@Suppress("UNUSED_PARAMETER") tab: String) = Unit

        /** Ignores skill asset open requests. */
        fun openSkillAssetIgnored(@Suppress("UNUSED_PARAMETER") type: String, @Suppress("UNUSED_PARAMETER") id: String) = Unit

        /** Runs [proceed] only once the skill draft has been flushed. */
        fun resolveSkillExitAction(editor: AnimationEditor, proceed: () -> Unit) {
            // When flushSkillDraft returns false, proceed is dropped, not queued. Nothing here
            // calls it again later.
            if (editor.flushSkillDraft()) proceed()
        }

        /** Switches to the current model within the chosen pack, or to the pack's first model. */
        internal fun selectModelInPack(
            packs: Map<String, List<ModelIndex>>,
            editor: AnimationEditor,
            owner: AnimationEditorScreen,
            pack: String?
        ) {
            // An unknown pack, or a null one, finds no entry in the map and yields an empty list,
            // so no switch is requested.
            val options = packs[pack] ?: emptyList()
            // Prefers the model whose path and type equal the model open now, so changing pack
            // keeps the same model when the new pack has it. Otherwise the pack's first model is
            // used.
            val target = options.firstOrNull {
                it.location.path == owner.document.modelIndex.location.path &&
                        it.type == owner.document.modelIndex.type
            } ?: options.firstOrNull()
            if (target != null) {
                // A non-null target can only come from a list stored under a key in the map. The
                // map's keys are non-null strings, so pack is never null on this line.
                editor.requestModelSwitch(target, pack!!)
            }
        }

        /** Lets the active skill tab confirm leaving before [proceed] runs. */
        fun resolveSkillTabsExit(
            editor: AnimationEditor,
            skillView: Lazy<SkillAssetView>,
            attributeView: Lazy<AttributeProfileView>,
            tagView: Lazy<GameplayTagManagerView>,
            proceed: () -> Unit
        ) {
            // Branches are tried in order. Without a skill pack the caller proceeds at once. On
            // the skills, attributes and tags tabs, that view's resolveExit decides when proceed
            // runs. On any other tab, such as actions, proceed runs only if flushSkillDraft
            // returns true. When it returns false, no branch matches and proceed is never called.
            when {
                !editor.skillPackAvailable -> proceed()
                // Reading value creates the lazy view on first access, so leaving a tab can build
                // its view.
                editor.skillTab == "skills" -> skillView.value.resolveExit(editor.editorUi(), proceed)
                editor.skillTab == "attributes" -> attributeView.value.resolveExit(editor.editorUi(), proceed)
                editor.skillTab == "tags" -> tagView.value.resolveExit(editor.editorUi(), proceed)
                editor.flushSkillDraft() -> proceed()
            }
        }
    }

    /**
     * Selects which of the two pages the right-hand dock shows. The editor starts on PREVIEW, and
     * the toggle button reopens whichever mode was last chosen.
     */
    private enum class InspectorMode {
        DETAILS,
        PREVIEW,
    }

    /**
     * Key of the active navigator tab: assets, actions, notifies, skeleton or curves. Search
     * handling, drag targets, keyboard state and each projection branch on this key. Curves has no
     * tab button and is reached only through showCurveNavigator or selectNavigatorTabForSession.
     */
    private var selectedTab: String = "assets"

    /**
     * Last tab other than curves. Escape on the curves tab returns to it. The first selectTab call
     * in init sets it, so it is set before any key can be handled.
     */
    private lateinit var lastConnectedTab: String

    /**
     * Mirror of the navigator search text. Handlers and projections keep it in step with whatever
     * the field shows.
     */
    private lateinit var query: String

    /**
     * Current inspector page. selectInspectorMode changes it, and syncInspectorProjection reads it
     * first to choose between the preview page and the details paths.
     */
    private var inspectorMode: InspectorMode = InspectorMode.PREVIEW

    /**
     * Set while code writes into the navigator search field. The field's text responder then
     * returns early, so programmatic text is not taken as user input and written back as a query.
     */
    private var syncingNavigatorSearch: Boolean = false

    /**
     * Signature of the rows now built in the navigator list; null forces the next projection to
     * rebuild them. selectTab always clears it, so a tab change never reuses another tab's rows.
     */
    private var navigatorRowsSignature: String? = null

    /**
     * When non-null, this value decides whether the navigator shows its empty message, whatever
     * the rows are. setEmptyStateVisible sets it and clearEmptyStateFixtureOverride removes it.
     */
    private var navigatorEmptyFixtureOverride: Boolean? = null

    /**
     * Signature of what the inspector last drew on the preview page or the plain-line page; null
     * forces a rebuild. The typed inspector paths clear it so that a later return to those pages
     * always redraws.
     */
    private var inspectorProjectionSignature: String? = null

    /**
     * Key of the subject the inspector last showed, for example preview, node:<guid>, action:<id>
     * or asset:<name>. When the key changes, the inspector scroll goes back to the top.
     */
    private var inspectorScrollOwner: String? = null

    /**
     * True while a child screen is taking over this editor's host screen. The next onRemoved then
     * only ends undo groups and clears the flag, keeping the timeline and viewport sessions open.
     */
    private var childEditorTransitionPending: Boolean = false

    /**
     * Becomes true once equalizeSidebars has sized the inspector split. The tick listener retries
     * until then, and each time the inspector is shown it sets the flag to false again.
     */
    private var sidebarsEqualized: Boolean = false

    /**
     * Number of removals that closed the viewport and timeline sessions.
     * ownedSessionCloseCountForFixture reads it.
     */
    private var ownedSessionCloseCount: Int = 0

    /**
     * Set while the preview page writes the playback speed into its own field, so the field's
     * responder does not parse that text and set the speed again.
     */
    private var syncingPreviewPlaybackSpeed: Boolean = false

    /**
     * Last model and active flag sent to the model selector. syncModelSelectorState returns early
     * while the pair is unchanged. A switch request sets it to null so that the next sync writes
     * the selector again.
     */
    private var modelSelectorState: Pair<ModelIndex, Boolean>? = null

    /**
     * The four typed inspectors are created lazily on first use and then kept. When another view
     * takes the shared inspector content, they are detached, not discarded, so the same instance
     * serves later selections.
     */
    private var detailsInspector: AnimationEditorTypedDetailsInspector? = null

    private var actionInspector: AnimationEditorTypedActionInspector? = null

    private var notificationInspector: AnimationEditorTypedNotificationInspector? = null

    private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null

    /**
     * Guid of the node whose glow override editor is open. While it equals the guid of the single
     * selected node, the particle glow inspector is shown in place of the details inspector.
     */
    private var particleGlowEditorNodeId: UUID? = null

    /**
     * Name field of the simple selection editor for a selected track or editable notify name. It
     * is null whenever that editor is not the current inspector content.
     */
    private var simpleSelectionField: TextField? = null

    /**
     * Owner key of the simple selection field, such as track:3 or notify:<key>. The field is
     * reused only while the key stays the same, and otherwise the inspector is rebuilt.
     */
    private var simpleSelectionOwner: String? = null

    /**
     * Set while code writes the current name into the simple selection field, so the field's
     * responder does not rename anything.
     */
    private var suppressSimpleSelectionField: Boolean = false

    /**
     * True while the simple selection field holds an open document undo transaction.
     * endSimpleSelectionUndo closes it, so a run of keystrokes becomes one undo step.
     */
    private var simpleSelectionUndoOpen: Boolean = false

    /**
     * Tracks clicks by kind and id, such as bone or notification_library, so row handlers can tell
     * a double click from a single one.
     */
    private val navigatorDoubleClicks = AnimationEditorDoubleClickTracker()

    /**
     * Context menu layer shared by the navigator rows and the typed inspectors. Its status
     * callback goes through refreshStatus, so menu messages reach the footer.
     */
    private val navigatorContextMenu = AnimationEditorTypedContextMenuElement(
        { refreshStatus(it) },
        "animation-editor-navigator-context-menu-layer"
    )

    /**
     * Keys of the collapsed asset source groups. The set keeps insertion order, but the asset
     * signature sorts the keys, so the same set always gives the same string.
     */
    private val collapsedAssetGroups = LinkedHashSet<String>()

    /**
     * Names of collapsed bones. They are passed to the bone row builder and added, sorted, to the
     * skeleton signature.
     */
    private val collapsedBones = LinkedHashSet<String>()

    /**
     * Free-text playback speed input on the preview page. One instance lives as long as the editor
     * and is added again each time that page is rebuilt, so focus and responder stay tied to one
     * object.
     */
    private val previewPlaybackSpeedField = TextField().apply {
        id = "animation-editor-preview-speed-custom"
        addClass("animation-editor-inspector-field")
        // Rejects edits longer than 12 characters.
        setTextValidator { value -> value.length <= 12 }
        layout { layout ->
            layout.widthPercent(100.0f)
            layout.height(18.0f)
        }
        setTextResponder { value ->
            if (syncingPreviewPlaybackSpeed) return@setTextResponder
            val document = legacyOwner?.document ?: return@setTextResponder
            // Accepts an optional leading x or X, so "x1.5", "X1.5" and "1.5" all give 1.5. Text
            // that does not parse as a float, such as "x" alone, is ignored and the speed stays
            // the same.
            val normalized = value.trim().removePrefix("x").removePrefix("X")
            val speed = normalized.toFloatOrNull() ?: return@setTextResponder
            // The status is updated only when setPlaybackSpeed returns true. It shows the
            // document's speed after the call, formatted, not the raw typed text.
            if (document.setPlaybackSpeed(speed)) {
                refreshStatus(aeText("status.playback_speed", formatPreviewFloat(document.playbackSpeed)))
            }
        }
    }

    /**
     * Set while syncFindReplacePanel writes the document's values into the two find/replace
     * fields, so their responders do not write the same text back.
     */
    private var syncingFindReplaceFields: Boolean = false

    /**
     * Search text input of the find/replace panel. Each edit is stored on the document, and the
     * panel then recomputes its reference count and which replace buttons are enabled.
     */
    private val findReplaceSearchField = TextField().apply {
        id = "animation-editor-find-replace-search"
        addClass("animation-editor-find-replace-field")
        setTextValidator { value -> value.length <= 128 }
        layout { layout ->
            layout.widthPercent(100.0f)
            layout.height(18.0f)
        }
        // Does nothing without an owner; otherwise the new search text goes to the document before
        // the panel re-syncs.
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

    /**
     * Shows which processor the find/replace panel uses: the find type's label, or a default text
     * when no type is set.
     */
    private val findReplaceProcessor = Label().apply {
        setId("animation-editor-find-replace-processor")
        addClass("animation-editor-find-replace-processor")
        leftAlignEditorText()
    }

    private val findReplaceReferences = Label().apply {
        setId("animation-editor-find-replace-references")
        addClass("animation-editor-find-replace-references")
        leftAlignEditorText()
    }

    /**
     * Enabled only while at least one selected node matches the find type and search text. The
     * status reports the count that replaceFindReplaceSelection returns, then the panel re-syncs
     * its counts.
     */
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

    /**
     * Enabled only while the document reports at least one reference. Replaces all of them and
     * reports the count the document returns.
     */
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

    /**
     * Logs, at info level, the press, drag start, drag end and drop of action rows.
     */
    private val actionDragLogger: Logger = LoggerFactory.getLogger("AnimationEditorDrag")

    /**
     * Active top-bar tab: actions, skills, attributes or tags. installSkillTabs sets it to actions
     * during init. keyPressed, tickEditor and afterRender skip the action-page work on any other
     * value.
     */
    private lateinit var skillTab: String

    /**
     * Stays false until openSkillManagement finds a loaded pack. While it is false,
     * flushSkillDraft always returns true and resolveSkillTabsExit proceeds at once.
     */
    private var skillPackAvailable: Boolean = false

    /**
     * This and the two lambdas below are assigned in installSkillTabs, which init calls before any
     * handler can use them.
     */
    private lateinit var selectSkillTab: (String) -> Unit

    private lateinit var openSkillAsset: (String, String?) -> Unit

    private lateinit var flushSkillDraft: () -> Boolean

    /**
     * Runs the given action only after a successful draft flush. installSkillTabs assigns it
     * again, with the same behaviour, bound to its own flush lambda.
     */
    private var resolveSkillExit: (() -> Unit) -> Unit = { proceed -> if (flushSkillDraft()) proceed() }

    /**
     * The order of these steps matters. The skill tabs are installed first, so skillTab and the
     * skill lambdas exist. The views are docked before the default layout is applied. The default
     * layout is captured before a stored layout can replace it.
     */
    init {
        legacyOwner?.let {
            // Makes the owner's pack and model the skill editor's current selection, so the skill
            // views open on the same model.
            SkillEditorSelection.select(it.packId, it.document.modelIndex)
        }
        addClass("animation-editor-native-editor")
        installSkillTabs()

        view.navigatorView.name =  "screen.dbe_npc.animation_editor.navigator.assets"
        view.viewportView.name =  "screen.dbe_npc.animation_editor.title"
        view.inspectorView.name =  "screen.dbe_npc.animation_editor.right_tab.details"
        view.timelineView.name = "editor.timeline"
        // Panels can be neither closed nor floated out of their docks, so the dock lookups below
        // always find them.
        view.all.forEach { panel ->
            panel.canRemove = false
            panel.floatable = false
        }
        leftWindow.getLeftTop().addView(view.navigatorView)
        centerWindow.getLeftTop().addView(view.viewportView)
        rightWindow.getLeftTop().addView(view.inspectorView)
        bottomWindow.getLeftTop().addView(view.timelineView)
        applyLayout(animationDefaultLayout())
        // Captured before the stored layout loads, so Reset layout restores the built-in
        // arrangement and not the last saved one.
        val defaultLayout = captureLayout()
        // A layout stored under this key replaces the default when one exists.
        // saveLayoutAndCloseFloating writes the layout back under the same key.
        EditorLayoutStore.load("spark.animation_editor.v3").ifPresent(::applyLayout)
        // Showing the inspector also selects its view in the right dock and asks the tick listener
        // to size the split.
        setInspectorVisible(true)

        configureModelSelector()

        // A press on the timeline canvas then takes focus from text fields and closes open undo
        // groups through CanvasInteractionCallback.
        typedTimeline?.setCanvasInteraction(CanvasInteractionCallback())
        // Panel widths are zero until layout has run, so equalizeSidebars returns false at first.
        // Calling it on each tick retries until it succeeds, and then the flag stops further
        // calls.
        addEventListener("tick") {
            if (!sidebarsEqualized) {
                sidebarsEqualized = equalizeSidebars()
            }
        }
        addChild(navigatorContextMenu)
        view.inspectorClose.text = Component.literal("×")
        // Toolbar and tab buttons clip overflow and keep their text left-aligned at a fixed width.
        // fitLabelsToLayout later shortens their labels with an ellipsis to fit.
        listOf(view.back, view.undo, view.redo, view.save, view.resetLayout, view.skeletonTab, view.assetsTab, view.actionsTab, view.notifiesTab, view.inspectorDetailsTab, view.inspectorPreviewTab).forEach { button ->
            button.overflowVisible = false
            button.textStyle { text -> text.textAlignHorizontal(Horizontal.LEFT).adaptiveWidth(false) }
        }
        // Pairs each button with the translation key of its tooltip. The skeleton, details and
        // preview entries reuse label-style keys.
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
        // Back goes through close(), which reaches exit, so open typed edits and the owner's
        // active action are settled first.
        view.back.setOnClick { close() }
        syncInspectorToggle()
        view.inspectorClose.setOnClick { setInspectorVisible(false) }
        // Hides a visible inspector, or reopens it in the last chosen mode, which also rebuilds
        // its content.
        view.inspectorToggle.setOnClick {
            if (isInspectorVisible()) setInspectorVisible(false)
            else selectInspectorMode(inspectorMode)
        }
        view.inspectorDetailsTab.setOnClick { selectInspectorMode(InspectorMode.DETAILS) }
        view.inspectorPreviewTab.setOnClick { selectInspectorMode(InspectorMode.PREVIEW) }
        buildFindReplacePanel()
        // Undo and redo first close the open typed-inspector undo groups, so pending field edits
        // become a finished step before the history moves. Without an owner only the status
        // changes. The inspector signature is cleared because the content may have changed.
        view.undo.setOnClick {
            endTypedInspectorUndo()
            legacyOwner?.typedUndo() ?: refreshStatus("undo")
            inspectorProjectionSignature = null
            syncNavigatorProjection()
        }
        view.redo.setOnClick {
            endTypedInspectorUndo()
            legacyOwner?.typedRedo() ?: refreshStatus("redo")
            inspectorProjectionSignature = null
            syncNavigatorProjection()
        }
        // Open edits are closed before saving. syncLegacyFooter then updates the save button label
        // and the dirty text.
        view.save.setOnClick {
            endTypedInspectorUndo()
            legacyOwner?.typedSave() ?: refreshStatus("save")
            syncLegacyFooter()
        }
        // Restores the layout captured in init, shows the inspector again and resets the
        // timeline's own layout state.
        view.resetLayout.setOnClick {
            applyLayout(defaultLayout)
            setInspectorVisible(true)
            // Resets only the timeline's layout state, not its content.
            typedTimeline?.resetLayoutState()
            refreshStatus(aeText("status.layout_reset"))
        }

        // Maps tab keys to their buttons. Curves has no button here and is opened through
        // showCurveNavigator.
        listOf(
            "skeleton" to view.skeletonTab,
            "assets" to view.assetsTab,
            "actions" to view.actionsTab,
            "notifies" to view.notifiesTab,
        ).forEach { (tab, button) ->
            button.setOnClick { selectTab(tab) }
        }
        // Creating an action or category changes the action rows, so the signature is cleared to
        // force a rebuild.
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
        // Each source filter button passes its filter to the owner and rebuilds the notification
        // rows. The selected class is set again on the next notification projection.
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
        // Type filter buttons work like the source filter buttons, with the window and marker
        // filters.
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
        // Opens the selected library notification through the owner and rebuilds the rows.
        view.notifyOpen.setOnClick {
            legacyOwner?.typedOpenSelectedNotification()
            navigatorRowsSignature = null
            syncNavigatorProjection()
        }
        // Listens in the capture phase. While the notifies tab is shown, a dragged action
        // notification marks the navigator as a drop target and stops the event. Other payloads
        // and tabs pass through untouched.
        view.navigator.addEventListener("dragEnter", { event ->
            val payload = event.dragHandler.draggingObject
            if (selectedTab == "notifies" && payload is AnimationEditorDragPayload.ActionNotification) {
                view.navigator.addClass("external-drop-target")
                event.stopPropagation()
            }
        }, true)
        // Repeats the highlight on each drag update, but registers without the capture flag used
        // for enter and leave.
        view.navigator.addEventListener("dragUpdate", { event ->
            val payload = event.dragHandler.draggingObject
            if (selectedTab == "notifies" && payload is AnimationEditorDragPayload.ActionNotification) {
                view.navigator.addClass("external-drop-target")
                event.stopPropagation()
            }
        })
        // Clears the highlight on any drag leave, whatever the payload.
        view.navigator.addEventListener("dragLeave", { _ ->
            view.navigator.removeClass("external-drop-target")
        }, true)
        // Accepts only action notifications dropped while the notifies tab is shown. First the
        // document restores the scrub time and dirty flag the payload carries. Then the owner
        // copies the notification into the library. The event is stopped only when that copy
        // succeeds.
        view.navigator.addEventListener("dragPerform", { event ->
            val payload = event.dragHandler.draggingObject
            if (payload !is AnimationEditorDragPayload.ActionNotification) return@addEventListener
            if (selectedTab != "notifies") return@addEventListener
            view.navigator.removeClass("external-drop-target")
            legacyOwner?.document?.rollbackExternalWindowDrag(
                payload.scrubTimeBefore,
                payload.dirtyBefore,
            )
            // On success the owner's notification list is refreshed before the rows are rebuilt.
            // legacyOwner is known to be non-null here because the call above returned true.
            if (legacyOwner?.typedCopyActionNotificationIntoLibrary(payload.nodeGuid) == true) {
                navigatorRowsSignature = null
                legacyOwner.typedRefreshNotifications()
                syncNavigatorProjection()
                event.stopPropagation()
            }
        })
        // Ignores text written by code. User input becomes the query of the active tab; the
        // actions tab hides the search row, so it has no branch.
        view.navigatorSearch.setTextResponder { value ->
            if (syncingNavigatorSearch) return@setTextResponder
            query = value
            when (selectedTab) {
                "assets" -> legacyOwner?.document?.setAssetSearchQuery(value)
                "curves" -> legacyOwner?.document?.setCurveSearchQuery(value)
                "skeleton" -> legacyOwner?.document?.setSkeletonSearchQuery(value)
                "notifies" -> legacyOwner?.typedSetNotificationSearchQuery(value)
            }
            navigatorRowsSignature = null
            syncNavigatorProjection()
            // A blank query shows as "search: all".
            refreshStatus("search: ${value.ifBlank { "all" }}")
        }
        view.status.setText(Component.translatable("screen.dbe_npc.animation_editor.title"))
        // Source groups start collapsed as initialCollapsedAssetGroups decides, using the full
        // asset rows with nothing collapsed.
        legacyOwner?.document?.let { document ->
            collapsedAssetGroups.addAll(initialCollapsedAssetGroups(AnimationEditorNavigatorRows.assets(document, emptySet())))
        }
        // Selecting the first tab also sets lastConnectedTab and builds the first navigator and
        // inspector projection.
        selectTab(selectedTab)
    }

    /**
     * Only the glow_override field is handled. It opens the particle glow inspector for the single
     * selected node. With zero or several nodes selected, or any other field name, nothing
     * changes.
     */
    fun openDedicatedInspectorField(fieldName: String) {
        if (fieldName != "glow_override") return
        val owner = legacyOwner ?: return
        val document = owner.document
        val node = document.selectedNodes().singleOrNull() ?: return
        particleGlowEditorNodeId = node.guid
        // Detaches the details inspector before the rebuild. In syncInspectorProjection the
        // matching guid then routes to the glow inspector.
        detailsInspector?.detach()
        inspectorProjectionSignature = null
        syncInspectorProjection(document)
    }

    /**
     * Closes every undo group held open by the typed inspectors and the simple name field, so an
     * edit in progress becomes one finished history step. It runs before undo, redo, save, exit,
     * model switches and canvas presses.
     */
    private fun endTypedInspectorUndo() {
        detailsInspector?.endUndoTransaction()
        actionInspector?.endUndoTransaction()
        particleGlowInspector?.endUndoTransaction()
        endSimpleSelectionUndo()
    }

    /** A press on the timeline canvas takes focus from the typed text fields and closes their open undo groups. */
    private inner class CanvasInteractionCallback : () -> Unit {
        /**
         * Blurs first, so a field that commits on blur does so before the undo groups close.
         */
        override fun invoke() {
            blurFocusedTypedTextFields()
            endTypedInspectorUndo()
        }
    }

    /**
     * Standalone editor with fresh views and no owner, viewport or timeline. The model and pack
     * rows are hidden, and document-driven handlers return early.
     */
    constructor(parent: Screen?) : this(parent, AnimationEditorViews(), null, null, null)

    /**
     * Mounts the given timeline and viewport into fresh views and keeps references to them for
     * session control, find/replace and context menus.
     */
    internal constructor(
        navigationParent: Screen?,
        legacyOwner: AnimationEditorScreen,
        viewport: AnimationEditorTypedViewportElement,
        timeline: AnimationEditorTypedTimelineElement,
    ) : this(
        navigationParent,
        AnimationEditorViews().mount(timeline, viewport),
        legacyOwner,
        viewport,
        timeline,
    )

    /**
     * Only the view menu is added to the menu bar.
     */
    override fun initMenus() {
        menuContainer.addChild(viewMenu.createMenuTab())
    }

    /**
     * The base class's inspector, history and resource view preparation is skipped; this editor
     * docks its own panels in init.
     */
    override fun onPrepareInspectorView() = Unit

    override fun onPrepareHistoryView() = Unit

    override fun onPrepareResourceView() = Unit

    /**
     * The new instance uses the plain constructor, so it has no owner, viewport or timeline even
     * when this one has them.
     */
    override fun createNewEditorInstance(): Editor {
        return AnimationEditor(navigationParent)
    }

    override fun getTitle(): Component = TITLE

    /**
     * Saves the layout under the same key init loads from, then lets the base class close floating
     * windows.
     */
    override fun saveLayoutAndCloseFloating() {
        EditorLayoutStore.save("spark.animation_editor.v3", captureLayout())
        super.saveLayoutAndCloseFloating()
    }

    /**
     * Ends typed undo groups first. With an owner, super.exit runs only once
     * runAfterActiveActionResolved calls it back, not necessarily at once.
     */
    override fun exit(onFinish: Runnable?) {
        endTypedInspectorUndo()
        // Wrapped in a lambda so the owner can call it later.
        val finish = { super.exit(onFinish) }
        val owner = legacyOwner
        if (owner == null) {
            finish()
        } else {
            owner.runAfterActiveActionResolved(finish)
        }
    }

    /**
     * The root split pairs the left leaf with a nested split. That split pairs a
     * center-over-bottom split with the right leaf. The values 19, 76.5 and 58 belong to those
     * three splits in that order, and only the center and bottom split sets the boolean flag.
     */
    private fun animationDefaultLayout(): EditorLayout = EditorLayout(
        SplittableWindow.LayoutConfig(
            "root", false, 19f,
            animationDefaultLayoutLeaf("left"),
            SplittableWindow.LayoutConfig(
                null, false, 76.5f,
                SplittableWindow.LayoutConfig(
                    null, true, 58f,
                    animationDefaultLayoutLeaf("center"),
                    animationDefaultLayoutLeaf("bottom")
                ),
                animationDefaultLayoutLeaf("right")
            )
        ),
        emptyList()
    )

    /**
     * Always expands the right dock's top window and hides its collapse button, so the inspector
     * is shown or hidden only through dock visibility.
     */
    private fun setInspectorVisible(visible: Boolean) {
        val inspector = rightWindow.leftTop
        inspector.expand()
        inspector.collapseButton.setDisplay(false)
        // After the dock changes, showing reselects the inspector view and asks the tick listener
        // to size the split again. The toggle text is then updated.
        setDockVisible(rightWindow, visible)
        if (visible) {
            inspector.selectView(view.inspectorView)
            sidebarsEqualized = false
        }
        syncInspectorToggle()
    }

    /**
     * Without an owner both rows are hidden and no handlers are attached.
     */
    private fun configureModelSelector() {
        val owner = legacyOwner
        view.modelRow.setDisplay(owner != null)
        view.navigatorView.packRow.setDisplay(owner != null)
        owner ?: return
        // Model options are computed once per pack here, and the pack handler below reads this
        // map.
        val packs = LocalPackIndex.listPackIds().associateWith(owner::typedModelOptions)
        // Lists the packs that have at least one model, plus the current pack even if it has none.
        // distinct keeps the current pack from appearing twice.
        view.navigatorView.packSelector.setCandidates((packs.filterValues { it.isNotEmpty() }.keys + owner.packId).distinct())
        view.navigatorView.packSelector.setSelected(owner.packId, false)
        // A pack change opens the pack's entity model whose path ends in bip, else its first
        // entity model, else its first model. With models [item a, entity x/run, entity y/bip],
        // y/bip opens. A pack with no models only refreshes the pack options.
        view.navigatorView.packSelector.setOnValueChanged { pack ->
            packs[pack].orEmpty().takeIf { it.isNotEmpty() }?.let { modelIndices ->
                val selected = modelIndices.firstOrNull { it.type == "entity" && it.location.path.substringAfterLast('/') == "bip" }
                    ?: modelIndices.firstOrNull { it.type == "entity" }
                    ?: modelIndices.first()
                owner.typedOpenModel(selected, selectedTab, pack)
            } ?: owner.typedRefreshPackOptions(pack)
        }
        // The model selector lists only the current pack's models.
        view.modelSelector.setCandidates(owner.typedModelOptions(owner.packId))
        view.modelSelector.style { it.tooltips(Component.translatable("screen.dbe_npc.animation_editor.model_selector.tooltip")) }
        syncModelSelectorState()
        // Choosing a model keeps the current pack and goes through the unsaved-change check in
        // requestModelSwitch.
        view.modelSelector.setOnValueChanged { requestModelSwitch(it, owner.packId) }
    }

    /**
     * Runs on every tick. The pack selector is refreshed on each call. The model selector is
     * written only when the model and active pair changes, so it is not reselected each tick.
     */
    private fun syncModelSelectorState() {
        val owner = legacyOwner ?: return
        val pending = owner.typedPendingModelSwitch()
        view.navigatorView.packSelector.setSelected(owner.packId, false)
        // Pack switching is enabled only when no model switch is pending and there is more than
        // one pack to choose from.
        view.navigatorView.packSelector.setActive(pending == null && view.navigatorView.packSelector.candidates.size > 1)
        val state = owner.document.modelIndex to
            (pending == null && view.modelSelector.candidates.size > 1)
        // Returns early when nothing changed. Data-class equality compares both the model index
        // and the flag.
        if (state == modelSelectorState) return
        modelSelectorState = state
        view.modelSelector.setSelected(state.first, false)
        view.modelSelector.setActive(state.second)
    }

    private fun requestModelSwitch(modelIndex: ModelIndex) {
        val owner = legacyOwner ?: return
        modelSelectorState = null
        if (modelIndex == owner.document.modelIndex || owner.typedPendingModelSwitch() != null) {
            syncModelSelectorState()
            return
        }
        endTypedInspectorUndo()
        owner.runAfterActiveActionResolved {
            if (!owner.document.dirty) {
                owner.typedOpenModel(modelIndex, selectedTab)
                return@runAfterActiveActionResolved
            }
            AnimationEditorModelSwitchUnsavedDialog(
                owner.document.modelIndex,
                modelIndex,
                { owner.typedSaveForModelSwitch(modelIndex, selectedTab); true },
                { owner.typedOpenModel(modelIndex, selectedTab) },
            ).show(editorUi())
        }
        syncModelSelectorState()
    }

    /**
     * Returns false, so the tick listener retries, until both panels sit in windows, the
     * inspector's parent uses a horizontal split, and the split and navigator both have a positive
     * width.
     */
    private fun equalizeSidebars(): Boolean {
        val navigator = view.navigatorView.window ?: return false
        val inspector = view.inspectorView.window ?: return false
        val parent = inspector.parentWindow ?: return false
        val split = parent.splitView as? SplitView.Horizontal ?: return false
        // The id also marks that the capture listener below has been added, so it is added at most
        // once per split element.
        val generation = "animation-editor-inspector-split"
        if (split.id != generation) {
            split.id = generation
            // Run the divider's existing mouse-down listeners in the capture phase and stop the event while this split is dragged.
            val bubbleListeners = split.getBubbleListeners("mouseDown")
            // Copies the listeners now present, so adding the capture listener below does not
            // change the list being run.
            val dividerListeners = bubbleListeners.toList()
            // In the capture phase, runs the divider's bubble handlers first. If that makes the
            // split the drag source, the event is stopped so children do not handle the same
            // press.
            split.addEventListener("mouseDown", { event ->
                for (listener in dividerListeners) listener.handleEvent(event)
                if (editorUi().dragHandler.dragSource === split) event.stopPropagation()
            }, true)
        }
        val width = split.contentWidth
        val navigatorWidth = navigator.sizeWidth
        if (width <= 0f || navigatorWidth <= 0f) return false
        listOf(split.first, split.second).forEach {
            // Removes important-origin width and flex candidates from both halves, so the
            // percentage set next controls their sizes.
            it.styleBag.removeCandidates(LayoutProperties.WIDTH) { candidate -> candidate.origin() == StyleOrigin.IMPORTANT }
            it.styleBag.removeCandidates(LayoutProperties.FLEX) { candidate -> candidate.origin() == StyleOrigin.IMPORTANT }
        }
        // Gives the inspector the navigator's width. With width 1000 and navigator 190, the value
        // is 19 when the inspector is the first half, or 81 when it is the second.
        split.setPercentage((if (parent.first === inspector) navigatorWidth else width - navigatorWidth) / width * 100f)
        return true
    }

    private fun isInspectorVisible(): Boolean = isDockVisible(rightWindow)

    /**
     * Runs on every tick and after visibility changes. It shows > while the inspector is visible
     * and < while it is hidden, with a matching tooltip.
     */
    private fun syncInspectorToggle() {
        val visible = isInspectorVisible()
        view.inspectorToggle.setText(Component.literal(if (visible) ">" else "<"))
        view.inspectorToggle.style { style -> style.tooltips(Component.translatable(if (visible) "screen.dbe_npc.animation_editor.bbs.details.collapse" else "screen.dbe_npc.animation_editor.bbs.details.expand")) }
    }

    /**
     * Returns true when the key was used. Checks run in order: tag input capture and confirm
     * dialogs take every key. On skill data tabs only Escape is handled; it closes the editor
     * unless the attribute exit prompt is shown. On the actions page, Escape dismisses the
     * innermost open element before closing anything.
     */
    internal fun keyPressed(keyCode: Int, scanCode: Int, modifiers: Int): Boolean {
        // While a tag input capture element exists, all keys are left to it.
        if (editorUi().select("#tag-input-capture").findFirst().isPresent) return false
        // Leave keys to an open confirm dialog.
        if (editorUi().select(".animation-editor-confirm-dialog").findFirst().isPresent) return false
        // Skill data tabs have no document shortcuts.
        if (skillTab != "actions") {
            if (editorUi().select("#attribute-invalid-exit").findFirst().isPresent) return false
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                close()
                return true
            }
            return false
        }
        // Escape closes, in this order: the navigator context menu, a focused typed field, the
        // find/replace panel, the timeline and viewport menus, the inspector, the curves tab, and
        // last the editor itself.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && navigatorContextMenu.dismissOnEscape()) return true
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && hasFocusedTypedTextField()) {
            blurFocusedTypedTextFields()
            return true
        }
        // Other keys typed into any focused text field belong to that field.
        if (editorUi().focusedElement is TextField) return false
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && view.findReplaceHost.isDisplayed) {
            closeFindReplacePanel()
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && typedTimeline?.dismissContextMenuOnEscape() == true) return true
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && typedViewport?.dismissContextMenuOnEscape() == true) return true
        // Inside the workspace shell, Escape does not hide the inspector and falls through to the
        // later cases.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && isInspectorVisible() && navigationParent !is DbeWorkspaceTypedShellScreen) {
            endTypedInspectorUndo()
            setInspectorVisible(false)
            return true
        }
        // Leaves the curves tab for the last other tab instead of closing the editor.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && selectedTab == "curves") {
            selectTab(lastConnectedTab)
            return true
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            close()
            return true
        }
        // F2 is used only when a rename target could be focused; otherwise it falls through to the
        // document shortcuts.
        if (keyCode == GLFW.GLFW_KEY_F2 && focusVisibleRenameTarget()) return true
        // Covers inspector fields that may hold focus without being the UI's focused element.
        if (hasFocusedTypedTextField()) return false
        // A handled shortcut may change selection or content, so both signatures are cleared
        // before projecting again and updating the footer.
        if (legacyOwner?.typedKeyPressed(keyCode, typedKeyboardState(modifiers)) == true) {
            navigatorRowsSignature = null
            inspectorProjectionSignature = null
            syncNavigatorProjection()
            syncLegacyFooter()
            return true
        }
        return false
    }

    /**
     * Switches to details and syncs first so the fields exist. A single selected node focuses its
     * node name field. Otherwise the simple selection field is focused if one exists. Returns
     * whether a field was focused.
     */
    private fun focusVisibleRenameTarget(): Boolean {
        val document = legacyOwner?.document ?: return false
        selectInspectorMode(InspectorMode.DETAILS)
        syncInspectorProjection(document)
        val nodes = document.selectedNodes()
        // The else branch returns true only when a simple selection field existed and was focused.
        return when {
            nodes.size == 1 -> detailsInspector?.focusNodeNameField() ?: false
            else -> simpleSelectionField?.also(TextField::focus) != null
        }
    }

    /**
     * Checks the shared fields and the fields of each inspector created so far.
     */
    private fun hasFocusedTypedTextField(): Boolean {
        return view.navigatorSearch.isFocused ||
            previewPlaybackSpeedField.isFocused ||
            findReplaceSearchField.isFocused ||
            findReplaceReplacementField.isFocused ||
            (detailsInspector?.hasFocusedTextField() ?: false) ||
            (actionInspector?.hasFocusedTextField() ?: false) ||
            (notificationInspector?.hasFocusedTextField() ?: false) ||
            (particleGlowInspector?.hasFocusedTextField() ?: false) ||
            (simpleSelectionField?.isFocused ?: false)
    }

    /**
     * Blurs only fields that hold focus, including those inside the typed inspectors.
     */
    internal fun blurFocusedTypedTextFields() {
        if (view.navigatorSearch.isFocused) view.navigatorSearch.blur()
        if (previewPlaybackSpeedField.isFocused) previewPlaybackSpeedField.blur()
        if (findReplaceSearchField.isFocused) findReplaceSearchField.blur()
        if (findReplaceReplacementField.isFocused) findReplaceReplacementField.blur()
        detailsInspector?.blurFocusedTextFields()
        actionInspector?.blurFocusedTextFields()
        notificationInspector?.blurFocusedTextFields()
        particleGlowInspector?.blurFocusedTextFields()
        simpleSelectionField?.takeIf(TextField::isFocused)?.blur()
    }

    /**
     * Takes a snapshot of panel and tab state for keyboard handling; the navigator drawer is always
     * reported as open.
     */
    private fun typedKeyboardState(modifiers: Int): AnimationEditorKeyboardState =
        AnimationEditorKeyboardState(
            contextMenuOpen = typedTimeline?.isContextMenuOpen() ?: false,
            inspectorOpen = isInspectorVisible(),
            drawerOpen = true,
            curveLaneOpen = selectedTab == "curves",
            documentTab = when {
                // Reports the find/replace tab while its panel is displayed, and the timeline
                // otherwise. Below, unknown navigator keys map to ASSETS. Infix and binds tighter
                // than !=, so modifiers 3 reports both shift and control as down.
                view.findReplaceHost.isDisplayed -> DocumentTab.FIND_REPLACE
                else -> DocumentTab.TIMELINE
            },
            navigatorTab = when (selectedTab) {
                "actions" -> NavigatorTab.ACTIONS
                "notifies" -> NavigatorTab.NOTIFIES
                "curves" -> NavigatorTab.CURVES
                "skeleton" -> NavigatorTab.SKELETON
                else -> NavigatorTab.ASSETS
            },
            shiftDown = modifiers and GLFW.GLFW_MOD_SHIFT != 0,
            controlDown = modifiers and GLFW.GLFW_MOD_CONTROL != 0
        )

    /**
     * Calls the openSkillAsset lambda set in installSkillTabs.
     */
    internal fun openSkill(packId: String, assetId: String) = openSkillAsset(packId, assetId)

    /**
     * Called only from the preferredPack constructor. It chooses a skill pack and opens the skills
     * tab.
     */
    private fun openSkillManagement(preferredPack: String?) {
        val packs = SkillEditorSelection.loadedPacks()
        // Prefer the requested pack, then the current selection, then the first loaded pack.
        val pack = listOfNotNull(preferredPack, SkillEditorSelection.pack).firstOrNull(packs::contains)
            ?: packs.firstOrNull()
        // With no pack loaded the flag stays false, and the skills tab below still opens.
        skillPackAvailable = pack != null
        pack?.let(SkillEditorSelection::selectPack)
        // selectSkillTab flushes the current draft first; while skillPackAvailable is false that
        // flush always succeeds.
        selectSkillTab("skills")
    }

    /**
     * Switches model and pack through the owner, asking about unsaved changes first. Used by the
     * model selector and by selectModelInPack.
     */
    private fun requestModelSwitch(modelIndex: ModelIndex, targetPack: String) {
        val owner = legacyOwner ?: return
        modelSelectorState = null
        // && binds tighter than ||. The call only resyncs when the target is both the open model
        // and the current pack, or when any switch is already pending.
        if (modelIndex == owner.document.modelIndex && targetPack == owner.packId || owner.typedPendingModelSwitch() != null) {
            syncModelSelectorState()
            return
        }
        // Open field edits are closed first, so they count toward the dirty state checked below.
        endTypedInspectorUndo()
        // Once the owner has settled its unsaved state for leaving, a document that is still dirty
        // asks through a dialog. Its first callback saves and switches and returns true; its
        // second switches without saving. A clean document switches at once.
        owner.resolveUnsavedForExit {
            if (owner.document.dirty) {
                AnimationEditorModelSwitchUnsavedDialog(
                    owner.document.modelIndex,
                    modelIndex,
                    { owner.typedSaveForModelSwitch(modelIndex, selectedTab, targetPack); true },
                    { owner.typedOpenModel(modelIndex, selectedTab, targetPack) },
                ).show(editorUi())
            } else owner.typedOpenModel(modelIndex, selectedTab, targetPack)
        }
        // Resyncs at once. If the owner now reports a pending switch, both selectors become
        // inactive.
        syncModelSelectorState()
    }

    /**
     * Runs the full primary init, then opens skill management on the preferred pack.
     */
    constructor(parent: Screen?, preferredPack: String?) : this(parent) {
        openSkillManagement(preferredPack)
    }

    /**
     * Lets the owner replace this editor's host screen with a child screen. The pending flag tells
     * onRemoved to keep the sessions open. Returns false without calling open when the owner is
     * not this editor's owner.
     */
    internal fun openMgmcChild(owner: AnimationEditorScreen, open: (Screen) -> Boolean): Boolean {
        if (legacyOwner !== owner) return false
        // Set before open runs, because the removal caused by opening the child may happen inside
        // that call.
        childEditorTransitionPending = true
        var opened = false
        try {
            // open receives the current host screen, so the child can use it as its parent.
            opened = open(hostScreen())
            return opened
        } finally {
            // The pending transition only survives when the child screen actually opened.
            if (!opened) {
                childEditorTransitionPending = false
            }
        }
    }

    /**
     * A pending child transition uses up the flag and only closes undo groups. A real removal
     * detaches the inspectors, counts the close and closes the timeline and viewport sessions.
     */
    override fun onRemoved() {
        if (childEditorTransitionPending) {
            endTypedInspectorUndo()
            childEditorTransitionPending = false
        } else {
            detachTypedDetailsOwners()
            ownedSessionCloseCount += 1
            typedTimeline?.closeSession()
            typedViewport?.closeSession()
        }
        super.onRemoved()
    }

    /**
     * Throws when the editor is not attached to a UI, so dialog and focus helpers assume it is
     * attached.
     */
    private fun editorUi(): ModularUI = requireNotNull(getModularUI())

    private fun hostScreen(): Screen = requireNotNull(editorUi().screen)

    /**
     * Builds the find/replace panel once from init. The fields, labels and buttons are long-lived
     * members, so syncFindReplacePanel can update them without rebuilding the panel.
     */
    private fun buildFindReplacePanel() {
        // Clears the host first, so calling this again does not add duplicate children.
        view.findReplaceHost.clearAllChildren()
        view.findReplaceHost.addChild(UIElement().also { header ->
            header.id = "animation-editor-find-replace-header"
            header.addClass("animation-editor-find-replace-header")
            header.layout { layout ->
                layout.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW)
            }
            header.addChild(Label().also { title ->
                title.id = "animation-editor-find-replace-title"
                title.addClass("animation-editor-find-replace-title")
                leftAlignEditorText(title)
                title.text = Component.literal(aeText("find_replace.title"))
                title.layout { layout ->
                    layout.flex(1f).minWidth(0f).height(18f)
                }
            })
            header.addChild(UIElement().also { closeButton ->
                closeButton.id = "animation-editor-find-replace-close"
                closeButton.addClass("animation-editor-find-replace-close-hit")
                closeButton.layout { layout ->
                    layout.width(24f).minWidth(24f).height(18f)
                }
                // A left-button release on the close area closes the panel and stops the event.
                closeButton.addEventListener("mouseUp") { event ->
                    if (event.button == 0) {
                        closeFindReplacePanel()
                        event.stopPropagation()
                    }
                }
                closeButton.addChild(Label().also { close ->
                    close.id = "animation-editor-find-replace-close-glyph"
                    close.addClass("animation-editor-find-replace-close-glyph")
                    close.text = Component.literal("×")
                    close.layout { layout ->
                        layout.widthPercent(100f).heightPercent(100f)
                    }
                })
            })
        })
        view.findReplaceHost.addChild(findReplaceProcessor)

        view.findReplaceHost.addChild(Label().also { searchLabel ->
            searchLabel.addClass("animation-editor-find-replace-label")
            leftAlignEditorText(searchLabel)
            searchLabel.text = Component.literal(aeText("field.search"))
        })
        view.findReplaceHost.addChild(findReplaceSearchField)

        view.findReplaceHost.addChild(Label().also { replaceLabel ->
            replaceLabel.addClass("animation-editor-find-replace-label")
            leftAlignEditorText(replaceLabel)
            replaceLabel.text = Component.literal(aeText("find_replace.replace_with"))
        })
        view.findReplaceHost.addChild(findReplaceReplacementField)
        view.findReplaceHost.addChild(findReplaceReferences)
        view.findReplaceHost.addChild(UIElement().also { actionRow ->
            actionRow.addClass("animation-editor-find-replace-actions")
            actionRow.layout { layout ->
                layout.widthPercent(100f).height(20f).flexDirection(FlexDirection.ROW)
            }
            actionRow.addChild(findReplaceReplaceSelected)
            actionRow.addChild(findReplaceReplaceAll)
        })
    }

    /**
     * Returns false for another owner, a missing find type or blank search text. Otherwise the
     * timeline is hidden and the panel shown in its place.
     */
    internal fun showFindReplacePanel(owner: AnimationEditorScreen): Boolean {
        if (legacyOwner !== owner) return false
        val document = owner.document
        if (document.findReplaceType == null || document.findReplaceSearch.isBlank()) return false
        // The panel replaces the timeline, and closeFindReplacePanel swaps them back.
        typedTimeline?.setDisplay(false)
        view.findReplaceHost.setDisplay(true)
        syncFindReplacePanel(document)
        return true
    }

    /**
     * Shows the timeline again and tells the owner the find/replace tab has closed.
     */
    private fun closeFindReplacePanel() {
        view.findReplaceHost.setDisplay(false)
        typedTimeline?.setDisplay(true)
        legacyOwner?.typedCloseFindReplaceTab()
    }

    /**
     * Replace-selected counts selected nodes whose type equals the find type and whose name equals
     * the search text exactly. With search Foot and two selected nodes of that type, one named
     * Foot, the count is 1 and the button is enabled.
     */
    private fun syncFindReplacePanel(document: AnimationEditorDocument) {
        val processor = document.findReplaceType?.label ?: aeText("find_replace.default_processor")
        val references = document.findReplaceReferences().size
        // Matching is exact and case-sensitive: foot does not match Foot.
        val matchingSelection = document.selectedNodes().count { node ->
            node.nodeType == document.findReplaceType && node.name == document.findReplaceSearch
        }
        findReplaceProcessor.text = Component.literal(aeText("find_replace.processor", processor))
        findReplaceReferences.text = Component.literal(aeText("find_replace.references", references))
        findReplaceReplaceSelected.isActive = matchingSelection > 0
        findReplaceReplaceAll.isActive = references > 0
        // Writes the fields with the guard set, so their responders skip. The finally block clears
        // the guard even if setText throws.
        syncingFindReplaceFields = true
        try {
            findReplaceSearchField.setText(document.findReplaceSearch, false)
            findReplaceReplacementField.setText(document.findReplaceReplacement, false)
        } finally {
            syncingFindReplaceFields = false
        }
    }

    /**
     * Any mode other than details first detaches the typed inspectors. The signature is cleared so
     * the chosen page always rebuilds.
     */
    private fun selectInspectorMode(mode: InspectorMode) {
        // The preview page replaces the inspector content, so the typed inspectors must let go of
        // it.
        if (mode != InspectorMode.DETAILS) detachTypedDetailsOwners()
        inspectorMode = mode
        setInspectorVisible(true)
        view.resetInspectorScroll()
        view.inspectorDetailsTab.removeClass("selected")
        view.inspectorPreviewTab.removeClass("selected")
        when (mode) {
            InspectorMode.DETAILS -> view.inspectorDetailsTab.addClass("selected")
            InspectorMode.PREVIEW -> view.inspectorPreviewTab.addClass("selected")
        }
        // Without an owner only the tab classes and visibility change.
        inspectorProjectionSignature = null
        legacyOwner?.document?.also(::syncInspectorProjection)
    }

    /**
     * Draws the preview settings page. Every click changes the document, clears the signature and
     * syncs again, so the page is rebuilt with the new selected states.
     */
    private fun syncPreviewInspector(document: AnimationEditorDocument) {
        detachTypedDetailsOwners()
        // The signature covers every value the page shows: the five modes, the default-camera
        // flag, each show flag, floor offset, camera speed, turntable and playback speed.
        val signature = buildString {
            append("preview|").append(document.previewViewMode.name)
                .append('|').append(document.previewCameraMode.name)
                .append('|').append(document.previewProjection.name)
                .append('|').append(document.previewCharacterMode.name)
                .append('|').append(document.previewLodMode.name)
                .append('|').append(document.hasDefaultPreviewCamera)
                .append('|')
            // Flags follow enum order, so the same flag states always give the same text.
            AnimationEditorPreviewShowFlag.entries.forEach { flag ->
                append(flag.name).append('=').append(document.isPreviewShowFlagEnabled(flag)).append(';')
            }
            append('|').append(document.previewFloorOffset)
            append('|').append(document.previewCameraSpeed)
            append('|').append(document.previewTurnTable)
            append('|').append(document.playbackSpeed)
        }
        // Nothing the panel shows has changed, so keep the current controls.
        if (signature == inspectorProjectionSignature) {
            return
        }
        inspectorProjectionSignature = signature
        // A changed signature means a full rebuild. Controls are recreated and not updated in
        // place.
        view.inspectorContent.clearAllChildren()
        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-view-label", aeText("preview_settings.view")))
        // One button per view mode, with an id built from the lowercased enum name. The current
        // mode is marked selected.
        AnimationEditorPreviewViewMode.entries.forEach { mode ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-view-${mode.name.lowercase(Locale.ROOT)}", mode.label, mode == document.previewViewMode) {
                document.previewViewMode = mode
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }

        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-character-lod-label", aeText("preview_settings.character_lod")))
        AnimationEditorPreviewCharacterMode.entries.forEach { mode ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-character-${mode.name.lowercase(Locale.ROOT)}", mode.label, mode == document.previewCharacterMode) {
                document.previewCharacterMode = mode
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }
        AnimationEditorPreviewLodMode.entries.forEach { mode ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-lod-${mode.name.lowercase(Locale.ROOT)}", mode.label, mode == document.previewLodMode) {
                document.previewLodMode = mode
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }

        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-camera-label", aeText("preview_settings.camera")))
        AnimationEditorPreviewCameraMode.entries.forEach { mode ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-mode-${mode.name.lowercase(Locale.ROOT)}", mode.label, mode == document.previewCameraMode) {
                // The document reports whether the mode was applied. The status text is chosen
                // from that result, and the page rebuilds either way.
                val activated = document.setPreviewCameraMode(mode)
                refreshStatus(if (activated) aeText("status.camera_mode", mode.label) else aeText("status.camera.select_orbit_bone"))
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }
        AnimationEditorPreviewProjection.entries.forEach { projection ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-projection-${projection.name.lowercase(Locale.ROOT)}", projection.label, projection == document.previewProjection) {
                document.previewProjection = projection
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-save", aeText("viewport.menu.save_cam")) {
            // Save, jump and clear camera each report success, and the status shows a different
            // message when they fail.
            val saved = document.savePreviewCameraAsDefault()
            refreshStatus(if (saved) aeText("status.camera.saved") else aeText("status.camera.select_orbit_bone"))
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-jump", aeText("viewport.menu.jump_cam")) {
            val jumped = document.jumpToDefaultPreviewCamera()
            refreshStatus(if (jumped) aeText("status.camera.jumped") else aeText("status.camera.none"))
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-clear", aeText("viewport.menu.clear_cam")) {
            val cleared = document.clearDefaultPreviewCamera()
            refreshStatus(if (cleared) aeText("status.camera.cleared") else aeText("status.camera.none"))
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })

        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-show-label", aeText("preview_settings.show")))
        AnimationEditorPreviewShowFlag.entries.forEach { flag ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-show-${flag.name.lowercase(Locale.ROOT)}", flag.label, document.isPreviewShowFlagEnabled(flag)) {
                document.togglePreviewShowFlag(flag)
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }

        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-scene-label", aeText("preview_settings.scene")))
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-floor-down", aeText("preview_settings.floor_down")) {
            // Each press nudges the floor offset by 0.1. The middle button sets it back to exactly
            // 0.
            document.nudgePreviewFloorOffset(-0.1f)
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-floor-zero", aeText("preview_settings.floor_zero")) {
            // Sets the value directly instead of nudging.
            document.previewFloorOffset = 0f
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-floor-up", aeText("preview_settings.floor_up")) {
            document.nudgePreviewFloorOffset(0.1f)
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-down", aeText("preview_settings.cam_down")) {
            document.nudgePreviewCameraSpeed(-0.1f)
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        // Shows the current camera speed, for example x1.5, and clicking it sets the speed back to
        // 1.0.
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-reset", "x${formatPreviewFloat(document.previewCameraSpeed)}") {
            document.previewCameraSpeed = 1.0f
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-camera-up", aeText("preview_settings.cam_up")) {
            document.nudgePreviewCameraSpeed(0.1f)
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })
        // The label shows on or off for the turntable, and the button is marked selected while it
        // is on.
        view.inspectorContent.addChild(previewControlButton("animation-editor-preview-turntable", aeText("viewport.menu.turn", AnimationEditorI18n.onOff(document.previewTurnTable)), document.previewTurnTable) {
            document.togglePreviewTurnTable()
            inspectorProjectionSignature = null
            syncInspectorProjection(document)
        })

        view.inspectorContent.addChild(previewSectionLabel("animation-editor-preview-speed-label", aeText("preview_settings.playback_speed")))
        // Keeps the field's change listener from writing the shown value back to the document.
        syncingPreviewPlaybackSpeed = true;
        try {
            // Adds the same x prefix the field's responder strips when parsing, so showing and
            // parsing agree.
            previewPlaybackSpeedField.setText("x" + formatPreviewFloat(document.playbackSpeed), false)
        } finally {
            syncingPreviewPlaybackSpeed = false
        }
        view.inspectorContent.addChild(previewPlaybackSpeedField)
        // Preset speed buttons. A preset shows as selected when the speed is within 0.0001 of it.
        // Dots in ids become dashes, so 0.25 gives animation-editor-preview-speed-0-25.
        listOf(0.1f, 0.25f, 0.5f, 0.75f, 1.0f, 2.0f, 5.0f, 10.0f).forEach { speed ->
            view.inspectorContent.addChild(previewControlButton("animation-editor-preview-speed-${speed.toString().replace('.', '-')}", "x$speed", abs(document.playbackSpeed - speed) < 0.0001f) {
                document.playbackSpeed = speed
                inspectorProjectionSignature = null
                syncInspectorProjection(document)
            })
        }
    }

    private fun previewSectionLabel(
        id: String,
        text: String
    ): Label {
        return Label().apply {
            setId(id)
            addClass("animation-editor-inspector-muted")
            leftAlignEditorText(this)
            setText(Component.literal(text))
        }
    }

    /**
     * Every preview control is a full-width button 16 high with clipped, left-aligned text.
     * selected adds the selected class.
     */
    private fun previewControlButton(id: String, text: String, selected: Boolean = false, click: () -> Unit): Button {
        return Button().apply {
            setId(id)
            addClass("animation-editor-inspector-control")
            if (selected) {
                addClass("selected")
            }
            layout { layout -> layout.widthPercent(100f).height(16f) }
            setOverflowVisible(false)
            leftAlignEditorText(this)
            setText(Component.literal(text))
            setOnClick { click() }
        }
    }

    /**
     * Formats with three decimals in the root locale, then trims trailing zeros and a bare dot:
     * 1.500 gives 1.5, 10.000 gives 10, 0.000 gives 0.
     */
    private fun formatPreviewFloat(value: Float): String {
        return String.Companion.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }
    }

    /**
     * Compares by identity, as do the owner checks in the show and open methods.
     */
    internal fun ownsLegacyOwner(owner: AnimationEditorScreen): Boolean {
        return legacyOwner === owner
    }

    /**
     * Lets callers outside this class see how many times the sessions were closed.
     */
    internal fun ownedSessionCloseCountForFixture(): Int {
        return ownedSessionCloseCount
    }

    internal fun editorOwner(): AnimationEditorScreen? {
        return legacyOwner
    }

    /**
     * Sets the same flag as openMgmcChild without opening anything, so the next onRemoved keeps
     * the sessions.
     */
    internal fun markTransientChildTransition() {
        childEditorTransitionPending = true
    }

    /**
     * Opens the menu in the shared navigator layer for this editor's owner only, and returns
     * whether it did.
     */
    internal fun openProjectedContextMenu(
        owner: AnimationEditorScreen,
        menu: ContextMenu
    ): Boolean {
        if (legacyOwner !== owner) {
            return false
        }
        navigatorContextMenu.open(menu)
        return true
    }

    /**
     * Passes the draft change to the owner, then shows the dirty marker according to the
     * document's flag.
     */
    override fun onActionNotifyGraphDraftChanged(actionId: String, graphRef: String) {
        val owner = legacyOwner ?: return
        val document = owner.document ?: return
        owner.onActionNotifyGraphDraftChanged(actionId, graphRef)
        view.dirtyStatus.setDisplay(document.dirty)
        // Rows are rebuilt only when the changed action is the active one.
        if (document.activeActionId == actionId) {
            navigatorRowsSignature = null
        }
    }

    /**
     * Called on every tick, and does nothing on skill data tabs. Each call advances playback by
     * 0.05, then resyncs selectors, the toggle, labels, footer, navigator and inspector, and ticks
     * the viewport session.
     */
    internal fun tickEditor() {
        if (skillTab != "actions") return
        legacyOwner?.refreshMissingActionAnimations()
        // Signature checks make most of the syncs below cheap when nothing changed.
        legacyOwner?.document?.stepPlayback(0.05f)
        syncModelSelectorState()
        syncInspectorToggle()
        fitLabelsToLayout()
        syncLegacyFooter()
        syncNavigatorProjection()
        // The viewport session is ticked after the projections have been synced.
        typedViewport?.tickSession()
    }

    /**
     * Fits the labels again after rendering, once the button widths are known. Skill data tabs are
     * skipped.
     */
    internal fun afterRender() {
        if (skillTab != "actions") return
        fitLabelsToLayout()
    }

    /** Forces the navigator empty state on or off until the override is cleared. */
    internal fun setEmptyStateVisible(visible: Boolean) {
        navigatorEmptyFixtureOverride = visible
        view.navigatorEmpty.setDisplay(visible)
        view.navigatorScroller.setDisplay(!visible)
    }

    /** End a static fixture and immediately bind the navigator to the live document. */
    internal fun clearEmptyStateFixtureOverride() {
        navigatorEmptyFixtureOverride = null
        navigatorRowsSignature = null
        syncNavigatorProjection()
    }

    /**
     * Showing also puts the inspector scroll back at the top. Hiding keeps the current content.
     */
    internal fun setInspectorVisibleForFixture(visible: Boolean) {
        setInspectorVisible(visible)
        if (visible) {
            view.resetInspectorScroll()
        }
    }

    /** Sets the search text and applies it as the selected tab's search query. */
    internal fun setNavigatorQuery(value: String) {
        // Writes the field with the guard set, so its responder does not apply the query a second
        // time.
        syncingNavigatorSearch = true
        try {
            view.navigatorSearch.text = value
        } finally {
            syncingNavigatorSearch = false
        }
        query = value
        // Same per-tab handling as the search field's responder. Tabs without a query, such as
        // actions, only set the empty message: the override when present, otherwise whether the
        // value is non-blank.
        when (selectedTab) {
            "assets" -> {
                legacyOwner?.document?.setAssetSearchQuery(value)
                navigatorRowsSignature = null
                syncNavigatorProjection()
                refreshStatus("search: ${value.ifBlank { "all" }}")
            }
            "curves" -> {
                legacyOwner?.document?.setCurveSearchQuery(value)
                navigatorRowsSignature = null
                syncNavigatorProjection()
                refreshStatus("search: ${value.ifBlank { "all" }}")
            }
            "notifies" -> {
                legacyOwner?.typedSetNotificationSearchQuery(value)
                navigatorRowsSignature = null
                syncNavigatorProjection()
                refreshStatus("search: ${value.ifBlank { "all" }}")
            }
            "skeleton" -> {
                legacyOwner?.document?.setSkeletonSearchQuery(value)
                navigatorRowsSignature = null
                syncNavigatorProjection()
                refreshStatus("search: ${value.ifBlank { "all" }}")
            }
            else -> view.navigatorEmpty.setDisplay(navigatorEmptyFixtureOverride ?: value.isNotBlank())
        }
    }

    /**
     * Opens the curves tab for this editor's owner only, and returns whether it did.
     */
    internal fun showCurveNavigator(owner: AnimationEditorScreen): Boolean {
        if (legacyOwner !== owner) return false
        selectTab("curves")
        return true
    }

    /**
     * Switches the navigator tab. It updates tab classes, the title, which control rows are
     * visible and the empty text. It refreshes the owner's action or notification list when needed
     * and always rebuilds the rows.
     */
    private fun selectTab(tab: String) {
        // Blurs the search field before the tab changes.
        view.navigatorSearch.blur()
        selectedTab = tab
        // Curves never becomes lastConnectedTab, so Escape from curves always returns to a tab
        // that has a button.
        if (selectedTab != "curves") {
            lastConnectedTab = selectedTab
        }
        // Curves has no tab button, so no button is marked selected while it is shown.
        listOf(view.assetsTab, view.actionsTab, view.skeletonTab, view.notifiesTab).forEach { it.removeClass("selected") }
        when (tab) {
            "assets" -> view.assetsTab.addClass("selected")
            "actions" -> view.actionsTab.addClass("selected")
            "notifies" -> view.notifiesTab.addClass("selected")
            "skeleton" -> view.skeletonTab.addClass("selected")
        }
        view.navigatorTitle.setText(Component.literal(aeText(
            when (tab) {
                "assets" -> "navigator.assets"
                "actions" -> "navigator.actions"
                "notifies" -> "navigator.notifies"
                "skeleton" -> "navigator.skeleton"
                else -> "navigator.curves"
            }
        )))
        val actionTab = selectedTab == "actions"
        // The title is visible only on the curves and notifies tabs. It is still set for the
        // others because the status line reads it below.
        view.navigatorTitle.setDisplay(selectedTab == "curves" || selectedTab == "notifies")
        view.navigatorSearchRow.setDisplay(!actionTab)
        view.actionControls.setDisplay(actionTab)
        view.notifySourceControls.setDisplay(selectedTab == "notifies")
        view.notifyTypeControls.setDisplay(selectedTab == "notifies")
        view.notifyBottomControls.setDisplay(selectedTab == "notifies")
        // The actions tab clears the query, since it has no search row, and reloads the owner's
        // actions. The notifies tab reloads notifications.
        if (actionTab) {
            query = ""
            legacyOwner?.typedRefreshActions()
        } else if (selectedTab == "notifies") {
            legacyOwner?.typedRefreshNotifications()
        }
        // Always rebuilds, since the previous signature belonged to another tab.
        navigatorRowsSignature = null
        syncNavigatorProjection()
        // The empty message differs between the actions tab and the other tabs.
        view.navigatorEmpty.setText(Component.literal(
            aeText(if (actionTab) "skill.empty" else "navigator.assets.no_match")
        ))
        // The status line shows the tab's title.
        refreshStatus(view.navigatorTitle.text.string)
    }

    /**
     * Without an owner nothing is drawn. It draws the active tab's rows and then always the
     * inspector, so every navigator sync also refreshes the inspector.
     */
    private fun syncNavigatorProjection() {
        val document = legacyOwner?.document ?: return
        when (selectedTab) {
            "assets" -> syncAssetNavigatorProjection(document)
            "curves" -> syncCurveNavigatorProjection(document)
            "actions" -> syncActionNavigatorProjection(document)
            "notifies" -> syncNotificationNavigatorProjection(document)
            "skeleton" -> syncSkeletonNavigatorProjection(document)
        }
        // Unknown tab keys skip the row projection but still sync the inspector.
        syncInspectorProjection(document)
    }

    /**
     * Shows the filtered curves. The row set and the selected row come from the document.
     */
    private fun syncCurveNavigatorProjection(document: AnimationEditorDocument) {
        // Copies the document's curve query into the field when they differ, so a query set
        // elsewhere appears here. The guard keeps the responder from echoing it back.
        if (view.navigatorSearch.getText() != document.curveSearchQuery) {
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.setText(document.curveSearchQuery)
            } finally {
                syncingNavigatorSearch = false
            }
            query = document.curveSearchQuery
        }
        // Filtering is done by the document using its curve query.
        val curves = document.filteredCurveItems()
        // Rows are rebuilt only when this signature of the visible content changes.
        val signature = buildString {
            append("curves|")
            append(document.curveSearchQuery).append('|')
            append(document.selectedCurveName).append('|')
            curves.forEach { item ->
                append(item.name).append(':')
                    .append(item.displayName).append(':')
                    .append(item.keyCount).append(';')
            }
        }
        // Rows are rebuilt only when the query, the selected curve, or any curve's name, display
        // name or key count changes.
        if (signature != navigatorRowsSignature) {
            navigatorRowsSignature = signature
            view.navigatorList.clearAllChildren()
            curves.forEach { item ->
                view.navigatorList.addChild(curveNavigatorRow(document, item))
            }
        }
        // The override wins over the real result. Without it, an empty list shows the empty
        // message and hides the scroller.
        val showEmpty = navigatorEmptyFixtureOverride ?: curves.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    /**
     * Shows the owner's action rows, which are category headers and action entries.
     */
    private fun syncActionNavigatorProjection(document: AnimationEditorDocument) {
        val owner = legacyOwner ?: return
        // Row order and grouping come from the owner.
        val rows = owner.typedActionRows()
        val selectedId = document.selectedActionAssetId
        // Categories add their key, action count and expanded flag to the signature; actions add
        // their id. Together with the selected id, a selection, collapse or move triggers a
        // rebuild.
        val signature = buildString {
            append("actions|")
            append(selectedId).append('|')
            rows.forEach { row ->
                when (row) {
                    is AnimationEditorActionBrowserRow.Category -> {
                        append("g:").append(row.key).append(':')
                            .append(row.actionCount).append(':')
                            .append(row.expanded)
                    }
                    is AnimationEditorActionBrowserRow.Action -> {
                        append("a:").append(row.item.id)
                    }
                }
                append(';')
            }
        }
        // Rebuilding recreates every row and its drag and context listeners.
        if (signature != navigatorRowsSignature) {
            navigatorRowsSignature = signature
            view.navigatorList.clearAllChildren()
            rows.forEach { row ->
                view.navigatorList.addChild(actionNavigatorRow(owner, row, selectedId))
            }
        }
        val showEmpty = navigatorEmptyFixtureOverride ?: rows.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    /**
     * Shows the owner's filtered notification library with the current filter buttons marked.
     */
    private fun syncNotificationNavigatorProjection(document: AnimationEditorDocument) {
        val owner = legacyOwner ?: return
        val notificationQuery = owner.typedNotificationSearchQuery()
        val sourceFilter = owner.typedNotificationSourceFilter()
        val typeFilter = owner.typedNotificationTypeFilter()
        // Filter button classes are set again on every call, before the signature check, so they
        // follow the owner's filters even when rows are unchanged.
        listOf(
            view.notifySourceAll,
            view.notifySourceDefault,
            view.notifySourceCustom
        ).forEach { it.removeClass("selected") }
        when (sourceFilter) {
            AnimationEditorNotificationSourceFilter.ALL ->
                view.notifySourceAll.addClass("selected")
            AnimationEditorNotificationSourceFilter.DEFAULT ->
                view.notifySourceDefault.addClass("selected")
            AnimationEditorNotificationSourceFilter.CUSTOM ->
                view.notifySourceCustom.addClass("selected")
        }
        listOf(
            view.notifyTypeWindow,
            view.notifyTypeMarker
        ).forEach { it.removeClass("selected") }
        when (typeFilter) {
            AnimationEditorNotificationTypeFilter.WINDOW ->
                view.notifyTypeWindow.addClass("selected")
            AnimationEditorNotificationTypeFilter.MARKER ->
                view.notifyTypeMarker.addClass("selected")
        }
        // The query lives on the owner, not on the document; a differing query is copied into the
        // field under the guard.
        if (view.navigatorSearch.getText() != notificationQuery) {
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.setText(notificationQuery)
            } finally {
                syncingNavigatorSearch = false
            }
            query = notificationQuery
        }
        val notifications = owner.typedNotificationItems()
        val selectedId = document.selectedNotificationAssetId
        // Rows are rebuilt when the query, the selection, or any item's id, name, source or type
        // changes.
        val signature = buildString {
            append("notifies|")
            append(notificationQuery).append('|')
            append(selectedId).append('|')
            notifications.forEach { item ->
                append(item.id).append(':')
                    .append(item.displayName).append(':')
                    .append(item.source.name).append(':')
                    .append(item.type.name).append(';')
            }
        }
        if (signature != navigatorRowsSignature) {
            navigatorRowsSignature = signature
            view.navigatorList.clearAllChildren()
            notifications.forEach { item ->
                view.navigatorList.addChild(notificationNavigatorRow(owner, item, selectedId))
            }
        }
        val showEmpty = navigatorEmptyFixtureOverride ?: notifications.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    /**
     * Replaces the base top bar with the skill bar and adds a hidden host for the data views. The
     * lambdas assigned here capture lazy views, so each view is created the first time a tab,
     * history button or flush touches it.
     */
    private fun installSkillTabs() {
        skillTab = "actions"
        // Removes whatever the base class put in the top bar.
        top.clearAllChildren()
        top.addClass("skill-topbar")
        top.setDisplay(true)
        top.layout { it.heightAuto().minHeight(25f).flexShrink(0f).flexWrap(FlexWrap.WRAP) }

        // Shares the main view with the action page and is shown only while a data tab is active.
        val dataHost = UIElement().apply {
            setId("skill-data-host")
            layout { it.flex(1f).widthPercent(100f) }
            setDisplay(false)
        }
        mainView.addChild(dataHost)

        // The data views are only created once something first touches them.
        val attributeView by lazy { AttributeProfileView() }
        val tagView by lazy { GameplayTagManagerView() }
        val skillView by lazy {
            // The skill view asks for the owner's model options and current model each time it
            // needs them, not once.
            SkillAssetView({
                legacyOwner?.typedModelOptions().orEmpty()
            }, {
                // Falls back to the default humanoid model index when there is no owner.
                legacyOwner?.document?.modelIndex ?: ModelDefaultHumanoid.animatedPlayerIndex
            })
        }
        // Without a skill pack, leaving always succeeds. Skills and attributes flush their drafts,
        // tags asks canLeave, and the actions tab always succeeds.
        flushSkillDraft = {
            if (!skillPackAvailable) true else when (skillTab) {
                "skills" -> skillView.flushDraft()
                "attributes" -> attributeView.flushDraft()
                "tags" -> tagView.canLeave()
                else -> true
            }
        }
        // Same rule as the default, now bound to the flush lambda above.
        resolveSkillExit = { action -> if (flushSkillDraft()) action() }

        top.addChild(skillLabel("title", "技能编辑器").setId("skill-title").layout { it.width(86f) })
        // Each data tab has its own undo and redo pair. Only the pair for the active tab is shown.
        val attributeHistoryTools = skillRow(
            skillButton("attribute-undo", "撤回") { attributeView.undo() },
            skillButton("attribute-redo", "重做") { attributeView.redo() }
        ).layout { it.widthAuto() }
        attributeHistoryTools.setDisplay(false)
        val tagHistoryTools = skillRow(
            skillButton("tag-undo", "撤回") { tagView.undo() },
            skillButton("tag-redo", "重做") { tagView.redo() }
        ).layout { it.widthAuto() }
        tagHistoryTools.setDisplay(false)
        val skillHistoryTools = skillRow(
            skillButton("skill-undo", "撤回") { skillView.restore(false) },
            skillButton("skill-redo", "重做") { skillView.restore(true) }
        ).layout { it.widthAuto() }
        skillHistoryTools.setDisplay(false)
        // Filled below in entry order; selectSkillTab reads it to mark the selected button and
        // label the status.
        val tabs = linkedMapOf<String, Button>()
        // A failed flush leaves the current tab in place. On success the host is refilled with the
        // target view, hidden for actions, and the history buttons and selected class follow the
        // target.
        selectSkillTab = { targetTab ->
            if (flushSkillDraft()) {
                skillTab = targetTab
                dataHost.clearAllChildren()
                when (targetTab) {
                    "skills" -> dataHost.addChild(skillView)
                    "attributes" -> dataHost.addChild(attributeView)
                    "tags" -> dataHost.addChild(tagView)
                }
                // The action page stays beneath the host, so hiding the host brings it back.
                dataHost.setDisplay(targetTab != "actions")
                skillHistoryTools.setDisplay(targetTab == "skills")
                attributeHistoryTools.setDisplay(targetTab == "attributes")
                tagHistoryTools.setDisplay(targetTab == "tags")
                tabs.forEach { (tab, button) ->
                    if (tab == targetTab) button.addClass("selected") else button.removeClass("selected")
                }
                // The status shows the tab button's text, or the raw id when no button has it.
                refreshStatus(tabs[targetTab]?.text?.string ?: targetTab)
                syncLegacyFooter()
            }
        }
        // Selects the tab, then the skill, using an empty id when none is given, then refreshes
        // the attribute view. If the tab switch fails, the skill is still selected in the view.
        openSkillAsset = { tab, skillId ->
            selectSkillTab(tab)
            skillView.selectSkill(skillId.orEmpty())
            attributeView.refresh()
        }
        // The first value of each entry is the id selectSkillTab expects. The list order is the
        // button order.
        val entries = listOf(
            "skills" to skillText("text.skill_management", "技能管理").string,
            "actions" to skillText("text.skill_details", "技能详情").string,
            "attributes" to skillText("text.attributes", "属性").string,
            "tags" to skillText("text.tags", "标签").string
        )
        for ((tabIdentity, label) in entries) {
            val button = skillButton("skill-tab-$tabIdentity", label) {
                selectSkillTab(tabIdentity)
            }
            tabs[tabIdentity] = button
            top.addChild(button)
        }
        // Marks actions as selected to match the initial skillTab.
        tabs["actions"]?.addClass("selected")
        // A spacer that takes the free width between the tabs and the history tools.
        top.addChild(UIElement().layout { it.flex(1f) })
        top.addChild(attributeHistoryTools)
        top.addChild(tagHistoryTools)
        top.addChild(skillHistoryTools)
        // The guide topic is chosen from the active tab each time the button is used.
        top.addChild(PlayerGuide.button("animation-editor-guide", {
            when (skillTab) {
                "skills" -> "skill-management"
                "tags" -> "tags"
                "attributes" -> "attributes"
                else -> "skill-editing"
            }
        }))
        // Back here closes the editor and goes through the same exit path as the toolbar back
        // button.
        top.addChild(skillButton("skill-back", "返回") {
            close()
        })
    }

    /**
     * Draws the asset rows, which are source groups, animations and reaction tables.
     */
    private fun syncAssetNavigatorProjection(document: AnimationEditorDocument) {
        if (view.navigatorSearch.text != document.assetSearchQuery) {
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.setText(document.assetSearchQuery)
            } finally {
                syncingNavigatorSearch = false
            }
            query = document.assetSearchQuery
        }

        // Rows in collapsed groups are left out by the row builder.
        val rows = AnimationEditorNavigatorRows.assets(document, collapsedAssetGroups)
        // The signature has no tab prefix; selectTab clears the stored signature, so it never
        // matches another tab's. Collapsed keys are sorted so the set gives the same text each
        // time.
        val assetSignature = buildString {
            append(document.assetSearchQuery).append('|')
            append(document.selectedAssetName).append('|')
            collapsedAssetGroups.sorted().forEach { append(it).append(',') }
            rows.forEach { row ->
                when (row) {
                    is AnimationEditorAssetBrowserRow.SourceGroup ->
                        append("g:").append(row.key).append(':')
                            .append(row.animationCount).append(':')
                            .append(row.expanded)
                    is AnimationEditorAssetBrowserRow.Animation ->
                        append("a:").append(row.asset.animationName)
                    is AnimationEditorAssetBrowserRow.ReactionTable ->
                        append("r:").append(row.tableId)
                }
                append(';')
            }
        }
        // Only a changed signature rebuilds rows, which also rebinds their listeners to the
        // current document.
        if (assetSignature != navigatorRowsSignature) {
            navigatorRowsSignature = assetSignature
            view.navigatorList.clearAllChildren()
            if (rows.isNotEmpty()) {
                rows.forEach { row ->
                    view.navigatorList.addChild(assetNavigatorRow(document, row))
                }
            }
        }
        val showEmpty = navigatorEmptyFixtureOverride ?: rows.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    /**
     * Draws the bone tree. The row builder applies depth and collapsing.
     */
    private fun syncSkeletonNavigatorProjection(document: AnimationEditorDocument) {
        if (view.navigatorSearch.text != document.skeletonSearchQuery) {
            syncingNavigatorSearch = true
            try {
                view.navigatorSearch.setText(document.skeletonSearchQuery)
            } finally {
                syncingNavigatorSearch = false
            }
            query = document.skeletonSearchQuery
        }

        // Bones in collapsedBones are passed to the builder along with the document.
        val rows = AnimationEditorNavigatorRows.bones(
            document,
            collapsedBones
        )
        // Each row adds name, depth, child flag and expanded flag, so a change in the tree's shape
        // or in the selection rebuilds the rows.
        val boneSignature = buildString {
            append("skeleton|")
            append(document.skeletonSearchQuery).append('|')
            append(document.selectedBone).append('|')
            collapsedBones.sorted().forEach { append(it).append(',') }
            rows.forEach { row ->
                append(row.name).append(':').append(row.depth).append(':')
                    .append(row.hasChildren).append(':').append(row.expanded)
                    .append(';')
            }
        }
        if (boneSignature != navigatorRowsSignature) {
            navigatorRowsSignature = boneSignature
            view.navigatorList.clearAllChildren()
            rows.forEach { row ->
                view.navigatorList.addChild(skeletonNavigatorRow(document, row))
            }
        }
        val showEmpty = navigatorEmptyFixtureOverride ?: rows.isEmpty()
        view.navigatorEmpty.setDisplay(showEmpty)
        view.navigatorScroller.setDisplay(!showEmpty)
    }

    /**
     * Builds one asset row button. Its behaviour depends on the row kind and on whether an action
     * is open in the document.
     */
    private fun assetNavigatorRow(
        document: AnimationEditorDocument,
        row: AnimationEditorAssetBrowserRow
    ): UIElement = Button().apply {
        addClass("animation-editor-navigator-row")
        layout { it.widthPercent(100.0f).height(19.0f) }
        setOverflowVisible(false)
        leftAlignEditorText()
        // Each branch sets its own classes, text and listeners.
        when (row) {
            is AnimationEditorAssetBrowserRow.SourceGroup -> {
                addClass("group")
                // Shows a down arrow when expanded and a right arrow when collapsed, followed by
                // the label and the animation count.
                setText(Component.literal(
                    "${if (row.expanded) "▾" else "▸"} ${row.label} (${row.animationCount})"
                ))
                // Collapsing only works while the search is blank. add returns false for a key
                // already collapsed, which then expands the group by removing the key.
                setOnClick {
                    if (document.assetSearchQuery.isBlank()) {
                        if (!collapsedAssetGroups.add(row.key)) {
                            collapsedAssetGroups.remove(row.key)
                        }
                        navigatorRowsSignature = null
                        syncNavigatorProjection()
                    }
                }
            }
            is AnimationEditorAssetBrowserRow.Animation -> {
                // The id comes from the animation name, so rows can be found by name.
                id = assetNavigatorRowId(row.asset.animationName)
                if (row.asset.animationName == document.selectedAssetName) addClass("selected")
                setText(Component.literal(
                    "    ${row.asset.displayAnimationName()}"
                ))
                // While an action is open, a left press starts dragging the animation into it and
                // stops the event.
                addEventListener("mouseDown") { event ->
                    if (document.activeActionId != null && event.button == 0) {
                        startDrag(
                            AnimationEditorDragPayload.AnimationAsset(row.asset.animationName),
                            null
                        )
                        event.stopPropagation()
                    }
                }
                // While an action is open, clicking does nothing. Otherwise, opening the asset
                // rebuilds both projections and the footer.
                setOnClick {
                    if (document.activeActionId != null) return@setOnClick
                    if (legacyOwner?.typedOpenAsset(row.asset.animationName) == true) {
                        navigatorRowsSignature = null
                        inspectorProjectionSignature = null
                        syncNavigatorProjection()
                        syncLegacyFooter()
                    }
                }
                // A right press asks the owner for a context menu anchored at the row's
                // bottom-left corner; the event is stopped only if the menu opened.
                addEventListener("mouseDown") { event ->
                    if (event.button == 1) {
                        if (legacyOwner?.typedOpenAssetContext(
                                row.asset.animationName,
                                contentX.toInt(),
                                (contentY + contentHeight).toInt()) == true) {
                            navigatorRowsSignature = null
                            syncNavigatorProjection()
                            event.stopPropagation()
                        }
                    }
                }
            }
            is AnimationEditorAssetBrowserRow.ReactionTable -> {
                addClass("reaction-table")
                setText(Component.literal(row.displayName))
                // The drag starts when the pointer leaves the row with the left button held, and
                // only while an action is open. Reaction table rows have no click handler.
                addEventListener("mouseLeave") { event ->
                    if (document.activeActionId != null && isMouseDown(0)) {
                        startDrag(
                            AnimationEditorDragPayload.ReactionTable(row.tableId),
                            null
                        )
                        event.stopPropagation()
                    }
                }
            }
        }
    }

    /**
     * Lowercases the name and replaces each character that is not a letter or digit with '-':
     * Walk_Cycle 2 gives animation-editor-asset-walk-cycle-2.
     */
    private fun assetNavigatorRowId(animationName: String): String {
        val slug = animationName.lowercase(Locale.ROOT).map { char ->
            if (char.isLetterOrDigit()) char else '-'
        }.joinToString(separator = "")
        return "animation-editor-asset-$slug"
    }

    /**
     * Builds one bone row. Clicking selects the bone, a double click also moves the camera to it,
     * and a right press opens the owner's context menu.
     */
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
        // Leaves get two spaces in place of the arrow, so names line up with their siblings.
        val marker = when {
            !row.hasChildren -> "  "
            row.expanded -> "▾ "
            else -> "▸ "
        }
        // Indents two spaces per level, capped at eight levels. An expanded bone at depth 3 with
        // children gets six spaces, then the down arrow and its name.
        item.setText(Component.literal("  ".repeat(row.depth.coerceAtMost(8)) + marker + row.name))
        // Nothing happens unless selectBone returns true.
        item.setOnClick {
            if (document.selectBone(row.name)) {
                // Double clicks are tracked only after a successful select, keyed by bone name.
                val doubleClick = navigatorDoubleClicks.accept("bone", row.name)
                navigatorRowsSignature = null
                syncNavigatorProjection()
                // A double click also moves the camera onto the selected bone.
                if (doubleClick && document.focusCameraOnSelectedBone()) {
                    refreshStatus(aeText("status.camera_focused", document.previewOrbitBone ?: ""))
                } else {
                    refreshStatus(aeText("status.selected_bone", row.name))
                }
            }
        }
        // Anchors the context menu at the row's bottom-left corner and rebuilds rows only if the
        // owner opened it.
        item.addEventListener("mouseDown", { event ->
            if (event.button == 1 && legacyOwner?.typedOpenSkeletonContext(row.name, item.getContentX().toInt(), (item.getContentY() + item.getContentHeight()).toInt()) == true) {
                navigatorRowsSignature = null
                syncNavigatorProjection()
                event.stopPropagation()
            }
        })
    }

    private fun skeletonNavigatorRowId(boneName: String): String {
        val slug = boneName.lowercase(Locale.ROOT).map { char ->
            if (char.isLetterOrDigit()) char else '-'
        }.joinToString(separator = "")
        return "animation-editor-bone-$slug"
    }

    /**
     * Builds one action row. Categories accept dropped actions and toggle on click. Actions start
     * a drag on every press and count as a click only when released without moving.
     */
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
                // The id uses the key's hashCode as unsigned hex; a hashCode of -1 gives
                // animation-editor-action-group-ffffffff.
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
                        // Dropping onto a category that is not editable passes null as the target
                        // group.
                        owner.typedMoveAction(payload.actionId, row.key.takeIf { row.editable })
                        navigatorRowsSignature = null
                        syncNavigatorProjection()
                        event.stopPropagation()
                    }
                })
                // Highlights the category only for action payloads. Leaving always removes the
                // highlight.
                item.addEventListener("dragEnter", { event ->
                    if (event.dragHandler.getDraggingObject() is AnimationEditorDragPayload.ActionAsset) {
                        item.addClass("drag-target")
                    }
                })
                // The class is removed whatever the payload.
                item.addEventListener("dragLeave", { item.removeClass("drag-target") })
                item.addClass("group")
                item.setText(Component.literal("${if (row.expanded) "▾" else "▸"} ${row.label} (${row.actionCount})"))
                // Rows are rebuilt only when the owner reports the toggle.
                item.setOnClick {
                    if (owner.typedToggleActionCategory(row.key)) {
                        navigatorRowsSignature = null
                        syncNavigatorProjection()
                    }
                }
                // Only editable categories get a right-click context menu.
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
                // Drag state for this row, shared by the listeners below: the press position and
                // whether the pointer has moved more than 3 pixels on either axis.
                var dragMoved = false
                var pressX = 0f
                var pressY = 0f
                // A left press records its position and starts the drag at once. The event is
                // stopped so no click handler runs.
                item.addEventListener("mouseDown", { event ->
                    if (event.button == 0) {
                        dragMoved = false
                        pressX = event.x
                        pressY = event.y
                        actionDragLogger.info("press action={} x={} y={}", row.item.id, event.x, event.y)
                        // The drag image is a text texture of the row, 19 high and as wide as the
                        // row.
                        item.startDrag(
                            AnimationEditorDragPayload.ActionAsset(row.item.id),
                            TextTexture("    ${row.item.displayName}").setBackgroundColor(-14473684),
                        ).setDragTexture(0f, 0f, item.getSizeWidth().toFloat(), 19f)
                        event.stopPropagation()
                    }
                })
                // Movement over 3 pixels on either axis marks a real drag: a press at (10, 10)
                // dragged to (12, 14) counts, since 14 minus 10 is 4.
                item.addEventListener("dragSourceUpdate", { event ->
                    if (!dragMoved && (abs(event.x - pressX) > 3f || abs(event.y - pressY) > 3f)) {
                        // Logged only once per press, when the threshold is first crossed.
                        dragMoved = true
                        actionDragLogger.info("drag-start action={}", row.item.id)
                    }
                })
                // Listens in the capture phase. The end event decides whether the press counts as
                // a click.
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
                        // Opening the action rebuilds the rows so its selected state shows.
                        if (owner.typedOpenAction(row.item.id)) {
                            navigatorRowsSignature = null
                            syncNavigatorProjection()
                        }
                    }
                }, true)
                item.addClass("action")
                // The id comes from the action id, so rows can be found by id.
                item.setId(actionNavigatorRowId(row.item.id))
                if (row.item.id == selectedActionId) {
                    item.addClass("selected")
                    item.addClass("action-selected")
                }
                // Actions inside a category are indented by four spaces.
                item.setText(Component.literal((if (row.grouped) "    " else "") + row.item.displayName))
                // Right press opens the action's context menu at the row's bottom-left corner.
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

    // Row ids keep letters and digits; every other character becomes '-'.
    private fun actionNavigatorRowId(actionId: String): String {
        val suffix = actionId.lowercase(Locale.ROOT).map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")
        return "animation-editor-action-$suffix"
    }

    /**
     * Builds one notification library row. Clicking selects, a double click opens, a left-held
     * exit drags it into an open action, and a right press opens its menu.
     */
    private fun notificationNavigatorRow(
        owner: AnimationEditorScreen,
        item: AnimationEditorNotificationItem,
        selectedNotificationId: String?,
    ): UIElement = Button().also { element ->
        element.setId(notificationNavigatorRowId(item.id))
        // The selected class marks the owner's selected library item.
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
        // A drag starts only while an action is open, the left button is held as the pointer
        // leaves, and the owner provides transfer data for the item.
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
        // Runs when the row is clicked and hands the selection to the owner.
        element.setOnClick {
            // Blur the inspector's text fields before the selection changes.
            notificationInspector?.blurFocusedTextFields()
            // The rest runs only when the owner reports the selection.
            if (owner.typedSelectNotification(item.id)) {
                // Double clicks are tracked under the notification_library kind.
                val doubleClick = navigatorDoubleClicks.accept("notification_library", item.id)
                navigatorRowsSignature = null
                syncNavigatorProjection()
                // A double click also opens the notification, after the rows have been rebuilt.
                if (doubleClick) owner.typedOpenSelectedNotification()
            }
        }
        // A right press opens the notification's context menu at the row's bottom-left corner.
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

    private fun notificationNavigatorRowId(notificationId: String): String {
        val suffix = notificationId.lowercase(Locale.ROOT).map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")
        return "animation-editor-notification-$suffix"
    }

    /**
     * Builds one curve row showing the display name and key count.
     */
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
        // Runs when the row is clicked and asks the document to select this curve.
        element.setOnClick {
            // Does nothing unless the document reports the selection changed.
            if (document.selectCurve(item.name)) {
                // Both the navigator and the inspector are rebuilt for the new curve.
                navigatorRowsSignature = null
                // The inspector is rebuilt along with the navigator so it shows the new curve.
                inspectorProjectionSignature = null
                syncNavigatorProjection()
                refreshStatus(item.displayName)
            }
        }
        // A right press asks the owner for the curve's context menu, anchored at the row's
        // bottom-left corner.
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

    private fun curveNavigatorRowId(curveName: String): String {
        val suffix = curveName.lowercase(Locale.ROOT).map { if (it.isLetterOrDigit()) it else '-' }.joinToString("")
        return "animation-editor-curve-$suffix"
    }

    /** Detaches every typed inspector that has been created. */
    private fun detachTypedDetailsOwners() {
        detailsInspector?.detach()
        actionInspector?.detach()
        notificationInspector?.detach()
        particleGlowInspector?.detach()
    }

    /**
     * Ends the document transaction only if the field opened one, and always clears the flag.
     */
    private fun endSimpleSelectionUndo() {
        if (simpleSelectionUndoOpen) {
            legacyOwner?.document?.endUndoTransaction()
        }
        simpleSelectionUndoOpen = false
    }

    /**
     * Forgets the field and its owner key without removing the field from the inspector content;
     * the caller rebuilds or clears that content.
     */
    private fun detachSimpleSelectionEditor() {
        endSimpleSelectionUndo()
        simpleSelectionField = null
        simpleSelectionOwner = null
    }

    /**
     * Returns false when neither an editable notify name nor a track is selected, leaving the
     * inspector to the other paths. With the same owner key, it only refreshes the field's text.
     * Otherwise it rebuilds the inspector with a header, the name field and info lines.
     */
    private fun syncSimpleSelectionEditor(
        document: AnimationEditorDocument
    ): Boolean {
        // Editable notify names take priority over the selected track.
        val selectedManagedNotify = document.selectedNotifyNameItem()
        val selectedTrack = document.selectedTrackIndex
        // The owner key, such as "track:3" or "notify:SYNC_MARKER:Loop", decides whether the
        // existing field can be reused or the inspector must be rebuilt.
        val owner = when {
            selectedManagedNotify?.isEditable == true -> "notify:${selectedManagedNotify.key}"
            selectedTrack != null -> "track:$selectedTrack"
            else -> return false
        }
        // The value comes from the same source the owner key came from.
        val currentValue = if (selectedManagedNotify?.isEditable == true) {
            selectedManagedNotify.name
        } else {
            document.selectedTrackName().orEmpty()
        }
        // Reuse keeps focus and the open undo group alive across the per-tick syncs.
        if (simpleSelectionOwner == owner && simpleSelectionField != null) {
            val field = simpleSelectionField!!
            // The text is refreshed only while the user is not typing in the field, so a sync
            // never overwrites input in progress.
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

        // Detaches the other inspectors and the old field, then clears the content before building
        // the new field.
        detachTypedDetailsOwners()
        detachSimpleSelectionEditor()
        simpleSelectionOwner = owner
        inspectorProjectionSignature = null
        view.inspectorContent.clearAllChildren()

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
        field.setTextValidator { it.length <= MAX_INSPECTOR_TEXT_FIELD_LENGTH }
        field.layout { layout ->
            layout.widthPercent(100f)
            layout.height(18f)
        }
        // The first value is written without firing the responder.
        field.setText(currentValue, false)
        // Each edit renames the selected notify name or track right away.
        field.setTextResponder { value ->
            if (suppressSimpleSelectionField) {
                return@setTextResponder
            }
            // Invalid input stays in the field but is not applied: notify names must pass
            // validation, and track names must not be blank.
            val canAttempt = if (selectedManagedNotify?.isEditable == true) {
                document.validateSelectedNotifyName(value) == AnimationEditorNotifyNameValidation.OK
            } else {
                value.trim().isNotBlank()
            }
            if (!canAttempt) {
                return@setTextResponder
            }
            // The first applied keystroke opens one transaction that later keystrokes join, so a
            // whole rename undoes as one step.
            val openedHere = !simpleSelectionUndoOpen
            if (openedHere) {
                document.beginUndoTransaction()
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
            // If the first change did nothing, the transaction it opened is closed at once, so no
            // empty step is left.
            if (!changed && openedHere) {
                endSimpleSelectionUndo()
            }
        }
        // Losing focus, blurring, or Enter ends the rename transaction.
        field.addEventListener("focusOut") { endSimpleSelectionUndo() }
        field.addEventListener("blur") { endSimpleSelectionUndo() }
        field.addEventListener("keyDown") { event ->
            // Enter and keypad Enter close the pending rename transaction.
            if (event.keyCode == 257 || event.keyCode == 335) {
                endSimpleSelectionUndo()
                event.stopPropagation()
            }
        }
        // Stored so focus, blur and key handling can reach it.
        simpleSelectionField = field
        view.inspectorContent.addChild(field)

        // Notify names show reference count, source and a hint. Tracks show index, node count and
        // a delete hint.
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
            // Counts the document's nodes on this track.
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
            // The delete hint appears only when the track is empty and is not the last track;
            // otherwise a hint says the track must be empty.
            addInspectorHint(
                "animation-editor-inspector-track-hint",
                if (nodes == 0 && document.trackNames.size > 1) aeText("hint.track_delete") else aeText("hint.track_must_empty")
            )
        }
        return true
    }

    /**
     * Adds one "label: value" line to the inspector.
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
     * Adds a muted hint line to the inspector, with the same text as its tooltip.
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

    /**
     * Chooses the inspector content in order: the preview page; for one selected node the glow or
     * details inspector; the simple name editor; the action inspector while an action is open; the
     * notification inspector; and finally plain text lines. Each typed path detaches the others
     * and clears the signature.
     */
    private fun syncInspectorProjection(document: AnimationEditorDocument) {
        val focus = document.centralSelection.detailsFocus
        // The inspector scroll position is reset whenever the inspected subject changes.
        val nextScrollOwner = when {
            // The scroll key depends on the page and subject, for example node:<guid> for a single
            // node or selection:<bone> for a bare bone selection.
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
        // The scroll goes back to the top only when the subject changes, not on every sync.
        if (nextScrollOwner != inspectorScrollOwner) {
            inspectorScrollOwner = nextScrollOwner
            view.resetInspectorScroll()
        }
        // The preview page ignores the details focus.
        if (inspectorMode == InspectorMode.PREVIEW) {
            syncPreviewInspector(document)
            return
        }
        // A single selected node takes priority over the other details paths.
        if (focus == DetailsFocus.SELECTION) {
            document.selectedNodes().singleOrNull()?.let { node ->
                if (particleGlowEditorNodeId != node.guid) {
                    particleGlowEditorNodeId = null
                }
                inspectorProjectionSignature = null
                detachSimpleSelectionEditor()
                actionInspector?.detach()
                notificationInspector?.detach()
                // The glow inspector is created once and kept. Its close callback clears the node
                // id and syncs the inspector again.
                if (particleGlowEditorNodeId == node.guid) {
                    val owner = particleGlowInspector
                        ?: AnimationEditorTypedParticleGlowInspector(
                            view.inspectorContent,
                            document,
                            { channel -> openParticleGlowCurve(channel) },
                            {
                                // Closing the glow editor returns the same node to the details
                                // inspector.
                                particleGlowEditorNodeId = null
                                particleGlowInspector?.detach()
                                inspectorProjectionSignature = null
                                syncInspectorProjection(document)
                            },
                        ).also { particleGlowInspector = it }
                    // Syncs the glow inspector to the node, then detaches the details inspector.
                    owner.sync(node)
                    detailsInspector?.detach()
                    return
                }
                // The glow inspector lets go of the content before the details inspector uses it.
                particleGlowInspector?.detach()
                (detailsInspector
                    ?: AnimationEditorTypedDetailsInspector(
                        view.inspectorContent,
                        document,
                        ::refreshStatus,
                        ::openDedicatedInspectorField,
                        navigatorContextMenu::open,
                        ::syncInspectorProjectionOpenTagPickerA,
                    ).also { detailsInspector = it }).syncNode(node)
                return
            }
            // Track and notify-name selections come next; a true result means that editor now owns
            // the inspector.
            if (syncSimpleSelectionEditor(document)) return
            // The action inspector is created once and synced each time.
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
                        ::refreshStatus,
                        ::syncInspectorProjectionOpenTagPickerB,
                        navigatorContextMenu::open,
                        navigatorContextMenu::clear,
                    ).also { actionInspector = it }).sync()
                return
            }
        }
        // The library inspector is used only when the owner returns details for the selection.
        // Otherwise the plain-line fallback below runs.
        if (focus == DetailsFocus.NOTIFICATION_LIBRARY) {
            // The notification inspector reads its data through a lambda, so it always gets the
            // owner's latest details.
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
                        ::syncInspectorProjectionUpdateNotificationName,
                        ::syncInspectorProjectionUpdateNotificationDuration,
                        ::syncInspectorProjectionUpdateNotificationTypedField,
                        { document.bones },
                        { document.locators },
                        navigatorContextMenu::open,
                        ::syncInspectorProjectionOpenTagPickerC,
                    ).also { notificationInspector = it }).sync(notification)
                return
            }
        }
        // Plain-line fallback: every typed editor is detached and the glow node is forgotten.
        detachSimpleSelectionEditor()
        particleGlowEditorNodeId = null
        detachTypedDetailsOwners()
        // Lines depend only on the document and the focus.
        val lines = inspectorProjection(document, focus)
        // The signature covers each line's id, text and muted flag, so only a visible change
        // redraws the labels.
        val signature = buildString {
            append(focus.name).append('|')
            lines.forEach { append(it.id).append('=').append(it.text).append(':').append(it.muted).append(';') }
        }
        // Returning here keeps the existing labels.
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

    /**
     * Builds lines for the plain-line page. ASSET and NOTIFICATION_LIBRARY give no lines when
     * nothing is selected. SELECTION takes the first matching case in order: several nodes, one
     * node, open action, notify name, track, curve, bone, no selection.
     */
    private fun inspectorProjection(
        document: AnimationEditorDocument,
        focus: DetailsFocus,
    ): List<InspectorProjectionLine> = when (focus) {
        // No asset summary means no lines.
        DetailsFocus.ASSET -> document.selectedAssetSummary()?.let { summary ->
            val sourcePackName = AnimationAssetReference.packDisplayName(summary.animationName)
                .ifBlank { summary.modelIndex.displayName }
            // When the pack display name is blank, the model's display name is used instead. The
            // last line is a muted hint.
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
        // The library focus shows only the selected template id.
        DetailsFocus.NOTIFICATION_LIBRARY -> document.selectedNotificationAssetId?.let { templateId ->
            listOf(InspectorProjectionLine("animation-editor-inspector-selected-notification", templateId))
        } ?: emptyList()
        // Picks the first matching selection case.
        DetailsFocus.SELECTION -> {
            val selectedNodes = document.selectedNodes()
            when {
            // Several nodes give a summary: start times as a min to max range, and shared values
            // or mixed.
            selectedNodes.size > 1 -> {
                val startMin = selectedNodes.minOf { it.startTime }
                val startMax = selectedNodes.maxOf { it.startTime }
                // Only notify states have a duration. With none selected, the duration shows as
                // instant.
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
            // A single node shows its name and its type as a muted line.
            selectedNodes.size == 1 -> listOf(
                InspectorProjectionLine("animation-editor-inspector-selected-node",
                    selectedNodes.single().name),
                InspectorProjectionLine("animation-editor-inspector-selected-node-type",
                    selectedNodes.single().nodeType.label, true),
            )
            // An open action shows its id.
            document.activeActionId != null -> listOf(
                InspectorProjectionLine("animation-editor-inspector-selected-action",
                    document.activeActionId!!),
            )
            // A selected notify name shows the name and its node type.
            document.selectedNotifyNameItem() != null -> {
                val item = document.selectedNotifyNameItem()!!
                listOf(
                    InspectorProjectionLine("animation-editor-inspector-selected-notify-name",
                        item.name),
                    InspectorProjectionLine("animation-editor-inspector-selected-notify-name-meta",
                        item.nodeType.label, true),
                )
            }
            // A selected track shows its name.
            document.selectedTrackName() != null -> listOf(
                InspectorProjectionLine("animation-editor-inspector-selected-track",
                    document.selectedTrackName()!!),
            )
            // A selected curve shows its name, key count and time range.
            document.selectedCurveName != null -> {
                // A missing curve item returns no lines from the whole function.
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
                            // A missing first or last key time is shown as 0.
                            formatPreviewFloat(curve.firstKeyTime ?: 0.0f) + "s - " +
                                formatPreviewFloat(curve.lastKeyTime ?: 0.0f) + "s"
                        } else {
                            aeText("value.no_keys")
                        }),
                    InspectorProjectionLine("animation-editor-inspector-selected-curve-hint",
                        aeText("hint.curve_actions"), true),
                )
            }
            // A selected bone shows its name, index and whether the current animation animates it.
            document.selectedBone != null -> {
                val bone = document.selectedBone ?: return emptyList()
                // An index of -1, for a bone not in the list, is shown as 0.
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
     * Returns none for an empty list, the single value when all entries are equal, and mixed
     * otherwise: [1, 1] gives 1 and [1, 2] gives mixed.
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
     * Without an owner, writes straight to the status label. With one, the owner shows the message
     * and the footer is rebuilt from the owner's status.
     */
    internal fun refreshStatus(detail: String) {
        val ownerForRefresh = legacyOwner
        if (ownerForRefresh == null) {
            view.status.text = Component.literal(detail)
        } else {
            ownerForRefresh.showStatus(detail)
            syncLegacyFooter()
        }
    }

    /**
     * One line of the plain inspector. Muted lines get the muted style class instead of the value
     * class.
     */
    private data class InspectorProjectionLine(
        val id: String,
        val text: String,
        val muted: Boolean = false,
    )

    /**
     * Updates undo, redo, save and the status line from the document. It returns without an owner.
     */
    private fun syncLegacyFooter() {
        val document = legacyOwner?.document ?: return

        /**
         * Undo stays enabled while a typed inspector holds an open transaction, because the undo
         * handler ends those transactions before undoing.
         */
        val unresolvedTypedEdit = detailsInspector?.hasPendingUndoTransaction() == true ||
                actionInspector?.hasPendingUndoTransaction() == true ||
                particleGlowInspector?.hasPendingUndoTransaction() == true
        /**
         * Redo follows only the document.
         */
        view.undo.setActive(document.canUndo || unresolvedTypedEdit)
        view.redo.setActive(document.canRedo)

        /**
         * Save is enabled and relabelled when the document is dirty or an action draft is unsaved.
         */
        val unsaved = hasUnsavedChanges()
        view.save.also { save ->
            save.setActive(unsaved)
            save.setText(
                Component.translatable(
                    if (unsaved) "screen.dbe_npc.animation_editor.status.unsaved_short"
                    else "screen.dbe_npc.animation_editor.command.save"
                )
            )
            if (unsaved) save.addClass("unsaved") else save.removeClass("unsaved")
        }

        val dirty = Component.translatable(
            if (document.dirty) "screen.dbe_npc.animation_editor.status.dirty"
            else "screen.dbe_npc.animation_editor.status.clean",
        ).string
        /**
         * Uses the same trimming as formatPreviewFloat: a scrub time of 1.250 shows as 1.25.
         */
        val time = String.format(Locale.ROOT, "%.3f", document.scrubTime).trimEnd('0').trimEnd('.').ifBlank { "0" }
        /**
         * The owner's status message, when present, replaces the footer's animation, time and
         * dirty text.
         */
        val statusText = legacyOwner?.typedStatusMessage() ?: Component.translatable(
            "screen.dbe_npc.animation_editor.status.footer",
            document.currentAnimationName,
            time,
            dirty
        ).string
        /**
         * The model name always comes first, followed by the status text.
         */
        val status = "${document.modelIndex.displayName}  |  $statusText"
        /**
         * Set only on change, since this runs on every tick.
         */
        if (view.status.text.string != status) {
            view.status.setText(Component.literal(status))
        }
    }

    /**
     * Fits toolbar and tab labels to their buttons' widths. It runs on every tick and after
     * rendering.
     */
    private fun fitLabelsToLayout() {
        val saveLabelKey = if (view.save.isActive()) {
            "screen.dbe_npc.animation_editor.status.unsaved_short"
        } else {
            "screen.dbe_npc.animation_editor.command.save"
        }
        val labels = listOf(
            view.back to "screen.dbe_npc.animation_editor.bbs.back",
            view.undo to "screen.dbe_npc.animation_editor.command.undo",
            view.redo to "screen.dbe_npc.animation_editor.command.redo",
            view.save to saveLabelKey,
            view.resetLayout to "screen.dbe_npc.animation_editor.command.reset_layout",
            view.skeletonTab to "screen.dbe_npc.animation_editor.bbs.skeleton",
            view.assetsTab to "screen.dbe_npc.animation_editor.navigator.assets",
            view.actionsTab to "screen.dbe_npc.animation_editor.navigator.actions",
            view.notifiesTab to "screen.dbe_npc.animation_editor.bbs.notifies",
            view.inspectorDetailsTab to "screen.dbe_npc.animation_editor.right_tab.details",
            view.inspectorPreviewTab to "screen.dbe_npc.animation_editor.right_tab.preview",
        )
        // Widths are measured with the client font.
        val font = Minecraft.getInstance().font
        labels.forEach { (button, key) ->
            val available = button.contentWidth
            // Buttons not yet laid out have no width and are skipped.
            if (available <= 0f) return@forEach
            val label = Component.translatable(key).string
            // Labels are rebuilt from their keys each time, so a wider button shows the full label
            // again.
            val fitted = fitLabel(font, label, available.toInt().coerceAtLeast(1))
            if (button.text.string != fitted) {
                button.setText(Component.literal(fitted))
            }
        }
    }

    /**
     * Cuts text to fit the width with "..." appended. When even the ellipsis does not fit, the
     * text is cut without it.
     */
    private fun fitLabel(font: Font, label: String, maxWidth: Int): String {
        // Labels that already fit are returned unchanged.
        if (font.width(label) <= maxWidth) return label
        val suffix = "..."
        val suffixWidth = font.width(suffix)
        // When the ellipsis is at least as wide as the space, the text is cut without it.
        if (suffixWidth >= maxWidth) return font.plainSubstrByWidth(label, maxWidth)
        // With a width of 40 and an ellipsis 9 wide, the label is cut to 31 pixels and the
        // ellipsis added.
        return font.plainSubstrByWidth(label, maxWidth - suffixWidth) + suffix
    }

    /**
     * Selects the given left-navigator tab; unknown tabs fall back to the assets tab.
     */
    internal fun selectNavigatorTabForSession(tab: String) {
        selectTab(tab.takeIf { it in setOf("assets", "actions", "skeleton", "notifies", "curves") } ?: "assets")
    }

    private fun animationDefaultLayoutLeaf(anchor: String): SplittableWindow.LayoutConfig {
        return SplittableWindow.LayoutConfig(anchor, false, 50.0f, null, null)
    }

    /**
     * Given to the glow inspector; opens a curve channel through the owner.
     */
    private fun openParticleGlowCurve(channel: AnimationEditorParticleGlowCurveChannel) {
        legacyOwner?.typedOpenParticleGlowCurve(channel)
    }

    private fun openTagSelectionFromProjection(
        title: String,
        selected: Set<String>,
        onApply: (Set<String>) -> Unit,
    ) {
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, onApply = onApply)
    }

    private fun openTagSelectionFromDetails(
        title: String,
        selected: Set<String>,
        onApply: (Set<String>) -> Unit,
    ) {
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, onApply = onApply)
    }

    private fun openTagSelectionFromRows(
        title: String,
        selected: Set<String>,
        onApply: (Set<String>) -> Unit,
    ) {
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, onApply = onApply)
    }

    private fun updateNotificationName(value: String): Boolean {
        return legacyOwner?.typedUpdateSelectedNotificationName(value) ?: false
    }

    private fun updateNotificationDuration(value: String): Boolean {
        return legacyOwner?.typedUpdateSelectedNotificationDuration(value) ?: false
    }

    private fun updateNotificationTypedField(name: String, value: kotlin.Any?): Boolean {
        return legacyOwner?.typedUpdateSelectedNotificationTypedField(name, value) ?: false
    }

    /**
     * Unsaved means the document is dirty or the owner has an unsaved action draft.
     */
    private fun hasUnsavedChanges(): Boolean {
        return legacyOwner?.document?.dirty == true || legacyOwner?.hasUnsavedActionDraft() == true
    }

    /**
     * Each show-dialog method returns false for another owner. After it completes, the dialog's
     * callback reloads the owner's list and rebuilds the rows.
     */
    internal fun showActionRenameDialog(
        owner: AnimationEditorScreen,
        currentActionId: String,
        renameAction: (String) -> String?
    ): Boolean {
        // Identity check against this editor's owner.
        if (legacyOwner !== owner) return false
        // renameAction is passed to the dialog unchanged.
        AnimationEditorActionRenameScreen(currentActionId, renameAction) {
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshActions()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    /**
     * Shows the dialog for naming or renaming an action category, then reloads actions and
     * rebuilds the rows.
     */
    internal fun showActionCategoryNameDialog(
        owner: AnimationEditorScreen,
        currentName: String?,
        saveCategory: (String) -> String?
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionCategoryNameDialog(currentName, saveCategory) {
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshActions()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    /**
     * After the delete dialog finishes, the action list is reloaded so the removed category
     * disappears.
     */
    internal fun showActionCategoryDeleteDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        deleteCategory: () -> Boolean
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionCategoryDeleteDialog(displayName, deleteCategory) {
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshActions()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    /**
     * Shows the dialog for a move that conflicts with an existing asset.
     */
    internal fun showActionMoveConflictDialog(
        owner: AnimationEditorScreen,
        sourceId: String,
        destinationId: String,
        resolve: (LocalAssetMoveConflictChoice) -> Unit
    ): Boolean {
        if (legacyOwner !== owner) return false
        // No rows are rebuilt here; resolve receives the choice.
        AnimationEditorActionMoveConflictDialog(sourceId, destinationId, resolve).show(editorUi())
        return true
    }

    /**
     * After the delete dialog finishes, actions are reloaded and the rows rebuilt.
     */
    internal fun showActionDeleteDialog(
        owner: AnimationEditorScreen,
        actionId: String,
        deleteAction: () -> Boolean
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorActionDeleteDialog(actionId, deleteAction) {
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshActions()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    /**
     * Shows the save-or-discard dialog for unsaved action work.
     */
    internal fun showActionUnsavedDialog(
        owner: AnimationEditorScreen,
        saveAndClose: () -> Boolean,
        discardAndClose: () -> Boolean,
        afterResolved: () -> Unit
    ): Boolean {
        if (legacyOwner !== owner) return false
        // afterResolved runs after the rows are rebuilt, so the caller continues with the
        // navigator already up to date.
        AnimationEditorActionUnsavedDialog(saveAndClose, discardAndClose) {
            navigatorRowsSignature = null
            syncNavigatorProjection()
            afterResolved()
        }.show(editorUi())
        return true
    }

    /**
     * Shows the rename dialog for a library notification; the local id can be changed only when
     * localIdEditable is true.
     */
    internal fun showNotificationRenameDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        localId: String,
        localIdEditable: Boolean,
        renameAction: (String, String) -> String?
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorNotificationRenameDialog(displayName, localId, localIdEditable, renameAction) {
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshNotifications()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    /**
     * After the delete dialog finishes, notifications are reloaded and the rows rebuilt.
     */
    internal fun showNotificationDeleteDialog(
        owner: AnimationEditorScreen,
        displayName: String,
        deleteAction: () -> Boolean
    ): Boolean {
        if (legacyOwner !== owner) return false
        AnimationEditorNotificationDeleteDialog(displayName, deleteAction) {
            navigatorRowsSignature = null
            legacyOwner?.typedRefreshNotifications()
            syncNavigatorProjection()
        }.show(editorUi())
        return true
    }

    private fun installSkillTabs(
        rightHeaderCenter: UIElement,
        dataHost: UIElement,
        editPage: UIElement,
        skillHistoryTools: UIElement,
        attributeHistoryTools: UIElement,
        tagHistoryTools: UIElement,
        skillViewDelegate: Lazy<SkillAssetView>,
        attributeViewDelegate: Lazy<AttributeProfileView>,
        tagViewDelegate: Lazy<GameplayTagManagerView>
    ) {
        val attributeView by attributeViewDelegate
        val tagView by tagViewDelegate
        val skillView by skillViewDelegate
        skillTab = "actions"
        skillPackAvailable = false
        flushSkillDraft = {
            if (skillPackAvailable) skillView.flushBeforeLeave()
            else true
        }
        val tabBar = Div().addClass("skill-tab-bar").also(rightHeaderCenter::addChild)
        val buttons = linkedMapOf<String, Button>()

        // resolved: unsaved changes of the tab being left have already been handled
        fun selectTab(id: String, resolved: Boolean = false) {
            if (!resolved && skillPackAvailable && skillTab == "skills" && id != skillTab) {
                skillView.resolveExit(editorUi()) { selectTab(id, true) }
                return
            }
            if (!resolved && skillTab == "actions" && id != skillTab && legacyOwner != null) {
                endTypedInspectorUndo()
                legacyOwner.resolveUnsavedForExit { selectTab(id, true) }
                return
            }
            if (!flushSkillDraft()) return
            blurFocusedTypedTextFields()
            if (!skillPackAvailable) {
                if (id == "actions") {
                    refreshStatus(skillText("load_pack", "\u8bf7\u5148\u5728\u5de5\u4f5c\u533a\u52a0\u8f7d\u4e00\u4e2a\u8d44\u4ea7\u5305").string)
                    return
                }
                skillTab = id
                rootWindow.display = false
                dataHost.display = true
                dataHost.clearAllChildren()
                dataHost.addChild(skillLabel("load_pack", "\u8bf7\u5148\u5728\u5de5\u4f5c\u533a\u52a0\u8f7d\u4e00\u4e2a\u8d44\u4ea7\u5305"))
                buttons.forEach { (key, button) -> if (key == id) button.addClass("selected") else button.removeClass("selected") }
                return
            }
            if (id == "actions") {
                val chosen = SkillEditorSelection
                val actionsOwner = legacyOwner
                if (actionsOwner == null) {
                    val model = chosen.rememberedModel()
                    if (model == null || !AnimationEditorClientDriver.open(model.toString(), packId = chosen.pack)) {
                        refreshStatus(skillText("text.no_model", "\u5f53\u524d\u8d44\u4ea7\u5305\u6ca1\u6709\u53ef\u7f16\u8f91\u6a21\u578b\uff0c\u8bf7\u5148\u9009\u62e9\u6a21\u578b").string)
                    }
                    return
                }
                if (actionsOwner.packId != chosen.pack || actionsOwner.document.modelIndex != chosen.model) {
                    val model = chosen.rememberedModel()
                    if (model == null) {
                        refreshStatus(skillText("text.no_model", "\u5f53\u524d\u8d44\u4ea7\u5305\u6ca1\u6709\u53ef\u7f16\u8f91\u6a21\u578b\uff0c\u8bf7\u5148\u9009\u62e9\u6a21\u578b").string)
                        return
                    }
                    requestModelSwitch(model, chosen.pack)
                    return
                }
            }
            val replacement = runCatching {
                when (id) {
                    "actions" -> null
                    "skills" -> skillView.also { it.syncSelection(); it.refreshActions() }
                    "attributes" -> attributeView.also { it.syncSelection() }
                    "tags" -> tagView.also { it.syncSelection(); it.refreshSkills() }
                    else -> null
                }
            }.getOrElse { throwable ->
                refreshStatus(skillText("text.page_failed", "\u9875\u9762\u52a0\u8f7d\u5931\u8d25\uff1a%s", throwable.message ?: throwable.javaClass.simpleName).string)
                return
            }
            skillTab = id
            skillHistoryTools.display = id == "skills"
            attributeHistoryTools.display = id == "attributes"
            tagHistoryTools.display = id == "tags"
            rootWindow.display = id == "actions"
            dataHost.display = id != "actions"
            dataHost.clearAllChildren()
            replacement?.let(dataHost::addChild)
            buttons.forEach { (key, button) ->
                if (key == id) button.addClass("selected") else button.removeClass("selected")
            }
        }

        fun addTab(id: String, label: Component, icon: String) {
            tabBar.addChild(
                Button()
                    .setButtonStyle { it.defaultTexture(Icons.icon(icon)) }
                    .addClass("skill-tab")
                    .setId("skill-tab-$id")
                    .setText(label)
                    .also { buttons[id] = it }
                    .setOnClick { selectTab(id) }
            )
        }

        addTab("actions", skillText("tab.actions", "\u52a8\u753b\u52a8\u4f5c"), EditorIcons.ACTION)
        addTab("skills", skillText("tab.skills", "\u6280\u80fd"), EditorIcons.RUNTIME)
        addTab("attributes", skillText("tab.attributes", "\u5c5e\u6027"), EditorIcons.HUD)
        addTab("tags", skillText("tab.tags", "\u6807\u7b7e"), EditorIcons.SELECTION)
        editPage.addEventListener(UIEvents.LEFT_MOUSE_DOWN) { selectTab("actions") }
        AssetEvents.OPENED.register { pack, asset ->
            runCatching {
                skillView.openAsset(pack, asset)
                selectTab("skills")
            }.onFailure { throwable ->
                refreshStatus(skillText("text.page_failed", "\u9875\u9762\u52a0\u8f7d\u5931\u8d25\uff1a%s", throwable.message ?: throwable.javaClass.simpleName).string)
            }
        }
        AssetEvents.RETRY_SKILL_TAB.register {
            selectTab(it)
        }
    }

    private fun syncInspectorProjectionOpenGlowCurve(channel: AnimationEditorParticleGlowCurveChannel) {
        legacyOwner?.typedOpenParticleGlowCurve(channel)
    }

    /**
     * The tag pickers for details, action and notification inspectors pass the owner's pack id.
     * requireNotNull throws when there is no owner.
     */
    private fun syncInspectorProjectionOpenTagPickerA(title: String, selected: Set<String>, onApply: (Set<String>) -> Unit) {
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, pack = requireNotNull(legacyOwner).packId, onApply = onApply)
    }

    private fun syncInspectorProjectionOpenTagPickerB(title: String, selected: Set<String>, onApply: (Set<String>) -> Unit) {
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, pack = requireNotNull(legacyOwner).packId, onApply = onApply)
    }

    private fun syncInspectorProjectionOpenTagPickerC(title: String, selected: Set<String>, onApply: (Set<String>) -> Unit) {
        GameplayTagSelectionScreen.open(hostScreen(), title, selected, pack = requireNotNull(legacyOwner).packId, onApply = onApply)
    }

    /**
     * Each notification update returns true only when an owner exists and reports success.
     */
    private fun syncInspectorProjectionUpdateNotificationName(value: String): Boolean =
        legacyOwner?.typedUpdateSelectedNotificationName(value) == true

    private fun syncInspectorProjectionUpdateNotificationDuration(value: String): Boolean =
        legacyOwner?.typedUpdateSelectedNotificationDuration(value) == true

    private fun syncInspectorProjectionUpdateNotificationTypedField(fieldName: String, value: Any?): Boolean =
        legacyOwner?.typedUpdateSelectedNotificationTypedField(fieldName, value) == true
}
