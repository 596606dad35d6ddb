package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionCameraConfig
import cn.velvatec.action.asset.ActionHeadLookConfig
import cn.velvatec.action.asset.ActionRootMotionConfig
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.animation.asset.AnimationClip
import java.util.UUID

class AnimationEditorDocument {
    /**
     * Holds every field the document restores as one immutable value, so a whole editor state can
     * be kept and put back at once. The mutable set and map are carried as a list and a read-only
     * map.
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
        val playbackRangeEnd: Float,
    )

    /**
     * A guid of null is allowed, so an encoded notify may carry no identity.
     */
    private data class EncodedNotify(
        val name: String,
        val trackIndex: Int,
        val guid: UUID?,
        val payload: String,
        val triggerWeight: Float,
    )

    /**
     * Like EncodedNotify, but with a duration that may be null.
     */
    private data class EncodedNotifyState(
        val name: String,
        val duration: Float?,
        val trackIndex: Int,
        val guid: UUID?,
        val payload: String,
        val triggerWeight: Float,
    )

    /**
     * Pairs a name with its node type, so the same name under two node types counts as two
     * entries.
     */
    internal data class ManagedNotifyName(
        val nodeType: AnimationEditorNodeType,
        val name: String,
    )

    /**
     * These lateinit fields throw UninitializedPropertyAccessException if read before they are
     * first assigned.
     */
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
     * A linked set, so a name declared twice is kept once and declaration order is kept; the
     * snapshot stores it as a list in that order.
     */
    private val declaredNotifyNames = linkedSetOf<ManagedNotifyName>()
    /**
     * Keyed by timeline time, with insertion order kept by the linked map; the values stay mutable
     * here, while a snapshot holds them as read-only lists.
     */
    private val preservedTimelineScripts = linkedMapOf<Float, MutableList<String>>()
}
