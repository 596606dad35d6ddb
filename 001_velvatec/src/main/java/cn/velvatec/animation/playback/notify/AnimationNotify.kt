package cn.velvatec.animation.playback.notify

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
    val customPayload: Map<String, Any> = emptyMap(),
) {
    abstract fun check(anim: AnimationPlaybackInstance)

    var branching: Boolean = false

    var context: AnimationNotifyContext? = null
        internal set

    val notifyKey: String
        get() = AnimationNotifyEventNames.notifyKey(notifyName)

    val id: String
        get() = notifyName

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
        customPayload: Map<String, Any> = emptyMap(),
    ) : AnimationNotify(notifyName, notifyType, notifyInstanceId, trackIndex, time, 1f / 30f, customPayload) {
        private val handlers = mutableListOf<AnimationNotify.Point.(AnimationPlaybackInstance) -> Unit>()
        private var lastTime = -1f
        fun onEnter(handler: AnimationNotify.Point.(AnimationPlaybackInstance) -> Unit) {
            handlers.add(handler)
        }

        override fun check(anim: AnimationPlaybackInstance) {
            val t = anim.typedTime
            // A point at exactly 0 is otherwise unreachable on the first check, since no earlier
            // tick exists to cross from; fire once when playback starts at 0 and mark lastTime so
            // it does not repeat.
            if (time == 0f && lastTime < 0f && t == 0f) {
                anim.recordNotifyTriggered(this, notifyPayload(anim, this, AnimationNotifyPhase.POINT))
                handlers.forEach { it(anim) }
                lastTime = t
                return
            }
            // lastTime is -1 only before the first check or after resetPlayback; then a crossing
            // is tested only when the instance reports a usable tick range, so a fresh start past
            // the point does not fire it.
            if (lastTime >= 0f || hasNotifyTickRange(anim, lastTime, t)) {
                if (pointCrossed(anim, time, lastTime, t)) {
                    anim.recordNotifyTriggered(this, notifyPayload(anim, this, AnimationNotifyPhase.POINT))
                    handlers.forEach { it(anim) }
                }
            }
            // Updated on every check, fired or not, so the next crossing test starts from this
            // tick and each pass fires at most once.
            lastTime = t
        }

        override fun resetPlayback(anim: AnimationPlaybackInstance) {
            super.resetPlayback(anim)
            // Back to -1 so the next check behaves like a fresh start, including the time-zero
            // case.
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
        customPayload: Map<String, Any> = emptyMap(),
    ) : AnimationNotify(notifyName, notifyType, notifyInstanceId, trackIndex, start, (end - start).coerceAtLeast(1f / 30f), customPayload) {
        private val beginHandlers = mutableListOf<AnimationNotify.State.(AnimationPlaybackInstance) -> Unit>()
        private val tickHandlers = mutableListOf<AnimationNotify.State.(AnimationPlaybackInstance) -> Unit>()
        private val endHandlers = mutableListOf<AnimationNotify.State.(AnimationPlaybackInstance) -> Unit>()
        internal var entered = false
        internal var exited = false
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

            // Inclusive on both ends, so a tick landing exactly on start or end counts as inside.
            val inRange = t in start..end
            // Boundary crossings catch a large step that jumps over the whole range, where no tick
            // ever lands inside it.
            val crossedBegin = stateBoundaryCrossed(anim, start, previousTime, t)
            val crossedEnd = stateBoundaryCrossed(anim, end, previousTime, t)
            // A step that crosses start without landing inside still sends BEGIN, then falls
            // through below to send END in the same check.
            if (inRange || crossedBegin) {
                if (!entered) {
                    entered = true
                    // Cleared on entry so an earlier exit does not suppress the END of this new
                    // pass.
                    exited = false
                    anim.recordNotifyTriggered(this, notifyPayload(anim, this, AnimationNotifyPhase.BEGIN))
                    anim.setNotifyStateActive(this, active = true, payload = notifyPayload(anim, this, AnimationNotifyPhase.BEGIN))
                    beginHandlers.forEach { it(anim) }
                }
                // TICK handlers run only when the current time is inside the range, never on a
                // pure crossing.
                if (inRange) {
                    anim.setNotifyStateActive(this, active = true, payload = notifyPayload(anim, this, AnimationNotifyPhase.TICK))
                    tickHandlers.forEach { it(anim) }
                }
            }
            if (!inRange) {
                // crossedEnd also sends END when a backward step crosses end without having
                // entered.
                if ((entered && !exited) || crossedEnd) {
                    exited = true
                    anim.recordNotifyTriggered(this, notifyPayload(anim, this, AnimationNotifyPhase.END))
                    anim.setNotifyStateActive(this, active = false, payload = notifyPayload(anim, this, AnimationNotifyPhase.END))
                    endHandlers.forEach { it(anim) }
                }
                // Going back before start (such as a loop or rewind) rearms the state so it can
                // begin again, and clears the active flag with an empty payload.
                if (t < start) {
                    entered = false
                    exited = false
                    anim.setNotifyStateActive(this, active = false, payload = emptyMap())
                }
            }
            // Kept as null until the first check, which the crossing helpers receive as having no
            // previous time.
            lastTime = t
        }

        override fun resetPlayback(anim: AnimationPlaybackInstance) {
            // An open state sends a full END with handlers so listeners always see a matching
            // exit; otherwise the base class only clears any leftover active flag.
            if (entered && !exited) {
                exited = true
                val payload = notifyPayload(anim, this, AnimationNotifyPhase.END)
                anim.recordNotifyTriggered(this, payload)
                anim.setNotifyStateActive(this, active = false, payload = payload)
                endHandlers.forEach { it(anim) }
            } else {
                super.resetPlayback(anim)
            }
            // Reset clears every flag so the next playback starts as if never entered.
            entered = false
            exited = false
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
        customPayload: Map<String, Any> = emptyMap(),
    ) : AnimationNotify(notifyName, "IkLock", notifyInstanceId, trackIndex, start, (end - start).coerceAtLeast(1f / 30f), customPayload) {
        override fun check(anim: AnimationPlaybackInstance) {
            val t = anim.typedTime
            // Signals every tick inside the range, with the amount clamped to 0..1, so the lock
            // lasts only while the signals keep coming.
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
        customPayload: Map<String, Any> = emptyMap(),
    ) : AnimationNotify(notifyName, "MotionWarp", notifyInstanceId, trackIndex, start, (end - start).coerceAtLeast(1f / 30f), customPayload) {
        private var activeModifier: MotionWarpRotationModifier? = null
        override fun check(anim: AnimationPlaybackInstance) {
            val t = anim.typedTime
            if (t in start..end) {
                // At most one modifier per pass; it is created on the first in-range tick that has
                // a target yaw, so a missing yaw delays creation until one appears.
                if (activeModifier == null) {
                    val targetYaw = anim.holder.animController.rootMotionTargetYaw
                    if (targetYaw != null) {
                        // The name "root" means resolve the bone from the model at run time; any
                        // other name is used as given.
                        val boneName = if (rootBoneName == "root") {
                            anim.holder.animController.resolveRootMotionBoneName(anim.holder.animController.animatable.modelController.model?.origin, anim)
                        } else {
                            rootBoneName
                        }
                        val mod = MotionWarpRotationModifier(
                            start = start,
                            end = end,
                            targetYaw = targetYaw,
                            rootBoneName = boneName,
                            warpRotationTimeMultiplier = warpRotationTimeMultiplier,
                            maxRotationRate = maxRotationRate,
                        )
                        activeModifier = mod
                        anim.rootMotionModifiers.add(mod)
                    }
                }
            } else {
                activeModifier?.let {
                    anim.rootMotionModifiers.remove(it)
                    activeModifier = null
                }
            }
            // With the else branch above, this block finds activeModifier already null.
            if (t < start) {
                activeModifier?.let {
                    anim.rootMotionModifiers.remove(it)
                    activeModifier = null
                }
            }
        }
    }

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
        customPayload: Map<String, Any> = emptyMap(),
    ) : AnimationNotify(notifyName, "MotionWarp", notifyInstanceId, trackIndex, start, (end - start).coerceAtLeast(1f / 30f), customPayload) {
        private var activeModifier: MotionWarpSkewModifier? = null
        override fun check(anim: AnimationPlaybackInstance) {
            val t = anim.typedTime
            if (t in start..end) {
                // Unlike RootMotionWarp, this one needs no target check and is created on the
                // first in-range tick.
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
                activeModifier?.let {
                    anim.rootMotionModifiers.remove(it)
                    activeModifier = null
                    // Debug info is cleared together with the modifier so it does not outlive the
                    // warp.
                    anim.holder.animController.setMotionWarpDebugInfo(null)
                }
            }
            if (t < start) {
                activeModifier?.let {
                    anim.rootMotionModifiers.remove(it)
                    activeModifier = null
                    anim.holder.animController.setMotionWarpDebugInfo(null)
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
        private val extras: Map<String, Any> = emptyMap(),
        notifyType: String,
        notifyInstanceId: String? = null,
        trackIndex: Int? = null,
        customPayload: Map<String, Any> = emptyMap(),
    ) : AnimationNotify(notifyName, notifyType, notifyInstanceId, trackIndex, time, 1f / 30f, customPayload) {
        private var lastTime = -1f
        override fun check(anim: AnimationPlaybackInstance) {
            val t = anim.typedTime
            // Same start-at-zero and crossing rules as Point, but each crossing fires the gameplay
            // event with tag and extras instead of handlers.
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

        private fun fire(anim: AnimationPlaybackInstance) {
            fireGameplayEvent(anim, this, tag, AnimationNotifyPhase.POINT, extras)
        }
    }
}
