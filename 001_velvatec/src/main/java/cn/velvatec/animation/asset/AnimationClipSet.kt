package cn.velvatec.animation.asset

import cn.velvatec.model.ModelIndex
import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder
import java.util.concurrent.ConcurrentHashMap

/**
 * The named clips of one model, as read from an animation file
 * (`{"format_version": "1.8.0", "animations": {name: clip}}`).
 */
class AnimationClipSet(
    val animations: LinkedHashMap<String, AnimationClip>,
) {
    fun getAnimation(name: String): AnimationClip? = animations[name]

    fun hasAnimation(name: String): Boolean = animations.containsKey(name)

    /** Adds or replaces clips by name, keeping the order of the ones already present. */
    fun putAllAnimations(clips: Map<String, AnimationClip>) {
        // A name already present keeps its place with the new clip. New names go at the end.
        animations.putAll(clips)
    }

    companion object {
        /** Loaded clip sets by model. */
        @JvmStatic
        val ORIGINS: MutableMap<ModelIndex, AnimationClipSet> = ConcurrentHashMap()

        /** A new empty set on each access, so one stored under a model is never shared. */
        @JvmStatic
        val EMPTY: AnimationClipSet get() = AnimationClipSet(LinkedHashMap())

        /**
         * A null index gives null.
         */
        @JvmStatic
        fun getLoaded(index: ModelIndex?): AnimationClipSet? = index?.let { ORIGINS[it] }

        /**
         * An unloaded model gets a fresh empty set, which is not stored in ORIGINS, so changes to
         * it are not kept.
         */
        @JvmStatic
        fun getOrEmpty(index: ModelIndex?): AnimationClipSet = getLoaded(index) ?: EMPTY

        /**
         * format_version is read but ignored and always written as "1.8.0". "animations" is
         * required, and a file without it fails to decode.
         */
        @JvmStatic
        val CODEC: Codec<AnimationClipSet> = RecordCodecBuilder.create { builder ->
            builder.group(
                Codec.STRING.optionalFieldOf("format_version", "1.8.0").forGetter { "1.8.0" },
                AnimationClip.MAP_CODEC.fieldOf("animations").forGetter(AnimationClipSet::animations),
            ).apply(builder) { _, animations -> AnimationClipSet(animations) }
        }
    }
}
