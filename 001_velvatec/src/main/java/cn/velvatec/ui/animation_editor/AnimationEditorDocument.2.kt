package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionCameraConfig
import cn.velvatec.action.asset.ActionHeadLookConfig
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.tools.storage.sheet.CombatReactionTableStorage
import java.util.UUID

/**
 * Owns the editable animation timelines, notification nodes, and selection state.
 *
 * Script lines that the editor does not manage are kept alongside the managed notify lines.
 */
internal class AnimationEditorDocument private constructor(
    val modelIndex: ModelIndex,
    private val animationSet: AnimationClipSet,
    initialAnimationName: String,
) {
    companion object {
        const val DEFAULT_FPS: Int = 30
        private const val MAX_ASSET_HISTORY: Int = 10
        private const val MAX_UNDO_STEPS: Int = 100
        private const val CLIPBOARD_FORMAT: String = "spark.animation_editor.notify_nodes"
        private const val CLIPBOARD_VERSION: Int = 1
        private const val CURVE_CLIPBOARD_FORMAT: String = "spark.animation_editor.curve_keys"
        private const val CURVE_CLIPBOARD_VERSION: Int = 1
        /**
         * One frame at DEFAULT_FPS (1/30 s), the shortest span a notify state may have.
         */
        private const val MIN_NOTIFY_STATE_DURATION: Float = 0.033333335f
        private const val ACTION_SEGMENT_EPSILON: Double = 1e-6
        private const val NOTIFY_PREFIX: String = "// notify:"
        private const val NOTIFY_META_PREFIX: String = "// notify_meta:"
        private const val NOTIFY_STATE_BEGIN_PREFIX: String = "// notify_state_begin:"
        private const val NOTIFY_STATE_END_PREFIX: String = "// notify_state_end:"
        private const val MANAGED_NOTIFY_NAME_PREFIX: String = "// managed_notify_name:"
        /**
         * Find/replace below covers the same two node types.
         */
        private val MANAGED_NOTIFY_TYPES: Set<AnimationEditorNodeType> =
            setOf(AnimationEditorNodeType.NOTIFY, AnimationEditorNodeType.SYNC_MARKER)
        private val FIND_REPLACE_NODE_TYPES: Set<AnimationEditorNodeType> =
            setOf(AnimationEditorNodeType.NOTIFY, AnimationEditorNodeType.SYNC_MARKER)
        /**
         * These characters would collide with the "key=value;" and "//" syntax of the script
         * comment lines the notify names are written into.
         */
        private val MANAGED_NOTIFY_NAME_FORBIDDEN: Set<Char> = setOf(';', '=', '/', '\\')
        /**
         * Locators and parent bones starting with this prefix are treated as curve channels and
         * hidden from bone and locator lists.
         */
        private const val CURVE_PREFIX: String = "_curve."
        private const val ACTION_BLEND_CURVE_NAME: String = "__action_blend__"
        private const val PARTICLE_GLOW_CURVE_PREFIX: String = "__particle_glow__:"
        private const val PARTICLE_GLOW_NORMALIZED_TIME_EPSILON: Float = 1e-5f
        /**
         * Same character set as for notify names, for the same reason.
         */
        private val CURVE_NAME_FORBIDDEN: Set<Char> = setOf(';', '=', '/', '\\')
        /**
         * Half a frame at DEFAULT_FPS (1/60 s); keys closer together than this count as the same
         * time.
         */
        private const val CURVE_KEY_TOLERANCE_SECONDS: Float = 0.016666668f
        /**
         * Two frames at DEFAULT_FPS (2/30 s).
         */
        private const val SNAP_TOLERANCE_SECONDS: Float = 0.06666667f
        private const val MIN_PLAYBACK_SPEED: Float = 0.05f
        private const val MAX_PLAYBACK_SPEED: Float = 10f
        private const val MIN_TIMELINE_VIEW_SPAN: Float = 0.1f
        private const val DEFAULT_TIMELINE_VISIBLE_SPAN: Float = 5f
        private const val DEFAULT_TIMELINE_EXTENT: Float = 10f
        /**
         * Presets stay within MIN_PLAYBACK_SPEED and MAX_PLAYBACK_SPEED.
         */
        private val PLAYBACK_SPEED_PRESETS: List<Float> = listOf(0.1f, 0.25f, 0.5f, 0.75f, 1f, 2f, 5f, 10f)
        private const val MIN_CAMERA_SPEED: Float = 0.1f
        private const val MAX_CAMERA_SPEED: Float = 8f
        private const val MIN_FLOOR_OFFSET: Float = -2f
        private const val MAX_FLOOR_OFFSET: Float = 2f
        private const val TIME_EPSILON: Float = 0.0001f
    }

    private val reactionTableStorage: CombatReactionTableStorage = CombatReactionTableStorage()
    private var reactionTableIdsCache: List<String> = emptyList()
    private val reactionTableCache: MutableMap<String, CombatReactionTableAsset> = mutableMapOf()

    var currentAnimationName: String =
        chooseInitialAnimation(initialAnimationName)
    private set

    var activeActionId: String? = null
    private set

    internal val centralSelection: AnimationEditorCentralSelection = AnimationEditorCentralSelection()

    var actionSegments: List<ActionAnimationSegment> = emptyList()
    private set
    /**
     * Uses the same 30 frames per second as DEFAULT_FPS.
     */
    private val actionSegmentFrameProjectionCache: AnimationEditorFrameProjectionCache = AnimationEditorFrameProjectionCache(30f)
    var actionBlend: ActionBlendConfig = ActionBlendConfig()
    private set
    var actionRootMotion: ActionRootMotionConfig = ActionRootMotionConfig()
    private set
    private var actionHeadLook: ActionHeadLookConfig = ActionHeadLookConfig()
    private var actionCamera: ActionCameraConfig = ActionCameraConfig()
    private var actionSlotId: String? = null
    private var actionTagRules: ActionTagRuleAsset = ActionTagRuleAsset()
    private var selectedActionSegmentId: UUID? = null

    var selectedAssetName: String = currentAnimationName
    private set

    val selectedActionAssetId: String? get() = centralSelection.actionAssetId
    val selectedNotificationAssetId: String? get() = centralSelection.notificationAssetId

    /**
     * Falls back to an empty one-second clip that plays once when the chosen name is missing from
     * the set, so later reads never face a null clip.
     */
    var currentAnimation: AnimationClip =
        animationSet.getAnimation(currentAnimationName)
            ?: AnimationClip(AnimationLoop.ONCE, 1f, LinkedHashMap(), LinkedHashMap())
    private set

    var nodes: MutableList<AnimationEditorNotifyNode> = mutableListOf()
    private set

    var trackNames: MutableList<String> = mutableListOf("Track 0")
    private set

    var selectedNodeGuids: MutableSet<UUID> = linkedSetOf()
    private set
    var selectedTrackIndex: Int? = null
    private set

    /** Notification type selected from the Notifies name filter. */
    var selectedNotifyNameType: AnimationEditorNodeType? = null
        private set

    /** Notification name selected from the Notifies name filter. */
    var selectedNotifyName: String? = null
        private set

    /** Node type targeted by find/replace. */
    var findReplaceType: AnimationEditorNodeType? = null
        private set

    var findReplaceSearch: String = ""
    var findReplaceReplacement: String = ""

    /** Selected skeleton bone; starts at the first bone of the model. */
    var selectedBone: String? = getBones().firstOrNull()
        private set

    /** Selected curve name. */
    var selectedCurveName: String? = null
        private set

    var scrubTime: Float = 0f
    var viewStart: Float = 0f
    var viewEnd: Float = 5f
    var workingRangeStart: Float = 0f
    /**
     * A negative clip length is clamped to zero so the working range never starts out inverted.
     */
    var workingRangeEnd: Float = currentAnimation.animationLength.coerceAtLeast(0f)
    var playbackRangeStart: Float = 0f
    /**
     * The playback range starts out matching the working range, covering the whole clip.
     */
    var playbackRangeEnd: Float = currentAnimation.animationLength.coerceAtLeast(0f)
    var playbackMode: AnimationEditorPlaybackMode = AnimationEditorPlaybackMode.STOPPED
    var playbackSpeed: Float = 1f
    /**
     * Only AnimationLoop.TRUE turns looping on; every other loop mode starts out not looping.
     */
    var loop: Boolean = currentAnimation.loop == AnimationLoop.TRUE
    var snapToFrames: Boolean = false
    var snapToNotifies: Boolean = false
    var timeDisplayFormat: AnimationEditorTimeDisplayFormat = AnimationEditorTimeDisplayFormat.SECONDS

    var assetSearchQuery: String = ""
    var notifyNameFilter: AnimationEditorNotifyNameFilter = AnimationEditorNotifyNameFilter.ALL
    var notifyNameSearchQuery: String = ""
    var curveSearchQuery: String = ""
    var timelineSearchQuery: String = ""
    var skeletonSearchQuery: String = ""
    var previewViewMode: AnimationEditorPreviewViewMode = AnimationEditorPreviewViewMode.LIT
    var previewCameraMode: AnimationEditorPreviewCameraMode = AnimationEditorPreviewCameraMode.ORBIT_BOUNDS
    var previewProjection: AnimationEditorPreviewProjection = AnimationEditorPreviewProjection.PERSPECTIVE
    var previewCharacterMode: AnimationEditorPreviewCharacterMode = AnimationEditorPreviewCharacterMode.PREVIEW
    var previewLodMode: AnimationEditorPreviewLodMode = AnimationEditorPreviewLodMode.AUTO
    /**
     * Initialised from the selected bone, so the orbit target follows the first model bone until
     * changed.
     */
    var previewOrbitBone: String? = selectedBone
    var previewFloorOffset: Float = 0f
    var previewCameraSpeed: Float = 1f
    var previewTurnTable: Boolean = false
    var dirty: Boolean = false
    private set
    /**
     * Increments on edits, separate from the dirty flag.
     */
    private var editRevision: Long = 0L

    private val assetHistory: MutableList<String> = mutableListOf()
    /**
     * -1 means the history is empty; the push in init moves it to 0.
     */
    private var assetHistoryIndex: Int = -1

    /** Notify/sync-marker names explicitly authored as GUI definitions inside this animation. */
    private val declaredNotifyNames: LinkedHashSet<ManagedNotifyName> = linkedSetOf()

    /** User-authored script lines keyed by timeline time, kept apart from the managed notify lines. */
    private val preservedTimelineScripts: LinkedHashMap<Float, MutableList<String>> = linkedMapOf()

    /** User-collapsed timeline root groups. */
    private val collapsedTimelineRoots: MutableSet<AnimationEditorTimelineRoot> = linkedSetOf()

    /**
     * NOTIFIES is added only when the session preference says notifies are visible, so the flag
     * carries over between documents in the same session.
     */
    val previewShowFlags: LinkedHashSet<AnimationEditorPreviewShowFlag> = linkedSetOf(
        AnimationEditorPreviewShowFlag.MESH,
        AnimationEditorPreviewShowFlag.FLOOR,
        AnimationEditorPreviewShowFlag.GRID,
    ).also { flags ->
        if (AnimationEditorPreviewSessionPreferences.notifiesVisible) {
            flags.add(AnimationEditorPreviewShowFlag.NOTIFIES)
        }
    }

    private val undoStack: MutableList<EditorSnapshot> = mutableListOf()
    private val redoStack: MutableList<EditorSnapshot> = mutableListOf()
    /**
     * Snapshot of the state as last committed; undo entries are recorded against it.
     */
    private var undoBaseline: EditorSnapshot? = null
    private var transactionSnapshot: EditorSnapshot? = null
    /**
     * Nested transactions share the single snapshot taken at the outermost begin.
     */
    private var transactionDepth: Int = 0
    /**
     * Set while a snapshot is being applied, so the restore itself is not recorded as a new undo
     * step.
     */
    private var restoringSnapshot: Boolean = false
    private var defaultPreviewCamera: PreviewCameraSnapshot? = null

    /**
     * Order matters: reaction tables load first, then the current clip's nodes are parsed, the
     * opening clip becomes the first asset-history entry, and the undo baseline is captured last
     * so that it reflects the fully loaded state.
     */
    init {
        refreshReactionTables()
        reloadCurrentNodes()
        pushAssetHistory(currentAnimationName)
        resetUndoHistory()
    }

    // region Query APIs

    /** Returns all animation clips in the active model set, sorted by name. */
    fun getAssets(): List<AnimationEditorAsset> {
        // Clips with no recorded source file get an empty source list.
        val sources = AnimationClipDictionary.getSourceFilesForModel(modelIndex)
        return animationSet.animations.map { (name, animation) ->
            AnimationEditorAsset(modelIndex, name, animation, sources[name].orEmpty())
        }.sortedBy { it.name }
    }

    /** Returns animation clips filtered by the current asset search query. */
    fun getFilteredAssets(): List<AnimationEditorAsset> {
        return getAssets().filter(::assetMatchesSearch)
    }

    fun getFilteredReactionTableIds(): List<String> {
        // A blank query matches every table; otherwise the query can match either the id or the
        // display name, ignoring case.
        return reactionTableIdsCache.filter { tableId ->
            assetSearchQuery.isBlank() ||
                tableId.contains(assetSearchQuery, ignoreCase = true) ||
                reactionTableDisplayName(tableId).contains(assetSearchQuery, ignoreCase = true)
        }
    }

    /** Skeleton bone names of the loaded model. */
    fun getBones(): List<String> = orderedModelBones()

    /** Sorted locator names; internal curve transport channels remain hidden. */
    fun getLocators(): List<String> = ModelOrigin.getOrEmpty(modelIndex).locators.keys
        .filterNot { it.startsWith(CURVE_PREFIX) }
        .sortedWith(String.CASE_INSENSITIVE_ORDER)

    /** Returns visual skeleton bones filtered by the explicit skeleton panel search query. */
    fun getFilteredBones(): List<String> {
        return getBones().filter { bone ->
            skeletonSearchQuery.isBlank() || bone.contains(skeletonSearchQuery, ignoreCase = true)
        }
    }

    /** Parent bone name for every model bone; parents outside the skeleton or on curve channels map to null. */
    fun boneParents(): Map<String, String?> {
        // A parent that is not itself a model bone maps to null, which makes that bone a root.
        val modelBones = modelBoneMap()
        return modelBones.mapValues { (_, bone) ->
            bone.parentName?.takeIf { parent ->
                parent in modelBones && !parent.startsWith(CURVE_PREFIX)
            }
        }
    }
    // endregion

}
