/*
 * Builds one textured quad for a face of a model cube by giving each of its four vertices a
 * texture coordinate. The companion `of` finds the face's pixel rectangle in one of three ways:
 * from the box layout worked out from the cube size, from an explicit per-face offset and size, or
 * all zeros when neither is there. The init block then applies the mirror flag in a way that
 * depends on the mode. It divides the corners by the texture size and remaps the vertices in a
 * fixed index order.
 */
package cn.velvatec.model.origin

import net.minecraft.core.Direction
import org.joml.Vector3f

/**
 * In non-box mode u2 and v2 hold a width and height, while in box mode they hold end coordinates.
 * They are var because init rewrites them.
 */
data class ModelOriginPolygon(
    val vertexes: Array<ModelOriginVertex>,
    var u1: Float,
    var v1: Float,
    var u2: Float,
    var v2: Float,
    val textureWidth: Float,
    val textureHeight: Float,
    val mirror: Boolean,
    val direction: Direction,
    val isBoxUv: Boolean
) {

    init {
        if (!isBoxUv) {
            // Moving u1 to the right edge and negating the width flips the face sideways: u1=4,
            // u2=8 becomes u1=12, u2=-8, so u1+u2 is still 4.
            if (mirror) {
                val tempWidth = u2
                u2 = -tempWidth
                u1 = u1 + tempWidth
            } else {
                getNormal().mul(-1.0f, 1.0f, 1.0f)
            }
            // Vertex 1 gets the start column and vertex 0 the end column, then 3 and 2 take the
            // same columns on the lower row.
            vertexes[1] = vertexes[1].remap(u1 / textureWidth, v1 / textureHeight)
            vertexes[0] = vertexes[0].remap((u1 + u2) / textureWidth, v1 / textureHeight)
            vertexes[3] = vertexes[3].remap((u1 + u2) / textureWidth, (v1 + v2) / textureHeight)
            vertexes[2] = vertexes[2].remap(u1 / textureWidth, (v1 + v2) / textureHeight)
        } else {
            // Without mirror the two columns swap, so vertex 0 gets the right edge. For EAST with
            // uv.x=0 and size.z=2, vertex 0 gets u=2 and vertex 1 gets u=0.
            if (!mirror) {
                val tempWidth = u2
                u2 = u1
                u1 = tempWidth
            } else {
                getNormal().mul(-1.0f, 1.0f, 1.0f)
            }

            // Here the V values are end coordinates, so each is divided by the texture height as
            // it is.
            vertexes[0] = vertexes[0].remap(u1 / textureWidth, v1 / textureHeight)
            vertexes[1] = vertexes[1].remap(u2 / textureWidth, v1 / textureHeight)
            vertexes[2] = vertexes[2].remap(u2 / textureWidth, v2 / textureHeight)
            vertexes[3] = vertexes[3].remap(u1 / textureWidth, v2 / textureHeight)
        }
    }

    /**
     * A fresh vector is made from the direction on each call, so nothing is cached.
     */
    fun getNormal(): Vector3f {
        return direction.step()
    }

    companion object {
        fun of(vertexSet: ModelOriginVertexSet, cube: ModelOriginCube, direction: Direction): ModelOriginPolygon {
            val uvUnion = cube.uvUnion
            if (uvUnion.isBoxUv) {
                var u1 = 0f
                var v1 = 0f
                var u2 = 0f
                var v2 = 0f
                val uv = uvUnion.uv!!
                // The cube size is scaled by 16 and floored to whole numbers, which serve as pixel
                // offsets in the box net.
                val size = cube.size.scale(16.0).toVector3f().floor()
                // Box UV edges: six u positions followed by three v positions
                val uvSet = floatArrayOf(
                    uv.x,
                    uv.x + size.z,
                    uv.x + size.z + size.x,
                    uv.x + size.z + size.x + size.x,
                    uv.x + size.z + size.x + size.z,
                    uv.x + size.z + size.x + size.z + size.x,
                    uv.y,
                    uv.y + size.z,
                    uv.y + size.z + size.y,
                )
                // With uv=(0,0) and size x=4, y=6, z=2, uvSet is 0,2,6,10,8,12,0,2,8. NORTH then
                // spans u 2–6 and v 2–8, and SOUTH spans u 8–12.
                when (direction) {
                    Direction.WEST -> {
                        u1 = uvSet[2]
                        v1 = uvSet[7]
                        u2 = uvSet[4]
                        v2 = uvSet[8]
                    }

                    Direction.EAST -> {
                        u1 = uvSet[0]
                        v1 = uvSet[7]
                        u2 = uvSet[1]
                        v2 = uvSet[8]
                    }

                    Direction.NORTH -> {
                        u1 = uvSet[1]
                        v1 = uvSet[7]
                        u2 = uvSet[2]
                        v2 = uvSet[8]
                    }

                    Direction.SOUTH -> {
                        u1 = uvSet[4]
                        v1 = uvSet[7]
                        u2 = uvSet[5]
                        v2 = uvSet[8]
                    }

                    Direction.UP -> {
                        u1 = uvSet[1]
                        v1 = uvSet[6]
                        u2 = uvSet[2]
                        v2 = uvSet[7]
                    }

                    Direction.DOWN -> {
                        u1 = uvSet[2]
                        v1 = uvSet[7]
                        u2 = uvSet[3]
                        // This works out to uv.y, so the bottom face reads its rows from 2 back to
                        // 0, upside down compared with UP.
                        v2 = uvSet[7] - size.z
                    }
                }
                return ModelOriginPolygon(
                    vertexSet.verticesForQuad(direction, true, cube.mirror),
                    u1,
                    v1,
                    u2,
                    v2,
                    cube.textureWidth,
                    cube.textureHeight,
                    cube.mirror,
                    direction,
                    true
                )
            } else {
                val faceUV = uvUnion.faceUV
                if (faceUV != null && faceUV[direction] != null) {
                    // The cast throws if the entry for this direction is not a FaceUV.
                    val uv = (faceUV[direction]!! as ModelOriginUv.FaceUV).uv
                    val size = (faceUV[direction]!! as ModelOriginUv.FaceUV).uvSize
                    return ModelOriginPolygon(
                        vertexSet.verticesForQuad(direction, false, cube.mirror),
                        uv.x,
                        uv.y,
                        size.x,
                        size.y,
                        cube.textureWidth,
                        cube.textureHeight,
                        cube.mirror,
                        direction,
                        false
                    )

                }
            }
            // This is reached for non-box UV when there is no face map or no entry for this
            // direction. Every UV value is zero.
            return ModelOriginPolygon(
                vertexSet.verticesForQuad(direction, false, cube.mirror),
                0f,
                0f,
                0f,
                0f,
                cube.textureWidth,
                cube.textureHeight,
                cube.mirror,
                direction,
                false
            )
        }
    }
}
