/*
 * Holds one named animation's loop mode, length, bone channels, timeline events and sync markers,
 * and converts it to and from JSON through DFU codecs and to and from network buffers through
 * stream codecs. Building a clip links every bone back to it. When JSON omits animation_length,
 * the length is inferred from the latest time in keyframes, timeline and markers. The stream codec
 * always sends the length, so a receiver never infers it.
 */
package cn.velvatec.animation.asset

import cn.velvatec.animation.playback.sync.AnimationSyncMarker
import com.mojang.datafixers.util.Either
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import net.minecraft.network.FriendlyByteBuf
import net.minecraft.network.codec.ByteBufCodecs
import net.minecraft.network.codec.StreamCodec
import java.util.Optional

/**
 * 动画片段：一个命名动画的完整数据，包含循环模式、长度、所有骨骼通道、时间轴事件及同步标记。
 */
data class AnimationClip(
    val loop: AnimationLoop,
    val animationLength: Float,
    val bones: LinkedHashMap<String, AnimationBone>,
    val timeline: LinkedHashMap<Float, List<String>>,
    val syncMarkers: List<AnimationSyncMarker> = emptyList()
) {
    /**
     * This mutates the bone objects, so a bone shared by two clips points at whichever clip was
     * built last; data-class copy() also re-runs this and repoints bones to the copy.
     */
    init {
        bones.values.forEach { it.rootAnimation = this }
    }

    /**
     * Computed once on first access; repeated marker names collapse to one entry.
     */
    val uniqueMarkerNames: Set<String> by lazy { syncMarkers.map { it.markerName }.toSet() }

    /**
     * Returns null for an unknown bone name.
     */
    fun getBoneAnimation(name: String): AnimationBone? = bones[name]

    /**
     * Encoding writes a one-element list as a bare string and any other list as an array, and
     * writes keys with Float.toString, so 1f becomes "1.0". A non-numeric key makes toFloat throw
     * during decode.
     */
    companion object {
        /**
         * timeline 的 JSON codec。
         * JSON 对象的 key 始终是字符串（"0"、"0.5"），value 可以是单个字符串或字符串数组。
         */
        @JvmStatic
        val TIMELINE_CODEC: Codec<LinkedHashMap<Float, List<String>>> =
            Codec.unboundedMap(
                Codec.STRING,
                Codec.either(
                    Codec.STRING,
                    Codec.list(Codec.STRING)
                )
            ).xmap(
                { map ->
                    LinkedHashMap(map.mapKeys { it.key.toFloat() }
                        .mapValues { (_, v) -> v.map({ listOf(it) }, { it }) })
                },
                { linked ->
                    linked.mapKeys { it.key.toString() }
                        .mapValues { (_, v) ->
                            if (v.size == 1) Either.left(v[0]) else Either.right(v)
                        }
                }
            )

        /**
         * A missing loop defaults to ONCE. The length getter always wraps the value in
         * Optional.of, so encoding always writes animation_length, even when it was inferred on
         * decode.
         */
        @JvmStatic
        val CODEC: Codec<AnimationClip> =
            RecordCodecBuilder.create { builder ->
                builder.group(
                    AnimationLoop.CODEC.optionalFieldOf("loop", AnimationLoop.ONCE)
                        .forGetter(AnimationClip::loop),
                    Codec.FLOAT.optionalFieldOf("animation_length")
                        .forGetter { clip -> Optional.of(clip.animationLength) },
                    AnimationBone.MAP_CODEC.fieldOf("bones")
                        .forGetter(AnimationClip::bones),
                    TIMELINE_CODEC.optionalFieldOf("timeline", LinkedHashMap())
                        .forGetter(AnimationClip::timeline),
                    AnimationSyncMarker.LIST_CODEC
                        .optionalFieldOf("sync_markers", emptyList())
                        .forGetter(AnimationClip::syncMarkers)
                ).apply(builder) { loop, length, bones, timeline, syncMarkers ->
                    AnimationClip(loop, length.orElseGet { inferAnimationLength(bones, timeline, syncMarkers) }, bones, timeline, syncMarkers)
                }
            }

        /**
         * Decoded maps are copied into a LinkedHashMap; encoding passes the map through unchanged.
         */
        @JvmStatic
        val MAP_CODEC: Codec<LinkedHashMap<String, AnimationClip>> =
            Codec.unboundedMap(Codec.STRING, CODEC).xmap(::LinkedHashMap, { it })

        /**
         * Fields are read and written in this fixed order. Timeline values always travel as string
         * lists, with no single-string form.
         */
        @JvmStatic
        val STREAM_CODEC: StreamCodec<FriendlyByteBuf, AnimationClip> =
            StreamCodec.composite(
                AnimationLoop.STREAM_CODEC, AnimationClip::loop,
                ByteBufCodecs.FLOAT, AnimationClip::animationLength,
                AnimationBone.MAP_STREAM_CODEC, AnimationClip::bones,
                ByteBufCodecs.map(
                    ::LinkedHashMap,
                    ByteBufCodecs.FLOAT,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list())
                ), AnimationClip::timeline,
                AnimationSyncMarker.LIST_STREAM_CODEC, AnimationClip::syncMarkers,
            ) { loop, length, bones, timeline, syncMarkers ->
                AnimationClip(loop, length, bones, timeline, syncMarkers)
            }

        /**
         * Each entry is written as the clip name followed by the encoded clip.
         */
        @JvmStatic
        val MAP_STREAM_CODEC: StreamCodec<FriendlyByteBuf, LinkedHashMap<String, AnimationClip>> =
            ByteBufCodecs.map(
                ::LinkedHashMap,
                ByteBufCodecs.STRING_UTF8,
                STREAM_CODEC
            )

        /**
         * 当配置未显式声明 animation_length 时，按关键帧、时间轴与同步标记的最大时间推算动画长度。
         * 若没有大于 0 的有效时间，则为 1 秒。
         */
        private fun inferAnimationLength(
            bones: LinkedHashMap<String, AnimationBone>,
            timeline: LinkedHashMap<Float, List<String>>,
            syncMarkers: List<AnimationSyncMarker>,
        ): Float {
            // Gathers the rotation, position and scale key times of every bone, dropping NaN,
            // infinite and negative times; null when no key remains.
            val maxBoneTime = bones.values.asSequence()
                .flatMap {
                    sequenceOf(
                        it.rotation.keys.asSequence(),
                        it.position.keys.asSequence(),
                        it.scale.keys.asSequence(),
                    )
                }
                .flatMap { it }
                .filter { it.isFinite() && it >= 0f }
                .maxOrNull()

            val maxTimelineTime = timeline.keys.asSequence()
                .filter { it.isFinite() && it >= 0f }
                .maxOrNull()

            val maxSyncMarkerTime = syncMarkers.asSequence()
                .map { it.time }
                .filter { it.isFinite() && it >= 0f }
                .maxOrNull()

            // The largest of the three maxima wins; for example, bone keys up to 2.5, a timeline
            // key at 3.0 and a marker at 1.2 give 3.0. All-empty input, or only zero times, falls
            // back to 1.0.
            return listOfNotNull(maxBoneTime, maxTimelineTime, maxSyncMarkerTime)
                .maxOrNull()
                ?.takeIf { it > 0f }
                ?: 1.0f
        }
    }
}
