package cn.velvatec.ui.animation_editor

/**
 * Preview camera snapshots are data classes, so two compare equal only when all five camera fields
 * match.
 */
class AnimationEditorDocument {

    // Stores the preview camera's mode, projection, orbit bone, floor offset and speed.
    private data class PreviewCameraSnapshot(
        val cameraMode: AnimationEditorPreviewCameraMode,
        val projection: AnimationEditorPreviewProjection,
        val orbitBone: String?,
        val floorOffset: Float,
        val cameraSpeed: Float
    )
}
