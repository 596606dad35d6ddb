package cn.velvatec.action.runtime.timeline

import net.minecraft.world.entity.Entity
import java.util.WeakHashMap

/**
 * Hit stop: for a while after a hit, an entity's action playback runs at a reduced speed. The stop
 * lasts durationSeconds of game time (20 ticks a second) on the entity's level; a newer stop
 * replaces the running one. Entities are held weakly.
 */
object ActionHitStopRuntime {
    /**
     * Game time advances 20 per second, so durations become tick counts on the entity's level.
     */
    private const val TICKS_PER_SECOND = 20.0

    private data class Stop(val speedMultiplier: Double, val untilGameTime: Long)

    private val stops = WeakHashMap<Entity, Stop>()

    fun apply(entity: Entity, speedMultiplier: Double, durationSeconds: Double) {
        /**
         * NaN or infinite values, and durations of zero or less, start no stop and leave a running
         * one in place.
         */
        if (!speedMultiplier.isFinite() || !durationSeconds.isFinite() || durationSeconds <= 0.0) return
        /**
         * Rounded up to whole ticks: 0.12 s is 2.4 ticks, so the stop lasts 3.
         */
        val until = entity.level().gameTime + kotlin.math.ceil(durationSeconds * TICKS_PER_SECOND).toLong()
        /**
         * A negative multiplier becomes 0, which freezes playback until the stop ends.
         */
        synchronized(stops) { stops[entity] = Stop(speedMultiplier.coerceAtLeast(0.0), until) }
    }

    /** The playback speed factor for the owner now: the running stop's multiplier, else 1. */
    fun multiplier(owner: Any?): Double {
        val entity = owner as? Entity ?: return 1.0
        synchronized(stops) {
            val stop = stops[entity] ?: return 1.0
            // Expired stops are removed here, when read.
            if (entity.level().gameTime >= stop.untilGameTime) {
                stops.remove(entity)
                return 1.0
            }
            return stop.speedMultiplier
        }
    }
}
