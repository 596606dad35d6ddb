/*
 * Defines animation notifies that an animation playback instance checks against its `typedTime` on
 * each check. Point and gameplay-event notifies fire once when a time mark is crossed. State
 * notifies send BEGIN, TICK and END around a time range. The IK lock and the two root motion warp
 * notifies act only while time is inside their range. Whether a mark was crossed comes from
 * `assetNotifyTickRange`: when the instance's asset tick range is usable, its previous time,
 * current time and direction decide, with loop wrap taken into account. Otherwise a simple forward
 * test against the notify's own last seen time is used. That per-notify state lives on the notify
 * object itself, so `resetPlayback` must run before a fresh pass, or the first check is compared
 * against the old pass.
 */
package cn.velvatec.animation.playback.notify

import cn.velvatec.DbeCore
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.root_motion.warp.MotionWarpEasing
import cn.velvatec.animation.root_motion.warp.MotionWarpPathMode
import cn.velvatec.animation.root_motion.warp.MotionWarpPointAnimationProvider
import cn.velvatec.animation.root_motion.warp.MotionWarpRotationMethod
import cn.velvatec.animation.root_motion.warp.MotionWarpRotationModifier
import cn.velvatec.animation.root_motion.warp.MotionWarpRotationType
import cn.velvatec.animation.root_motion.warp.MotionWarpSkewModifier
import cn.velvatec.animation_graph.integration.AnimationNotifyContext
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.event.AbilityEvent
import cn.velvatec.tags.model.GameplayTag
import kotlin.math.abs
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

/**
 * Animation notification
 * Modes include:
 * - [Point]: point notification, triggers on entering a time point
 * - [State]: state notification, triggers on enter/exit of a time range
 * - [IkLockState]: an IK target lock notification, triggers within the time range and calls [AnimationPlaybackController.recordIkLockSignal]
 *
 * Each animation instance automatically tracks the last check time internally, determines when a point notification is reached by starting tick and end tick,
 * and determines the entering and exiting of state notifications when seeking directly across a large step.
 */
sealed class AnimationNotify(
    val notifyName: String,
    val notifyType: String,
    val notifyInstanceId: String? = null,
    val trackIndex: Int? = null,
    val startTime: Float? = null,
    val duration: Float? = null,
    val customPayload: Map<String, Any?> = emptyMap(),
) {
    /**
     * Called once per tick with the playing instance; each subclass reads `anim.typedTime` and
     * compares it with the time it saw on the previous call.
     */
    abstract fun check(anim: AnimationPlaybackInstance)

    var branching: Boolean = false

    var context: AnimationNotifyContext? = null
        internal set

    val notifyKey: String
        get() = AnimationNotifyEventNames.notifyKey(notifyName)

    /**
     * Same string as `notifyName`; the base reset also looks up the instance's active state by
     * this name, so notifies sharing a name share that lookup.
     */
    val id: String
        get() = notifyName

    /**
     * Base reset only clears the instance's active flag with an END payload; it does not record a
     * trigger or run any handler.
     */
    internal open fun resetPlayback(anim: AnimationPlaybackInstance) {
        if (anim.isNotifyStateActive(notifyName)) {
            anim.setNotifyStateActive(this, active = false, payload = notifyPayload(anim, this, AnimationNotifyPhase.END))
        }
    }

    /**
     * Point notification, triggered when entering the time point.
     */
    open class Point(
        notifyName: String,
        val time: Float,
        notifyType: String = "LegacyScript",
        notifyInstanceId: String? = null,
        trackIndex: Int? = null,
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimationNotify(notifyName, notifyType, notifyInstanceId, trackIndex, time, 1f / 30f, customPayload) {
        /**
         * Handlers run in the order they were added, with the point as receiver, after the trigger
         * has been recorded on the instance.
         */
        private val handlers = mutableListOf<AnimationNotify.Point.(AnimationPlaybackInstance) -> Unit>()
        /**
         * -1 marks "no check since construction or reset"; real typed times are compared against
         * it only through the crossing helpers.
         */
        private var lastTime = -1f
        fun onEnter(handler: AnimationNotify.Point.(AnimationPlaybackInstance) -> Unit) {
            handlers.add(handler)
        }

        override fun check(anim: AnimationPlaybackInstance) {
            val t = anim.typedTime
            // A mark at exactly 0 can never pass the `previous < target` test, so it fires once
            // when the first check lands on 0. On the next check, say t=0.05, the fallback test 0
            // < 0 is false, so it does not fire again.
            if (time == 0f && lastTime < 0f && t == 0f) {
                anim.recordNotifyTriggered(this, notifyPayload(anim, this, AnimationNotifyPhase.POINT))
                handlers.forEach { it(anim) }
                lastTime = t
                return
            }
            // On a first check (`lastTime` -1) the crossing test runs only if the asset tick range
            // is usable. For example, a mark at 0.5 first checked at t=0.6 with no usable range
            // does not fire.
            if (lastTime >= 0f || hasNotifyTickRange(anim, lastTime, t)) {
                if (pointCrossed(anim, time, lastTime, t)) {
                    anim.recordNotifyTriggered(this, notifyPayload(anim, this, AnimationNotifyPhase.POINT))
                    handlers.forEach { it(anim) }
                }
            }
            // Updated on every call, fired or not, so the next crossing test starts from this
            // time.
            lastTime = t
        }

        override fun resetPlayback(anim: AnimationPlaybackInstance) {
            super.resetPlayback(anim)
            // Makes the next check count as a first check again, which re-enables the time-0 case.
            lastTime = -1f
        }
    }

    /**
     * State notification, triggered when entering and exiting time points.
     */
    open class State(
        notifyName: String,
        val start: Float,
        val end: Float,
        notifyType: String = "LegacyScript",
        notifyInstanceId: String? = null,
        trackIndex: Int? = null,
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimationNotify(notifyName, notifyType, notifyInstanceId, trackIndex, start, (end - start).coerceAtLeast(1f / 30f), customPayload) {
        private val beginHandlers = mutableListOf<AnimationNotify.State.(AnimationPlaybackInstance) -> Unit>()
        private val tickHandlers = mutableListOf<AnimationNotify.State.(AnimationPlaybackInstance) -> Unit>()
        private val endHandlers = mutableListOf<AnimationNotify.State.(AnimationPlaybackInstance) -> Unit>()
        /**
         * Both false means armed; entered without exited means a pass is open; both true means the
         * pass finished and waits for a rewind or re-entry.
         */
        internal var entered = false
        internal var exited = false
        /**
         * Null means no previous check, so the fallback crossing test is false and only an
         * in-range time or a usable tick range can begin the state.
         */
        private var lastTime: Float? = null

        fun onEnter(handler: AnimationNotify.State.(AnimationPlaybackInstance) -> Unit) {
            beginHandlers.add(handler)
        }

        fun onTick(handler: AnimationNotify.State.(AnimationPlaybackInstance) -> Unit) {
            tickHandlers.add(handler)
        }

        fun onExit(handler: AnimationNotify.State.(AnimationPlaybackInstance) -> Unit) {
            endHandlers.add(handler)
        }

        override fun check(anim: AnimationPlaybackInstance) {
            val t = anim.typedTime
            val previousTime = lastTime

            // Inclusive on both ends, so with start equal to end the state is in range only at
            // exactly that time.
            val inRange = t in start..end
            val crossedBegin = stateBoundaryCrossed(anim, start, previousTime, t)
            val crossedEnd = stateBoundaryCrossed(anim, end, previousTime, t)
            // A step that crosses start without landing inside still sends BEGIN, then falls
            // through below to send END in the same check.
            // Coming back into the range after an exit (such as a loop wrap that never lands before
            // start) rearms the state so the new pass begins again.
            if (entered && exited && (inRange || crossedBegin)) {
                entered = false
            }
            if (inRange || crossedBegin) {
                if (!entered) {
                    entered = true
                    exited = false
                    anim.recordNotifyTriggered(this, notifyPayload(anim, this, AnimationNotifyPhase.BEGIN))
                    // BEGIN is both recorded as a trigger and stored as the active payload; TICK
                    // below only refreshes the active payload and is never recorded.
                    anim.setNotifyStateActive(this, active = true, payload = notifyPayload(anim, this, AnimationNotifyPhase.BEGIN))
                    beginHandlers.forEach { it(anim) }
                }
                if (inRange) {
                    // Runs on the same check that sent BEGIN as well, so begin handlers always run
                    // before the first tick handlers.
                    anim.setNotifyStateActive(this, active = true, payload = notifyPayload(anim, this, AnimationNotifyPhase.TICK))
                    tickHandlers.forEach { it(anim) }
                }
            }
            // Example with start=0.2 and end=0.3 on the fallback path: previous 0.1 and t=0.4 give
            // `inRange` false and `crossedBegin` true. The check therefore sends BEGIN above, then
            // END here, with no TICK in between.
            if (!inRange) {
                // Setting `exited` stops a later outside check from repeating END; `crossedEnd`
                // alone can still send it when the step jumped past the end.
                if ((entered && !exited) || crossedEnd) {
                    exited = true
                    anim.recordNotifyTriggered(this, notifyPayload(anim, this, AnimationNotifyPhase.END))
                    anim.setNotifyStateActive(this, active = false, payload = notifyPayload(anim, this, AnimationNotifyPhase.END))
                    endHandlers.forEach { it(anim) }
                }
                // Dropping below start, by rewind or a loop wrap landing before start, rearms both
                // flags and clears the active entry with an empty payload. END has already gone
                // out above if a pass was open.
                if (t < start) {
                    entered = false
                    exited = false
                    anim.setNotifyStateActive(this, active = false, payload = emptyMap())
                }
            }
            lastTime = t
        }

        /**
         * An open pass gets a full END here (recorded, marked inactive, exit handlers run);
         * otherwise only the base reset's flag clearing happens.
         */
        override fun resetPlayback(anim: AnimationPlaybackInstance) {
            if (entered && !exited) {
                exited = true
                val payload = notifyPayload(anim, this, AnimationNotifyPhase.END)
                anim.recordNotifyTriggered(this, payload)
                anim.setNotifyStateActive(this, active = false, payload = payload)
                endHandlers.forEach { it(anim) }
            } else {
                super.resetPlayback(anim)
            }
            entered = false
            exited = false
            // Null, not -1, so the next check starts with no fallback previous time.
            lastTime = null
        }
    }

    /**
     * Lock the IK target bone within a time range.
     */
    class IkLockState(
        val start: Float,
        val end: Float,
        val boneName: String,
        val amount: Float = 1f,
        notifyName: String = "IkLock",
        notifyInstanceId: String? = null,
        trackIndex: Int? = null,
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimationNotify(notifyName, "IkLock", notifyInstanceId, trackIndex, start, (end - start).coerceAtLeast(1f / 30f), customPayload) {
        /**
         * Keeps no state of its own: it sends a signal on every check while inside the range and
         * none outside it. The amount is clamped, so an amount of 1.5 is sent as 1.
         */
        override fun check(anim: AnimationPlaybackInstance) {
            val t = anim.typedTime
            if (t in start..end) {
                anim.holder.animController.recordIkLockSignal(boneName, amount.coerceIn(0f, 1f))
            }
        }
    }

    /**
     * Root motion warp, rotating the character toward the controller's target yaw within the time range.
     */
    class RootMotionWarp(
        notifyName: String,
        val start: Float,
        val end: Float,
        val rootBoneName: String = "root",
        val warpRotationTimeMultiplier: Float = 1f,
        val maxRotationRate: Float = 0f,
        notifyInstanceId: String? = null,
        trackIndex: Int? = null,
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimationNotify(notifyName, "MotionWarp", notifyInstanceId, trackIndex, start, (end - start).coerceAtLeast(1f / 30f), customPayload) {
        /**
         * At most one modifier per notify object exists at a time; the same reference is needed
         * later to remove it from the instance's list.
         */
        private var activeModifier: MotionWarpRotationModifier? = null
        /**
         * The modifier is created on the first in-range check that finds a target yaw; while the
         * controller's yaw is null, each in-range check retries.
         */
        override fun check(anim: AnimationPlaybackInstance) {
            val t = anim.typedTime
            if (t in start..end) {
                if (activeModifier == null) {
                    val targetYaw = anim.holder.animController.rootMotionTargetYaw
                    if (targetYaw != null) {
                        // The literal name "root" asks the controller to resolve the bone from the
                        // model origin; any other name is used as given.
                        val boneName = if (rootBoneName == "root") {
                            anim.holder.animController.resolveRootMotionBoneName(anim.holder.animController.animatable.modelController.model?.origin, anim)
                        } else {
                            rootBoneName
                        }
                        val mod = MotionWarpRotationModifier(
                            startTime = start,
                            endTime = end,
                            targetYawDegrees = targetYaw,
                            rootBoneName = boneName,
                            warpRotationTimeMultiplier = warpRotationTimeMultiplier,
                            maxRotationRate = maxRotationRate,
                        )
                        activeModifier = mod
                        anim.rootMotionModifiers.add(mod)
                    }
                }
            } else {
                // Leaving the range in either direction removes the modifier at once, so
                // re-entering the range builds a new one with the controller's yaw at that time.
                activeModifier?.let {
                    anim.rootMotionModifiers.remove(it)
                    activeModifier = null
                }
            }
            if (t < start) {
                activeModifier?.let {
                    anim.rootMotionModifiers.remove(it)
                    activeModifier = null
                }
            }
        }
    }

    /**
     * Adds a skew warp modifier aimed at the target named by `warpTargetName` for the range.
     * Unlike the yaw warp, it does not wait for anything before creating the modifier, and all
     * settings are copied into the modifier when it is built. Past the end, removal waits until
     * the modifier's own `currentPosition` has gone beyond `end`.
     */
    class RootMotionSkewWarp(
        notifyName: String,
        val start: Float,
        val end: Float,
        val rootBoneName: String = "root",
        val warpTargetName: String,
        val warpTranslation: Boolean = true,
        val ignoreYAxis: Boolean = false,
        val warpRotation: Boolean = true,
        val rotationType: MotionWarpRotationType = MotionWarpRotationType.DEFAULT,
        val rotationMethod: MotionWarpRotationMethod = MotionWarpRotationMethod.SLERP,
        val warpRotationTimeMultiplier: Float = 1f,
        val maxRotationRate: Float = 0f,
        val warpPointAnimProvider: MotionWarpPointAnimationProvider = MotionWarpPointAnimationProvider.NONE,
        val warpPointBoneName: String? = null,
        val addTranslationEasing: MotionWarpEasing = MotionWarpEasing.LINEAR,
        val clampTargetByCollision: Boolean = false,
        val pathMode: MotionWarpPathMode = MotionWarpPathMode.DIRECT,
        notifyInstanceId: String? = null,
        trackIndex: Int? = null,
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimationNotify(notifyName, "MotionWarp", notifyInstanceId, trackIndex, start, (end - start).coerceAtLeast(1f / 30f), customPayload) {
        private var activeModifier: MotionWarpSkewModifier? = null
        override fun check(anim: AnimationPlaybackInstance) {
            val t = anim.typedTime
            if (t in start..end) {
                // Built once per pass; later in-range checks leave the existing modifier
                // untouched.
                if (activeModifier == null) {
                    val boneName = if (rootBoneName == "root") {
                        anim.holder.animController.resolveRootMotionBoneName(anim.holder.animController.animatable.modelController.model?.origin, anim)
                    } else {
                        rootBoneName
                    }
                    val mod = MotionWarpSkewModifier(
                        start = start,
                        end = end,
                        rootBoneName = boneName,
                        warpTargetId = warpTargetName,
                        warpTranslation = warpTranslation,
                        ignoreYAxis = ignoreYAxis,
                        warpRotation = warpRotation,
                        rotationType = rotationType,
                        rotationMethod = rotationMethod,
                        warpRotationTimeMultiplier = warpRotationTimeMultiplier,
                        maxRotationRate = maxRotationRate,
                        warpPointAnimProvider = warpPointAnimProvider,
                        warpPointBoneName = warpPointBoneName,
                        addTranslationEasing = addTranslationEasing,
                        clampTargetByCollision = clampTargetByCollision,
                        pathMode = pathMode,
                    )
                    activeModifier = mod
                    anim.rootMotionModifiers.add(mod)
                }
            } else {
                // The modifier stays for the tick that steps past the end, so that tick still
                // covers the rest of the way; it goes on the tick after.
                activeModifier?.takeIf { t < start || it.currentPosition > end }?.let {
                    anim.rootMotionModifiers.remove(it)
                    activeModifier = null
                    // The controller's debug info is cleared together with the modifier, so it
                    // only ever shows a live warp.
                    anim.holder.animController.motionWarpDebugInfo = null
                }
            }
            if (t < start) {
                activeModifier?.let {
                    anim.rootMotionModifiers.remove(it)
                    activeModifier = null
                    anim.holder.animController.motionWarpDebugInfo = null
                }
            }
        }
    }

    /**
     * Gameplay event notification, fires a gameplay event with its tag when the time point is crossed.
     */
    class GameplayEventPoint(
        notifyName: String,
        val time: Float,
        val tag: String,
        private val extras: Map<String, Any?> = emptyMap(),
        notifyType: String,
        notifyInstanceId: String? = null,
        trackIndex: Int? = null,
        customPayload: Map<String, Any?> = emptyMap(),
    ) : AnimationNotify(notifyName, notifyType, notifyInstanceId, trackIndex, time, 1f / 30f, customPayload) {
        /**
         * Same -1 meaning and first-check rules as `Point.lastTime`.
         */
        private var lastTime = -1f
        override fun check(anim: AnimationPlaybackInstance) {
            val t = anim.typedTime
            // Fires once when the first check lands exactly on a mark at 0, for the same reason as
            // in `Point.check`.
            if (time == 0f && lastTime < 0f && t == 0f) {
                fire(anim)
                lastTime = t
                return
            }
            if (lastTime >= 0f || hasNotifyTickRange(anim, lastTime, t)) {
                val crossed = pointCrossed(anim, time, lastTime, t)
                if (crossed) {
                    fire(anim)
                }
            }
            lastTime = t
        }

        /**
         * The extras are merged into the event payload; `fireGameplayEvent` may still drop the
         * event on a client or for a blank tag.
         */
        private fun fire(anim: AnimationPlaybackInstance) {
            fireGameplayEvent(anim, this, tag, AnimationNotifyPhase.POINT, extras)
        }

        override fun resetPlayback(anim: AnimationPlaybackInstance) {
            super.resetPlayback(anim)
            lastTime = -1f
        }
    }
}

private val MOTION_WARP_LOGGER = DbeCore.logger("MotionWarp")

private val ANIM_NOTIFY_LOGGER = DbeCore.logger("AnimationNotify")

/**
 * Read once when the file's statics initialise; `Boolean.getBoolean` is true only when the system
 * property equals "true", ignoring case.
 */
private val TRACE_ANIM_NOTIFY_EVENTS = java.lang.Boolean.getBoolean("dbe.animNotify.trace")

/**
 * Used both as the minimum movement for a tick range and as the tolerance when two times are
 * compared.
 */
private const val NOTIFY_TIME_EPSILON = 0.00001f

/**
 * Without a usable range the fallback fires only when previous < target <= current. For target
 * 0.5: previous 0.4 and current 0.5 is true; previous 0.5 and current 0.6 is false. The fallback
 * ignores loop wrap and reverse play.
 */
fun pointCrossed(anim: AnimationPlaybackInstance, target: Float, fallbackPrevious: Float?, current: Float): Boolean =
    assetNotifyTickRange(anim, fallbackPrevious, current)?.let { range ->
        rangeCrossesTime(range.previousTime, range.currentTime, target, range.moveDelta, anim.effectiveLoop)
    } ?: (fallbackPrevious != null && fallbackPrevious < target && current >= target)

/**
 * Lets first checks (previous -1) test a crossing only when the instance supplies its own tick
 * range.
 */
fun hasNotifyTickRange(anim: AnimationPlaybackInstance, fallbackPrevious: Float?, current: Float): Boolean =
    assetNotifyTickRange(anim, fallbackPrevious, current) != null

/**
 * Same test as `pointCrossed`, applied to one state boundary at a time.
 */
fun stateBoundaryCrossed(anim: AnimationPlaybackInstance, target: Float, fallbackPrevious: Float?, current: Float): Boolean =
    assetNotifyTickRange(anim, fallbackPrevious, current)?.let { range ->
        rangeCrossesTime(range.previousTime, range.currentTime, target, range.moveDelta, anim.effectiveLoop)
    } ?: (fallbackPrevious != null && fallbackPrevious < target && current >= target)

/**
 * Returns the instance's tick range only when all four checks pass. It must be valid and have
 * moved by more than epsilon. Its current time must match `current`, or lie one full length away
 * on a looping animation. Its current time must also differ from the caller's previous time. The
 * last check stops a repeated call at an unchanged time from reusing the range and firing twice. A
 * null result sends callers to the fallback test.
 */
private fun assetNotifyTickRange(
    anim: AnimationPlaybackInstance,
    fallbackPrevious: Float?,
    current: Float,
): AnimationPlaybackInstance.AssetTickRange? =
    anim.assetTickRange
        ?.takeIf { it.isValid() }
        ?.takeIf { !(abs(it.moveDelta) <= NOTIFY_TIME_EPSILON) }
        ?.takeIf { timesNearlyEqual(it.currentTime, current, anim.maxLength, anim.effectiveLoop) }
        ?.takeIf { fallbackPrevious == null || !timesNearlyEqual(fallbackPrevious, it.currentTime, anim.maxLength, anim.effectiveLoop) }

/**
 * Forward play without wrap covers the interval (previous, current]; a wrap counts only when
 * looping and covers both the tail and the head. Example with previous 0.9 and current 0.1: target
 * 0.95 is crossed, 0.05 is crossed and 0.5 is not. Reverse play mirrors this with [current,
 * previous).
 */
private fun rangeCrossesTime(
    previous: Float,
    current: Float,
    target: Float,
    moveDelta: Float,
    loop: AnimationLoop,
): Boolean {
    // A NaN or infinite time never counts as a crossing.
    if (!previous.isFinite() || !current.isFinite() || !target.isFinite()) return false
    return when {
        moveDelta >= 0f ->
            if (current >= previous) {
                previous < target && current >= target
            } else {
                loop == AnimationLoop.TRUE && (previous < target || current >= target)
            }
        else ->
            if (current <= previous) {
                previous > target && current <= target
            } else {
                loop == AnimationLoop.TRUE && (previous > target || current <= target)
            }
    }
}

/**
 * Example with length 2 on a looping animation: 0 and 2 count as equal, while 0 and 1.99 do not.
 */
private fun timesNearlyEqual(
    first: Float,
    second: Float,
    length: Float,
    loop: AnimationLoop,
): Boolean {
    if (!first.isFinite() || !second.isFinite()) return false
    if (abs(first - second) <= NOTIFY_TIME_EPSILON) return true
    // On looping animations, times one full length apart count as the same point.
    return loop == AnimationLoop.TRUE &&
        length.isFinite() &&
        length > NOTIFY_TIME_EPSILON &&
        abs(abs(first - second) - length) <= NOTIFY_TIME_EPSILON
}

/**
 * Shared by every phase; the phase given here is what the payload carries.
 */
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
    // A blank tag makes the whole call a no-op, so nothing is recorded and no state flag changes.
    if (tag.isBlank()) return
    val living = anim.holder.animatable as? LivingEntity
    // On a client, only the local player's entity goes on; other living entities there return.
    // Non-living holders pass this check.
    if (living != null && living.level().isClientSide && (living as? Player)?.isLocalPlayer() != true) {
        return
    }
    // Holders that are not ability hosts have nowhere to send the event, so nothing is recorded
    // for them either.
    val host = anim.holder.animatable as? AbilityHost ?: return
    val payload = AnimationNotifyPayload.from(anim, notify, phase, extra).toMap()
    // The trigger is recorded before the state flag and the event, so listeners on the instance
    // see it even if event handling fails.
    anim.recordNotifyTriggered(notify, payload)
    // BEGIN and TICK mark the notify active and END clears it; POINT leaves the active state
    // unchanged.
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
    // The string tag becomes a `GameplayTag` and the same payload map that was recorded is sent
    // with it.
    host.abilitySystemComponent.handleGameplayEvent(
        AbilityEvent(
            GameplayTag(tag),
            payload,
        ),
    )
}
