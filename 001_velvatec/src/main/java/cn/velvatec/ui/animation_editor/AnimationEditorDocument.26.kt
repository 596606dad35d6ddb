package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionCameraConfig
import cn.velvatec.action.asset.ActionHeadLookConfig
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.animation.asset.AnimationClip
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.UUID

/**
 * Every lateinit field must be assigned before first read, or access throws
 * UninitializedPropertyAccessException.
 */
class AnimationEditorDocument {
    private lateinit var currentAnimationName: String
    private lateinit var actionSegments: List<ActionAnimationSegment>
    private lateinit var actionBlend: ActionBlendConfig
    private lateinit var actionRootMotion: ActionRootMotionConfig
    private lateinit var actionHeadLook: ActionHeadLookConfig
    private lateinit var actionCamera: ActionCameraConfig
    private lateinit var actionTagRules: ActionTagRuleAsset
    private var selectedActionSegmentId: UUID? = null
    private lateinit var selectedAssetName: String
    private lateinit var currentAnimation: AnimationClip
    private lateinit var nodes: List<AnimationEditorNotifyNode>
    private lateinit var trackNames: List<String>
    private lateinit var selectedNodeGuids: Set<UUID>
    private var selectedTrackIndex: Int? = null
    private var selectedNotifyNameType: AnimationEditorNodeType? = null
    private var selectedNotifyName: String? = null
    private var selectedCurveName: String? = null
    private var scrubTime: Float = 0f
    private var viewStart: Float = 0f
    private var viewEnd: Float = 0f
    private var workingRangeStart: Float = 0f
    private var workingRangeEnd: Float = 0f
    private var playbackRangeStart: Float = 0f
    private var playbackRangeEnd: Float = 0f
    private var loop: Boolean = false
    /**
     * Insertion-ordered and free of duplicates, so a name declared twice is listed once, in the
     * position of its first declaration.
     */
    private val declaredNotifyNames = LinkedHashSet<ManagedNotifyName>()
    /**
     * Keyed by timeline time in seconds; insertion order is kept so scripts are written back in
     * the order they were read.
     */
    private val preservedTimelineScripts = LinkedHashMap<Float, List<String>>()

    companion object {
        // Yields null when the key is missing, holds JSON null, is not a primitive, or cannot be converted.
        private fun JsonObject.intOrNull(key: String): Int? =
            get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.let { runCatching { it.asInt }.getOrNull() }

        // Same null rules as intOrNull; a numeric string such as "1.5" converts, while a
        // non-numeric one yields null.
        private fun JsonObject.floatOrNull(key: String): Float? =
            get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.let { runCatching { it.asFloat }.getOrNull() }

        private fun JsonObject.booleanOrNull(key: String): Boolean? =
            get(key)?.takeIf { !it.isJsonNull && it.isJsonPrimitive }?.let { runCatching { it.asBoolean }.getOrNull() }

        // Returns null for arrays, primitives and JSON null instead of throwing.
        private fun JsonElement.asJsonObjectOrNull(): JsonObject? = takeIf { it.isJsonObject }?.asJsonObject
    }

    /**
     * Captures every editable field, including selection, view and playback state, so restoring
     * one snapshot puts the whole editor back as it was; a field added to the document but left
     * out here would not be restored.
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
        val playbackRangeEnd: Float
    )
}
