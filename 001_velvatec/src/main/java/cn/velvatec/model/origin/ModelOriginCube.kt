package cn.velvatec.model.origin

import net.minecraft.core.Direction
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * One box of a bone, in model units (a pixel is 1/16, x mirrored as in the animation data):
 * [origin] is its minimum corner before inflation, [size] its extent, [inflate] grows every side.
 * [pivot] and [rotation] (radians) turn the box within its bone.
 */
class ModelOriginCube(
    val origin: Vec3,
    val size: Vec3,
    val pivot: Vec3,
    val rotation: Vec3,
    val inflate: Double,
    val mirror: Boolean,
    val uvUnion: ModelOriginUvUnion,
    val textureWidth: Float,
    val textureHeight: Float,
) {
    /**
     * This is the inflated box, computed once. Example: origin 0, size 0.25 and inflate 0.0625
     * give corners from -0.0625 to 0.3125.
     */
    val vertexSet: ModelOriginVertexSet = ModelOriginVertexSet(
        (origin.x - inflate).toFloat(),
        (origin.y - inflate).toFloat(),
        (origin.z - inflate).toFloat(),
        (origin.x + size.x + inflate).toFloat(),
        (origin.y + size.y + inflate).toFloat(),
        (origin.z + size.z + inflate).toFloat(),
    )

    /** The six faces, built once on first use. */
    val polygonSet: List<ModelOriginPolygon> by lazy {
        // Faces follow Direction.entries order: DOWN, UP, NORTH, SOUTH, WEST, EAST. The default
        // Kotlin lazy builds them once even across threads.
        Direction.entries.map { ModelOriginPolygon.of(vertexSet, this, it) }
    }

    /** Applies this cube's rotation about its pivot to [matrix] and returns it. */
    private fun applyCubeTransform(matrix: Matrix4f): Matrix4f =
        matrix.translate(pivot.x.toFloat(), pivot.y.toFloat(), pivot.z.toFloat())
            .rotateZYX(rotation.z.toFloat(), rotation.y.toFloat(), rotation.x.toFloat())
            .translate(-pivot.x.toFloat(), -pivot.y.toFloat(), -pivot.z.toFloat())

    /** Centre of the box after its rotation, transformed by [matrix] (which is changed). */
    fun getTransformedCenter(matrix: Matrix4f): Vector3f =
        applyCubeTransform(matrix).transformPosition(
            (origin.x + size.x * 0.5).toFloat(),
            (origin.y + size.y * 0.5).toFloat(),
            (origin.z + size.z * 0.5).toFloat(),
            Vector3f(),
        )

    /** The eight corners of the inflated box after its rotation, transformed by [matrix] (which is changed). */
    fun getTransformedVertices(matrix: Matrix4f): List<Vector3f> {
        // The matrix is changed in place by the pivot rotation, so pass a copy to keep the
        // original.
        val transform = applyCubeTransform(matrix)
        val min = Vec3(origin.x - inflate, origin.y - inflate, origin.z - inflate)
        val max = Vec3(origin.x + size.x + inflate, origin.y + size.y + inflate, origin.z + size.z + inflate)
        // Corners are ordered with x outermost and z innermost. Index bit 4 picks max x, bit 2 max
        // y and bit 1 max z, so index 0 is the min corner and index 7 is the max corner.
        return listOf(min.x, max.x).flatMap { x ->
            listOf(min.y, max.y).flatMap { y ->
                listOf(min.z, max.z).map { z ->
                    transform.transformPosition(x.toFloat(), y.toFloat(), z.toFloat(), Vector3f())
                }
            }
        }
    }

    /** Rotation of the box after [matrix] (which is changed). */
    fun getTransformedRotation(matrix: Matrix4f): Quaternionf =
        applyCubeTransform(matrix).getNormalizedRotation(Quaternionf())
}
