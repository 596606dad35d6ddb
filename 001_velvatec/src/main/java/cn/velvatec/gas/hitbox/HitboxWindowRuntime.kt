/*
 * Runs hitbox windows: box sensors, each owned by one entity and given an attack, defense or
 * collision role, that gather contacts while open and report them as payload maps. A window is
 * opened under a key built by key(). Opening stores a WindowState in the shared windows map and
 * asks the physics level to build a kinematic Bullet body that has no contact response. Physics
 * collision callbacks queue PendingContacts on the window, and on the other window's state when
 * the touched body is another window's sensor. Each sample drains that queue and adds matches from
 * a direct box test against defense windows and from a vanilla entity search. It then filters and
 * caps the matches, records them for hit-once and running totals, and may fire onHit. Windows tied
 * to a bone or locator follow the animated pose through refreshAttachedPose, while close or
 * closeOwnerScope takes a last sample, sends an inactive debug packet and removes the body on the
 * physics task queue.
 */
package cn.velvatec.gas.hitbox

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.gas.sync.HitboxWindowDebugSyncPayload
import cn.velvatec.gas.target.AbilityTargetData
import cn.velvatec.npc.DbeNpc
import cn.velvatec.physics.PhysicsHost
import cn.velvatec.physics.body.PhysicsBodyEvent
import cn.velvatec.physics.body.PhysicsCollisionGroups
import cn.velvatec.physics.body.PhysicsManifoldPoint
import cn.velvatec.physics.body.attachToBone
import cn.velvatec.physics.body.attachToLocator
import cn.velvatec.physics.body.debugShapeVisible
import cn.velvatec.physics.body.name
import cn.velvatec.physics.body.onCollideProcessed
import cn.velvatec.physics.body.owner
import cn.velvatec.physics.body.physicsAttachmentWorldMatrix
import cn.velvatec.physics.body.setOwner
import cn.velvatec.physics.level.PhysicsLevel
import cn.velvatec.tools.util.Subscription
import cn.velvatec.tools.util.math.toQuaternionf
import com.jme3.bullet.collision.PhysicsCollisionObject
import com.jme3.bullet.collision.shapes.BoxCollisionShape
import com.jme3.bullet.objects.PhysicsRigidBody
import com.jme3.math.Quaternion
import com.jme3.math.Vector3f
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Consumer
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.max
import kotlin.math.min
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.AABB
import net.minecraft.world.phys.Vec3
import net.neoforged.neoforge.network.PacketDistributor
import org.joml.Quaternionf
import org.slf4j.Logger

object HitboxWindowRuntime {
    private val logger: Logger = DbeNpc.logger("HitboxWindow")
    /**
     * One live state per key; opening the same key again replaces the state and destroys the old
     * sensor, so at most one sensor per key is ever current.
     */
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()
    /**
     * Keys of windows driven from outside: tickOwner skips them, their physics callbacks only
     * capture bounds without queuing contacts, and close returns their totals without a last
     * sample or onHit.
     */
    private val externallyDrivenWindows: MutableSet<WindowKey> = ConcurrentHashMap.newKeySet()
    /**
     * Source of WindowState.generation: every new state takes the next value, so a reopened key
     * gets a larger number than the handle captured for the window it replaced.
     */
    private val windowGenerations = AtomicLong()
    /**
     * Per-owner time of the last slow refresh-batch warning, used to hold those warnings to at
     * most one per second per owner.
     */
    private val lastSlowRefreshLogNanos = ConcurrentHashMap<UUID, Long>()
    private const val POSE_REFRESH_GAP_NANOS = 75_000_000L
    private const val SLOW_REFRESH_BATCH_NANOS = 5_000_000L
    private const val DIAGNOSTIC_COOLDOWN_NANOS = 1_000_000_000L

    /**
     * Builds a key from the owner's UUID and the trimmed ids; returns null for a null owner or a
     * blank scope, and a blank or null window id becomes "default". Example: key(e, " melee ",
     * null) gives WindowKey(e.uuid, "melee", "default").
     */
    @JvmStatic
    fun key(owner: Entity?, scopeId: String?, windowId: String?): WindowKey? {
        if (owner == null) {
            return null
        }
        val normalizedScope = scopeId?.trim().orEmpty()
        val normalizedId = windowId?.trim().orEmpty().ifBlank { "default" }
        return if (normalizedScope.isBlank()) {
            null
        } else {
            WindowKey(owner.uuid, normalizedScope, normalizedId)
        }
    }

    /**
     * Opens a window that tickOwner samples every tick; an existing window under the same key,
     * externally driven or not, is replaced and its key leaves the externally driven set.
     */
    @JvmStatic
    @JvmOverloads
    fun open(owner: Entity?, key: WindowKey?, config: WindowConfig, callbacks: WindowCallbacks = WindowCallbacks()): Boolean =
        openInternal(owner, key, config, callbacks, externallyDriven = false)

    /**
     * Server-only open for windows sampled by another driver. If the key already holds an
     * externally driven window it is re-armed in place, keeping its sensor, generation, hit-once
     * memory and totals; if it holds a plain window the call refuses with false instead of
     * replacing it.
     */
    @JvmStatic
    fun openExternallyDriven(
        owner: Entity?,
        key: WindowKey?,
        config: WindowConfig,
        callbacks: WindowCallbacks,
    ): Boolean {
        if (owner == null || key == null || owner.level().isClientSide) {
            return false
        }
        // Returning from inside let leaves the whole function, so the fresh open below is reached
        // only when no window exists under the key.
        windows[key]?.let { existing ->
            if (key !in externallyDrivenWindows) {
                return false
            }
            existing.arm(owner, key, config, callbacks)
            return true
        }
        return openInternal(owner, key, config, callbacks, externallyDriven = true)
    }

    /**
     * Only externally driven windows can report ready. Because the sensor body is built later on
     * the physics task queue, a true from open does not yet mean ready; this turns true once the
     * body is in the world and its bounds were read back.
     */
    @JvmStatic
    fun isReady(key: WindowKey?): Boolean {
        if (key == null || key !in externallyDrivenWindows) {
            return false
        }
        return windows[key]?.isReady() ?: false
    }

    /**
     * Shared open path: looks up the physics level, builds the initial bounds, stores the new
     * state (replacing any previous one), updates the externally driven set and then asks for the
     * sensor body.
     */
    private fun openInternal(
        owner: Entity?,
        key: WindowKey?,
        config: WindowConfig,
        callbacks: WindowCallbacks,
        externallyDriven: Boolean,
    ): Boolean {
        if (owner == null || key == null) {
            return false
        }
        val position = owner.position()
        // Any exception while reaching the physics level is treated the same as an absent one, and
        // the window is not opened.
        val physicsLevel = runCatching { owner.level().physicsLevel }.getOrNull()
        if (physicsLevel == null) {
            logger.warn(
                "Hitbox window could not open because the physics level is unavailable: owner={} scope={} window={}",
                owner.id,
                key.scopeId,
                key.windowId,
            )
            return false
        }
        // The first bounds are a zero-length sweep at the owner's position, so the box is the
        // configured shape moved by the facing-rotated offset.
        val bounds = sensorBounds(
            from = position,
            to = position,
            shape = config.shape,
            offset = config.offset,
            owner = owner,
        )
        val state = WindowState(
            config.copy(customFields = HitboxCustomFields.fromMap(config.customFields)),
            callbacks,
            physicsLevel,
            owner.level().dimension(),
            owner,
            key,
            position,
            position,
            externallyDriven,
        )
        // The new state goes into the map before the old sensor is destroyed and before
        // createSensor is called: physics tasks and callbacks of either state check windows[key]
        // === state, so the old one stops acting and the new one's body creation is not skipped.
        val previous = windows.put(key, state)
        if (previous != null) {
            logger.warn(
                "[CombatHitboxTrace] phase=window_replaced owner={} scope={} window={} previousGeneration={} generation={} previousPoseRefreshes={}",
                owner.id,
                key.scopeId,
                key.windowId,
                previous.generation,
                state.generation,
                previous.poseRefreshCount(),
            )
            previous.destroySensor()
        }
        // The set is brought in line with the new window so a plain open after an externally
        // driven one is ticked again, and the reverse.
        if (externallyDriven) {
            externallyDrivenWindows.add(key)
        } else {
            externallyDrivenWindows.remove(key)
        }
        // Runs after the map update because the creation task only builds the body when this state
        // is still the one stored under the key.
        state.createSensor(owner, key, bounds)
        // Field tracing costs a log line per open, so it only runs on the server, when the window
        // has custom fields, and when the JVM system property dbe_npc.hitbox_field_trace is true.
        if (
            !owner.level().isClientSide &&
                state.config.customFields.isNotEmpty() &&
                java.lang.Boolean.getBoolean("dbe_npc.hitbox_field_trace")
        ) {
            logger.info(
                "[CombatHitboxFields] open owner={} scope={} window={} fieldCount={} fields={}",
                owner.id,
                key.scopeId,
                key.windowId,
                state.config.customFields.size,
                state.config.customFields,
            )
        }
        return true
    }

    /**
     * Closing without an owner skips the last sample, the onHit call and the inactive debug
     * packet; it only removes the window, destroys the sensor and returns the totals.
     */
    @JvmStatic
    fun close(key: WindowKey?): SampleResult? = close(null, key)

    /**
     * Closes whatever window is stored under the key now, whatever its generation.
     */
    @JvmStatic
    fun close(owner: Entity?, key: WindowKey?): SampleResult? {
        if (key == null) {
            return null
        }
        return close(owner, key, expectedGeneration = null)
    }

    /**
     * With expectedGeneration the window is removed only if the stored state still has that
     * generation, and only through remove(key, current), so a window reopened under the same key
     * in the meantime stays open. Returns null when nothing was removed.
     */
    private fun close(owner: Entity?, key: WindowKey, expectedGeneration: Long?): SampleResult? {
        val state = (if (expectedGeneration == null) {
            windows.remove(key)
        } else {
            val current = windows[key] ?: return null
            if (current.generation != expectedGeneration) return null
            if (windows.remove(key, current)) current else null
        }) ?: return null
        // Removing the key also reports whether the window was externally driven, which decides
        // how the last sample is taken.
        val externallyDriven = externallyDrivenWindows.remove(key)
        state.logCloseWithoutPoseRefresh(key)
        owner?.let {
            // Plain windows drain any contacts queued since their last sample at the last recorded
            // sweep, so hits that arrived just before closing are still counted in the totals.
            val lastSample = if (externallyDriven) {
                SampleResult(key, state.lastPayload + collectedPayload(state))
            } else {
                consumePendingHits(it, key, state, state.lastFrom, state.lastTo)
            }
            // Only a hit-once plain window whose last sample accepted something calls onHit here;
            // hits found by other windows at close land in the totals but are not dispatched.
            val closeOnHit = !externallyDriven && state.config.hitOnce && lastSample.acceptedContacts.isNotEmpty()
            if (closeOnHit) {
                state.callbacks.onHit?.accept(lastSample)
            }
            val generation = state.generation
            val config = state.config
            // The inactive packet uses the read-back physics bounds, then the last requested
            // bounds, then a box rebuilt from the last sweep.
            val bounds = state.attachedBounds()
                ?: state.lastBounds
                ?: sensorBounds(state.lastFrom, state.lastTo, state.config.shape, state.config.offset, it)
            syncDebug(
                owner = it,
                key = key,
                generation = generation,
                config = config,
                bounds = bounds,
                active = false,
            )
        }
        // The sensor is destroyed on every successful removal, with or without an owner.
        state.destroySensor()
        // In the returned map the cumulative entries override the per-sample ones with the same
        // name. Example: lastPayload has hit_count 1 while three contacts were collected over the
        // window's life, so the result reports hit_count 3.
        return SampleResult(key, state.lastPayload + collectedPayload(state))
    }

    /**
     * Captures the current windows of an owner's scope together with their generations, so a later
     * closeOwnerScope with these handles closes exactly these windows and not ones reopened under
     * the same keys.
     */
    @JvmStatic
    fun captureOwnerScope(owner: Entity?, scopeId: String?): List<WindowHandle> {
        if (owner == null) return emptyList()
        val normalizedScope = scopeId?.trim().orEmpty()
        if (normalizedScope.isBlank()) return emptyList()
        val ownerUuid = owner.uuid
        return windows.entries
            .filter { it.key.ownerUuid == ownerUuid && it.key.scopeId == normalizedScope }
            .map { WindowHandle(it.key, it.value.generation) }
    }

    /**
     * Closes every window the owner has in the trimmed scope, whatever its generation, and returns
     * how many were actually removed.
     */
    @JvmStatic
    fun closeOwnerScope(owner: Entity?, scopeId: String?): Int {
        if (owner == null) {
            return 0
        }
        val normalizedScope = scopeId?.trim().orEmpty()
        if (normalizedScope.isBlank()) {
            return 0
        }
        val ownerUuid = owner.uuid
        // The matching keys are copied into a list first, since close removes entries from the map
        // being searched.
        val keys = windows.keys.filter { it.ownerUuid == ownerUuid && it.scopeId == normalizedScope }
        return keys.count { close(owner, it) != null }
    }

    /**
     * Closes only the handles that belong to this owner and whose generation is still current;
     * stale or foreign handles are skipped and not counted.
     */
    @JvmStatic
    fun closeOwnerScope(owner: Entity?, handles: Collection<WindowHandle>?): Int {
        if (owner == null || handles.isNullOrEmpty()) return 0
        var closed = 0
        handles.forEach { handle ->
            if (handle.key.ownerUuid == owner.uuid && close(owner, handle.key, handle.generation) != null) {
                closed++
            }
        }
        return closed
    }

    @JvmStatic
    fun isOpen(key: WindowKey?): Boolean = key != null && windows.containsKey(key)

    /**
     * Reports how the owner's projectile defense window, if any, wants projectiles handled; only
     * defense-role windows with ignoreProjectiles qualify.
     */
    @JvmStatic
    fun projectileDefenseSettings(owner: Entity?): ProjectileDefenseSettings? {
        if (owner == null) return null
        // With several open projectile defense windows, the most recently opened one, by highest
        // generation, sets the projectile defense.
        val entry = windows.entries
            .asSequence()
            .filter { isProjectileDefenseOwnedBy(owner, it) }
            .maxByOrNull { it.value.generation }
            ?: return null
        return ProjectileDefenseSettings(
            defenseKey = entry.key,
            tumbleProjectiles = entry.value.config.tumbleProjectiles,
            cacheAttackPreview = entry.value.cacheAttackPreview(),
        )
    }

    /**
     * Finds where a projectile meets the defense window: among the window's current boxes it takes
     * the one whose closest point is nearest to the impact, or to the owner's box centre when
     * there is no impact, and returns that closest point. Returns null when the key belongs to
     * another owner, the window is gone or it has no boxes yet.
     */
    @JvmStatic
    fun projectileDefensePosition(owner: Entity?, defenseKey: WindowKey?, impact: Vec3?): Vec3? {
        if (owner == null || defenseKey == null || defenseKey.ownerUuid != owner.uuid) return null
        val state = windows[defenseKey] ?: return null
        val reference = impact ?: owner.boundingBox.center
        return state.synchronousBounds()
            .minByOrNull { bounds -> closestPointOnBounds(bounds, reference).distanceToSqr(reference) }
            ?.let { closestPointOnBounds(it, reference) }
    }


    /**
     * A batch of attached-pose refreshes slower than 5 ms counts as slow.
     */
    private const val SLOW_REFRESH_NANOS = 5_000_000L
    /**
     * Slow-batch warnings for one owner are at least one second apart.
     */
    private const val SLOW_REFRESH_LOG_INTERVAL_NANOS = 1_000_000_000L

    /**
     * Kinds of box a contact can come from. payloadName is what the payloads report, and priority
     * orders merged candidates from highest to lowest, so collision boxes come first and entity
     * bodies last.
     */
    enum class CollisionObjectType(
        val payloadName: String,
        internal val priority: Int
    ) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3)
    }

    /** Role a window plays when its contacts are settled. */
    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION,
    }

    /**
     * Lets a projectile count as an attack on a defense window that ignores projectiles. A contact
     * is queued on the window as if an attack box from a window keyed (attacker UUID, sourceId,
     * "projectile") had touched it, so the next sample of the defense window settles it. Returns
     * false when the entities are missing or in different levels, the source id is blank, the
     * window is missing, not a defense window, not ignoring projectiles or not owned by the
     * defender, or the attacker is dead, the defender itself or rejected by the window's target
     * rules.
     */
    @JvmStatic
    fun queueProjectileDefense(
        defender: Entity?,
        attacker: Entity?,
        defenseKey: WindowKey,
        sourceId: String,
        position: Vec3?,
        attackFields: Map<String, Any> = emptyMap()
    ): Boolean {
        if (defender == null || attacker == null || sourceId.isBlank() || defender.level() != attacker.level()) {
            return false
        }
        val state = windows[defenseKey] ?: return false
        if (defenseKey.ownerUuid != defender.uuid || state.config.role != WindowRole.DEFENSE || !state.config.ignoreProjectiles) {
            return false
        }
        val livingAttacker = attacker is LivingEntity
        // Non-living attackers skip the target rules here and are marked allowNonLivingSource, so
        // the later living-only checks let them through as well.
        if (!attacker.isAlive || attacker.id == defender.id || livingAttacker && !isValidTarget(defender, state, attacker)) {
            return false
        }
        // Impact point: closest point on the defense boxes, else the given position, else the
        // defender's box centre.
        val resolvedImpactPos = projectileDefensePosition(defender, defenseKey, position) ?: position ?: defender.boundingBox.center
        state.enqueueContact(
            PendingContact(
                entityId = attacker.id,
                objectType = CollisionObjectType.ATTACK_BOX,
                targetWindow = WindowKey(attacker.uuid, sourceId, "projectile"),
                targetNoVolume = false,
                position = resolvedImpactPos,
                targetFields = HitboxCustomFields.fromMap(attackFields),
                allowNonLivingSource = !livingAttacker
            )
        )
        return true
    }

    /**
     * Samples each plain window of the owner at its current position, as a zero-length sweep, and
     * fires onHit when the sample accepted contacts. Contacts that a collision window only
     * observed do not trigger onHit here, unlike sampleAndDispatch.
     */
    @JvmStatic
    fun tickOwner(owner: Entity?) {
        if (owner == null) {
            return
        }
        val ownerUuid = owner.uuid
        // Keys are collected first so windows opened or closed by an onHit callback do not disturb
        // the loop.
        val keys = windows.keys.filter { it.ownerUuid == ownerUuid }
        for (key in keys) {
            if (externallyDrivenWindows.contains(key)) {
                continue
            }
            val pos = owner.position()
            val result = sample(owner, key, pos, pos) ?: continue
            if (result.acceptedContacts.isNotEmpty()) {
                // The callback is read again from the map, so a window closed during the sample
                // does not fire.
                windows[key]?.callbacks?.onHit?.accept(result)
            }
        }
    }

    /**
     * Return current collected info for [key], or null if window missing.
     */
    @JvmStatic
    fun snapshot(key: WindowKey?): SampleResult? {
        if (key == null) return null
        val state = windows[key] ?: return null
        return SampleResult(key, state.lastPayload + collectedPayload(state))
    }

    /**
     * Return only the latest hit payload for [key], without replaying accumulated targets.
     */
    @JvmStatic
    fun snapshotCurrent(key: WindowKey?): SampleResult? {
        if (key == null) return null
        val state = windows[key] ?: return null
        return SampleResult(key, state.lastPayload)
    }

    /**
     * Lists the windows in one dimension for debug display. When no bounds were recorded the box
     * is rebuilt from the last sweep without an owner, so the offset is used unrotated.
     */
    @JvmStatic
    fun debugSnapshots(dimension: ResourceKey<Level>): List<DebugSnapshot> {
        return windows.mapNotNull { (key, state) ->
            if (state.dimension != dimension) return@mapNotNull null
            val bounds = state.lastBounds?.box
                ?: sweptBox(state.lastFrom, state.lastTo, state.config.shape, state.config.offset, null)
            DebugSnapshot(
                key = key,
                dimension = state.dimension,
                bounds = bounds,
                hitCount = state.collectedTargets.size
            )
        }
    }

    /**
     * One sampling step. It records the sweep and moves the sensor: attached windows only refresh
     * their pose here when no physics bounds exist yet, unattached ones get a new box built from
     * the sweep. It then gathers and settles contacts and, for attached windows, sends the last
     * interpolated box to debug viewers. Returns null when an argument is null or the window is
     * missing; it never calls onHit itself.
     */
    @JvmStatic
    fun sample(owner: Entity?, key: WindowKey?, from: Vec3?, to: Vec3?): SampleResult? {
        if (owner == null || key == null || from == null || to == null) return null
        val state = windows[key] ?: return null
        // Kept for close, which reuses the last sweep for its final sample and debug bounds.
        state.lastFrom = from
        state.lastTo = to
        if (state.isAttachedToNotifySource()) {
            if (state.attachedBounds() == null) {
                state.refreshAttachedPose(owner, key)
            }
        } else {
            // The callback runs later on the physics task, once the body's bounds have been read
            // back.
            state.updateSensorBounds(owner, from, to) { physicsBounds ->
                syncDebug(owner, key, state.generation, state.config, physicsBounds, true)
            }
        }
        // For attached windows the interpolated poses are computed once and passed on, so both the
        // contact search and the debug packet use the same boxes.
        val attachedSamples = if (state.isAttachedToNotifySource()) state.queryPoseBounds() else null
        val result = consumePendingHits(owner, key, state, from, to, attachedSamples)
        attachedSamples?.takeIf { it.isNotEmpty() }?.let {
            syncDebug(owner, key, state.generation, state.config, it.last(), true)
        }
        return result
    }

    /**
     * Moves the sensor to the owner's current pose or position without sampling; returns true
     * whenever the window exists, even if the pose could not be found.
     */
    @JvmStatic
    fun refresh(owner: Entity?, key: WindowKey?): Boolean {
        if (owner == null || key == null) return false
        val state = windows[key] ?: return false
        if (state.isAttachedToNotifySource()) {
            state.refreshAttachedPose(owner, key)
        } else {
            val p = owner.position()
            state.updateSensorBounds(owner, p, p) { bounds ->
                syncDebug(owner, key, state.generation, state.config, bounds, true)
            }
        }
        return true
    }

    /**
     * Refreshes the pose of every bone- or locator-attached window of the owner and times the
     * whole batch. Example: a batch taking 7 ms logs a warning, and another 8 ms batch 0.4 s later
     * is skipped because the last warning for this owner is under a second old.
     */
    @JvmStatic
    fun refreshAttachedSensors(owner: Entity?) {
        if (owner == null) {
            return
        }
        val startedNanos = System.nanoTime()
        var refreshedWindows = 0
        windows.forEach { (key, state) ->
            if (key.ownerUuid == owner.uuid && state.isAttachedToNotifySource()) {
                refreshedWindows++
                state.refreshAttachedPose(owner, key)
            }
        }
        if (refreshedWindows == 0) {
            return
        }
        val nowNanos = System.nanoTime()
        val elapsedNanos = nowNanos - startedNanos
        if (elapsedNanos < SLOW_REFRESH_NANOS) {
            return
        }
        // An owner with no warning yet is treated as last warned at time zero.
        val lastLogNanos = lastSlowRefreshLogNanos[owner.uuid] ?: 0L
        if (nowNanos - lastLogNanos < SLOW_REFRESH_LOG_INTERVAL_NANOS) {
            return
        }
        lastSlowRefreshLogNanos[owner.uuid] = nowNanos
        logger.warn(
            "[CombatHitboxTrace] phase=refresh_batch side={} owner={} gameTick={} windows={} durationMs={}",
            if (owner.level().isClientSide) "CLIENT" else "SERVER",
            owner.id,
            owner.level().gameTime,
            refreshedWindows,
            elapsedNanos / 1_000_000.0
        )
    }

    /** 便捷方法：一次性 sample 并根据配置触发 onHit，返回 SampleResult */
    @JvmStatic
    fun sampleAndDispatch(owner: Entity?, key: WindowKey?, from: Vec3?, to: Vec3?): SampleResult? {
        // Runs a normal sample and then decides on dispatch with the window's role, so collision
        // windows also fire onHit for contacts they only observed.
        val result = sample(owner, key, from, to) ?: return null
        val role = key?.let { windows[it]?.config?.role }
        if (shouldDispatchHitboxSample(role, result.acceptedContacts, result.observedContacts)) {
            windows[key]?.callbacks?.onHit?.accept(result)
        }
        return result
    }

    // Collects, filters and packs the hit results of one sampling step into the window's payload.
    private fun consumePendingHits(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        previousPosition: Vec3,
        position: Vec3,
        sourceBoxes: List<SensorBounds>? = null,
    ): SampleResult {
        // The full candidate list, including contact kinds the role hides, so the observed totals
        // below see every contact.
        val internalObservedCandidates = collectCollisionCandidates(
            owner,
            key,
            state,
            previousPosition,
            position,
            sourceBoxes,
        )
        // Attack windows drop no-volume defense boxes here; everything else passes.
        val observedCandidates = internalObservedCandidates.filter { candidate ->
            isHitboxContactVisibleToObserver(
                state.config.role,
                candidate.objectType,
                candidate.targetNoVolume,
            )
        }
        // Selection skips targets that hitOnce has already seen, so the cap is filled with
        // targets that acceptsTarget then records.
        val candidates = selectTargetEntities(
            state,
            observedCandidates,
            position,
        ).filter(state::acceptsTarget)
        // Accepted contacts for this sample, in selection order.
        val contacts = candidates.map(TargetCandidate::toContact)
        // Observed contacts are everything the role may see, whether or not it was accepted.
        val observedContacts = observedCandidates.map(TargetCandidate::toContact)
        // Contacts of every kind, used only for the observed totals.
        val allContacts = internalObservedCandidates.map(TargetCandidate::toContact)
        // The total is keyed by the window's own box type plus the target entity and window, so
        // two windowless contacts on the same entity share one entry, while contacts on different
        // target windows stay apart; a later contact with the same key replaces the stored one.
        contacts.forEach { contact ->
            state.collectedContacts[hitboxContactKey(
                state.config.role,
                contact.entityId,
                contact.targetWindow?.scopeId,
                contact.targetWindow?.windowId,
            )] = contact
        }
        // Observed totals are keyed by the contact's own box type, so a body and a box of one
        // entity are kept as separate entries.
        allContacts.forEach { contact ->
            state.collectedObservedContacts[observedHitboxContactKey(contact)] = contact
        }
        // Only accepted body contacts turn into ability targets; box-to-box contacts appear only
        // in the contact lists.
        val bodyHits = candidates
            .filter { candidate -> candidate.objectType == CollisionObjectType.BODY }
            .map { candidate -> AbilityTargetData.EntityTarget(candidate.entity) to candidate.source }
        bodyHits.forEach { (target, _) ->
            state.collectedTargets[target.entityId] = target
        }
        val targets = bodyHits.map { (target, _) -> target }
        val targetData = AbilityTargetData.EntityList(targets)
        // Keys without the collected_ prefix describe this sample; collected_ keys hold the totals
        // since the window opened. Entities that no longer resolve in the level are left out of
        // the entity lists but keep their ids.
        val payload = mapOf(
            "target_data" to targetData,
            "targets" to targets.mapNotNull { target -> owner.level().getEntity(target.entityId) },
            "entity_ids" to targets.map(AbilityTargetData.EntityTarget::entityId),
            "hit_sources" to candidates.associate { candidate -> candidate.entity.id to candidate.source.logName },
            "hit_count" to contacts.size,
            "body_hit_count" to targets.size,
            "collision_contacts" to contacts.map(CollisionContact::toPayload),
            "collision_entity_ids" to contacts.map(CollisionContact::entityId),
            "observed_collision_contacts" to observedContacts.map(CollisionContact::toPayload),
            "observed_collision_entity_ids" to observedContacts.map(CollisionContact::entityId),
            "collected_observed_collision_contacts" to state.collectedObservedContacts.values.map(CollisionContact::toPayload),
            "collected_observed_collision_entity_ids" to state.collectedObservedContacts.values.map(CollisionContact::entityId),
            "collected_target_data" to AbilityTargetData.EntityList(state.collectedTargets.values.toList()),
            "collected_targets" to state.collectedTargets.values
                .mapNotNull { target -> owner.level().getEntity(target.entityId) },
            "collected_entity_ids" to state.collectedTargets.keys.toList(),
            "collected_hit_count" to state.collectedContacts.size,
            "collected_body_hit_count" to state.collectedTargets.size,
            "collected_collision_contacts" to state.collectedContacts.values.map(CollisionContact::toPayload),
            "collected_collision_entity_ids" to state.collectedContacts.values.map(CollisionContact::entityId),
            "position" to position,
            "previous_position" to previousPosition,
            "window_id" to key.windowId,
            "scope_id" to key.scopeId,
            "max_targets" to state.config.maxTargets,
            "hit_once" to state.config.hitOnce,
            "custom_fields" to state.config.customFields,
        )
        // Stored so snapshots and close can merge it with the totals later.
        state.lastPayload = payload
        return SampleResult(
            key,
            state.lastPayload,
            contacts,
            state.collectedContacts.values.toList(),
            observedContacts,
        )
    }

    /**
     * Builds the same keys as a sample payload but fills both the plain and the collected_ entries
     * with totals, so merged after lastPayload the totals win. Here observed_collision_contacts
     * holds every contact kind ever seen, not only the ones the role may observe.
     */
    private fun collectedPayload(
        state: WindowState
    ): Map<String, Any> =
        listOf(
            "target_data" to AbilityTargetData.EntityList(
                state.collectedTargets.values.toList()
            ),
            "entity_ids" to state.collectedTargets.keys.toList(),
            "hit_count" to state.collectedContacts.size,
            "body_hit_count" to state.collectedTargets.size,
            "collision_contacts" to state.collectedContacts.values.map {
                contact -> contact.toPayload()
            },
            "collision_entity_ids" to state.collectedContacts.values
                .map { contact -> contact.entityId },
            "observed_collision_contacts" to state.collectedObservedContacts.values.map {
                contact -> contact.toPayload()
            },
            "observed_collision_entity_ids" to state.collectedObservedContacts.values
                .map { contact -> contact.entityId },
            "collected_target_data" to AbilityTargetData.EntityList(
                state.collectedTargets.values.toList()
            ),
            "collected_entity_ids" to state.collectedTargets.keys.toList(),
            "collected_hit_count" to state.collectedContacts.size,
            "collected_body_hit_count" to state.collectedTargets.size,
            "collected_collision_contacts" to state.collectedContacts.values.map {
                contact -> contact.toPayload()
            },
            "collected_collision_entity_ids" to state.collectedContacts.values
                .map { contact -> contact.entityId },
            "max_targets" to state.config.maxTargets,
            "hit_once" to state.config.hitOnce,
            "custom_fields" to state.config.customFields
        ).toMap()

    /**
     * Axis-aligned box covering the shape at both ends of the sweep. Example: from (0,0,0) to
     * (2,0,0), shape (1,2,1), no offset gives half extents (0.5,1,0.5) and a box from
     * (-0.5,-1,-0.5) to (2.5,1,0.5).
     */
    private fun sweptBox(
        from: Vec3,
        to: Vec3,
        shape: Vec3,
        offset: Vec3,
        owner: Entity?
    ): AABB {
        val half = resolvedHalfExtents(shape)
        val orientedOffset = orientedOffset(owner, offset)
        val start = from.add(orientedOffset)
        val end = to.add(orientedOffset)
        return AABB(
            min(start.x, end.x) - half.x,
            min(start.y, end.y) - half.y,
            min(start.z, end.z) - half.z,
            max(start.x, end.x) + half.x,
            max(start.y, end.y) + half.y,
            max(start.z, end.z) + half.z
        )
    }

    /**
     * Closest point on a possibly rotated box: without a rotation it clamps against the
     * axis-aligned box, otherwise it clamps in the box's own axes and turns the result back into
     * world space.
     */
    private fun closestPointOnBounds(
        bounds: SensorBounds,
        point: Vec3
    ): Vec3 {
        val boundsRotation = bounds.rotation ?: return closestPointOnAabb(bounds.box, point)
        val axes = rotationAxes(boundsRotation)
        val delta = Vector3f(
            (point.x - bounds.center.x).toFloat(),
            (point.y - bounds.center.y).toFloat(),
            (point.z - bounds.center.z).toFloat()
        )
        // Point expressed in the box's local axes, clamped to the half extents on each axis.
        val localPoint = floatArrayOf(
            delta.dot(axes[0]),
            delta.dot(axes[1]),
            delta.dot(axes[2])
        )
        // Half extents in the same axis order as the rotated axes.
        val extents = floatArrayOf(
            bounds.half.x.toFloat(),
            bounds.half.y.toFloat(),
            bounds.half.z.toFloat()
        )
        val world = Vector3f(
            bounds.center.x.toFloat(),
            bounds.center.y.toFloat(),
            bounds.center.z.toFloat()
        )
        // Starting from the centre, each local coordinate is clamped to its half extent and added
        // back along its axis, which gives the world-space closest point.
        for (index in 0 until 3) {
            val clamped = localPoint[index].coerceIn(
                -extents[index],
                extents[index]
            )
            world.addLocal(axes[index].mult(clamped))
        }
        return Vec3(
            world.x.toDouble(),
            world.y.toDouble(),
            world.z.toDouble()
        )
    }

    /**
     * Clamping each coordinate into the box gives the closest point; a point inside is returned
     * unchanged.
     */
    private fun closestPointOnAabb(box: AABB, point: Vec3): Vec3 =
        Vec3(
            point.x.coerceIn(box.minX, box.maxX),
            point.y.coerceIn(box.minY, box.maxY),
            point.z.coerceIn(box.minZ, box.maxZ)
        )

    /**
     * Half of each absolute size, never below 0.001 so a zero or negative shape still makes a
     * valid box. Example: shape (-2, 0, 1) gives (1, 0.001, 0.5).
     */
    private fun resolvedHalfExtents(shape: Vec3): Vec3 =
        Vec3(
            (abs(shape.x) * 0.5).coerceAtLeast(0.001),
            (abs(shape.y) * 0.5).coerceAtLeast(0.001),
            (abs(shape.z) * 0.5).coerceAtLeast(0.001)
        )

    /**
     * Sensor bounds for an unattached window: the swept box with half extents read back from it
     * and no rotation, so the physics box covers the whole sweep.
     */
    private fun sensorBounds(
        from: Vec3,
        to: Vec3,
        shape: Vec3,
        offset: Vec3,
        owner: Entity?
    ): SensorBounds {
        val box = sweptBox(from, to, shape, offset, owner)
        val half = Vec3(
            ((box.maxX - box.minX) * 0.5).coerceAtLeast(0.001),
            ((box.maxY - box.minY) * 0.5).coerceAtLeast(0.001),
            ((box.maxZ - box.minZ) * 0.5).coerceAtLeast(0.001)
        )
        return SensorBounds(box, box.center, half, null)
    }

    // Turns the offset into the owner's horizontal facing: x is right, y is up, z is forward.
    private fun orientedOffset(owner: Entity?, offset: Vec3): Vec3 {
        // Without an owner, or with a zero offset, the offset is used as world coordinates.
        if (owner == null || offset.lengthSqr() == 0.0) {
            return offset
        }
        // Pitch is removed so the offset stays level when the owner looks up or down.
        val horizontalForward = owner.lookAngle.multiply(1.0, 0.0, 1.0)
        val forward = if (horizontalForward.lengthSqr() > 1.0e-6) {
            horizontalForward.normalize()
        } else {
            // Looking straight up or down leaves no horizontal direction, so the forward vector is
            // rebuilt from the yaw alone.
            Vec3.directionFromRotation(0.0f, owner.yRot)
        }
        // Forward turned a quarter turn in the horizontal plane. Example: forward (0,0,1) gives
        // right (-1,0,0), so offset (1,2,3) becomes (-1,2,3).
        val right = Vec3(-forward.z, 0.0, forward.x)
        return right
            .scale(offset.x)
            .add(0.0, offset.y, 0.0)
            .add(forward.scale(offset.z))
    }

    private fun vector3f(value: Vec3): Vector3f =
        Vector3f(value.x.toFloat(), value.y.toFloat(), value.z.toFloat())

    /**
     * Sends the window's box to the players tracking the owner, and to the owner when it is a
     * player. It runs only on the server, and a failed send is logged instead of thrown so
     * sampling goes on.
     */
    private fun syncDebug(
        owner: Entity,
        key: WindowKey,
        generation: Long,
        config: WindowConfig,
        bounds: SensorBounds,
        active: Boolean
    ) {
        if (owner.level().isClientSide) {
            return
        }
        runCatching {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(
                owner,
                HitboxWindowDebugSyncPayload(
                    owner.id,
                    key.ownerUuid,
                    key.scopeId,
                    key.windowId,
                    generation,
                    active,
                    bounds.center,
                    bounds.half,
                    bounds.rotation?.toQuaternionf() ?: Quaternionf(),
                    config.offset,
                    config.sourceBone,
                    config.sourceSocket
                )
            )
        }.exceptionOrNull()?.let {
            logger.warn(
                "\u540c\u6b65\u6218\u6597\u78b0\u649e\u7a97\u53e3\u8c03\u8bd5\u663e\u793a\u5931\u8d25 scope={} window={} active={}",
                key.scopeId,
                key.windowId,
                active,
                it
            )
        }
    }

    /**
     * Where a candidate came from; logName is reported per entity id under hit_sources.
     */
    private enum class TargetSource(val logName: String) {
        PHYSICS_CONTACT("physics_contact"),
        SYNCHRONOUS_DEFENSE_QUERY("synchronous_defense_query"),
        ATTACK_BOX_VS_ENTITY_BOUNDS("attack_box_vs_entity_bounds"),
    }

    /**
     * Gathers all candidates for one step. It drains the queued physics contacts (each is consumed
     * once), builds the sample boxes, runs the direct defense test (which also queues contacts on
     * the defense windows) and finds the entities hiding behind a no-volume defense box. It then
     * adds body hits from the vanilla entity search, merges, drops duplicates and sorts.
     */
    private fun collectCollisionCandidates(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<TargetCandidate> {
        val contacts = state.drainContacts()
        val samples = hitboxSampleBounds(owner, state, from, to, attachedSamples)
        val synchronousDefenseCandidates = synchronousDefenseCandidates(owner, key, state, samples)
        // Computed before the body search, which drops bodies of these entities for attack
        // windows.
        val suppressedEntityIds = state.activeNoVolumeDefenseEntityIds(contacts, synchronousDefenseCandidates)

        // Contacts whose entity no longer resolves in the level are dropped.
        val physicsCandidates = contacts
            .mapNotNull { contact ->
                TargetCandidate(
                    entity = owner.level().getEntity(contact.entityId) ?: return@mapNotNull null,
                    source = TargetSource.PHYSICS_CONTACT,
                    objectType = contact.objectType,
                    targetWindow = contact.targetWindow,
                    targetNoVolume = contact.targetNoVolume,
                    position = contact.position,
                    targetFields = contact.targetFields,
                    allowNonLivingSource = contact.allowNonLivingSource,
                )
            }
            .filter { candidate -> state.acceptsObjectType(candidate.objectType) }
            .filter { it.allowNonLivingSource || isValidTarget(owner, state, it.entity) }
        // The entity search runs only when the window detects bodies.
        val bodyCandidates = if (state.acceptsObjectType(CollisionObjectType.BODY)) {
            vanillaCandidateEntities(owner, state, from, to, attachedSamples)
                .map { entity ->
                    TargetCandidate(
                        entity = entity,
                        source = TargetSource.ATTACK_BOX_VS_ENTITY_BOUNDS,
                        objectType = CollisionObjectType.BODY,
                        targetWindow = null,
                        targetNoVolume = false,
                        position = entity.boundingBox.center,
                        targetFields = emptyMap(),
                    )
                }
                .filterNot { shouldSuppressBodyForNoVolumeDefense(state.config.role, it.entity.id in suppressedEntityIds) }
        } else {
            emptyList()
        }

        // Duplicates share entity, box type and target window; the first one wins, so physics
        // contacts are kept over direct defense hits, and those over the entity search. The list
        // is then ordered by box priority and, within one priority, by distance to the end of the
        // sweep.
        return (physicsCandidates + synchronousDefenseCandidates + bodyCandidates)
            .distinctBy { candidate ->
                listOf(
                    candidate.entity.id,
                    candidate.objectType,
                    candidate.targetWindow?.scopeId,
                    candidate.targetWindow?.windowId,
                )
            }
            .sortedWith(
                compareByDescending<TargetCandidate> { candidate ->
                    candidate.objectType.priority
                }.thenBy { candidate ->
                    if (candidate.position == null) {
                        Double.MAX_VALUE
                    } else {
                        candidate.position.distanceToSqr(to)
                    }
                },
            )
    }

    /**
     * Picks the targets to settle, at most maxTargets of them: first physics contacts nearest the
     * end of the sweep, then, only for attack windows with room left, the body hits from the
     * entity search. Candidates from the direct defense test are never picked here; they show up
     * only as observed contacts and as contacts queued on the defense window.
     */
    private fun selectTargetEntities(
        state: WindowState,
        observedCandidates: List<TargetCandidate>,
        to: Vec3,
    ): List<TargetCandidate> {
        // A limit of zero or below still allows one target.
        val maxTargets = state.config.maxTargets.coerceAtLeast(1)
        val selected = ArrayList<TargetCandidate>(maxTargets)
        val selectedKeys = LinkedHashSet<HitboxContactKey>()

        // Adds candidates not yet selected until the target limit is reached.
        fun addCandidates(candidates: List<TargetCandidate>) {
            // Candidates are checked in the order given, so earlier ones fill the limit first.
            for (candidate in candidates) {
                // Non-living projectile sources skip this check, which is also where a closed
                // window refuses every target.
                if (!candidate.allowNonLivingSource && !state.shouldHitTarget(candidate.entity)) continue
                // Hit-once targets already accepted in an earlier sample are skipped without
                // recording anything.
                if (!state.canConsiderTarget(candidate)) continue
                val entry = HitboxContactKey(
                    candidate.entity.id,
                    candidate.objectType,
                    candidate.targetWindow?.scopeId,
                    candidate.targetWindow?.windowId,
                )
                // The same entity, box type and target window is picked only once per sample.
                if (!selectedKeys.add(entry)) continue
                selected.add(candidate)
                if (selected.size >= maxTargets) break
            }
        }

        // Only the kinds the role settles by default are picked, even when detectedObjectTypes is
        // wider. Example: a defense window settles only attack boxes.
        val activeCandidates = observedCandidates
            .filter { isHitboxSettlementContact(state.config.role, it.objectType) }

        val physicsCandidates = activeCandidates
            .asSequence()
            .filter { it.source == TargetSource.PHYSICS_CONTACT }
            .sortedBy { if (it.position == null) Double.MAX_VALUE else it.position.distanceToSqr(to) }
            .toList()
        addCandidates(physicsCandidates)

        // Only attack windows fill leftover room with bodies found by the entity search.
        if (state.config.role == WindowRole.ATTACK && selected.size < maxTargets) {
            val boundCandidates = activeCandidates
                .filter { it.source == TargetSource.ATTACK_BOX_VS_ENTITY_BOUNDS }
                .sortedBy { if (it.position == null) Double.MAX_VALUE else it.position.distanceToSqr(to) }
            addCandidates(boundCandidates)
        }

        return selected
    }

    /**
     * Matches the current attack sample directly against the bounds of active
     * defense windows. A match is also queued as a contact on the defense
     * window.
     */
    private fun synchronousDefenseCandidates(
        owner: Entity,
        attackKey: WindowKey,
        attackState: WindowState,
        attackBounds: List<SensorBounds>,
    ): List<TargetCandidate> {
        // Only attack windows with at least one box test against defense windows.
        if (attackState.config.role != WindowRole.ATTACK || attackBounds.isEmpty()) return emptyList()
        return windows.mapNotNull { (defenseKey, defenseState) ->
            if (defenseKey == attackKey || defenseState.config.role != WindowRole.DEFENSE) return@mapNotNull null
            if (defenseState.dimension != attackState.dimension) return@mapNotNull null
            // The defender is the entity that owns the defense window; it must share the
            // attacker's level object and pass the attack window's target rules.
            val defender = defenseState.ownerEntity()
            if (defender.level() !== owner.level() || !isValidTarget(owner, attackState, defender)) return@mapNotNull null
            val defenseBounds = defenseState.synchronousBounds()
            // The first attack box that overlaps any defense box decides the hit, and that defense
            // box's centre becomes the contact position.
            val target = attackBounds.firstNotNullOfOrNull { attackBox ->
                defenseBounds.firstOrNull { defenseBox -> intersectsSensorBounds(attackBox, defenseBox) }
            } ?: return@mapNotNull null
            // The defense window gets the mirrored contact, an attack box from this window, so its
            // own next sample settles the hit; it is queued again on every sample while the boxes
            // overlap.
            defenseState.enqueueContact(
                PendingContact(
                owner.id,
                CollisionObjectType.ATTACK_BOX,
                attackKey,
                attackState.config.noVolume,
                target.center,
                attackState.config.customFields,
            ),
            )
            TargetCandidate(
                entity = defender,
                source = TargetSource.SYNCHRONOUS_DEFENSE_QUERY,
                objectType = CollisionObjectType.DEFENSE_BOX,
                targetWindow = defenseKey,
                targetNoVolume = defenseState.config.noVolume,
                position = target.center,
                targetFields = defenseState.config.customFields,
            )
        }
    }

    /**
     * Boxes the contact search uses. An unattached window gets one axis-aligned box covering its
     * search area; an attached window uses the given interpolated poses or computes them, which
     * gives an empty list until physics bounds exist.
     */
    private fun hitboxSampleBounds(
        owner: Entity,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<SensorBounds> {
        if (!state.isAttachedToNotifySource()) {
            val searchBounds = state.searchBounds(owner, from, to)
            val center = searchBounds.center
            return listOf(
                SensorBounds(
                    searchBounds,
                    center,
                    Vec3(
                        (searchBounds.maxX - searchBounds.minX) * 0.5,
                        (searchBounds.maxY - searchBounds.minY) * 0.5,
                        (searchBounds.maxZ - searchBounds.minZ) * 0.5,
                    ),
                    null,
                ),
            )
        }

        return attachedSamples?.takeIf { it.isNotEmpty() }
            ?: state.queryPoseBounds()
    }

    /**
     * Finds entities by the vanilla box query over the union of the sample boxes; for attached
     * windows each hit must also overlap at least one rotated sample box.
     */
    private fun vanillaCandidateEntities(
        owner: Entity,
        state: WindowState,
        from: Vec3,
        to: Vec3,
        attachedSamples: List<SensorBounds>? = null,
    ): List<Entity> {
        val samples = hitboxSampleBounds(owner, state, from, to, attachedSamples)
        // No boxes means no search, which also keeps reduce from failing on an empty list.
        if (samples.isEmpty()) return emptyList()
        val bounds = samples
            .map { it.box }
            .reduce { acc, next -> acc.minmax(next) }
        val candidates = if (state.config.livingOnly) {
            owner.level().getEntitiesOfClass(LivingEntity::class.java, bounds) { candidate ->
                isValidTarget(owner, state, candidate)
            }
        } else {
            owner.level().getEntities(null, bounds) { candidate ->
                isValidTarget(owner, state, candidate)
            }
        }
        // Unattached sample boxes are axis-aligned, so the vanilla query is already exact for
        // them.
        if (!state.isAttachedToNotifySource()) return candidates
        return candidates.filter { candidate ->
            samples.any { box -> intersectsAttackBounds(box, candidate.boundingBox) }
        }
    }

    /**
     * Axis-aligned box enclosing a rotated box: along each world axis the extent is the sum of
     * each half extent times the absolute share of its axis. Example: half (1,1,1) turned 45
     * degrees about Y gives dx = dz ≈ 0.707 + 0.707 ≈ 1.414 and dy = 1.
     */
    private fun orientedWorldAabb(center: Vec3, half: Vec3, rotation: Quaternion?): AABB {
        if (rotation == null) {
            return AABB(
                center.x - half.x,
                center.y - half.y,
                center.z - half.z,
                center.x + half.x,
                center.y + half.y,
                center.z + half.z,
            )
        }
        val axes = rotationAxes(rotation)
        val dx = abs(axes[0].x.toDouble()) * half.x + abs(axes[1].x.toDouble()) * half.y + abs(axes[2].x.toDouble()) * half.z
        val dy = abs(axes[0].y.toDouble()) * half.x + abs(axes[1].y.toDouble()) * half.y + abs(axes[2].y.toDouble()) * half.z
        val dz = abs(axes[0].z.toDouble()) * half.x + abs(axes[1].z.toDouble()) * half.y + abs(axes[2].z.toDouble()) * half.z
        return AABB(
            center.x - dx,
            center.y - dy,
            center.z - dz,
            center.x + dx,
            center.y + dy,
            center.z + dz,
        )
    }

    /**
     * An attack box without a rotation is tested as a plain box overlap; otherwise the target box
     * is tested against the rotated one.
     */
    private fun intersectsAttackBounds(attack: SensorBounds, target: AABB): Boolean {
        val rotation = attack.rotation ?: return attack.box.intersects(target)
        val targetCenter = target.center
        val targetHalf = Vec3(
            (target.maxX - target.minX) * 0.5,
            (target.maxY - target.minY) * 0.5,
            (target.maxZ - target.minZ) * 0.5,
        )
        return intersectsObbAabb(
            obbCenter = attack.center,
            obbHalf = attack.half,
            obbRotation = rotation,
            aabbCenter = targetCenter,
            aabbHalf = targetHalf,
        )
    }

    // Separating axis test between two oriented boxes; a missing rotation means world-aligned axes.
    internal fun intersectsSensorBounds(left: SensorBounds, right: SensorBounds): Boolean {
        val leftAxes = left.rotation?.let { rotationAxes(it) } ?: arrayOf(
            Vector3f(1.0f, 0.0f, 0.0f),
            Vector3f(0.0f, 1.0f, 0.0f),
            Vector3f(0.0f, 0.0f, 1.0f),
        )
        val rightAxes = right.rotation?.let { rotationAxes(it) } ?: arrayOf(
            Vector3f(1.0f, 0.0f, 0.0f),
            Vector3f(0.0f, 1.0f, 0.0f),
            Vector3f(0.0f, 0.0f, 1.0f),
        )
        // Half extents of each box along its own axes.
        val leftHalf = doubleArrayOf(left.half.x, left.half.y, left.half.z)
        val rightHalf = doubleArrayOf(right.half.x, right.half.y, right.half.z)
        val centerDelta = Vector3f(
            (right.center.x - left.center.x).toFloat(),
            (right.center.y - left.center.y).toFloat(),
            (right.center.z - left.center.z).toFloat(),
        )
        // Vector between the centres, expressed in the left box's axes.
        val translation = DoubleArray(3) { i -> centerDelta.dot(leftAxes[i]).toDouble() }
        // Entry [i][j] is the cosine between left axis i and right axis j, which turns right-box
        // quantities into the left frame.
        val rotation = Array(3) { i -> DoubleArray(3) { j -> leftAxes[i].dot(rightAxes[j]).toDouble() } }
        // The small epsilon keeps nearly parallel edges from producing a zero cross-product axis
        // that would report a false separation.
        val absoluteRotation = Array(3) { i -> DoubleArray(3) { j -> abs(rotation[i][j]) + 1.0e-8 } }

        // Tests the three face axes of the left box.
        for (axis in 0..2) {
            val rightRadius = (0..2).sumOf { rightAxis -> rightHalf[rightAxis] * absoluteRotation[axis][rightAxis] }
            if (abs(translation[axis]) > leftHalf[axis] + rightRadius) return false
        }
        // Tests the three face axes of the right box.
        for (axis in 0..2) {
            val projectedTranslation = abs((0..2).sumOf { leftAxis -> translation[leftAxis] * rotation[leftAxis][axis] })
            val leftRadius = (0..2).sumOf { leftAxis -> leftHalf[leftAxis] * absoluteRotation[leftAxis][axis] }
            if (projectedTranslation > leftRadius + rightHalf[axis]) return false
        }
        // Tests the nine axes formed by crossing one edge of each box.
        for (leftAxis in 0..2) {
            val leftNext = (leftAxis + 1) % 3
            val leftAfterNext = (leftAxis + 2) % 3
            for (rightAxis in 0..2) {
                val rightNext = (rightAxis + 1) % 3
                val rightAfterNext = (rightAxis + 2) % 3
                val projectedTranslation = abs(
                    translation[leftAfterNext] * rotation[leftNext][rightAxis] -
                        translation[leftNext] * rotation[leftAfterNext][rightAxis],
                )
                val leftRadius = leftHalf[leftNext] * absoluteRotation[leftAfterNext][rightAxis] +
                    leftHalf[leftAfterNext] * absoluteRotation[leftNext][rightAxis]
                val rightRadius = rightHalf[rightNext] * absoluteRotation[leftAxis][rightAfterNext] +
                    rightHalf[rightAfterNext] * absoluteRotation[leftAxis][rightNext]
                if (projectedTranslation > leftRadius + rightRadius) return false
            }
        }
        // None of the fifteen axes separates the boxes, so they overlap.
        return true
    }

    // Separating axis test between an oriented box and a world-aligned box.
    private fun intersectsObbAabb(
        obbCenter: Vec3,
        obbHalf: Vec3,
        obbRotation: Quaternion,
        aabbCenter: Vec3,
        aabbHalf: Vec3,
    ): Boolean {
        // b holds the rotated box's half extents, a the world box's, and t the centre offset in
        // world axes, which are also the world box's own axes.
        val b = doubleArrayOf(obbHalf.x, obbHalf.y, obbHalf.z)
        val a = doubleArrayOf(aabbHalf.x, aabbHalf.y, aabbHalf.z)
        val t = doubleArrayOf(
            obbCenter.x - aabbCenter.x,
            obbCenter.y - aabbCenter.y,
            obbCenter.z - aabbCenter.z,
        )
        // Column j of r is the rotated box's axis j in world coordinates.
        val axes = rotationAxes(obbRotation)
        val r = arrayOf(
            doubleArrayOf(axes[0].x.toDouble(), axes[1].x.toDouble(), axes[2].x.toDouble()),
            doubleArrayOf(axes[0].y.toDouble(), axes[1].y.toDouble(), axes[2].y.toDouble()),
            doubleArrayOf(axes[0].z.toDouble(), axes[1].z.toDouble(), axes[2].z.toDouble()),
        )
        // Epsilon as in intersectsSensorBounds, against near-parallel edge pairs.
        val absR = Array(3) { i -> DoubleArray(3) { j -> abs(r[i][j]) + 1.0e-8 } }

        // World axes, which are the axis-aligned box's faces.
        for (i in 0..2) {
            val rb = b[0] * absR[i][0] + b[1] * absR[i][1] + b[2] * absR[i][2]
            if (abs(t[i]) > a[i] + rb) return false
        }
        // Face axes of the rotated box.
        for (j in 0..2) {
            val projectedT = t[0] * r[0][j] + t[1] * r[1][j] + t[2] * r[2][j]
            val ra = a[0] * absR[0][j] + a[1] * absR[1][j] + a[2] * absR[2][j]
            if (abs(projectedT) > ra + b[j]) return false
        }
        // The nine edge cross-product axes.
        for (i in 0..2) {
            for (j in 0..2) {
                val i1 = (i + 1) % 3
                val i2 = (i + 2) % 3
                val j1 = (j + 1) % 3
                val j2 = (j + 2) % 3
                val ra = a[i1] * absR[i2][j] + a[i2] * absR[i1][j]
                val rb = b[j1] * absR[i][j2] + b[j2] * absR[i][j1]
                val projectedT = abs(t[i2] * r[i1][j] - t[i1] * r[i2][j])
                if (projectedT > ra + rb) return false
            }
        }
        return true
    }

    /**
     * Columns of the rotation matrix: the box's local x, y and z axes in world space.
     */
    private fun rotationAxes(rotation: Quaternion): Array<Vector3f> = rotation.toRotationMatrix().let { matrix ->
        arrayOf(
            matrix.mult(Vector3f.UNIT_X, Vector3f()),
            matrix.mult(Vector3f.UNIT_Y, Vector3f()),
            matrix.mult(Vector3f.UNIT_Z, Vector3f()),
        )
    }

    /**
     * A target must be alive, must not be the owner unless includeOwner is set, and must be living
     * when livingOnly is set.
     */
    private fun isValidTarget(owner: Entity, state: WindowState, candidate: Entity): Boolean {
        if (!candidate.isAlive) return false
        if (!state.config.includeOwner && candidate.id == owner.id) return false
        if (state.config.livingOnly && candidate !is LivingEntity) return false
        return true
    }

    /**
     * Angle between two orientations in degrees. The absolute dot treats q and -q as the same
     * rotation, and clamping keeps acos inside its domain after rounding. Example: equal rotations
     * give 0; a 90 degree turn about one axis gives dot ≈ 0.707 and 90 degrees.
     */
    private fun rotationDeltaDegrees(previous: Quaternionf, current: Quaternionf): Double {
        val dot = abs(previous.x * current.x + previous.y * current.y + previous.z * current.z + previous.w * current.w)
            .toDouble()
            .coerceIn(0.0, 1.0)
        return Math.toDegrees(2.0 * acos(dot))
    }

    /**
     * Collision group a sensor of this role belongs to.
     */
    private fun hitboxCollisionGroup(role: WindowRole): Int = when (role) {
        WindowRole.ATTACK -> PhysicsCollisionGroups.ATTACK_HITBOX
        WindowRole.DEFENSE -> PhysicsCollisionGroups.DEFENSE_HITBOX
        WindowRole.COLLISION -> PhysicsCollisionGroups.COLLISION_HITBOX
    }

    // The sensor collides with the groups of the object types it detects; entity bodies are pawns.
    private fun hitboxCollisionMask(role: WindowRole, detectedObjectTypes: Set<CollisionObjectType>): Int =
        detectedObjectTypes.fold(PhysicsCollisionGroups.NONE) { mask, type ->
            mask or when (type) {
                // Example: a defense window that detects only attack boxes gets just the attack
                // hitbox group in its mask.
                CollisionObjectType.BODY -> PhysicsCollisionGroups.PAWN
                CollisionObjectType.ATTACK_BOX -> hitboxCollisionGroup(WindowRole.ATTACK)
                CollisionObjectType.DEFENSE_BOX -> hitboxCollisionGroup(WindowRole.DEFENSE)
                CollisionObjectType.COLLISION_BOX -> hitboxCollisionGroup(WindowRole.COLLISION)
            }
        }

    /**
     * Box type a window of this role shows to other windows.
     */
    private fun WindowRole.collisionObjectType(): CollisionObjectType = when (this) {
        WindowRole.ATTACK -> CollisionObjectType.ATTACK_BOX
        WindowRole.DEFENSE -> CollisionObjectType.DEFENSE_BOX
        WindowRole.COLLISION -> CollisionObjectType.COLLISION_BOX
    }

    /**
     * Default kinds each role detects; also the kinds a role settles in selectTargetEntities.
     */
    private fun defaultDetectedObjectTypes(role: WindowRole): Set<CollisionObjectType> = when (role) {
        WindowRole.ATTACK -> CollisionObjectType.entries.toSet()
        WindowRole.DEFENSE -> setOf(CollisionObjectType.ATTACK_BOX)
        WindowRole.COLLISION -> setOf(
            CollisionObjectType.ATTACK_BOX,
            CollisionObjectType.DEFENSE_BOX,
            CollisionObjectType.COLLISION_BOX,
        )
    }

    /**
     * True for the owner's defense windows that ignore projectiles.
     */
    private fun isProjectileDefenseOwnedBy(owner: Entity, entry: Map.Entry<WindowKey, WindowState>): Boolean {
        val key = entry.key
        val state = entry.value
        return key.ownerUuid == owner.uuid &&
            state.config.role == WindowRole.DEFENSE &&
            state.config.ignoreProjectiles
    }

    private fun onPhysicsBoundsSampled(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        physicsBounds: SensorBounds,
    ) {
        syncDebug(
            owner = owner,
            key = key,
            generation = state.generation,
            config = state.config,
            bounds = physicsBounds,
            active = true,
        )
    }

    private fun onRefreshBounds(
        owner: Entity,
        key: WindowKey,
        state: WindowState,
        bounds: SensorBounds,
    ) {
        syncDebug(
            owner = owner,
            key = key,
            generation = state.generation,
            config = state.config,
            bounds = bounds,
            active = true,
        )
    }

    private fun addSelectableCandidates(
        state: WindowState,
        selectedKeys: LinkedHashSet<HitboxContactKey>,
        selected: ArrayList<TargetCandidate>,
        limit: Int,
        candidates: List<TargetCandidate>,
    ) {
        for (candidate in candidates) {
            if (!state.canConsiderTarget(candidate)) continue
            if (!selectedKeys.add(candidate.contactKey(state.config.role))) continue
            selected.add(candidate)
            if (selected.size >= limit) return
        }
    }

    private fun isPhysicsContact(candidate: TargetCandidate): Boolean {
        return candidate.source == TargetSource.PHYSICS_CONTACT
    }

    private fun isValidLivingCandidate(owner: Entity, state: WindowState, candidate: LivingEntity): Boolean {
        return isValidTarget(owner, state, candidate)
    }

    private fun isValidEntityCandidate(owner: Entity, state: WindowState, candidate: Entity): Boolean {
        return isValidTarget(owner, state, candidate)
    }

    /**
     * Answer of projectileDefenseSettings: which window defends and how projectiles should be
     * handled.
     */
    data class ProjectileDefenseSettings(
        val defenseKey: WindowKey,
        val tumbleProjectiles: Boolean,
        val cacheAttackPreview: Boolean,
    )

    /**
     * A settled or observed contact as reported to callers; targetWindow is null for entity
     * bodies.
     */
    data class CollisionContact(
        val entityId: Int,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val position: Vec3,
        val targetFields: Map<String, Any>,
    ) {
        /**
         * Linked map so the keys keep this order; scope_id and window_id are null for body
         * contacts.
         */
        fun toPayload(): Map<String, Any?> =
            linkedMapOf(
                "entity_id" to entityId,
                "object_type" to objectType.payloadName,
                "scope_id" to targetWindow?.scopeId,
                "window_id" to targetWindow?.windowId,
                "position" to position,
                "custom_fields" to targetFields,
            )
    }

    /**
     * Debug view of one window: its world box and how many bodies it has collected.
     */
    data class DebugSnapshot(
        val key: WindowKey,
        val dimension: ResourceKey<Level>,
        val bounds: AABB,
        val hitCount: Int,
    )

    /**
     * Physics owner attached to each sensor body, so a collision callback can tell another
     * window's sensor from an entity body and read its window key, role, fields and volume flag.
     * The mutable fields are volatile because arm rewrites them while the physics thread may be
     * reading them.
     */
    private class HitboxSensorOwner(
        override val physicsLevel: PhysicsLevel,
        val entity: Entity,
        val key: WindowKey,
        @Volatile var role: WindowRole,
        @Volatile var customFields: Map<String, Any>,
        @Volatile var noVolume: Boolean,
    ) : PhysicsHost {
        /**
         * Cleared when the sensor is destroyed.
         */
        override val allPhysicsBodies: MutableMap<String, PhysicsCollisionObject> =
            ConcurrentHashMap()

        /**
         * Called from arm so later contacts report the new role, fields and volume flag.
         */
        fun update(
            role: WindowRole,
            customFields: Map<String, Any>,
            noVolume: Boolean,
        ) {
            this.role = role
            this.customFields = customFields
            this.noVolume = noVolume
        }
    }

    /**
     * Contact queued by a physics callback, the direct defense test or a projectile, waiting for
     * the window's next drain.
     */
    private data class PendingContact(
        val entityId: Int,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val targetNoVolume: Boolean,
        val position: Vec3,
        val targetFields: Map<String, Any>,
        val allowNonLivingSource: Boolean = false,
    )

    /**
     * Result of one sample or close. acceptedContacts come from this step only, collectedContacts
     * hold the totals and observedContacts what the role could see this step; results built by
     * snapshot or close carry only the payload.
     */
    data class SampleResult(
        val key: WindowKey,
        val payload: Map<String, Any>,
        val acceptedContacts: List<CollisionContact> = emptyList(),
        val collectedContacts: List<CollisionContact> = emptyList(),
        val observedContacts: List<CollisionContact> = emptyList(),
    ) {
        // Targets are read from the payload; a missing or foreign value yields no targets.
        val acceptedTargets: List<AbilityTargetData.EntityTarget>
            get() = (payload["target_data"] as? AbilityTargetData.EntityList)?.targets ?: emptyList()

        /**
         * Read from the payload the same way; empty when the entry is missing or of another type.
         */
        val collectedTargets: List<AbilityTargetData.EntityTarget>
            get() = (payload["collected_target_data"] as? AbilityTargetData.EntityList)?.targets ?: emptyList()
    }

    /**
     * One sensor box: box is the world-aligned box that encloses it, while center, half and
     * rotation describe the box itself; a null rotation means it is world-aligned.
     */
    data class SensorBounds(
        val box: AABB,
        val center: Vec3,
        val half: Vec3,
        val rotation: Quaternion?,
    ) {
        // Without a rotation the sample uses the identity quaternion.
        fun toPoseSample(): HitboxPoseSample {
            return HitboxPoseSample(center, half, rotation?.toQuaternionf() ?: Quaternionf())
        }
    }

    /**
     * A candidate target before selection, with the source that found it.
     */
    private data class TargetCandidate(
        val entity: Entity,
        val source: TargetSource,
        val objectType: CollisionObjectType,
        val targetWindow: WindowKey?,
        val targetNoVolume: Boolean,
        val position: Vec3,
        val targetFields: Map<String, Any>,
        val allowNonLivingSource: Boolean = false,
    ) {
        /**
         * Key under the window's own role, used for hit-once memory and for duplicates during
         * selection.
         */
        fun contactKey(role: WindowRole): HitboxContactKey {
            return hitboxContactKey(role, entity.id, targetWindow?.scopeId, targetWindow?.windowId)
        }

        fun toContact(): CollisionContact {
            return CollisionContact(entity.id, objectType, targetWindow, position, targetFields)
        }
    }

    /**
     * Called with the result when a window reports hits.
     */
    data class WindowCallbacks(
        val onHit: Consumer<SampleResult>? = null,
    )

    /**
     * Settings of one window. detectedObjectTypes defaults from the role given in the same call,
     * and arm may swap the whole config while the window is open.
     */
    data class WindowConfig @JvmOverloads constructor(
        val hitOnce: Boolean = true,
        val shape: Vec3 = Vec3(1.0, 1.0, 1.0),
        val offset: Vec3 = Vec3.ZERO,
        val sourceBone: String? = null,
        val sourceSocket: String? = null,
        val livingOnly: Boolean = true,
        val includeOwner: Boolean = false,
        val maxTargets: Int = Int.MAX_VALUE,
        val customFields: Map<String, Any> = emptyMap(),
        val role: WindowRole = WindowRole.ATTACK,
        val detectedObjectTypes: Set<CollisionObjectType> = defaultDetectedObjectTypes(role),
        val noVolume: Boolean = false,
        val ignoreProjectiles: Boolean = false,
        val tumbleProjectiles: Boolean = false
    )

    /**
     * Mutable state of one open window: its config, sensor body, last poses, queued contacts and
     * the totals gathered since opening. generation is taken from the shared counter when the
     * state is built.
     */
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
        /**
         * Hit-once memory; only acceptsTarget adds keys to it.
         */
        private val seenContactKeys = LinkedHashSet<HitboxContactKey>()
        /**
         * Running totals; insertion-ordered, so totals list targets in first-hit order, and a
         * repeated key keeps its first position while its value is replaced.
         */
        val collectedTargets = LinkedHashMap<Int, AbilityTargetData.EntityTarget>()
        val collectedContacts = LinkedHashMap<HitboxContactKey, HitboxWindowRuntime.CollisionContact>()
        val collectedObservedContacts = LinkedHashMap<ObservedHitboxContactKey, HitboxWindowRuntime.CollisionContact>()
        /**
         * Concurrent queue because physics callbacks and other windows' samples add contacts while
         * this window's sample drains it.
         */
        private val pendingContacts = ConcurrentLinkedQueue<HitboxWindowRuntime.PendingContact>()
        private val externallyDriven: Boolean

        /**
         * The physics owner set on the sensor body; it keeps the entity and key that created the
         * window.
         */
        private val sensorOwner = HitboxWindowRuntime.HitboxSensorOwner(
            physicsLevel,
            owner,
            key,
            config.role,
            config.customFields,
            config.noVolume
        )

        /**
         * Assigned only on the physics task that builds the body; null before that and after
         * destroySensor.
         */
        @Volatile
        private var sensor: PhysicsRigidBody? = null

        @Volatile
        private var subscription: Subscription? = null

        /**
         * Set by destroySensor; stops queuing, targeting and every pending physics task of this
         * window.
         */
        @Volatile
        private var closed: Boolean = false

        /**
         * Bounds requested on the caller's side, set before the physics task runs.
         */
        var lastBounds: HitboxWindowRuntime.SensorBounds? = null

        /**
         * Bounds read back from the body or set by a pose refresh; null until either has happened.
         */
        @Volatile
        var lastPhysicsBounds: HitboxWindowRuntime.SensorBounds? = null

        /**
         * Physics bounds from before the current game tick, used as the start of sweeps and
         * interpolation.
         */
        private var previousPhysicsBounds: HitboxWindowRuntime.SensorBounds? = null
        /**
         * Game tick whose first pose refresh last shifted the current bounds into
         * previousPhysicsBounds.
         */
        private var lastPoseSnapshotTick: Long = Long.MIN_VALUE

        @Volatile
        private var successfulPoseRefreshCount = 0L

        @Volatile
        private var lastPoseRefreshNanos = 0L

        @Volatile
        private var lastPoseRefreshTick = Long.MIN_VALUE

        @Volatile
        private var lastRefreshDiagnosticNanos: Long = 0L

        var lastPayload: Map<String, Any> = emptyMap()

        init {
            this.externallyDriven = externallyDriven
        }

        /**
         * Hit-once check that records the key, so a target passes once per window life.
         */
        fun acceptsTarget(candidate: HitboxWindowRuntime.TargetCandidate): Boolean {
            return acceptsHitboxContact(
                config.hitOnce,
                seenContactKeys,
                candidate.contactKey(config.role)
            )
        }

        /**
         * The same check without recording, used while choosing candidates.
         */
        fun canConsiderTarget(candidate: HitboxWindowRuntime.TargetCandidate): Boolean {
            return shouldConsiderHitboxContact(
                config.hitOnce,
                seenContactKeys,
                candidate.contactKey(config.role)
            )
        }

        // A closed window hits nothing; a living-only window skips entities that are not living.
        fun shouldHitTarget(entity: Entity): Boolean = !closed && (!config.livingOnly || entity is LivingEntity)

        /**
         * Uses the configured set, which can be wider than the kinds the role settles.
         */
        fun acceptsObjectType(objectType: HitboxWindowRuntime.CollisionObjectType): Boolean {
            return config.detectedObjectTypes.contains(objectType)
        }

        /**
         * Entities that showed a no-volume defense box in this step, from queued contacts or the
         * direct defense test; attack windows leave out their bodies.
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

        /**
         * The entity that opened the window.
         */
        fun ownerEntity(): Entity {
            return sensorOwner.entity
        }

        /**
         * Boxes other windows test against: the interpolated poses, else the last physics or
         * requested bounds, else an empty list.
         */
        fun synchronousBounds(): List<HitboxWindowRuntime.SensorBounds> {
            val collection = queryPoseBounds()
            return if (collection.isEmpty()) {
                listOfNotNull(lastPhysicsBounds ?: lastBounds)
            } else {
                collection
            }
        }

        /**
         * Stores the requested bounds right away and builds the sensor on the physics task queue,
         * but only if the window is still open and current by then. The body is kinematic and has
         * no contact response, so it detects overlaps without pushing anything; its group comes
         * from the role and its mask from the detected kinds.
         */
        fun createSensor(
            owner: Entity,
            key: WindowKey,
            bounds: HitboxWindowRuntime.SensorBounds
        ) {
            lastBounds = bounds
            physicsLevel.submitImmediateTask {
                if (!closed && windows[key] === this@WindowState) {
                    val body = PhysicsRigidBody(
                        BoxCollisionShape(
                            bounds.half.x.toFloat(),
                            bounds.half.y.toFloat(),
                            bounds.half.z.toFloat()
                        ),
                        1.0f
                    )
                    // Name built from role, scope and window id for the physics side.
                    body.name =
                        "hitbox:" + config.role.name.lowercase(Locale.ROOT) + ":" + key.scopeId + ":" + key.windowId
                    body.setOwner(sensorOwner)
                    body.setKinematic(true)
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
                    // Ties the body to the configured bone or locator when the owner is
                    // animatable.
                    bindToNotifySource(owner, body)
                    // Callbacks from a closed or replaced window, or from a body that is no longer
                    // its sensor, are ignored.
                    subscription =
                        body.onCollideProcessed { event: PhysicsBodyEvent.Collide.Processed ->
                            if (
                                closed ||
                                windows[key] !== this@WindowState ||
                                body !== sensor
                            ) {
                                return@onCollideProcessed
                            }
                            captureSensorBounds(body)
                            // Externally driven windows only keep their bounds fresh here and
                            // queue no contacts.
                            if (externallyDriven) return@onCollideProcessed
                            onSensorCollide(key, body, owner, event)
                        }
                    // Set before the body enters the world, so the first collision callback
                    // already finds body === sensor.
                    sensor = body
                    physicsLevel.world.addCollisionObject(body)
                    // Reads the placed body back, which also makes isReady true.
                    captureSensorBounds(body)
                    val generation = generation
                    val config = config
                    // The debug packet falls back to the requested bounds if the read-back failed.
                    val lastPhysicsBounds = lastPhysicsBounds ?: bounds
                    syncDebug(owner, key, generation, config, lastPhysicsBounds, true)
                }
            }
        }

        /**
         * Re-arms an open window in place: config, callbacks and the sensor owner's fields change
         * right away, while collision group and mask are updated on the physics task. When the
         * body does not exist yet, the pending creation task will read the new config. Hit-once
         * memory, totals and the box shape stay as they were.
         */
        fun arm(
            owner: Entity,
            key: WindowKey,
            config: WindowConfig,
            callbacks: WindowCallbacks
        ) {
            this.config = config
            this.callbacks = callbacks
            sensorOwner.update(config.role, config.customFields, config.noVolume)
            // Skipping here is fine, since the body is created later with the config just stored.
            if (sensor == null) return
            physicsLevel.submitImmediateTask {
                if (!closed && windows[key] === this@WindowState) {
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
                    val currentConfig = this.config
                    // Without any bounds there is nothing to show, so no debug packet is sent.
                    val lastPhysicsBounds = lastPhysicsBounds
                    ?: lastBounds ?: return@submitImmediateTask
                    syncDebug(owner, key, generation, currentConfig, lastPhysicsBounds, true)
                }
            }
        }

        /**
         * True only for this window's own physics owner while the window is open, used to ignore
         * bodies of replaced windows.
         */
        fun ownsSensorOwner(owner: HitboxSensorOwner): Boolean = sensorOwner === owner && !closed

        /**
         * Computes the world pose of the bone or locator with the configured offset and makes it
         * the window's current bounds: the half extents are half the shape times the matrix scale
         * and the rotation comes from the matrix. It then moves the body on the physics task. When
         * the owner is not animatable or the pose is missing, it returns the last physics bounds,
         * which may be null, and logs the miss at most once per second.
         */
        fun refreshAttachedPose(
            owner: Entity,
            key: WindowKey
        ): SensorBounds? {
            if (!isAttachedToNotifySource()) return null
            val animatable = owner as? AnimationAnimatable<*> ?: run {
                val fallback = lastPhysicsBounds
                logMissingPose(owner, key, "owner_not_animatable")
                return fallback
            }
            val worldMatrix = physicsAttachmentWorldMatrix(
                animatable = animatable,
                bone = config.sourceBone,
                socket = config.sourceSocket,
                offset = org.joml.Vector3f(
                    config.offset.x.toFloat(),
                    config.offset.y.toFloat(),
                    config.offset.z.toFloat()
                ),
                modelScale = 1f
            ) ?: run {
                val fallback = lastPhysicsBounds
                logMissingPose(owner, key, "attachment_pose_missing")
                return fallback
            }
            val worldCenter = worldMatrix.transformPosition(org.joml.Vector3f())
            val matrixScale = worldMatrix.getScale(org.joml.Vector3f())
            val half = config.shape.scale(0.5).let {
                Vec3(
                    kotlin.math.abs(it.x * matrixScale.x),
                    kotlin.math.abs(it.y * matrixScale.y),
                    kotlin.math.abs(it.z * matrixScale.z)
                )
            }
            // Rotation taken from the matrix without its scale and normalized, so a scaled bone
            // still gives a unit quaternion.
            val qj = worldMatrix.getUnnormalizedRotation(Quaternionf()).normalize()
            val rotation = Quaternion(qj.x, qj.y, qj.z, qj.w)
            val center = Vec3(worldCenter.x.toDouble(), worldCenter.y.toDouble(), worldCenter.z.toDouble())
            val bounds = SensorBounds(
                box = orientedWorldAabb(center, half, rotation),
                center = center,
                half = half,
                rotation = rotation
            )

            val gameTime = owner.level().gameTime
            val nowNanos = System.nanoTime()
            val prevBounds = lastPhysicsBounds
            val prevRefreshNanos = lastPoseRefreshNanos
            val prevRefreshTick = lastPoseRefreshTick
            // Only the first refresh in a game tick moves the current bounds into previous, so
            // previous stays the pose at the start of the tick. Example: two refreshes in tick 10
            // leave previous at tick 9's last pose and current at the second refresh.
            if (gameTime != lastPoseSnapshotTick) {
                previousPhysicsBounds = lastPhysicsBounds
                lastPoseSnapshotTick = gameTime
            }
            // Both are set right away, so queries on this thread see the new pose before the body
            // has moved.
            lastBounds = bounds
            lastPhysicsBounds = bounds

            // ── 链路诊断：每次 refresh 计数 + 时间戳 ──
            successfulPoseRefreshCount += 1L
            lastPoseRefreshNanos = nowNanos
            lastPoseRefreshTick = gameTime
            // 本次 gap；prevRefreshNanos == 0 表示第一次刷新，跳过 diff。
            if (prevBounds != null && prevRefreshNanos > 0L) {
                // Time since the previous successful refresh.
                val gapNanos = nowNanos - prevRefreshNanos
                // 刷新间隔至少 75 毫秒且距上次诊断日志至少 1 秒才输出，避免刷屏。
                if (gapNanos >= 75_000_000L && nowNanos - lastRefreshDiagnosticNanos >= 1_000_000_000L) {
                    lastRefreshDiagnosticNanos = nowNanos
                    val gapMs = gapNanos.toDouble() / 1_000_000.0
                    val posDelta = prevBounds.center.distanceTo(bounds.center)
                    val prevPose = prevBounds.toPoseSample()
                    val nowPose = bounds.toPoseSample()
                    val poseRotationDeltaDegrees = rotationDeltaDegrees(prevPose.rotation, nowPose.rotation)
                    // Number of interpolated boxes the sweep from the previous to this pose would
                    // use.
                    val sampleCount = sampleHitboxPoses(prevPose, nowPose).size
                    logger.warn(
                        "[CombatHitboxTrace] phase=pose_gap side={} owner={} scope={} window={} generation={} gameTick={} tickGap={} gapMs={} distance={} rotationDegrees={} samples={} refreshes={}",
                        if (owner.level().isClientSide) "CLIENT" else "SERVER",
                        owner.id,
                        key.scopeId,
                        key.windowId,
                        generation,
                        gameTime,
                        if (prevRefreshTick == Long.MIN_VALUE) -1L else gameTime - prevRefreshTick,
                        gapMs,
                        posDelta,
                        poseRotationDeltaDegrees,
                        sampleCount,
                        successfulPoseRefreshCount
                    )
                }
            }
            // The body follows the same pose later on the physics task, unless the window has
            // closed or been replaced.
            physicsLevel.submitImmediateTask {
                if (closed || windows[key] !== this) return@submitImmediateTask
                val body = sensor ?: return@submitImmediateTask
                body.setPhysicsLocation(vector3f(center))
                body.setPhysicsRotation(rotation)
                body.setPhysicsScale(Vector3f(matrixScale.x, matrixScale.y, matrixScale.z))
                body.activate()
            }
            return bounds
        }

        /**
         * Moves an unattached sensor: computes the swept bounds, stores them at once and, on the
         * physics task, swaps in a box of that size and reads the body back before calling
         * onPhysicsBoundsUpdated. Returns the requested bounds, not the read-back ones.
         */
        fun updateSensorBounds(
            owner: Entity,
            from: Vec3,
            to: Vec3,
            onPhysicsBoundsUpdated: (SensorBounds) -> Unit
        ): SensorBounds {
            val body = sensor
            val bounds = sensorBounds(from, to, config.shape, config.offset, owner)
            lastBounds = bounds
            physicsLevel.submitImmediateTask {
                if (closed) return@submitImmediateTask
                // Uses the current sensor, or the body that was current when the task was queued.
                val sensor = sensor ?: body ?: return@submitImmediateTask
                sensor.setCollisionShape(BoxCollisionShape(bounds.half.x.toFloat(), bounds.half.y.toFloat(), bounds.half.z.toFloat()))
                // 未挂到骨骼/locator 时才直接写入位置
                if (config.sourceBone.isNullOrBlank() && config.sourceSocket.isNullOrBlank()) {
                    sensor.setPhysicsLocation(vector3f(bounds.center))
                }
                sensor.activate()
                // Reading back before the callback lets the debug packet show where the body
                // really is.
                captureSensorBounds(sensor)
                lastPhysicsBounds?.let(onPhysicsBoundsUpdated)
            }
            return bounds
        }

        /**
         * Attaches the body to the configured locator, or else to the bone; a non-animatable owner
         * or blank names leave it unattached.
         */
        private fun bindToNotifySource(owner: Entity, entry: PhysicsRigidBody) {
            val animatable = owner as? AnimationAnimatable<*> ?: return
            val offset = org.joml.Vector3f(
                config.offset.x.toFloat(),
                config.offset.y.toFloat(),
                config.offset.z.toFloat()
            )
            val socket = config.sourceSocket?.takeIf(String::isNotBlank)
            val bone = config.sourceBone?.takeIf(String::isNotBlank)
            when {
                socket != null -> attachToLocator(entry, animatable, socket, offset)
                bone != null -> attachToBone(entry, animatable, bone, offset)
            }
        }

        /**
         * Takes every queued contact so each one is handled by exactly one sample; contacts queued
         * after the last poll stay for the next drain.
         */
        fun drainContacts(): List<PendingContact> {
            val contacts = ArrayList<PendingContact>()
            while (true) {
                contacts += pendingContacts.poll() ?: break
            }
            return contacts
        }

        /**
         * Contacts for a closed window are dropped.
         */
        fun enqueueContact(contact: PendingContact) {
            if (!closed) {
                pendingContacts += contact
            }
        }

        /**
         * Marks the window closed and forgets the body and subscription right away so callbacks
         * and queued tasks stop at once; the actual removal from the world runs on the physics
         * task queue. Calling it again finds no body and removes nothing.
         */
        fun destroySensor() {
            closed = true
            val body = sensor
            val sub = subscription
            sensor = null
            subscription = null
            // 在物理任务队列上释放订阅并移除 body。
            physicsLevel.submitImmediateTask {
                sub?.dispose()
                if (body != null) {
                    body.setOwner(null)
                    if (body.isInWorld()) {
                        physicsLevel.world.removeCollisionObject(body)
                    }
                }
                // Clears the physics owner's body map after the body has left the world.
                sensorOwner.allPhysicsBodies.clear()
            }
        }

        /**
         * Ready once the body is in the physics world and bounds have been read back from it.
         */
        fun isReady(): Boolean = sensor?.isInWorld() == true && lastPhysicsBounds != null

        /**
         * Rebuilds lastPhysicsBounds from the body's actual location, rotation and box half
         * extents; a body whose shape is not a box leaves the old value.
         */
        private fun captureSensorBounds(body: PhysicsRigidBody) {
            val center = body.getPhysicsLocation(null)
            val rotation = body.getPhysicsRotation(null)
            val shape = body.collisionShape as? BoxCollisionShape ?: return
            val half = shape.getHalfExtents(null)
            val centerVec = Vec3(center.x.toDouble(), center.y.toDouble(), center.z.toDouble())
            val halfVec = Vec3(half.x.toDouble(), half.y.toDouble(), half.z.toDouble())
            lastPhysicsBounds = SensorBounds(
                box = orientedWorldAabb(centerVec, halfVec, rotation),
                center = centerVec,
                half = halfVec,
                rotation = rotation
            )
        }

        /**
         * Area the unattached contact search covers: the union of previous and current physics
         * boxes so motion between them is included, else the current physics box, else the
         * requested box, else a sweep built from the arguments.
         */
        fun searchBounds(owner: Entity, from: Vec3, to: Vec3): AABB {
            val previous = previousPhysicsBounds?.box
            val current = lastPhysicsBounds?.box ?: previousPhysicsBounds?.box
            if (previous != null && current != null) {
                return previous.minmax(current)
            }
            lastPhysicsBounds?.box?.let { return it }
            return lastBounds?.box ?: sweptBox(from, to, config.shape, config.offset, owner)
        }

        /**
         * Boxes covering the motion since the start of the tick: none without physics bounds, only
         * the current box without a previous one, otherwise the interpolated poses.
         */
        fun queryPoseBounds(): List<SensorBounds> {
            val current = lastPhysicsBounds ?: return emptyList()
            val previous = previousPhysicsBounds ?: return listOf(current)
            return sampleHitboxPoses(previous.toPoseSample(), current.toPoseSample()).map { sample ->
                val rotation = Quaternion(sample.rotation.x, sample.rotation.y, sample.rotation.z, sample.rotation.w)
                SensorBounds(
                    box = orientedWorldAabb(sample.center, sample.half, rotation),
                    center = sample.center,
                    half = sample.half,
                    rotation = rotation
                )
            }
        }

        /**
         * Bounds of an attached window; null until a pose refresh or read-back has happened.
         */
        fun attachedBounds(): SensorBounds? = lastPhysicsBounds

        /**
         * Successful pose refreshes since opening, reported when the window is replaced.
         */
        fun poseRefreshCount(): Long = successfulPoseRefreshCount

        /**
         * 窗口关闭通知：若该窗口是 notify-source 模式（挂到骨骼/locator）却从未成功
         * 刷新过位姿，输出调试日志。
         */
        fun logCloseWithoutPoseRefresh(key: WindowKey) {
            if (!isAttachedToNotifySource() || successfulPoseRefreshCount > 0L) return
            logger.debug(
                "[CombatHitboxTrace] phase=window_closed_without_pose scope={} window={} generation={}",
                key.scopeId,
                key.windowId,
                generation
            )
        }

        /**
         * Shares its timestamp with the pose-gap log, so either log keeps both quiet for one
         * second.
         */
        private fun logMissingPose(owner: Entity, key: WindowKey, reason: String) {
            val nowNanos = System.nanoTime()
            if (nowNanos - lastRefreshDiagnosticNanos < 1_000_000_000L) return
            lastRefreshDiagnosticNanos = nowNanos
            logger.warn(
                "[CombatHitboxTrace] phase=pose_missing side={} owner={} scope={} window={} generation={} gameTick={} reason={} bone={} socket={}",
                if (owner.level().isClientSide) "CLIENT" else "SERVER",
                owner.id,
                key.scopeId,
                key.windowId,
                generation,
                owner.level().gameTime,
                reason,
                config.sourceBone,
                config.sourceSocket
            )
        }

        /**
         * A window counts as attached when either a bone or a socket name is set.
         */
        fun isAttachedToNotifySource(): Boolean =
            !config.sourceBone.isNullOrBlank() || !config.sourceSocket.isNullOrBlank()

        /**
         * True only when the custom field window_fields is a map whose cacheAttackPreview entry
         * equals Boolean true; any other value, including the string "true", gives false.
         */
        fun cacheAttackPreview(): Boolean = (config.customFields["window_fields"] as? Map<*, *>)
            ?.get("cacheAttackPreview") == true

        /**
         * Runs on the physics thread for each processed collision of this window's sensor. Defense
         * windows return at once: they only get contacts queued for them by attack windows, the
         * direct defense test or projectiles. A contact with another window's sensor is queued on
         * both windows.
         */
        private fun onSensorCollide(
            key: WindowKey,
            body: PhysicsRigidBody,
            owner: Entity,
            event: PhysicsBodyEvent.Collide.Processed,
        ) {
            if (closed || windows[key] !== this) return
            if (config.role == WindowRole.DEFENSE) return
            // Picks the other body and this sensor's manifold point, whichever side the sensor was
            // on in the event.
            val other = if (event.o1 === body) event.o2 else event.o1
            val point: PhysicsManifoldPoint = if (event.o1 === body) event.o1Point else event.o2Point
            val worldPosition = point.getPositionWorld()
            val position = Vec3(worldPosition.x.toDouble(), worldPosition.y.toDouble(), worldPosition.z.toDouble())
            val otherOwner = other.owner
            // A sensor whose window was replaced or closed counts as no contact, so stale bodies
            // cannot hit.
            val targetWindow = if (otherOwner is HitboxSensorOwner) {
                windows[otherOwner.key]?.takeIf { it.ownsSensorOwner(otherOwner) } ?: return
            } else {
                null
            }
            // Other sensors report their role's box type and fields; entity bodies report BODY;
            // any other owner ends here.
            val contact = when (otherOwner) {
                is HitboxSensorOwner -> PendingContact(
                    entityId = otherOwner.entity.id,
                    objectType = otherOwner.role.collisionObjectType(),
                    targetWindow = otherOwner.key,
                    targetNoVolume = otherOwner.noVolume,
                    position = position,
                    targetFields = otherOwner.customFields,
                )
                is Entity -> PendingContact(
                    entityId = otherOwner.id,
                    objectType = CollisionObjectType.BODY,
                    targetWindow = null,
                    targetNoVolume = false,
                    position = position,
                    targetFields = emptyMap(),
                )
                else -> return
            }
            val targetEntity = when (otherOwner) {
                is HitboxSensorOwner -> otherOwner.entity
                is Entity -> otherOwner
                else -> return
            }
            // The owner's own body and its own other windows are skipped unless includeOwner is
            // set.
            if (!config.includeOwner && targetEntity.id == owner.id) return
            // Only kinds this window detects are queued, and only then is the other window told.
            if (contact.objectType !in config.detectedObjectTypes) return
            enqueueContact(contact)
            // The other sensor's window also records this window as a contact.
            if (otherOwner is HitboxSensorOwner) {
                // Example: an attack window touching a collision window queues a COLLISION_BOX
                // contact on itself and an ATTACK_BOX contact on the collision window.
                targetWindow?.enqueueContact(
                    PendingContact(
                        entityId = owner.id,
                        objectType = config.role.collisionObjectType(),
                        targetWindow = key,
                        targetNoVolume = config.noVolume,
                        position = position,
                        targetFields = config.customFields,
                    )
                )
            }
        }
    }

    /**
     * A key plus the generation it had when captured, for closing only that exact window.
     */
    data class WindowHandle(val key: WindowKey, val generation: Long)

    /**
     * Windows are told apart by owner, scope and window id together.
     */
    data class WindowKey(
        val ownerUuid: UUID,
        val scopeId: String,
        val windowId: String
    )

    /** Identifies a contact for hit-once bookkeeping: the entity, the box type and its window. */
    private data class HitboxContactKey(
        val entityId: Int,
        val objectType: CollisionObjectType,
        val scopeId: String?,
        val windowId: String?,
    )

    /** Identifies an observed contact, whatever role observed it. */
    private data class ObservedHitboxContactKey(
        val entityId: Int,
        val objectType: CollisionObjectType,
        val scopeId: String?,
        val windowId: String?,
    )

    /** One pose of a sensor box: centre, half extents and rotation. */
    data class HitboxPoseSample(val center: Vec3, val half: Vec3, val rotation: Quaternionf)

    /**
     * Uses the box type of the window doing the settling, not of the target.
     */
    private fun hitboxContactKey(role: WindowRole, entityId: Int, scopeId: String?, windowId: String?): HitboxContactKey =
        HitboxContactKey(entityId, role.collisionObjectType(), scopeId, windowId)

    /**
     * Uses the contact's own box type, so observed entries of different kinds stay separate.
     */
    private fun observedHitboxContactKey(contact: CollisionContact): ObservedHitboxContactKey =
        ObservedHitboxContactKey(contact.entityId, contact.objectType, contact.targetWindow?.scopeId, contact.targetWindow?.windowId)

    // With hitOnce a key is accepted the first time only; without it every contact counts.
    private fun acceptsHitboxContact(hitOnce: Boolean, seen: MutableSet<HitboxContactKey>, key: HitboxContactKey): Boolean =
        !hitOnce || seen.add(key)

    // The same test as acceptsHitboxContact, without recording the key.
    private fun shouldConsiderHitboxContact(hitOnce: Boolean, seen: Set<HitboxContactKey>, key: HitboxContactKey): Boolean =
        !hitOnce || key !in seen

    // A window settles the object types its role detects by default.
    private fun isHitboxSettlementContact(role: WindowRole, objectType: CollisionObjectType): Boolean =
        objectType in defaultDetectedObjectTypes(role)

    // A no-volume defense box blocks nothing, so an attack window does not see it as a contact.
    private fun isHitboxContactVisibleToObserver(role: WindowRole, objectType: CollisionObjectType, targetNoVolume: Boolean): Boolean =
        !(role == WindowRole.ATTACK && objectType == CollisionObjectType.DEFENSE_BOX && targetNoVolume)

    // An attack that touches an entity's no-volume defense box spares that entity's body.
    private fun shouldSuppressBodyForNoVolumeDefense(role: WindowRole, touchesNoVolumeDefense: Boolean): Boolean =
        role == WindowRole.ATTACK && touchesNoVolumeDefense

    // onHit fires when a sample accepted contacts; a collision window also reports what it observed.
    private fun shouldDispatchHitboxSample(
        role: WindowRole?,
        acceptedContacts: List<CollisionContact>,
        observedContacts: List<CollisionContact>,
    ): Boolean = acceptedContacts.isNotEmpty() || (role == WindowRole.COLLISION && observedContacts.isNotEmpty())

    /**
     * Poses between two physics poses, ending with the current one, spaced so that the box moves
     * at most half of its smallest half extent per step (at most MAX_POSE_SAMPLES poses).
     */
    private fun sampleHitboxPoses(previous: HitboxPoseSample, current: HitboxPoseSample): List<HitboxPoseSample> {
        // Example: a centre move of 1.0 with smallest half extent 0.2 gives step 0.1 and 10 poses;
        // a move of 5.0 would need 50 and is capped at 16; no move gives a single pose equal to
        // the current one.
        val distance = previous.center.distanceTo(current.center)
        // Half extents below MIN_POSE_STEP are raised to it, which limits how small a step can
        // get.
        val step = minOf(current.half.x, current.half.y, current.half.z).coerceAtLeast(MIN_POSE_STEP) * 0.5
        val count = kotlin.math.ceil(distance / step).toInt().coerceIn(1, MAX_POSE_SAMPLES)
        return (1..count).map { index ->
            val t = index.toDouble() / count
            HitboxPoseSample(
                center = previous.center.lerp(current.center, t),
                half = previous.half.lerp(current.half, t),
                rotation = Quaternionf(previous.rotation).slerp(current.rotation, t.toFloat()),
            )
        }
    }

    /**
     * Smallest half extent used for step spacing.
     */
    private const val MIN_POSE_STEP = 0.05
    /**
     * Upper limit on interpolated poses per sweep.
     */
    private const val MAX_POSE_SAMPLES = 16
}
