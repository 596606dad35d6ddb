package cn.velvatec.ui.animation_editor

import cn.velvatec.action.editor.blueprint.ActionNotifyGraphDraftOwner
import cn.velvatec.model.ModelIndex
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedActionInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedDetailsInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedNotificationInspector
import cn.velvatec.ui.animation_editor.inspector.AnimationEditorTypedParticleGlowInspector
import cn.velvatec.ui.animation_editor.menu.AnimationEditorTypedContextMenuElement
import cn.velvatec.ui.animation_editor.preview.AnimationEditorTypedViewportElement
import cn.velvatec.ui.animation_editor.shared.AnimationEditorDoubleClickTracker
import cn.velvatec.ui.animation_editor.timeline.AnimationEditorTypedTimelineElement
import cn.velvatec.ui.editor.SparkEditor
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField
import java.util.LinkedHashSet
import java.util.UUID
import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.minecraft.network.chat.MutableComponent
import net.minecraft.resources.ResourceLocation
import org.slf4j.Logger

/**
 * Editor screen for animations; it also owns graph drafts through ActionNotifyGraphDraftOwner.
 */
class AnimationEditor(
) : SparkEditor(), ActionNotifyGraphDraftOwner {
	/**
	 * Screen to return to when this editor closes; null when there is none.
	 */
	private val navigationParent: Screen?
	private val view = AnimationEditorViews()
	/**
	 * Null unless the editor runs inside an AnimationEditorScreen.
	 */
	private val legacyOwner: AnimationEditorScreen?
	private val typedViewport: AnimationEditorTypedViewportElement?
	private val typedTimeline: AnimationEditorTypedTimelineElement?
	private val actionDragLogger: Logger
	/**
	 * Set during setup and not at construction, so reading it earlier throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var selectedTab: String
	private lateinit var lastConnectedTab: String
	private lateinit var query: String
	private lateinit var inspectorMode: InspectorMode

	/**
	 * Selects what the inspector pane shows: details of the selection, or a preview.
	 */
	private enum class InspectorMode { DETAILS, PREVIEW }

	/**
	 * Set while the navigator search field is written from code, so its change listener does not
	 * treat that as user input.
	 */
	private var syncingNavigatorSearch: Boolean = false
	/**
	 * Signature of the last built navigator rows; an equal value lets a rebuild be skipped.
	 */
	private var navigatorRowsSignature: String? = null
	private var navigatorEmptyFixtureOverride: Boolean? = null
	private var inspectorProjectionSignature: String? = null
	private var inspectorScrollOwner: String? = null
	private var childEditorTransitionPending: Boolean = false
	private var sidebarsEqualized: Boolean = false
	private var ownedSessionCloseCount: Int = 0
	/**
	 * Same guard for the preview playback speed field.
	 */
	private var syncingPreviewPlaybackSpeed: Boolean = false
	/**
	 * Cached model selector state, paired with a flag; null until first set.
	 */
	private var modelSelectorState: Pair<ModelIndex, Boolean>? = null
	private var detailsInspector: AnimationEditorTypedDetailsInspector? = null
	private var actionInspector: AnimationEditorTypedActionInspector? = null
	private var notificationInspector: AnimationEditorTypedNotificationInspector? = null
	private var particleGlowInspector: AnimationEditorTypedParticleGlowInspector? = null
	private var particleGlowEditorNodeId: UUID? = null
	private var simpleSelectionField: TextField? = null
	private var simpleSelectionOwner: String? = null
	private var suppressSimpleSelectionField: Boolean = false
	/**
	 * Tracks whether an undo step for the selection field edit is still open.
	 */
	private var simpleSelectionUndoOpen: Boolean = false
	private val navigatorDoubleClicks: AnimationEditorDoubleClickTracker
	private val navigatorContextMenu: AnimationEditorTypedContextMenuElement
	private val collapsedAssetGroups: LinkedHashSet<String>
	private val collapsedBones: LinkedHashSet<String>
	private val previewPlaybackSpeedField: TextField
	private var syncingFindReplaceFields: Boolean = false
	private val findReplaceSearchField: TextField
	private val findReplaceReplacementField: TextField
	private val findReplaceProcessor: Label
	private val findReplaceReferences: Label
	private val findReplaceReplaceSelected: Button
	private val findReplaceReplaceAll: Button
	private lateinit var skillTab: String
	private var skillPackAvailable: Boolean = false
	/**
	 * Callbacks supplied by the skill pack; they are only set up when skillPackAvailable is true.
	 */
	private lateinit var selectSkillTab: (String) -> Unit
	private lateinit var openSkillAsset: (String, String) -> Unit
	private lateinit var flushSkillDraft: () -> Boolean
	private lateinit var resolveSkillExit: ((() -> Unit)) -> Unit

	companion object {
		internal val WINDOW_ID: ResourceLocation = ResourceLocation.fromNamespaceAndPath("dbe_npc", "animation_editor")
		/**
		 * The version suffix keeps a saved layout under an older key from being loaded for this
		 * one.
		 */
		private const val LAYOUT_KEY = "spark.animation_editor.v3"
		private val TITLE: MutableComponent = Component.translatable("screen.dbe_npc.animation_editor.title")
	}
}
