/*
 * Holds one camera snapshot per playback instance in a concurrent map, rebuilt on each publish
 * call from the instance's weights, time range and asset name. A snapshot is dropped when the
 * instance is not client-side in the ENTER or WORK state, or when both its previous and current
 * weights are negligible. Readers call activeSnapshots, which first purges snapshots not
 * republished within STALE_NANOS. Per render frame they then call sampleWeight to blend between
 * the weights of the last two publishes.
 */
package cn.velvatec.animation.camera

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.asset.AnimationAssetReference
import cn.velvatec.animation.asset.AnimationLoop
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation.playback.controller.AnimationPlaybackState
import cn.velvatec.model.ModelIndex
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max

/**
 * 记录每个播放实例当前的相机贡献快照。
 *
 * 相机相关的读取方通过这里获取快照。
 */
object CameraPlaybackRegistry {
    data class Snapshot(
        val instance: AnimationPlaybackInstance,
        val holder: AnimationAnimatable<*>,
        val modelIndex: ModelIndex,
        val animationName: String,
        val previousTime: Float,
        val currentTime: Float,
        val moveDelta: Float,
        /** 上一次发布时的相机权重。 */
        val previousWeight: Float,
        /** 钳位到 [0, 1] 的当前相机权重。 */
        val currentWeight: Float,
        val loop: Boolean,
        val publishedAtGameTick: Long,
        val publishedAtNanos: Long,
    ) {
        /**
         * 当前相机权重。
         */
        val weight: Float get() = currentWeight

        /**
         * 为一个渲染帧采样本快照的相机权重。
         *
         * @param partialTick 客户端插值进度，钳位到 [0, 1]，非有限值按 1 处理
         * @param strategy 插值或离散快照模式
         */
        fun sampleWeight(
            partialTick: Float,
            strategy: WeightSampleStrategy = WeightSampleStrategy.INTERPOLATED,
        ): Float {
            // A partialTick of 1.7 becomes 1, and NaN also becomes 1, so an unusable tick samples
            // the current weight.
            val alpha = if (partialTick.isFinite()) partialTick.coerceIn(0f, 1f) else 1f
            return when (strategy) {
                // Linear blend: with a previous weight of 0.2, a current weight of 0.6 and an
                // alpha of 0.5, this gives 0.4, and the final clamp keeps every strategy's result
                // within [0, 1].
                WeightSampleStrategy.INTERPOLATED -> previousWeight + (currentWeight - previousWeight) * alpha
                WeightSampleStrategy.CURRENT -> currentWeight
                WeightSampleStrategy.PREVIOUS -> previousWeight
            }.coerceIn(0f, 1f)
        }
    }

    enum class WeightSampleStrategy {
        INTERPOLATED,
        CURRENT,
        PREVIOUS,
    }

    private val snapshots = ConcurrentHashMap<AnimationPlaybackInstance, Snapshot>()

    /** 发布实例的快照；仅客户端且处于 `ENTER` 或 `WORK` 状态时保留，否则移除。 */
    fun publish(instance: AnimationPlaybackInstance) {
        // The larger of the two instance weights is used. For example, a currentWeight of 0.3, a
        // weight of 0.8 and a cameraWeight of 0.5 yield 0.8 × 0.5 = 0.4.
        val lifecycleWeight = max(instance.currentWeight, instance.weight)
        // 相机权重 = 生命周期权重 × 实例相机权重，钳位到 [0, 1]，非有限值视为 0。
        val currentWeight =
            (lifecycleWeight * instance.cameraWeight).let { if (it.isFinite()) it.coerceIn(0f, 1f) else 0f }
        val level = instance.holder.animLevel
        // A null level fails the client-side check, so a holder without a level never keeps a
        // snapshot.
        if (level?.isClientSide != true || instance.state !in setOf(AnimationPlaybackState.ENTER, AnimationPlaybackState.WORK)) {
            remove(instance)
            return
        }
        val gameTick = instance.holder.animLevel?.gameTime ?: Long.MIN_VALUE
        val previousSnapshot = snapshots[instance]
        // A first publish uses the current weight as previous, so there is no blend. A second
        // publish in the same game tick keeps that tick's earlier baseline instead of replacing it
        // with the tick's own value. Otherwise the last published current weight becomes the
        // previous one.
        val previousWeight =
            when {
                previousSnapshot == null -> currentWeight
                previousSnapshot.publishedAtGameTick == gameTick -> previousSnapshot.previousWeight
                else -> previousSnapshot.currentWeight
            }
        // 仅当前后两次权重都可忽略时才移除快照。
        if (previousWeight <= MIN_WEIGHT && currentWeight <= MIN_WEIGHT) {
            remove(instance)
            return
        }
        val range = instance.assetTickRange
        // Missing or non-finite range values fall back: current time to typedTime, previous time
        // to current time, and moveDelta to their difference. For example, current 2.5 and
        // previous 2.0 give 0.5.
        val currentTime = range?.currentTime?.takeIf { it.isFinite() } ?: instance.typedTime
        val previousTime = range?.previousTime?.takeIf { it.isFinite() } ?: currentTime
        val moveDelta = range?.moveDelta?.takeIf { it.isFinite() } ?: (currentTime - previousTime)
        val holder = instance.holder
        val isLoop = instance.effectiveLoop == AnimationLoop.TRUE
        // A qualified animation name is split with the same parse the track registry applies in
        // getAll, so the snapshot's model and name line up with track lookups.
        val parsedAsset = AnimationAssetReference.parse(instance.animIndex.name)
        snapshots[instance] =
            Snapshot(
                instance = instance,
                holder = holder,
                modelIndex = parsedAsset?.first ?: instance.animIndex.modelIndex,
                animationName = parsedAsset?.second ?: instance.animIndex.name,
                previousTime = previousTime,
                currentTime = currentTime,
                moveDelta = moveDelta,
                previousWeight = previousWeight,
                currentWeight = currentWeight,
                loop = isLoop,
                publishedAtGameTick = gameTick,
                publishedAtNanos = System.nanoTime(),
            )
    }

    fun remove(instance: AnimationPlaybackInstance) {
        snapshots.remove(instance)
    }

    /**
     * Purges stale entries before copying the values into a new list, so the caller never sees a
     * snapshot older than STALE_NANOS.
     */
    fun activeSnapshots(nowNanos: Long = System.nanoTime()): List<Snapshot> {
        purgeExpired(nowNanos)
        return snapshots.values.toList()
    }

    /**
     * A snapshot published at 0 ns is removed once nowNanos reaches 600_000_000, because the 600
     * ms gap exceeds the 500 ms limit.
     */
    fun purgeExpired(nowNanos: Long = System.nanoTime()) {
        // 移除超过 STALE_NANOS 未重新发布的快照。
        snapshots.entries.removeIf { nowNanos - it.value.publishedAtNanos > STALE_NANOS }
    }

    fun clear() {
        snapshots.clear()
    }

    /** 不高于此值的权重视为零。 */
    private const val MIN_WEIGHT = 0.0001f

    /** 快照超过此时长未更新即视为过期。 */
    private const val STALE_NANOS = 500_000_000L
}
