package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.overlay.DebugBridge
import cn.velvatec.animation_graph.definition.BlendSpaceSample
import cn.velvatec.animation_graph.instance.NodeInstance
import java.util.Locale
import net.neoforged.api.distmarker.Dist
import net.neoforged.fml.loading.FMLEnvironment

class BlendSpacePlayerNode : NodeInstance() {

    /** 平滑后的坐标 */
    private var smoothedX: Float? = null
    private var smoothedY: Float? = null
    private var smoothedWeights: FloatArray? = null

    /** 按样本索引查找的样本 */
    private var sampleByIndex: Map<Int, BlendSpaceSample>? = null

    /**
     * Keyed by sample index, matching the keys of sampleByIndex.
     */
    private val internalSampleStates = mutableMapOf<Int, InternalSampleState>()

    private fun activeSampleDebugSummary(): List<String> {
        val weights = smoothedWeights ?: return emptyList()
        val samples = sampleByIndex ?: return emptyList()
        // At most three entries are returned, in the iteration order of the sample map rather than
        // sorted by weight.
        return samples.values.mapNotNull { sample ->
            val weight = weights.getOrNull(sample.sampleIndex) ?: return@mapNotNull null
            // Weights at or below 0.001 count as inactive, so near-zero blend contributions are
            // left out of the summary.
            if (weight <= 0.001f) return@mapNotNull null
            "${sample.animation.ifBlank { "sample" + sample.sampleIndex }}:${"%.3f".format(Locale.ROOT, weight)}"
        }.take(3)
    }

    override fun saveDebugState(): Any = mapOf(
        "smoothedX" to smoothedX,
        "smoothedY" to smoothedY,
        "smoothedWeights" to smoothedWeights?.toList()
    )

    override fun restoreDebugState(state: Any?) {
        val map = state as? Map<*, *> ?: return
        smoothedX = (map["smoothedX"] as? Number)?.toFloat()
        smoothedY = (map["smoothedY"] as? Number)?.toFloat()
        // A missing or malformed weight list leaves the current smoothed weights untouched, unlike
        // X and Y, which become null.
        val list = map["smoothedWeights"] as? List<*>
        if (list != null) {
            // Non-numeric entries in the restored list become 0, so the array length always
            // matches the saved list.
            smoothedWeights = FloatArray(list.size) { (list[it] as? Number)?.toFloat() ?: 0f }
        }
    }

    private fun getClientBlendSpacePreview(blendSpaceId: String): ClientBlendSpacePreview? {
        // The preview lookup runs only on the client distribution, and any failure there,
        // including errors, yields null instead of propagating.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            try {
                return DebugBridge.getBlendSpacePreview(blendSpaceId)
                    ?.let { ClientBlendSpacePreview(it.entityId, it.x, it.y) }
            } catch (_: Throwable) {}
        }
        return null
    }

    companion object

    private data class ClientBlendSpacePreview(
        val entityId: Int,
        val x: Float,
        val y: Float
    )

    /** 内部状态：样本动画的追踪数据 */
    private data class InternalSampleState(
        var lastPose: PoseData? = null,
        var prevAnimTime: Float = 0f,
        var hasInitializedTime: Boolean = false,
        var lastRootMotion: RootMotionData = RootMotionData.ZERO
    )

    internal data class WeightedSampleInstance(
        val sampleIndex: Int,
        val instance: AnimationPlaybackInstance,
        val weight: Float
    )

}
