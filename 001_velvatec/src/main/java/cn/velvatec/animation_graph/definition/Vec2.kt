/*
 * Plain two-float value with a codec that maps it to an object holding "x" and "y" numbers.
 */
package cn.velvatec.animation_graph.definition

import com.mojang.serialization.Codec
import com.mojang.serialization.codecs.RecordCodecBuilder

/**
 * 2D 向量
 */
data class Vec2(val x: Float, val y: Float) {
    companion object {
        /**
         * Decoding fails if either field is missing.
         */
        val CODEC: Codec<Vec2> = RecordCodecBuilder.create { instance ->
            instance.group(
                Codec.FLOAT.fieldOf("x").forGetter(Vec2::x),
                Codec.FLOAT.fieldOf("y").forGetter(Vec2::y)
            ).apply(instance, ::Vec2)
        }
    }
}
