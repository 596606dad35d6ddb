package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/** One animation placed at ([x], [y]) in a blend space, numbered by [sampleIndex]. */
data class BlendSpaceSample(
    val sampleIndex: Int,
    val animation: String,
    val x: Float,
    val y: Float = 0.0f
) {
    /** Distance from this sample's position to ([px], [py]). */
    fun distanceTo(px: Float, py: Float): Float = kotlin.math.sqrt((x - px) * (x - px) + (y - py) * (y - py))

    companion object {
        // sample_index, animation and x are required. y defaults to 0, so a 1D space can omit it;
        // distanceTo then measures along x alone when the query y is also 0.
        val CODEC: Codec<BlendSpaceSample> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.INT.fieldOf("sample_index").forGetter(BlendSpaceSample::sampleIndex),
                Codec.STRING.fieldOf("animation").forGetter(BlendSpaceSample::animation),
                Codec.FLOAT.fieldOf("x").forGetter(BlendSpaceSample::x),
                Codec.FLOAT.optionalFieldOf("y", 0.0f).forGetter(BlendSpaceSample::y)
            ).apply(instance, ::BlendSpaceSample)
        }
    }
}
