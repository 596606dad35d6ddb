/*
 * Pairs a projection matrix with a model-view matrix for rendering the preview.
 */
package cn.velvatec.ui.animation_editor

import org.joml.Matrix4f

data class AnimationEditorPreviewRenderState(
    val projection: Matrix4f,
    val modelView: Matrix4f
)
