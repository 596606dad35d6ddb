/*
 * Memoizes frame projections by animation name at a single frame rate. A stored entry is reused
 * only when the same clip instance is passed again; otherwise the clip is projected again and
 * replaces that name's entry.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.asset.AnimationClip

/** Caches frame projections per animation name, reused while the clip instance is unchanged. */
class AnimationEditorFrameProjectionCache(
  private val frameRate: Float
) {
  private val projectionsByAnimationName = mutableMapOf<String, CachedProjection>()

  fun get(
    animationName: String,
    animation: AnimationClip
  ): AnimationEditorFrameProjection {
    projectionsByAnimationName[animationName]
      ?.takeIf { cached -> cached.animation === animation }
      ?.let { cached -> return cached.projection }
    return AnimationEditorFrameProjection
      .from(animation, frameRate)
      .also { projection ->
        projectionsByAnimationName[animationName] = CachedProjection(animation, projection)
      }
  }

  private data class CachedProjection(
    val animation: AnimationClip,
    val projection: AnimationEditorFrameProjection
  )
}
