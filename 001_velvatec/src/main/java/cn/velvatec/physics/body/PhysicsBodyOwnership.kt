package cn.velvatec.physics.body

import com.jme3.bullet.collision.PhysicsCollisionObject
import java.util.Collections
import java.util.WeakHashMap

/** What the mod keeps for each collision object: its owner and its cached state. */
private class PhysicsBodyData(body: PhysicsCollisionObject) {
    @Volatile var owner: Any? = null
    val state: PhysicsBodyState = PhysicsBodyState(body)
}

private val bodyData: MutableMap<PhysicsCollisionObject, PhysicsBodyData> =
    Collections.synchronizedMap(WeakHashMap())

private fun dataOf(body: PhysicsCollisionObject): PhysicsBodyData =
    bodyData.getOrPut(body) { PhysicsBodyData(body) }

/** The entity, host or sensor a collision object belongs to; null when it has none. */
var PhysicsCollisionObject.owner: Any?
    @JvmName("ownerOf") get() = bodyData[this]?.owner
    @JvmName("assignOwner") set(value) {
        if (value == null) bodyData[this]?.owner = null else dataOf(this).owner = value
    }

fun PhysicsCollisionObject.getOwner(): Any? = owner

fun PhysicsCollisionObject.setOwner(value: Any?) {
    owner = value
}

/** The cached transform and bounds of [body], created on first use. */
fun stateOf(body: PhysicsCollisionObject): PhysicsBodyState = dataOf(body).state

@JvmName("stateOfReceiver")
fun PhysicsCollisionObject.stateOf(): PhysicsBodyState = stateOf(this)
