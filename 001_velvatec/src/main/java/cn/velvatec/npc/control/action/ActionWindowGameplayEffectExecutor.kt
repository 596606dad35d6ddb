/*
 * Turns one living entity's action-timeline events into gameplay side effects: combat-spacing
 * attraction, facing alignment and camera shake. consume routes each window event by the
 * capabilities of its window type. Each event is tagged with an ActionWindowEffectKey built from
 * this executor's runtimeId, the window id and the cycle. Attraction and alignment go into the
 * shared ActionWindowGameplayEffectState, keyed by the owner's UUID, and facing is read back from
 * there. Camera shakes and confirmed hit cycles stay in this instance, so onConfirmedHit must
 * arrive before a window's ENTER or a later UPDATE for an on-hit-only shake to start. A terminal
 * playback signal clears this runtime's shared entries, shakes and hit cycles, then resyncs
 * spacing and facing.
 */
package cn.velvatec.npc.control.action

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.notifications.runtime.ActionWindowEffectExecutor
import cn.velvatec.action.notifications.window.ActionWindowCapability
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.runtime.playback.ActionPlaybackEvent
import cn.velvatec.action.runtime.playback.ActionPlaybackSignal
import cn.velvatec.action.runtime.playback.ActionRuntimeEvent
import cn.velvatec.action.runtime.playback.ActionWindowEvent
import cn.velvatec.action.runtime.playback.ActionWindowPhase
import cn.velvatec.animation.camera.shake.CameraShakeDirection
import cn.velvatec.animation.camera.shake.CameraShakeRuntime
import cn.velvatec.npc.camera.CameraControlService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingAttractionDiagnostics
import cn.velvatec.npc.control.combat_spacing.CombatSpacingNetworkSync
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.control.combat_spacing.CombatSpacingTargetResolver
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.ceil
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.entity.LivingEntity

/**
 * Camera shake of an on-hit-only window activates only once a hit has been confirmed for the exact
 * window cycle.
 */
internal fun shouldActivateCameraShake(
    onHitOnly: Boolean,
    cycle: Long,
    confirmedHitCycles: Set<Long>,
): Boolean = !onHitOnly || cycle in confirmedHitCycles

class ActionWindowGameplayEffectExecutor(
    private val owner: LivingEntity
) : ActionWindowEffectExecutor {
    /**
     * Tags every shared-state entry, diagnostic and client shake from this executor, so a terminal
     * signal clears only this runtime's entries.
     */
    private val runtimeId = UUID.randomUUID()
    /**
     * Captured once at construction against whatever target resolves then; null without a target
     * or required distance, and used as the last fallback in activateCombatSpacing.
     */
    private val initialCombatSpacing = captureCurrentCombatSpacing()
    /**
     * Shakes currently playing, one per window occurrence; only the strongest is sent to the
     * client at a time.
     */
    private val activeCameraShakes = LinkedHashMap<ActionWindowEffectKey, ActiveCameraShake>()
    // Shakes that only start once a hit is confirmed for their cycle.
    private val pendingCameraShakes = LinkedHashMap<ActionWindowEffectKey, ActiveCameraShake>()
    /**
     * Cycles reported by onConfirmedHit; a cycle is dropped when a LOOPED event names it, and all
     * are dropped on termination.
     */
    private val confirmedHitCycles = LinkedHashSet<Long>()

    override fun onConfirmedHit(cycle: Long) {
        confirmedHitCycles.add(cycle)
    }

    override fun consume(action: ActionAsset, events: List<ActionRuntimeEvent>) {
        events.forEach { event ->
            when (event) {
                is ActionWindowEvent -> consumeWindow(action, event)
                is ActionPlaybackEvent -> when {
                    // Actions containing an attraction window take their spacing snapshot at
                    // start; attraction windows also activate it themselves.
                    event.signal == ActionPlaybackSignal.STARTED && action.usesCombatSpacing() -> activateCombatSpacing()
                    // Forgets the looped cycle's hit, so on-hit-only shakes carrying that cycle
                    // number need a new confirmation.
                    event.signal == ActionPlaybackSignal.LOOPED -> confirmedHitCycles.remove(event.cycle)
                    event.signal in TERMINAL_SIGNALS -> {
                        CombatSpacingAttractionDiagnostics.finishRuntime(owner, runtimeId, "playback_${event.signal.name.lowercase()}")
                        // This runtime's entries are removed before syncing and reapplying
                        // alignment, so the client sees only what other runtimes still hold, and a
                        // player's facing unlocks if none remain.
                        ActionWindowGameplayEffectState.clearRuntime(owner.uuid, runtimeId)
                        clearCameraShakes()
                        CombatSpacingNetworkSync.syncCurrent(owner)
                        applyCurrentAlignment()
                    }
                    else -> Unit
                }
                else -> Unit
            }
        }
    }

    private fun consumeWindow(action: ActionAsset, event: ActionWindowEvent) {
        // Including the cycle keeps repeated occurrences of the same window on a looping timeline
        // apart.
        val key = ActionWindowEffectKey(runtimeId, event.window.id, event.cycle)
        val definition = ActionWindowTypeRegistry.Companion.standard()
        if (definition.hasCapability(event.window.typeId, ActionWindowCapability.ATTACK_ATTRACTION)) {
            // Falls back to 2.5 when the field is absent, non-numeric, zero or negative.
            val distance = event.window.doubleField("attractionDistance", DEFAULT_ATTRACTION_DISTANCE)
            // Remaining window time, floored at 0.05 s: endTime 1.20 at time 1.18 gives 0.02,
            // stored as 0.05, so a late update still has a positive lifetime.
            val duration = (event.window.endTime - event.time).coerceAtLeast(MIN_ATTRACTION_REMAINING_SECONDS)
            // Runs on every phase, EXIT included; once a snapshot is stored for this runtime it is
            // reused, so repeat calls only resync.
            activateCombatSpacing()
            when (event.phase) {
                ActionWindowPhase.ENTER -> {
                    ActionWindowGameplayEffectState.setAttraction(owner.uuid, key, distance, duration, action.id)
                    CombatSpacingAttractionDiagnostics.open(owner, key, action.id, distance, duration)
                }
                ActionWindowPhase.UPDATE -> {
                    ActionWindowGameplayEffectState.setAttraction(owner.uuid, key, distance, duration, action.id)
                }
                ActionWindowPhase.EXIT -> {
                    // Diagnostics are finished while the attraction still exists, then it is
                    // removed from shared state.
                    CombatSpacingAttractionDiagnostics.finish(owner, key, "window_exit")
                    ActionWindowGameplayEffectState.removeAttraction(owner.uuid, key)
                }
            }
        }

        if (definition.hasCapability(event.window.typeId, ActionWindowCapability.TARGET_ALIGNMENT)) {
            // With alignOnce the yaw and turn rate are computed only at ENTER, toward where the
            // target stood then; otherwise each UPDATE recomputes the yaw at the default rate.
            val once = event.window.booleanField("alignOnce", false)
            when (event.phase) {
                ActionWindowPhase.ENTER -> updateAlignment(action, event.window, key, once)
                ActionWindowPhase.UPDATE -> if (!once) updateAlignment(action, event.window, key, false)
                ActionWindowPhase.EXIT -> {
                    // After this occurrence is removed, reapplying picks any alignment still held
                    // for the owner or unlocks facing.
                    ActionWindowGameplayEffectState.removeAlignment(owner.uuid, key)
                    applyCurrentAlignment()
                }
            }
        }

        if (definition.hasCapability(event.window.typeId, ActionWindowCapability.CAMERA_SHAKE)) {
            consumeCameraShake(event, key)
        }
    }

    private fun consumeCameraShake(event: ActionWindowEvent, key: ActionWindowEffectKey) {
        when (event.phase) {
            ActionWindowPhase.ENTER -> {
                val strength = event.window.nonNegativeDoubleField("strength", DEFAULT_CAMERA_SHAKE_STRENGTH).toFloat()
                val frequency = event.window.nonNegativeDoubleField("frequency", DEFAULT_CAMERA_SHAKE_FREQUENCY).toFloat()
                val directionMask = CameraShakeDirection.fromName(event.window.stringField("direction", "all")).mask
                val onHitOnly = event.window.booleanField("onHitOnly", false)
                val endTime = event.window.endTime
                val shake = ActiveCameraShake(
                    endTime = endTime,
                    strength = strength,
                    frequency = frequency,
                    directionMask = directionMask
                )
                // Checked once here; a shake left pending gets further chances on each UPDATE.
                val activate = shouldActivateCameraShake(onHitOnly, event.cycle, confirmedHitCycles)
                // Zero strength, which nonNegativeDoubleField accepts, stores nothing, so that
                // shake never plays.
                if (strength > 0.0f) {
                    if (activate) {
                        activeCameraShakes[key] = shake
                        pendingCameraShakes.remove(key)
                        sendStrongestCameraShake(event.time)
                    } else {
                        pendingCameraShakes[key] = shake
                    }
                }
            }
            ActionWindowPhase.UPDATE -> {
                val pending = pendingCameraShakes[key]
                if (pending != null) {
                    // Only shakes with onHitOnly set can be pending, so the hit rule is applied
                    // directly; without a hit for this cycle the UPDATE does nothing.
                    if (!shouldActivateCameraShake(true, event.cycle, confirmedHitCycles)) {
                        return
                    }
                    pendingCameraShakes.remove(key)
                    activeCameraShakes[key] = pending
                }
                if (activeCameraShakes.containsKey(key)) {
                    // Resent on every UPDATE, so the client duration is recomputed from the
                    // current time to the strongest shake's end.
                    sendStrongestCameraShake(event.time)
                }
            }
            ActionWindowPhase.EXIT -> {
                pendingCameraShakes.remove(key)
                val removed = activeCameraShakes.remove(key) != null
                if (removed) {
                    // Stops the client shake, then lets the strongest remaining shake take over
                    // under the same runtimeId.
                    CameraShakeRuntime.CAMERA_SHAKE.stopShakeToClient(owner, runtimeId)
                    if (activeCameraShakes.isNotEmpty()) {
                        sendStrongestCameraShake(event.time)
                    }
                }
            }
        }
    }

    private fun sendStrongestCameraShake(now: Double) {
        // On equal strengths the earliest inserted shake wins, since maxByOrNull keeps the first
        // maximum.
        val shake = activeCameraShakes.values.maxByOrNull { it.strength }
        if (shake == null) {
            CameraShakeRuntime.CAMERA_SHAKE.stopShakeToClient(owner, runtimeId)
            return
        }
        // now is the current event's timeline time, compared with the chosen shake's end; an
        // expired strongest shake stops the client shake even while weaker ones remain.
        val remainingSeconds = (shake.endTime - now).coerceAtLeast(0.0)
        if (remainingSeconds <= 0.0) {
            CameraShakeRuntime.CAMERA_SHAKE.stopShakeToClient(owner, runtimeId)
            return
        }
        // Example: 0.12 s left gives 2.4, rounded up to 3 ticks; any positive remainder yields at
        // least 1 tick.
        val durationTicks = ceil(remainingSeconds * TICKS_PER_SECOND)
            .toInt()
            .coerceAtLeast(1)
            .coerceAtMost(Int.MAX_VALUE)
        CameraShakeRuntime.CAMERA_SHAKE.shakeToClient(
            owner,
            durationTicks,
            shake.strength,
            shake.frequency,
            shake.directionMask,
            runtimeId
        )
    }

    private fun clearCameraShakes() {
        // Nothing to clear means no stop is sent.
        if (activeCameraShakes.isEmpty() && pendingCameraShakes.isEmpty() && confirmedHitCycles.isEmpty()) {
            return
        }
        val hadActiveShakes = activeCameraShakes.isNotEmpty()
        activeCameraShakes.clear()
        pendingCameraShakes.clear()
        confirmedHitCycles.clear()
        // A stop is sent only if shakes were active, because pending shakes never reached the
        // client.
        if (hadActiveShakes) {
            CameraShakeRuntime.CAMERA_SHAKE.stopShakeToClient(owner, runtimeId)
        }
    }

    private fun updateAlignment(action: ActionAsset, window: ActionWindow, key: ActionWindowEffectKey, once: Boolean) {
        val target = CombatSpacingTargetResolver.resolveTarget(owner)
        // Without a target this occurrence drops its alignment rather than keeping a stale yaw.
        if (target == null) {
            ActionWindowGameplayEffectState.removeAlignment(owner.uuid, key)
            applyCurrentAlignment()
            return
        }
        val targetYaw = targetYaw(owner, target)
        // Example: body yaw 0, target yaw 90, transitionSeconds 0.1 gives 90 / (0.1 × 20) = 45
        // degrees per tick; 0 seconds gives 180, a snap.
        val maxDegrees = if (once) {
            ActionFacingYaw.degreesPerTickForDuration(
                owner.yBodyRot,
                targetYaw,
                window.nonNegativeDoubleField("transitionSeconds", DEFAULT_ALIGNMENT_TRANSITION_SECONDS)
            )
        } else {
            // Null leaves the rate unset; applyCurrentAlignment substitutes 24 degrees per tick.
            null
        }
        ActionWindowGameplayEffectState.setAlignment(
            owner.uuid,
            key,
            targetYaw,
            action.id,
            maxDegrees
        )
        applyCurrentAlignment()
    }

    private fun applyCurrentAlignment() {
        // Reads the owner's current alignment across all runtimes in shared state, not only this
        // executor's.
        val constraint = ActionWindowGameplayEffectState.currentAlignment(owner.uuid)
        // Only ServerPlayer owners are locked or unlocked through CameraControlService; for other
        // entities this method changes nothing.
        if (constraint == null) {
            (owner as? ServerPlayer)?.let(CameraControlService::unlockActionFacing)
            return
        }
        (owner as? ServerPlayer)?.let { player ->
            CameraControlService.lockActionFacing(
                player,
                constraint.yaw,
                constraint.maxDegreesPerTick ?: 24.0f
            )
        }
    }

    private fun activateCombatSpacing() {
        // Preference: the snapshot already stored for this runtime, keeping target and distance
        // fixed for the playback, then a fresh evaluation, then the construction-time one; with
        // none, nothing is stored or synced.
        val snapshot = ActionWindowGameplayEffectState.runtimeCombatSpacing(owner.uuid, runtimeId)
            ?: captureCurrentCombatSpacing()
            ?: initialCombatSpacing
            ?: return
        ActionWindowGameplayEffectState.setCombatSpacing(owner.uuid, runtimeId, snapshot)
        CombatSpacingNetworkSync.syncCurrent(owner)
    }

    private fun captureCurrentCombatSpacing(): ActionCombatSpacingSnapshot? {
        val target = CombatSpacingTargetResolver.resolveTarget(owner) ?: return null
        // A null required distance from the evaluation yields no snapshot.
        return CombatSpacingService.evaluate(owner, target).requiredDistance?.let { requiredDistance ->
            ActionCombatSpacingSnapshot(target.id, requiredDistance)
        }
    }

    private fun ActionAsset.usesCombatSpacing(): Boolean {
        val definition = ActionWindowTypeRegistry.Companion.standard()
        return windows.any { definition.hasCapability(it.typeId, ActionWindowCapability.ATTACK_ATTRACTION) }
    }

    /**
     * Checks a nested typedFields object first, then top-level parameters; runCatching turns an
     * unconvertible value into the default, and only finite values above zero are kept.
     */
    private fun ActionWindow.doubleField(name: String, default: Double): Double =
        runCatching { (parameters["typedFields"]?.takeIf { it.isJsonObject }?.asJsonObject?.get(name) ?: parameters[name])?.asDouble }
            .getOrNull()
            ?.takeIf { it.isFinite() && it > 0.0 } ?: default

    /**
     * Same lookup as doubleField, but zero is accepted.
     */
    private fun ActionWindow.nonNegativeDoubleField(name: String, default: Double): Double =
        runCatching { (parameters["typedFields"]?.takeIf { it.isJsonObject }?.asJsonObject?.get(name) ?: parameters[name])?.asDouble }
            .getOrNull()
            ?.takeIf { it.isFinite() && it >= 0.0 } ?: default

    private fun ActionWindow.booleanField(name: String, default: Boolean): Boolean =
        runCatching { (parameters["typedFields"]?.takeIf { it.isJsonObject }?.asJsonObject?.get(name) ?: parameters[name])?.asBoolean }
            .getOrNull()
            ?: default

    /**
     * Trims the value; a blank or missing string gives the default.
     */
    private fun ActionWindow.stringField(name: String, default: String): String =
        runCatching { (parameters["typedFields"]?.takeIf { it.isJsonObject }?.asJsonObject?.get(name) ?: parameters[name])?.asString }
            .getOrNull()
            ?.trim()
            ?.takeIf { it.isNotEmpty() } ?: default

    private fun targetYaw(source: LivingEntity, target: LivingEntity): Float {
        val dx = target.x - source.x
        val dz = target.z - source.z
        // atan2 measures from +x, and subtracting 90 gives Minecraft yaw, where 0 faces +z: dx 0,
        // dz 1 gives 90 − 90 = 0; dx 1, dz 0 gives −90.
        return Math.toDegrees(atan2(dz, dx)).toFloat() - 90.0f
    }

    /**
     * endTime is in the same timeline seconds as event.time.
     */
    private data class ActiveCameraShake(
        val endTime: Double,
        val strength: Float,
        val frequency: Float,
        val directionMask: Int
    )

    private companion object {
        const val DEFAULT_ATTRACTION_DISTANCE: Double = 2.5
        const val DEFAULT_ALIGNMENT_TRANSITION_SECONDS: Double = 0.1
        const val MIN_ATTRACTION_REMAINING_SECONDS: Double = 0.05
        const val DEFAULT_CAMERA_SHAKE_STRENGTH: Double = 1.0
        const val DEFAULT_CAMERA_SHAKE_FREQUENCY: Double = 3.0
        const val TICKS_PER_SECOND: Double = 20.0
        /**
         * Any of these signals ends the runtime and triggers the full cleanup in consume.
         */
        val TERMINAL_SIGNALS = setOf(
            ActionPlaybackSignal.COMPLETED,
            ActionPlaybackSignal.INTERRUPTED,
            ActionPlaybackSignal.STOPPED
        )
    }
}
