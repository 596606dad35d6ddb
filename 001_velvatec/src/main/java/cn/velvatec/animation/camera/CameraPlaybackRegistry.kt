/*
 * Keeps the latest camera-relevant playback state per animation instance, so camera code can read
 * weights and times without touching the instance. A caller publishes an instance, typically each
 * tick. That either stores a fresh snapshot or drops it when the instance is not client-side, not
 * in ENTER or WORK, or faded to near-zero weight. Readers call activeSnapshots, which first drops
 * snapshots not republished within half a second.
 */
package cn.velvatec.animation.camera

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.model.ModelIndex
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import net.minecraft.world.level.Level

object CameraPlaybackRegistry {
    /**
     * Immutable record of one publish; the previous and current weights bracket one game tick for
     * interpolation.
     */
    data class Snapshot(
        val instance: AnimationPlaybackInstance,
        val holder: AnimationAnimatable<*>,
        val modelIndex: ModelIndex,
        val animationName: String,
        val previousTime: Float,
        val currentTime: Float,
        val moveDelta: Float,
        val previousWeight: Float,
        val currentWeight: Float,
        val loop: Boolean,
        val publishedAtGameTick: Long,
        val publishedAtNanos: Long,
    ) {
        val weight: Float
            get() = currentWeight

        fun sampleWeight(
            partialTick: Float,
            strategy: WeightSampleStrategy = WeightSampleStrategy.INTERPOLATED,
        ): Float {
            // NaN or infinite partialTick counts as 1, giving the current weight. Example:
            // previous 0.2, current 0.6, partialTick 0.5 gives 0.4.
            val alpha = partialTick.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 1.0f
            return when (strategy) {
                WeightSampleStrategy.INTERPOLATED ->
                    previousWeight + (currentWeight - previousWeight) * alpha
                WeightSampleStrategy.CURRENT -> currentWeight
                WeightSampleStrategy.PREVIOUS -> previousWeight
            }.coerceIn(0.0f, 1.0f)
        }
    }

    /**
     * One snapshot per instance; each publish replaces it.
     */
    private val snapshots = ConcurrentHashMap<AnimationPlaybackInstance, Snapshot>()

    private const val MIN_WEIGHT = 0.0001f
    /**
     * Half a second in nanoseconds; older snapshots are purged.
     */
    private const val STALE_NANOS = 500_000_000L

    enum class WeightSampleStrategy {
        INTERPOLATED,
        CURRENT,
        PREVIOUS,
    }

    fun publish(instance: AnimationPlaybackInstance) {
        // The larger lifecycle weight, scaled by the camera weight. A non-finite product becomes
        // 0.
        val lifecycleWeight = max(instance.currentWeight, instance.weight)
        val currentWeight = (lifecycleWeight * instance.cameraWeight)
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0f, 1.0f)
            ?: 0.0f
        // A null level counts as not client-side, so the snapshot is dropped.
        if (instance.holder.animLevel?.isClientSide != true ||
            instance.state !in setOf(AnimationPlaybackState.ENTER, AnimationPlaybackState.WORK)
        ) {
            remove(instance)
            return
        }
        val gameTick = instance.holder.animLevel?.gameTime ?: Long.MIN_VALUE
        val previousSnapshot = snapshots[instance]
        val previousWeight = when {
            previousSnapshot == null -> currentWeight
            // A second publish in the same game tick keeps the earlier starting weight. Otherwise
            // the interpolation range would shrink to zero.
            previousSnapshot.publishedAtGameTick == gameTick -> previousSnapshot.previousWeight
            else -> previousSnapshot.currentWeight
        }
        // Both ends near zero means fully faded out, so the entry is dropped rather than kept at
        // zero weight.
        if (previousWeight <= MIN_WEIGHT && currentWeight <= MIN_WEIGHT) {
            remove(instance)
            return
        }
        val assetTicks = instance.assetTickRange
        // Asset tick values win when finite. Otherwise the current time comes from typedTime, the
        // previous time equals it, and the delta is their difference.
        val currentTime = assetTicks?.currentTime?.takeIf { it.isFinite() }
            ?: instance.typedTime
        val previousTime = assetTicks?.previousTime?.takeIf { it.isFinite() }
            ?: currentTime
        val moveDelta = assetTicks?.moveDelta?.takeIf { it.isFinite() }
            ?: (currentTime - previousTime)
        snapshots[instance] = Snapshot(
            instance = instance,
            holder = instance.holder,
            modelIndex = instance.animIndex.modelIndex,
            animationName = instance.animIndex.name,
            previousTime = previousTime,
            currentTime = currentTime,
            moveDelta = moveDelta,
            previousWeight = previousWeight,
            currentWeight = currentWeight,
            loop = instance.effectiveLoop == AnimationLoop.TRUE,
            publishedAtGameTick = gameTick,
            publishedAtNanos = System.nanoTime(),
        )
    }

    fun remove(instance: AnimationPlaybackInstance) {
        snapshots.remove(instance)
    }

    /**
     * Purges first, so stale entries never appear; the returned list is a copy.
     */
    fun activeSnapshots(nowNanos: Long = System.nanoTime()): List<Snapshot> {
        purgeExpired(nowNanos)
        return snapshots.values.toList()
    }

    fun purgeExpired(nowNanos: Long = System.nanoTime()) {
        // Compares by subtraction, as System.nanoTime values should be.
        snapshots.entries.removeIf { (_, snapshot) ->
            nowNanos - snapshot.publishedAtNanos > STALE_NANOS
        }
    }

    fun clear() {
        snapshots.clear()
    }
}
