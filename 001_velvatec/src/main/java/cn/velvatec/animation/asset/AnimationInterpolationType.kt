/*
 * Picks how a 3-component value moves between consecutive keyframes, which are read in map
 * insertion order. lerp goes from the current keyframe's post value towards the next keyframe's
 * pre value, either in a straight line or along a Catmull-Rom segment.
 */
package cn.velvatec.animation.asset

import cn.velvatec.tools.util.math.toVector3f
import com.mojang.serialization.Codec
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.StreamCodec
import org.joml.Vector3d
import org.joml.Vector3f

enum class AnimationInterpolationType {
    LINEAR,
    CATMULLROM;

    fun lerp(
        progress: Float,
        keyFrames: LinkedHashMap<Float, AnimationKeyframe>,
        presentIndex: Int
    ): Vector3f {
        // Progress above 1 is held at 1, so the result cannot pass the target; values below 0 pass
        // through unchanged.
        val progress = minOf(progress, 1f)
        val keyFrameGroup = keyFrames.values.toList()
        val kNow = keyFrameGroup[presentIndex].post.toVector3f()
        // The index is clamped so this lookup stays in bounds at the last keyframe, where the
        // check below discards its result.
        val kTarget = keyFrameGroup[minOf(presentIndex + 1, keyFrameGroup.size - 1)].pre.toVector3f()
        // The last keyframe has no successor to interpolate towards
        if (presentIndex == keyFrameGroup.size - 1) return kNow
        return when (this) {
            LINEAR -> {
                AnimationKeyframeInterpolation.linear(kNow, kTarget, progress).let {
                    Vector3d(it.x.toDouble(), it.y.toDouble(), it.z.toDouble())
                }.get(Vector3f())
            }

            CATMULLROM -> {
                AnimationKeyframeInterpolation.catmullRomSegment(
                    keyFrameGroup,
                    presentIndex,
                    progress,
                    { keyFrame -> keyFrame.pre.toVector3f() },
                    { keyFrame -> keyFrame.post.toVector3f() },
                )
            }
        }

    }

    companion object {
        @JvmStatic
        val CODEC: Codec<AnimationInterpolationType> = Codec.STRING.xmap({
            // Case is ignored, so "linear" and "LINEAR" both decode; an unknown name makes valueOf
            // throw.
            valueOf(it.uppercase())
        }, { it.name.lowercase() })
        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, AnimationInterpolationType> =
            object: StreamCodec<FriendlyByteBuf, AnimationInterpolationType> {
                override fun decode(buffer: FriendlyByteBuf): AnimationInterpolationType {
                    // The enum's ordinal goes on the wire, so reordering the constants changes
                    // what decodes.
                    return buffer.readEnum(AnimationInterpolationType::class.java)
                }

                override fun encode(
                    buffer: FriendlyByteBuf,
                    value: AnimationInterpolationType
                ) {
                    buffer.writeEnum(value)
                }
            }
    }
}
