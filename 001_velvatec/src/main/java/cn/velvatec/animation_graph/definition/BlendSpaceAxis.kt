package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/** One input axis of a blend space: its parameter name and range, and whether it wraps around (angles). */
data class BlendSpaceAxis(
    val name: String,
    val min: Float,
    val max: Float,
    val wrapInput: Boolean = false
) {
    /** [value] clamped to the range, or folded into it when the axis wraps. */
    fun normalizeInput(value: Float): Float {
        // NaN and infinite input give min, so the result is finite whenever min is.
        if (!value.isFinite()) return min
        val range = max - min
        // An empty or inverted range (max <= min) has no interior, so every input gives min.
        if (range <= 0f) return min
        if (!wrapInput) return value.coerceIn(min, max)
        // Kotlin's % keeps the dividend's sign, so a negative offset is shifted up by one range.
        // With -180..180, 190 gives -170, -190 gives 170, and 180 itself folds to -180.
        val folded = (value - min) % range
        return min + if (folded < 0f) folded + range else folded
    }

    companion object {
        val DEFAULT_X = BlendSpaceAxis("x", 0.0f, 1.0f)

        val CODEC: Codec<BlendSpaceAxis> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.STRING.optionalFieldOf("name", "x").forGetter(BlendSpaceAxis::name),
                Codec.FLOAT.optionalFieldOf("min", 0.0f).forGetter(BlendSpaceAxis::min),
                Codec.FLOAT.optionalFieldOf("max", 1.0f).forGetter(BlendSpaceAxis::max),
                Codec.BOOL.optionalFieldOf("wrap_input", false).forGetter(BlendSpaceAxis::wrapInput)
            ).apply(instance, ::BlendSpaceAxis)
        }
    }
}
