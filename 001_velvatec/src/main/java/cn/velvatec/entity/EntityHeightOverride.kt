package cn.velvatec.entity

import java.util.WeakHashMap
import kotlin.math.max
import kotlin.math.roundToInt
import net.minecraft.world.entity.EntityDimensions
import net.minecraft.world.entity.LivingEntity
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

/**
 * Overrides the collision height of living entities. The server side sets or clears an override
 * and sends it to the clients tracking the entity ([EntityHeightOverridePayload]); the clients
 * apply it through [applyRemote] and [clearRemote]. The height reaches the entity through
 * EntityEvent.Size whenever its dimensions are refreshed, and a smoothed change is stepped once a
 * tick.
 */
object EntityHeightOverride {
    private const val MIN_HEIGHT = 0.1F
    private const val TICKS_PER_SECOND = 20.0F

    /**
     * One override. Either an absolute height or a delta on the entity's own height; the current
     * height moves from startHeight to the goal over totalTicks.
     */
    private class State(
        val targetHeight: Float?,
        val heightDelta: Float,
        val keepTop: Boolean,
        val startHeight: Float,
        val totalTicks: Int,
    ) {
        var elapsedTicks = 0
        /** The height the entity would have without the override, read in the Size event. */
        var baseHeight = startHeight

        fun goal(): Float = max(MIN_HEIGHT, targetHeight ?: (baseHeight + heightDelta))

        fun current(): Float {
            if (totalTicks <= 0 || elapsedTicks >= totalTicks) return goal()
            val progress = elapsedTicks.toFloat() / totalTicks.toFloat()
            return startHeight + (goal() - startHeight) * progress
        }

        val smoothing: Boolean get() = elapsedTicks < totalTicks
    }

    // Weak keys, so an entity dropped without a leave event does not stay referenced.
    private val states = WeakHashMap<LivingEntity, State>()

    /**
     * Sets an absolute height on the server side and sends it to the tracking clients.
     */
    @JvmStatic
    fun setHeight(entity: LivingEntity, targetHeight: Double, keepTop: Boolean, smoothSeconds: Double) {
        apply(entity, targetHeight.toFloat(), 0.0F, keepTop, smoothSeconds.toFloat())
        EntityHeightOverridePayload.sendToTracking(entity, true, targetHeight.toFloat(), keepTop, smoothSeconds.toFloat())
    }

    /**
     * Sets a height relative to the entity's own height. Clients receive the resulting absolute
     * height.
     */
    @JvmStatic
    fun setHeightDelta(entity: LivingEntity, heightDelta: Double, keepTop: Boolean, smoothSeconds: Double) {
        val state = apply(entity, null, heightDelta.toFloat(), keepTop, smoothSeconds.toFloat())
        EntityHeightOverridePayload.sendToTracking(entity, true, state.goal(), keepTop, smoothSeconds.toFloat())
    }

    /**
     * Removes the override on the server side and tells the tracking clients. Nothing is sent when
     * no override was set.
     */
    @JvmStatic
    fun clear(entity: LivingEntity) {
        if (!remove(entity)) return
        EntityHeightOverridePayload.sendToTracking(entity, false, 0.0F, false, 0.0F)
    }

    /** Client side: applies an override received from the server. */
    @JvmStatic
    fun applyRemote(entity: LivingEntity, targetHeight: Float, keepTop: Boolean, smoothSeconds: Float) {
        apply(entity, targetHeight, 0.0F, keepTop, smoothSeconds)
    }

    /** Client side: removes an override as the server asked. */
    @JvmStatic
    fun clearRemote(entity: LivingEntity) {
        remove(entity)
    }

    @JvmStatic
    fun heightOf(entity: LivingEntity): Float? = synchronized(states) { states[entity]?.current() }

    private fun apply(entity: LivingEntity, targetHeight: Float?, heightDelta: Float, keepTop: Boolean, smoothSeconds: Float): State {
        val previous = synchronized(states) { states[entity] }
        val startHeight = entity.bbHeight
        val state = State(
            targetHeight = targetHeight?.takeIf { it.isFinite() }?.let { max(MIN_HEIGHT, it) },
            heightDelta = heightDelta.takeIf { it.isFinite() } ?: 0.0F,
            keepTop = keepTop,
            startHeight = startHeight,
            totalTicks = (max(0.0F, smoothSeconds.takeIf { it.isFinite() } ?: 0.0F) * TICKS_PER_SECOND).roundToInt(),
        )
        // A replaced override keeps the base height it had read, so a delta stays relative to the
        // entity's own height and not to the overridden one.
        state.baseHeight = previous?.baseHeight ?: startHeight
        synchronized(states) { states[entity] = state }
        refresh(entity, keepTop)
        return state
    }

    private fun remove(entity: LivingEntity): Boolean {
        val removed = synchronized(states) { states.remove(entity) } ?: return false
        refresh(entity, removed.keepTop)
        return true
    }

    /**
     * Re-reads the dimensions; with keepTop the entity moves down or up by the height change, so
     * the top of its box stays where it was.
     */
    private fun refresh(entity: LivingEntity, keepTop: Boolean) {
        val before = entity.bbHeight
        entity.refreshDimensions()
        val change = before - entity.bbHeight
        if (keepTop && change != 0.0F) {
            entity.setPos(entity.x, entity.y + change, entity.z)
        }
    }

    @SubscribeEvent
    fun onEntitySize(event: EntityEvent.Size) {
        val entity = event.entity as? LivingEntity ?: return
        val state = synchronized(states) { states[entity] } ?: return
        val size = event.newSize
        state.baseHeight = size.height()
        val height = state.current()
        // The eye keeps its share of the height, so a shorter entity also looks from lower down.
        val eyeRatio = if (size.height() > 0.0F) size.eyeHeight() / size.height() else 0.85F
        event.newSize = EntityDimensions.scalable(size.width(), height).withEyeHeight(height * eyeRatio)
    }

    @SubscribeEvent
    fun onEntityTick(event: EntityTickEvent.Post) {
        val entity = event.entity as? LivingEntity ?: return
        val state = synchronized(states) { states[entity] } ?: return
        if (!state.smoothing) return
        state.elapsedTicks++
        refresh(entity, state.keepTop)
    }

    @SubscribeEvent
    fun onEntityLeaveLevel(event: EntityLeaveLevelEvent) {
        val entity = event.entity as? LivingEntity ?: return
        synchronized(states) { states.remove(entity) }
    }
}
