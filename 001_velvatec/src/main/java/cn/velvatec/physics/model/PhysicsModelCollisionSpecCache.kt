/*
 * Turns a loaded model's bones and cubes into per-bone compound box shapes for the physics engine
 * and memoizes the result per model index. get checks the concurrent map, and on a miss or a
 * different model instance it runs compile, which filters out flat cubes, applies the body and
 * cube limits, and builds one compound shape per surviving bone. Each cube becomes a box child
 * whose center and rotation come from the cube's own transform under an identity matrix. Specs
 * with no bones are not stored, so such a model is recompiled on every get.
 */
package cn.velvatec.physics.model

import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.model.origin.ModelOriginCube
import cn.velvatec.physics.toBVector3f
import cn.velvatec.tools.util.math.toBQuaternion

import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.CompoundCollisionShape
import com.jme3.math.Matrix3f
import com.jme3.math.Vector3f

import java.util.concurrent.ConcurrentHashMap

import kotlin.math.abs
import kotlin.math.max

import org.joml.Matrix4f

object PhysicsModelCollisionSpecCache {
    const val BODY_PREFIX = "omodel:"
    const val MAX_CHILDREN_PER_BONE = 32
    const val MAX_CUBES_PER_MODEL = 128
    const val MAX_BODIES_PER_ENTITY = 32
    const val FLAT_CUBE_EPSILON = 1.0E-4

    private val cache = ConcurrentHashMap<ModelIndex, PhysicsModelCollisionCacheEntry>()

    fun get(modelIndex: ModelIndex, model: ModelOrigin): PhysicsModelCollisionSpec {
        // A cached spec is reused only while the very same model instance is loaded
        val cached = cache[modelIndex]
        if (cached?.model === model) {
            return cached.spec
        }

        val spec = compile(modelIndex, model)
        if (shouldCache(spec)) {
            cache[modelIndex] = PhysicsModelCollisionCacheEntry(model, spec)
        } else {
            // Removing the entry also evicts any stale spec from an earlier model instance, so
            // only specs with at least one bone stay in the map.
            cache.remove(modelIndex)
        }
        return spec
    }

    fun clear() {
        cache.clear()
    }

    private fun compile(modelIndex: ModelIndex, model: ModelOrigin): PhysicsModelCollisionSpec {
        val boneSpecs = mutableListOf<PhysicsModelBoneCollisionSpec>()
        var sourceBones = 0
        var sourceCubes = 0
        var truncated = false

        // A bone with no usable cubes is skipped entirely and does not count toward sourceBones.
        model.bones.values.forEach { bone ->
            val validCubes = bone.cubes.filter(::isValidCube)
            if (validCubes.isEmpty()) {
                return@forEach
            }
            sourceBones += 1
            sourceCubes += validCubes.size

            if (boneSpecs.size >= MAX_BODIES_PER_ENTITY) {
                truncated = true
                return@forEach
            }

            // This is the budget left under the per-model cube cap; e.g. after four bones of 32
            // cubes each, remaining is 128 - 128 = 0, so every later bone is dropped but still
            // counted in the source totals.
            val remaining = MAX_CUBES_PER_MODEL - boneSpecs.sumOf { it.childCount }
            if (remaining <= 0) {
                truncated = true
                return@forEach
            }

            // Each bone takes at most 32 cubes and no more than the remaining budget; any cut sets
            // truncated.
            val cubes = validCubes.take(minOf(MAX_CHILDREN_PER_BONE, remaining))
            if (cubes.size < validCubes.size) {
                truncated = true
            }
            if (cubes.isNotEmpty()) {
                boneSpecs += PhysicsModelBoneCollisionSpec(
                    boneName = bone.name,
                    shape = compileBoneShape(cubes),
                    childCount = cubes.size,
                )
            }
        }

        return PhysicsModelCollisionSpec(
            modelIndex = modelIndex,
            bones = boneSpecs,
            totalCubeCount = boneSpecs.sumOf { it.childCount },
            sourceBoneCount = sourceBones,
            sourceCubeCount = sourceCubes,
            truncated = truncated,
        )
    }

    private fun shouldCache(spec: PhysicsModelCollisionSpec): Boolean {
        return spec.bones.isNotEmpty()
    }

    /**
     * A cube thinner than FLAT_CUBE_EPSILON on any axis counts as flat and is excluded before any
     * limit is applied.
     */
    private fun isValidCube(cube: ModelOriginCube): Boolean {
        val size = cube.size
        return abs(size.x) > FLAT_CUBE_EPSILON &&
                abs(size.y) > FLAT_CUBE_EPSILON &&
                abs(size.z) > FLAT_CUBE_EPSILON
    }

    private fun compileBoneShape(cubes: List<ModelOriginCube>): CompoundCollisionShape {
        return CompoundCollisionShape(cubes.size).apply {
            cubes.forEach { cube ->
                addChildShape(
                    BoxCollisionShape(cubeHalfExtents(cube)),
                    cube.getTransformedCenter(Matrix4f()).toBVector3f(),
                    cubeRotation(cube),
                )
            }
        }
    }

    /**
     * Each half extent is half the absolute size plus inflate, raised to at least MIN_HALF_EXTENT;
     * e.g. size 2 with inflate 0.5 gives 1.5, while size 1 with inflate -0.6 gives -0.1 and is
     * raised to 1.0E-4.
     */
    private fun cubeHalfExtents(cube: ModelOriginCube): Vector3f {
        return Vector3f(
            max((abs(cube.size.x) * 0.5 + cube.inflate).toFloat(), MIN_HALF_EXTENT),
            max((abs(cube.size.y) * 0.5 + cube.inflate).toFloat(), MIN_HALF_EXTENT),
            max((abs(cube.size.z) * 0.5 + cube.inflate).toFloat(), MIN_HALF_EXTENT),
        )
    }

    private fun cubeRotation(cube: ModelOriginCube): Matrix3f {
        return cube.getTransformedRotation(Matrix4f()).toBQuaternion().toRotationMatrix()
    }

    private data class PhysicsModelCollisionCacheEntry(
        val model: ModelOrigin,
        val spec: PhysicsModelCollisionSpec,
    )

    private const val MIN_HALF_EXTENT = 1.0E-4f
}
