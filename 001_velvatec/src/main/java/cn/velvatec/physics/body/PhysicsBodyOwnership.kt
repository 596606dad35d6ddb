package cn.velvatec.physics.body

import com.jme3.bullet.collision.PhysicsCollisionObject
import java.util.Collections
import java.util.WeakHashMap

/** What the mod keeps for each collision object: its owner and its cached state. */
private class PhysicsBodyData(body: PhysicsCollisionObject) {
    @Volatile var owner: Any? = null
    @Volatile var name: String = ""
    @Volatile var isColliding: Boolean = false
    @Volatile var collideWithOwnerGroups: Int = 0
    @Volatile var debugShapeVisible: Boolean = false
    /**
     * The state is created with the data and lives as long as the entry does.
     */
    val state: PhysicsBodyState = PhysicsBodyState(body)
}

/**
 * Weak keys let a collision object that is no longer referenced elsewhere be collected together
 * with its data. synchronizedMap makes each single call atomic.
 */
private val bodyData: MutableMap<PhysicsCollisionObject, PhysicsBodyData> =
    Collections.synchronizedMap(WeakHashMap())

/**
 * Only setters create an entry. Getters read through bodyData and fall back to defaults, so
 * reading never adds an entry.
 */
private fun dataOf(body: PhysicsCollisionObject): PhysicsBodyData =
    bodyData.getOrPut(body) { PhysicsBodyData(body) }

/** The entity, host or sensor a collision object belongs to; null when it has none. */
var PhysicsCollisionObject.owner: Any?
    @JvmName("ownerOf") get() = bodyData[this]?.owner
    @JvmName("assignOwner") set(value) {
        // Clearing the owner never creates an entry; a body without data already reads null.
        if (value == null) bodyData[this]?.owner = null else dataOf(this).owner = value
    }

/**
 * These are explicit getOwner/setOwner, because the property accessors are renamed to ownerOf and
 * assignOwner on the JVM.
 */
fun PhysicsCollisionObject.getOwner(): Any? = owner

fun PhysicsCollisionObject.setOwner(value: Any?) {
    owner = value
}

/** The cached transform and bounds of [body], created on first use. */
fun stateOf(body: PhysicsCollisionObject): PhysicsBodyState = dataOf(body).state

/**
 * On the JVM this would clash with stateOf(body) above, since both take one
 * PhysicsCollisionObject.
 */
@JvmName("stateOfReceiver")
fun PhysicsCollisionObject.stateOf(): PhysicsBodyState = stateOf(this)

/** The name the mod gave a collision object ("omodel:...", "hitbox-debug:..."); empty when unnamed. */
var PhysicsCollisionObject.name: String
    get() = bodyData[this]?.name ?: ""
    set(value) {
        dataOf(this).name = value
    }

/** Set while the physics step reports contacts for this object; the level clears it each step. */
var PhysicsCollisionObject.isColliding: Boolean
    get() = bodyData[this]?.isColliding ?: false
    set(value) {
        dataOf(this).isColliding = value
    }

/**
 * Two objects with the same owner collide only when these masks share a bit; with the default 0
 * the parts of one owner never collide with each other.
 */
var PhysicsCollisionObject.collideWithOwnerGroups: Int
    get() = bodyData[this]?.collideWithOwnerGroups ?: 0
    set(value) {
        dataOf(this).collideWithOwnerGroups = value
    }

/** Whether the debug shape view draws this object. */
var PhysicsCollisionObject.debugShapeVisible: Boolean
    get() = bodyData[this]?.debugShapeVisible ?: false
    set(value) {
        dataOf(this).debugShapeVisible = value
    }

fun PhysicsCollisionObject.shouldRenderDebugShape(): Boolean = debugShapeVisible
