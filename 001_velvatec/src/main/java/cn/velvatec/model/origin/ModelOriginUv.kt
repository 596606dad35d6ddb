package cn.velvatec.model.origin

import net.minecraft.core.Direction
import org.joml.Vector2f

/** Texture placement of a cube: one box-UV origin for the whole cube, or a rectangle per face. */
sealed class ModelOriginUv {
    /** Box UV: the cube's faces are unfolded from [uv] (pixels). */
    data class BoxUV(val uv: Vector2f) : ModelOriginUv()

    /** Per-face UV: the face's rectangle starts at [uv] and spans [uvSize] (pixels). */
    data class FaceUV(val uv: Vector2f, val uvSize: Vector2f) : ModelOriginUv()
}

/** A cube's UV as read from the file: [uv] for box UV, [faceUV] by face otherwise. */
data class ModelOriginUvUnion(
    val isBoxUv: Boolean,
    val uv: Vector2f?,
    val faceUV: Map<Direction, ModelOriginUv>?,
)
