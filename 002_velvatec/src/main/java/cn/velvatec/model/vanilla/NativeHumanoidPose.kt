/*
 * Keeps per-bone state for a humanoid model: render weights blended across a tick, and a fade from
 * a released custom bone matrix back to vanilla. Callers set weights, then commitWeight moves the
 * last target into the start slot so renderWeight can interpolate by partialTick. resolve caches
 * each custom matrix and blends toward vanilla once custom turns null.
 */
package cn.velvatec.model.vanilla

import org.joml.Matrix4f
import org.joml.Quaternionf
import org.joml.Vector3f

/**
 * 原生 HumanoidModel 骨骼状态：按骨骼名记录渲染权重的插值，以及自定义姿态释放后向 vanilla 的复位过渡。
 */
class NativeHumanoidPose {
    /**
     * releaseTime stays null while custom matrices arrive and is set on the first null call.
     */
    private data class Sample(val matrix: Matrix4f, var releaseTime: Float? = null)

    private val renderWeights = mutableMapOf<String, Pair<Float, Float>>()
    private val samples = mutableMapOf<String, Sample>()

    @Volatile
    var weights: Map<String, Float> = emptyMap()

    fun commitWeight(bone: String) {
        /**
         * Example: previous end 0.2 and weights now 0.8 gives the pair (0.2, 0.8).
         */
        val prev = renderWeights[bone]?.second ?: 0f
        renderWeights[bone] = prev to (weights[bone] ?: 0f)
    }

    fun snapWeight(bone: String) {
        val current = renderWeights[bone]?.second ?: 0f
        renderWeights[bone] = current to current
    }

    fun renderWeight(bone: String, partialTick: Float): Float {
        // A bone never committed or snapped renders with weight 0.
        val (start, end) = renderWeights[bone] ?: return 0f
        return start + (end - start) * partialTick.coerceIn(0f, 1f)
    }

    /**
     * custom 非 null 时缓存并返回；null 时沿用旧样本并在首次 null 记录释放时间，在 3 个时间单位内复位，
     * 插值结束后清除姿态以完全交还 vanilla。
     */
    fun resolve(bone: String, custom: Matrix4f?, vanilla: Matrix4f, time: Float): Matrix4f? {
        if (custom != null) {
            samples[bone] = Sample(Matrix4f(custom))
            return custom
        }

        val sample = samples[bone] ?: return null
        // The first null call records the current time as start, so t begins at 0.
        val start = sample.releaseTime ?: time.also { sample.releaseTime = it }
        val t = ((time - start) / 3f).coerceIn(0f, 1f)
        // Drops the sample once t reaches 1 (three units after release) or time runs backwards, so
        // later calls return null.
        if (t >= 1f || time < start) {
            samples.remove(bone)
            return null
        }
        // Translation and scale are lerped and rotation is slerped; for example, 1.5 units after
        // release gives t = 0.5.
        val translation = sample.matrix.getTranslation(Vector3f()).lerp(vanilla.getTranslation(Vector3f()), t)
        val rotation = sample.matrix.getUnnormalizedRotation(Quaternionf())
            .slerp(vanilla.getUnnormalizedRotation(Quaternionf()), t)
        val scale = sample.matrix.getScale(Vector3f()).lerp(vanilla.getScale(Vector3f()), t)
        return Matrix4f().translationRotateScale(translation, rotation, scale)
    }

    companion object {
        /**
         * @param boneSpace 骨骼局部矩阵
         * @param x/y/z 部件偏移（px，除以 16 换算为方块单位）
         * @return 在翻转坐标系下套用 boneSpace 后再平移部件偏移的矩阵
         */
        @JvmStatic
        fun partMatrix(boneSpace: Matrix4f, x: Float, y: Float, z: Float): Matrix4f {
            // Applies a 1.5 lift and an x/y flip on each side of boneSpace, then adds the part
            // offset converted from pixels.
            val card = Matrix4f().translation(0f, 1.5f, 0f)
                .scale(-1f, -1f, 1f)
                .mul(boneSpace)
                .translate(0f, 1.5f, 0f)
                .scale(-1f, -1f, 1f)
            return card.translate(x / 16f, y / 16f, z / 16f)
        }
    }
}
