package cn.velvatec.physics.body

import com.jme3.bullet.collision.ManifoldPoints
import com.jme3.math.Vector3f

/**
 * One side of a contact point in bullet's manifold: [side] 0 is the first body's point, 1 the
 * second's.
 */
data class PhysicsManifoldPoint(val manifoldPointId: Long, val side: Int) {
    /** This side's contact position in world space. */
    fun getPositionWorld(): Vector3f {
        val store = Vector3f()
        // Any side other than 0 reads the second body's point. Each call fills and returns a new
        // vector.
        if (side == 0) ManifoldPoints.getPositionWorldOnA(manifoldPointId, store)
        else ManifoldPoints.getPositionWorldOnB(manifoldPointId, store)
        return store
    }
}
