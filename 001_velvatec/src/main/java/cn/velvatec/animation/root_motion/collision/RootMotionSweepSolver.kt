package cn.velvatec.animation.root_motion.collision

import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.body.PhysicsCollisionGroups
import cn.velvatec.physics.body.owner
import cn.velvatec.physics.query.PhysicsQueryBoxShapeRef
import cn.velvatec.physics.query.PhysicsQueryCollisionShapeRef
import cn.velvatec.physics.query.PhysicsQueryVector3
import com.jme3.bullet.collision.PhysicsSweepTestResult
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.collision.shapes.ConvexShape
import com.jme3.math.Transform
import com.jme3.math.Vector3f
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

/**
 * Sweeps an entity's body along a root-motion delta through the physics level and stops it at the
 * first hit. The published query view is used when there is one, the live physics space
 * otherwise; an entity without a physics level moves unclamped. Bodies the entity owns never stop
 * it.
 */
object RootMotionSweepSolver {
    /** Terrain and physics bodies. */
    const val DEFAULT_COLLISION_MASK = PhysicsCollisionGroups.TERRAIN or PhysicsCollisionGroups.PHYSICS_BODY

    /** Distance kept between the body and what it hit, so the next sweep does not start inside it. */
    private const val CONTACT_SKIN = 0.01

    /** [clampedDelta] is how far the body may move; the hit fields are null when nothing was hit. */
    data class RootMotionClampResult(
        val clampedDelta: Vec3,
        val hitFraction: Double? = null,
        val hitNormal: Vec3? = null,
    )

    /** [delta] without its part going into the surface with [normal]; unchanged when moving away. */
    fun slideAlongNormal(delta: Vec3, normal: Vec3): Vec3 {
        /**
         * A zero normal gives no plane to slide along.
         */
        if (normal.lengthSqr() <= 1e-12) return delta
        val n = normal.normalize()
        val into = delta.dot(n)
        /**
         * E.g. delta (1,-1,0) against normal (0,1,0): into is -1, so the result is (1,0,0).
         */
        return if (into < 0.0) delta.subtract(n.scale(into)) else delta
    }

    /** Moves as far as the body can along [delta], then slides the rest once along what it hit. */
    fun resolveRootMotionDelta(entity: Entity, delta: Vec3): Vec3 {
        val start = entity.boundingBox.center
        // The first sweep takes the whole delta; only the blocked remainder slides.
        val first = clampDeltaToFirstHitAt(entity, start, delta, DEFAULT_COLLISION_MASK)
        val normal = first.hitNormal ?: return first.clampedDelta
        val slid = slideAlongNormal(delta.subtract(first.clampedDelta), normal)
        // Slides only once; a second hit simply ends the motion there.
        if (slid.lengthSqr() <= 1e-12) return first.clampedDelta
        val second = clampDeltaToFirstHitAt(entity, start.add(first.clampedDelta), slid, DEFAULT_COLLISION_MASK)
        return first.clampedDelta.add(second.clampedDelta)
    }

    /** Sweeps the entity's bounding box, centred on [start]. */
    fun clampDeltaToFirstHitAt(entity: Entity, start: Vec3, delta: Vec3, collisionMask: Int): RootMotionClampResult {
        val box = entity.boundingBox
        // Half extents are floored at 0.0001 so a flat box still makes a usable shape.
        val half = PhysicsQueryVector3(
            (box.xsize / 2).coerceAtLeast(0.0001).toFloat(),
            (box.ysize / 2).coerceAtLeast(0.0001).toFloat(),
            (box.zsize / 2).coerceAtLeast(0.0001).toFloat(),
        )
        // An entity that is not a physics host moves unclamped.
        val host = entity as? PhysicsHost ?: return RootMotionClampResult(delta)
        // The published query view is preferred when present; otherwise the live space is swept.
        if (host.physicsLevel.physicsQueryView != null) {
            return clampShapeRefDeltaToFirstHitAt(entity, PhysicsQueryBoxShapeRef(half), start, delta, collisionMask)
        }
        return clampShapeDeltaToFirstHitAt(entity, BoxCollisionShape(half.x, half.y, half.z), start, delta, collisionMask)
    }

    /** Sweeps [shapeRef] through the published query view. */
    fun clampShapeRefDeltaToFirstHitAt(
        entity: Entity,
        shapeRef: PhysicsQueryCollisionShapeRef,
        start: Vec3,
        delta: Vec3,
        collisionMask: Int,
    ): RootMotionClampResult {
        // Near-zero moves skip the sweep and come back unchanged.
        if (delta.lengthSqr() <= 1e-12) return RootMotionClampResult(delta)
        val view = (entity as? PhysicsHost)?.physicsLevel?.physicsQueryView ?: return RootMotionClampResult(delta)
        // The entity's own bodies and groups outside the mask are ignored; the nearest remaining
        // hit wins.
        val hit = view.sweepTest(shapeRef, transformAt(start), transformAt(start.add(delta)))
            .filter { it.ownerEntityId != entity.id && (it.collisionGroup and collisionMask) != 0 }
            .minByOrNull { it.fraction }
            ?: return RootMotionClampResult(delta)
        val normal = Vec3(hit.normal.x.toDouble(), hit.normal.y.toDouble(), hit.normal.z.toDouble())
        return clampAt(delta, hit.fraction, normal)
    }

    /** Sweeps [shape] through the physics level's live space. */
    fun clampShapeDeltaToFirstHitAt(
        entity: Entity,
        shape: ConvexShape,
        startWorld: Vec3,
        delta: Vec3,
        collisionMask: Int,
    ): RootMotionClampResult {
        if (delta.lengthSqr() <= 1e-12) return RootMotionClampResult(delta)
        val world = (entity as? PhysicsHost)?.physicsLevel?.world ?: return RootMotionClampResult(delta)
        val results = ArrayList<PhysicsSweepTestResult>()
        world.sweepTest(shape, transformAt(startWorld), transformAt(startWorld.add(delta)), results, 0f)
        val hit = results
            .filter { result ->
                val pco = result.collisionObject
                pco.owner !== entity && (pco.collisionGroup and collisionMask) != 0
            }
            .minByOrNull { it.hitFraction }
            ?: return RootMotionClampResult(delta)
        val normal = hit.getHitNormalLocal(null)
        return clampAt(delta, hit.hitFraction.toDouble(), Vec3(normal.x.toDouble(), normal.y.toDouble(), normal.z.toDouble()))
    }

    private fun clampAt(delta: Vec3, fraction: Double, normal: Vec3): RootMotionClampResult {
        val length = delta.length()
        // Backs off CONTACT_SKIN along the path. E.g. a hit at fraction 0.5 of a 2.0 move allows
        // 0.99; a hit closer than the skin allows zero.
        val allowed = (fraction * length - CONTACT_SKIN).coerceAtLeast(0.0)
        val clamped = if (length > 1e-9) delta.scale(allowed / length) else Vec3.ZERO
        // The reported fraction is kept within 0..1.
        return RootMotionClampResult(clamped, fraction.coerceIn(0.0, 1.0), normal)
    }

    private fun transformAt(position: Vec3): Transform =
        Transform(Vector3f(position.x.toFloat(), position.y.toFloat(), position.z.toFloat()), com.jme3.math.Quaternion())
}

/**
 * Root motion while PredictIK has taken over stepping: a move blocked by terrain is retried
 * lifted by the entity's step height (up, across, then back down), so the body climbs steps the
 * feet are planted on instead of stopping at them.
 */
fun resolvePredictIkTakeoverRootMotionDelta(entity: Entity, delta: Vec3): Vec3 {
    val start = entity.boundingBox.center
    // Terrain only: physics bodies neither block this move nor trigger the step retry.
    val mask = PhysicsCollisionGroups.TERRAIN
    val direct = RootMotionSweepSolver.clampDeltaToFirstHitAt(entity, start, delta, mask)
    // Nothing was hit, so the direct move stands.
    if (direct.hitFraction == null) return direct.clampedDelta
    val stepHeight = entity.maxUpStep().toDouble()
    if (stepHeight <= 0.0) return direct.clampedDelta
    // A ceiling may cut the lift short; later sweeps start from wherever it stopped.
    val up = RootMotionSweepSolver.clampDeltaToFirstHitAt(entity, start, Vec3(0.0, stepHeight, 0.0), mask).clampedDelta
    // The vertical part of delta is left to the final downward sweep.
    val horizontal = Vec3(delta.x, 0.0, delta.z)
    val across = RootMotionSweepSolver.clampDeltaToFirstHitAt(entity, start.add(up), horizontal, mask).clampedDelta
    // The lifted path only wins when it gets further horizontally than the direct one.
    if (across.horizontalDistanceSqr() <= direct.clampedDelta.horizontalDistanceSqr()) return direct.clampedDelta
    // Drops back the lift plus any downward part of delta, and a rising delta adds nothing. E.g.
    // lift 0.6 and delta.y -0.1 sweep down 0.7.
    val down = RootMotionSweepSolver.clampDeltaToFirstHitAt(
        entity, start.add(up).add(across), Vec3(0.0, -up.y + minOf(delta.y, 0.0), 0.0), mask,
    ).clampedDelta
    return up.add(across).add(down)
}
