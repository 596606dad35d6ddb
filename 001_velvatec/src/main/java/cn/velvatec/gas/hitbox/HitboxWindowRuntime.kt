package cn.velvatec.gas.hitbox

import cn.velvatec.npc.DbeNpc
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

object HitboxWindowRuntime {
    private val logger: Logger = DbeNpc.logger("HitboxWindow")
    private val windows = ConcurrentHashMap<WindowKey, WindowState>()
    private val externallyDrivenWindows: MutableSet<WindowKey> = ConcurrentHashMap.newKeySet()
    private val windowGenerations = AtomicLong()
    private val lastSlowRefreshLogNanos = ConcurrentHashMap<UUID, Long>()
    private const val POSE_REFRESH_GAP_NANOS = 75_000_000L
    private const val SLOW_REFRESH_BATCH_NANOS = 5_000_000L
    private const val DIAGNOSTIC_COOLDOWN_NANOS = 1_000_000_000L

    @JvmStatic
    fun key(owner: Entity?, scopeId: String?, windowId: String?): WindowKey? {
        if (owner == null) {
            return null
        }
        val normalizedScope = scopeId?.trim().orEmpty()
        // A blank or null window id falls back to "default", but a blank scope yields no key,
        // since scope is what groups windows for bulk close.
        val normalizedId = windowId?.trim().orEmpty().ifBlank { "default" }
        return if (normalizedScope.isBlank()) {
            null
        } else {
            WindowKey(owner.uuid, normalizedScope, normalizedId)
        }
    }

    @JvmStatic
    @JvmOverloads
    fun open(owner: Entity?, key: WindowKey?, config: WindowConfig, callbacks: WindowCallbacks = WindowCallbacks()): Boolean =
        openInternal(owner, key, config, callbacks, externallyDriven = false)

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
        // An existing externally driven window is re-armed in place, keeping its state; an
        // existing self-driven window under the same key is refused rather than taken over.
        windows[key]?.let { existing ->
            if (key !in externallyDrivenWindows) {
                return false
            }
            existing.arm(owner, key, config, callbacks)
            return true
        }
        return openInternal(owner, key, config, callbacks, externallyDriven = true)
    }

    @JvmStatic
    fun isReady(key: WindowKey?): Boolean {
        // Readiness is only reported for externally driven windows; any other key reads as not
        // ready even when open.
        if (key == null || key !in externallyDrivenWindows) {
            return false
        }
        return windows[key]?.isReady() ?: false
    }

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
        // A failure to reach the physics level is treated like a missing one, so open returns
        // false instead of throwing.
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
        // At open the sweep has no motion yet, so the sensor starts as the shape placed at the
        // current position on both ends.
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
        // Reopening an existing key replaces the old state, and the old sensor is destroyed so two
        // sensors never stay live for one key.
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
        // The external flag follows the latest open, so reopening a key through open clears a
        // previous externally driven mark.
        if (externallyDriven) {
            externallyDrivenWindows.add(key)
        } else {
            externallyDrivenWindows.remove(key)
        }
        state.createSensor(owner, key, bounds)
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

    @JvmStatic
    fun close(key: WindowKey?): SampleResult? = close(null, key)

    @JvmStatic
    fun close(owner: Entity?, key: WindowKey?): SampleResult? {
        if (key == null) {
            return null
        }
        return close(owner, key, expectedGeneration = null)
    }

    /**
     * When expectedGeneration is given, only that exact state is removed; a window reopened under
     * the same key since the handle was taken has a new generation and is left alone, so a stale
     * handle returns null.
     */
    private fun close(owner: Entity?, key: WindowKey, expectedGeneration: Long?): SampleResult? {
        val state = (if (expectedGeneration == null) {
            windows.remove(key)
        } else {
            val current = windows[key] ?: return null
            if (current.generation != expectedGeneration) return null
            // Conditional remove keeps a concurrent reopen between the read and the remove from
            // being closed by mistake.
            if (windows.remove(key, current)) current else null
        }) ?: return null
        val externallyDriven = externallyDrivenWindows.remove(key)
        state.logCloseWithoutPoseRefresh(key)
        owner?.let {
            val lastSample = if (externallyDriven) {
                SampleResult(key, state.lastPayload + collectedPayload(state))
            } else {
                consumePendingHits(it, key, state, state.lastFrom, state.lastTo)
            }
            // An externally driven window reports no hit here; only a self-driven window with
            // hitOnce and at least one accepted contact fires onHit on close.
            val closeOnHit = !externallyDriven && state.config.hitOnce && lastSample.acceptedContacts.isNotEmpty()
            if (closeOnHit) {
                state.callbacks.onHit?.accept(lastSample)
            }
            val generation = state.generation
            val config = state.config
            // Debug bounds prefer the live attached bounds, then the last recorded ones, and only
            // rebuild from the last sweep ends when neither exists.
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
        state.destroySensor()
        // The returned result is built after the sensor is destroyed and also when owner is null,
        // so callers get the collected payload either way.
        return SampleResult(key, state.lastPayload + collectedPayload(state))
    }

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
        // Keys are copied before closing so removals during the loop don't disturb the iteration.
        val keys = windows.keys.filter { it.ownerUuid == ownerUuid && it.scopeId == normalizedScope }
        return keys.count { close(owner, it) != null }
    }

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

    @JvmStatic
    fun projectileDefenseSettings(owner: Entity?): ProjectileDefenseSettings? {
        if (owner == null) return null
        // With several open windows, the most recently opened one, by highest generation, sets the
        // projectile defense.
        val entry = windows.entries
            .asSequence()
            .filter { it.key.ownerUuid == owner.uuid }
            .maxByOrNull { it.value.generation }
            ?: return null
        return ProjectileDefenseSettings(
            key = entry.key,
            tumbleProjectiles = entry.value.config.tumbleProjectiles,
            cacheAttackPreview = entry.value.cacheAttackPreview(),
        )
    }

    @JvmStatic
    fun projectileDefensePosition(owner: Entity?, defenseKey: WindowKey?, impact: Vec3?): Vec3? {
        if (owner == null || defenseKey == null || defenseKey.ownerUuid != owner.uuid) return null
        val state = windows[defenseKey] ?: return null
        // Without an impact point the owner's box center is the reference; the result is the
        // nearest point on whichever sensor box lies closest to it, or null if there are none.
        val reference = impact ?: owner.boundingBox.center
        return state.synchronousBounds()
            .minByOrNull { bounds -> closestPointOnBounds(bounds, reference).distanceToSqr(reference) }
            ?.let { closestPointOnBounds(it, reference) }
    }
}
