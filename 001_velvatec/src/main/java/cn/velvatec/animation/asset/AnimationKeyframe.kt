/*
 * Reads and writes animation keyframes, each a pre and a post vector with an interpolation mode.
 * Keyframe maps are keyed by time. When decoding, a map accepts either a time-keyed object or a
 * compact vector or scalar, and the compact forms become a single linear keyframe at time 0.0.
 * Numbers may be doubles or strings. Strings are parsed by parseAnimationNumber. Stream codecs
 * send the same fields over the network, and map keys are sent as floats.
 */
package cn.velvatec.animation.asset

import cn.velvatec.tools.util.SerializeHelper
import com.mojang.datafixers.util.Either
import com.mojang.serialization.Codec
import com.mojang.serialization.DataResult
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import net.minecraft.world.phys.Vec3
import java.util.Optional
import kotlin.jvm.optionals.getOrNull

data class AnimationKeyframe(
    var pre: Vec3,
    var post: Vec3,
    val interpolation: AnimationInterpolationType
) {

    companion object {
        /**
         * Accepts a double or a string, and a string fails decoding when parseAnimationNumber
         * returns null. Encoding always writes a plain double.
         */
        private val ANIMATION_NUMBER_CODEC = Codec.either(Codec.DOUBLE, Codec.STRING)
            .comapFlatMap(
                { value ->
                    value.map(
                        { DataResult.success(it) },
                        { raw ->
                            parseAnimationNumber(raw)?.let { DataResult.success(it) }
                                ?: DataResult.error { "Expected an animation number, got: $raw" }
                        }
                    )
                },
                { Either.left(it) }
            )

        /**
         * Needs exactly three numbers, so [1, "2", 3] decodes to Vec3(1, 2, 3) and a two-element
         * list is an error.
         */
        private val ANIMATION_VECTOR_CODEC = Codec.list(ANIMATION_NUMBER_CODEC)
            .comapFlatMap(
                { values ->
                    if (values.size == 3) {
                        DataResult.success(Vec3(values[0], values[1], values[2]))
                    } else {
                        DataResult.error { "Expected an animation vector with 3 elements, got ${values.size}" }
                    }
                },
                { listOf(it.x, it.y, it.z) }
            )

        private val LEGACY_NUMBER_PREFIX = Regex("^[+-]?(?:\\d+(?:\\.\\d*)?|\\.\\d+)")

        /**
         * A bare vector decodes to a LINEAR keyframe whose pre equals its post. In object form a
         * missing pre defaults to post, and a missing lerp_mode defaults to LINEAR. Encoding
         * writes the bare vector only when pre equals post and the mode is LINEAR, so such
         * keyframes round-trip in the short form.
         */
        @JvmStatic
        val CODEC: Codec<AnimationKeyframe> = Codec.either(
            ANIMATION_VECTOR_CODEC,
            RecordCodecBuilder.create<AnimationKeyframe> { builder ->
                builder.group(
                    ANIMATION_VECTOR_CODEC.optionalFieldOf("pre").forGetter { Optional.ofNullable(it.pre) },
                    ANIMATION_VECTOR_CODEC.fieldOf("post").forGetter { it.post },
                    AnimationInterpolationType.CODEC.optionalFieldOf("lerp_mode", AnimationInterpolationType.LINEAR).forGetter { it.interpolation }
                ).apply(builder) { preOp, post, type ->
                    AnimationKeyframe(preOp.getOrNull() ?: post, post, type)
                }
            }
        ).xmap(
            { either ->
                either.map(
                    { AnimationKeyframe(it, it, AnimationInterpolationType.LINEAR) },
                    { it }
                )
            },
            { keyframe ->
                if (keyframe.pre == keyframe.post && keyframe.interpolation == AnimationInterpolationType.LINEAR) {
                    Either.left(keyframe.post)
                } else {
                    Either.right(keyframe)
                }
            }
        )
        /**
         * Time keys are strings converted with toFloat. Encoding writes them back with
         * Float.toString, so an input key "1" is written as "1.0".
         */
        private val KEYFRAME_MAP_CODEC = Codec.unboundedMap(Codec.STRING, CODEC)
            .xmap(
                { it.mapKeys { (time, _) -> time.toFloat() }.toMap(LinkedHashMap()) },
                { it.mapKeys { (time, _) -> time.toString() } }
            )

        /**
         * Encoding succeeds only for a map that compactLinearZeroKeyFrame accepts, which is
         * exactly the shape this decoder builds.
         */
        private val COMPACT_VECTOR_MAP_CODEC = ANIMATION_VECTOR_CODEC.flatComapMap(
            { linkedMapOf(0.0f to AnimationKeyframe(it, it, AnimationInterpolationType.LINEAR)) },
            { frames ->
                compactLinearZeroKeyFrame(frames)?.let { DataResult.success(it.pre) }
                    ?: DataResult.error { "Expected a single linear 0.0 keyframe for compact vector encoding" }
            }
        )

        /**
         * A single number v decodes to Vec3(v, v, v) at time 0.0, so 2 gives (2, 2, 2). Encoding
         * also requires x, y and z to be equal.
         */
        private val COMPACT_SCALAR_MAP_CODEC = Codec.DOUBLE.flatComapMap(
            { value ->
                val vector = Vec3(value, value, value)
                linkedMapOf(0.0f to AnimationKeyframe(vector, vector, AnimationInterpolationType.LINEAR))
            },
            { frames ->
                val keyframe = compactLinearZeroKeyFrame(frames)
                keyframe?.pre?.let { vec ->
                    if (vec.x == vec.y && vec.x == vec.z) DataResult.success(vec.x) else null
                } ?: DataResult.error { "Expected a single uniform linear 0.0 keyframe for compact scalar encoding" }
            }
        )

        /**
         * Decoding tries the vector form first. Encoding always takes the vector branch, so the
         * scalar branch is only reached when decoding.
         */
        private val COMPACT_MAP_CODEC = Codec.either(COMPACT_VECTOR_MAP_CODEC, COMPACT_SCALAR_MAP_CODEC)
            .xmap(
                { it.map({ frames -> frames }, { frames -> frames }) },
                { Either.left(it) }
            )

        /**
         * Decoding tries the time-keyed map before the compact forms. Encoding always writes the
         * time-keyed map, so compact input is not written back compactly.
         */
        @JvmStatic
        val MAP_CODEC: Codec<LinkedHashMap<Float, AnimationKeyframe>> = Codec.either(KEYFRAME_MAP_CODEC, COMPACT_MAP_CODEC)
            .xmap(
                { it.map({ frames -> frames }, { frames -> frames }) },
                { Either.left(it) }
            )

        /**
         * Writes pre, post, then interpolation, and both vectors are sent even when they are
         * equal.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, AnimationKeyframe> = StreamCodec.composite(
            SerializeHelper.VEC3_STREAM_CODEC, AnimationKeyframe::pre,
            SerializeHelper.VEC3_STREAM_CODEC, AnimationKeyframe::post,
            AnimationInterpolationType.STREAM_CODEC, AnimationKeyframe::interpolation,
            ::AnimationKeyframe
        )

        @JvmStatic
        val MAP_STREAM_CODEC: StreamCodec<FriendlyByteBuf, LinkedHashMap<Float, AnimationKeyframe>> =
            ByteBufCodecs.map({ LinkedHashMap() }, ByteBufCodecs.FLOAT, STREAM_CODEC)

        // Query expressions are not evaluated; their leading numeric literal is used, or 0.0 if there is none.
        private fun parseAnimationNumber(raw: String): Double? {
            val value = raw.trim()
            // A plain numeric string such as "1.5" is returned directly.
            value.toDoubleOrNull()?.let { return it }
            // Any other string is rejected unless it contains a query prefix, matched
            // case-insensitively.
            if (!value.contains("query.", ignoreCase = true) && !value.contains("q.", ignoreCase = true)) {
                return null
            }
            // For example, "2.5 + query.x" yields 2.5, while "query.x" has no leading literal and
            // yields 0.0.
            return LEGACY_NUMBER_PREFIX.find(value)?.value?.toDoubleOrNull() ?: 0.0
        }

        private fun compactLinearZeroKeyFrame(frames: LinkedHashMap<Float, AnimationKeyframe>): AnimationKeyframe? {
            // Returns null for an empty map or one with more than one entry.
            val entry = frames.entries.singleOrNull() ?: return null
            if (entry.key != 0.0f) return null
            val keyframe = entry.value
            // A keyframe qualifies only if its pre equals its post and its mode is LINEAR.
            return keyframe.takeIf { it.pre == it.post && it.interpolation == AnimationInterpolationType.LINEAR }
        }

    }
}
