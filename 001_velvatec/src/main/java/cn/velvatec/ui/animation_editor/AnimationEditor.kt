/*
 * Defines the animation editor window as a SparkEditor that also implements
 * ActionNotifyGraphDraftOwner. It is built from a required view set plus an optional parent
 * screen, legacy screen owner, viewport and timeline. Its body holds only state: tab, query and
 * inspector-mode fields, boolean syncing and suppression flags, cached signatures, nullable
 * inspector references and find/replace widgets created up front.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.model.ModelIndex
import cn.velvatec.tools.editor.SparkEditor
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import java.util.LinkedHashSet
import java.util.UUID
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.resources.ResourceLocation

/**
 * Only view is non-null, and every other constructor argument may be null, so code that uses them
 * must handle their absence.
 */
class AnimationEditor(
    private val navigationParent: Screen?,
    private val view: AnimationEditorViews,
    private val legacyOwner: AnimationEditorScreen?,
    private val typedViewport: AnimationEditorTypedViewportElement?,
    private val typedTimeline: AnimationEditorTypedTimelineElement?,
) : SparkEditor(), ActionNotifyGraphDraftOwner {
    companion object {
        /**
         * Resolves to the id dbe_npc:animation_editor, and internal visibility lets other code in
         * the same module refer to it.
         */
        internal val WINDOW_ID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_editor")
        private const val LAYOUT_KEY = "spark.animation_editor.v3"
        /**
         * Built from a translation key, so the shown text comes from the active language file when
         * it is rendered.
         */
        private val TITLE = Component.translatable("screen.dbe_npc.animation_editor.title")
    }

    private enum class InspectorMode { DETAILS, PREVIEW }

    /**
     * Each of these four lateinit fields throws UninitializedPropertyAccessException if it is read
     * before its first assignment.
     */
    private lateinit var selectedTab: String
    private lateinit var lastConnectedTab: String
    private lateinit var query: String
    private lateinit var inspectorMode: InspectorMode
    private var syncingNavigatorSearch = false

    /**
     * These nullable caches start as null, which means no value has been recorded yet.
     */
    private var navigatorRowsSignature: String? = null
    private var navigatorEmptyFixtureOverride: Boolean? = null
    private var inspectorProjectionSignature: String? = null
    private var inspectorScrollOwner: String? = null
    private var childEditorTransitionPending = false
    private var sidebarsEqualized = false
    private var ownedSessionCloseCount = 0
    private var syncingPreviewPlaybackSpeed = false
    private var modelSelectorState: Pair<ModelIndex, Boolean>? = null

    private var detailsInspector: AnimationEditorTypedDetailsInspector? = null
    private var actionInspector: AnimationEditorTypedActionInspector? = null
    private var notificationInspector: AnimationEditorTypedNotificationInspector? = null
    private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null
    private var particleGlowEditorNodeId: UUID? = null

    private var simpleSelectionField: TextField? = null
    private var simpleSelectionOwner: String? = null
    private var suppressSimpleSelectionField = false
    private var simpleSelectionUndoOpen = false

    private val navigatorDoubleClicks = AnimationEditorDoubleClickTracker()
    private val navigatorContextMenu = AnimationEditorTypedContextMenuElement()
    /**
     * LinkedHashSet keeps insertion order and ignores duplicates, so collapsing the same group
     * twice stores it only once.
     */
    private val collapsedAssetGroups = LinkedHashSet<String>()
    private val collapsedBones = LinkedHashSet<String>()

    /**
     * The widgets below are created once for each editor instance at construction and, being val,
     * are never reassigned.
     */
    private val previewPlaybackSpeedField = TextField()
    private var syncingFindReplaceFields = false
    private val findReplaceSearchField = TextField()
    private val findReplaceReplacementField = TextField()
    private val findReplaceProcessor = Label()
    private val findReplaceReferences = Label()
    private val findReplaceReplaceSelected = Button()
    private val findReplaceReplaceAll = Button()
}
