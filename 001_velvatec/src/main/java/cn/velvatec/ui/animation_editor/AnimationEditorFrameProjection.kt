/*
 * Projects an animation clip's bone key times onto a whole number of discrete frames for timeline
 * display. The companion's from collects rotation, position and scale key times for each bone,
 * skipping names starting with "_curve.", and passes them to fromKeyframeTimes, which groups them
 * by rounded frame. The resulting projection then maps view fractions back to frames and picks
 * tick spacing for a given pixel width.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.animation.asset.AnimationClip
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt

/** A display projection from seconds to the timeline's discrete source frames. */
data class AnimationEditorFrameProjection(
  val frameCount: Int,
  val keyframes: List<AnimationEditorProjectedKeyframe>
) {
  fun frameAtFraction(fraction: Float): Int {
    val clamped = fraction.coerceIn(0f, 1f)
    // Truncation turns fraction 1.0 into frameCount, so the final clamp keeps it on the last
    // frame; e.g. with frameCount 10, fraction 0.95 gives 9 and 1.0 also gives 9.
    return (clamped * frameCount).toInt().coerceIn(0, frameCount - 1)
  }

  /**
   * Returns the smallest step of the form 1, 2 or 5 times a power of ten that covers frameCount
   * per allowed tick; e.g. 300 frames over 200 px at spacing 4 allow 50 ticks and request 6, so
   * magnitude grows to 10 and the step is 10.
   */
  fun tickStep(pixelWidth: Int, minimumSpacing: Int = 4): Int {
    val maximumTicks = max(1, pixelWidth / max(1, minimumSpacing))
    val requested = ceil(frameCount.toDouble() / maximumTicks).toInt().coerceAtLeast(1)
    var magnitude = 1
    while (requested > magnitude * 5) magnitude *= 10
    return when {
      requested <= magnitude -> magnitude
      requested <= magnitude * 2 -> magnitude * 2
      requested <= magnitude * 5 -> magnitude * 5
      else -> magnitude * 10
    }
  }

  companion object {
    fun from(
      animation: AnimationClip,
      frameRate: Float
    ): AnimationEditorFrameProjection {
      val boneKeyTimes =
        buildMap {
          animation.bones.forEach { (boneName, bone) ->
            if (boneName.startsWith("_curve.")) return@forEach
            put(
              boneName,
              buildList {
                addAll(bone.rotation.keys)
                addAll(bone.position.keys)
                addAll(bone.scale.keys)
              }
            )
          }
        }
      return fromKeyframeTimes(animation.animationLength, frameRate, boneKeyTimes)
    }

    fun fromKeyframeTimes(
      duration: Float,
      frameRate: Float,
      boneKeyTimes: Map<String, Iterable<Float>>
    ): AnimationEditorFrameProjection {
      val safeDuration = duration.coerceAtLeast(0f)
      // A non-finite, zero or negative frame rate falls back to 1.
      val safeFrameRate = frameRate.takeIf { it.isFinite() && it > 0f } ?: 1f
      // At least one frame even for zero duration, so the frameCount - 1 clamps never go below 0;
      // e.g. 1.25 s at 30 fps gives ceil(37.5) = 38.
      val frameCount = ceil(safeDuration * safeFrameRate).toInt().coerceAtLeast(1)
      // Sorted by frame, so keyframes come out in ascending frame order.
      val bonesByFrame = sortedMapOf<Int, MutableSet<String>>()
      val fractionByFrame = mutableMapOf<Int, Float>()
      boneKeyTimes.forEach { (boneName, times) ->
        times
          .asSequence()
          .filter { it.isFinite() && it >= 0f && it <= safeDuration }
          .map { seconds ->
            val sourceFrame = (seconds * safeFrameRate).roundToInt().coerceIn(0, frameCount - 1)
            sourceFrame to (if (safeDuration > 0f) (seconds / safeDuration).coerceIn(0f, 1f) else 0f)
          }.distinctBy { it.first }
          .forEach { (sourceFrame, fraction) ->
            bonesByFrame.getOrPut(sourceFrame, ::linkedSetOf) += boneName
            // When several bones share a frame, the smallest time fraction is kept.
            fractionByFrame[sourceFrame] =
              fractionByFrame[sourceFrame]?.let { minOf(it, fraction) } ?: fraction
          }
      }
      return AnimationEditorFrameProjection(
        frameCount = frameCount,
        keyframes =
          bonesByFrame.map { (sourceFrame, bones) ->
            AnimationEditorProjectedKeyframe(
              sourceFrame = sourceFrame,
              timeFraction = fractionByFrame[sourceFrame] ?: 0f,
              boneCount = bones.size
            )
          }
      )
    }
  }
}
