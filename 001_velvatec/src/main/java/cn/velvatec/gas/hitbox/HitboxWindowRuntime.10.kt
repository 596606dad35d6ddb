package cn.velvatec.gas.hitbox

import cn.velvatec.gas.target.AbilityTargetData
import cn.velvatec.physics.body.PhysicsBodyEvent
import cn.velvatec.physics.body.onCollideProcessed
import cn.velvatec.physics.body.setOwner
import cn.velvatec.physics.level.PhysicsLevel
import cn.velvatec.tools.util.Subscription
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

// This file shows part 10 of 12 of the HitboxWindowRuntime object. This part holds the collision
// object types, window handles and keys, and the hitbox window state: its sensor body creation,
// arming, and the contact and bounds bookkeeping.
// Members used here and declared in other parts:
//   private fun vector3f(value: Vec3): Vector3f
//   private fun syncDebug(owner: Entity, key: WindowKey, generation: Long, config: WindowConfig, bounds: SensorBounds, active: Boolean)
//   class CollisionContact
//   class HitboxSensorOwner : PhysicsHost
//   class PendingContact
//   class SensorBounds
//   class TargetCandidate
//   class WindowCallbacks
//   class WindowConfig
//   private fun bindToNotifySource(owner: Entity, body: PhysicsRigidBody)
//   private fun captureSensorBounds(body: PhysicsRigidBody)
//   fun queryPoseBounds(): List<SensorBounds>
object HitboxWindowRuntime {
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()
    private val windowGenerations = AtomicLong()

    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION
    }

    private class WindowState(
        @Volatile var config: WindowConfig,
        @Volatile var callbacks: WindowCallbacks,
        val physicsLevel: PhysicsLevel,
        val dimension: ResourceKey<Level>,
        owner: Entity,
        key: WindowKey,
        var lastFrom: Vec3,
        var lastTo: Vec3,
        externallyDriven: Boolean,
        val generation: Long = windowGenerations.incrementAndGet()
    ) {
        private val seenContactKeys = LinkedHashSet<HitboxContactKey>()
        val collectedTargets = LinkedHashMap<Int, AbilityTargetData.EntityTarget>()
        val collectedContacts = LinkedHashMap<HitboxContactKey, HitboxWindowRuntime.CollisionContact>()
        val collectedObservedContacts = LinkedHashMap<ObservedHitboxContactKey, HitboxWindowRuntime.CollisionContact>()
        private val pendingContacts = ConcurrentLinkedQueue<HitboxWindowRuntime.PendingContact>()
        private val externallyDriven: Boolean
        private val sensorOwner = HitboxWindowRuntime.HitboxSensorOwner(
            physicsLevel,
            owner,
            key,
            config.role,
            config.customFields,
            config.noVolume
        )

        @Volatile
        private var sensor: PhysicsRigidBody? = null

        @Volatile
        private var subscription: Subscription? = null

        @Volatile
        private var closed = false
        var lastBounds: HitboxWindowRuntime.SensorBounds? = null

        @Volatile
        var lastPhysicsBounds: HitboxWindowRuntime.SensorBounds? = null
        private var previousPhysicsBounds: HitboxWindowRuntime.SensorBounds? = null
        private var lastPoseSnapshotTick = Long.MIN_VALUE

        @Volatile
        private var successfulPoseRefreshCount = 0L

        @Volatile
        private var lastPoseRefreshNanos = 0L

        @Volatile
        private var lastPoseRefreshTick = Long.MIN_VALUE

        @Volatile
        private var lastRefreshDiagnosticNanos = 0L
        var lastPayload: Map<String, Any> = emptyMap()

        init {
            this.externallyDriven = externallyDriven
        }

        /**
         * Both checks go through the same seen-key set and the role-specific contact key, so
         * hitOnce decides whether a repeated contact counts again.
         */
        fun acceptsTarget(candidate: HitboxWindowRuntime.TargetCandidate): Boolean {
            return acceptsHitboxContact(
                config.hitOnce,
                seenContactKeys,
                candidate.contactKey(config.role)
            )
        }

        fun canConsiderTarget(candidate: HitboxWindowRuntime.TargetCandidate): Boolean {
            return shouldConsiderHitboxContact(
                config.hitOnce,
                seenContactKeys,
                candidate.contactKey(config.role)
            )
        }

        fun acceptsObjectType(objectType: HitboxWindowRuntime.CollisionObjectType): Boolean {
            return config.detectedObjectTypes.contains(objectType)
        }

        /**
         * Collects entity ids of no-volume defense boxes touched either through queued physics
         * contacts or through synchronous candidates; an id seen in both appears once.
         */
        fun activeNoVolumeDefenseEntityIds(
            contacts: List<HitboxWindowRuntime.PendingContact>,
            synchronousContacts: List<HitboxWindowRuntime.TargetCandidate>
        ): Set<Int> {
            val currentContactEntityIds = LinkedHashSet<Int>()
            for (contact in contacts) {
                if (contact.objectType == HitboxWindowRuntime.CollisionObjectType.DEFENSE_BOX && contact.targetNoVolume) {
                    currentContactEntityIds.add(contact.entityId)
                }
            }
            for (contact in synchronousContacts) {
                if (contact.objectType == HitboxWindowRuntime.CollisionObjectType.DEFENSE_BOX && contact.targetNoVolume) {
                    currentContactEntityIds.add(contact.entity.id)
                }
            }
            return currentContactEntityIds
        }

        fun ownerEntity(): Entity {
            return sensorOwner.entity
        }

        /**
         * When the pose query yields nothing, the last physics bounds are preferred over the last
         * requested bounds; the result is empty only if both are null.
         */
        fun synchronousBounds(): List<HitboxWindowRuntime.SensorBounds> {
            val collection = queryPoseBounds()
            return if (collection.isEmpty()) {
                listOfNotNull(lastPhysicsBounds ?: lastBounds)
            } else {
                collection
            }
        }

        fun createSensor(
            owner: Entity,
            key: WindowKey,
            bounds: HitboxWindowRuntime.SensorBounds
        ) {
            lastBounds = bounds
            physicsLevel.submitImmediateTask {
                // The body is built on the physics task, so the window may have been closed or
                // replaced by a newer one for the same key between the call and this run; only the
                // current, open state proceeds.
                if (!closed && windows[key] === this@WindowState) {
                    val body = PhysicsRigidBody(
                        BoxCollisionShape(
                            bounds.half.x.toFloat(),
                            bounds.half.y.toFloat(),
                            bounds.half.z.toFloat()
                        ),
                        1.0f
                    )
                    // The name joins role, scope and window id, for example "hitbox:attack:s1:w1"
                    // for role ATTACK, scope "s1" and window "w1".
                    body.name =
                        "hitbox:" + config.role.name.lowercase(Locale.ROOT) + ":" + key.scopeId + ":" + key.windowId
                    body.setOwner(sensorOwner)
                    body.setKinematic(true)
                    // Contact response is off so the box only reports overlaps and never pushes
                    // other bodies; being kinematic, it moves only when its location is set.
                    body.setContactResponse(false)
                    body.setCollisionGroup(hitboxCollisionGroup(config.role))
                    body.setCollideWithGroups(
                        hitboxCollisionMask(
                            config.role,
                            config.detectedObjectTypes
                        )
                    )
                    body.debugShapeVisible = true
                    body.setPhysicsLocation(vector3f(bounds.center))
                    body.activate()
                    bindToNotifySource(owner, body)
                    subscription =
                        body.onCollideProcessed { event: PhysicsBodyEvent.Collide.Processed ->
                            if (
                                closed ||
                                windows[key] !== this@WindowState ||
                                event.isDestroyed ||
                                body !== sensor
                            ) {
                                return@onCollideProcessed
                            }
                            captureSensorBounds(body)
                            // Externally driven windows still record bounds from physics but leave
                            // contact collection to their driver, so nothing is queued here.
                            if (externallyDriven) return@onCollideProcessed
                            pendingContacts.offer(
                                HitboxWindowRuntime.PendingContact.from(
                                    event,
                                    getOtherBody(event, body),
                                    physicsLevel
                                )
                            )
                        }
                    // The sensor is assigned before the body enters the world, so the body !==
                    // sensor check in the collide handler passes for the first processed event.
                    sensor = body
                    physicsLevel.world.addCollisionObject(body)
                    captureSensorBounds(body)
                    val generation = generation
                    val config = config
                    // Before any physics bounds are captured this falls back to the requested
                    // bounds, so the debug view always has a box to show.
                    val lastPhysicsBounds = lastPhysicsBounds ?: bounds
                    syncDebug(owner, key, generation, config, lastPhysicsBounds, true)
                }
            }
        }

        fun arm(
            owner: Entity,
            key: WindowKey,
            config: WindowConfig,
            callbacks: WindowCallbacks
        ) {
            this.config = config
            this.callbacks = callbacks
            sensorOwner.update(config.role, config.customFields, config.noVolume)
            // Without a sensor only the stored config, callbacks and owner fields change;
            // createSensor later reads the new config when it builds the body.
            if (sensor == null) return
            physicsLevel.submitImmediateTask {
                if (!closed && windows[key] === this@WindowState) {
                    // The sensor is read again inside the task because it may have changed since
                    // the check above was made on the calling thread.
                    val sensor = sensor ?: return@submitImmediateTask
                    sensor.setCollisionGroup(hitboxCollisionGroup(config.role))
                    sensor.setCollideWithGroups(
                        hitboxCollisionMask(
                            config.role,
                            config.detectedObjectTypes
                        )
                    )
                    sensor.debugShapeVisible = true
                    sensor.activate()
                    captureSensorBounds(sensor)
                    val generation = generation
                    // This reads the field rather than the parameter, so if arm runs twice before
                    // the tasks run, each task syncs the newest config.
                    val currentConfig = this.config
                    val lastPhysicsBounds = lastPhysicsBounds
                    ?: lastBounds ?: return@submitImmediateTask
                    syncDebug(owner, key, generation, currentConfig, lastPhysicsBounds, true)
                }
            }
        }

    }

    /**
     * Pairs the key with a generation so a handle kept from an older window can be told apart from
     * the current window under the same key.
     */
    data class WindowHandle(val key: WindowKey, val generation: Long)

    data class WindowKey(
        val ownerUuid: UUID,
        val scopeId: String,
        val windowId: String
    )

    /**
     * payloadName is the string used for the type in payloads; priority is kept internal for
     * ordering between types.
     */
    enum class CollisionObjectType(val payloadName: String, priority: Int) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3);

        internal val priority = priority
    }
}
