/*
 * Turns blade-trail action window events into start and stop payloads for
 * ActionBladeTrailSyncRegistry, on the server side only. consume keeps only windows of one type
 * id, opening a trail on ENTER and closing it on EXIT. The active map holds each open trail by
 * window id and cycle, so stop reuses the same trail id. clear stops every open trail for the last
 * remembered owner.
 */
package cn.velvatec.action.notifications.visual

import cn.velvatec.action.runtime.playback.ActionRuntimeEvent
import cn.velvatec.action.runtime.playback.ActionWindowEvent
import cn.velvatec.action.runtime.playback.ActionWindowPhase
import cn.velvatec.effect.visual.trail.BladeTrailPayload
import net.minecraft.world.entity.Entity
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * 将 action 放置的刀光窗口适配到效果层的服务器到客户端发送链路。
 */
class ActionBladeTrailWindowRuntime {
    /** 刀光播放实例键由运行窗口 id 与动作周期组成，避免循环重叠动作相互覆盖。 */
    private data class PlaybackKey(
        val windowId: UUID,
        val cycle: Long,
    )

    /** 已进入的刀光窗口在退出或运行时卸载时都需要用同一个 id 关闭客户端渲染。 */
    private data class ActiveTrail(
        val trailId: String,
        val config: ActionBladeTrailWindowConfig,
    )

    /**
     * Insertion-ordered; entries are added by enter and removed by exit, by a later enter of the
     * same window, or by clear.
     */
    private val active = linkedMapOf<PlaybackKey, ActiveTrail>()
    /**
     * Held weakly so the entity is not kept alive, while consume with a null owner and clear can
     * still reach it.
     */
    private var ownerReference: WeakReference<Entity>? = null

    fun consume(
        owner: Entity?,
        events: List<ActionRuntimeEvent>,
    ) {
        // A null owner falls back to the remembered one; with neither, the events are dropped
        // unprocessed.
        val entity = owner ?: ownerReference?.get() ?: return
        if (entity.level().isClientSide) return
        ownerReference = WeakReference(entity)

        events.asSequence()
            .filterIsInstance<ActionWindowEvent>()
            .filter { isBladeTrailWindow(it) }
            .forEach { event ->
                when (event.phase) {
                    ActionWindowPhase.ENTER -> enter(entity, event)
                    // UPDATE needs no payload, since the client keeps rendering until the stop
                    // payload arrives.
                    ActionWindowPhase.UPDATE -> Unit
                    ActionWindowPhase.EXIT -> exit(entity, event)
                }
            }
    }

    fun clear() {
        val entity = ownerReference?.get()
        if (entity != null) {
            for (trail in active.values) stop(entity, trail)
        }
        active.clear()
        ownerReference = null
    }

    private fun enter(
        entity: Entity,
        event: ActionWindowEvent,
    ) {
        val config = ActionBladeTrailWindowConfig.fromParameters(event.window.parameters)
        // filter copies the matching keys first, so removing entries does not change the map while
        // it is iterated; at most one trail per window stays open.
        active.keys
            .filter { it.windowId == event.window.id }
            .forEach { key -> active.remove(key)?.let { stop(entity, it) } }
        // For cycle 3 the id is "action-" plus the window id plus "-3", and the later stop payload
        // carries this same id.
        val trail = ActiveTrail("action-${event.window.id}-${event.cycle}", config)
        active[PlaybackKey(event.window.id, event.cycle)] = trail
        send(entity, trail, enabled = true)
    }

    private fun exit(
        entity: Entity,
        event: ActionWindowEvent,
    ) {
        // An EXIT whose key was already removed by a newer cycle's ENTER finds nothing and sends
        // nothing.
        val trail = active.remove(PlaybackKey(event.window.id, event.cycle)) ?: return
        stop(entity, trail)
    }

    private fun stop(
        entity: Entity,
        trail: ActiveTrail,
    ) {
        send(entity, trail, enabled = false)
    }

    private fun send(
        entity: Entity,
        trail: ActiveTrail,
        enabled: Boolean,
    ) {
        val config = trail.config
        val payload =
            BladeTrailPayload(
                entity.id,
                trail.trailId,
                enabled,
                config.bone,
                config.texture,
                config.shape.id,
                config.length,
                config.width,
                config.height,
                config.offsetForward,
                config.offsetRight,
                config.offsetUp,
                config.lifetime,
            )
        if (enabled) {
            ActionBladeTrailSyncRegistry.start(entity, payload)
        } else {
            ActionBladeTrailSyncRegistry.stop(entity, payload)
        }
    }

    private fun isBladeTrailWindow(event: ActionWindowEvent): Boolean =
        event.window.typeId == "dbe:blade_trail_window"
}
