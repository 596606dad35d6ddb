/*
 * Converts bone transforms between 4x4 matrices and separate translation, Euler-angle rotation and
 * scale components, so IK code can edit or blend one component at a time. Decomposition reads
 * Euler angles in ZYX order, and composition rebuilds translation × rotateZYX × scale, so the two
 * directions round-trip. The matrixWithComponents overloads decompose a matrix, swap the chosen
 * components and recompose it. blendComponentTransforms averages several component sets by weight.
 * No state is kept between calls.
 */
package cn.velvatec.animation.ik.space

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

object IkBoneControlSpace {

    /**
     * Returns null when the solver yields no global transform for the bone. The default argument
     * creates a fresh cache on every call, so pass one map to share it across calls.
     */
    fun componentMatrix(
        pose: PoseData,
        boneName: String,
        model: ModelOrigin,
        cache: MutableMap<String, Matrix4f> = mutableMapOf()
    ): Matrix4f? {
        return IkSpaceSolver.computeGlobalTransform(pose, boneName, model, cache)?.worldMatrix?.let(::Matrix4f)
    }

    fun componentTransform(matrix: Matrix4f): AnimationPlaybackKeyData {
        val translation = Vector3f()
        matrix.getTranslation(translation)

        val rotation = Quaternionf()
        // getNormalizedRotation ignores the scale held in the upper 3x3, so rotation and scale are
        // read independently of each other.
        matrix.getNormalizedRotation(rotation)
        val euler = Vector3f()
        // Euler x, y and z are stored in the rotation Vec3 in that order, and componentMatrix
        // reads them back as rotateZYX(z, y, x).
        rotation.getEulerAnglesZYX(euler)

        val scale = Vector3f()
        matrix.getScale(scale)

        return AnimationPlaybackKeyData(
            Vec3(translation.x.toDouble(), translation.y.toDouble(), translation.z.toDouble()),
            Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble()),
            Vec3(scale.x.toDouble(), scale.y.toDouble(), scale.z.toDouble())
        )
    }

    fun componentMatrix(transform: AnimationPlaybackKeyData): Matrix4f {
        return Matrix4f()
            .translate(transform.position.toJomlVector3f())
            .rotateZYX(
                transform.rotation.z.toFloat(),
                transform.rotation.y.toFloat(),
                transform.rotation.x.toFloat()
            )
            .scale(transform.scale.toJomlVector3f())
    }

    fun matrixWithComponents(
        originalMatrix: Matrix4f,
        position: Vec3? = null,
        rotation: Quaternionf? = null,
        scale: Vec3? = null
    ): Matrix4f {
        // Any component that is not supplied keeps the original's value, and the result is rebuilt
        // only from translation, rotation and scale.
        val original = componentTransform(originalMatrix)
        val targetRotation = rotation?.let {
            val euler = Vector3f()
            // The quaternion is copied before it is normalized, so the caller's instance is left
            // unchanged.
            Quaternionf(it).normalize().getEulerAnglesZYX(euler)
            Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
        } ?: original.rotation
        return componentMatrix(
            original.copy(
                position = position ?: original.position,
                rotation = targetRotation,
                scale = scale ?: original.scale
            )
        )
    }

    fun matrixWithComponents(
        originalMatrix: Matrix4f,
        targetTransform: AnimationPlaybackKeyData,
        applyPositions: Boolean,
        applyRotations: Boolean,
        applyScale: Boolean
    ): Matrix4f {
        val original = componentTransform(originalMatrix)
        return componentMatrix(
            original.copy(
                position = if (applyPositions) targetTransform.position else original.position,
                rotation = if (applyRotations) targetTransform.rotation else original.rotation,
                scale = if (applyScale) targetTransform.scale else original.scale
            )
        )
    }

    fun blendComponentTransforms(
        contributions: List<Pair<AnimationPlaybackKeyData, Float>>
    ): AnimationPlaybackKeyData? {
        // Zero, negative, NaN and infinite weights are dropped. A single remaining entry is
        // returned as-is, whatever its weight.
        val valid = contributions.filter { (_, weight) ->
            weight.isFinite() && weight > 0f
        }
        if (valid.isEmpty()) return null
        if (valid.size == 1) return valid.first().first

        val totalWeight = valid.sumOf { it.second.toDouble() }
        if (totalWeight <= 0.0) return null

        var blendedPos = Vec3.ZERO
        var blendedScale = Vec3.ZERO
        var blendedRot: Quaternionf? = null
        var accumulatedRotWeight = 0.0

        for ((transform, weight) in valid) {
            // Weights are normalized to sum to one, so position and scale become a weighted mean.
            // For weights 1 and 3, the factors are 0.25 and 0.75.
            val normalized = (weight / totalWeight).coerceIn(0.0, 1.0)
            blendedPos = blendedPos.add(transform.position.scale(normalized))
            blendedScale = blendedScale.add(transform.scale.scale(normalized))

            // Rotations are blended incrementally: each slerp step weighs the new rotation
            // against everything accumulated so far.
            val nextRot = transform.rotation.toQuaternion()
            blendedRot = if (blendedRot == null) {
                nextRot
            } else {
                // Slerping toward each new rotation by its share of the weight accumulated so far
                // gives the weighted result; three equal weights give steps of 0.5 and then 1/3.
                // The 1e-8 guard avoids dividing by zero.
                val step = if (accumulatedRotWeight + normalized <= 1e-8) 0f
                else (normalized / (accumulatedRotWeight + normalized)).toFloat()
                // JOML's slerp writes into blendedRot and returns it.
                blendedRot.slerp(nextRot, step)
            }
            accumulatedRotWeight += normalized
        }

        val euler = Vector3f()
        (blendedRot ?: Quaternionf()).normalize().getEulerAnglesZYX(euler)
        val rotation = Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
        return AnimationPlaybackKeyData(blendedPos, rotation, blendedScale)
    }

    private fun Vec3.toJomlVector3f(): Vector3f = Vector3f(x.toFloat(), y.toFloat(), z.toFloat())

    private fun Vec3.toQuaternion(): Quaternionf = Quaternionf().rotateZYX(z.toFloat(), y.toFloat(), x.toFloat())
}
