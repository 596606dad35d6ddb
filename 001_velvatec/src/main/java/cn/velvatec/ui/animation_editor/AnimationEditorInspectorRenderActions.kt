/*
 * Gathers the animation editor's inspector actions into one immutable value, so a single object
 * can carry every callback. The class runs nothing itself: each property is a function value that
 * runs only when the holder of the bundle calls it.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.asset.ActionRootMotionConfig
import java.util.UUID

/**
 * As a data class, its equals and hashCode compare the stored function objects, so two bundles
 * match only when every property holds an equal function; separately created lambdas generally
 * differ. copy() can replace one callback and keep the rest. setSyncMarkerName and addCustomField
 * take a nullable String, so their implementations must accept null.
 */
internal data class AnimationEditorInspectorRenderActions(
    val closeInspector: () -> Unit,
    val selectTab: (RightTopTab) -> Unit,
    val setPreviewViewMode: (AnimationEditorPreviewViewMode) -> Unit,
    val setPreviewCameraMode: (AnimationEditorPreviewCameraMode) -> Unit,
    val setPreviewProjection: (AnimationEditorPreviewProjection) -> Unit,
    val saveDefaultCamera: () -> Unit,
    val jumpDefaultCamera: () -> Unit,
    val clearDefaultCamera: () -> Unit,
    val togglePreviewShowFlag: (AnimationEditorPreviewShowFlag) -> Unit,
    val setPreviewCharacterMode: (AnimationEditorPreviewCharacterMode) -> Unit,
    val setPreviewLodMode: (AnimationEditorPreviewLodMode) -> Unit,
    val nudgePreviewFloorOffset: (Float) -> Unit,
    val resetPreviewFloorOffset: () -> Unit,
    val nudgePreviewCameraSpeed: (Float) -> Unit,
    val resetPreviewCameraSpeed: () -> Unit,
    val togglePreviewTurnTable: () -> Unit,
    val setPlaybackSpeed: (Float) -> Unit,
    val setSyncMarkerName: (String?) -> Unit,
    val updateTypedField: (String, Any?) -> Unit,
    val openParticleGlowEditor: () -> Unit,
    val addCustomField: (String?) -> Unit,
    val removeCustomField: (String) -> Unit,
    val selectActionSegment: (UUID) -> Unit,
    val nudgeActionSegmentSpeed: (UUID, Double) -> Unit,
    val updateActionRootMotion: (ActionRootMotionConfig) -> Unit,
    val setActionTagRulesExpanded: (Boolean) -> Unit,
    val toggleActionInterruptible: () -> Unit
)
