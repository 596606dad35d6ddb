/*
 * Contract for a physics query backend offering ray, sweep and contact tests. isReady is true only
 * when both generation and publishedPhysicsSequence are positive, so either counter at zero keeps
 * it unready.
 */
package cn.velvatec.physics.query

import com.jme3.math.Transform
import com.jme3.math.Vector3f

interface PhysicsQueryTypes {
    fun isReady(): Boolean = generation > 0L && publishedPhysicsSequence > 0L
    fun rayTest(from: Vector3f, to: Vector3f): List<PhysicsQueryHit>
    fun sweepTest(
        shape: PhysicsQueryCollisionShapeRef,
        from: Transform,
        to: Transform,
    ): List<PhysicsQueryHit>
    fun contactTest(query: PhysicsQueryShape): List<PhysicsQueryHit>
    fun prepareShape(shape: PhysicsQueryCollisionShapeRef): Boolean
    val generation: Long
    val publishedPhysicsSequence: Long
}
