/*
 * Groups the events a physics body can receive as InlineEvent subclasses. Collision start, ongoing
 * contact and end each carry both objects and their manifold points; the others are a singleton
 * Tick, addition to the world, pre and post physics ticks, and owner changes.
 */
package cn.velvatec.physics.body

import cn.velvatec.physics.PhysicsHost
import cn.velvatec.tools.util.InlineEvent

import com.jme3.bullet.collision.PhysicsCollisionObject

abstract class PhysicsBodyEvent : InlineEvent {
    abstract class Collide(
        val o1: PhysicsCollisionObject, val o2: PhysicsCollisionObject,
        val o1Point: PhysicsManifoldPoint, val o2Point: PhysicsManifoldPoint
    ) : PhysicsBodyEvent() {
        class Started(
            o1: PhysicsCollisionObject, o2: PhysicsCollisionObject,
            o1Point: PhysicsManifoldPoint, o2Point: PhysicsManifoldPoint
        ): Collide(o1, o2, o1Point, o2Point)

        class Processed(
            o1: PhysicsCollisionObject, o2: PhysicsCollisionObject,
            o1Point: PhysicsManifoldPoint, o2Point: PhysicsManifoldPoint
        ): Collide(o1, o2, o1Point, o2Point)

        class Ended(
            o1: PhysicsCollisionObject, o2: PhysicsCollisionObject,
            o1Point: PhysicsManifoldPoint, o2Point: PhysicsManifoldPoint
        ): Collide(o1, o2, o1Point, o2Point)
    }

    object Tick: PhysicsBodyEvent()

    class AddToWorld : PhysicsBodyEvent()

    abstract class PhysicsTick : PhysicsBodyEvent() {
        class Pre: PhysicsTick()

        class Post: PhysicsTick()
    }

    /**
     * originNewOwner keeps the proposed owner. newOwner starts equal to it and stays mutable, so
     * handlers can substitute a different owner while the original proposal remains readable.
     */
    class OwnerChanged(val originOwner: PhysicsHost?, val originNewOwner: PhysicsHost?) : PhysicsBodyEvent() {
        var newOwner: PhysicsHost? = originNewOwner
    }
}
