/*
 * Turns a landmark spec into a posed point in two steps. First it picks a rest-space point on the
 * bone: the pivot, the offset pivot, or an end of the long axis of the box around the bone's
 * cubes. Then it maps that point through the worldMatrix that IkSpaceSolver computes for the bone.
 * Each check returns at once on failure with a null point and one coded warning, so a result never
 * carries more than one warning.
 */
package cn.velvatec.animation.ik.virtual

import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.model.origin.ModelOriginBone
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f

/** A landmark's posed component-space point (null when it cannot be read) and the warnings met. */
data class VirtualIkLandmarkResult(
    val point: Vec3?,
    val warnings: List<VirtualIkWarning> = emptyList(),
)

/** Reads [VirtualIkLandmarkSpec]s off the pose in a [VirtualIkLandmarkContext]. */
object VirtualIkLandmarkEvaluator {

    /**
     * The transform lookup comes before the endpoint is resolved, so a bone that has no transform
     * reports that, even when its cubes or the other bone are missing too.
     */
    fun evaluate(spec: VirtualIkLandmarkSpec, context: VirtualIkLandmarkContext): VirtualIkLandmarkResult {
        val bone = context.model.getBone(spec.boneName)
            ?: return failure("virtual_ik_landmark_bone_missing", "Landmark bone '${spec.boneName}' was not found")
        val global = IkSpaceSolver.computeGlobalTransform(context.pose, spec.boneName, context.model, context.cache)
            ?: return failure("virtual_ik_landmark_transform_missing", "Landmark bone '${spec.boneName}' has no component transform")
        val restPoint = when (spec.endpoint) {
            null -> bone.pivot
            VirtualIkCubeEndpoint.EXPLICIT_LOCAL -> bone.pivot.add(spec.localOffset)
            else -> {
                // The box is only built for the AXIS_* endpoints, so a bone with no cubes fails
                // only when one of those is asked for.
                val axis = cubeAxisEnds(bone)
                    ?: return failure("virtual_ik_landmark_no_cubes", "Landmark bone '${spec.boneName}' has no cube geometry")
                when (spec.endpoint) {
                    VirtualIkCubeEndpoint.AXIS_START -> axis.first
                    VirtualIkCubeEndpoint.AXIS_END -> axis.second
                    else -> {
                        val otherName = spec.otherBoneName
                        val other = otherName?.let { context.model.getBone(it) }
                            ?: return failure(
                                "virtual_ik_landmark_other_missing",
                                "Landmark on '${spec.boneName}' needs another bone, got '${otherName}'",
                            )
                        // When both ends are equally far from the other pivot, the first end (the
                        // lower coordinate) counts as the nearer one.
                        val nearFirst = axis.first.distanceToSqr(other.pivot) <= axis.second.distanceToSqr(other.pivot)
                        // For AXIS_NEAR_OTHER this yields the nearer end. For any other endpoint
                        // that reaches this branch, the comparison flips and yields the farther
                        // end.
                        if ((spec.endpoint == VirtualIkCubeEndpoint.AXIS_NEAR_OTHER) == nearFirst) axis.first else axis.second
                    }
                }
            }
        }
        // A successful read carries no warnings.
        return VirtualIkLandmarkResult(transform(global.worldMatrix, restPoint))
    }

    /**
     * The two ends, at rest, of the longest axis of the box holding all of the bone's cubes: the
     * centres of its two faces across that axis, lower coordinate first.
     */
    private fun cubeAxisEnds(bone: ModelOriginBone): Pair<Vec3, Vec3>? {
        if (bone.cubes.isEmpty()) return null
        var minX = Double.POSITIVE_INFINITY; var minY = Double.POSITIVE_INFINITY; var minZ = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY; var maxY = Double.NEGATIVE_INFINITY; var maxZ = Double.NEGATIVE_INFINITY
        bone.cubes.forEach { cube ->
            minX = minOf(minX, cube.origin.x); maxX = maxOf(maxX, cube.origin.x + cube.size.x)
            minY = minOf(minY, cube.origin.y); maxY = maxOf(maxY, cube.origin.y + cube.size.y)
            minZ = minOf(minZ, cube.origin.z); maxZ = maxOf(maxZ, cube.origin.z + cube.size.z)
        }
        val cx = (minX + maxX) * 0.5; val cy = (minY + maxY) * 0.5; val cz = (minZ + maxZ) * 0.5
        val sx = maxX - minX; val sy = maxY - minY; val sz = maxZ - minZ
        // Ties are broken in favour of Y, then X over Z. For example, a box of size 2×4×4 picks
        // the Y axis, and one of size 4×2×4 picks X.
        return when {
            sy >= sx && sy >= sz -> Vec3(cx, minY, cz) to Vec3(cx, maxY, cz)
            sx >= sz -> Vec3(minX, cy, cz) to Vec3(maxX, cy, cz)
            else -> Vec3(cx, cy, minZ) to Vec3(cx, cy, maxZ)
        }
    }

    /**
     * transformPosition applies the matrix's translation as well as its rotation. The point passes
     * through floats, so it loses double precision.
     */
    private fun transform(matrix: Matrix4f, point: Vec3): Vec3 {
        val out = matrix.transformPosition(Vector3f(point.x.toFloat(), point.y.toFloat(), point.z.toFloat()), Vector3f())
        return Vec3(out.x.toDouble(), out.y.toDouble(), out.z.toDouble())
    }

    private fun failure(code: String, message: String) = VirtualIkLandmarkResult(null, listOf(VirtualIkWarning(code, message)))
}
