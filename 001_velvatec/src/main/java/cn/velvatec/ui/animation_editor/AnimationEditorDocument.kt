/*
 * Holds the editable state of one animation clip, or of one action built from clip segments,
 * together with selection, timeline view, playback and preview camera settings. Loading a clip
 * runs reloadCurrentNodes, which decodes the clip's timeline scripts into notify nodes, managed
 * name declarations and kept raw scripts. buildEditedAnimation encodes them back into a new clip
 * that publishRuntimeSnapshot writes into the shared clip set. Content edits call markDirty, which
 * records a before/after snapshot pair on the undo stack unless a transaction or a snapshot
 * restore is running. While an action is open, the timeline length comes from its segments, so
 * segment edits re-normalize segment starts and retime every action weight curve.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionBlendCurveKey
import cn.velvatec.action.asset.ActionBlendInterpolation
import cn.velvatec.action.asset.ActionBoneBlendCurve
import cn.velvatec.action.asset.ActionCameraConfig
import cn.velvatec.action.asset.ActionHeadLookConfig
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.action.asset.SkillRules
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.animation.asset.AnimationBone
import cn.velvatec.animation.asset.AnimationClip
import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.animation.asset.AnimationInterpolationType
import cn.velvatec.animation.asset.AnimationKeyframe
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.notify.AnimationNotifyCatalog
import cn.velvatec.animation.playback.notify.AnimationNotifyDescriptor
import cn.velvatec.animation.playback.notify.AnimationNotifyKind
import cn.velvatec.animation.playback.notify.AnimationNotifyPayloadJson
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyData
import cn.velvatec.animation.playback.notify.TypedAnimationNotifyScriptCodec
import cn.velvatec.animation.playback.sync.AnimationSyncMarker
import cn.velvatec.animation_graph.variable.dictionary.AnimationClipDictionary
import cn.velvatec.effect.particle.api.NormalizedScalarCurve
import cn.velvatec.effect.particle.api.ParticleGlowOverride
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.tools.common.authoring.AuthoringFieldSchema
import cn.velvatec.tools.common.authoring.AuthoringFieldType
import cn.velvatec.tools.storage.sheet.CombatReactionTableStorage
import cn.velvatec.ui.animation_editor.playback.MATERIAL_PARAMETER_BONE_PREFIX
import cn.velvatec.ui.animation_editor.playback.PARTICLE_SYSTEM_BONE_PREFIX
import cn.velvatec.ui.animation_editor.playback.notifyGuidForMaterialScopeBone
import cn.velvatec.ui.animation_editor.playback.notifyGuidForParticleScopeBone
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mojang.serialization.JsonOps
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import net.minecraft.world.phys.Vec3

/**
 * Owns the editable animation timelines, notification nodes, and selection state.
 *
 * Script lines that the editor does not manage are kept alongside the managed notify lines.
 */
internal class AnimationEditorDocument private constructor(
    val modelIndex: ModelIndex,
    private val animationSet: AnimationClipSet,
    initialAnimationName: String?,
) {
    /**
     * Holds the factory, the versioned clipboard JSON codecs for notify nodes and curve keys, and
     * lenient JSON field readers that turn bad values into null instead of throwing.
     */
    companion object {
        /**
         * Default frame rate for frameAt and frameLabelAt.
         */
        const val DEFAULT_FPS: Int = 30

        /**
         * pushAssetHistory drops the oldest entries once the back/forward history exceeds this
         * count.
         */
        private const val MAX_ASSET_HISTORY: Int = 10

        private const val MAX_UNDO_STEPS: Int = 100

        private const val CLIPBOARD_FORMAT: String = "spark.animation_editor.notify_nodes"

        private const val CLIPBOARD_VERSION: Int = 1

        private const val CURVE_CLIPBOARD_FORMAT: String = "spark.animation_editor.curve_keys"

        private const val CURVE_CLIPBOARD_VERSION: Int = 1

        /**
         * Shortest notify state length that the start/end resize handles and addTypedNotify allow.
         * It matches the 1f / 30f floor that clampNotifyStateDuration enforces.
         */
        private const val MIN_NOTIFY_STATE_DURATION: Float = 0.033333335f

        private const val ACTION_SEGMENT_EPSILON: Double = 1e-6

        private const val NOTIFY_PREFIX: String = "// notify:"

        private const val NOTIFY_META_PREFIX: String = "// notify_meta:"

        private const val NOTIFY_STATE_BEGIN_PREFIX: String = "// notify_state_begin:"

        private const val NOTIFY_STATE_END_PREFIX: String = "// notify_state_end:"

        private const val MANAGED_NOTIFY_NAME_PREFIX: String = "// managed_notify_name:"

        /**
         * Only these node types get name declarations, selection by name, addNodeWithManagedName
         * and parsed managed_notify_name lines. NOTIFY_STATE names are never managed.
         */
        private val MANAGED_NOTIFY_TYPES: Set<AnimationEditorNodeType> =
            setOf(AnimationEditorNodeType.NOTIFY, AnimationEditorNodeType.SYNC_MARKER)

        /**
         * prepareFindReplace rejects any other type, so notify states never take part in
         * find/replace.
         */
        private val FIND_REPLACE_NODE_TYPES: Set<AnimationEditorNodeType> =
            setOf(AnimationEditorNodeType.NOTIFY, AnimationEditorNodeType.SYNC_MARKER)

        /**
         * ';' and '=' are the separators of the key=value;... metadata lines that names are
         * written into. validateSelectedNotifyName and normalizeManagedNotifyName reject names
         * containing any of these characters.
         */
        private val MANAGED_NOTIFY_NAME_FORBIDDEN: Set<Char> = setOf(';', '=', '/', '\\')

        /**
         * Prefix of the model bones that carry curve data. locators, boneParents and the bone
         * lists hide them.
         */
        private const val CURVE_PREFIX: String = "_curve."

        private const val ACTION_BLEND_CURVE_NAME: String = "__action_blend__"

        private const val PARTICLE_GLOW_CURVE_PREFIX: String = "__particle_glow__:"

        private const val PARTICLE_GLOW_NORMALIZED_TIME_EPSILON: Float = 1e-5f

        /**
         * normalizeCurveName rejects names containing these characters or ISO control characters.
         */
        private val CURVE_NAME_FORBIDDEN: Set<Char> = setOf(';', '=', '/', '\\')

        /**
         * Two key times closer than this count as the same key when curve keys are looked up,
         * moved or removed.
         */
        private const val CURVE_KEY_TOLERANCE_SECONDS: Float = 0.016666668f

        private const val SNAP_TOLERANCE_SECONDS: Float = 0.06666667f

        /**
         * setPlaybackSpeed clamps to this range. Every preset in PLAYBACK_SPEED_PRESETS lies
         * inside it.
         */
        private const val MIN_PLAYBACK_SPEED: Float = 0.05f

        private const val MAX_PLAYBACK_SPEED: Float = 10f

        /**
         * Smallest span zoomTimelineView allows, unless the whole extent is shorter.
         */
        private const val MIN_TIMELINE_VIEW_SPAN: Float = 0.1f

        /**
         * Initial visible window is 0 to 5 seconds. selectAnimation restores it when it switches
         * clips.
         */
        private const val DEFAULT_TIMELINE_VISIBLE_SPAN: Float = 5f

        private const val DEFAULT_TIMELINE_EXTENT: Float = 10f

        /**
         * cyclePlaybackSpeedPreset steps through these in order and wraps at either end.
         */
        private val PLAYBACK_SPEED_PRESETS: List<Float> = listOf(0.1f, 0.25f, 0.5f, 0.75f, 1f, 2f, 5f, 10f)

        private const val MIN_CAMERA_SPEED: Float = 0.1f

        private const val MAX_CAMERA_SPEED: Float = 8f

        private const val MIN_FLOOR_OFFSET: Float = -2f

        private const val MAX_FLOOR_OFFSET: Float = 2f

        private const val TIME_EPSILON: Float = 0.0001f

        /**
         * When a particle glow or action weight key is set, existing keys within this distance of
         * the new key's time are replaced.
         */
        private const val TIMELINE_SNAP_SECONDS = 1f / 60f

        /**
         * recordUndoBoundary drops the oldest undo entry once the stack grows past this size.
         */
        private const val UNDO_LIMIT = 100

        /**
         * A model with no clip set opens with an empty one. The constructor then picks the initial
         * clip through chooseInitialAnimation.
         */
        fun open(modelIndex: ModelIndex, animationName: String? = null): AnimationEditorDocument {
            return AnimationEditorDocument(modelIndex, AnimationClipSet.getOrEmpty(modelIndex), animationName)
        }

        /**
         * Writes every editable field of each node, but no guid. decodeClipboardNodes assigns
         * fresh ids, so a pasted copy never shares an id with its source. Graph JSON is written
         * only when the node carries it.
         */
        fun encodeClipboardNodes(nodes: List<AnimationEditorNotifyNode>): String {
            val root = JsonObject()
            root.addProperty("format", "spark.animation_editor.notify_nodes")
            root.addProperty("version", 1)
            root.add("nodes", JsonArray().apply {
                nodes.forEach { node ->
                    add(JsonObject().apply {
                        addProperty("type", node.nodeType.name)
                        addProperty("name", node.name)
                        addProperty("trackIndex", node.trackIndex)
                        addProperty("startTime", node.startTime)
                        addProperty("duration", node.duration)
                        addProperty("payloadClass", node.payloadClass)
                        addProperty("triggerWeight", node.triggerWeight)
                        addProperty("typedNotifyType", node.typedNotifyType)
                        addProperty("branching", node.branching)
                        addProperty("notifyGraphRef", node.notifyGraphRef)
                        node.clipboardNotifyGraphJson?.let { addProperty("notifyGraphJson", it) }
                        add("typedFields", JsonObject().apply {
                            node.typedFields.forEach { (key, value) ->
                                add(key, AnimationNotifyPayloadJson.anyToJson(value))
                            }
                        })
                        add("customPayload", AnimationNotifyPayloadJson.toJsonObject(node.customPayload))
                    })
                }
            })
            return root.toString()
        }

        /**
         * Any malformed input yields an empty list instead of an exception. Entries that are not
         * objects or lack a known node type are skipped one by one, and the rest are still
         * returned.
         */
        fun decodeClipboardNodes(value: String): List<AnimationEditorNotifyNode> {
            if (value.isBlank()) {
                return emptyList()
            }
            // asJsonObject throws for arrays and primitives. runCatching turns that, and any parse
            // failure, into an empty result.
            val root = runCatching { JsonParser.parseString(value).asJsonObject }.getOrNull() ?: return emptyList()
            if (root.stringOrNull("format") != "spark.animation_editor.notify_nodes") {
                return emptyList()
            }
            if (root.intOrNull("version") != 1) {
                return emptyList()
            }
            val nodesArray = root["nodes"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
            return nodesArray.mapNotNull { element ->
                val obj = element.asJsonObjectOrNull() ?: return@mapNotNull null
                val type = obj.stringOrNull("type")
                    ?.let { runCatching { AnimationEditorNodeType.valueOf(it) }.getOrNull() }
                    ?: return@mapNotNull null
                // A fresh guid on every decode means pasting the same clipboard text twice still
                // gives distinct nodes.
                val guid = UUID.randomUUID()
                // Values are sanitized rather than rejected: a negative track or start becomes 0,
                // a duration is at least 1/30 s even for point notifies, and triggerWeight is
                // clamped to 0..1 with 0 when missing.
                AnimationEditorNotifyNode(
                    guid = guid,
                    name = obj.stringOrNull("name")?.takeIf { it.isNotBlank() } ?: type.defaultNodeName(),
                    nodeType = type,
                    trackIndex = obj.intOrNull("trackIndex")?.coerceAtLeast(0) ?: 0,
                    startTime = obj.floatOrNull("startTime")?.coerceAtLeast(0f) ?: 0f,
                    duration = obj.floatOrNull("duration")?.coerceAtLeast(1f / 30f) ?: 1f / 30f,
                    payloadClass = obj.stringOrNull("payloadClass").orEmpty(),
                    triggerWeight = obj.floatOrNull("triggerWeight")?.coerceIn(0f, 1f) ?: 0f,
                    typedNotifyType = obj.stringOrNull("typedNotifyType").orEmpty(),
                    typedFields = obj["typedFields"]
                        ?.takeIf { it.isJsonObject }
                        ?.asJsonObject
                        ?.entrySet()
                        ?.associateTo(LinkedHashMap()) { it.key to AnimationNotifyPayloadJson.jsonToAny(it.value) }
                        ?: emptyMap(),
                    customPayload = obj["customPayload"]
                        ?.takeIf { it.isJsonObject }
                        ?.asJsonObject
                        ?.let { AnimationNotifyPayloadJson.jsonObjectToMap(it) }
                        ?: emptyMap(),
                    branching = obj.booleanOrNull("branching") ?: false,
                    // Without a usable reference, the node's own id serves as its graph reference.
                    notifyGraphRef = obj.stringOrNull("notifyGraphRef")?.takeIf { it.isNotBlank() } ?: guid.toString(),
                    clipboardNotifyGraphJson = obj.stringOrNull("notifyGraphJson")
                )
            }
        }

        /**
         * Only time and value are written. Decoding needs the same format tag and version.
         */
        fun encodeClipboardCurveKeys(keys: List<AnimationEditorCurveClipboardKey>): String {
            val root = JsonObject().apply {
                addProperty("format", "spark.animation_editor.curve_keys")
                addProperty("version", 1)
                add("keys", JsonArray().apply {
                    keys.forEach { key ->
                        add(JsonObject().apply {
                            addProperty("time", key.time)
                            addProperty("value", key.value)
                        })
                    }
                })
            }
            return root.toString()
        }

        /**
         * A key with a missing or non-finite time or value is dropped, and a negative time is
         * raised to 0, so {"time":-0.5,"value":2} decodes as (0, 2).
         */
        fun decodeClipboardCurveKeys(value: String): List<AnimationEditorCurveClipboardKey> {
            if (value.isBlank()) {
                return emptyList()
            }
            val root = runCatching { JsonParser.parseString(value).asJsonObject }.getOrNull() ?: return emptyList()
            if (root.stringOrNull("format") != "spark.animation_editor.curve_keys") {
                return emptyList()
            }
            if (root.intOrNull("version") != 1) {
                return emptyList()
            }
            val keysArray = root["keys"]?.takeIf { it.isJsonArray }?.asJsonArray ?: return emptyList()
            return keysArray.mapNotNull { element ->
                val keyObj = element.asJsonObjectOrNull() ?: return@mapNotNull null
                val time = keyObj.floatOrNull("time") ?: return@mapNotNull null
                val value = keyObj.floatOrNull("value") ?: return@mapNotNull null
                if (!time.isFinite() || !value.isFinite()) {
                    return@mapNotNull null
                }
                AnimationEditorCurveClipboardKey(time.coerceAtLeast(0f), value)
            }
        }

        /**
         * Name given to a decoded clipboard node whose name is missing or blank.
         */
        private fun AnimationEditorNodeType.defaultNodeName(): String = when (this) {
            AnimationEditorNodeType.NOTIFY -> "NewNotify"
            AnimationEditorNodeType.NOTIFY_STATE -> "NewNotifyState"
            AnimationEditorNodeType.SYNC_MARKER -> "NewSyncMarker"
        }

        /**
         * A numeric primitive is returned as its text. An object, an array or JSON null gives
         * null.
         */
        private fun JsonObject.stringOrNull(key: String): String? = this[key]
            ?.takeIf { !it.isJsonNull && it.isJsonPrimitive }
            ?.asString

        // Yields null when the key is missing, holds JSON null, is not a primitive, or cannot be converted.
        private fun JsonObject.intOrNull(key: String): Int? =
            get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }

        /**
         * Follows the same null rules as intOrNull.
         */
        private fun JsonObject.floatOrNull(key: String): Float? =
            get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.let { runCatching { it.asFloat }.getOrNull() }

        private fun JsonObject.booleanOrNull(key: String): Boolean? =
            get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.let { runCatching { it.asBoolean }.getOrNull() }

        private fun JsonElement.asJsonObjectOrNull(): JsonObject? = takeIf { it.isJsonObject }?.asJsonObject
    }

    /**
     * Reads official combat reaction tables. Its failures are wrapped in Result by the callers in
     * this class.
     */
    private val reactionTableStorage: CombatReactionTableStorage = CombatReactionTableStorage()

    /**
     * Table ids listed by the last refreshReactionTables. getFilteredReactionTableIds filters this
     * list and never reads storage itself.
     */
    private var reactionTableIdsCache: List<String> = emptyList()

    /**
     * Memo for reactionTable, keyed by the trimmed id. A failed read is stored as null so it is
     * not retried until refreshReactionTables clears the map.
     */
    private val reactionTableCache: MutableMap<String, CombatReactionTableAsset?> = mutableMapOf()

    /**
     * Name of the open clip. With no clips in the set it becomes "<empty>", which is not a key of
     * the set, so currentAnimation falls back to the default clip.
     */
    var currentAnimationName: String =
        chooseInitialAnimation(initialAnimationName)
    private set

    /**
     * Null means a plain clip is open. A value switches timelineLength to segment-based timing and
     * enables every action-only operation.
     */
    var activeActionId: String? = null
    private set

    /**
     * Shared selection of the action and notification library panels, plus which details view has
     * focus.
     */
    internal val centralSelection: AnimationEditorCentralSelection = AnimationEditorCentralSelection()

    /**
     * Segments of the open action. After any edit they are sorted by start, the first starts at 0
     * and none overlap. Only openAction may keep stored offsets unchanged.
     */
    var actionSegments: List<ActionAnimationSegment> = emptyList()
    private set

    /**
     * Frame projections of segment preview clips, computed at 30 fps and reused per animation
     * name.
     */
    private val actionSegmentFrameProjectionCache: AnimationEditorFrameProjectionCache = AnimationEditorFrameProjectionCache(30f)

    /**
     * Blend, root motion, head look and camera configs are replaced as whole values, never mutated
     * in place. selectAnimation resets all of them to defaults when it leaves action mode.
     */
    var actionBlend: ActionBlendConfig = ActionBlendConfig()
    private set

    var actionRootMotion: ActionRootMotionConfig = ActionRootMotionConfig()
    private set

    var actionHeadLook: ActionHeadLookConfig = ActionHeadLookConfig()
        private set

    var actionCamera: ActionCameraConfig = ActionCameraConfig()
        private set

    var actionSlotId: String? = null
        private set

    var actionTagRules: ActionTagRuleAsset = ActionTagRuleAsset()
        private set

    /** The open action's skill rules as stored with it; the action library saves them back unchanged. */
    var skillRules: SkillRules = SkillRules()
        private set

    /** The open action's skill duration in seconds; null while unset. */
    private var actionDurationSeconds: Double? = null

    /**
     * Cleared when the selected segment is deleted or removed as missing, and dropped on restore
     * if the segment no longer exists.
     */
    var selectedActionSegmentId: UUID? = null
        private set

    /**
     * Row highlighted in the asset list. It can differ from currentAnimationName until
     * openSelectedAsset opens it.
     */
    var selectedAssetName: String = currentAnimationName
    private set

    val selectedActionAssetId: String? get() = centralSelection.actionAssetId

    val selectedNotificationAssetId: String? get() = centralSelection.notificationAssetId

    /**
     * When the name is not in the set, an empty non-looping clip of length 1 with no bones or
     * timeline stands in.
     */
    var currentAnimation: AnimationClip =
        animationSet.getAnimation(currentAnimationName)
            ?: AnimationClip(AnimationLoop.ONCE, 1f, LinkedHashMap(), LinkedHashMap())
    private set

    /**
     * Live node objects. Edits change their fields in place, while snapshots and the clipboard
     * work on copies.
     */
    var nodes: MutableList<AnimationEditorNotifyNode> = mutableListOf()
    private set

    /**
     * Index i is notify track i. reloadCurrentNodes and restoreSnapshot always leave at least one
     * entry.
     */
    var trackNames: MutableList<String> = mutableListOf("Track 0")
    private set

    /**
     * Kept in insertion order. selectNodes and restoreSnapshot drop guids that match no node.
     */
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

    /**
     * The apply setter trims the value, but the property can also be assigned directly without
     * trimming.
     */
    var findReplaceSearch: String = ""

    var findReplaceReplacement: String = ""

    /** Selected skeleton bone; starts at the first bone of the model. */
    var selectedBone: String? = bones.firstOrNull()
        private set

    /** Selected curve name. */
    var selectedCurveName: String? = null
        private set

    /**
     * scrubTo clamps to the timeline. stepPlayback moves it inside the playback range.
     */
    var scrubTime: Float = 0f

    /**
     * Visible window of the timeline in seconds, kept inside timelineExtent by setTimelineView.
     */
    var viewStart: Float = 0f

    var viewEnd: Float = DEFAULT_TIMELINE_VISIBLE_SPAN

    /**
     * The working and playback ranges both start out covering the whole clip. The playback range
     * bounds stepPlayback, jumpToStart and jumpToEnd.
     */
    var workingRangeStart: Float = 0f

    var workingRangeEnd: Float = currentAnimation.animationLength.coerceAtLeast(0f)

    var playbackRangeStart: Float = 0f

    var playbackRangeEnd: Float = currentAnimation.animationLength.coerceAtLeast(0f)

    var playbackMode: AnimationEditorPlaybackMode = AnimationEditorPlaybackMode.STOPPED

    var playbackSpeed: Float = 1f

    /**
     * Only AnimationLoop.TRUE turns looping on. Any other loop mode starts with looping off.
     */
    var loop: Boolean = currentAnimation.loop == AnimationLoop.TRUE

    /**
     * Read by snapTimelineTime: frame snapping rounds to 1/30 s, notify snapping pulls toward node
     * boundaries.
     */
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
     * Bone the preview camera orbits in ORBIT_BONE mode. selectAnimation keeps it when the model
     * still has that bone.
     */
    var previewOrbitBone: String? = selectedBone

    var previewFloorOffset: Float = 0f

    var previewCameraSpeed: Float = 1f

    var previewTurnTable: Boolean = false

    /**
     * Set by markDirty, undo and redo. Cleared only by markSaved, or set back to a saved value by
     * rollbackExternalWindowDrag.
     */
    var dirty: Boolean = false
    private set

    /**
     * Increases whenever an undo step is recorded, on undo and redo, and when a clip is selected,
     * so views can tell that the content changed.
     */
    var editRevision: Long = 0L
        private set

    /**
     * Back/forward list of opened clip names. assetHistoryIndex points at the current entry and is
     * -1 while the list is empty.
     */
    private val assetHistory: MutableList<String> = mutableListOf()

    private var assetHistoryIndex: Int = -1

    /** Notify/sync-marker names explicitly authored as GUI definitions inside this animation. */
    private val declaredNotifyNames: LinkedHashSet<ManagedNotifyName> = linkedSetOf()

    /** User-authored script lines keyed by timeline time, kept apart from the managed notify lines. */
    private val preservedTimelineScripts: LinkedHashMap<Float, MutableList<String>> = linkedMapOf()

    /** User-collapsed timeline root groups. */
    private val collapsedTimelineRoots: MutableSet<AnimationEditorTimelineRoot> = linkedSetOf()

    /**
     * Mesh, floor and grid are on by default. Notifies are on only when the session preference
     * says so, and togglePreviewShowFlag writes that preference back.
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

    /**
     * Each undo entry is the state before one recorded step. Each redo entry is a state that undo
     * replaced.
     */
    private val undoStack: MutableList<EditorSnapshot> = mutableListOf()

    private val redoStack: MutableList<EditorSnapshot> = mutableListOf()

    /**
     * State after the last recorded step. markDirty compares it with a fresh capture to form the
     * next undo entry.
     */
    private var undoBaseline: EditorSnapshot? = null

    /**
     * State at the outermost beginUndoTransaction. endUndoTransaction turns it into a single undo
     * step.
     */
    private var transactionSnapshot: EditorSnapshot? = null

    /**
     * Nesting depth of undo transactions. While it is above 0, markDirty only sets dirty and
     * records nothing.
     */
    private var transactionDepth: Int = 0

    /**
     * True during restoreSnapshot, so that setters calling markDirty cannot record the restore as
     * a new edit.
     */
    private var restoringSnapshot: Boolean = false

    /**
     * Saved preview camera, kept apart from undo history.
     */
    private var defaultPreviewCamera: PreviewCameraSnapshot? = null

    /**
     * Reaction tables load before the nodes are parsed. The undo baseline is taken last, so the
     * initial load is not an undoable step.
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
        // Source files are looked up once per call. A clip without an entry gets an empty list.
        val sources = AnimationClipDictionary.getSourceFilesForModel(modelIndex)
        return animationSet.animations.map { (name, animation) ->
            AnimationEditorAsset(modelIndex, name, animation, sources[name].orEmpty())
        }.sortedBy { it.animationName }
    }

    /** Returns animation clips filtered by the current asset search query. */
    fun getFilteredAssets(): List<AnimationEditorAsset> {
        return getAssets().filter(::assetMatchesSearch)
    }

    /**
     * A blank query keeps every id. Otherwise the id or the table's display name must contain the
     * query, ignoring case.
     */
    fun getFilteredReactionTableIds(): List<String> {
        return reactionTableIdsCache.filter { tableId ->
            assetSearchQuery.isBlank() ||
                tableId.contains(assetSearchQuery, ignoreCase = true) ||
                reactionTableDisplayName(tableId).contains(assetSearchQuery, ignoreCase = true)
        }
    }

    /** Skeleton bone names of the loaded model. */
    val bones: List<String> get() = orderedModelBones()

    /** Sorted locator names; internal curve transport channels remain hidden. */
    val locators: List<String> get() = ModelOrigin.getOrEmpty(modelIndex).bones.values.flatMap { it.locators.keys }
        .filterNot { it.startsWith(CURVE_PREFIX) }
        .sortedWith(String.CASE_INSENSITIVE_ORDER)

    /** Returns visual skeleton bones filtered by the explicit skeleton panel search query. */
    fun getFilteredBones(): List<String> {
        return bones.filter { bone ->
            skeletonSearchQuery.isBlank() || bone.contains(skeletonSearchQuery, ignoreCase = true)
        }
    }

    /** Parent bone name for every model bone; parents outside the skeleton or on curve channels map to null. */
    fun boneParents(): Map<String, String?> {
        val modelBones = modelBoneMap()
        return modelBones.mapValues { (_, bone) ->
            bone.parentName?.takeIf { parent ->
                parent in modelBones && !parent.startsWith(CURVE_PREFIX)
            }
        }
    }

    // endregion

    val timelineLength: Float
        get() = if (activeActionId == null) {
            // Plain clip mode uses the clip length, never below 0.
            currentAnimation.animationLength.coerceAtLeast(0f)
        } else {
            // Action mode uses the end of the latest-ending segment, whose length is scaled by its
            // speed. Segments [0,1] and a 2 s clip starting at 1.0 at 2x speed give 2.0, and no
            // segments give 0.
            actionSegments.maxOfOrNull { it.startTime + actionSegmentDuration(it) }?.toFloat() ?: 0f
        }

    /**
     * True once savePreviewCameraAsDefault has stored a camera and until it is cleared.
     */
    val hasDefaultPreviewCamera: Boolean
        get() = defaultPreviewCamera != null

    /** The viewport's yaw, pitch and distance saved with the default camera, if the viewport gave them. */
    val defaultPreviewOrbit: Triple<Float, Float, Float>?
        get() = defaultPreviewCamera?.orbit

    val canGoBack: Boolean
        get() = assetHistoryIndex > 0

    /**
     * Forward is possible only while the cursor is before the last entry.
     */
    val canGoForward: Boolean
        get() = assetHistoryIndex in 0..<assetHistory.lastIndex

    val assetHistorySnapshot: List<String>
        get() = assetHistory.toList()

    val canUndo: Boolean
        get() = undoStack.isNotEmpty()

    val canRedo: Boolean
        get() = redoStack.isNotEmpty()

    /**
     * Storage failures come back inside the Result instead of being thrown. In action mode the
     * ranges are refreshed because segment durations depend on table contents.
     */
    fun refreshReactionTables(): Result<Unit> = runCatching {
        reactionTableIdsCache = reactionTableStorage.listOfficialIds()
        reactionTableCache.clear()
        if (activeActionId != null) refreshActionTimelineRanges()
    }

    fun selectAnimation(name: String): Boolean = selectAnimation(name, recordHistory = true)

    /**
     * Has an effect only when actionId is the open action.
     */
    fun renameActiveAction(actionId: String, nextActionId: String) {
        if (activeActionId != actionId) return
        activeActionId = nextActionId
    }

    fun openAction(
        id: String,
        segments: List<ActionAnimationSegment>,
        blend: ActionBlendConfig,
        rootMotion: ActionRootMotionConfig,
        actionNodes: List<AnimationEditorNotifyNode>,
        slotId: String?,
        tagRules: ActionTagRuleAsset,
        headLook: ActionHeadLookConfig,
        camera: ActionCameraConfig,
        skill: SkillRules = SkillRules(),
        duration: Double? = null
    ): Boolean {
        // Segments whose clip or table cannot be resolved map to null. The preview clip is
        // selected before any action field is assigned because selectAnimation resets the action
        // state, nodes and undo history, and running it later would wipe the loaded action.
        val previewAnimations = segments.map { actionSegmentPreviewAnimationName(it) }
        // 优先选第一个带预览动画的切片作为默认。
        previewAnimations.firstOrNull { it != null }
            ?.let { selectAnimation(it, recordHistory = true) }
        // An unresolved segment has duration 0, so normalizing would pack the others over its
        // slot. In that case the stored starts and curves are kept, and empty curves are only
        // dropped.
        val preserveTimelineOffsets = segments.isNotEmpty() && previewAnimations.any { it == null }
        activeActionId = id
        removedActionAnimations = emptyList()
        actionSegments = if (preserveTimelineOffsets) {
            segments
        } else {
            normalizeActionSegmentStarts(segments)
        }
        // Each curve is reconciled to the computed timeline length. Comparing the result with the
        // input shows whether stale keys were repaired.
        actionBlend = if (preserveTimelineOffsets) blend else blend.withReconciledTimelineLength(timelineLength.toDouble())
        val repairedStaleBlendCurve = actionBlend != blend
        actionRootMotion = if (preserveTimelineOffsets) {
            rootMotion.copy(weightCurve = rootMotion.weightCurve?.takeIf { it.keys.isNotEmpty() })
        } else {
            rootMotion.withReconciledTimelineLength(timelineLength.toDouble())
        }
        val repairedStaleRootMotionCurve = actionRootMotion != rootMotion
        actionHeadLook = if (preserveTimelineOffsets) {
            headLook.copy(animationWeightCurve = headLook.animationWeightCurve?.takeIf { it.keys.isNotEmpty() })
        } else {
            // A head look curve that is still missing after reconciliation gets a copy of the
            // overall blend, unless the timeline is empty.
            headLook.withReconciledTimelineLength(timelineLength.toDouble()).let { result ->
                if (timelineLength <= 0f || result.animationWeightCurve != null) result
                else result.copy(animationWeightCurve = defaultOptionalActionCurveFromOverall())
            }
        }
        val repairedStaleHeadLookCurve = actionHeadLook != headLook
        actionCamera = if (preserveTimelineOffsets) {
            camera.copy(weightCurve = camera.weightCurve?.takeIf { it.keys.isNotEmpty() })
        } else {
            camera.withReconciledTimelineLength(timelineLength.toDouble())
        }
        val repairedStaleCameraCurve = actionCamera != camera
        actionSlotId = slotId
        actionTagRules = tagRules.normalized()
        skillRules = skill
        actionDurationSeconds = duration
        selectedActionSegmentId = null
        nodes = actionNodes.toMutableList()
        // Track names are regenerated as "Track N", enough to cover the highest track index among
        // the action's nodes.
        trackNames = MutableList((nodes.maxOfOrNull { it.trackIndex } ?: 0) + 1) { "Track $it" }
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        scrubTime = 0f
        resetTimelineRanges()
        // History is cleared after loading, so opening is not undoable. A repair then calls
        // markDirty, which records that repair as the first undo step.
        resetUndoHistory()
        if (repairedStaleBlendCurve || repairedStaleRootMotionCurve || repairedStaleHeadLookCurve || repairedStaleCameraCurve) {
            markDirty()
        }
        return true
    }

    internal fun setSelectedActionAssetId(id: String?) {
        centralSelection.selectActionAsset(id)
    }

    internal fun setSelectedNotificationAssetId(id: String?) {
        centralSelection.selectNotificationAsset(id)
    }

    /**
     * A rule set equal to the current one after normalization is a no-op.
     */
    fun setActionTagRules(rules: ActionTagRuleAsset): Boolean {
        if (activeActionId == null) return false
        val normalized = rules.normalized()
        if (normalized == actionTagRules) return false
        actionTagRules = normalized
        markExternalDraftDirty()
        return true
    }

    fun setActionBlend(config: ActionBlendConfig): Boolean {
        if (activeActionId == null) return false
        // Changing enter or exit time clears the key list. Otherwise the config is taken as given.
        val templateChanged = config.enterTime != actionBlend.enterTime || config.exitTime != actionBlend.exitTime
        // A changed enter or exit time clears the exit curve.
        val normalized = if (templateChanged) {
            config.copy(keys = emptyList())
        } else {
            config
        }
        if (normalized == actionBlend) return false
        actionBlend = normalized
        markDirty()
        return true
    }

    fun getActionDuration(): Double? = actionDurationSeconds

    /** Only a finite positive duration is taken, as the action asset requires. */
    fun setActionDuration(seconds: Double): Boolean {
        // Also rejected outside action mode.
        if (activeActionId == null || !seconds.isFinite() || seconds <= 0.0) return false
        if (seconds == actionDurationSeconds) return false
        actionDurationSeconds = seconds
        markDirty()
        return true
    }

    fun setActionRootMotion(config: ActionRootMotionConfig): Boolean {
        if (activeActionId == null) return false
        if (config == actionRootMotion) return false
        actionRootMotion = config
        markDirty()
        return true
    }

    /**
     * Blank or whitespace-only ids clear the slot.
     */
    fun setActionSlot(slotId: String?): Boolean {
        if (activeActionId == null) return false
        val normalized = slotId?.trim()?.takeIf { it.isNotEmpty() }
        if (normalized == actionSlotId) return false
        actionSlotId = normalized
        markDirty()
        return true
    }

    fun addActionAnimation(animationName: String, requestedStart: Float): Boolean {
        if (activeActionId == null) return false
        val animation = animationSet.getAnimation(animationName) ?: return false
        val duration = animation.animationLength
        if (duration <= 0f) return false
        val previousTimelineLength = timelineLength.toDouble()
        // The requested start is first pushed past any segment it overlaps, then the whole list is
        // re-normalized so it starts at 0 without overlaps.
        val segment = ActionAnimationSegment(
            animationName = animationName,
            startTime = alignedActionSegmentStart(requestedStart.toDouble(), duration.toDouble(), null),
        )
        // previousTimelineLength was captured before this change, so the curves are retimed from
        // the old length to the new one.
        actionSegments = normalizeActionSegmentStarts(actionSegments + segment)
        actionBlend = actionBlend.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionRootMotion = actionRootMotion.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        // A head look without its own weight curve falls back to one derived from the overall blend.
        actionHeadLook = actionHeadLook
            .withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
            .let { retimed -> if (retimed.animationWeightCurve == null) retimed.copy(animationWeightCurve = defaultOptionalActionCurveFromOverall()) else retimed }
        actionCamera = actionCamera.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        selectedActionSegmentId = segment.id
        // The preview switches to the added clip without selectAnimation, which would leave action
        // mode and discard the action's nodes.
        currentAnimationName = animationName
        selectedAssetName = animationName
        currentAnimation = animation
        loop = animation.loop == AnimationLoop.TRUE
        // The scrub head jumps to the new segment's start after normalization.
        scrubTime = (actionSegments.firstOrNull { it.id == segment.id }?.startTime?.toFloat() ?: 0f).coerceIn(0f, timelineLength)
        refreshActionTimelineRanges()
        markDirty()
        return true
    }

    fun addActionReactionTable(tableId: String, requestedStart: Float): Boolean {
        if (activeActionId == null) return false
        val normalizedTableId = tableId.trim()
        // reactionTableAnimationNames is empty unless every enabled rule's clip exists with
        // positive length, so one missing clip rejects the whole table.
        val previewAnimation = reactionTableAnimationNames(normalizedTableId).firstOrNull() ?: return false
        // The segment is as long as the table's longest clip.
        val duration = reactionTableAnimationNames(normalizedTableId)
            .mapNotNull { animationSet.getAnimation(it)?.animationLength?.toDouble() }
            .maxOrNull() ?: return false
        // The negated comparison also rejects NaN.
        if (!(duration > 0.0)) return false
        val previousTimelineLength = timelineLength.toDouble()
        val segment = ActionAnimationSegment(
            reactionTableId = normalizedTableId,
            startTime = alignedActionSegmentStart(requestedStart.toDouble(), duration, null),
        )
        actionSegments = normalizeActionSegmentStarts(actionSegments + segment)
        actionBlend = actionBlend.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionRootMotion = actionRootMotion.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionHeadLook = actionHeadLook
            .withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
            .let { retimed -> if (retimed.animationWeightCurve == null) retimed.copy(animationWeightCurve = defaultOptionalActionCurveFromOverall()) else retimed }
        actionCamera = actionCamera.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        selectedActionSegmentId = segment.id
        animationSet.getAnimation(previewAnimation)?.let { animation ->
            currentAnimationName = previewAnimation
            currentAnimation = animation
            loop = animation.loop == AnimationLoop.TRUE
        }
        scrubTime = (actionSegments.firstOrNull { it.id == segment.id }?.startTime?.toFloat() ?: 0f).coerceIn(0f, timelineLength)
        refreshActionTimelineRanges()
        markDirty()
        return true
    }

    /**
     * Table segments take their longest clip, and a missing clip counts as 0. Dividing by the
     * speed multiplier means a 2 s clip at 2x occupies 1 s of the timeline.
     */
    fun actionSegmentDuration(segment: ActionAnimationSegment): Float {
        val base = if (segment.usesReactionTable) {
            reactionTableAnimationNames(segment.reactionTableId.orEmpty())
                .mapNotNull { animationSet.getAnimation(it)?.animationLength }
                .maxOrNull()
                ?.coerceAtLeast(0f)
                ?: 0f
        } else {
            animationSet.getAnimation(segment.animationName)?.animationLength?.coerceAtLeast(0f) ?: 0f
        }
        return base / segment.speedMultiplier.toFloat()
    }

    /**
     * Same as actionSegmentDuration but with the table's shortest clip, so it differs only for
     * reaction-table segments.
     */
    fun actionSegmentMinimumDuration(segment: ActionAnimationSegment): Float {
        val base = if (segment.usesReactionTable) {
            reactionTableAnimationNames(segment.reactionTableId.orEmpty())
                .mapNotNull { animationSet.getAnimation(it)?.animationLength }
                .minOrNull()
                ?.coerceAtLeast(0f)
                ?: 0f
        } else {
            animationSet.getAnimation(segment.animationName)?.animationLength?.coerceAtLeast(0f) ?: 0f
        }
        return base / segment.speedMultiplier.toFloat()
    }

    /**
     * End of the latest segment when each table plays its shortest clip, and 0 with no segments.
     */
    fun minimumActionTimelineLength(): Double {
        val contentEnd = actionSegments.maxOfOrNull { segment ->
            segment.startTime + actionSegmentMinimumDuration(segment)
        } ?: 0.0
        return contentEnd
    }

    /**
     * Returns the message for the first table that is missing, has no animations, or names clips
     * that are missing or have non-positive length. Unlike reactionTableAnimationNames, it looks
     * at every rule with an animation name, whether enabled or not.
     */
    fun actionReactionTableValidationError(): String? {
        actionSegments
            .asSequence()
            .filter { it.usesReactionTable }
            .mapNotNull { it.reactionTableId }
            .map { it.trim() }
            .distinct()
            .forEach { tableId ->
                val table = reactionTable(tableId) ?: return aeText("reaction_table.missing", tableId)
                val names = table.rules
                    .asSequence()
                    .filter { !it.animationName.isNullOrBlank() }
                    .map { it.animationName.orEmpty().trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
                    .toList()
                if (names.isEmpty()) return aeText("reaction_table.no_results", tableId)
                val missing = names.filter { name ->
                    val animation = animationSet.getAnimation(name)
                    animation == null || !(animation.animationLength > 0f)
                }
                if (missing.isNotEmpty()) {
                    return aeText("reaction_table.missing_animations", missing.joinToString(", "))
                }
            }
        return null
    }

    fun actionSegmentDisplayName(segment: ActionAnimationSegment): String =
        if (segment.usesReactionTable) {
            aeText("reaction_table.summary", reactionTableDisplayName(segment.reactionTableId.orEmpty()))
        } else {
            animationDisplayName(segment.animationName)
        }

    /**
     * Null when the segment has no resolvable preview clip. Otherwise the projection comes from
     * the 30 fps cache.
     */
    internal fun actionSegmentFrameProjection(segment: ActionAnimationSegment): AnimationEditorFrameProjection? {
        val animationName = actionSegmentPreviewAnimationName(segment) ?: return null
        val animation = animationSet.getAnimation(animationName) ?: return null
        return actionSegmentFrameProjectionCache.get(animationName, animation)
    }

    /**
     * Null clears the segment selection. An unknown id is rejected without touching the current
     * selection. Any other kind of selection is cleared, because only one kind is active at a
     * time.
     */
    fun selectActionSegment(id: UUID?): Boolean {
        if (id != null && actionSegments.none { it.id == id }) return false
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedActionSegmentId = id
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        return true
    }

    /**
     * 把选中的动作片段整体平移到 [requestedStart]（秒）。与其他片段重叠时吸附到它们之后，保证片段互不重叠；
     * 平移不改变片段长度。blend、根运动、头部朝向和相机曲线随新的时间轴长度重新定时。
     * 没有选中片段或位置未变时返回 false，成功时返回 true。
     */
    fun moveSelectedActionSegment(requestedStart: Float): Boolean {
        val id = selectedActionSegmentId ?: return false
        val segment = actionSegments.firstOrNull { it.id == id } ?: return false
        val duration = actionSegmentDuration(segment).toDouble()
        if (duration <= 0.0) return false
        // Excluding the segment itself keeps it from colliding with its own old position.
        val nextStart = alignedActionSegmentStart(requestedStart.toDouble(), duration, excludedId = id)
        val previousTimelineLength = timelineLength.toDouble()
        // Example: A[0,1] and B[1,2]. Moving B to 0.5 pushes it back to 1.0, so nothing changes
        // and the call returns false. Moving A to 3.0 gives B[0,1] and A[2,3] after the shift to
        // 0.
        val normalized = normalizeActionSegmentStarts(actionSegments.map { current ->
            if (current.id == id) current.copy(startTime = nextStart) else current
        })
        if (normalized == actionSegments) return false
        actionSegments = normalized
        actionBlend = actionBlend.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionRootMotion = actionRootMotion.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionHeadLook = actionHeadLook.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionCamera = actionCamera.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        refreshActionTimelineRanges()
        markDirty()
        return true
    }

    /**
     * 按 [requestedSpeed]（裁剪到 0.1–10 倍）设置片段 [id] 的播放倍速。片段起始时间重新归一化，
     * blend、根运动、头部朝向和相机曲线的关键帧按新旧时间轴的映射重新定时。
     * 找不到片段、倍速不是有限值或倍速未变时返回 false，成功时返回 true。
     */
    fun setActionSegmentSpeed(id: UUID, requestedSpeed: Double): Boolean {
        val segment = actionSegments.firstOrNull { it.id == id } ?: return false
        if (!requestedSpeed.isFinite()) return false
        val speed = requestedSpeed.coerceIn(0.1, 10.0)
        // Differences up to 1e-6 count as the same speed and return false.
        if (abs(segment.speedMultiplier - speed) <= 0.000001) return false
        // The old segment list is kept so the mapper can pair each segment's old span with its new
        // one.
        val previousSegments = actionSegments
        val previousTimelineLength = timelineLength.toDouble()
        val nextSegments =
            normalizeActionSegmentStarts(
                actionSegments.map { current ->
                    if (current.id == id) current.copy(speedMultiplier = speed) else current
                },
            )
        actionSegments = nextSegments
        val nextTimelineLength = timelineLength.toDouble()

        // Unlike the uniform retiming elsewhere, keys are mapped piecewise, so a key inside a
        // resized segment keeps its relative position in that segment.
        val mapTime = actionSegmentTimeMapper(
            previousSegments = previousSegments,
            nextSegments = nextSegments,
            previousTimelineLength = previousTimelineLength,
            nextTimelineLength = nextTimelineLength,
        )
        // 把 blend、根运动、头部朝向和相机曲线的关键帧都用 mapTime 映射到新的时间轴上；没有关键帧的曲线置为 null。
        actionBlend = actionBlend.withRetimedKeyTimes(previousTimelineLength, nextTimelineLength, mapTime)
        actionRootMotion =
            actionRootMotion.copy(
                weightCurve =
                    actionRootMotion.weightCurve
                        ?.takeIf { it.keys.isNotEmpty() }
                        ?.withRetimedKeyTimes(previousTimelineLength, nextTimelineLength, mapTime),
            )
        actionHeadLook =
            actionHeadLook.copy(
                animationWeightCurve =
                    actionHeadLook.animationWeightCurve
                        ?.takeIf { it.keys.isNotEmpty() }
                        ?.withRetimedKeyTimes(previousTimelineLength, nextTimelineLength, mapTime),
            )
        actionCamera =
            actionCamera.copy(
                weightCurve =
                    actionCamera.weightCurve
                        ?.takeIf { it.keys.isNotEmpty() }
                        ?.withRetimedKeyTimes(previousTimelineLength, nextTimelineLength, mapTime),
            )
        // A shorter timeline can leave the scrub head past the end.
        scrubTime = scrubTime.coerceIn(0f, timelineLength)
        refreshActionTimelineRanges()
        markDirty()
        return true
    }

    /**
     * 删除选中的动作片段并清除选中状态。剩余片段的起始时间重新归一化，blend、根运动、头部朝向和相机曲线
     * 随新的时间轴长度重新定时。没有选中片段或找不到该片段时返回 false，成功时返回 true。
     */
    fun deleteSelectedActionSegment(): Boolean {
        val id = selectedActionSegmentId ?: return false
        if (actionSegments.none { it.id == id }) return false
        val previousTimelineLength = timelineLength.toDouble()
        actionSegments = normalizeActionSegmentStarts(actionSegments.filterNot { it.id == id })
        actionBlend = actionBlend.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionRootMotion = actionRootMotion.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionHeadLook = actionHeadLook.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionCamera = actionCamera.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        selectedActionSegmentId = null
        refreshActionTimelineRanges()
        markDirty()
        return true
    }

    /** Animation names whose segments were taken out of the open action because the model lacks them. */
    var removedActionAnimations: List<String> = emptyList()
        private set

    /**
     * Takes the open action's segments whose animation the model no longer has out of the
     * timeline (reaction-table segments stay), retimes the curves like a deleted segment, records
     * the names and marks the document dirty. False when nothing was missing.
     */
    fun removeMissingActionAnimations(): Boolean {
        if (activeActionId == null) return false
        // Reaction-table segments are never treated as missing here.
        val missing = actionSegments.filter { !it.usesReactionTable && animationSet.getAnimation(it.animationName) == null }
        if (missing.isEmpty()) return false
        val previousTimelineLength = timelineLength.toDouble()
        actionSegments = normalizeActionSegmentStarts(actionSegments - missing.toSet())
        actionBlend = actionBlend.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionRootMotion = actionRootMotion.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionHeadLook = actionHeadLook.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        actionCamera = actionCamera.withRetimedTimeline(previousTimelineLength, timelineLength.toDouble())
        if (missing.any { it.id == selectedActionSegmentId }) selectedActionSegmentId = null
        // Names accumulate across calls without duplicates until openAction resets the list.
        removedActionAnimations = (removedActionAnimations + missing.map { it.animationName }).distinct()
        refreshActionTimelineRanges()
        markDirty()
        return true
    }

    /** The notice naming the removed animations, or null when none was removed. */
    fun missingActionAnimationNotice(): String? =
        removedActionAnimations.takeIf { it.isNotEmpty() }
            ?.let { aeText("action.status.missing_animations_removed", it.joinToString(", ")) }

    fun actionPreviewSampleAt(time: Float = scrubTime): ActionAnimationPreviewSample? {
        val safeTime = time.coerceIn(0f, timelineLength).toDouble()
        // The latest segment starting at or before the time is chosen, with 1e-6 slack. In a gap
        // after a segment, that segment's last frame is held.
        val active = actionSegments
            .sortedBy { it.startTime }
            .lastOrNull { segment -> segment.startTime <= safeTime + 0.000001 }
            ?: return null
        val animationName = actionSegmentPreviewAnimationName(active) ?: return null
        val animation = animationSet.getAnimation(animationName) ?: return null
        val duration = animation.animationLength.coerceAtLeast(0f)
        if (duration <= 0f) return null
        // Example: a segment starting at 1.0 with speed 2, sampled at 1.5, plays local time 1.0.
        // The result is clamped to the clip length.
        val localTime = ((safeTime - active.startTime) * active.speedMultiplier)
            .toFloat()
            .coerceIn(0f, duration)
        return ActionAnimationPreviewSample(
            animationName = animationName,
            localTimeSeconds = localTime,
            durationSeconds = duration,
        )
    }

    /**
     * A table segment previews its first enabled clip, and only when the whole table resolves.
     */
    private fun actionSegmentPreviewAnimationName(segment: ActionAnimationSegment): String? {
        if (segment.usesReactionTable) {
            val tableId = segment.reactionTableId.orEmpty()
            return reactionTableAnimationNames(tableId)
                .firstOrNull { name -> animationSet.getAnimation(name) != null }
        }
        val animationName = segment.animationName
        return animationName.takeIf { animationSet.getAnimation(it) != null }
    }

    /**
     * Falls back to the id when the table is missing or has a blank display name.
     */
    fun reactionTableDisplayName(tableId: String): String =
        reactionTable(tableId)?.displayName?.trim()?.takeIf { it.isNotEmpty() } ?: tableId

    /**
     * Only enabled rules count. Names are trimmed and each is taken once, in rule order.
     */
    private fun reactionTableAnimationNames(tableId: String): List<String> {
        val rules = reactionTable(tableId)?.rules.orEmpty()
        val names =
            rules.asSequence()
                .filter { rule -> rule.enabled }
                .map { rule -> rule.animationName.trim() }
                .filter(String::isNotBlank)
                .distinct()
                .toList()
        // 只有全部动画都存在且长度大于 0 时才使用该表的动画名
        val allResolved =
            names.isNotEmpty() &&
                names.all { animationName -> animationSet.getAnimation(animationName)?.animationLength?.let { it > 0f } == true }
        return names.takeIf { allResolved }.orEmpty()
    }

    private fun reactionTable(tableId: String): CombatReactionTableAsset? {
        val normalized = tableId.trim()
        // A blank id returns null without touching the cache.
        if (normalized.isEmpty()) return null
        // 读取失败时同样缓存 null
        return reactionTableCache.getOrPut(normalized) {
            reactionTableStorage.readOfficial(normalized).getOrNull()
        }
    }

    private fun alignedActionSegmentStart(
        requestedStart: Double,
        duration: Double,
        excludedId: UUID?,
    ): Double {
        // A non-finite request starts at 0, and a negative one is raised to 0.
        var start = requestedStart.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
        val segments = actionSegments
            .filterNot { segment -> segment.id == excludedId }
            .sortedBy { it.startTime }
        // 与已有片段重叠时把开始时间推到该片段结束之后
        for (segment in segments) {
            // Segments are visited in start order and the start only moves forward, so one pass is
            // enough. Example: a 1 s request at 0.5 with A[0,1] and B[1,2] moves to 1.0, then to
            // 2.0.
            val segmentEnd = segment.startTime + actionSegmentDuration(segment).toDouble()
            // The 1e-6 slack lets a segment touch a neighbour's end without counting as an
            // overlap.
            if (start < segmentEnd - 0.000001 && start + duration > segment.startTime + 0.000001) {
                start = segmentEnd
            }
        }
        return start
    }

    // Orders segments by start time, shifts them so the first one starts at zero and
    // pushes each later segment past the end of the one before it.
    private fun normalizeActionSegmentStarts(segments: List<ActionAnimationSegment>): List<ActionAnimationSegment> {
        // Sorting by id breaks ties between equal starts, so the order does not depend on list
        // order.
        val ordered = segments.sortedWith(compareBy<ActionAnimationSegment> { it.startTime }.thenBy { it.id.toString() })
        val originStart = ordered.firstOrNull()?.startTime?.takeIf(Double::isFinite)?.coerceAtLeast(0.0) ?: 0.0
        var cursor = 0.0
        return ordered.mapIndexed { sortedIndex, segment ->
            val normalizedStart = (segment.startTime - originStart).coerceAtLeast(0.0)
            // Example: starts 2 and 3, with the first lasting 2 s. The origin is 2, so the first
            // moves to 0 and the second to max(1, 2) = 2.
            val adjustedStart = if (sortedIndex == 0) 0.0 else max(normalizedStart, cursor)
            cursor = adjustedStart + actionSegmentDuration(segment)
            segment.copy(startTime = adjustedStart)
        }
    }

    // Maps a time on the previous action timeline to the next one by interpolating between
    // the start and end points of segments present in both.
    private fun actionSegmentTimeMapper(
        previousSegments: List<ActionAnimationSegment>,
        nextSegments: List<ActionAnimationSegment>,
        previousTimelineLength: Double,
        nextTimelineLength: Double
    ): (Double) -> Double {
        val nextById = nextSegments.associateBy { it.id }
        // Anchors pair old and new times: (0,0), each surviving segment's start and end, and (old
        // length, new length). Non-finite pairs are dropped and the rest sorted by old time.
        // Example: a [0,2] segment at double speed becomes [0,1], so old time 1 maps to 0.5.
        val anchors = buildList {
            add(0.0 to 0.0)
            previousSegments
                .sortedBy { it.startTime }
                .forEach { previous ->
                    val next = nextById[previous.id] ?: return@forEach
                    add(previous.startTime to next.startTime)
                    add(
                        previous.startTime + actionSegmentDuration(previous) to
                            next.startTime + actionSegmentDuration(next)
                    )
                }
            add(previousTimelineLength to nextTimelineLength)
        }
            .filter { (source, target) -> source.isFinite() && target.isFinite() }
            .sortedBy { it.first }

        return { sourceTime: Double ->
            if (!sourceTime.isFinite()) {
                // A non-finite time maps to 0. With an empty old or new timeline, times are
                // clamped instead of interpolated.
                0.0
            } else if (previousTimelineLength <= 0.0 || nextTimelineLength <= 0.0) {
                sourceTime.coerceIn(0.0, nextTimelineLength.coerceAtLeast(0.0))
            } else {
                val sourceSample = sourceTime.coerceIn(0.0, previousTimelineLength)
                val upperIndex = anchors.indexOfFirst { (source, _) -> source >= sourceSample }
                when {
                    // When no anchor lies below the sample (index 0, or -1 when none reaches it),
                    // the time is mapped straight between the first and last anchors.
                    upperIndex <= 0 -> {
                        val (sourceStart, targetStart) = anchors.first()
                        val (sourceEnd, targetEnd) = anchors.last()
                        val localT = ((sourceSample - sourceStart) / ((sourceEnd - sourceStart).takeIf { it > 0.0 } ?: 1.0))
                            .coerceIn(0.0, 1.0)
                        (targetStart + (targetEnd - targetStart) * localT).coerceIn(0.0, nextTimelineLength)
                    }

                    else -> {
                        val (sourceStart, targetStart) = anchors[upperIndex - 1]
                        val (sourceEnd, targetEnd) = anchors[upperIndex]
                        // Duplicate anchors form a zero-width interval, which maps to that
                        // interval's target time.
                        if (sourceEnd <= sourceStart) {
                            targetEnd.coerceIn(0.0, nextTimelineLength)
                        } else {
                            val localT = ((sourceSample - sourceStart) / (sourceEnd - sourceStart)).coerceIn(0.0, 1.0)
                            (targetStart + (targetEnd - targetStart) * localT).coerceIn(0.0, nextTimelineLength)
                        }
                    }
                }
            }
        }
    }

    /**
     * Resets the working and playback ranges to the full action timeline. normalizeTimelineWindow
     * also stops playback.
     */
    private fun refreshActionTimelineRanges() {
        val endTime = timelineLength.coerceAtLeast(0f)
        workingRangeStart = 0f
        workingRangeEnd = endTime
        playbackRangeStart = 0f
        playbackRangeEnd = endTime
        scrubTime = scrubTime.coerceIn(0f, endTime)
        normalizeTimelineWindow(scrubTime)
    }

    fun selectFilteredAsset(rowIndex: Int): Boolean {
        if (!selectFilteredAssetRow(rowIndex)) return false
        return openSelectedAsset()
    }

    /**
     * Rebuilds the whole asset list on every call.
     */
    fun selectedAsset(): AnimationEditorAsset? = getAssets().firstOrNull { it.animationName == selectedAssetName }

    fun selectedAssetSummary(): AnimationEditorAssetSummary? = selectedAsset()?.let { assetSummary(it) }

    fun assetSummary(asset: AnimationEditorAsset): AnimationEditorAssetSummary =
        assetSummary(asset.animationName, asset.modelIndex, asset.animation)

    /**
     * Only highlights the clip. Opening it needs openSelectedAsset.
     */
    fun selectAsset(name: String): Boolean {
        if (!animationSet.hasAnimation(name)) return false
        centralSelection.focusDetails(DetailsFocus.ASSET)
        selectedAssetName = name
        return true
    }

    fun selectFilteredAssetRow(rowIndex: Int): Boolean {
        val asset = getFilteredAssets().getOrNull(rowIndex) ?: return false
        return selectAsset(asset.animationName)
    }

    /**
     * Opening a clip this way leaves action mode.
     */
    fun openSelectedAsset(): Boolean = selectAnimation(selectedAssetName)

    /**
     * The explicit JVM name avoids a signature clash with the generated setter of the public var.
     */
    @JvmName("applyAssetSearchQuery")
    fun setAssetSearchQuery(value: String) {
        assetSearchQuery = value.trim()
    }

    @JvmName("applyNotifyNameFilter")
    fun setNotifyNameFilter(filter: AnimationEditorNotifyNameFilter) {
        notifyNameFilter = filter
    }

    @JvmName("applyNotifyNameSearchQuery")
    fun setNotifyNameSearchQuery(value: String) {
        notifyNameSearchQuery = value.trim()
    }

    @JvmName("applyCurveSearchQuery")
    fun setCurveSearchQuery(value: String) {
        curveSearchQuery = value.trim()
    }

    @JvmName("applyTimelineSearchQuery")
    fun setTimelineSearchQuery(value: String) {
        timelineSearchQuery = value.trim()
    }

    @JvmName("applySkeletonSearchQuery")
    fun setSkeletonSearchQuery(value: String) {
        skeletonSearchQuery = value.trim()
    }

    @JvmName("applyFindReplaceSearch")
    fun setFindReplaceSearch(value: String) {
        findReplaceSearch = value.trim()
    }

    @JvmName("applyFindReplaceReplacement")
    fun setFindReplaceReplacement(value: String) {
        findReplaceReplacement = value.trim()
    }

    fun clearFindReplace() {
        findReplaceType = null
        findReplaceSearch = ""
        findReplaceReplacement = ""
    }

    fun beginUndoTransaction() {
        if (transactionDepth == 0) {
            // The baseline, not the current state, starts the transaction, so changes not yet
            // recorded since the last step become part of it.
            transactionSnapshot = undoBaseline ?: captureSnapshot()
        }
        transactionDepth += 1
    }

    /**
     * Only the outermost end records, producing one undo step for the whole transaction. Ends
     * without a matching begin are ignored.
     */
    fun endUndoTransaction() {
        if (transactionDepth <= 0) return
        transactionDepth -= 1
        if (transactionDepth > 0) return

        val before = transactionSnapshot ?: return
        transactionSnapshot = null
        recordUndoBoundary(before, captureSnapshot())
    }

    /**
     * Forgets the transaction without restoring anything. rollbackExternalWindowDrag restores the
     * state itself before calling this.
     */
    fun cancelUndoTransaction() {
        transactionDepth = 0
        transactionSnapshot = null
    }

    fun undo(): Boolean {
        if (undoStack.isEmpty()) return false
        val previous = undoStack.removeAt(undoStack.lastIndex)
        // The current state goes to redo before the earlier one is restored.
        redoStack.add(captureSnapshot())
        restoreSnapshot(previous)
        undoBaseline = captureSnapshot()
        // The document stays dirty even when undo returns to the saved state.
        dirty = true
        editRevision += 1L
        return true
    }

    fun redo(): Boolean {
        if (redoStack.isEmpty()) return false
        val next = redoStack.removeAt(redoStack.lastIndex)
        undoStack.add(captureSnapshot())
        restoreSnapshot(next)
        undoBaseline = captureSnapshot()
        dirty = true
        editRevision += 1L
        return true
    }

    fun selectBone(name: String): Boolean {
        if (name !in bones) return false
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedActionSegmentId = null
        selectedBone = name
        // The orbit target follows the selected bone only while the camera orbits a bone.
        if (previewCameraMode == AnimationEditorPreviewCameraMode.ORBIT_BONE) previewOrbitBone = name
        clearCurveSelection()
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        clearNotifyNameSelection()
        return true
    }

    fun selectFilteredBone(rowIndex: Int): Boolean {
        val bone = getFilteredBones().getOrNull(rowIndex) ?: return false
        return selectBone(bone)
    }

    fun boneParentName(name: String): String? {
        val bonesByName = modelBoneMap()
        val parentName = bonesByName[name]?.parentName ?: return null
        return parentName.takeIf { it in bonesByName && !it.startsWith("_curve.") }
    }

    /**
     * Follows parents up to the root, and the visited set stops at a cycle. With root→spine→arm,
     * arm has depth 2.
     */
    fun boneDepth(name: String): Int {
        val bonesByName = modelBoneMap()
        val visited = mutableSetOf<String>()
        var depth = 0
        var parent = boneParentName(name)
        while (parent != null && visited.add(parent)) {
            depth += 1
            parent = bonesByName[parent]?.parentName
                ?.takeIf { it in bonesByName && !it.startsWith("_curve.") }
        }
        return depth
    }

    fun isTimelineRootExpanded(root: AnimationEditorTimelineRoot): Boolean = root !in collapsedTimelineRoots

    fun toggleTimelineRoot(root: AnimationEditorTimelineRoot) {
        // A failed add means the root was already collapsed, so it is expanded instead.
        if (!collapsedTimelineRoots.add(root)) collapsedTimelineRoots.remove(root)
    }

    fun toggleSnapToFrames() {
        snapToFrames = !snapToFrames
    }

    fun toggleSnapToNotifies() {
        snapToNotifies = !snapToNotifies
    }

    @JvmName("applyTimeDisplayFormat")
    fun setTimeDisplayFormat(format: AnimationEditorTimeDisplayFormat) {
        timeDisplayFormat = format
    }

    /**
     * Non-finite input is refused. Example: 0.01 becomes 0.05 and 20 becomes 10.
     */
    fun setPlaybackSpeed(value: Float): Boolean {
        if (!value.isFinite()) return false
        playbackSpeed = value.coerceIn(MIN_PLAYBACK_SPEED, MAX_PLAYBACK_SPEED)
        return true
    }

    /**
     * Example: 0.3 (not a preset) goes forward to 0.5 or back to 0.25. 10 goes forward and wraps
     * to 0.1, and a speed below every preset goes back to 10.
     */
    fun cyclePlaybackSpeedPreset(reverse: Boolean = false): Float {
        val currentIndex = PLAYBACK_SPEED_PRESETS.indexOfFirst { preset -> abs(preset - playbackSpeed) <= 0.0001f }
        val nextIndex = when {
            currentIndex >= 0 && reverse -> (currentIndex - 1 + PLAYBACK_SPEED_PRESETS.size) % PLAYBACK_SPEED_PRESETS.size
            currentIndex < 0 && reverse -> PLAYBACK_SPEED_PRESETS.indexOfLast { preset -> preset < playbackSpeed }
                .takeIf { it >= 0 }
                ?: PLAYBACK_SPEED_PRESETS.lastIndex
            currentIndex < 0 -> PLAYBACK_SPEED_PRESETS.indexOfFirst { preset -> preset > playbackSpeed }
                .takeIf { it >= 0 }
                ?: 0
            else -> (currentIndex + 1) % PLAYBACK_SPEED_PRESETS.size
        }
        playbackSpeed = PLAYBACK_SPEED_PRESETS[nextIndex]
        return playbackSpeed
    }

    fun toggleLoopPlayback(): Boolean {
        loop = !loop
        return loop
    }

    /**
     * Runs after all properties above it are set. A second add of the notifies flag does nothing
     * because the set already holds it.
     */
    init {
        if (AnimationEditorPreviewSessionPreferences.areNotifiesVisible()) {
            previewShowFlags.add(AnimationEditorPreviewShowFlag.NOTIFIES)
        }
        selectedBone = bones.firstOrNull()
    }

    @JvmName("applyPreviewViewMode")
    fun setPreviewViewMode(mode: AnimationEditorPreviewViewMode) {
        previewViewMode = mode
    }

    fun cyclePreviewViewMode() {
        val values = AnimationEditorPreviewViewMode.entries
        // Cycles through the enum entries and wraps back to the first.
        previewViewMode = values[(previewViewMode.ordinal + 1) % values.size]
    }

    /**
     * The mode is applied even when the call returns false. False means orbit mode was chosen but
     * the model has no bone to orbit.
     */
    fun setPreviewCameraMode(mode: AnimationEditorPreviewCameraMode): Boolean {
        previewCameraMode = mode
        if (mode == AnimationEditorPreviewCameraMode.ORBIT_BONE && !bones.contains(previewOrbitBone)) {
            previewOrbitBone = selectedBone ?: bones.firstOrNull()
        }
        return mode != AnimationEditorPreviewCameraMode.ORBIT_BONE || previewOrbitBone != null
    }

    fun cyclePreviewCameraMode() {
        val values = AnimationEditorPreviewCameraMode.entries
        setPreviewCameraMode(values[(previewCameraMode.ordinal + 1) % values.size])
    }

    @JvmName("applyPreviewProjection")
    fun setPreviewProjection(projection: AnimationEditorPreviewProjection) {
        previewProjection = projection
    }

    fun cyclePreviewProjection() {
        val values = AnimationEditorPreviewProjection.entries
        previewProjection = values[(previewProjection.ordinal + 1) % values.size]
    }

    @JvmName("applyPreviewCharacterMode")
    fun setPreviewCharacterMode(mode: AnimationEditorPreviewCharacterMode) {
        previewCharacterMode = mode
    }

    @JvmName("applyPreviewLodMode")
    fun setPreviewLodMode(mode: AnimationEditorPreviewLodMode) {
        previewLodMode = mode
    }

    fun cyclePreviewLodMode() {
        val values = AnimationEditorPreviewLodMode.entries
        previewLodMode = values[(previewLodMode.ordinal + 1) % values.size]
    }

    fun isPreviewShowFlagEnabled(flag: AnimationEditorPreviewShowFlag): Boolean = flag in previewShowFlags

    fun togglePreviewShowFlag(flag: AnimationEditorPreviewShowFlag): Boolean {
        if (!previewShowFlags.add(flag)) {
            previewShowFlags.remove(flag)
        }
        val enabled = flag in previewShowFlags
        // Only the notifies flag is stored in the session preferences.
        if (flag == AnimationEditorPreviewShowFlag.NOTIFIES) {
            AnimationEditorPreviewSessionPreferences.setNotifiesVisible(enabled)
        }
        return enabled
    }

    /**
     * Each enabled flag name is lowercased, underscores become spaces and the first letter is
     * capitalized, so MESH reads "Mesh".
     */
    fun previewShowFlagSummary(): String = AnimationEditorPreviewShowFlag.entries
        .filter(::isPreviewShowFlagEnabled)
        .joinToString(", ") { it.name.lowercase().replace('_', ' ').replaceFirstChar(Char::titlecase) }

    /**
     * NaN and infinities are refused. Other values are clamped to -2..2.
     */
    fun setPreviewFloorOffset(value: Float): Boolean {
        if (value.isNaN() || value.isInfinite()) return false
        previewFloorOffset = value.coerceIn(MIN_FLOOR_OFFSET, MAX_FLOOR_OFFSET)
        return true
    }

    /**
     * Example: 1.9 nudged by 0.5 ends at 2.
     */
    fun nudgePreviewFloorOffset(delta: Float): Boolean = setPreviewFloorOffset(previewFloorOffset + delta)

    fun setPreviewCameraSpeed(value: Float): Boolean {
        if (value.isNaN() || value.isInfinite()) return false
        previewCameraSpeed = value.coerceIn(MIN_CAMERA_SPEED, MAX_CAMERA_SPEED)
        return true
    }

    fun nudgePreviewCameraSpeed(delta: Float): Boolean = setPreviewCameraSpeed(previewCameraSpeed + delta)

    fun togglePreviewTurnTable() {
        previewTurnTable = !previewTurnTable
    }

    /**
     * Fails when orbiting a bone that the model no longer has. The viewport orbit triple is stored
     * with the snapshot.
     */
    fun savePreviewCameraAsDefault(orbit: Triple<Float, Float, Float>? = null): Boolean {
        val snapshot = currentPreviewCameraSnapshot() ?: return false
        defaultPreviewCamera = snapshot.copy(orbit = orbit)
        return true
    }

    /**
     * Refuses to apply a bone orbit whose bone is gone. Saved values are clamped to the current
     * limits. The orbit triple is not applied here and is read through defaultPreviewOrbit.
     */
    fun jumpToDefaultPreviewCamera(): Boolean {
        val snapshot = defaultPreviewCamera ?: return false
        if (snapshot.cameraMode == AnimationEditorPreviewCameraMode.ORBIT_BONE &&
            snapshot.orbitBone !in bones
        ) {
            return false
        }
        previewCameraMode = snapshot.cameraMode
        previewProjection = snapshot.projection
        previewOrbitBone = snapshot.orbitBone?.takeIf { bones.contains(it) }
        previewFloorOffset = snapshot.floorOffset.coerceIn(MIN_FLOOR_OFFSET, MAX_FLOOR_OFFSET)
        previewCameraSpeed = snapshot.cameraSpeed.coerceIn(MIN_CAMERA_SPEED, MAX_CAMERA_SPEED)
        return true
    }

    fun clearDefaultPreviewCamera(): Boolean {
        if (defaultPreviewCamera == null) return false
        defaultPreviewCamera = null
        return true
    }

    /**
     * Choosing an orbit bone also switches the camera to bone orbit mode.
     */
    fun setPreviewOrbitBone(name: String): Boolean {
        if (!bones.contains(name)) return false
        previewOrbitBone = name
        previewCameraMode = AnimationEditorPreviewCameraMode.ORBIT_BONE
        return true
    }

    fun focusCameraOnSelectedBone(): Boolean {
        val bone = selectedBone ?: return false
        return setPreviewOrbitBone(bone)
    }

    fun openPreviousAsset(): Boolean {
        if (!canGoBack) return false
        // The cursor moves before the switch, and no new history entry is pushed.
        assetHistoryIndex--
        return selectAnimation(assetHistory[assetHistoryIndex], recordHistory = false)
    }

    fun openNextAsset(): Boolean {
        if (!canGoForward) return false
        assetHistoryIndex++
        return selectAnimation(assetHistory[assetHistoryIndex], recordHistory = false)
    }

    /**
     * Leaves action mode and resets every action config, the timeline view, playback and
     * selection. currentAnimation is replaced by the set's stored clip, so edits not published
     * through publishRuntimeSnapshot are not carried over.
     */
    private fun selectAnimation(name: String, recordHistory: Boolean): Boolean {
        val next = animationSet.getAnimation(name) ?: return false
        activeActionId = null
        actionSegments = emptyList()
        actionBlend = ActionBlendConfig()
        actionRootMotion = ActionRootMotionConfig()
        actionHeadLook = ActionHeadLookConfig()
        actionCamera = ActionCameraConfig()
        actionTagRules = ActionTagRuleAsset()
        skillRules = SkillRules()
        actionDurationSeconds = null
        selectedActionSegmentId = null
        currentAnimationName = name
        selectedAssetName = name
        currentAnimation = next
        scrubTime = 0f
        viewStart = 0f
        viewEnd = DEFAULT_TIMELINE_VISIBLE_SPAN
        resetTimelineRanges()
        loop = next.loop == AnimationLoop.TRUE
        playbackMode = AnimationEditorPlaybackMode.STOPPED
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        selectedBone = bones.firstOrNull()
        // The orbit bone is kept when the new clip's model still has it.
        if (previewOrbitBone !in bones) {
            previewOrbitBone = selectedBone
        }
        clearCurveSelection()
        clearNotifyNameSelection()
        clearFindReplace()
        reloadCurrentNodes()
        if (recordHistory) pushAssetHistory(name)
        // Undo history belongs to one clip, so it starts empty, and the revision bump tells views
        // that the content changed.
        resetUndoHistory()
        editRevision++
        return true
    }

    /**
     * Nodes come in document order, not selection order.
     */
    fun selectedNodes(): List<AnimationEditorNotifyNode> = nodes.filter { it.guid in selectedNodeGuids }

    fun selectedNode(): AnimationEditorNotifyNode? = selectedNodes().firstOrNull()

    /**
     * Counts references per type and name, skipping blank names. Declared names with no nodes
     * appear with count 0. Items are sorted by type name, then name.
     */
    fun notifyNameItems(): List<AnimationEditorNotifyNameItem> {
        val counts = nodes.asSequence()
            .filter { it.name.isNotBlank() }
            .groupingBy { ManagedNotifyName(it.nodeType, it.name) }
            .eachCount()
        val names = linkedSetOf<ManagedNotifyName>().apply {
            addAll(declaredNotifyNames)
            addAll(counts.keys)
        }
        return names.map { ref ->
            AnimationEditorNotifyNameItem(
                nodeType = ref.nodeType,
                name = ref.name,
                referenceCount = counts[ref] ?: 0,
            )
        }.sortedWith(
            compareBy<AnimationEditorNotifyNameItem>({ it.nodeType.name }, { it.name })
        )
    }

    /**
     * The panel filter is applied first, then the text search.
     */
    fun filteredNotifyNameItems(): List<AnimationEditorNotifyNameItem> = notifyNameItems().asSequence()
        .filter(::notifyNameMatchesFilter)
        .filter(::notifyNameMatchesSearch)
        .toList()

    /**
     * Builds the flat row list of the timeline panel. With a search, a root stays when it matches,
     * or when any child label or any node on a child track matches.
     */
    fun timelineRows(): List<AnimationEditorTimelineRow> {
        val rows = mutableListOf<AnimationEditorTimelineRow>()
        // The curves root is always listed first.
        val roots = listOf(AnimationEditorTimelineRoot.CURVES) +
            AnimationEditorTimelineRoot.entries.filterNot { it == AnimationEditorTimelineRoot.CURVES }
        for (root in roots) {
            // Action segments are listed only while an action is open.
            if (root == AnimationEditorTimelineRoot.ANIMATION_SEGMENTS && activeActionId == null) continue
            val children = timelineChildren(root)
            val rootMatches = timelineQueryMatches(root.label)
            val visibleChildren = children.filter { child ->
                timelineSearchQuery.isBlank() || rootMatches ||
                    timelineQueryMatches(child.label) ||
                    (child.notifyTrackIndex?.let(::notifyTrackMatchesTimelineSearch) == true)
            }
            // The segments root never gets a ROOT row or child rows: when it is visible it
            // collapses into one row, built from its first child but relabelled with the root
            // label. If it has no children, nothing is added even when the search matches.
            if (root == AnimationEditorTimelineRoot.ANIMATION_SEGMENTS) {
                if (timelineSearchQuery.isBlank() || rootMatches || visibleChildren.isNotEmpty()) {
                    children.firstOrNull()?.let { rows.add(it.copy(label = root.label)) }
                }
                continue
            }
            if (timelineSearchQuery.isBlank() || rootMatches || visibleChildren.isNotEmpty()) {
                // The first curve is shown inline on the root row and skipped among the children.
                val inlineCurve = if (root == AnimationEditorTimelineRoot.CURVES) children.firstOrNull() else null
                rows.add(
                    AnimationEditorTimelineRow(
                        kind = AnimationEditorTimelineRowKind.ROOT,
                        label = root.label,
                        root = root,
                        curveName = inlineCurve?.curveName,
                    ),
                )
                // An active search expands every root, whatever its collapsed state.
                if (isTimelineRootExpanded(root) || timelineSearchQuery.isNotBlank()) {
                    // A matching root shows all of its children, not just the matching ones.
                    val expanded = if (rootMatches && timelineSearchQuery.isNotBlank()) children else visibleChildren
                    rows.addAll(expanded.filterNot { inlineCurve != null && it.curveName == inlineCurve.curveName })
                }
            }
        }
        return rows
    }

    /**
     * Returns false for a blank search, so nothing is highlighted.
     */
    fun timelineRowMatchesSearch(row: AnimationEditorTimelineRow): Boolean {
        if (timelineSearchQuery.isBlank()) return false
        return timelineQueryMatches(row.label)
            || row.notifyTrackIndex?.let { notifyTrackMatchesTimelineSearch(it) } == true
            || row.curveName?.let { timelineQueryMatches(it) } == true
    }

    fun selectedNotifyNameItem(): AnimationEditorNotifyNameItem? {
        val type = selectedNotifyNameType ?: return null
        val name = selectedNotifyName ?: return null
        return notifyNameItems().firstOrNull { it.nodeType == type && it.name == name }
    }

    /**
     * A selected name takes priority over a selected node.
     */
    fun prepareFindReplaceFromSelection(): Boolean {
        selectedNotifyNameItem()?.let { item ->
            return prepareFindReplace(item.nodeType, item.name)
        }
        val selectedNode = selectedNode() ?: return false
        return prepareFindReplace(selectedNode.nodeType, selectedNode.name)
    }

    /**
     * A blank replacement defaults to the search text. The type is set even when the call then
     * returns false for a blank name.
     */
    fun prepareFindReplace(type: AnimationEditorNodeType, name: String): Boolean {
        if (type !in FIND_REPLACE_NODE_TYPES) {
            return false
        }
        findReplaceType = type
        findReplaceSearch = name.trim()
        if (findReplaceReplacement.isBlank()) {
            findReplaceReplacement = findReplaceSearch
        }
        return findReplaceSearch.isNotBlank()
    }

    fun findReplaceReferences(): List<AnimationEditorNotifyNode> {
        val type = findReplaceType ?: return emptyList()
        if (findReplaceSearch.isBlank()) {
            return emptyList()
        }
        return nodes.filter { it.nodeType == type && it.name == findReplaceSearch }
    }

    /**
     * Results are sorted by node type order, then start time.
     */
    fun activeNotifyNodesAt(time: Float = scrubTime): List<AnimationEditorNotifyNode> {
        val safeTime = clampTime(time)
        return nodes
            .filter { node ->
                when (node.nodeType) {
                    AnimationEditorNodeType.NOTIFY_STATE -> safeTime >= node.startTime && safeTime <= node.endTime
                    // Point nodes count as active within one frame at 60 fps.
                    AnimationEditorNodeType.NOTIFY,
                    AnimationEditorNodeType.SYNC_MARKER -> abs(node.startTime - safeTime) <= 1.0f / 60.0f
                }
            }
            .sortedWith(
                compareBy<AnimationEditorNotifyNode> { it.nodeType.ordinal }
                    .thenBy { it.startTime },
            )
    }

    fun replaceFindReplaceSelection(): Int = replaceFindReplaceReferences(selectedOnly = true)

    fun replaceAllFindReplaceReferences(): Int = replaceFindReplaceReferences(selectedOnly = false)

    /**
     * A null guid just clears the selection. Every other kind of selection is reset, because node,
     * track, bone, curve, segment and name selection exclude each other.
     */
    fun selectOnly(guid: UUID?) {
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedActionSegmentId = null
        selectedNodeGuids.clear()
        guid?.let { selectedNodeGuids += it }
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
    }

    /**
     * Unlike selectOnly, this leaves the selected action segment as it is.
     */
    fun toggleSelection(guid: UUID) {
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        if (!selectedNodeGuids.add(guid)) {
            selectedNodeGuids.remove(guid)
        }
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
    }

    /**
     * Guids that match no node are dropped.
     */
    fun selectNodes(guids: Iterable<UUID>) {
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        val knownGuids = nodes.mapTo(linkedSetOf()) { it.guid }
        selectedNodeGuids.clear()
        selectedNodeGuids.addAll(guids.filter(knownGuids::contains))
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
    }

    fun selectAllNodes(): Int {
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedNodeGuids.clear()
        selectedNodeGuids.addAll(nodes.map { it.guid })
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        return selectedNodeGuids.size
    }

    fun selectTrack(trackIndex: Int): Boolean {
        if (trackIndex !in trackNames.indices) return false
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedActionSegmentId = null
        selectedNodeGuids.clear()
        selectedTrackIndex = trackIndex
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        return true
    }

    fun selectedTrackName(): String? = selectedTrackIndex?.let { index -> trackNames.getOrNull(index) }

    /**
     * The name must be managed and exist as a declaration or on a node.
     */
    fun selectNotifyName(type: AnimationEditorNodeType, name: String): Boolean {
        if (type !in MANAGED_NOTIFY_TYPES || !notifyNameExists(type, name)) {
            return false
        }
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        selectedActionSegmentId = null
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        selectedNotifyNameType = type
        selectedNotifyName = name
        return true
    }

    fun selectCurve(name: String, preserveBoneSelection: Boolean = false): Boolean {
        if (curveItem(name) == null) return false
        centralSelection.focusDetails(DetailsFocus.SELECTION)
        val particleCurve = particleGlowCurveByName(name) != null
        selectedActionSegmentId = null
        selectedCurveName = name
        if (!preserveBoneSelection) selectedBone = null
        // A particle glow curve belongs to the selected particle node, so that node stays
        // selected.
        if (!particleCurve) selectedNodeGuids.clear()
        selectedTrackIndex = null
        clearNotifyNameSelection()
        return true
    }

    /**
     * Selecting the node first keeps the glow curve's owner selected while the curve is selected.
     */
    internal fun selectParticleGlowCurve(
        nodeGuid: UUID,
        channel: AnimationEditorParticleGlowCurveChannel,
    ): Boolean {
        val node = nodes.firstOrNull { it.guid == nodeGuid && it.typedNotifyType == "dbe:particle_effect_window" }
            ?: return false
        selectedNodeGuids.clear()
        selectedNodeGuids += node.guid
        return selectCurve(particleGlowCurveName(node.guid, channel))
    }

    fun selectActionBlendCurve(): Boolean {
        if (activeActionId == null) return false
        return selectCurve(actionBlendCurveName())
    }

    val isActionBlendCurveSelected: Boolean
        get() = activeActionId != null && selectedCurveName == actionBlendCurveName()

    val isActionWeightCurveSelected: Boolean
        get() = selectedCurveName?.let { actionWeightCurveByName(it) } != null

    fun isActionWeightCurve(name: String): Boolean = actionWeightCurveByName(name) != null

    val isCurveInterpolationEditableSelected: Boolean
        get() = isActionWeightCurveSelected || selectedParticleGlowCurve() != null

    /**
     * Only particle glow curves have a fixed range: 0 to the channel's intensity (at most 16).
     */
    internal fun curveValueRange(name: String): CurveValueRange? = particleGlowCurveByName(name)?.let {
        CurveValueRange(0.0f, particleGlowCurveIntensity(it))
    }

    /**
     * Particle glow curves are tried first, then action weight curves. Plain clip curves have no
     * interpolation to cycle and return false.
     */
    fun cycleSelectedCurveInterpolation(): Boolean {
        selectedParticleGlowCurve()?.let { selected ->
            val values = NormalizedScalarCurve.Interpolation.entries
            val next = NormalizedScalarCurve(
                values[(selected.curve.interpolation.ordinal + 1) % values.size],
                selected.curve.keys,
            )
            return updateParticleGlowCurve(selected, next)
        }
        val config = selectedActionWeightCurve() ?: return false
        val values = ActionBlendInterpolation.entries
        updateSelectedActionWeightCurve(
            config.copy(interpolation = values[(config.interpolation.ordinal + 1) % values.size]),
        )
        markDirty()
        return true
    }

    /**
     * Without a particle or action weight curve, the label shows the overall blend's
     * interpolation.
     */
    fun selectedCurveInterpolationLabel(): String = selectedParticleGlowCurve()?.curve?.interpolation?.let {
        when (it) {
            NormalizedScalarCurve.Interpolation.LINEAR -> aeText("curve.interpolation.linear")
            NormalizedScalarCurve.Interpolation.SMOOTH -> aeText("curve.interpolation.smooth")
            NormalizedScalarCurve.Interpolation.STEP -> aeText("curve.interpolation.step")
        }
    } ?: when (selectedActionWeightCurve()?.interpolation ?: actionBlend.interpolation) {
        ActionBlendInterpolation.LINEAR -> aeText("curve.interpolation.linear")
        ActionBlendInterpolation.SMOOTH -> aeText("curve.interpolation.smooth")
        ActionBlendInterpolation.STEP -> aeText("curve.interpolation.step")
    }

    fun selectedCurveItem(): AnimationEditorCurveItem? = selectedCurveName?.let(::curveItem)

    /**
     * Tried in order: particle glow keys mapped onto the node span, resolved action weight keys,
     * then the key times of the clip curve bone.
     */
    fun selectedCurveKeyTimes(): List<Float> = selectedParticleGlowCurve()?.let(::particleGlowCurveKeyTimes)
        ?: selectedActionWeightCurve()?.resolvedKeys(timelineLength.toDouble())?.map { it.time.toFloat() }
        ?: selectedCurveBone()?.let(::curveKeyTimes)
        ?: emptyList()

    /**
     * Particle glow samples map normalized key times onto the node span and scale values by
     * intensity. Action curves use their resolved keys. Clip curves give one sample per distinct
     * key time.
     */
    fun curveKeySamples(name: String): List<AnimationEditorCurveSample> {
        particleGlowCurveByName(name)?.let { ref ->
            return ref.curve.keys().map { key ->
                AnimationEditorCurveSample(particleGlowTime(ref.node, key.time()), particleGlowDisplayValue(ref, key.value()))
            }
        }
        actionWeightCurveByName(name)?.let { curve ->
            return curve.resolvedKeys(timelineLength.toDouble()).map {
                AnimationEditorCurveSample(it.time.toFloat(), it.weight.toFloat())
            }
        }
        // Clip curves are stored as bones named "_curve.<name>".
        val curve = currentAnimation.bones[curveKey(name)] ?: return emptyList()
        return curveKeyTimes(curve).mapNotNull { time ->
            curve.curveScalarAt(time)?.let { value ->
                AnimationEditorCurveSample(time, value)
            }
        }
    }

    fun selectedCurveKeyValue(time: Float = scrubTime): Float? {
        selectedParticleGlowCurve()?.let { ref ->
            return particleGlowDisplayValue(ref, ref.curve.sample(particleGlowNormalizedTime(ref.node, time)))
        }
        selectedActionWeightCurve()?.let { curve ->
            return curve.sample(clampTime(time).toDouble(), timelineLength.coerceAtLeast(0f).toDouble()).toFloat()
        }
        val curve = selectedCurveBone() ?: return null
        val safeTime = clampTime(time)
        // Clip curves return the key within one 60 fps frame, else the last key before the time,
        // else the first key. With keys at 0.5 and 1.0, both 0.75 and 0.2 read the key at 0.5.
        nearestCurveKeyTime(curve, safeTime)?.let { keyTime ->
            curve.curveScalarAt(keyTime)?.let { return it }
        }
        val times = curveKeyTimes(curve)
        times.lastOrNull { it <= safeTime }?.let { keyTime ->
            curve.curveScalarAt(keyTime)?.let { return it }
        }
        return times.firstOrNull()?.let { curve.curveScalarAt(it) }
    }

    fun hasSelectedCurveKeyAt(time: Float = scrubTime): Boolean {
        selectedParticleGlowCurve()?.let { ref ->
            return nearestCurveKeyTime(particleGlowCurveKeyTimes(ref), clampTime(time)) != null
        }
        if (isActionWeightCurveSelected) {
            return nearestCurveKeyTime(selectedCurveKeyTimes(), clampTime(time)) != null
        }
        val curve = selectedCurveBone() ?: return false
        return nearestCurveKeyTime(curve, clampTime(time)) != null
    }

    fun setSelectedCurveKeyAt(time: Float = scrubTime, value: Float? = null): Boolean {
        // Particle glow keys are snapped to a frame and kept inside the node's span. Without a
        // value, the curve's current sample is stored.
        selectedParticleGlowCurve()?.let { ref ->
            val keyTime = particleGlowSnappedTime(ref.node, time)
            val normalizedTime = particleGlowNormalizedTime(ref.node, keyTime)
            val storedValue = value?.let { particleGlowStoredValue(ref, it) ?: return false }
                ?: ref.curve.sample(normalizedTime)
            val existingKey = ref.curve.keys().minByOrNull { key ->
                abs(particleGlowTime(ref.node, key.time()) - keyTime)
            }?.takeIf { abs(particleGlowTime(ref.node, it.time()) - keyTime) <= TIMELINE_SNAP_SECONDS }
            // A curve holds at most 16 keys, unless the new key replaces an existing one.
            if (existingKey == null && ref.curve.keys().size >= 16) return false
            val nextKeys = ref.curve.keys()
                .filterNot { key ->
                    key == existingKey ||
                        abs(particleGlowTime(ref.node, key.time()) - keyTime) <= TIMELINE_SNAP_SECONDS
                } +
                NormalizedScalarCurve.Key(normalizedTime, storedValue)
            return updateParticleGlowCurve(ref, NormalizedScalarCurve(ref.curve.interpolation(), nextKeys))
        }
        selectedActionWeightCurve()?.let { curve ->
            val keyTime = snapTimelineTime(time, true)
            // The magnitude check rejects NaN and infinities.
            val keyValue = (value ?: selectedCurveKeyValue(keyTime) ?: 0f)
                .takeIf { abs(it) <= Float.MAX_VALUE } ?: return false
            // Weights are clamped to 0..1, and keys within the snap window of the new time are
            // replaced.
            val nextKeys = curve.resolvedKeys(timelineLength.toDouble())
                .filterNot { abs(it.time.toFloat() - keyTime) <= TIMELINE_SNAP_SECONDS }
                .plus(ActionBlendCurveKey(keyTime.toDouble(), keyValue.coerceIn(0f, 1f).toDouble()))
                .sortedBy { it.time }
            updateSelectedActionWeightCurve(curve.withSyncedCurveKeys(timelineLength.toDouble(), nextKeys))
            markDirty()
            return true
        }

        // A clip curve key stores its value in the scale channel, replacing the key nearest the
        // snapped time.
        val name = selectedCurveName ?: return false
        val key = curveKey(name)
        val curve = currentAnimation.bones[key] ?: return false
        val keyTime = snapTimelineTime(time, true)
        val keyValue = value ?: selectedCurveKeyValue(keyTime) ?: 0f
        // Rejects infinite and NaN values.
        if (!(abs(keyValue) <= Float.MAX_VALUE)) return false
        val scale = LinkedHashMap(curve.scale)
        nearestCurveKeyTime(curve.scale.keys, keyTime)?.let { nearestTime ->
            scale.remove(nearestTime)
        }
        scale[keyTime] = curveKeyFrame(keyValue)
        replaceCurveBone(key, curve.copy(scale = sortedKeyFrames(scale)))
        markDirty()
        return true
    }

    fun deleteSelectedCurveKeyAt(time: Float = scrubTime): Boolean {
        selectedParticleGlowCurve()?.let { ref ->
            val keyTime = nearestCurveKeyTime(particleGlowCurveKeyTimes(ref), clampTime(time)) ?: return false
            val key = ref.curve.keys().minByOrNull { entry ->
                abs(particleGlowTime(ref.node, entry.time()) - keyTime)
            } ?: return false
            return updateParticleGlowCurve(ref, NormalizedScalarCurve(ref.curve.interpolation(), ref.curve.keys().filterNot { it == key }))
        }
        selectedActionWeightCurve()?.let { curve ->
            val keys = curve.resolvedKeys(timelineLength.toDouble())
            // An action weight curve keeps at least one key, and its key at the timeline end
            // cannot be deleted.
            if (keys.size <= 1) return false
            val keyTime = nearestCurveKeyTime(keys.map { it.time.toFloat() }, clampTime(time))
                ?: return false
            if (abs(keyTime - timelineLength) <= TIMELINE_SNAP_SECONDS) return false
            val nextKeys = keys.filterNot { abs(it.time.toFloat() - keyTime) <= TIMELINE_SNAP_SECONDS }
            updateSelectedActionWeightCurve(curve.withSyncedCurveKeys(timelineLength.toDouble(), nextKeys))
            markDirty()
            return true
        }

        val name = selectedCurveName ?: return false
        val key = curveKey(name)
        val curve = currentAnimation.bones[key] ?: return false
        val keyTime = nearestCurveKeyTime(curve, clampTime(time)) ?: return false
        // A clip curve key is removed from all three channels at once.
        replaceCurveBone(
            key,
            curve.copy(
                rotation = removeCurveKeyAt(curve.rotation, keyTime),
                position = removeCurveKeyAt(curve.position, keyTime),
                scale = removeCurveKeyAt(curve.scale, keyTime),
            ),
        )
        markDirty()
        return true
    }

    // Key times closer than one 60 fps frame (0.016666668) count as the same key.
    fun moveSelectedCurveKey(fromTime: Float, toTime: Float, value: Float? = null): Boolean {
        // Particle glow: the key within tolerance of fromTime moves to the snapped target. Keys
        // already at the target are replaced, and the scrub head follows the move.
        selectedParticleGlowCurve()?.let { ref ->
            val keyTimes = particleGlowCurveKeyTimes(ref)
            val time = nearestCurveKeyTime(keyTimes, clampTime(fromTime)) ?: return false
            val storedKey = ref.curve.keys().minByOrNull { abs(particleGlowTime(ref.node, it.time()) - time) }
                ?.takeIf { abs(particleGlowTime(ref.node, it.time()) - time) <= CURVE_KEY_TOLERANCE_SECONDS }
                ?: return false
            val targetTime = particleGlowSnappedTime(ref.node, toTime)
            // A new value is applied only when the channel has intensity. Otherwise the stored
            // value is kept.
            val scalar = value
                ?.takeUnless { particleGlowCurveIntensity(ref) <= 0.0001f }
                ?.let { particleGlowStoredValue(ref, it) ?: return false }
                ?: storedKey.value()
            if (abs(time - targetTime) <= CURVE_KEY_TOLERANCE_SECONDS && abs(storedKey.value() - scalar) <= 0.0001f) return false
            val keys = ref.curve.keys().filterNot { key ->
                key == storedKey ||
                    abs(particleGlowTime(ref.node, key.time()) - targetTime) <= CURVE_KEY_TOLERANCE_SECONDS
            }.toMutableList()
            keys.add(NormalizedScalarCurve.Key(particleGlowNormalizedTime(ref.node, targetTime), scalar))
            if (!updateParticleGlowCurve(ref, NormalizedScalarCurve(ref.curve.interpolation(), keys))) return false
            scrubTo(targetTime)
            return true
        }
        selectedActionWeightCurve()?.let { config ->
            val keys = config.resolvedKeys(timelineLength.toDouble())
            val time = nearestCurveKeyTime(keys.map { it.time.toFloat() }, clampTime(fromTime)) ?: return false
            val key = keys.firstOrNull { abs(it.time.toFloat() - time) <= CURVE_KEY_TOLERANCE_SECONDS } ?: return false
            // A key at the timeline end stays there with weight 0, whatever target or value was
            // asked for.
            val boundary = abs(time - timelineLength) <= CURVE_KEY_TOLERANCE_SECONDS
            val targetTime = if (boundary) timelineLength else snapTimelineTime(toTime, true)
            val scalar = when {
                boundary -> 0f
                else -> (value ?: key.weight.toFloat()).takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: return false
            }
            if (
                abs(time - targetTime) <= CURVE_KEY_TOLERANCE_SECONDS &&
                abs(key.weight.toFloat() - scalar) <= 0.0001f
            ) return false
            val updatedKeys = keys.filterNot {
                abs(it.time.toFloat() - time) <= CURVE_KEY_TOLERANCE_SECONDS ||
                    abs(it.time.toFloat() - targetTime) <= CURVE_KEY_TOLERANCE_SECONDS
            } + ActionBlendCurveKey(targetTime.toDouble(), scalar.toDouble())
            updateSelectedActionWeightCurve(config.withSyncedCurveKeys(timelineLength.toDouble(), updatedKeys.sortedBy { it.time.toFloat() }))
            scrubTo(targetTime)
            markDirty()
            return true
        }
        val curveName = selectedCurveName ?: return false
        val key = curveKey(curveName)
        val bone = currentAnimation.bones[key] ?: return false
        val time = nearestCurveKeyTime(bone, clampTime(fromTime)) ?: return false
        val targetTime = snapTimelineTime(toTime, true)
        val oldValue = bone.curveScalarAt(time) ?: return false
        val scalar = value ?: oldValue
        if (!scalar.isFinite()) return false
        // Unchanged within tolerance in both time and value means nothing to do.
        val valueChanged = abs(oldValue - scalar) > 0.0001f
        val timeChanged = abs(time - targetTime) > CURVE_KEY_TOLERANCE_SECONDS
        if (!valueChanged && !timeChanged) return false

        // The key is removed at both the old and target times in every channel, then written to
        // scale only.
        val rotation = removeCurveKeyAt(removeCurveKeyAt(bone.rotation, time), targetTime)
        val position = removeCurveKeyAt(removeCurveKeyAt(bone.position, time), targetTime)
        val scale = removeCurveKeyAt(removeCurveKeyAt(bone.scale, time), targetTime)
        nearestCurveKeyTime(scale.keys, targetTime)?.let { scale.remove(it) }
        scale[targetTime] = curveKeyFrame(scalar)
        replaceCurveBone(key, bone.copy(rotation = rotation, position = position, scale = sortedKeyFrames(scale)))
        scrubTo(targetTime)
        markDirty()
        return true
    }

    /**
     * Only clip curve bones can be copied, because selectedCurveBone looks up "_curve.<name>".
     * Action and particle curves give an empty list.
     */
    fun selectedCurveClipboardKeys(): List<AnimationEditorCurveClipboardKey> {
        val bone = selectedCurveBone() ?: return emptyList()
        return curveKeyTimes(bone).mapNotNull { time ->
            bone.curveScalarAt(time)?.let { value ->
                AnimationEditorCurveClipboardKey(time, value)
            }
        }
    }

    /**
     * Returns the first reason pasting cannot happen, or null when it can. Keys shift so the first
     * key lands at time, and every shifted key must lie within the clip length. Keys at 0.2 and
     * 0.5 pasted at 1.8 into a 2.0 s clip fail because 2.1 is out of range.
     */
    fun pasteCurveKeysDisabledReason(
        keys: List<AnimationEditorCurveClipboardKey>,
        time: Float = scrubTime
    ): String? {
        if (selectedCurveName == null) return aeText("paste.curve.select_first")
        if (selectedCurveBone() == null) return aeText("paste.curve.unavailable")
        if (!time.isFinite()) return aeText("paste.time_invalid")
        val finiteKeys = keys.filter { it.time.isFinite() && it.value.isFinite() }.sortedBy { it.time }
        if (finiteKeys.isEmpty()) {
            return aeText("paste.curve.empty_clipboard")
        }
        val end = currentAnimation.animationLength.coerceAtLeast(0f)
        val first = time
        val source = finiteKeys.first().time
        val allKeysPastable = finiteKeys.all { key ->
            val targetTime = first + (key.time - source)
            targetTime.isFinite() && targetTime >= 0f && targetTime <= end
        }
        if (!allKeysPastable) return aeText("paste.curve.outside_length")
        return null
    }

    /**
     * Targets are snapped to frames. Keys that land on the same frame collapse, with the later one
     * winning, and the returned count is taken after that collapse.
     */
    fun pasteCurveKeysAt(keys: List<AnimationEditorCurveClipboardKey>, time: Float = scrubTime): Int {
        if (pasteCurveKeysDisabledReason(keys, time) != null) return 0
        val curveName = selectedCurveName ?: return 0
        val key = curveKey(curveName)
        val bone = currentAnimation.bones[key] ?: return 0
        val sourceKeys = keys.filter { it.time.isFinite() && it.value.isFinite() }.sortedBy { it.time }
        val baseTime = time
        val sourceStart = sourceKeys.first().time
        val targetKeys = linkedMapOf<Float, Float>()
        sourceKeys.forEach { item ->
            val targetTime = snapTimelineTime(baseTime + (item.time - sourceStart), true)
            targetKeys[targetTime] = item.value
        }
        val scale = LinkedHashMap(bone.scale)
        targetKeys.forEach { (targetTime, value) ->
            nearestCurveKeyTime(scale.keys, targetTime)?.let { scale.remove(it) }
            scale[targetTime] = curveKeyFrame(value)
        }
        replaceCurveBone(key, bone.copy(scale = sortedKeyFrames(scale)))
        markDirty()
        return targetKeys.size
    }

    fun stopEditingSelectedCurves(): Boolean {
        selectedCurveName ?: return false
        clearCurveSelection()
        return true
    }

    /**
     * A blank or invalid name becomes "Curve". The name is made unique without regard to case by
     * appending 1, 2 and so on, and an empty "_curve.<name>" bone is created for it.
     */
    fun addCurve(baseName: String = "Curve"): AnimationEditorCurveItem {
        val normalized = normalizeCurveName(baseName) ?: "Curve"
        val name = uniqueCurveName(normalized)
        val bones = LinkedHashMap(currentAnimation.bones)
        bones[curveKey(name)] = AnimationBone(position = LinkedHashMap(), rotation = LinkedHashMap(), scale = LinkedHashMap())
        currentAnimation = currentAnimation.copy(bones = bones)
        selectedCurveName = name
        selectedBone = null
        selectedNodeGuids.clear()
        selectedTrackIndex = null
        clearNotifyNameSelection()
        markDirty()
        return selectedCurveItem() ?: AnimationEditorCurveItem(name, 0, null, null)
    }

    fun hasActionBoneCurve(boneName: String): Boolean {
        val bone = boneName.trim()
        return activeActionId != null && actionBlend.boneCurves.any { it.boneName == bone }
    }

    /**
     * Null when the name is not a per-bone action curve or no curve exists for that bone.
     */
    fun actionBoneCurveIncludesDescendants(curveName: String?): Boolean? {
        val bone = actionBoneNameFromCurveName(curveName ?: return null) ?: return null
        return actionBlend.boneCurves.firstOrNull { it.boneName == bone }?.includeDescendants
    }

    internal fun setActionBoneCurveIncludesDescendants(curveName: String, enabled: Boolean): Boolean {
        val bone = actionBoneNameFromCurveName(curveName) ?: return false
        val index = actionBlend.boneCurves.indexOfFirst { it.boneName == bone }
        if (index < 0 || actionBlend.boneCurves[index].includeDescendants == enabled) return false
        val targets = actionBlend.boneCurves.toMutableList()
        targets[index] = targets[index].copy(includeDescendants = enabled)
        actionBlend = actionBlend.copy(boneCurves = targets)
        markDirty()
        return true
    }

    internal fun canCopyActionCurveToBone(curveName: String): Boolean {
        return activeActionId != null && actionWeightCurveByName(curveName) != null
    }

    /**
     * Checks in order: the source must be an action weight curve, the target bone must exist and
     * differ from the source bone, and it must not already have a curve.
     */
    internal fun actionCurveCopyTargetResult(
        curveName: String,
        targetBoneName: String
    ): AnimationEditorCurveCopyResult {
        val target = targetBoneName.trim()
        if (activeActionId == null || actionWeightCurveByName(curveName) == null) {
            return AnimationEditorCurveCopyResult.SOURCE_UNSUPPORTED
        }
        if (target.isEmpty() || target !in bones) return AnimationEditorCurveCopyResult.TARGET_MISSING
        if (actionBoneNameFromCurveName(curveName) == target) {
            return AnimationEditorCurveCopyResult.TARGET_UNCHANGED
        }
        return if (hasActionBoneCurve(target)) {
            AnimationEditorCurveCopyResult.TARGET_ALREADY_HAS_CURVE
        } else {
            AnimationEditorCurveCopyResult.COPIED
        }
    }

    internal fun copyActionCurveToBone(
        curveName: String,
        targetBoneName: String
    ): AnimationEditorCurveCopyResult {
        val validation = actionCurveCopyTargetResult(curveName, targetBoneName)
        if (validation != AnimationEditorCurveCopyResult.COPIED) return validation
        val target = targetBoneName.trim()
        val sourceBone = actionBoneNameFromCurveName(curveName)
        val source = actionWeightCurveByName(curveName)
            ?: return AnimationEditorCurveCopyResult.SOURCE_UNSUPPORTED
        // The descendant flag comes from the source bone's curve. The overall and other named
        // curves default to including descendants.
        val includeDescendants = sourceBone?.let { name ->
            actionBlend.boneCurves.firstOrNull { it.boneName == name }?.includeDescendants
        } ?: true
        val copied = ActionBoneBlendCurve.fromBlendConfig(target, source, includeDescendants)
        actionBlend = actionBlend.copy(boneCurves = actionBlend.boneCurves + copied)
        selectCurve(actionBoneBlendCurveName(target))
        markDirty()
        return AnimationEditorCurveCopyResult.COPIED
    }

    /**
     * An existing per-bone curve is just selected. A new one copies the overall blend's enter and
     * exit times, interpolation and resolved keys.
     */
    fun addActionBoneCurve(boneName: String): AnimationEditorCurveItem? {
        val bone = boneName.trim()
        if (activeActionId == null || bone.isEmpty() || bone !in bones) return null
        val existing = actionBoneBlendCurveName(bone)
        if (actionWeightCurveByName(existing) != null) {
            selectCurve(existing)
            return curveItem(existing)
        }
        val curve = ActionBoneBlendCurve(
            boneName = bone,
            enterTime = actionBlend.enterTime,
            exitTime = actionBlend.exitTime,
            interpolation = actionBlend.interpolation,
            keys = actionBlend.resolvedKeys(timelineLength.toDouble())
        )
        actionBlend = actionBlend.copy(boneCurves = actionBlend.boneCurves + curve)
        val name = actionBoneBlendCurveName(bone)
        selectCurve(name)
        markDirty()
        return curveItem(name)
    }

    /**
     * Each curve kind has its own reset. Particle glow becomes constant one. Root motion and
     * camera drop their curve. Head look gets the overall-blend default. Overall and per-bone
     * curves lose their keys. Clip curves become empty bones.
     */
    fun resetSelectedCurve(): Boolean {
        val name = selectedCurveName ?: return false
        particleGlowCurveByName(name)?.let { return updateParticleGlowCurve(it, NormalizedScalarCurve.CONSTANT_ONE) }
        if (name == actionRootMotionCurveName()) {
            if (actionRootMotion.weightCurve == null) return false
            actionRootMotion = actionRootMotion.copy(weightCurve = null)
            markDirty()
            return true
        }
        if (name == actionHeadLookCurveName()) {
            if (actionHeadLook.animationWeightCurve == null) return false
            actionHeadLook = actionHeadLook.copy(animationWeightCurve = defaultOptionalActionCurveFromOverall())
            markDirty()
            return true
        }
        if (name == actionCameraCurveName()) {
            if (actionCamera.weightCurve == null) return false
            actionCamera = actionCamera.copy(weightCurve = null)
            markDirty()
            return true
        }
        actionWeightCurveByName(name)?.let { curve ->
            updateSelectedActionWeightCurve(curve.copy(keys = emptyList()))
            markDirty()
            return true
        }
        val key = curveKey(name)
        if (key !in currentAnimation.bones) return false
        val bones = LinkedHashMap(currentAnimation.bones)
        bones[key] = AnimationBone(position = LinkedHashMap(), rotation = LinkedHashMap(), scale = LinkedHashMap())
        currentAnimation = currentAnimation.copy(bones = bones)
        markDirty()
        return true
    }

    fun removeSelectedCurve(): Boolean {
        val name = selectedCurveName ?: return false
        // Particle glow curves cannot be removed. The overall, root motion, head look and camera
        // names match neither branch below, so they return false too.
        if (particleGlowCurveByName(name) != null) return false
        actionBoneNameFromCurveName(name)?.let { bone ->
            val filtered = actionBlend.boneCurves.filterNot { it.boneName == bone }
            if (filtered.size == actionBlend.boneCurves.size) return false
            actionBlend = actionBlend.copy(boneCurves = filtered)
            clearCurveSelection()
            markDirty()
            return true
        }
        val key = curveKey(name)
        if (key !in currentAnimation.bones) return false
        val bones = LinkedHashMap(currentAnimation.bones)
        bones.remove(key)
        currentAnimation = currentAnimation.copy(bones = bones)
        clearCurveSelection()
        markDirty()
        return true
    }

    // ==========================================
    // 基础数据 CRUD 操作
    // ==========================================

    fun addNode(
        type: AnimationEditorNodeType,
        time: Float,
        trackIndex: Int,
        syncMarkerName: String? = null
    ): AnimationEditorNotifyNode {
        // Notify states always start as "NewNotifyState". Notifies and sync markers reuse the
        // selected managed name of their type, or else get a name made unique by a number suffix.
        val baseName = when (type) {
            AnimationEditorNodeType.NOTIFY_STATE -> "NewNotifyState"
            AnimationEditorNodeType.NOTIFY -> selectedManagedNameFor(type) ?: uniqueNotifyName(type, "NewNotify")
            AnimationEditorNodeType.SYNC_MARKER -> syncMarkerName ?: selectedManagedNameFor(type) ?: uniqueNotifyName(type, "NewSyncMarker")
        }
        return addNodeInternal(type, baseName, time, trackIndex)
    }

    fun addTypedNotify(
        type: String,
        time: Float,
        trackIndex: Int
    ): AnimationEditorNotifyNode {
        // Unknown types fall back to the LegacyScript descriptor.
        val descriptor = AnimationEditorNotifyCatalog.descriptor(type) ?: AnimationNotifyCatalog.descriptor("LegacyScript")!!
        val nodeType = when (descriptor.kind) {
            AnimationNotifyKind.POINT -> AnimationEditorNodeType.NOTIFY
            AnimationNotifyKind.STATE -> AnimationEditorNodeType.NOTIFY_STATE
        }
        val start = clampTime(time)
        // Point notifies last one frame. States last 1/3 s, cut to the time left. With a 1.0 s
        // timeline and a start of 0.9, that gives 0.1 s.
        val duration = when (descriptor.kind) {
            AnimationNotifyKind.POINT -> 0.033333335f
            AnimationNotifyKind.STATE -> clampNotifyStateDuration(
                start,
                0.33333334f
                    .coerceAtMost((timelineLength - start).coerceAtLeast(MIN_NOTIFY_STATE_DURATION))
            )
        }
        val fields = descriptor.defaultFields()
        val customPayload = LinkedHashMap<String, Any?>()
        // The track list grows first, so the node's track index always has a name.
        ensureTrack(trackIndex)
        val node = AnimationEditorNotifyNode(
            guid = UUID.randomUUID(),
            name = typedNotifyNodeName(descriptor.type, fields),
            nodeType = nodeType,
            trackIndex = trackIndex.coerceAtLeast(0),
            startTime = start,
            duration = duration,
            payloadClass = TypedAnimationNotifyScriptCodec.fieldsToEditorText(descriptor.type, fields),
            typedNotifyType = descriptor.type,
            typedFields = fields,
            customPayload = customPayload
        )
        nodes += node
        selectedNodeGuids.clear()
        selectedNodeGuids += node.guid
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        markDirty()
        return node
    }

    fun addActionSection(time: Float): AnimationEditorNotifyNode {
        if (activeActionId == null) throw IllegalArgumentException("必须先打开 Action。")
        // The section is added through addTypedNotify and then adjusted. Each step calls
        // markDirty, so the adjustments form a second undo step.
        val node = addTypedNotify("dbe:section", snapTimelineTime(time), 0)
        node.name = uniqueSectionName()
        node.trackIndex = 0
        node.notifyGraphRef = ""
        markDirty()
        return node
    }

    fun addNodeWithManagedName(type: AnimationEditorNodeType, name: String, time: Float, trackIndex: Int): AnimationEditorNotifyNode? {
        if (type !in MANAGED_NOTIFY_TYPES) return null
        val safeName = normalizeManagedNotifyName(name) ?: return null
        // The name must already exist without regard to case. The stored spelling is used for the
        // new node.
        val existing = notifyNameItems().firstOrNull { it.nodeType == type && it.name.equals(safeName, true) }?.name ?: return null
        return addNodeInternal(type, existing, time, trackIndex)
    }

    private fun addNodeInternal(type: AnimationEditorNodeType, name: String, time: Float, trackIndex: Int): AnimationEditorNotifyNode {
        ensureTrack(trackIndex)
        val safeTime = clampTime(time)
        val safeTrack = trackIndex.coerceAtLeast(0)
        // Notify payloads default to the "// notify:<name>" header that renameNotifyNode keeps in
        // step with the name.
        val node = AnimationEditorNotifyNode(
            UUID.randomUUID(),
            name,
            type,
            safeTrack,
            safeTime,
            duration = 0.033333335f.coerceAtMost((timelineLength - safeTime).coerceAtLeast(0.033333335f)),
            payloadClass = when (type) {
                AnimationEditorNodeType.NOTIFY_STATE -> "AnimNotify.State"
                AnimationEditorNodeType.NOTIFY -> "// notify:$name"
                AnimationEditorNodeType.SYNC_MARKER -> ""
            }
        )
        nodes += node
        selectedNodeGuids.clear()
        selectedNodeGuids += node.guid
        selectedTrackIndex = null
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        markDirty()
        return node
    }

    fun createManagedNotifyName(type: AnimationEditorNodeType): AnimationEditorNotifyNameItem? {
        if (type !in MANAGED_NOTIFY_TYPES) return null
        // The transaction makes the declaration and the change of selection a single undo step.
        beginUndoTransaction()
        try {
            val base = if (type == AnimationEditorNodeType.SYNC_MARKER) "NewSyncMarker" else "NewNotify"
            val name = uniqueNotifyName(type, base)
            declaredNotifyNames += ManagedNotifyName(type, name)
            selectedNodeGuids.clear()
            selectedTrackIndex = null
            selectedBone = null
            clearCurveSelection()
            selectNotifyName(type, name)
            markDirty()
            return selectedNotifyNameItem()
        } finally {
            endUndoTransaction()
        }
    }

    /**
     * Duplicates through a relative paste, so the copies keep their spacing and track offsets.
     */
    fun duplicateSelectedAt(time: Float, trackIndex: Int): Int {
        val copied = selectedNodes()
        return pasteNodesAt(copied, time, trackIndex, AnimationEditorPasteMode.RELATIVE_TO_CURSOR)
    }

    fun pasteNodesDisabledReason(
        copied: List<AnimationEditorNotifyNode>,
        time: Float,
        trackIndex: Int,
        mode: AnimationEditorPasteMode = AnimationEditorPasteMode.RELATIVE_TO_CURSOR,
    ): String? {
        if (copied.isEmpty()) return aeText("paste.nodes.empty_clipboard")
        if (!time.isFinite()) return aeText("paste.time_invalid")
        if (trackIndex < 0) return aeText("paste.track_invalid")
        val duration = timelineLength.coerceAtLeast(0f)
        // Times and tracks are offset from the earliest node and the lowest track, so copies keep
        // their layout around the paste point.
        val minStart = copied.minOf { it.startTime }
        val minTrack = copied.minOf { it.trackIndex }
        val starts = copied.map { node ->
            when (mode) {
                AnimationEditorPasteMode.RELATIVE_TO_CURSOR -> time + (node.startTime - minStart)
                AnimationEditorPasteMode.ABSOLUTE_TIME -> time
                AnimationEditorPasteMode.ORIGINAL_TIME -> node.startTime
            }
        }
        // Every pasted start must fall inside the timeline, and a state must also end within it,
        // with 0.0001 s of slack.
        if (starts.any { !it.isFinite() || it < 0f || it > duration }) {
            return aeText("paste.nodes.outside_length")
        }
        copied.zip(starts).forEach { (node, start) ->
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE && start + node.duration > duration + 0.0001f) {
                return aeText("paste.nodes.state_past_end")
            }
        }
        val tracks = copied.map { node ->
            when (mode) {
                AnimationEditorPasteMode.RELATIVE_TO_CURSOR,
                AnimationEditorPasteMode.ABSOLUTE_TIME ->
                    trackIndex + (node.trackIndex - minTrack)

                AnimationEditorPasteMode.ORIGINAL_TIME -> node.trackIndex
            }
        }
        if (tracks.any { it < 0 }) {
            return aeText("paste.nodes.invalid_track")
        }
        return null
    }

    fun pasteNodesAt(
        copied: List<AnimationEditorNotifyNode>,
        time: Float,
        trackIndex: Int,
        mode: AnimationEditorPasteMode = AnimationEditorPasteMode.RELATIVE_TO_CURSOR,
        appendCopySuffix: Boolean = false,
    ): Int {
        // Uses the same checks as pasteNodesDisabledReason, so a paste that cannot happen changes
        // nothing.
        if (pasteNodesDisabledReason(copied, time, trackIndex, mode) != null) return 0
        val minStart = copied.minOf { it.startTime }
        val minTrack = copied.minOf { it.trackIndex }
        val safeTime = clampTime(time)
        val safeTrack = trackIndex.coerceAtLeast(0)
        selectedNodeGuids.clear()
        selectedBone = null
        clearCurveSelection()
        clearNotifyNameSelection()
        copied.forEach { node ->
            val startTime = when (mode) {
                AnimationEditorPasteMode.RELATIVE_TO_CURSOR -> safeTime + (node.startTime - minStart)
                AnimationEditorPasteMode.ABSOLUTE_TIME -> safeTime
                AnimationEditorPasteMode.ORIGINAL_TIME -> node.startTime
            }
            val nextTrack = when (mode) {
                AnimationEditorPasteMode.RELATIVE_TO_CURSOR,
                AnimationEditorPasteMode.ABSOLUTE_TIME ->
                    safeTrack + (node.trackIndex - minTrack)

                AnimationEditorPasteMode.ORIGINAL_TIME -> node.trackIndex
            }.coerceAtLeast(0)
            val isActionSection = node.isActionSection
            // Plain notifies and window types registered with notify graph support get a fresh
            // graph reference. Action sections never do.
            val supportsGraph = !isActionSection &&
                (node.nodeType == AnimationEditorNodeType.NOTIFY || ActionWindowTypeRegistry.standard().supportsNotifyGraph(node.typedNotifyType))
            val newGuid = UUID.randomUUID()
            val newGraphRef = if (supportsGraph) UUID.randomUUID().toString() else ""
            // Sections get a fresh unique name and always sit on track 0.
            val newName = if (isActionSection) {
                uniqueSectionName()
            } else if (appendCopySuffix) {
                "${node.name} 副本"
            } else {
                node.name
            }
            val pasted = node.copy(
                guid = newGuid,
                name = newName,
                trackIndex = if (isActionSection) 0 else nextTrack,
                startTime = clampTime(startTime),
                typedFields = LinkedHashMap(node.typedFields),
                notifyGraphRef = newGraphRef,
                clipboardNotifyGraphJson = null
            )
            if (pasted.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                pasted.duration = clampNotifyStateDuration(pasted.startTime, pasted.duration)
            }
            if (!pasted.isActionSection) ensureTrack(pasted.trackIndex)
            nodes += pasted
            if (supportsGraph) {
                // Registered so the copy tracker can duplicate the source node's graph under the
                // new reference.
                AnimationEditorNotifyGraphCopyTracker.register(
                    this,
                    AnimationEditorNotifyGraphCopy(
                        actionId = activeActionId,
                        sourceRef = node.notifyGraphRef,
                        targetRef = pasted.notifyGraphRef,
                        sourceJson = node.clipboardNotifyGraphJson
                    )
                )
            }
            selectedNodeGuids += pasted.guid
        }
        markDirty()
        // Every pasted node was selected, so this equals the number pasted.
        return selectedNodeGuids.size
    }

    fun appendNotifyTrack(): Int {
        return insertNotifyTrack(trackNames.size)
    }

    fun insertNotifyTrackBefore(trackIndex: Int): Int {
        return insertNotifyTrack(trackIndex.coerceIn(0, trackNames.size))
    }

    fun renameSelectedTrack(value: String): Boolean {
        val index = selectedTrackIndex ?: return false
        return renameNotifyTrack(index, value)
    }

    fun renameNotifyTrack(trackIndex: Int, value: String): Boolean {
        if (trackIndex !in trackNames.indices) return false
        val safeName = value.trim()
        if (safeName.isBlank()) return false
        trackNames[trackIndex] = safeName
        markDirty()
        return true
    }

    /**
     * Only an empty track can be deleted, and never the last one. Action sections are ignored both
     * in the check and in the shift of later tracks.
     */
    fun deleteNotifyTrack(trackIndex: Int): Boolean {
        if (trackIndex !in trackNames.indices || trackNames.size <= 1) return false
        if (nodes.any { !it.isActionSection && it.trackIndex == trackIndex }) return false
        trackNames.removeAt(trackIndex)
        nodes.forEach { if (!it.isActionSection && it.trackIndex > trackIndex) it.trackIndex -= 1 }
        // The selection follows its track down by one, or clears when that track was deleted.
        selectedTrackIndex = when {
            selectedTrackIndex == null -> null
            selectedTrackIndex == trackIndex -> null
            selectedTrackIndex!! > trackIndex -> selectedTrackIndex!! - 1
            else -> selectedTrackIndex
        }
        markDirty()
        return true
    }

    fun deleteSelectedTrackIfActive(): Boolean {
        return selectedTrackIndex?.let { deleteNotifyTrack(it) } ?: false
    }

    fun deleteSelected() {
        if (selectedNodeGuids.isEmpty()) return
        nodes.removeIf { it.guid in selectedNodeGuids }
        selectedNodeGuids.clear()
        clearNotifyNameSelection()
        markDirty()
    }

    fun renameSelectedNotifyName(value: String): Boolean {
        val type = selectedNotifyNameType ?: return false
        val oldName = selectedNotifyName ?: return false
        val validation = validateSelectedNotifyName(value)
        if (validation != AnimationEditorNotifyNameValidation.OK) return false
        val newName = value.trim()
        // An unchanged name counts as success without marking dirty.
        if (newName == oldName) return true
        val oldKey = ManagedNotifyName(type, oldName)
        // A declaration moves to the new name only if one existed under the old name.
        val declarationRemoved = declaredNotifyNames.remove(oldKey)
        if (declarationRemoved) declaredNotifyNames += ManagedNotifyName(type, newName)
        var changed = false
        nodes
            .filter { !it.isActionSection && it.nodeType == type && it.name == oldName }
            .forEach { node ->
                renameNotifyNode(node, newName)
                changed = true
            }
        if (!changed && !declarationRemoved) return false
        selectedNotifyName = newName
        markDirty()
        return true
    }

    /**
     * Checks run in order: selection, blank name, illegal characters, clashes ignoring case, then
     * whether the old name still exists.
     */
    fun validateSelectedNotifyName(value: String): AnimationEditorNotifyNameValidation {
        val type = selectedNotifyNameType
        val oldName = selectedNotifyName
        if (type == null || oldName == null) return AnimationEditorNotifyNameValidation.NO_SELECTION
        val newName = value.trim()
        if (newName.isBlank()) return AnimationEditorNotifyNameValidation.EMPTY
        if (newName.any { it.isISOControl() || it in MANAGED_NOTIFY_NAME_FORBIDDEN }) {
            return AnimationEditorNotifyNameValidation.ILLEGAL_CHAR
        }
        if (!canUseNotifyName(type, newName, oldName)) return AnimationEditorNotifyNameValidation.DUPLICATE
        if (!notifyNameExists(type, oldName)) return AnimationEditorNotifyNameValidation.NOT_FOUND
        return AnimationEditorNotifyNameValidation.OK
    }

    private fun replaceFindReplaceReferences(selectedOnly: Boolean): Int {
        val type = findReplaceType ?: return 0
        val search = findReplaceSearch.trim()
        // The replacement must be a valid managed name. Replacing a name with itself renames
        // nothing.
        val replacement = normalizeManagedNotifyName(findReplaceReplacement) ?: return 0
        if (search.isBlank() || replacement == search) return 0
        val selectedGuids = selectedNodeGuids.toSet()
        var count = 0
        nodes
            .asSequence()
            .filter { selectedOnly.not() || it.guid in selectedGuids }
            .filter { !it.isActionSection && it.nodeType == type && it.name == search }
            .forEach { node ->
                renameNotifyNode(node, replacement)
                count += 1
            }
        if (count == 0) return 0
        if (selectedNotifyNameType == type && selectedNotifyName == search) {
            selectedNotifyName = replacement
        }
        // Search and replacement both become the new name, so running the same replace again finds
        // nothing.
        findReplaceSearch = replacement
        findReplaceReplacement = replacement
        markDirty()
        return count
    }

    fun deleteSelectedNotifyName(): Boolean {
        val type = selectedNotifyNameType ?: return false
        val name = selectedNotifyName ?: return false
        val declarationRemoved = declaredNotifyNames.remove(ManagedNotifyName(type, name))
        val removed = nodes.removeIf { !it.isActionSection && it.nodeType == type && it.name == name }
        if (!removed && !declarationRemoved) return false
        selectedNodeGuids.clear()
        clearNotifyNameSelection()
        markDirty()
        return true
    }

    fun selectedNotifyReferences(): List<AnimationEditorNotifyNode> {
        val type = selectedNotifyNameType ?: return emptyList()
        val name = selectedNotifyName ?: return emptyList()
        return nodes.filter { !it.isActionSection && it.nodeType == type && it.name == name }
    }

    fun updateSelectedName(value: String) {
        val nextName = value.trim()
        if (nextName.isBlank()) return
        var changed = false
        // Action section names must stay unique without regard to case. A clashing section is
        // skipped while the other nodes are still renamed.
        selectedNodes().forEach { node ->
            val sectionDuplicate = node.isActionSection &&
                nodes.any { other ->
                    other.guid != node.guid &&
                        other.isActionSection &&
                        other.name.equals(nextName, ignoreCase = true)
                }
            if (sectionDuplicate) return@forEach
            if (node.name == nextName) return@forEach
            val oldName = node.name
            renameNotifyNode(node, nextName)
            // Other sections whose nextSection pointed at the old name are updated as well.
            if (node.isActionSection) updateSectionReferences(oldName, nextName)
            changed = true
        }
        if (changed) markDirty()
    }

    fun updateSelectedTime(raw: String) {
        // Accepts seconds or frame input (see parseSecondsOrFrames). Every selected node moves to
        // the same start.
        val seconds = parseSecondsOrFrames(raw) ?: return
        val nextStartTime = clampTime(seconds)
        var changed = false
        selectedNodes().forEach { node ->
            val oldStart = node.startTime
            val oldDuration = node.duration
            node.startTime = nextStartTime
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                node.duration = clampNotifyStateDuration(node.startTime, node.duration)
            }
            if (nodeTimingChanged(node, oldStart, oldDuration)) changed = true
        }
        if (changed) markDirty()
    }

    /**
     * Only notify states change. Point notifies and sync markers ignore the duration.
     */
    fun updateSelectedDuration(raw: String) {
        val seconds = parseSecondsOrFrames(raw) ?: return
        var changed = false
        selectedNodes().forEach { node ->
            if (node.nodeType != AnimationEditorNodeType.NOTIFY_STATE) return@forEach
            val oldDuration = node.duration
            node.duration = clampNotifyStateDuration(node.startTime, seconds)
            if (abs(node.duration - oldDuration) > 0.0001f) {
                changed = true
            }
        }
        if (changed) markDirty()
    }

    /**
     * A negative track becomes 0, and the track list grows first.
     */
    fun updateSelectedTrack(raw: String) {
        val nextTrack = raw.trim().toIntOrNull()?.coerceAtLeast(0) ?: return
        ensureTrack(nextTrack)
        selectedNodes().forEach { it.trackIndex = nextTrack }
        markDirty()
    }

    fun updateSelectedPayload(value: String) {
        var changed = false
        selectedNodes().forEach { node ->
            if (node.isStandardTypedNotify) return@forEach
            // Standard typed notifies are edited through their fields and are skipped above. Other
            // typed notifies must parse, else they stay untouched. Plain nodes take the raw text.
            if (node.isTypedNotify) {
                val parsed = TypedAnimationNotifyScriptCodec.parseEditorFields(node.typedNotifyType, value)
                    ?: return@forEach
                node.typedFields = parsed
                node.payloadClass = TypedAnimationNotifyScriptCodec.fieldsToEditorText(
                    node.typedNotifyType,
                    parsed,
                )
            } else {
                node.payloadClass = value
            }
            changed = true
        }
        if (changed) markDirty()
    }

    fun selectedTypedDescriptor(): AnimationNotifyDescriptor? {
        val node = selectedNode() ?: return null
        return if (node.isStandardTypedNotify) {
            AnimationEditorNotifyCatalog.descriptor(node.typedNotifyType)
        } else {
            null
        }
    }

    fun isSelectedLegacyScript(): Boolean {
        return selectedNode()?.isLegacyScriptNotify == true
    }

    /**
     * The value is parsed against the field's schema and then normalized by the descriptor. A
     * field that cannot be parsed, or that ends up unchanged, leaves the node as it was.
     */
    fun updateSelectedTypedField(fieldName: String, rawValue: Any?): Boolean {
        var changed = false
        selectedNodes().forEach { node ->
            if (!node.isStandardTypedNotify) return@forEach
            val descriptor = AnimationEditorNotifyCatalog.descriptor(node.typedNotifyType) ?: return@forEach
            val schema = descriptor.fields.firstOrNull { it.name == fieldName } ?: return@forEach
            val parsed = parseTypedFieldValue(schema, rawValue) ?: return@forEach
            val nextFields = LinkedHashMap(node.typedFields)
            nextFields[fieldName] = parsed
            val normalized = descriptor.normalizeFields(nextFields)
            if (normalized == node.typedFields) return@forEach
            node.typedFields = normalized
            node.payloadClass = TypedAnimationNotifyScriptCodec.fieldsToEditorText(
                node.typedNotifyType,
                normalized,
            )
            changed = true
        }
        if (changed) markDirty()
        return changed
    }

    /**
     * Unlike withAddedCustomPayloadField, keys here start at "field1".
     */
    fun addSelectedCustomPayloadField(afterFieldName: String? = null): Boolean {
        return updateSelectedCustomPayload { payload ->
            // Pick the first unused "fieldN" key and insert it after afterFieldName, or at the end.
            var index = 1
            while ("field$index" in payload) index++
            val newFieldName = "field$index"
            val next = LinkedHashMap<String, Any?>()
            var inserted = false
            payload.forEach { (key, fieldValue) ->
                next[key] = fieldValue
                if (key == afterFieldName) {
                    next[newFieldName] = ""
                    inserted = true
                }
            }
            if (!inserted) next[newFieldName] = ""
            next
        }
    }

    fun removeSelectedCustomPayloadField(fieldName: String): Boolean {
        return updateSelectedCustomPayload { payload ->
            payload - fieldName
        }
    }

    /**
     * Renaming to a name already in the payload changes nothing.
     */
    fun renameSelectedCustomPayloadField(fieldName: String, newFieldName: String): Boolean {
        return updateSelectedCustomPayload { payload ->
            if (newFieldName in payload) {
                payload
            } else {
                payload.entries.associate { (key, fieldValue) ->
                    (if (key == fieldName) newFieldName else key) to fieldValue
                }
            }
        }
    }

    /**
     * Only existing fields are updated. The value is stored as the raw string.
     */
    fun updateSelectedCustomPayloadField(fieldName: String, rawValue: String): Boolean {
        return updateSelectedCustomPayload { payload ->
            if (fieldName in payload) payload + (fieldName to rawValue) else payload
        }
    }

    private fun updateSelectedCustomPayload(transform: (Map<String, Any?>) -> Map<String, Any?>): Boolean {
        var changed = false
        selectedNodes().forEach { node ->
            if (!node.supportsAttackHitboxCustomFields) return@forEach
            val nextPayload = transform(node.customPayload)
            // Only attack and collision window notifies are edited. An equal result means no
            // change.
            if (nextPayload == node.customPayload) return@forEach
            node.customPayload = nextPayload
            changed = true
        }
        if (changed) markDirty()
        return changed
    }

    fun updateSelectedTriggerWeight(raw: String) {
        val weight = raw.trim().toFloatOrNull() ?: return
        selectedNodes().forEach { it.triggerWeight = weight.coerceIn(0f, 1f) }
        markDirty()
    }

    /**
     * Typed data and custom payload are cleared, so the node becomes a plain node of the new type.
     */
    fun replaceSelectedType(type: AnimationEditorNodeType) {
        selectedNodes().forEach { node ->
            node.nodeType = type
            node.duration = if (type == AnimationEditorNodeType.NOTIFY_STATE) {
                clampNotifyStateDuration(node.startTime, node.duration)
            } else {
                // one frame at 30 fps
                0.033333335f
            }
            if (type == AnimationEditorNodeType.SYNC_MARKER) node.payloadClass = ""
            if (type == AnimationEditorNodeType.NOTIFY && node.payloadClass.isBlank()) {
                node.payloadClass = "// notify:${node.name}"
            }
            node.typedNotifyType = ""
            node.typedFields = emptyMap()
            node.customPayload = emptyMap()
        }
        markDirty()
    }

    /**
     * Restores the state from the start of the open transaction, if there is one. Then the scrub
     * time and dirty flag from before the drag come back. The baseline is retaken so the rollback
     * is not recorded as a step.
     */
    fun rollbackExternalWindowDrag(scrubTimeBefore: Float, dirtyBefore: Boolean) {
        val before = transactionSnapshot
        cancelUndoTransaction()
        if (before != null) {
            restoreSnapshot(before)
        }
        scrubTime = scrubTimeBefore
        dirty = dirtyBefore
        undoBaseline = captureSnapshot()
    }

    fun moveSelected(deltaTime: Float, deltaTrack: Int) {
        val selected = selectedNodes()
        if (selected.isEmpty()) return
        var changed = false
        selected.forEach { node ->
            val oldStart = node.startTime
            val oldTrack = node.trackIndex
            val oldDuration = node.duration
            node.startTime = clampTime(node.startTime + deltaTime)
            // Action sections stay on track 0 and never add tracks.
            node.trackIndex = if (node.isActionSection) 0 else (node.trackIndex + deltaTrack).coerceAtLeast(0)
            if (!node.isActionSection) ensureTrack(node.trackIndex)
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                node.duration = clampNotifyStateDuration(node.startTime, node.duration)
            }
            changed = changed || node.startTime != oldStart || node.trackIndex != oldTrack || node.duration != oldDuration
        }
        if (changed) markDirty()
    }

    fun alignSelectedNodesToTime(time: Float = scrubTime): Int {
        val selected = selectedNodes()
        if (selected.isEmpty()) return 0
        val target = clampTime(time)
        var changed = 0
        selected.forEach { node ->
            val oldStart = node.startTime
            val oldDuration = node.duration
            node.startTime = target
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                node.duration = clampNotifyStateDuration(node.startTime, node.duration)
            }
            if (nodeTimingChanged(node, oldStart, oldDuration)) changed++
        }
        if (changed > 0) markDirty()
        return changed
    }

    /**
     * Start and end snap separately. Example: start 0.51 with duration 0.2 becomes 0.5 to 0.7.
     */
    fun snapSelectedNodesToFrames(): Int {
        val selected = selectedNodes()
        if (selected.isEmpty()) return 0
        var changed = 0
        selected.forEach { node ->
            val oldStart = node.startTime
            val oldDuration = node.duration
            val nextStart = clampTime(snapToFrame(node.startTime))
            node.startTime = nextStart
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                // The end is snapped from the old start and duration, before the start moved.
                val nextEnd = clampTime(snapToFrame(oldStart + oldDuration))
                node.duration = clampNotifyStateDuration(nextStart, nextEnd - nextStart)
            }
            if (nodeTimingChanged(node, oldStart, oldDuration)) changed++
        }
        if (changed > 0) markDirty()
        return changed
    }

    /**
     * The first and last nodes stay in place and the others are spaced evenly between them. Starts
     * 0, 0.1 and 1.0 become 0, 0.5 and 1.0.
     */
    fun distributeSelectedNodesEvenly(): Int {
        val selected = selectedNodes()
            .sortedWith(compareBy<AnimationEditorNotifyNode> { it.startTime }.thenBy { it.trackIndex }.thenBy { it.name })
        if (selected.size < 3) return 0
        val first = selected.first().startTime
        val last = selected.last().startTime
        if (kotlin.math.abs(last - first) <= 0.0001f) return 0
        val step = (last - first) / (selected.size - 1)
        var changed = 0
        selected.forEachIndexed { index, node ->
            if (index == 0 || index == selected.lastIndex) return@forEachIndexed
            val oldStart = node.startTime
            val oldDuration = node.duration
            node.startTime = clampTime(first + step * index)
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                node.duration = clampNotifyStateDuration(node.startTime, node.duration)
            }
            if (nodeTimingChanged(node, oldStart, oldDuration)) changed++
        }
        if (changed > 0) markDirty()
        return changed
    }

    fun resizeNotifyStateStart(guid: UUID, rawTime: Float): Boolean {
        val node = nodes.firstOrNull { it.guid == guid && it.nodeType == AnimationEditorNodeType.NOTIFY_STATE } ?: return false
        val oldStart = node.startTime
        val oldDuration = node.duration
        val oldEnd = node.endTime.coerceAtMost(timelineLength.coerceAtLeast(0f))
        // The end stays fixed, and the start stops one minimum duration before it.
        val nextStart = clampTime(rawTime).coerceAtMost((oldEnd - MIN_NOTIFY_STATE_DURATION).coerceAtLeast(0f))
        node.startTime = nextStart
        node.duration = (oldEnd - nextStart).coerceAtLeast(MIN_NOTIFY_STATE_DURATION)
        if (!nodeTimingChanged(node, oldStart, oldDuration)) return false
        markDirty()
        return true
    }

    /**
     * Only the four built-in action curve names are protected.
     */
    fun canRemoveCurve(name: String?): Boolean {
        return name != null &&
            name != actionBlendCurveName() &&
            name != actionRootMotionCurveName() &&
            name != actionHeadLookCurveName() &&
            name != actionCameraCurveName()
    }

    fun resizeNotifyStateEnd(guid: UUID, rawTime: Float): Boolean {
        val node = nodes.firstOrNull { it.guid == guid && it.nodeType == AnimationEditorNodeType.NOTIFY_STATE } ?: return false
        val oldStart = node.startTime
        val oldDuration = node.duration
        val maxEnd = timelineLength.coerceAtLeast(0f)
        // The end stays at least one minimum duration after the start, but not past the timeline
        // end.
        val nextEnd = clampTime(rawTime).coerceAtLeast((node.startTime + MIN_NOTIFY_STATE_DURATION).coerceAtMost(maxEnd))
        node.duration = (nextEnd - node.startTime).coerceAtLeast(MIN_NOTIFY_STATE_DURATION)
        if (!nodeTimingChanged(node, oldStart, oldDuration)) return false
        markDirty()
        return true
    }

    fun snapTimelineTime(
        rawTime: Float,
        forceFrameSnap: Boolean = false,
        // A null tolerance falls back to the focus snapper's default radius.
        focusToleranceSeconds: Float? = null
    ): Float {
        // Steps run in order: clamp, frame snap, snap to notify boundaries, snap to focus times,
        // clamp again.
        var value = clampTime(rawTime)
        if (snapToFrames || forceFrameSnap) value = snapToFrame(value)
        if (snapToNotifies) value = snapToNearestEventBoundary(value)
        val focusTimes = timelineFocusTimes()
        value = focusToleranceSeconds
            ?.let { AnimationEditorTimelineFocusSnap.snap(value, focusTimes, it) }
            ?: AnimationEditorTimelineFocusSnap.snap(value, focusTimes)
        return clampTime(value)
    }

    /**
     * Focus points are both timeline ends, each segment's start and end, and the starts of
     * notifies and states. State ends and sync markers are not included.
     */
    private fun timelineFocusTimes(): List<Float> {
        val times = mutableListOf(0f, timelineLength)
        actionSegments.forEach { segment ->
            val start = segment.startTime.toFloat()
            times += start
            times += start + actionSegmentDuration(segment)
        }
        nodes.asSequence()
            .filter { it.nodeType == AnimationEditorNodeType.NOTIFY || it.nodeType == AnimationEditorNodeType.NOTIFY_STATE }
            .mapTo(times) { it.startTime }
        return times
    }

    /**
     * Trims the clip start. Point notifies before the cut and states ending at or before it are
     * deleted, and everything else moves back by the cut. Cutting 1.0 s from a 3 s clip leaves 2
     * s.
     */
    fun cropBefore(rawTime: Float): Boolean {
        val cut = clampTime(rawTime)
        if (cut <= 0f) return false
        val oldLength = currentAnimation.animationLength.coerceAtLeast(0f)
        val newLength = (oldLength - cut).coerceAtLeast(0f)

        nodes.removeAll { node ->
            when (node.nodeType) {
                AnimationEditorNodeType.NOTIFY, AnimationEditorNodeType.SYNC_MARKER -> node.startTime < cut
                AnimationEditorNodeType.NOTIFY_STATE -> node.endTime <= cut
            }
        }
        nodes.forEach { node ->
            val oldEnd = node.endTime
            node.startTime = (node.startTime - cut).coerceAtLeast(0f).coerceAtMost(newLength)
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                val nextEnd = (oldEnd - cut).coerceAtLeast(node.startTime).coerceAtMost(newLength)
                node.duration = clampNotifyStateDuration(node.startTime, nextEnd - node.startTime, newLength)
            }
        }
        selectedNodeGuids.retainAll(nodes.mapTo(linkedSetOf()) { it.guid })

        // Bone keys shift by the cut, and transformKeyMap raises keys that fall below 0 to 0.
        currentAnimation = currentAnimation.copy(
            animationLength = newLength,
            bones = transformBoneKeys { time -> cropBeforeKeyTime(cut, time) }
        )
        transformPreservedTimelineScripts { time -> cropBeforeScriptTime(cut, time) }
        normalizeTimelineWindow((scrubTime - cut).coerceAtLeast(0f))
        markDirty()
        return true
    }

    /**
     * Trims the clip end. Point notifies after the end and states starting at or after it are
     * deleted, and states crossing it are shortened.
     */
    fun cropAfter(rawTime: Float): Boolean {
        val end = clampTime(rawTime)
        val oldLength = currentAnimation.animationLength.coerceAtLeast(0f)
        if (end >= oldLength) return false

        nodes.removeAll { node ->
            when (node.nodeType) {
                AnimationEditorNodeType.NOTIFY, AnimationEditorNodeType.SYNC_MARKER -> node.startTime > end
                AnimationEditorNodeType.NOTIFY_STATE -> node.startTime >= end
            }
        }
        nodes.forEach { node ->
            node.startTime = node.startTime.coerceAtMost(end)
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE && node.endTime > end) {
                node.duration = clampNotifyStateDuration(node.startTime, end - node.startTime, end)
            }
        }
        selectedNodeGuids.retainAll(nodes.mapTo(linkedSetOf()) { it.guid })

        currentAnimation = currentAnimation.copy(
            animationLength = end,
            bones = transformBoneKeys { time -> cropAfterKeyTime(end, time) }
        )
        transformPreservedTimelineScripts { time -> cropAfterScriptTime(end, time) }
        normalizeTimelineWindow(scrubTime.coerceAtMost(end))
        markDirty()
        return true
    }

    fun insertFrame(rawTime: Float): Boolean {
        return insertTime(rawTime, 0.033333335f)
    }

    fun appendFrameAtBeginning(): Boolean {
        return insertTime(0f, 0.033333335f)
    }

    /**
     * Only extends the length. No keys or nodes move.
     */
    fun appendFrameAtEnd(): Boolean {
        val frame = 0.033333335f
        val nextLength = currentAnimation.animationLength.coerceAtLeast(0f) + frame
        currentAnimation = currentAnimation.copy(animationLength = nextLength)
        normalizeTimelineWindow(scrubTime)
        markDirty()
        return true
    }

    /**
     * Shifts content earlier by the offset but keeps the clip length. Scripts and keys that would
     * go negative pile up at 0.
     */
    fun reZeroAt(rawTime: Float): Boolean {
        val offset = clampTime(rawTime)
        if (offset <= 0f) return false
        val length = currentAnimation.animationLength.coerceAtLeast(0f)

        nodes.forEach { node ->
            val oldEnd = node.endTime
            node.startTime = (node.startTime - offset).coerceAtLeast(0f).coerceAtMost(length)
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                val shiftedEnd = (oldEnd - offset).coerceAtLeast(node.startTime).coerceAtMost(length)
                node.duration = clampNotifyStateDuration(node.startTime, shiftedEnd - node.startTime, length)
            }
        }
        currentAnimation = currentAnimation.copy(
            bones = transformBoneKeys { time -> reZeroAtKeyTime(offset, time) }
        )
        transformPreservedTimelineScripts { time -> reZeroAtScriptTime(offset, time) }
        normalizeTimelineWindow(0f)
        markDirty()
        return true
    }

    fun stepPlayback(deltaSeconds: Float) {
        if (playbackMode == AnimationEditorPlaybackMode.STOPPED) return
        val signed = if (playbackMode == AnimationEditorPlaybackMode.REVERSE) -1f else 1f
        var next = scrubTime + deltaSeconds * playbackSpeed * signed
        val rangeStart = playbackRangeStart.coerceIn(0f, timelineLength.coerceAtLeast(0f))
        val rangeEnd = playbackRangeEnd.coerceIn(rangeStart, timelineLength.coerceAtLeast(0f))
        val span = rangeEnd - rangeStart
        // When looping, time wraps inside the range. Range 0..2 at 1.9 plus 0.2 becomes 0.1.
        if (loop && span > 0f) {
            while (next < rangeStart) next += span
            while (next > rangeEnd) next -= span
        } else {
            // Without looping, playback stops when it reaches either end.
            next = next.coerceIn(rangeStart, rangeEnd)
            if (next == rangeStart || next == rangeEnd) playbackMode = AnimationEditorPlaybackMode.STOPPED
        }
        scrubTime = next
    }

    fun scrubTo(value: Float) {
        scrubTime = clampTime(value)
    }

    /**
     * Moves by frames at 30 fps.
     */
    fun stepFrames(frames: Int) {
        if (frames == 0) return
        scrubTo(scrubTime + frames / 30f)
    }

    fun jumpToStart() {
        scrubTime = playbackRangeStart
        playbackMode = AnimationEditorPlaybackMode.STOPPED
    }

    fun jumpToEnd() {
        scrubTime = playbackRangeEnd
        playbackMode = AnimationEditorPlaybackMode.STOPPED
    }

    /**
     * After clamping, the end must be after the start. An empty timeline collapses the range to
     * 0..0.
     */
    fun setWorkingRange(start: Float, end: Float): Boolean {
        val range = normalizedRange(start, end) ?: return false
        workingRangeStart = range.first
        workingRangeEnd = range.second
        return true
    }

    /**
     * The scrub head is pulled inside the new playback range.
     */
    fun setPlaybackRange(start: Float, end: Float): Boolean {
        val normalized = normalizedRange(start, end) ?: return false
        playbackRangeStart = normalized.first
        playbackRangeEnd = normalized.second
        scrubTime = scrubTime.coerceIn(playbackRangeStart, playbackRangeEnd)
        return true
    }

    fun setWorkingRangeStart(time: Float): Boolean = setWorkingRange(time, workingRangeEnd)

    fun setWorkingRangeEnd(time: Float): Boolean = setWorkingRange(workingRangeStart, time)

    fun setPlaybackRangeStart(time: Float): Boolean = setPlaybackRange(time, playbackRangeEnd)

    fun setPlaybackRangeEnd(time: Float): Boolean = setPlaybackRange(playbackRangeStart, time)

    fun resetTimelineRanges() {
        val length = timelineLength
        workingRangeStart = 0f
        workingRangeEnd = length
        playbackRangeStart = 0f
        playbackRangeEnd = length
    }

    /**
     * The span is clamped to the extent and the start is shifted to fit. With extent 10, a request
     * for 8..14 becomes 4..10. The view is always assigned; the return value only reports whether
     * it moved.
     */
    fun setTimelineView(start: Float, end: Float): Boolean {
        if (!start.isFinite() || !end.isFinite() || end <= start) return false
        val extent = timelineExtent()
        val minimumSpan = 0.1f.coerceAtMost(extent)
        val span = (end - start).coerceIn(minimumSpan, extent)
        val nextStart = start.coerceIn(0f, (extent - span).coerceAtLeast(0f))
        val nextEnd = (nextStart + span).coerceAtMost(extent)
        val changed = abs(viewStart - nextStart) > 0.0001f || abs(viewEnd - nextEnd) > 0.0001f
        viewStart = nextStart
        viewEnd = nextEnd
        return changed
    }

    /**
     * Scales the span around the center. Span 4 at scale 0.5 around 5 gives 4..6.
     */
    fun zoomTimelineView(center: Float, scale: Float): Boolean {
        if (!center.isFinite() || !scale.isFinite() || scale <= 0f) return false
        val extent = timelineExtent()
        val span = (viewEnd - viewStart).coerceAtLeast(MIN_TIMELINE_VIEW_SPAN)
        val nextSpan = (span * scale).coerceIn(MIN_TIMELINE_VIEW_SPAN.coerceAtMost(extent), extent)
        val safeCenter = center.coerceIn(0f, extent)
        return setTimelineView(safeCenter - nextSpan / 2f, safeCenter + nextSpan / 2f)
    }

    // The visible timeline always spans at least 10 seconds, even for shorter clips.
    fun timelineExtent(): Float = max(DEFAULT_TIMELINE_EXTENT, timelineLength)

    fun panTimelineView(deltaSeconds: Float): Boolean {
        if (!deltaSeconds.isFinite() || abs(deltaSeconds) <= 0.0001f) return false
        return setTimelineView(viewStart + deltaSeconds, viewEnd + deltaSeconds)
    }

    /**
     * Truncates toward zero, so 0.99 frames gives frame 0.
     */
    fun frameAt(time: Float = scrubTime, fps: Int = DEFAULT_FPS): Int = (time * fps).toInt().coerceAtLeast(0)

    /**
     * Whole frames print as integers and fractional ones through formatSeconds: 0.05 s at 30 fps
     * gives "1.5".
     */
    fun frameLabelAt(time: Float = scrubTime, fps: Int = DEFAULT_FPS): String {
        val frame = (time * fps).coerceAtLeast(0f)
        val rounded = round(frame)
        return if (abs(frame - rounded) <= 0.0001f) rounded.toInt().toString() else formatSeconds(frame)
    }

    fun timelineTimeLabel(time: Float = scrubTime): String {
        val frame = frameAt(time)
        return when (timeDisplayFormat) {
            AnimationEditorTimeDisplayFormat.FRAMES -> "Frame $frame"
            AnimationEditorTimeDisplayFormat.SECONDS -> "${formatSeconds(time)}s"
            // An empty timeline shows 0%.
            AnimationEditorTimeDisplayFormat.PERCENTAGE -> {
                val duration = timelineLength.coerceAtLeast(0f)
                val ratio = if (duration <= 0f) 0f else (time / duration).coerceIn(0f, 1f)
                "${formatSeconds(ratio * 100f)}%"
            }

            AnimationEditorTimeDisplayFormat.SECONDS_AND_FRAMES -> "Frame $frame  ${formatSeconds(time)}s"
        }
    }

    fun timelineRulerLabel(time: Float = scrubTime): String {
        return when (timeDisplayFormat) {
            AnimationEditorTimeDisplayFormat.FRAMES -> "F${frameAt(time)}"
            AnimationEditorTimeDisplayFormat.SECONDS -> "${formatSeconds(time)}s"
            AnimationEditorTimeDisplayFormat.PERCENTAGE -> {
                val duration = timelineLength.coerceAtLeast(0f)
                val ratio = if (duration <= 0f) 0f else (time / duration).coerceIn(0f, 1f)
                "${formatSeconds(ratio * 100f)}%"
            }

            AnimationEditorTimeDisplayFormat.SECONDS_AND_FRAMES -> "${formatSeconds(time)}s"
        }
    }

    /**
     * Order: in action mode the overall, root motion, head look and camera curves, then per-bone
     * curves, then particle and material scope curves. Glow channels follow, but only when exactly
     * one particle window node is selected.
     */
    fun curveNames(): List<String> {
        // Only bones that drive particle or material scopes are exposed as curves.
        val boneCurves = currentAnimation.bones.keys
            .asSequence()
            .filter { boneId ->
                (boneId.startsWith(PARTICLE_SYSTEM_BONE_PREFIX) && notifyGuidForParticleScopeBone(boneId) != null) ||
                        (boneId.startsWith(MATERIAL_PARAMETER_BONE_PREFIX) && notifyGuidForMaterialScopeBone(boneId) != null)
            }
            .map { boneId ->
                when {
                    boneId.startsWith(PARTICLE_SYSTEM_BONE_PREFIX) -> cn.velvatec.ui.animation_editor.playback.particleSpeedCurveNameForSystemBone(
                        boneId
                    )!!
                    else -> cn.velvatec.ui.animation_editor.playback.materialParamCurveNameForBone(boneId)
                }
            }
            .sorted()
            .toList()
        // The particle and material scope curves are listed in both modes.
        val actionCurves = if (activeActionId != null) {
            listOf(
                actionBlendCurveName(),
                actionRootMotionCurveName(),
                actionHeadLookCurveName(),
                actionCameraCurveName()
            ) + actionBlend.boneCurves.map { actionBoneBlendCurveName(it.boneName) } + boneCurves
        } else {
            boneCurves
        }
        val selectedNode = selectedNodes().singleOrNull()
        val particleGlowCurves = selectedNode
            ?.takeIf { it.typedNotifyType == "dbe:particle_effect_window" }
            ?.let { node ->
                AnimationEditorParticleGlowCurveChannel.entries.map { channel ->
                    particleGlowCurveName(node.guid, channel)
                }
            }
            ?: emptyList()
        return actionCurves + particleGlowCurves
    }

    fun curveItems(): List<AnimationEditorCurveItem> = curveNames().mapNotNull { curveItem(it) }

    fun filteredCurveNames(): List<String> = filteredCurveItems().map { it.name }

    /**
     * Matches the display name or the internal name, ignoring case.
     */
    fun filteredCurveItems(): List<AnimationEditorCurveItem> {
        return curveItems().filter { curve ->
            curveSearchQuery.isBlank() ||
                    curve.displayName.contains(curveSearchQuery, ignoreCase = true) ||
                    curve.name.contains(curveSearchQuery, ignoreCase = true)
        }
    }

    fun curveDisplayName(name: String): String = curveItem(name)?.displayName ?: name

    fun buildEditedAnimation(): AnimationClip {
        // Raw scripts kept from the source clip go in first, so at any time key they come before
        // the managed lines.
        val managedTimeline = linkedMapOf<Float, MutableList<String>>()
        preservedTimelineScripts.entries
            .sortedBy { it.key }
            .forEach { (time, scripts) ->
                managedTimeline.getOrPut(time) { mutableListOf() }.addAll(scripts)
            }

        // Notify name declarations are emitted at time 0 in a fixed order (node type, then name),
        // so the output does not depend on set insertion order.
        declaredNotifyNames
            .sortedWith(compareBy<ManagedNotifyName>({ it.nodeType }, { it.name }))
            .forEach { item ->
                managedTimeline.getOrPut(0f) { mutableListOf() }.add(encodeManagedNotifyName(item))
            }

        nodes.asSequence()
            .filter { it.nodeType != AnimationEditorNodeType.SYNC_MARKER }
            .sortedBy { it.startTime }
            .forEach { node ->
                if (node.isTypedNotify) {
                    // Typed notifies are all stored at time 0 because each encoding carries its
                    // own start time.
                    managedTimeline.getOrPut(0f) { mutableListOf() }
                        .add(TypedAnimationNotifyScriptCodec.encode(node.toTypedNotifyData()))
                } else {
                    when (node.nodeType) {
                        AnimationEditorNodeType.NOTIFY_STATE -> {
                            managedTimeline.getOrPut(node.startTime) { mutableListOf() }
                                .add(encodeNotifyStateBegin(node))
                            // A state writes a begin line at its start and an end line at its end
                            // clamped to the timeline. The guid pairs them on load.
                            managedTimeline.getOrPut(clampTime(node.endTime)) { mutableListOf() }
                                .add(encodeNotifyStateEnd(node))
                        }

                        AnimationEditorNodeType.NOTIFY -> {
                            managedTimeline.getOrPut(node.startTime) { mutableListOf() }
                                .add(encodeNotify(node))
                        }

                        AnimationEditorNodeType.SYNC_MARKER -> Unit
                    }
                }
            }

        // Sync markers are written to the clip's marker list, not to the timeline.
        return currentAnimation.copy(
            timeline = linkedMapOf<Float, List<String>>().apply {
                managedTimeline.forEach { (time, scripts) ->
                    put(time, scripts.toList())
                }
            },
            syncMarkers = nodes.asSequence()
                .filter { it.nodeType == AnimationEditorNodeType.SYNC_MARKER }
                .map { AnimationSyncMarker(it.name, clampTime(it.startTime), it.trackIndex, it.guid) }
                .sorted()
                .toList()
        )
    }

    /**
     * Encoding errors are thrown rather than returned.
     */
    fun encodeEditedAnimationJson(): String {
        return AnimationClip.CODEC.encodeStart(JsonOps.INSTANCE, buildEditedAnimation())
            .getOrThrow()
            .toString()
    }

    fun payloadEditorText(node: AnimationEditorNotifyNode): String =
        if (node.isTypedNotify) {
            TypedAnimationNotifyScriptCodec.fieldsToEditorText(node.typedNotifyType, node.typedFields)
        } else {
            node.payloadClass
        }

    /**
     * Writes the rebuilt clip into the shared clip set, then parses it back. Node ids are written
     * into the scripts, so the selection survives the reload.
     */
    fun publishRuntimeSnapshot(markClean: Boolean) {
        val runtimeAnimation = buildEditedAnimation()
        animationSet.putAllAnimations(mapOf(currentAnimationName to runtimeAnimation))
        currentAnimation = runtimeAnimation
        reloadCurrentNodes()
        if (markClean) {
            markSaved()
        }
    }

    fun applyRuntimeSnapshot() {
        publishRuntimeSnapshot(markClean = true)
    }

    fun markExternalDraftDirty() {
        markDirty()
    }

    /**
     * Rewrites the nodes, and those kept in the undo and redo snapshots, after stored action ids
     * changed, so neither the document nor an undo brings back an old id. Marks nothing dirty.
     */
    internal fun transformStoredActionReferences(transform: (AnimationEditorNotifyNode) -> AnimationEditorNotifyNode) {
        // A fresh mutable list is built, so no undo entry shares the list with the document.
        nodes = nodes.mapTo(mutableListOf(), transform)
        undoStack.replaceAll { it.copy(nodes = it.nodes.map(transform)) }
        redoStack.replaceAll { it.copy(nodes = it.nodes.map(transform)) }
        undoBaseline = undoBaseline?.let { it.copy(nodes = it.nodes.map(transform)) }
    }

    /**
     * Only the baseline and the dirty flag change. Undo and redo history stay available.
     */
    fun markSaved() {
        undoBaseline = captureSnapshot()
        dirty = false
    }

    private fun AnimationEditorNotifyNode.toTypedNotifyData(): TypedAnimationNotifyData {
        val descriptor = AnimationEditorNotifyCatalog.descriptor(typedNotifyType)
        // Point notifies get a one-frame duration (30 fps)
        val duration = if (descriptor?.kind == AnimationNotifyKind.STATE) this.duration else 0.033333335f
        return TypedAnimationNotifyData(
            type = typedNotifyType,
            notifyName = name.ifBlank { typedNotifyNodeName(typedNotifyType, typedFields) },
            guid = guid,
            trackIndex = trackIndex.coerceAtLeast(0),
            startTime = startTime,
            duration = duration,
            fields = typedFields,
            customPayload = customPayload,
            branching = branching
        )
    }

    /**
     * Fields are normalized by the descriptor, and unknown types fall back to LegacyScript. Point
     * notifies get one frame whatever duration is stored.
     */
    private fun TypedAnimationNotifyData.toEditorNode(sourceKey: String): AnimationEditorNotifyNode {
        val descriptor = this.descriptor ?: AnimationNotifyCatalog.descriptor("LegacyScript")!!
        val nodeType = when (descriptor.kind) {
            AnimationNotifyKind.POINT -> AnimationEditorNodeType.NOTIFY
            AnimationNotifyKind.STATE -> AnimationEditorNodeType.NOTIFY_STATE
        }
        val normalizedFields = descriptor.normalizeFields(fields)
        return AnimationEditorNotifyNode(
            guid = guid,
            name = notifyName.ifBlank { typedNotifyNodeName(descriptor.type, normalizedFields) },
            nodeType = nodeType,
            trackIndex = trackIndex.coerceAtLeast(0),
            startTime = startTime,
            duration = if (nodeType == AnimationEditorNodeType.NOTIFY_STATE) duration else 0.033333335f,
            payloadClass = TypedAnimationNotifyScriptCodec.fieldsToEditorText(descriptor.type, normalizedFields),
            typedNotifyType = descriptor.type,
            typedFields = normalizedFields,
            customPayload = customPayload,
            branching = branching,
            sourceKey = sourceKey
        )
    }

    /**
     * Some types build a default name from a field: IkLock with boneName "hand_r" gives
     * "IkLock:hand_r", and MotionWarp without a mode gives "MotionWarp:rotation".
     */
    private fun typedNotifyNodeName(type: String, fields: Map<String, Any?>): String {
        return when (type) {
            "IkLock" -> fields["boneName"]?.toString()?.takeIf { it.isNotBlank() }?.let { "$type:$it" } ?: type
            "Footstep" -> fields["foot"]?.toString()?.takeIf { it.isNotBlank() }?.let { "$type:$it" } ?: type
            "MotionWarp" -> "$type:${fields["mode"]?.toString()?.takeIf { it.isNotBlank() } ?: "rotation"}"
            else -> type
        }
    }

    /**
     * Null means the value is rejected. Booleans accept true/1/yes/on and false/0/no/off. Enums
     * must match an option, ignoring case, and keep the input spelling.
     */
    private fun parseTypedFieldValue(schema: AuthoringFieldSchema, rawValue: Any?): Any? {
        return when (schema.type) {
            AuthoringFieldType.STRING -> rawValue?.toString() ?: ""
            AuthoringFieldType.FLOAT -> (rawValue as? Number)?.toDouble()
                ?: rawValue?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.toDoubleOrNull()
            AuthoringFieldType.INT -> (rawValue as? Number)?.toInt()
                ?: rawValue?.toString()?.trim()?.takeIf { it.isNotEmpty() }?.toIntOrNull()
            AuthoringFieldType.BOOLEAN -> when (rawValue) {
                is Boolean -> rawValue
                null -> null
                else -> when (rawValue.toString().trim().lowercase()) {
                    "true", "1", "yes", "on" -> true
                    "false", "0", "no", "off" -> false
                    else -> null
                }
            }
            AuthoringFieldType.ENUM -> rawValue?.toString()?.trim()?.takeIf { value ->
                schema.options.any { it.equals(value, ignoreCase = true) }
            }
            AuthoringFieldType.VEC3 -> parseTypedVec3(rawValue)
            AuthoringFieldType.JSON -> when (rawValue) {
                null -> null
                is JsonElement -> rawValue.deepCopy()
                is String -> runCatching { JsonParser.parseString(rawValue) }.getOrNull()
                is Map<*, *>, is Iterable<*>, is Array<*> -> Gson().toJsonTree(rawValue)
                else -> null
            }
            AuthoringFieldType.GAMEPLAY_TAG,
            AuthoringFieldType.BONE,
            AuthoringFieldType.SOCKET -> rawValue?.toString() ?: ""
        }
    }

    /**
     * Needs exactly three numbers. Text is split on commas, spaces and semicolons, so "1, 2 3"
     * gives [1.0, 2.0, 3.0]. Unparsable parts are dropped before the count is checked.
     */
    private fun parseTypedVec3(rawValue: Any?): List<Double>? {
        val values = when (rawValue) {
            null -> emptyList()
            is Iterable<*> -> rawValue.mapNotNull { part ->
                (part as? Number)?.toDouble() ?: part?.toString()?.toDoubleOrNull()
            }
            is Array<*> -> rawValue.mapNotNull { part ->
                (part as? Number)?.toDouble() ?: part?.toString()?.toDoubleOrNull()
            }
            else -> rawValue.toString()
                .split(',', ' ', ';')
                .filter { it.isNotBlank() }
                .mapNotNull { it.toDoubleOrNull() }
        }
        return values.takeIf { it.size == 3 }
    }

    /**
     * Uses the preferred name when the set has it, else the set's first clip.
     */
    private fun chooseInitialAnimation(preferredAnimationName: String?): String {
        val names = animationSet.animations.keys
        return when {
            preferredAnimationName != null && names.contains(preferredAnimationName) -> preferredAnimationName
            else -> names.firstOrNull() ?: "<empty>"
        }
    }

    /**
     * Unknown names and the current entry are ignored. Any forward entries are dropped before the
     * name is appended, and the oldest go first once the list exceeds 10.
     */
    private fun pushAssetHistory(name: String) {
        if (!animationSet.hasAnimation(name)) {
            return
        }
        if (assetHistory.getOrNull(assetHistoryIndex) == name) {
            return
        }
        if (assetHistoryIndex < assetHistory.lastIndex) {
            assetHistory.subList(assetHistoryIndex + 1, assetHistory.size).clear()
        }
        assetHistory += name
        while (assetHistory.size > MAX_ASSET_HISTORY) {
            assetHistory.removeAt(0)
        }
        assetHistoryIndex = assetHistory.lastIndex
    }

    private fun assetMatchesSearch(asset: AnimationEditorAsset): Boolean {
        return assetSearchQuery.isBlank() ||
            asset.animationName.contains(assetSearchQuery, ignoreCase = true) ||
            asset.modelIndex.location.toString().contains(assetSearchQuery, ignoreCase = true) ||
            asset.sourceFiles.any { it.contains(assetSearchQuery, ignoreCase = true) }
    }

    /**
     * Classifies each script the way reloadCurrentNodes does: typed notifies, name declarations,
     * state begins, ignored state ends, plain notifies, everything else raw. The track count is
     * the highest track seen plus one, so an empty clip reports 1.
     */
    private fun assetSummary(
        animationName: String,
        modelIndex: ModelIndex,
        animation: AnimationClip,
    ): AnimationEditorAssetSummary {
        var eventCount = 0
        var stateCount = 0
        var namedNotifyCount = 0
        var rawScriptCount = 0
        val rows = linkedSetOf<Int>()

        // The index runs across all timeline scripts, not per timeline key.
        animation.timeline.values.asSequence().flatten().forEachIndexed { index, script ->
            val first = script.lineSequence().firstOrNull()?.trim().orEmpty()
            val typedNotifies = TypedAnimationNotifyScriptCodec.decodeAll(
                script = script,
                fallbackKey = "summary:$animationName:$index",
            )
            if (typedNotifies.isNotEmpty()) {
                typedNotifies.forEach { notify ->
                    if (notify.kind == AnimationNotifyKind.STATE) {
                        stateCount += 1
                    } else {
                        eventCount += 1
                    }
                    rows += notify.trackIndex.coerceAtLeast(0)
                }
                return@forEachIndexed
            }
            when {
                parseManagedNotifyName(script) != null -> {
                    namedNotifyCount += 1
                }
                // The also-block records the state's track while the same call decides the branch.
                parseNotifyStateBegin(script)?.also { rows += it.trackIndex } != null -> {
                    stateCount += 1
                }
                first.startsWith("// notify_state_end:") -> Unit
                isNotifyScript(script) -> {
                    val notify = parseNotify(script, index)
                    eventCount += 1
                    rows += notify.trackIndex
                }
                else -> rawScriptCount += 1
            }
        }
        animation.syncMarkers.forEach { rows += it.trackIndex.coerceAtLeast(0) }

        return AnimationEditorAssetSummary(
            animationName = animationName,
            modelIndex = modelIndex,
            length = animation.animationLength,
            loop = animation.loop,
            boneCount = animation.bones.keys.count { !it.startsWith("_curve.") },
            curveCount = animation.bones.keys.count { it.startsWith("_curve.") },
            timelineKeyCount = animation.timeline.size,
            notifyCount = eventCount,
            notifyStateCount = stateCount,
            syncMarkerCount = animation.syncMarkers.size,
            managedNotifyNameCount = namedNotifyCount,
            scriptKeyCount = rawScriptCount,
            trackCount = (rows.maxOrNull() ?: 0) + 1,
        )
    }

    /**
     * Source-based filters compare the item's source, which this class never sets on the items it
     * creates.
     */
    private fun notifyNameMatchesFilter(item: AnimationEditorNotifyNameItem): Boolean {
        return when (notifyNameFilter) {
            AnimationEditorNotifyNameFilter.ALL -> true
            AnimationEditorNotifyNameFilter.CURRENT_SKELETON -> item.source == AnimationEditorNotifyNameSource.CURRENT_SKELETON
            AnimationEditorNotifyNameFilter.NOTIFIES -> item.nodeType == AnimationEditorNodeType.NOTIFY
            AnimationEditorNotifyNameFilter.SYNC_MARKERS -> item.nodeType == AnimationEditorNodeType.SYNC_MARKER
            AnimationEditorNotifyNameFilter.COMPATIBLE_ASSETS -> item.source == AnimationEditorNotifyNameSource.COMPATIBLE_ASSET
            AnimationEditorNotifyNameFilter.OTHER_ASSETS -> item.source == AnimationEditorNotifyNameSource.OTHER_ASSET
        }
    }

    private fun notifyNameMatchesSearch(item: AnimationEditorNotifyNameItem): Boolean {
        return notifyNameSearchQuery.isBlank() ||
            item.name.contains(notifyNameSearchQuery, ignoreCase = true) ||
            item.nodeType.label.contains(notifyNameSearchQuery, ignoreCase = true)
    }

    /**
     * Every node at or after the index moves down one track. The new track becomes the selection.
     */
    private fun insertNotifyTrack(index: Int): Int {
        val safeIndex = index.coerceIn(0, trackNames.size)
        trackNames.add(safeIndex, defaultTrackName())
        nodes.forEach { node ->
            if (node.trackIndex >= safeIndex) {
                node.trackIndex = node.trackIndex + 1
            }
        }
        selectedTrackIndex = safeIndex
        selectedNodeGuids.clear()
        clearNotifyNameSelection()
        markDirty()
        return safeIndex
    }

    /**
     * Counting starts at the track count and skips used names: with "Track 0" and "Track 2", the
     * new one is "Track 3".
     */
    private fun defaultTrackName(): String {
        var index = trackNames.size
        while (trackNames.contains("Track $index")) {
            index++
        }
        return "Track $index"
    }

    private fun clearNotifyNameSelection() {
        selectedNotifyNameType = null
        selectedNotifyName = null
    }

    private fun clearCurveSelection() {
        selectedCurveName = null
    }

    /**
     * Lookup order: particle glow name, then action weight curve name, then a "_curve.<name>" bone
     * of the clip.
     */
    private fun curveItem(name: String): AnimationEditorCurveItem? {
        particleGlowCurveByName(name)?.let { ref ->
            val times = particleGlowCurveKeyTimes(ref)
            return AnimationEditorCurveItem(name, times.size, times.firstOrNull(), times.lastOrNull(), ref.channel.displayName)
        }
        actionWeightCurveByName(name)?.let { curve ->
            val times = curve.resolvedKeys(timelineLength.toDouble()).map { it.time.toFloat() }
            return AnimationEditorCurveItem(name, times.size, times.firstOrNull(), times.lastOrNull(), actionWeightCurveDisplayName(name))
        }
        val bone = currentAnimation.bones[curveKey(name)] ?: return null
        val times = curveKeyTimes(bone)
        return AnimationEditorCurveItem(name, times.size, times.firstOrNull(), times.lastOrNull())
    }

    /**
     * Distinct key times of all three channels, ascending.
     */
    private fun curveKeyTimes(curve: AnimationBone): List<Float> =
        (curve.rotation.keys + curve.position.keys + curve.scale.keys).distinct().sorted()

    private fun selectedCurveBone(): AnimationBone? =
        selectedCurveName?.let { currentAnimation.bones[curveKey(it)] }

    /** A new bone with the given channels in place of this one's. */
    private fun AnimationBone.copy(
        rotation: LinkedHashMap<Float, AnimationKeyframe> = this.rotation,
        position: LinkedHashMap<Float, AnimationKeyframe> = this.position,
        scale: LinkedHashMap<Float, AnimationKeyframe> = this.scale,
    ): AnimationBone = AnimationBone(rotation, position, scale)

    /**
     * Replaces the bone in a copied map, so the clip value is never changed in place.
     */
    private fun replaceCurveBone(key: String, curve: AnimationBone) {
        val nextBones = LinkedHashMap(currentAnimation.bones)
        nextBones[key] = curve
        currentAnimation = currentAnimation.copy(bones = nextBones)
    }

    private fun nearestCurveKeyTime(curve: AnimationBone, time: Float): Float? =
        nearestCurveKeyTime(curveKeyTimes(curve), time)

    /** Closest key time, accepted only within one 60 fps frame of [time]. */
    private fun nearestCurveKeyTime(times: Collection<Float>, time: Float): Float? =
        times.minByOrNull { abs(it - time) }?.takeIf { abs(it - time) <= CURVE_KEY_TOLERANCE_SECONDS }

    /**
     * The scale channel is read first, then position, then rotation.
     */
    private fun AnimationBone.curveScalarAt(time: Float): Float? =
        scale.curveFrameAt(time)?.curveScalar()
            ?: position.curveFrameAt(time)?.curveScalar()
            ?: rotation.curveFrameAt(time)?.curveScalar()

    private fun LinkedHashMap<Float, AnimationKeyframe>.curveFrameAt(time: Float): AnimationKeyframe? =
        entries.firstOrNull { abs(it.key - time) <= CURVE_KEY_TOLERANCE_SECONDS }?.value

    /**
     * Takes the first finite component, in the order post.x, pre.x, post.y, pre.y, post.z, pre.z.
     */
    private fun AnimationKeyframe.curveScalar(): Float? =
        listOf(post.x, pre.x, post.y, pre.y, post.z, pre.z).firstNotNullOfOrNull { value ->
            value.toFloat().takeIf { it.isFinite() }
        }

    /**
     * The value goes in x, with y and z fixed at 1, so curveScalar reads it back from post.x.
     */
    private fun curveKeyFrame(value: Float): AnimationKeyframe {
        val vector = Vec3(value.toDouble(), 1.0, 1.0)
        return AnimationKeyframe(vector, vector, AnimationInterpolationType.LINEAR)
    }

    /**
     * Removes every key within tolerance of the time and returns a new map sorted by time.
     */
    private fun removeCurveKeyAt(
        source: LinkedHashMap<Float, AnimationKeyframe>,
        time: Float
    ): LinkedHashMap<Float, AnimationKeyframe> {
        val next = LinkedHashMap<Float, AnimationKeyframe>()
        source.forEach { (key, value) ->
            if (abs(key - time) > CURVE_KEY_TOLERANCE_SECONDS) {
                next[key] = value
            }
        }
        return sortedKeyFrames(next)
    }

    /**
     * The result is sorted by time, and LinkedHashMap keeps that order.
     */
    private fun sortedKeyFrames(source: LinkedHashMap<Float, AnimationKeyframe>): LinkedHashMap<Float, AnimationKeyframe> =
        LinkedHashMap(source.toSortedMap())

    private fun curveKey(name: String): String = "_curve.$name"

    private fun particleGlowCurveName(nodeGuid: UUID, channel: AnimationEditorParticleGlowCurveChannel): String =
        "__particle_glow__:$nodeGuid:${channel.serializedName}"

    /** Resolves a name of the form `__particle_glow__:<node guid>:<channel>` to its particle window node. */
    private fun particleGlowCurveByName(name: String): AnimationEditorParticleGlowCurveRef? {
        if (!name.startsWith("__particle_glow__:")) {
            return null
        }
        // The limit of 2 keeps any further colons inside the channel part.
        val parts = name.removePrefix("__particle_glow__:").split(':', limit = 2)
        if (parts.size != 2) {
            return null
        }
        val nodeGuid = runCatching { UUID.fromString(parts[0]) }.getOrNull() ?: return null
        val channel = AnimationEditorParticleGlowCurveChannel.entries.firstOrNull { it.serializedName == parts[1] }
            ?: return null
        val node = nodes.firstOrNull { it.guid == nodeGuid && it.typedNotifyType == "dbe:particle_effect_window" }
            ?: return null
        // The node's glow_override field is turned into JSON through Gson and read as a glow
        // override.
        val raw = node.typedFields["glow_override"]
        val glow = ParticleGlowOverride.fromJson(Gson().toJsonTree(raw))!!
        return AnimationEditorParticleGlowCurveRef(node, channel, glow)
    }

    private fun selectedParticleGlowCurve(): AnimationEditorParticleGlowCurveRef? =
        selectedCurveName?.let(::particleGlowCurveByName)

    private fun particleGlowCurveKeyTimes(ref: AnimationEditorParticleGlowCurveRef): List<Float> =
        ref.curve.keys().map { particleGlowTime(ref.node, it.time()) }

    /**
     * Each channel scales by its own intensity or strength, clamped to 0..16.
     */
    private fun particleGlowCurveIntensity(ref: AnimationEditorParticleGlowCurveRef): Float {
        val intensity = when (ref.channel) {
            AnimationEditorParticleGlowCurveChannel.EMISSIVE -> ref.glow.emissive().intensity()
            AnimationEditorParticleGlowCurveChannel.BLOOM -> ref.glow.bloom().strength()
            AnimationEditorParticleGlowCurveChannel.SCREEN_LIGHT -> ref.glow.screenLight().intensity()
        }
        return intensity.coerceIn(0f, 16f)
    }

    /**
     * Stored values are multiplied by the channel intensity: stored 0.5 at intensity 4 shows as 2.
     */
    private fun particleGlowDisplayValue(ref: AnimationEditorParticleGlowCurveRef, storedValue: Float): Float =
        particleGlowCurveIntensity(ref) * storedValue.coerceIn(0f, 16f)

    /**
     * Display values are divided back into 0..1: at intensity 4, 3 stores 0.75 and 6 stores 1. A
     * channel with no intensity always stores 0.
     */
    private fun particleGlowStoredValue(ref: AnimationEditorParticleGlowCurveRef, displayValue: Float): Float? {
        if (!displayValue.isFinite()) {
            return null
        }
        val intensity = particleGlowCurveIntensity(ref)
        if (intensity <= 0.0001f) {
            return 0f
        }
        return (displayValue.coerceIn(0f, intensity) / intensity).coerceIn(0f, 1f)
    }

    /**
     * Maps normalized 0..1 onto the node's span: start 1.0, duration 2.0, 0.25 gives 1.5.
     */
    private fun particleGlowTime(node: AnimationEditorNotifyNode, normalizedTime: Float): Float =
        node.startTime + node.duration.coerceAtLeast(0f) * normalizedTime.coerceIn(0f, 1f)

    /**
     * A node with almost no duration maps every time to 0.
     */
    private fun particleGlowNormalizedTime(node: AnimationEditorNotifyNode, timelineTime: Float): Float {
        val duration = node.duration.coerceAtLeast(0f)
        if (duration <= 0.0001f) {
            return 0f
        }
        return ((timelineTime - node.startTime) / duration).coerceIn(0f, 1f)
    }

    /**
     * Snapped to a frame and kept between the node's start and its end inside the timeline.
     */
    private fun particleGlowSnappedTime(node: AnimationEditorNotifyNode, timelineTime: Float): Float {
        val start = node.startTime.coerceIn(0f, timelineLength)
        val end = node.endTime.coerceIn(start, timelineLength)
        return snapTimelineTime(timelineTime, true).coerceIn(start, end)
    }

    /**
     * Rebuilds the glow override with only this channel's curve replaced, and returns false when
     * nothing changed. Otherwise the JSON goes back into the typed fields and the payload text is
     * regenerated.
     */
    private fun updateParticleGlowCurve(ref: AnimationEditorParticleGlowCurveRef, curve: NormalizedScalarCurve): Boolean {
        val glow = when (ref.channel) {
            AnimationEditorParticleGlowCurveChannel.EMISSIVE -> {
                val current = ref.glow.emissive()
                ParticleGlowOverride(
                    1,
                    ref.glow.enabled(),
                    ParticleGlowOverride.Emissive(
                        current.forceFullbright(),
                        current.blendMode(),
                        current.colorMode(),
                        current.color(),
                        current.intensity(),
                        current.alphaAffectsGlow(),
                        curve
                    ),
                    ref.glow.bloom(),
                    ref.glow.screenLight()
                )
            }
            AnimationEditorParticleGlowCurveChannel.BLOOM -> {
                val current = ref.glow.bloom()
                ParticleGlowOverride(
                    1,
                    ref.glow.enabled(),
                    ref.glow.emissive(),
                    ParticleGlowOverride.Bloom(current.enabled(), current.profile(), current.strength(), curve),
                    ref.glow.screenLight()
                )
            }
            AnimationEditorParticleGlowCurveChannel.SCREEN_LIGHT -> {
                val current = ref.glow.screenLight()
                ParticleGlowOverride(
                    1,
                    ref.glow.enabled(),
                    ref.glow.emissive(),
                    ref.glow.bloom(),
                    ParticleGlowOverride.ScreenLight(
                        current.enabled(),
                        current.colorMode(),
                        current.color(),
                        current.intensity(),
                        current.radius(),
                        current.falloff(),
                        current.localOffset(),
                        curve
                    )
                )
            }
        }
        if (glow == ref.glow) {
            return false
        }
        ref.node.typedFields = LinkedHashMap(ref.node.typedFields).apply {
            put("glow_override", glow.toJson())
        }
        ref.node.payloadClass =
            TypedAnimationNotifyScriptCodec.fieldsToEditorText(ref.node.typedNotifyType, ref.node.typedFields)
        markDirty()
        return true
    }

    private fun actionBlendCurveName(): String = "__action_blend__"

    /**
     * The root motion, head look and camera names are localized text, so they change with the UI
     * language.
     */
    private fun actionRootMotionCurveName(): String = aeText("curve.root_motion_weight")

    private fun actionHeadLookCurveName(): String = aeText("curve.head_look_animation_weight")

    private fun actionCameraCurveName(): String = aeText("curve.camera_weight")

    /**
     * Per-bone curves are named "__action_blend__:<bone>".
     */
    private fun actionBoneBlendCurveName(boneName: String): String = "__action_blend__:$boneName"

    // Per-bone weight curves are named "__action_blend__:<bone>".
    private fun actionBoneNameFromCurveName(name: String): String? {
        return name.takeIf { it.startsWith("__action_blend__:") }
            ?.removePrefix("__action_blend__:")
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * The overall curve shows a localized label, and per-bone curves show their bone name.
     */
    private fun actionWeightCurveDisplayName(name: String): String {
        return when (name) {
            "__action_blend__" -> aeText("curve.action.overall")
            else -> actionBoneNameFromCurveName(name) ?: name
        }
    }

    /**
     * Null outside action mode. Root motion, head look and camera curves without keys of their own
     * read as the overall-blend default.
     */
    private fun actionWeightCurveByName(name: String): ActionBlendConfig? {
        activeActionId ?: return null
        return when (name) {
            actionBlendCurveName() -> actionBlend
            actionRootMotionCurveName() -> actionRootMotion.weightCurve ?: defaultOptionalActionCurveFromOverall()
            actionHeadLookCurveName() -> actionHeadLook.animationWeightCurve ?: defaultOptionalActionCurveFromOverall()
            actionCameraCurveName() -> actionCamera.weightCurve ?: defaultOptionalActionCurveFromOverall()
            else -> actionBoneNameFromCurveName(name)
                ?.let { boneName -> actionBlend.boneCurves.firstOrNull { it.boneName == boneName } }
                ?.asBlendConfig()
        }
    }

    /**
     * A disabled copy of the overall blend's interpolation and keys, with enter and exit at 0.
     */
    private fun defaultOptionalActionCurveFromOverall(): ActionBlendConfig {
        val interpolation = actionBlend.interpolation
        val keys = actionBlend.resolvedKeys(timelineLength.toDouble())
        return ActionBlendConfig(0.0, 0.0, interpolation, keys, enabled = false)
    }

    private fun selectedActionWeightCurve(): ActionBlendConfig? {
        val curveName = selectedCurveName ?: return null
        return actionWeightCurveByName(curveName)
    }

    /**
     * The overall curve keeps its per-bone curves. Root motion, head look and camera curves are
     * stored disabled, with enter and exit at 0 and no bone curves.
     */
    private fun updateSelectedActionWeightCurve(config: ActionBlendConfig): Boolean {
        val curveName = selectedCurveName ?: return false
        when (curveName) {
            actionBlendCurveName() -> actionBlend = config.copy(
                boneCurves = actionBlend.boneCurves
            )
            actionRootMotionCurveName() -> actionRootMotion = actionRootMotion.copy(
                weightCurve = config.copy(enterTime = 0.0, exitTime = 0.0, boneCurves = emptyList(), enabled = false)
            )
            actionHeadLookCurveName() -> actionHeadLook = actionHeadLook.copy(
                animationWeightCurve = config.copy(enterTime = 0.0, exitTime = 0.0, boneCurves = emptyList(), enabled = false)
            )
            actionCameraCurveName() -> actionCamera = actionCamera.copy(
                weightCurve = config.copy(enterTime = 0.0, exitTime = 0.0, boneCurves = emptyList(), enabled = false)
            )
            else -> {
                val boneName = actionBoneNameFromCurveName(curveName) ?: return false
                val index = actionBlend.boneCurves.indexOfFirst { it.boneName == boneName }
                if (index < 0) return false
                val updatedBones = actionBlend.boneCurves.toMutableList()
                updatedBones[index] = updatedBones[index].withBlendConfig(config)
                actionBlend = actionBlend.copy(
                    boneCurves = updatedBones
                )
            }
        }
        return true
    }

    /**
     * A leading "_curve." is stripped, so a name never stores the prefix twice.
     */
    private fun normalizeCurveName(value: String): String? {
        val normalized = value.trim().removePrefix("_curve.")
        if (normalized.isBlank()) return null
        if (normalized.any { it.isISOControl() || it in CURVE_NAME_FORBIDDEN }) return null
        return normalized
    }

    /**
     * Compared without regard to case against the listed curve names: "Curve", then "Curve1",
     * "Curve2" and so on.
     */
    private fun uniqueCurveName(base: String): String {
        val existing = curveNames().mapTo(mutableSetOf()) { it.lowercase(Locale.ROOT) }
        if (base.lowercase(Locale.ROOT) !in existing) return base
        var index = 1
        while ("$base$index".lowercase(Locale.ROOT) in existing) index++
        return "$base$index"
    }

    /**
     * Compared without regard to case against the declared names and node names of the same type.
     */
    private fun uniqueNotifyName(type: AnimationEditorNodeType, base: String): String {
        val existing = notifyNamesForType(type).mapTo(mutableSetOf()) { it.lowercase(Locale.ROOT) }
        if (base.lowercase(Locale.ROOT) !in existing) return base
        var index = 1
        while ("$base$index".lowercase(Locale.ROOT) in existing) index++
        return "$base$index"
    }

    private fun normalizeManagedNotifyName(value: String): String? {
        val normalized = value.trim()
        if (normalized.isBlank()) return null
        if (normalized.any { it.isISOControl() || it in MANAGED_NOTIFY_NAME_FORBIDDEN }) return null
        return normalized
    }

    /**
     * Declarations count as well as nodes. Action sections do not.
     */
    private fun notifyNameExists(type: AnimationEditorNodeType, name: String): Boolean {
        return declaredNotifyNames.any { it.nodeType == type && it.name == name } ||
            nodes.any { !it.isActionSection && it.nodeType == type && it.name == name }
    }

    /**
     * Returns the selected managed name only when it has this type and still exists.
     */
    private fun selectedManagedNameFor(type: AnimationEditorNodeType): String? {
        val name = selectedNotifyName ?: return null
        if (selectedNotifyNameType != type) return null
        return name.takeIf { notifyNameExists(type, it) }
    }

    private fun notifyNamesForType(type: AnimationEditorNodeType): Set<String> {
        val names = linkedSetOf<String>()
        declaredNotifyNames.forEach { ref ->
            if (ref.nodeType == type) names += ref.name
        }
        nodes.forEach { node ->
            if (!node.isActionSection && node.nodeType == type) names += node.name
        }
        return names
    }

    /**
     * A change of case only to the current name is allowed.
     */
    private fun canUseNotifyName(type: AnimationEditorNodeType, newName: String, oldName: String): Boolean {
        return newName.equals(oldName, ignoreCase = true) || notifyNamesForType(type).none { it.equals(newName, ignoreCase = true) }
    }

    /**
     * Additive layer and attribute roots have no children yet.
     */
    private fun timelineChildren(root: AnimationEditorTimelineRoot): List<AnimationEditorTimelineRow> {
        return when (root) {
            AnimationEditorTimelineRoot.ANIMATION_SEGMENTS -> listOf(
                AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.ACTION_ANIMATION_SEGMENT, aeText("timeline.animation_segment"), root, depth = 1)
            )
            AnimationEditorTimelineRoot.NOTIFIES -> trackNames.mapIndexed { index, name ->
                AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.NOTIFY_TRACK, AnimationEditorI18n.displayTrackName(name, index), root, depth = 1, notifyTrackIndex = index)
            }
            AnimationEditorTimelineRoot.CURVES -> curveNames().map { curveName ->
                AnimationEditorTimelineRow(AnimationEditorTimelineRowKind.CURVE, curveItem(curveName)?.displayName ?: curveName, root, depth = 1, curveName = curveName)
            }
            AnimationEditorTimelineRoot.ADDITIVE_LAYER_TRACKS, AnimationEditorTimelineRoot.ATTRIBUTES -> emptyList()
        }
    }

    /**
     * Section names are compared ignoring case: with "Section_1" and "section_2" present, the next
     * is "Section_3".
     */
    private fun uniqueSectionName(): String {
        val used = nodes.filter { it.isActionSection }.map { it.name.lowercase(Locale.ROOT) }.toSet()
        var index = 1
        while ("section_$index" in used) index++
        return "Section_$index"
    }

    /**
     * Compared ignoring case. The payload text is regenerated for every section that is updated.
     */
    private fun updateSectionReferences(oldName: String, newName: String) {
        nodes.filter { it.isActionSection }.forEach { section ->
            val next = section.typedFields["nextSection"] as? String ?: return@forEach
            if (next.equals(oldName, ignoreCase = true)) {
                section.typedFields = LinkedHashMap(section.typedFields).apply { this["nextSection"] = newName }
                section.payloadClass = TypedAnimationNotifyScriptCodec.fieldsToEditorText(section.typedNotifyType, section.typedFields)
            }
        }
    }

    /**
     * Particle curves use 60 samples per second, clamped to 32..256, plus every key time. A node
     * with almost no duration gives a single sample at its start.
     */
    fun curvePlotSamples(name: String): List<AnimationEditorCurveSample> {
        val particleGlowCurve = particleGlowCurveByName(name)
        if (particleGlowCurve != null) {
            val durationSeconds = particleGlowCurve.node.duration.coerceAtLeast(0f)
            if (durationSeconds <= 0.0001f) {
                return listOf(
                    AnimationEditorCurveSample(
                        particleGlowCurve.node.startTime,
                        particleGlowDisplayValue(particleGlowCurve, particleGlowCurve.curve.sample(0f))
                    )
                )
            }
            val sampleCount = (durationSeconds * 60f).roundToInt().coerceIn(32, 256)
            val normalizedTimes = LinkedHashSet<Float>()
            for (index in 0..sampleCount) {
                normalizedTimes += index.toFloat() / sampleCount.toFloat()
            }
            val keyTimes = particleGlowCurve.curve.keys().map { it.time() }
            normalizedTimes += keyTimes
            if (particleGlowCurve.curve.interpolation() == NormalizedScalarCurve.Interpolation.STEP) {
                // Sample just before each key so step edges plot as vertical jumps.
                val epsilon = (1f / sampleCount.toFloat() / 100f).coerceAtLeast(0.00001f)
                keyTimes.forEach { keyTime ->
                    if (keyTime > 0f) {
                        normalizedTimes += (keyTime - epsilon).coerceAtLeast(0f)
                    }
                }
            }
            return normalizedTimes.sorted().map { normalizedTime ->
                AnimationEditorCurveSample(
                    particleGlowTime(particleGlowCurve.node, normalizedTime),
                    particleGlowDisplayValue(particleGlowCurve, particleGlowCurve.curve.sample(normalizedTime))
                )
            }
        }

        val actionWeight = actionWeightCurveByName(name) ?: return curveKeySamples(name)
        val durationSeconds = timelineLength.coerceAtLeast(0f)
        if (durationSeconds <= 0f) {
            return curveKeySamples(name)
        }
        // Action curves use 60 samples per second over the timeline, clamped to 64..512, plus the
        // resolved key times.
        val sampleCount = (durationSeconds * 60f).roundToInt().coerceIn(64, 512)
        val times = LinkedHashSet<Float>()
        for (index in 0..sampleCount) {
            times += durationSeconds * index.toFloat() / sampleCount.toFloat()
        }
        val keyTimes = actionWeight.resolvedKeys(durationSeconds.toDouble()).map { it.time.toFloat() }
        times += keyTimes
        if (actionWeight.interpolation == ActionBlendInterpolation.STEP) {
            // Sample just before each key so step edges plot as vertical jumps.
            val epsilon = (durationSeconds / sampleCount.toFloat() / 100f).coerceAtLeast(0.00001f)
            keyTimes.forEach { keyTime ->
                if (keyTime > 0f) {
                    times += (keyTime - epsilon).coerceAtLeast(0f)
                }
            }
        }
        return times.sorted().map { time ->
            AnimationEditorCurveSample(time, actionWeight.sample(time.toDouble(), durationSeconds.toDouble()).toFloat())
        }
    }

    /**
     * A track matches when a non-section node on it matches the search by name, type label or
     * payload text.
     */
    private fun notifyTrackMatchesTimelineSearch(trackIndex: Int): Boolean {
        return nodes.any { node ->
            !node.isActionSection &&
            node.trackIndex == trackIndex &&
            (
                timelineQueryMatches(node.name) ||
                    timelineQueryMatches(node.nodeType.label) ||
                    timelineQueryMatches(node.payloadClass)
                )
        }
    }

    /**
     * A blank search matches everything.
     */
    private fun timelineQueryMatches(value: String): Boolean {
        return timelineSearchQuery.isBlank() ||
            value.contains(timelineSearchQuery, ignoreCase = true)
    }

    /**
     * Curve bones are excluded, so only skeleton bones are returned.
     */
    private fun modelBoneMap(): Map<String, ModelOriginBone> =
        ModelOrigin.getOrEmpty(modelIndex).bones.filterKeys { !it.startsWith("_curve.") }

    private fun orderedModelBones(): List<String> {
        val modelBones = modelBoneMap()
        if (modelBones.isEmpty()) {
            return emptyList()
        }
        val childrenByParent = LinkedHashMap<String, MutableList<String>>()
        val roots = mutableListOf<String>()
        modelBones.forEach { (name, bone) ->
            val parentName = bone.parentName?.takeIf { it in modelBones && !it.startsWith("_curve.") }
            if (parentName == null) {
                roots += name
            } else {
                childrenByParent.getOrPut(parentName) { mutableListOf() }.add(name)
            }
        }
        val ordered = mutableListOf<String>()
        val visited = mutableSetOf<String>()
        // Depth-first walk: each bone is listed before its children.
        fun visit(name: String) {
            if (!visited.add(name)) {
                return
            }
            ordered += name
            childrenByParent[name].orEmpty().forEach(::visit)
        }
        roots.forEach(::visit)
        // Bones not reached from a root, such as members of a parent cycle, are still listed,
        // after the reachable ones.
        modelBones.keys.filterNot(visited::contains).forEach(::visit)
        return ordered
    }

    private fun insertTime(rawTime: Float, delta: Float): Boolean {
        if (delta <= 0f) {
            return false
        }
        val insertAt = clampTime(rawTime)
        val oldAnimationLength = currentAnimation.animationLength.coerceAtLeast(0f)
        nodes.forEach { node ->
            when {
                // Nodes at or after the insertion point move later. A state crossing it grows by
                // the inserted time.
                node.startTime >= insertAt -> node.startTime += delta
                node.nodeType == AnimationEditorNodeType.NOTIFY_STATE && node.endTime >= insertAt -> node.duration += delta
            }
        }
        currentAnimation = currentAnimation.copy(
            animationLength = oldAnimationLength + delta,
            bones = transformBoneKeys { time -> if (time >= insertAt) time + delta else time }
        )
        transformPreservedTimelineScripts { time -> if (time >= insertAt) time + delta else time }
        normalizeTimelineWindow(if (scrubTime >= insertAt) scrubTime + delta else scrubTime)
        markDirty()
        return true
    }

    /**
     * Rounds to the nearest 1/30 s: 0.51 becomes 0.5.
     */
    private fun snapToFrame(time: Float): Float =
        (time * 30).roundToInt() / 30f

    /**
     * Start or duration changes above 0.0001 s count as a change.
     */
    private fun nodeTimingChanged(node: AnimationEditorNotifyNode, oldStart: Float, oldDuration: Float): Boolean =
        abs(node.startTime - oldStart) > 0.0001f || abs(node.duration - oldDuration) > 0.0001f

    /**
     * Returns null when orbiting a bone that the model no longer has. Otherwise an invalid orbit
     * bone is simply dropped.
     */
    private fun currentPreviewCameraSnapshot(): PreviewCameraSnapshot? {
        val orbit = if (previewCameraMode == AnimationEditorPreviewCameraMode.ORBIT_BONE) {
            previewOrbitBone?.takeIf(bones::contains) ?: return null
        } else {
            previewOrbitBone?.takeIf(bones::contains)
        }
        return PreviewCameraSnapshot(
            cameraMode = previewCameraMode,
            projection = previewProjection,
            orbitBone = orbit,
            floorOffset = previewFloorOffset,
            cameraSpeed = previewCameraSpeed
        )
    }

    /**
     * Candidates are every node start plus each state's end.
     */
    private fun snapToNearestEventBoundary(time: Float): Float {
        val candidates = nodes.flatMap { node ->
            if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                listOf(node.startTime, node.endTime)
            } else {
                listOf(node.startTime)
            }
        }
        val nearest = candidates.minByOrNull { boundary -> abs(boundary - time) } ?: return time
        // Snap only within two frames at 30 fps.
        return if (abs(nearest - time) <= SNAP_TOLERANCE_SECONDS) nearest else time
    }

    /**
     * Each key map is rebuilt through the time transform. LinkedHashMap keeps the bones in their
     * original order.
     */
    // Bone keys before a front crop or a re-zero offset shift below zero, where transformKeyMap
    // raises them to 0; keys past a back crop are pulled onto the new end.
    private fun cropBeforeKeyTime(cut: Float, time: Float): Float = time - cut

    private fun cropAfterKeyTime(end: Float, time: Float): Float = time.coerceAtMost(end)

    private fun reZeroAtKeyTime(offset: Float, time: Float): Float = time - offset

    // Preserved scripts are dropped like notifies: before a front crop, or after a back crop (one
    // exactly at the new end is kept). Re-zeroing keeps them all, piling early ones up at 0.
    private fun cropBeforeScriptTime(cut: Float, time: Float): Float? = if (time < cut) null else time - cut

    private fun cropAfterScriptTime(end: Float, time: Float): Float? = if (time > end) null else time

    private fun reZeroAtScriptTime(offset: Float, time: Float): Float? = (time - offset).coerceAtLeast(0f)

    /**
     * Every bone's three channels are rebuilt through the same time transform.
     */
    private fun transformBoneKeys(transform: (Float) -> Float): LinkedHashMap<String, AnimationBone> =
        currentAnimation.bones.mapValuesTo(LinkedHashMap()) { (_, bone) ->
            AnimationBone(
                rotation = transformKeyMap(bone.rotation, transform),
                position = transformKeyMap(bone.position, transform),
                scale = transformKeyMap(bone.scale, transform)
            )
        }

    // Entries whose transformed time is null are dropped.
    private fun <T> transformKeyMap(
        map: LinkedHashMap<Float, T>,
        transform: (Float) -> Float?,
    ): LinkedHashMap<Float, T> {
        // Transformed times below 0 become 0. Keys are then written in ascending time, so when
        // several land on the same time, the last one written keeps it.
        val transformed = map
            .mapNotNull { (time, value) ->
                transform(time)
                    ?.coerceAtLeast(0f)
                    ?.let { it to value }
            }
            .sortedBy { (time, _) -> time }
        val result = linkedMapOf<Float, T>()
        for ((time, value) in transformed) {
            result[time] = value
        }
        return result
    }

    private fun transformPreservedTimelineScripts(
        transform: (Float) -> Float?,
    ) {
        val result = linkedMapOf<Float, MutableList<String>>()
        for ((time, scriptsAtTime) in preservedTimelineScripts) {
            val newTime = transform(time)
            if (newTime == null) {
                continue
            }
            // Scripts that land on the same time are merged into one list.
            result.getOrPut(newTime.coerceAtLeast(0f)) { mutableListOf() }.addAll(scriptsAtTime)
        }
        preservedTimelineScripts.clear()
        for ((time, scriptsAtTime) in result.entries.sortedBy { it.key }) {
            preservedTimelineScripts[time] = scriptsAtTime
        }
    }

    private fun preservedTimelineSnapshot(): LinkedHashMap<Float, List<String>> {
        val result = linkedMapOf<Float, List<String>>()
        for ((time, scriptsAtTime) in preservedTimelineScripts.entries.sortedBy { it.key }) {
            result[time] = scriptsAtTime.toList()
        }
        return result
    }

    /**
     * Clamps the scrub head, view and ranges to the timeline length. A collapsed view is reset to
     * the whole timeline, at least 0.01 s wide. Playback always stops.
     */
    private fun normalizeTimelineWindow(nextScrubTime: Float) {
        scrubTime = nextScrubTime.coerceIn(0f, timelineLength)
        val length = timelineLength
        viewStart = viewStart.coerceIn(0f, length)
        viewEnd = viewEnd.coerceIn(viewStart, length.coerceAtLeast(viewStart))
        workingRangeStart = workingRangeStart.coerceIn(0f, length)
        workingRangeEnd = workingRangeEnd.coerceIn(workingRangeStart, length.coerceAtLeast(workingRangeStart))
        playbackRangeStart = playbackRangeStart.coerceIn(0f, length)
        playbackRangeEnd = playbackRangeEnd.coerceIn(playbackRangeStart, length.coerceAtLeast(playbackRangeStart))
        scrubTime = scrubTime.coerceIn(playbackRangeStart, playbackRangeEnd)
        if (viewEnd <= viewStart) {
            viewStart = 0f
            viewEnd = length.coerceAtLeast(0.01f)
        }
        playbackMode = AnimationEditorPlaybackMode.STOPPED
    }

    private fun normalizedRange(start: Float, end: Float): Pair<Float, Float>? {
        val length = timelineLength.coerceAtLeast(0f)
        val safeStart = clampTime(start)
        val safeEnd = clampTime(end)
        if (safeEnd <= safeStart) {
            return null
        }
        // An empty timeline collapses any valid range to 0..0.
        return if (length <= 0f) {
            0f to 0f
        } else {
            safeStart to safeEnd
        }
    }

    /**
     * Rebuilds nodes, declarations and kept raw scripts from the clip, in time order. Each script
     * is tried in turn as typed notifies, a name declaration, a state begin, a skipped state end,
     * a plain notify, and otherwise kept raw.
     */
    private fun reloadCurrentNodes() {
        nodes = ArrayList()
        declaredNotifyNames.clear()
        preservedTimelineScripts.clear()
        // End markers are gathered first, so a state begin can find its end even at a later time.
        val stateEnds = collectNotifyStateEnds()
        currentAnimation.timeline
            .entries
            .sortedBy { (time, _) -> time }
            .forEach { (time, scripts) ->
                scripts.forEachIndexed { notifyIndex, script ->
                    val typedNotifies = TypedAnimationNotifyScriptCodec.decodeAll(
                        script,
                        "typed_notify:$currentAnimationName:$time:$notifyIndex",
                    )
                    if (typedNotifies.isNotEmpty()) {
                        typedNotifies.forEach { data ->
                            val node = data.toEditorNode(
                                sourceKey = "typed_timeline:$time:$notifyIndex:${data.guid}",
                            )
                            nodes.add(
                                node.copy(
                                    startTime = clampTime(node.startTime),
                                    duration = if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) {
                                        clampNotifyStateDuration(
                                            clampTime(node.startTime),
                                            node.duration,
                                        )
                                    } else {
                                        0.033333335f
                                    },
                                ),
                            )
                        }
                        return@forEachIndexed
                    }
                    parseManagedNotifyName(script)?.let { managedName ->
                        declaredNotifyNames += managedName
                        return@forEachIndexed
                    }
                    val notifyStateBegin = parseNotifyStateBegin(script)
                    if (notifyStateBegin != null) {
                        // Scripts without a guid get a name-based one from the clip, time, index
                        // and text, so the id stays the same across reloads.
                        val guid = notifyStateBegin.guid
                            ?: stableGuid("notify_state:$currentAnimationName:$time:$notifyIndex:$script")
                        nodes.add(
                            AnimationEditorNotifyNode(
                                guid = guid,
                                name = notifyStateBegin.name.ifBlank { "Notify State $notifyIndex" },
                                nodeType = AnimationEditorNodeType.NOTIFY_STATE,
                                trackIndex = notifyStateBegin.trackIndex.coerceAtLeast(0),
                                startTime = clampTime(time),
                                // Without an explicit duration, the matching end marker decides the length.
                                duration = notifyStateBegin.duration
                                    ?: stateEnds[notifyStateBegin.guid]?.let { endTime -> clampTime(endTime) - clampTime(time) }
                                    ?: 0.033333335f,
                                payloadClass = notifyStateBegin.payload,
                                triggerWeight = notifyStateBegin.triggerWeight,
                                sourceKey = "timeline_state:$time:$notifyIndex",
                            ),
                        )
                        return@forEachIndexed
                    }
                    if (script.trimStart().startsWith("// notify_state_end:")) {
                        return@forEachIndexed
                    }
                    if (!isNotifyScript(script)) {
                        preservedTimelineScripts.getOrPut(time) { mutableListOf() }.add(script)
                        return@forEachIndexed
                    }
                    val notify = parseNotify(script, notifyIndex)
                    nodes.add(
                        AnimationEditorNotifyNode(
                            guid = notify.guid ?: stableGuid("notify:$currentAnimationName:$time:$notifyIndex:$script"),
                            name = notify.name,
                            nodeType = AnimationEditorNodeType.NOTIFY,
                            trackIndex = notify.trackIndex.coerceAtLeast(0),
                            startTime = clampTime(time),
                            duration = 0.033333335f,
                            payloadClass = notify.payload,
                            triggerWeight = notify.triggerWeight,
                            sourceKey = "timeline:$time:$notifyIndex",
                        ),
                    )
                }
            }
        // Sync markers come from the clip's marker list, not from the timeline.
        currentAnimation.syncMarkers.forEach { marker ->
            nodes.add(
                AnimationEditorNotifyNode(
                    guid = marker.guid,
                    name = marker.markerName,
                    nodeType = AnimationEditorNodeType.SYNC_MARKER,
                    trackIndex = marker.trackIndex.coerceAtLeast(0),
                    startTime = clampTime(marker.time),
                    duration = 0.033333335f,
                    sourceKey = "marker:${marker.guid}",
                ),
            )
        }
        val previousTrackNames = trackNames.toList()
        // Existing track names are kept even when no node uses them, and unnamed new tracks get
        // default names.
        val trackCount = max(nodes.maxOfOrNull { it.trackIndex } ?: 0, previousTrackNames.lastIndex) + 1
        trackNames = MutableList(trackCount) { trackIndex ->
            previousTrackNames.getOrNull(trackIndex) ?: "Track $trackIndex"
        }
        if (trackNames.isEmpty()) {
            trackNames += "Track 0"
        }
        selectedTrackIndex = selectedTrackIndex?.takeIf { it in trackNames.indices }
    }

    /**
     * Fills in default names up to the index.
     */
    private fun ensureTrack(trackIndex: Int) {
        while (trackNames.size <= trackIndex) {
            trackNames += "Track ${trackNames.size}"
        }
    }

    /**
     * Called after each content edit. Nothing is recorded while restoring, and inside a
     * transaction only the dirty flag is set.
     */
    private fun markDirty() {
        if (restoringSnapshot) {
            return
        }
        dirty = true
        if (transactionDepth > 0) {
            return
        }
        val before = undoBaseline ?: captureSnapshot()
        recordUndoBoundary(before, captureSnapshot())
    }

    /**
     * Identical snapshots record nothing. Any new step clears redo.
     */
    private fun recordUndoBoundary(before: EditorSnapshot, after: EditorSnapshot) {
        if (before == after) {
            return
        }
        editRevision += 1L
        undoStack += before
        if (undoStack.size > UNDO_LIMIT) {
            undoStack.removeAt(0)
        }
        redoStack.clear()
        undoBaseline = after
        dirty = true
    }

    /**
     * Clears both stacks and any open transaction. The current state becomes the baseline.
     */
    private fun resetUndoHistory() {
        undoStack.clear()
        redoStack.clear()
        transactionSnapshot = null
        transactionDepth = 0
        undoBaseline = captureSnapshot()
    }

    /**
     * The clip and each node's typed fields are copied, so later edits to the live objects cannot
     * change the snapshot.
     */
    private fun captureSnapshot(): EditorSnapshot = EditorSnapshot(
        currentAnimation = snapshotCopy(currentAnimation),
        currentAnimationName = currentAnimationName,
        selectedAssetName = selectedAssetName,
        actionSegments = actionSegments.toList(),
        actionBlend = actionBlend,
        actionRootMotion = actionRootMotion,
        actionHeadLook = actionHeadLook,
        actionCamera = actionCamera,
        actionTagRules = actionTagRules,
        actionDurationSeconds = actionDurationSeconds,
        selectedActionSegmentId = selectedActionSegmentId,
        loop = loop,
        nodes = nodes.map { it.copy(typedFields = LinkedHashMap(it.typedFields)) },
        declaredNotifyNames = declaredNotifyNames.toList(),
        preservedTimelineScripts = preservedTimelineSnapshot(),
        trackNames = trackNames.toList(),
        selectedNodeGuids = selectedNodeGuids.toSet(),
        selectedTrackIndex = selectedTrackIndex,
        selectedNotifyNameType = selectedNotifyNameType,
        selectedNotifyName = selectedNotifyName,
        selectedCurveName = selectedCurveName,
        scrubTime = scrubTime,
        viewStart = viewStart,
        viewEnd = viewEnd,
        workingRangeStart = workingRangeStart,
        workingRangeEnd = workingRangeEnd,
        playbackRangeStart = playbackRangeStart,
        playbackRangeEnd = playbackRangeEnd
    )

    /**
     * Restored selections are checked against the restored content, and normalizeTimelineWindow
     * also stops playback.
     */
    private fun restoreSnapshot(snapshot: EditorSnapshot) {
        restoringSnapshot = true
        try {
            currentAnimation = snapshotCopy(snapshot.currentAnimation)
            currentAnimationName = snapshot.currentAnimationName
            selectedAssetName = snapshot.selectedAssetName
            actionSegments = snapshot.actionSegments.toList()
            actionBlend = snapshot.actionBlend
            actionRootMotion = snapshot.actionRootMotion
            actionHeadLook = snapshot.actionHeadLook
            actionCamera = snapshot.actionCamera
            actionTagRules = snapshot.actionTagRules
            actionDurationSeconds = snapshot.actionDurationSeconds
            selectedActionSegmentId = snapshot.selectedActionSegmentId
                ?.takeIf { segmentId -> actionSegments.any { it.id == segmentId } }
            loop = snapshot.loop
            nodes = snapshot.nodes
                .map { it.copy(typedFields = LinkedHashMap(it.typedFields)) }
                .toMutableList()
            declaredNotifyNames.clear()
            declaredNotifyNames.addAll(snapshot.declaredNotifyNames)
            preservedTimelineScripts.clear()
            snapshot.preservedTimelineScripts.entries.sortedBy { it.key }.forEach { (time, scripts) ->
                preservedTimelineScripts[time] = scripts.toMutableList()
            }
            trackNames = snapshot.trackNames.toMutableList().ifEmpty { mutableListOf("Track 0") }
            selectedNodeGuids.clear()
            val validNodeGuids = nodes.mapTo(mutableSetOf()) { it.guid }
            selectedNodeGuids.addAll(snapshot.selectedNodeGuids.filter { it in validNodeGuids })
            selectedTrackIndex = snapshot.selectedTrackIndex?.takeIf { it in trackNames.indices }
            selectedNotifyNameType = snapshot.selectedNotifyNameType
            selectedNotifyName = snapshot.selectedNotifyName
            selectedCurveName = snapshot.selectedCurveName?.takeIf { curveItem(it) != null }
            scrubTime = snapshot.scrubTime
            viewStart = snapshot.viewStart
            viewEnd = snapshot.viewEnd
            workingRangeStart = snapshot.workingRangeStart
            workingRangeEnd = snapshot.workingRangeEnd
            playbackRangeStart = snapshot.playbackRangeStart
            playbackRangeEnd = snapshot.playbackRangeEnd
            normalizeTimelineWindow(scrubTime)
        } finally {
            restoringSnapshot = false
        }
    }

    private fun snapshotCopy(clip: AnimationClip): AnimationClip = clip.copy(
        bones = LinkedHashMap(clip.bones.mapValues { snapshotCopy(it.value) }),
        timeline = LinkedHashMap(clip.timeline.mapValues { it.value.toList() }),
        syncMarkers = clip.syncMarkers.map { it.copy() },
    )

    private fun snapshotCopy(bone: AnimationBone): AnimationBone = AnimationBone(
        rotation = snapshotKeyFrames(bone.rotation),
        position = snapshotKeyFrames(bone.position),
        scale = snapshotKeyFrames(bone.scale),
    )

    /**
     * Vectors are recreated, so a snapshot shares no keyframe vectors with the live clip.
     */
    private fun snapshotKeyFrames(keyFrames: LinkedHashMap<Float, AnimationKeyframe>): LinkedHashMap<Float, AnimationKeyframe> =
        LinkedHashMap(keyFrames.mapValues {
            val keyframe = it.value
            keyframe.copy(
                pre = Vec3(keyframe.pre.x, keyframe.pre.y, keyframe.pre.z),
                post = Vec3(keyframe.post.x, keyframe.post.y, keyframe.post.z),
            )
        })

    /**
     * Clamps to the current timeline, which is the action length while an action is open.
     */
    private fun clampTime(value: Float): Float = value.coerceIn(0f, timelineLength)

    private fun clampNotifyStateDuration(startSec: Float, durationSec: Float): Float =
        clampNotifyStateDuration(startSec, durationSec, timelineLength.coerceAtLeast(0f))

    /**
     * At least one frame, and no longer than the time left. One frame still wins near the end:
     * with a 2 s clip and a start of 1.98, the duration is 1/30 s and the state ends past the
     * clip.
     */
    private fun clampNotifyStateDuration(startSec: Float, durationSec: Float, totalLen: Float): Float {
        val safe = durationSec.coerceAtLeast(1f / 30f)
        return safe.coerceAtMost((totalLen - startSec).coerceAtLeast(1f / 30f))
    }

    /**
     * A notify whose payload is blank or the default header gets the header for the new name.
     */
    private fun renameNotifyNode(node: AnimationEditorNotifyNode, newName: String) {
        val previousName = node.name
        val shouldSyncDefaultPayload = node.nodeType == AnimationEditorNodeType.NOTIFY &&
            isDefaultNotifyPayload(node.payloadClass, previousName)

        node.name = newName
        if (shouldSyncDefaultPayload) {
            node.payloadClass = "// notify:$newName"
        }
    }

    private fun isDefaultNotifyPayload(payloadClass: String, name: String): Boolean {
        val normalized = payloadClass.trim()
        return normalized.isBlank() || normalized == "// notify:$name"
    }

    /**
     * Frame input converts at 30 fps, so "12f" and "frame 12" give 0.4 s. Otherwise unit suffixes
     * are stripped: "1.5s" and "1.5 sec" give 1.5.
     */
    private fun parseSecondsOrFrames(raw: String): Float? {
        val trimmed = raw.trim()
        if (trimmed.isBlank()) {
            return null
        }

        // Frame input is converted to seconds at 30 frames per second.
        val frames = parseFrameInput(trimmed)
        if (frames != null) {
            return frames / 30f
        }

        val normalized = trimmed.removeSuffixIgnoreCase("seconds").removeSuffixIgnoreCase("second")
            .removeSuffixIgnoreCase("sec").removeSuffixIgnoreCase("s").trim()
        return normalized.toFloatOrNull()
    }

    /**
     * Whitespace is removed first. A leading "frame"/"f" or a trailing "frames"/"frame"/"fr"/"f"
     * marks frame input.
     */
    private fun parseFrameInput(raw: String): Float? {
        val normalized = raw.lowercase().filterNot { it.isWhitespace() }
        val core =
            when {
                normalized.startsWith("frame") -> normalized.removePrefix("frame")
                normalized.startsWith("f") -> normalized.removePrefix("f")
                normalized.endsWith("frames") -> normalized.removeSuffix("frames")
                normalized.endsWith("frame") -> normalized.removeSuffix("frame")
                normalized.endsWith("fr") -> normalized.removeSuffix("fr")
                normalized.endsWith("f") -> normalized.removeSuffix("f")
                else -> return null
            }
        return core.toFloatOrNull()
    }

    private fun String.removeSuffixIgnoreCase(suffix: String): String {
        return if (this.endsWith(suffix, ignoreCase = true)) {
            this.dropLast(suffix.length)
        } else {
            this
        }
    }

    /**
     * Three decimals with trailing zeros removed: 1.5 gives "1.5" and 2 gives "2".
     */
    private fun formatSeconds(value: Float): String {
        return String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.').ifBlank { "0" }
    }

    /**
     * Name-based UUIDs from java.util.UUID: the same seed always gives the same id.
     */
    private fun stableGuid(seed: String): UUID {
        return UUID.nameUUIDFromBytes(seed.toByteArray(Charsets.UTF_8))
    }

    /**
     * Uses the first "// notify:" line, or "Notify <index>" when it is missing or blank.
     */
    private fun extractNotifyName(script: String, index: Int): String {
        return script.lineSequence()
            .firstOrNull { it.trim().startsWith("// notify:") }
            ?.substringAfter("// notify:")
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "Notify $index"
    }

    /**
     * Only the first non-blank line decides whether a script is a notify.
     */
    private fun isNotifyScript(script: String): Boolean {
        return script.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.startsWith("// notify:") == true
    }

    /**
     * Writes a name line, a metadata line with track, guid and weight, then the payload without
     * old header lines. The name is not escaped here.
     */
    private fun encodeNotify(node: AnimationEditorNotifyNode): String {
        val payload = stripNotifyEditorMetadata(node.payloadClass)
        val meta = buildString {
            append("// notify:")
            append(node.name)
            append('\n')
            append("// notify_meta: ")
            append("track=").append(node.trackIndex)
            append(';')
            append("guid=").append(node.guid)
            append(';')
            append("triggerWeight=").append(node.triggerWeight)
        }
        return buildString {
            append(meta)
            if (payload.isNotBlank()) {
                append('\n')
                append(payload)
            }
        }
    }

    /**
     * A missing track gives 0 and a missing weight gives 0. The weight is clamped to 0..1.
     */
    private fun parseNotify(script: String, index: Int): EncodedNotify {
        val lines = script.lineSequence().toList()
        val meta = lines.firstOrNull { it.trim().startsWith("// notify_meta:") }
            ?.trim()
            ?.removePrefix("// notify_meta:")
            ?.trim()
            ?.let(::parseMeta)
            .orEmpty()
        val name = extractNotifyName(script, index)
        val track = meta["track"]?.toIntOrNull() ?: 0
        val guid = meta["guid"]?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        val payload = stripNotifyEditorMetadata(script)
        val triggerWeight = meta["triggerWeight"]?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0f
        return EncodedNotify(
            name,
            track,
            guid,
            payload,
            triggerWeight
        )
    }

    /**
     * Strips the editor's header lines, so re-encoding never duplicates them.
     */
    private fun stripNotifyEditorMetadata(script: String): String {
        return script.lines()
            .filterNot { line ->
                line.trim().startsWith("// notify:") || line.trim().startsWith("// notify_meta:")
            }
            .joinToString("\n")
            .trim()
    }

    private fun encodeManagedNotifyName(item: ManagedNotifyName): String {
        return "// managed_notify_name: type=${item.nodeType.name};name=${escapeMeta(item.name)}"
    }

    /**
     * Only the first line is read. Unmanaged types and invalid names are ignored.
     */
    private fun parseManagedNotifyName(script: String): ManagedNotifyName? {
        val firstLine = script.lineSequence().firstOrNull()?.trim() ?: return null
        if (!firstLine.startsWith("// managed_notify_name:")) return null
        val meta = parseMeta(firstLine.removePrefix("// managed_notify_name:").trim())
        val type = meta["type"]?.let { runCatching { AnimationEditorNodeType.valueOf(it) }.getOrNull() } ?: return null
        if (type !in MANAGED_NOTIFY_TYPES) return null
        val name = normalizeManagedNotifyName(meta["name"].orEmpty()) ?: return null
        return ManagedNotifyName(type, name)
    }

    private fun encodeNotifyStateBegin(node: AnimationEditorNotifyNode): String {
        val meta = listOf(
            "name=${escapeMeta(node.name)}",
            "duration=${node.duration}",
            "track=${node.trackIndex}",
            "guid=${node.guid}",
            "triggerWeight=${node.triggerWeight}"
        ).joinToString(";")
        return buildString {
            append("// notify_state_begin:")
            append(meta)
            val payload = node.payloadClass.trim()
            if (payload.isNotBlank()) {
                append('\n')
                append(payload)
            }
        }
    }

    private fun encodeNotifyStateEnd(node: AnimationEditorNotifyNode): String {
        return "// notify_state_end: name=${escapeMeta(node.name)};guid=${node.guid}"
    }

    /**
     * Everything after the first line is the payload.
     */
    private fun parseNotifyStateBegin(script: String): EncodedNotifyState? {
        val lines = script.lineSequence().toList()
        val firstLine = lines.firstOrNull()?.trim() ?: return null
        if (!firstLine.startsWith("// notify_state_begin:")) return null
        val meta = parseMeta(firstLine.removePrefix("// notify_state_begin:").trim())
        val payload = lines.drop(1).joinToString("\n")
        return EncodedNotifyState(
            meta["name"].orEmpty(),
            meta["duration"]?.toFloatOrNull(),
            meta["track"]?.toIntOrNull() ?: 0,
            meta["guid"]?.let { runCatching { UUID.fromString(it) }.getOrNull() },
            payload,
            meta["triggerWeight"]?.toFloatOrNull()?.coerceIn(0f, 1f) ?: 0f
        )
    }

    // End markers without a readable guid are recorded under a null key.
    @Suppress("UNCHECKED_CAST")
    private fun collectNotifyStateEnds(): Map<UUID, Float> {
        val endByGuid = mutableMapOf<UUID?, Float>()
        currentAnimation.timeline.forEach { (frame, scripts) ->
            scripts.forEach { script ->
                val firstLine = script.lineSequence().firstOrNull()?.trim() ?: return@forEach
                if (!firstLine.startsWith("// notify_state_end:")) return@forEach
                val meta = parseMeta(firstLine.removePrefix("// notify_state_end:").trim())
                val guid = meta["guid"]?.let { runCatching { UUID.fromString(it) }.getOrNull() }
                // Later end markers with the same guid override earlier ones in timeline order.
                endByGuid[guid] = frame
            }
        }
        return endByGuid as Map<UUID, Float>
    }

    // Parses `key=value;key=value` metadata; values are escaped with escapeMeta.
    private fun parseMeta(value: String): Map<String, String> =
        value.split(';').mapNotNull { part ->
            val trimmed = part.trim()
            if (trimmed.isBlank()) return@mapNotNull null
            val index = trimmed.indexOf('=')
            // Parts without "=" or with an empty key are skipped.
            if (index <= 0) return@mapNotNull null
            trimmed.substring(0, index) to unescapeMeta(trimmed.substring(index + 1))
        }.toMap()

    /**
     * "%" is escaped first, so existing percent signs are not mistaken for escapes. "a;b" becomes
     * "a%3Bb".
     */
    private fun escapeMeta(value: String): String =
        value.replace("%", "%25").replace(";", "%3B").replace("=", "%3D")

    private fun unescapeMeta(value: String): String =
        value.replace("%3D", "=").replace("%3B", ";").replace("%25", "%")

    /**
     * Data class equality lets recordUndoBoundary skip steps that change nothing. Selection and
     * view state are included, so undo restores them too.
     */
    private data class EditorSnapshot(
        val currentAnimation: AnimationClip,
        val currentAnimationName: String,
        val selectedAssetName: String,
        val actionSegments: List<ActionAnimationSegment>,
        val actionBlend: ActionBlendConfig,
        val actionRootMotion: ActionRootMotionConfig,
        val actionHeadLook: ActionHeadLookConfig,
        val actionCamera: ActionCameraConfig,
        val actionTagRules: ActionTagRuleAsset,
        val actionDurationSeconds: Double?,
        val selectedActionSegmentId: UUID?,
        val loop: Boolean,
        val nodes: List<AnimationEditorNotifyNode>,
        val declaredNotifyNames: List<ManagedNotifyName>,
        val preservedTimelineScripts: LinkedHashMap<Float, List<String>>,
        val trackNames: List<String>,
        val selectedNodeGuids: Set<UUID>,
        val selectedTrackIndex: Int?,
        val selectedNotifyNameType: AnimationEditorNodeType?,
        val selectedNotifyName: String?,
        val selectedCurveName: String?,
        val scrubTime: Float,
        val viewStart: Float,
        val viewEnd: Float,
        val workingRangeStart: Float,
        val workingRangeEnd: Float,
        val playbackRangeStart: Float,
        val playbackRangeEnd: Float,
    )

    private data class EncodedNotify(
        val name: String,
        val trackIndex: Int,
        val guid: UUID?,
        val payload: String,
        val triggerWeight: Float,
    )

    private data class EncodedNotifyState(
        val name: String,
        val duration: Float?,
        val trackIndex: Int,
        val guid: UUID?,
        val payload: String,
        val triggerWeight: Float,
    )

    /**
     * Identity of a managed name: node type plus exact name, compared case-sensitively.
     */
    internal data class ManagedNotifyName(
        val nodeType: AnimationEditorNodeType,
        val name: String,
    )

    // Stores the preview camera's mode, projection, orbit bone, floor offset and speed.
    private data class PreviewCameraSnapshot(
        val cameraMode: AnimationEditorPreviewCameraMode,
        val projection: AnimationEditorPreviewProjection,
        val orbitBone: String?,
        val floorOffset: Float,
        val cameraSpeed: Float,
        val orbit: Triple<Float, Float, Float>? = null
    )
}

internal const val SYNC_MARKER_LEFT_FOOT_DOWN = "LeftFootDown"

internal const val SYNC_MARKER_RIGHT_FOOT_DOWN = "RightFootDown"
