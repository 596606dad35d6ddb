package cn.velvatec.model.origin

import net.minecraft.core.Direction

/**
 * The eight corners of a cube from [min] to [max] (model units). Corners are named by their
 * extremes: for example [x1y0z1] is at max x, min y, max z.
 */
class ModelOriginVertexSet(minX: Float, minY: Float, minZ: Float, maxX: Float, maxY: Float, maxZ: Float) {
    /**
     * Corners start with u = v = 0. Texture coordinates are set later through remap.
     */
    private val x0y0z0 = ModelOriginVertex(minX, minY, minZ)
    private val x1y0z0 = ModelOriginVertex(maxX, minY, minZ)
    private val x1y1z0 = ModelOriginVertex(maxX, maxY, minZ)
    private val x0y1z0 = ModelOriginVertex(minX, maxY, minZ)
    private val x0y0z1 = ModelOriginVertex(minX, minY, maxZ)
    private val x1y0z1 = ModelOriginVertex(maxX, minY, maxZ)
    private val x1y1z1 = ModelOriginVertex(maxX, maxY, maxZ)
    private val x0y1z1 = ModelOriginVertex(minX, maxY, maxZ)

    /**
     * The four corners of the face toward [direction], in the order the polygon maps its texture
     * rectangle onto them. A mirrored cube swaps the corners left and right.
     */
    fun verticesForQuad(direction: Direction, boxUv: Boolean, mirror: Boolean): Array<ModelOriginVertex> {
        val quad = when (direction) {
            Direction.DOWN -> arrayOf(x1y0z0, x0y0z0, x0y0z1, x1y0z1)
            Direction.UP -> arrayOf(x1y1z1, x0y1z1, x0y1z0, x1y1z0)
            Direction.NORTH -> arrayOf(x1y1z0, x0y1z0, x0y0z0, x1y0z0)
            Direction.SOUTH -> arrayOf(x0y1z1, x1y1z1, x1y0z1, x0y0z1)
            Direction.WEST -> arrayOf(x0y1z0, x0y1z1, x0y0z1, x0y0z0)
            Direction.EAST -> arrayOf(x1y1z1, x1y1z0, x1y0z0, x1y0z1)
        }
        // Mirroring swaps corners 0 with 1 and 2 with 3. NORTH then runs x0y1z0, x1y1z0, x1y0z0,
        // x0y0z0, which also reverses the corner order around the face.
        return if (mirror) arrayOf(quad[1], quad[0], quad[3], quad[2]) else quad
    }
}
