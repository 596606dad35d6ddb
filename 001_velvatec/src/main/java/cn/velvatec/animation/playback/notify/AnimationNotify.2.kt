package cn.velvatec.animation.playback.notify

import cn.velvatec.DbeCore
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.event.AbilityEvent
import cn.velvatec.gas.tag.GameplayTag
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import kotlin.math.abs

private val MOTION_WARP_LOGGER = DbeCore.logger("MotionWarp")

private val ANIM_NOTIFY_LOGGER = DbeCore.logger("AnimationNotify")

/**
 * Read once at class load; changing the system property later has no effect.
 */
private val TRACE_ANIM_NOTIFY_EVENTS = java.lang.Boolean.getBoolean("dbe.animNotify.trace")

private const val NOTIFY_TIME_EPSILON = 0.00001f

/**
 * Prefers the instance's asset tick range when it matches this tick; otherwise falls back to a
 * plain forward check, so a null previous time never fires.
 */
fun pointCrossed(anim: AnimationPlaybackInstance, target: Float, fallbackPrevious: Float?, current: Float): Boolean =
    assetNotifyTickRange(anim, fallbackPrevious, current)?.let { range ->
        rangeCrossesTime(range.previousTime, range.currentTime, target, range.moveDelta, anim.effectiveLoop)
    } ?: (fallbackPrevious != null && fallbackPrevious < target && current >= target)

fun hasNotifyTickRange(anim: AnimationPlaybackInstance, fallbackPrevious: Float?, current: Float): Boolean =
    assetNotifyTickRange(anim, fallbackPrevious, current) != null

fun stateBoundaryCrossed(anim: AnimationPlaybackInstance, target: Float, fallbackPrevious: Float?, current: Float): Boolean =
    assetNotifyTickRange(anim, fallbackPrevious, current)?.let { range ->
        rangeCrossesTime(range.previousTime, range.currentTime, target, range.moveDelta, anim.effectiveLoop)
    } ?: (fallbackPrevious != null && fallbackPrevious < target && current >= target)

/**
 * Returns a range only if it moved, ends at current, and starts elsewhere than fallbackPrevious; a
 * range still sitting at the previous time would double-fire.
 */
private fun assetNotifyTickRange(
    anim: AnimationPlaybackInstance,
    fallbackPrevious: Float?,
    current: Float,
): AnimationPlaybackInstance.AssetTickRange? =
    anim.assetTickRange
        ?.takeIf { it.isValid }
        ?.takeIf { !(abs(it.moveDelta) <= NOTIFY_TIME_EPSILON) }
        ?.takeIf { timesNearlyEqual(it.currentTime, current, anim.maxLength, anim.effectiveLoop) }
        ?.takeIf { fallbackPrevious == null || !timesNearlyEqual(fallbackPrevious, it.currentTime, anim.maxLength, anim.effectiveLoop) }

/**
 * Crossing uses a half-open interval: the start is excluded, the end included, so a target hit
 * exactly at the end fires once, not again next tick.
 */
private fun rangeCrossesTime(
    previous: Float,
    current: Float,
    target: Float,
    moveDelta: Float,
    loop: AnimationLoop,
): Boolean {
    if (!previous.isFinite() || !current.isFinite() || !target.isFinite()) return false
    return when {
        moveDelta >= 0f ->
            if (current >= previous) {
                previous < target && current >= target
            } else {
                // Forward wrap on a looping clip, e.g. previous 1.8, current 0.2 on a 2.0 length:
                // targets above 1.8 or up to 0.2 fire.
                loop == AnimationLoop.TRUE && (previous < target || current >= target)
            }
        else ->
            if (current <= previous) {
                previous > target && current <= target
            } else {
                // Mirror of the forward wrap for reverse playback.
                loop == AnimationLoop.TRUE && (previous > target || current <= target)
            }
    }
}

private fun timesNearlyEqual(
    first: Float,
    second: Float,
    length: Float,
    loop: AnimationLoop,
): Boolean {
    // NaN or infinite times never match, so a bad range is rejected rather than accepted.
    if (!first.isFinite() || !second.isFinite()) return false
    if (abs(first - second) <= NOTIFY_TIME_EPSILON) return true
    // On looping animations, times one full length apart count as the same point.
    return loop == AnimationLoop.TRUE &&
        length.isFinite() &&
        length > NOTIFY_TIME_EPSILON &&
        abs(abs(first - second) - length) <= NOTIFY_TIME_EPSILON
}

fun notifyPayload(
    anim: AnimationPlaybackInstance,
    notify: AnimationNotify,
    phase: AnimationNotifyPhase,
): Map<String, Any?> =
    AnimationNotifyPayload.from(anim, notify, phase).toMap()

fun fireGameplayEvent(
    anim: AnimationPlaybackInstance,
    notify: AnimationNotify,
    tag: String,
    phase: AnimationNotifyPhase,
    extra: Map<String, Any?> = emptyMap(),
) {
    if (tag.isBlank()) return
    val living = anim.holder.animatable as? LivingEntity
    // On the client, only the local player's own animations raise events; other entities are
    // skipped.
    if (living != null && living.level().isClientSide && (living as? Player)?.isLocalPlayer() != true) {
        return
    }
    val host = anim.holder.animatable as? AbilityHost ?: return
    val payload = AnimationNotifyPayload.from(anim, notify, phase, extra).toMap()
    // The notify is recorded and its state updated before dispatch, so handlers see current state.
    anim.recordNotifyTriggered(notify, payload)
    when (phase) {
        AnimationNotifyPhase.BEGIN, AnimationNotifyPhase.TICK ->
            anim.setNotifyStateActive(notify, true, payload)
        AnimationNotifyPhase.END ->
            anim.setNotifyStateActive(notify, false, payload)
        else -> {}
    }
    if (TRACE_ANIM_NOTIFY_EVENTS) {
        ANIM_NOTIFY_LOGGER.debug(
            "[AnimationNotifyTrace] notify={} phase={} tag={} entity={} animation={} t={}",
            notify.notifyName,
            phase.id,
            tag,
            payload["entityId"],
            payload["animationId"],
            payload["timeSeconds"],
        )
    }
    host.abilitySystemComponent.handleGameplayEvent(
        AbilityEvent(
            GameplayTag(tag),
            payload,
        ),
    )
}
