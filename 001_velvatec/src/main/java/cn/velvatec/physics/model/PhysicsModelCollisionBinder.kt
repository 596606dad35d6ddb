/*
 * Keeps kinematic collision bodies in a physics world lined up with the bones of an animated
 * model, with one body per bone entry in a cached collision spec. The join, leave, model-change
 * and post-physics-tick events all lead into sync or syncActive. These read an on/off flag from
 * the animation graph's metadata and then rebuild, update, defer or remove the bodies. Each
 * rebuild takes a fresh generation number, and body additions run later as physics-level tasks
 * that check it, so stale tasks undo themselves. Removal finds bodies through the binding, the
 * host's named body map and the world's object list, using the "omodel:" name prefix.
 */
package cn.velvatec.physics.model

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.model.event.ModelChangeEvent
import cn.velvatec.npc.DbeNpc
import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.body.owner
import cn.velvatec.physics.event.PhysicsLevelTickEvent
import cn.velvatec.physics.toBVector3f
import cn.velvatec.tools.util.math.toBQuaternion
import cn.velvatec.physics.body.debugShapeVisible
import cn.velvatec.physics.body.name
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.CollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import net.minecraft.world.entity.Entity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

object PhysicsModelCollisionBinder {
    /**
     * Key looked up in the graph definition's metadata; its value is parsed by readBoolean.
     */
    const val METADATA_MODEL_COLLISION_ENABLED = "model_collision_enabled"

    private const val ACTIVE_DISTANCE = 64.0
    /**
     * 64 squared is 4096, compared directly against distanceToSqr so no square root is needed.
     */
    private const val ACTIVE_DISTANCE_SQR = ACTIVE_DISTANCE * ACTIVE_DISTANCE
    private const val DISABLE_GRACE_MS = 750L

    /**
     * Hosts polled on every physics tick, each mapped to the animatable whose model, pose and
     * graph are read.
     */
    private val tracked = ConcurrentHashMap<PhysicsHost, AnimationAnimatable<*>>()
    private val bindings = ConcurrentHashMap<PhysicsHost, PhysicsModelCollisionBinding>()
    /**
     * Generation most recently begun per host; dropping it makes every pending add task for that
     * host fail its check.
     */
    private val activeGenerations = ConcurrentHashMap<PhysicsHost, Long>()
    /**
     * Wall-clock milliseconds at which a DISABLED flag was first seen while bodies still existed.
     */
    private val pendingDisabledSince = ConcurrentHashMap<PhysicsHost, Long>()
    /**
     * Per body, the shared latest world matrix; its presence also marks the body as still wanted
     * when addBody's task runs.
     */
    private val renderTransforms = ConcurrentHashMap<PhysicsCollisionObject, AtomicReference<Matrix4f>>()
    /**
     * Starts at 1 and only grows, so generations are unique across all hosts.
     */
    private val nextGeneration = AtomicLong(1L)

    @SubscribeEvent
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        // Only entities that are both animatable and physics hosts are handled, with the entity
        // serving as both arguments.
        val owner = event.entity as? AnimationAnimatable<*> ?: return
        val host = event.entity as? PhysicsHost ?: return
        sync(owner, host)
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        val host = event.entity as? PhysicsHost ?: return
        // Untracked first so later ticks stop polling this host.
        tracked.remove(host)
        remove(host)
    }

    @SubscribeEvent
    fun onModelChange(event: ModelChangeEvent) {
        val host = resolveHost(event.animatable) ?: return
        // With the model cleared, bodies go away, but the host stays polled while a graph
        // controller exists.
        if (event.newModel == null) {
            remove(host)
            if (event.animatable.animController.graphAnimationController != null) {
                tracked[host] = event.animatable
            } else {
                tracked.remove(host)
            }
        } else {
            sync(event.animatable, host)
        }
    }

    @SubscribeEvent
    fun onPhysicsTick(event: PhysicsLevelTickEvent.Post) {
        // ConcurrentHashMap iteration tolerates the removals syncActive makes; only hosts in the
        // ticked level are updated.
        tracked.forEach { (host, owner) ->
            if (host.physicsLevel === event.level) {
                syncActive(owner, host)
            }
        }
    }

    fun sync(owner: AnimationAnimatable<*>) {
        val host = resolveHost(owner) ?: return
        sync(owner, host)
    }

    fun remove(owner: AnimationAnimatable<*>) {
        val host = resolveHost(owner) ?: return
        tracked.remove(host)
        remove(host)
    }

    fun sync(
        owner: AnimationAnimatable<*>,
        host: PhysicsHost,
    ) {
        val enabled = collisionEnableSnapshot(owner)
        when (enabled.state) {
            PhysicsModelCollisionEnableState.ENABLED -> {
                pendingDisabledSince.remove(host)
                tracked[host] = owner
                // An out-of-range host loses its bodies but stays tracked, so a tick rebuilds them
                // once a player comes near.
                if (isActive(host)) {
                    rebuild(owner, host)
                } else {
                    remove(host)
                }
            }

            // No graph instance means the flag cannot be read; tracking stops and any leftover
            // bodies are removed.
            PhysicsModelCollisionEnableState.UNKNOWN -> {
                tracked.remove(host)
                if (bindings.containsKey(host) || hasOrphanModelBodies(host)) {
                    remove(host)
                }
            }

            PhysicsModelCollisionEnableState.DISABLED -> {
                // During the grace period the host stays tracked, so the tick retries until the
                // disable completes.
                if (!finishDisableIfStable(owner, host)) return
            }
        }
    }

    fun isEnabled(owner: AnimationAnimatable<*>): Boolean =
        collisionEnableSnapshot(owner).state == PhysicsModelCollisionEnableState.ENABLED

    private fun rebuild(owner: AnimationAnimatable<*>, host: PhysicsHost) {
        val model = owner.modelController.model ?: run {
            remove(host)
            return
        }

        val spec = PhysicsModelCollisionSpecCache.get(model.index, model.origin)
        // The new generation is begun before removal, and removal keeps it. Only tasks from older
        // generations then fail their check.
        val generation = beginGeneration(host)
        remove(host, invalidateGeneration = false)
        // With an empty spec, the generation is set but no binding exists, so isCurrentGeneration
        // is false for it.
        if (spec.bones.isEmpty()) return

        val newBodies = spec.bones.map { boneSpec ->
            PhysicsModelCollisionBody(boneSpec.boneName, createBody(host, generation, boneSpec))
        }
        val binding = PhysicsModelCollisionBinding(
            generation = generation,
            owner = host,
            animatable = owner,
            modelIndex = model.index,
            bodies = newBodies,
        )
        // The binding must be stored first, because updateBinding's generation check looks it up
        // in bindings.
        bindings[host] = binding
        // Poses are applied before the bodies enter the world, so they never appear at the origin.
        updateBinding(binding)

        newBodies.forEach { body ->
            renderTransforms[body.body] = body.renderTransform
            addBody(host, generation, body.body)
        }
        // The truncation warning is only logged for entity hosts, since it needs host.id.
        if (spec.truncated && host is Entity) {
            DbeNpc.LOGGER.warn(
                "ModelOrigin collision truncated: model={}, entity={}, bodies={}/{}, cubes={}/{}",
                spec.modelIndex,
                host.id,
                spec.bones.size,
                spec.sourceBoneCount,
                spec.totalCubeCount,
                spec.sourceCubeCount,
            )
        }
    }

    /**
     * Per-tick path: handles UNKNOWN and DISABLED like sync, then range, model loss, model swap,
     * or a pose update.
     */
    private fun syncActive(owner: AnimationAnimatable<*>, host: PhysicsHost) {
        val enabled = collisionEnableSnapshot(owner)
        if (enabled.state == PhysicsModelCollisionEnableState.UNKNOWN) {
            tracked.remove(host)
            if (bindings.containsKey(host) || hasOrphanModelBodies(host)) {
                remove(host)
            }
            return
        }

        if (enabled.state == PhysicsModelCollisionEnableState.DISABLED) {
            finishDisableIfStable(owner, host)
            return
        }

        pendingDisabledSince.remove(host)
        if (!isActive(host)) {
            if (bindings.containsKey(host) || hasOrphanModelBodies(host)) {
                remove(host)
            }
            return
        }

        val binding = bindings[host]
        val model = owner.modelController.model
        val modelIndex = model?.index
        if (modelIndex == null) {
            if (binding != null || hasOrphanModelBodies(host)) {
                remove(host)
            }
            return
        }
        // A different model index needs a full rebuild; the same model only moves the existing
        // bodies.
        if (binding == null || modelIndex != binding.modelIndex) {
            rebuild(owner, host)
            return
        }
        updateBinding(binding)
    }

    fun remove(owner: PhysicsHost) {
        remove(owner, invalidateGeneration = true)
    }

    /**
     * Bodies are gathered from three places and deduplicated, so each is unregistered and removed
     * once even if listed twice.
     */
    private fun remove(owner: PhysicsHost, invalidateGeneration: Boolean) {
        val removedGeneration = activeGenerations[owner]
        if (invalidateGeneration) {
            invalidateGeneration(owner)
        }
        val binding = bindings.remove(owner)
        val bodies = buildList {
            binding?.bodies?.forEach { add(it.body) }
            addAll(ownerMappedModelBodies(owner))
            addAll(ownerWorldModelBodies(owner))
        }.distinct()

        bodies.forEach { body ->
            renderTransforms.remove(body)
            removeBody(owner, body)
        }
    }

    private fun hasOrphanModelBodies(owner: PhysicsHost): Boolean =
        ownerMappedModelBodies(owner).isNotEmpty() || ownerWorldModelBodies(owner).isNotEmpty()

    // Existing bodies are kept for a short grace period before a disable takes effect.
    private fun finishDisableIfStable(owner: AnimationAnimatable<*>, host: PhysicsHost): Boolean {
        // Returns true once no model bodies remain. Example: first seen at 1000 ms, at 1500 ms 500
        // < 750 so bodies stay; at 1800 ms 800 ≥ 750 so they are removed.
        val hasModelBodies = bindings.containsKey(host) || hasOrphanModelBodies(host)
        if (!hasModelBodies) {
            pendingDisabledSince.remove(host)
            tracked.remove(host)
            remove(host)
            return true
        }

        val now = System.currentTimeMillis()
        // putIfAbsent returns null when this call stored the time, so the elapsed time is then 0.
        val firstSeen = pendingDisabledSince.putIfAbsent(host, now) ?: now
        if (now - firstSeen < DISABLE_GRACE_MS) {
            tracked[host] = owner
            return false
        }

        pendingDisabledSince.remove(host)
        tracked.remove(host)
        remove(host)
        return true
    }

    /**
     * Looks bodies up by name key in the host's map, regardless of generation.
     */
    private fun ownerMappedModelBodies(owner: PhysicsHost): List<PhysicsCollisionObject> =
        owner.allPhysicsBodies
            .filterKeys { it.startsWith("omodel:") }
            .values
            .toList()

    // The physics thread builds the world after the level is created; until then it holds no bodies.
    private fun ownerWorldModelBodies(owner: PhysicsHost): List<PhysicsCollisionObject> =
        (runCatching { owner.physicsLevel.world }.getOrNull()?.pcoList ?: emptyList())
            .filter { it.name.startsWith("omodel:") && it.owner === owner }

    /**
     * Returns a fresh copy so callers cannot change the shared matrix; null when the body is
     * unregistered or has no matrix yet.
     */
    fun renderTransformOf(body: PhysicsCollisionObject): Matrix4f? =
        renderTransforms[body]?.get()?.let(::Matrix4f)

    private fun resolveHost(animatable: AnimationAnimatable<*>): PhysicsHost? =
        animatable.animatable as? PhysicsHost ?: animatable as? PhysicsHost

    private fun isActive(owner: PhysicsHost): Boolean {
        // Non-entity hosts always count as active. A live entity needs a non-spectator player
        // within 64 blocks.
        val entity = owner as? Entity ?: return true
        if (!entity.isAlive) return false
        val players = entity.level().players()
        if (players.isEmpty()) return false
        return players.any { player ->
            !player.isSpectator && player.distanceToSqr(entity) <= ACTIVE_DISTANCE_SQR
        }
    }

    /**
     * Example: " TRUE " trims and lowercases to "true", giving true; null, "2" or "enabled" give
     * false.
     */
    private fun readBoolean(raw: String?): Boolean = when (raw?.trim()?.lowercase()) {
        "1", "on", "yes", "true" -> true
        else -> false
    }

    private fun beginGeneration(owner: PhysicsHost): Long {
        val generation = nextGeneration.getAndIncrement()
        activeGenerations[owner] = generation
        return generation
    }

    private fun invalidateGeneration(owner: PhysicsHost) {
        activeGenerations.remove(owner)
        pendingDisabledSince.remove(owner)
    }

    /**
     * Both the per-host generation and the stored binding must match the given generation.
     */
    private fun isCurrentGeneration(owner: PhysicsHost, generation: Long): Boolean {
        val active = activeGenerations[owner] ?: return false
        if (active != generation) return false
        val binding = bindings[owner] ?: return false
        return binding.generation == generation
    }

    private fun collisionEnableSnapshot(owner: AnimationAnimatable<*>): PhysicsModelCollisionEnableSnapshot {
        val controller = owner.animController.graphAnimationController
        // The side is only carried in the snapshot for reference.
        val side = controller?.let { if (it.isServerRuntime()) "SERVER" else "CLIENT" }
        val graph = controller?.graphInstance
        // With a graph present, a missing or unrecognised value counts as DISABLED, because
        // readBoolean(null) is false.
        if (graph != null) {
            val definition = graph.definition
            val raw: String? = definition.metadata[METADATA_MODEL_COLLISION_ENABLED]
            return PhysicsModelCollisionEnableSnapshot(
                state = if (readBoolean(raw)) {
                    PhysicsModelCollisionEnableState.ENABLED
                } else {
                    PhysicsModelCollisionEnableState.DISABLED
                },
                rawValue = raw,
                graphId = definition.id.toString(),
                side = side,
            )
        }
        return PhysicsModelCollisionEnableSnapshot(
            state = PhysicsModelCollisionEnableState.UNKNOWN,
            rawValue = null,
            graphId = null,
            side = side,
        )
    }

    private fun createBody(
        owner: PhysicsHost,
        generation: Long,
        boneSpec: PhysicsModelBoneCollisionSpec,
    ): PhysicsRigidBody {
        // Mass 0 together with the kinematic flag means the pose drives the body instead of the
        // simulation.
        val body = PhysicsRigidBody(boneSpec.shape as CollisionShape, 0f)
        // The "omodel:" prefix is what both orphan lookups filter on; the generation keeps names
        // distinct across rebuilds.
        body.name = "omodel:$generation:${boneSpec.boneName}"
        body.owner = owner
        body.isKinematic = true
        body.isContactResponse = false
        // Put in group 8 with no groups to collide with and no contact response.
        body.collisionGroup = 8
        body.collideWithGroups = PhysicsRigidBody.COLLISION_GROUP_NONE
        body.debugShapeVisible = true
        return body
    }

    private fun addBody(owner: PhysicsHost, generation: Long, body: PhysicsRigidBody) {
        // The task runs later on the physics level, by which time a rebuild or removal may have
        // superseded this generation.
        owner.physicsLevel.submitImmediateTask {
            // A stale body loses its render entry and host link instead of being added; a current
            // one is added only if not already in the world.
            if (
                !isCurrentGeneration(owner, generation)
                || body.owner !== owner
                || !renderTransforms.containsKey(body)
            ) {
                renderTransforms.remove(body)
                detachOwnerIfCurrent(owner, body)
            } else if (!body.isInWorld) {
                owner.physicsLevel.world.addCollisionObject(body)
            }
        }
    }

    private fun removeBody(owner: PhysicsHost, body: PhysicsCollisionObject) {
        // The host link is cut immediately, while removal from the world waits for the physics
        // task.
        detachOwnerIfCurrent(owner, body)
        owner.physicsLevel.submitImmediateTask {
            if (body.isInWorld) {
                owner.physicsLevel.world.removeCollisionObject(body)
            }
        }
    }

    private fun detachOwnerIfCurrent(owner: PhysicsHost, body: PhysicsCollisionObject) {
        // The map entry is removed only if it still refers to this exact body.
        if (owner.allPhysicsBodies[body.name] === body) {
            owner.allPhysicsBodies.remove(body.name)
        }
        if (body.owner === owner) {
            // userObject is cleared only when this host is still the body's owner.
            body.userObject = null
        }
    }

    private fun updateBinding(binding: PhysicsModelCollisionBinding) {
        // Stale or orphaned bindings are skipped, so bodies from an old generation are never
        // moved.
        if (!isCurrentGeneration(binding.owner, binding.generation)) return

        val model = binding.animatable.modelController.model ?: return
        if (model.index != binding.modelIndex) return
        binding.bodies.forEach { boundBody ->
            val bonePose = model.pose.bonePoses[boundBody.boneName] ?: return@forEach
            // Entity world matrix times bone matrix gives the body's world transform: translation
            // becomes its location, rotation its orientation, and a copy is published for
            // rendering.
            val matrix = Matrix4f(binding.animatable.getWorldPositionMatrix())
                .mul(bonePose.spaceBoneMatrixInternal)
            val body = boundBody.body
            body.setPhysicsLocation(matrix.transformPosition(Vector3f()).toBVector3f())
            body.setPhysicsRotation(matrix.getUnnormalizedRotation(Quaternionf()).toBQuaternion())
            boundBody.renderTransform.set(Matrix4f(matrix))
        }
    }

    private enum class PhysicsModelCollisionEnableState {
        ENABLED,
        DISABLED,
        UNKNOWN,
    }

    /**
     * Only state drives decisions; rawValue, graphId and side are carried along with it.
     */
    private data class PhysicsModelCollisionEnableSnapshot(
        val state: PhysicsModelCollisionEnableState,
        val rawValue: String?,
        val graphId: String?,
        val side: String?,
    )
}
