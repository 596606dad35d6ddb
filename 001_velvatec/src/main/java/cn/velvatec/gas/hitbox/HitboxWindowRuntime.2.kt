package cn.velvatec.gas.hitbox

import cn.velvatec.npc.DbeNpc
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.resources.ResourceKey
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.level.Level
import net.minecraft.world.phys.Vec3

object HitboxWindowRuntime {

    private val logger = DbeNpc.logger("HitboxWindow")
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()
    private val externallyDrivenWindows = ConcurrentHashMap.newKeySet<WindowKey>()
    private const val SLOW_REFRESH_NANOS = 5_000_000L
    private const val SLOW_REFRESH_LOG_INTERVAL_NANOS = 1_000_000_000L
    private val lastSlowRefreshLogNanos = ConcurrentHashMap<UUID, Long>()

    enum class CollisionObjectType(
        val payloadName: String,
        internal val priority: Int
    ) {
        BODY("body", 0),
        ATTACK_BOX("attack_box", 1),
        DEFENSE_BOX("defense_box", 2),
        COLLISION_BOX("collision_box", 3)
    }

    enum class WindowRole {
        ATTACK,
        DEFENSE,
        COLLISION
    }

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
        // Only the defender's own defense window, configured to take projectiles, can queue this
        // contact; any other window returns false with nothing enqueued.
        if (defenseKey.ownerUuid != defender.uuid || state.config.role != WindowRole.DEFENSE || !state.config.ignoreProjectiles) {
            return false
        }
        val livingAttacker = attacker is LivingEntity
        // A living attacker must pass the window's target filter; a non-living one (a projectile)
        // skips it and is flagged as a projectile source below.
        if (!attacker.isAlive || attacker.id == defender.id || livingAttacker && !isValidTarget(defender, state, attacker)) {
            return false
        }
        // Impact point falls back from the window-derived position to the caller's position, then
        // to the defender's box centre, so the contact always has a position.
        val resolvedImpactPos = projectileDefensePosition(defender, defenseKey, position) ?: position ?: defender.boundingBox.center
        state.enqueueContact(
            PendingContact(
                targetEntityId = attacker.id,
                objectType = CollisionObjectType.ATTACK_BOX,
                sourceKey = WindowKey(attacker.uuid, sourceId, "projectile"),
                stateContact = false,
                impactPos = resolvedImpactPos,
                customFields = HitboxCustomFields.fromMap(attackFields),
                projectileSource = !livingAttacker
            )
        )
        return true
    }

    @JvmStatic
    fun tickOwner(owner: Entity?) {
        if (owner == null) {
            return
        }
        val ownerUuid = owner.uuid
        // Keys are copied into a list first, so callbacks that open or close windows during the
        // loop do not change what this tick iterates.
        val keys = windows.keys.filter { it.ownerUuid == ownerUuid }
        for (key in keys) {
            // Windows sampled by another caller are skipped here so the same window is not sampled
            // and dispatched twice in one tick.
            if (externallyDrivenWindows.contains(key)) {
                continue
            }
            val pos = owner.position()
            // Passing the same position as both from and to samples a stationary window with no
            // sweep.
            val result = sample(owner, key, pos, pos) ?: continue
            if (result.acceptedContacts.isNotEmpty()) {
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
        // Combines the latest payload with every target collected so far; snapshotCurrent returns
        // the latest payload only.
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
                collectedTargets = state.collectedTargets.size
            )
        }
    }

    @JvmStatic
    fun sample(owner: Entity?, key: WindowKey?, from: Vec3?, to: Vec3?): SampleResult? {
        if (owner == null || key == null || from == null || to == null) return null
        val state = windows[key] ?: return null
        state.lastFrom = from
        state.lastTo = to
        if (state.isAttachedToNotifySource) {
            // Attached windows follow a pose; the pose is refreshed here only when no attached
            // bounds exist yet, otherwise the existing bounds are reused.
            if (state.attachedBounds() == null) {
                state.refreshAttachedPose(owner, key)
            }
        } else {
            state.updateSensorBounds(owner, from, to) { physicsBounds ->
                syncDebug(owner, key, state.generation, state.config, physicsBounds, true)
            }
        }
        val attachedSamples = if (state.isAttachedToNotifySource) state.queryPoseBounds() else null
        val result = consumePendingHits(owner, key, state, from, to, attachedSamples)
        // Only the newest pose bound is sent to debug; an empty sample list sends nothing.
        attachedSamples?.takeIf { it.isNotEmpty() }?.let {
            syncDebug(owner, key, state.generation, state.config, it.last(), true)
        }
        return result
    }

    @JvmStatic
    fun refresh(owner: Entity?, key: WindowKey?): Boolean {
        if (owner == null || key == null) return false
        val state = windows[key] ?: return false
        if (state.isAttachedToNotifySource) {
            state.refreshAttachedPose(owner, key)
        } else {
            val p = owner.position()
            state.updateSensorBounds(owner, p, p) { bounds ->
                syncDebug(owner, key, state.generation, state.config, bounds, true)
            }
        }
        return true
    }

    @JvmStatic
    fun refreshAttachedSensors(owner: Entity?) {
        if (owner == null) {
            return
        }
        val startedNanos = System.nanoTime()
        var refreshedWindows = 0
        windows.forEach { (key, state) ->
            if (key.ownerUuid == owner.uuid && state.isAttachedToNotifySource) {
                refreshedWindows++
                state.refreshAttachedPose(owner, key)
            }
        }
        if (refreshedWindows == 0) {
            return
        }
        val nowNanos = System.nanoTime()
        val elapsedNanos = nowNanos - startedNanos
        // Batches under 5 ms are not logged.
        if (elapsedNanos < SLOW_REFRESH_NANOS) {
            return
        }
        val lastLogNanos = lastSlowRefreshLogNanos[owner.uuid] ?: 0L
        // Slow-batch warnings are limited to one per owner per second; an owner with no entry
        // starts at 0, so its first slow batch is logged.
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
        val result = sample(owner, key, from, to) ?: return null
        val role = key?.let { windows[it]?.config?.role }
        // The window's role and both contact lists decide whether onHit fires; a missing window
        // gives a null role.
        if (shouldDispatchHitboxSample(role, result.acceptedContacts, result.observedContacts)) {
            windows[key]?.callbacks?.onHit?.accept(result)
        }
        return result
    }

}
