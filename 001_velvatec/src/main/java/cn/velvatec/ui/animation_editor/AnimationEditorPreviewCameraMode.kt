/*
 * Enumerates preview camera modes, each holding a private text key that label resolves through
 * aeText on every read.
 */
package cn.velvatec.ui.animation_editor

enum class AnimationEditorPreviewCameraMode(
    private val labelKey: String
) {
    FREE("preview_camera.free"),
    ORBIT_BOUNDS("preview_camera.orbit_bounds"),
    ORBIT_ROOT("preview_camera.orbit_root"),
    ORBIT_BONE("preview_camera.orbit_bone");

    val label: String
        get() = aeText(labelKey)
}
