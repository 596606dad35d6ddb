package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchContext
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchEvent
import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchSource
import cn.velvatec.animation.playback.notify.AnimationNotifyPhase
import cn.velvatec.animation.playback.notify.AnimationNotifyPlayerRuntime
import cn.velvatec.animation.playback.notify.AnimationNotifyPlayerSnapshot
import cn.velvatec.animation.playback.notify.AnimationNotifyQueue
import cn.velvatec.animation.playback.notify.AnimationNotifyQueueEnqueueResult
import cn.velvatec.animation.playback.notify.ServerAnimationNotifyEmission
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics
import cn.velvatec.tools.util.ServerThreading
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.level.Level
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Collections
import java.util.IdentityHashMap

class AnimationPlaybackController(
    private val animatable: AnimationAnimatable<*>
) {
    private val animNotifyLogger: Logger = LoggerFactory.getLogger("${DbeCore.MODID}/AnimNotifyDebug")
    private val lastSyncGroupBindingTrace = LinkedHashMap<String, String>()
    /**
     * Identity-based, so membership uses reference equality rather than equals on instances.
     */
    private val externalSyncGroupInstances: MutableSet<AnimationPlaybackInstance> =
        Collections.newSetFromMap(IdentityHashMap())
    private val deferredGraphNotifyTicks: MutableList<() -> Unit> = mutableListOf()
    private val animNotifyQueue = AnimationNotifyQueue()

    private val serverNotifyRuntime = AnimationNotifyPlayerRuntime(AnimationNotifyDispatchSource.SERVER)

    /**
     * Starts at Long.MIN_VALUE so the first beginNotifyFrame call always counts as a new frame and
     * clears state.
     */
    private var notifyFrameTick = Long.MIN_VALUE
    private val frameTriggeredNotifyNames = LinkedHashSet<String>()
    private val frameTriggeredNotifyPayloads = LinkedHashMap<String, MutableList<Map<String, Any?>>>()
    private val activeNotifyPayloads = LinkedHashMap<String, Map<String, Any?>>()

    internal fun traceExternalSyncGroupBindingChange(
        instance: AnimationPlaybackInstance,
        action: String,
        previousGroup: String?,
        nextGroup: String?,
        previousMethod: AnimationPlaybackInstance.SyncMethod,
        nextMethod: AnimationPlaybackInstance.SyncMethod
    ) {
        if (!DbeRuntimeDiagnostics.playerInputTraceEnabled()) {
            return
        }
        // Tracing only applies to player entities and only while player input tracing is enabled.
        val player = animatable.animatable as? Player ?: return
        val relevantGroup = listOfNotNull(previousGroup, nextGroup).any { group ->
            group.contains("locomotion", ignoreCase = true)
        }
        // A binding change is traced when either group name contains "locomotion" or the animation
        // name contains "sprint" or "run", ignoring case.
        val gaitLike = relevantGroup
                || instance.animIndex.name.contains("sprint", ignoreCase = true)
                || instance.animIndex.name.contains("run", ignoreCase = true)
        if (!gaitLike) {
            return
        }

        val signature = listOf(
            action,
            previousGroup ?: "-",
            nextGroup ?: "-",
            previousMethod.name,
            nextMethod.name,
            instance.syncRole.name,
            instance.state.name,
            fmt(instance.currentWeight),
            fmt(instance.typedTime)
        ).joinToString("|")
        val traceKey = "${player.id}|${instance.animIndex.name}|binding"
        // Identical consecutive signatures per player and animation are logged once; the map keeps
        // one entry per key and is never pruned.
        if (lastSyncGroupBindingTrace[traceKey] == signature) {
            return
        }
        lastSyncGroupBindingTrace[traceKey] = signature
        DbeCore.LOGGER.info(
            "[SyncGroupBindingTrace] side={} id={} tick={} action={} animation={} prevGroup={} nextGroup={} prevMethod={} nextMethod={} state={} weight={} currentWeight={} time={} registered={}",
            if (player.level().isClientSide) "CLIENT" else "SERVER",
            player.id,
            player.level().gameTime,
            action,
            instance.animIndex.name,
            previousGroup ?: "-",
            nextGroup ?: "-",
            previousMethod,
            nextMethod,
            instance.state,
            fmt(instance.weight),
            fmt(instance.currentWeight),
            fmt(instance.typedTime),
            externalSyncGroupInstances.contains(instance)
        )
    }

    internal fun deferGraphNotifyTick(action: () -> Unit) {
        synchronized(deferredGraphNotifyTicks) {
            deferredGraphNotifyTicks += action
        }
    }

    internal fun flushDeferredGraphNotifyTicks() {
        // The list is copied and cleared under the lock and run outside it, so an action may call
        // deferGraphNotifyTick again; such an action lands in the next flush, not this one.
        val pending = synchronized(deferredGraphNotifyTicks) {
            if (deferredGraphNotifyTicks.isEmpty()) {
                return
            }
            deferredGraphNotifyTicks.toList().also {
                deferredGraphNotifyTicks.clear()
            }
        }
        // Runs every pending action even when one throws; the first exception is rethrown with
        // later ones attached as suppressed, so one failing action never hides or blocks the rest.
        pending.fold<() -> Unit, Exception?>(null) { acc, action ->
            try {
                action()
                acc
            } catch (e: Exception) {
                acc?.apply { addSuppressed(e) } ?: e
            }
        }?.let { throw it }
    }

    internal fun clearDeferredGraphNotifyTicks() {
        synchronized(deferredGraphNotifyTicks) {
            deferredGraphNotifyTicks.clear()
        }
    }

    @Synchronized
    internal fun beginNotifyFrame(tick: Long) {
        // Repeated calls within the same tick keep the names and payloads already recorded; only a
        // new tick value resets them.
        if (tick == notifyFrameTick) {
            return
        }
        notifyFrameTick = tick
        frameTriggeredNotifyNames.clear()
        frameTriggeredNotifyPayloads.clear()
    }

    internal fun beginNotifyUpdateFrame(tick: Long) {
        beginNotifyFrame(tick)
        animNotifyQueue.beginFrame(tick)
    }

    @Synchronized
    internal fun recordNotifyTriggered(name: String, payload: Map<String, Any?>, tick: Long) {
        if (name.isBlank()) {
            return
        }
        // Recording with a newer tick first resets the frame, so names from an older tick never
        // mix with the current one.
        beginNotifyFrame(tick)
        frameTriggeredNotifyNames += name
        // Several triggers of the same name in one frame each keep their payload, in trigger
        // order.
        frameTriggeredNotifyPayloads.getOrPut(name) { mutableListOf() }.add(payload)
    }

    internal fun enqueueAnimationNotify(event: AnimationNotifyDispatchEvent, context: AnimationNotifyDispatchContext) {
        // Only INACTIVE continues; queued, duplicate and skipped events are handled or dropped by
        // the queue itself.
        when (animNotifyQueue.enqueue(event, context)) {
            AnimationNotifyQueueEnqueueResult.QUEUED,
            AnimationNotifyQueueEnqueueResult.DUPLICATE,
            AnimationNotifyQueueEnqueueResult.SKIPPED -> return
            AnimationNotifyQueueEnqueueResult.INACTIVE -> Unit
        }

        val level = animatable.animLevel
        // With the queue inactive, only non-server sides fall back to an immediate dispatch.
        if (level == null || level.isClientSide) {
            dispatchAnimationNotifyEvents(
                listOf(
                    event.copy(
                        payload = AnimationNotifyQueue.enrichPayload(
                            basePayload = event.payload,
                            source = AnimationNotifyDispatchSource.LEGACY_FALLBACK,
                            requestToken = context.requestToken,
                            triggerWeight = context.triggerWeight?.takeIf { it.isFinite() },
                            triggerWeightThreshold = context.triggerWeightThreshold?.takeIf { it.isFinite() && it >= 0.0f },
                            sampleSource = context.sampleSource,
                            queuedGameTime = 0L,
                            dispatchGameTime = event.gameTime
                        )
                    )
                )
            )
            return
        }
        // Reached only on the server with an inactive queue: the event is logged at debug level
        // and dropped.
        val entity = animatable.animatable as? Entity
        animNotifyLogger.debug(
            "[AnimationNotifyQueueInactive] drop server notify={} phase={} source={} entity={} thread={}",
            event.notifyName,
            event.phase.id,
            context.effectiveSource.id,
            entity?.id,
            Thread.currentThread().name
        )
    }

    internal fun publishServerAnimationNotifyPlayer(snapshot: AnimationNotifyPlayerSnapshot) {
        val level = animatable.animLevel ?: return
        if (level.isClientSide) {
            return
        }
        serverNotifyRuntime.publish(snapshot)
    }

    private fun updateServerAnimationNotifyRuntime(gameTime: Long) {
        // Off the server thread the whole update is skipped, including the frame reset, so
        // per-frame state stays as the last server-thread update left it.
        if (!ServerThreading.isServerThread()) {
            animNotifyLogger.warn(
                "[AnimationNotifyServerRuntime] skip non-server-thread update entity={} gameTime={} thread={}",
                (animatable.animatable as? Entity)?.id,
                gameTime,
                Thread.currentThread().name
            )
            return
        }
        beginNotifyUpdateFrame(gameTime)
        val entity = animatable.animatable as? Entity
        // Each emission is queued, recorded for the frame and applied to the active state, in that
        // order; the queued events are dispatched only once all emissions are handled, by
        // postUpdateAnimationNotifies.
        serverNotifyRuntime.update(entity, gameTime).forEach { emission: ServerAnimationNotifyEmission ->
            enqueueAnimationNotify(emission.event, emission.context)
            recordNotifyTriggered(
                emission.event.notifyName,
                emission.event.payload,
                emission.event.gameTime
            )
            // BEGIN and TICK both mark the notify active and replace its stored payload, END
            // removes it, and POINT leaves the active state alone.
            when (emission.event.phase) {
                AnimationNotifyPhase.BEGIN,
                AnimationNotifyPhase.TICK -> setNotifyStateActive(
                    emission.event.notifyName,
                    active = true,
                    payload = emission.event.payload
                )
                AnimationNotifyPhase.END -> setNotifyStateActive(
                    emission.event.notifyName,
                    active = false,
                    payload = emission.event.payload
                )
                AnimationNotifyPhase.POINT -> Unit
            }
        }
        postUpdateAnimationNotifies()
    }

    internal fun postUpdateAnimationNotifies() {
        val entity = animatable.animatable as? Entity
        // Without a level the drain gets Long.MIN_VALUE as the expected game time.
        val expectedGameTime = animatable.animLevel?.gameTime ?: Long.MIN_VALUE
        val level: Level? = animatable.animLevel
        // A flush from another thread on the server clears the queue instead of keeping it, so
        // those events are never dispatched later.
        if (level != null && !level.isClientSide && !ServerThreading.isServerThread()) {
            animNotifyLogger.warn(
                "[AnimationNotifyQueueFlush] refused non-server-thread flush entity={} gameTime={} thread={}",
                entity?.id,
                expectedGameTime,
                Thread.currentThread().name
            )
            animNotifyQueue.clear()
            return
        }
        dispatchAnimationNotifyEvents(animNotifyQueue.drain(expectedGameTime = expectedGameTime))
    }

    internal fun clearQueuedAnimNotifies() {
        animNotifyQueue.clear()
    }

    @Synchronized
    internal fun setNotifyStateActive(
        name: String,
        active: Boolean,
        payload: Map<String, Any?>
    ) {
        // Blank names are ignored here and in recordNotifyTriggered, so they never appear as
        // triggered or active.
        if (name.isBlank()) {
            return
        }
        if (active) {
            // Only the latest payload per name is kept while active.
            activeNotifyPayloads[name] = payload
        } else {
            activeNotifyPayloads.remove(name)
        }
    }

    @Synchronized
    fun wasNotifyTriggered(name: String, tick: Long? = null): Boolean {
        // A tick other than the current frame yields false rather than stale data, because
        // per-frame records are only kept for notifyFrameTick.
        if (tick != null && tick != notifyFrameTick) {
            return false
        }
        return name in frameTriggeredNotifyNames
    }

    @Synchronized
    fun isNotifyStateActive(name: String): Boolean {
        return activeNotifyPayloads.containsKey(name)
    }

    @Synchronized
    fun notifyPayloads(name: String, tick: Long? = null): List<Map<String, Any?>> {
        // As in wasNotifyTriggered, a mismatched tick yields an empty list; a copy is returned so
        // callers never see later additions.
        if (tick != null && tick != notifyFrameTick) {
            return emptyList()
        }
        return frameTriggeredNotifyPayloads[name]?.toList() ?: emptyList()
    }

    private fun dispatchAnimationNotifyEvents(events: List<AnimationNotifyDispatchEvent>) {
        if (events.isEmpty()) {
            return
        }
        val level = animatable.animLevel
        // Same server-thread guard as the flush; refused events are dropped, and only a count is
        // logged.
        if (level != null && !level.isClientSide && !ServerThreading.isServerThread()) {
            val entity = animatable.animatable as? Entity
            animNotifyLogger.warn(
                "[AnimationNotifyQueueDispatch] refused non-server-thread dispatch entity={} events={} thread={}",
                entity?.id,
                events.size,
                Thread.currentThread().name
            )
            return
        }
        events.forEach(::dispatchAnimationNotifyEvent)
    }

}
