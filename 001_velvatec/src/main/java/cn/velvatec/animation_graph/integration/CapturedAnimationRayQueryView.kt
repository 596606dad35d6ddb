/*
 * Wraps a captured query snapshot so that only ray tests can run, and only while the snapshot
 * still matches its view's generation and published sequence. Readiness and identity are read from
 * the snapshot. A ray test checks currency before and after delegating, and records a diagnostic
 * and throws when either check fails.
 */
package cn.velvatec.animation_graph.integration

import cn.velvatec.physics.query.PhysicsQueryCollisionShapeRef
import cn.velvatec.physics.query.PhysicsQueryHit
import cn.velvatec.physics.query.PhysicsQueryShape
import cn.velvatec.physics.query.PhysicsQueryTypes

import com.jme3.math.Transform
import com.jme3.math.Vector3f

internal class CapturedAnimationRayQueryView(
    private val captured: CapturedAnimationQuerySnapshot,
) : PhysicsQueryTypes {
    override fun isReady(): Boolean = captured.isCurrent()

    override val generation: Long
        get() = captured.generation

    override val publishedPhysicsSequence: Long
        get() = captured.publishedPhysicsSequence

    override fun rayTest(from: Vector3f, to: Vector3f): List<PhysicsQueryHit> {
        if (!captured.isCurrent()) {
            AnimationBatchingDiagnostics.recordSnapshotQueryInvalidated()
            throw IllegalStateException("captured physics query snapshot is stale before ray query")
        }
        // The second check catches the view changing while the ray test ran, and the throw
        // discards hits that were already computed.
        return captured.view.rayTest(from, to).also {
            if (!captured.isCurrent()) {
                AnimationBatchingDiagnostics.recordSnapshotQueryInvalidated()
                throw IllegalStateException("captured physics query snapshot changed during ray query")
            }
        }
    }

    /**
     * Sweep, contact and shape preparation all throw, so callers may use only rayTest on this
     * view.
     */
    override fun sweepTest(shape: PhysicsQueryCollisionShapeRef, from: Transform, to: Transform): List<PhysicsQueryHit> {
        throw IllegalStateException("captured animation query view only supports ray queries")
    }

    override fun contactTest(query: PhysicsQueryShape): List<PhysicsQueryHit> {
        throw IllegalStateException("captured animation query view only supports ray queries")
    }

    override fun prepareShape(shape: PhysicsQueryCollisionShapeRef): Boolean {
        throw IllegalStateException("captured animation query view only supports ray queries")
    }
}
