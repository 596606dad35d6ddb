/*
 * Wraps a Bullet PhysicsSpace for a PhysicsLevel and picks a multithreaded or legacy delegate from
 * the admission decision. An anonymous PhysicsWorldCallbacks object filters which pairs collide,
 * raises collision events on both bodies, and reports adds and removes to the level while counting
 * them. Every public operation forwards to the delegate's space. The counters feed lifecycle
 * snapshots. Shape replacement goes through the delegate's raw add and remove, so a swap is
 * counted as an AABB refresh rather than as an add or remove.
 */
package cn.velvatec.physics.level

import cn.velvatec.physics.body.PhysicsBodyEvent
import cn.velvatec.physics.body.PhysicsManifoldPoint
import cn.velvatec.physics.body.owner
import cn.velvatec.tools.util.InlineEventHandler
import cn.velvatec.tools.util.triggerEvent
import cn.velvatec.physics.body.collideWithOwnerGroups
import cn.velvatec.physics.body.isColliding

import com.jme3.bullet.PhysicsSpace
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.PhysicsRayTestResult
import com.jme3.bullet.collision.PhysicsSweepTestResult
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.collision.shapes.ConvexShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Transform
import com.jme3.math.Vector3f

import java.util.concurrent.atomic.AtomicLong

class PhysicsWorld(
    val level: PhysicsLevel,
    val multithreadedDecision: PhysicsLevelMultithreadedSpaceDecision,
) {
    /**
     * Counted in afterAdd and afterRemove and read only through the getters below. Shape swaps are
     * tallied separately, split into successful refreshes and thrown failures.
     */
    private val addedObjectCounter = AtomicLong()
    private val removedObjectCounter = AtomicLong()
    private val localAabbRefreshCounter = AtomicLong()
    private val localAabbRefreshFailureCounter = AtomicLong()

    private val callbacks = object : PhysicsWorldCallbacks {
        override fun needsCollision(pcoA: PhysicsCollisionObject,pcoB: PhysicsCollisionObject): Boolean {
            // Pairs of two static objects never collide.
            if(pcoA.isStatic && pcoB.isStatic)return false
            // A pair with the same non-null owner collides only if their group masks share a bit.
            // For example, 0b01 and 0b10 gives 0, so the pair is skipped, while 0b11 and 0b10
            // collides. If either owner is null, the pair always collides.
            if(pcoA.owner!=null && pcoB.owner!=null && pcoA.owner==pcoB.owner){
                if((pcoA.collideWithOwnerGroups and pcoB.collideWithOwnerGroups)==0)return false
            }
            return true
        }

        override fun onContactProcessed(
            pcoA: PhysicsCollisionObject,
            pcoB: PhysicsCollisionObject,
            manifoldPointId: Long,
        ) {
            // Point side 0 belongs to pcoA and side 1 to pcoB. Each body gets an event listing
            // itself and its own point first, so handlers see the contact from their own side.
            val o1Point = PhysicsManifoldPoint(manifoldPointId, 0)
            val o2Point = PhysicsManifoldPoint(manifoldPointId, 1)
            pcoA.isColliding = true
            (pcoA as InlineEventHandler).triggerEvent(PhysicsBodyEvent.Collide.Processed(pcoA, pcoB, o1Point, o2Point))
            pcoB.isColliding = true
            (pcoB as InlineEventHandler).triggerEvent(PhysicsBodyEvent.Collide.Processed(pcoB, pcoA, o2Point, o1Point))
        }

        // Counts first, then tells the level, then raises AddToWorld on the object itself.
        override fun afterAdd(pco: PhysicsCollisionObject) {
            addedObjectCounter.incrementAndGet()
            level.onPhysicsObjectAdded(pco)
            (pco as InlineEventHandler).triggerEvent(PhysicsBodyEvent.AddToWorld())
        }

        // Only informs the level here. The removal is counted in afterRemove.
        override fun beforeRemove(pco: PhysicsCollisionObject) {
            level.onPhysicsObjectRemoved(pco)
        }

        override fun afterRemove() {
            removedObjectCounter.incrementAndGet()
        }
    }

    /**
     * Chosen once at construction. When admitted, threadCount must be non-null or requireNotNull
     * throws.
     */
    private val delegate: PhysicsWorldDelegate = if (multithreadedDecision.admitted) {
        PhysicsMultithreadedWorldSpace(level, callbacks, requireNotNull(multithreadedDecision.threadCount))
    } else PhysicsLegacyWorldSpace(level, callbacks)
    val spaceMode = if (multithreadedDecision.admitted) {
        PhysicsWorldSpaceMode.MULTITHREADED_PHYSICS_SPACE
    } else PhysicsWorldSpaceMode.LEGACY_SOFT_SPACE
    /**
     * The legacy space always reports one solver.
     */
    val solverCount = if (multithreadedDecision.admitted) requireNotNull(multithreadedDecision.threadCount) else 1
    /**
     * Read live from the delegate's space on each access.
     */
    val pcoList: Collection<PhysicsCollisionObject> get() = delegate.space.pcoList
    internal fun getCollisionSpace(): PhysicsSpace = delegate.space
    val addedObjectCount: Long get() = addedObjectCounter.get()
    val removedObjectCount: Long get() = removedObjectCounter.get()
    val localAabbRefreshCount: Long get() = localAabbRefreshCounter.get()
    val localAabbRefreshFailureCount: Long get() = localAabbRefreshFailureCounter.get()

    /**
     * Forwards the step and the three contact-event flags unchanged.
     */
    fun update(timeInterval: Float, maxSteps: Int, doEnded: Boolean, doProcessed: Boolean, doStarted: Boolean) {
        delegate.space.update(timeInterval, maxSteps, doEnded, doProcessed, doStarted)
    }

    fun addCollisionObject(pco: PhysicsCollisionObject) = delegate.space.addCollisionObject(pco)
    fun removeCollisionObject(pco: PhysicsCollisionObject) = delegate.space.removeCollisionObject(pco)
    fun contains(pco: PhysicsCollisionObject) = delegate.space.contains(pco)
    fun hasAssignedNativeObject() = delegate.space.hasAssignedNativeObject()
    fun rayTest(from: Vector3f, to: Vector3f, results: MutableList<PhysicsRayTestResult>) {
        delegate.space.rayTest(from, to, results)
    }
    fun sweepTest(
        shape: ConvexShape,
        from: Transform,
        to: Transform,
        results: MutableList<PhysicsSweepTestResult>,
        allowedPenetration: Float,
    ) {
        delegate.space.sweepTest(shape, from, to, results, allowedPenetration)
    }
    fun destroy() = delegate.space.destroy()
    fun lifecycleSnapshot(): PhysicsWorldLifecycleSnapshot =
        PhysicsWorldLifecycle.evaluate(addedObjectCounter.get(), removedObjectCounter.get(), pcoList.size)

    /**
     * Copies the list first, because removing objects changes the space's list during iteration.
     * Each object still present has its owner cleared before removal. Returns the counts
     * afterwards.
     */
    fun drainCollisionObjects(): PhysicsWorldLifecycleSnapshot {
        pcoList.toList().forEach { pco ->
            if(contains(pco)){
                pco.owner = null
                removeCollisionObject(pco)
            }
        }
        return lifecycleSnapshot()
    }

    internal fun replaceCollisionShapeAndRefreshAabb(
        body: PhysicsRigidBody,
        newShape: CollisionShape,
    ): PhysicsLevelPhysicsLevelPhysicsLevelBroadphaseShapeReplacementResult {
        // Passes whether the body is currently in the space, a live size supplier, and the
        // delegate's raw add and remove. The refresh counter rises only when the result reports a
        // refresh.
        return try {
            PhysicsLevelPhysicsLevelPhysicsLevelBroadphaseShapeReplacement.replace(
                body,
                newShape,
                contains(body),
                { pcoList.size },
                delegate::rawRemoveCollisionObject,
                delegate::rawAddCollisionObject,
                level::onPhysicsObjectShapeReplaced,
            ).also { result ->
                if(result.refreshed) localAabbRefreshCounter.incrementAndGet()
            }
        } catch(failure: Throwable){
            // Any throwable is counted as a failure and then rethrown unchanged.
            localAabbRefreshFailureCounter.incrementAndGet()
            throw failure
        }
    }
}
