package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/** A box on the graph canvas: its top-left corner and its size, in canvas units. */
data class Rect(
    val x: Float,
    val y: Float,
    val width: Float,
    val height: Float
) {
    companion object {
        /**
         * All four fields are required, with no defaults. Width and height are taken as given,
         * sign included.
         */
        val CODEC: Codec<Rect> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.FLOAT.fieldOf("x").forGetter(Rect::x),
                Codec.FLOAT.fieldOf("y").forGetter(Rect::y),
                Codec.FLOAT.fieldOf("width").forGetter(Rect::width),
                Codec.FLOAT.fieldOf("height").forGetter(Rect::height)
            ).apply(instance, ::Rect)
        }
    }
}
