package cn.velvatec.animation.asset

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.sampling.AnimationKeyframeSampler
import cn.velvatec.animation.sampling.AnimationNumericKeyframeValueResolver
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import org.joml.Vector3f

/**
 * One bone's channels in a clip: rotation (degrees), position (pixels) and scale keyframes, keyed
 * by time in seconds, in ascending order.
 */
class AnimationBone(
    val rotation: LinkedHashMap<Float, AnimationKeyframe>,
    val position: LinkedHashMap<Float, AnimationKeyframe>,
    val scale: LinkedHashMap<Float, AnimationKeyframe>,
) {
    /** The clip that owns this bone; set by [AnimationClip] when it is built. */
    lateinit var rootAnimation: AnimationClip

    /**
     * True only when no channel has any keyframe.
     */
    fun isEmpty(): Boolean = rotation.isEmpty() && position.isEmpty() && scale.isEmpty()

    /** Position at [time], in model units (1/16, x mirrored). */
    fun getAnimPosAt(time: Float, instance: AnimationPlaybackInstance): Vector3f =
        AnimationKeyframeSampler.applyPositionTransform(
            AnimationKeyframeSampler.sample(position, time, AnimationNumericKeyframeValueResolver, Vector3f())
        )

    /** Rotation at [time], in radians (x and y mirrored). */
    fun getAnimRotAt(time: Float, instance: AnimationPlaybackInstance): Vector3f =
        AnimationKeyframeSampler.applyRotationTransform(
            AnimationKeyframeSampler.sample(rotation, time, AnimationNumericKeyframeValueResolver, Vector3f())
        )

    /** Scale at [time]; one on every axis when the channel is empty. */
    fun getAnimScaleAt(time: Float, instance: AnimationPlaybackInstance): Vector3f =
        Vector3f(AnimationKeyframeSampler.sample(scale, time, AnimationNumericKeyframeValueResolver, Vector3f(1f, 1f, 1f)))

    /**
     * None of these codecs carries rootAnimation. A decoded bone gets it only when its clip sets
     * it, and reading it earlier throws.
     */
    companion object {
        // Each channel is optional, and a missing one decodes as an empty map, so a bone may
        // animate only some channels.
        @JvmStatic
        val CODEC: Codec<AnimationBone> = RecordCodecBuilder.create { builder ->
            builder.group(
                AnimationKeyframe.MAP_CODEC.optionalFieldOf("rotation", LinkedHashMap()).forGetter(AnimationBone::rotation),
                AnimationKeyframe.MAP_CODEC.optionalFieldOf("position", LinkedHashMap()).forGetter(AnimationBone::position),
                AnimationKeyframe.MAP_CODEC.optionalFieldOf("scale", LinkedHashMap()).forGetter(AnimationBone::scale),
            ).apply(builder, ::AnimationBone)
        }

        // The decoded map is copied into a LinkedHashMap to fit the declared type. Encoding uses
        // the map as it stands.
        @JvmStatic
        val MAP_CODEC: Codec<LinkedHashMap<String, AnimationBone>> =
            Codec.unboundedMap(Codec.STRING, CODEC).xmap(::LinkedHashMap, { it })

        // Writes rotation, position and scale in that order, and reading expects the same order.
        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, AnimationBone> = StreamCodec.composite(
            AnimationKeyframe.MAP_STREAM_CODEC, AnimationBone::rotation,
            AnimationKeyframe.MAP_STREAM_CODEC, AnimationBone::position,
            AnimationKeyframe.MAP_STREAM_CODEC, AnimationBone::scale,
            ::AnimationBone
        )

        // Bone names are sent as UTF-8 strings. The map is rebuilt as a LinkedHashMap in the order
        // the entries arrive.
        @JvmStatic
        val MAP_STREAM_CODEC: StreamCodec<FriendlyByteBuf, LinkedHashMap<String, AnimationBone>> =
            ByteBufCodecs.map(::LinkedHashMap, ByteBufCodecs.STRING_UTF8, STREAM_CODEC)
    }
}
