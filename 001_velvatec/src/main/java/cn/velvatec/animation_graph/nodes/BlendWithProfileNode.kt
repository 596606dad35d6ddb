package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.definition.BlendProfileDefinition
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import org.slf4j.LoggerFactory

/**
 * 按骨骼 BlendProfile 做差异化混合节点。
 *
 * 两输入节点：
 * - 输入端口 "poseA" 与 "poseB"，均须提供 PoseData
 * - alpha 为 0 时全部采用 A，为 1 时全部采用 B
 * - 根据 [blend_profile_id] 命名图内 BlendProfile 定义的骨骼差异化混合比例
 *   - 有 BlendProfile 且骨骼在 profile 中：按 profile 中声明的 `scale` 做 per-bone alpha 调整
 *     - per-bone alpha 计算：per_bone_alpha = alpha * profile_scale(bone)
 *     - 即 alpha=1 时完全使用 B，alpha=0.5 时以 profile scale 加权混合
 *     - 例如：上半身 scale=1.0 时 alpha=1.0 下完全混入 B，下半身 scale=0 时始终只使用 A
 *   - 有 BlendProfile 但骨骼不在 profile 中：使用默认 alpha 均匀混合
 *   - 无 BlendProfile：忽略 profile，直接使用 alpha 均匀混合
 * - 输入 PoseData 必须属于相同的骨骼空间（[PoseData.space] 一致），否则抛出异常
 * - [computeChildWeight] 在多路分发场景下对 A/B 分支进行权重调整
 *
 * **按 profile 混合时输出的 [PoseData.metadata]**：
 * - `blendProfileId`: 使用的 BlendProfile ID
 * - `alpha`: 最终使用的 alpha 值
 */
class BlendWithProfileNode : NodeInstance() {

    companion object {
        private val logger = LoggerFactory.getLogger(BlendWithProfileNode::class.java)
    }

    /** 内部 alpha（由 [onUpdate] 填充，[onEvaluate] 优先使用此值）。 */
    private var internalAlpha: Float? = null

    /**
     * The alpha resolved here is cached so that evaluate and child weighting in the same frame use
     * one value; without a graph context the previous cached value is kept.
     */
    override fun onUpdate(context: cn.velvatec.animation_graph.execution.UpdateContext) {
        super.onUpdate(context)
        val graphCtx = context.graphContext ?: return
        internalAlpha = resolveAlpha(graphCtx)
    }

    override fun onEvaluate(context: GraphContext): NodeOutput {
        val inputA = getInput("poseA")
        val inputB = getInput("poseB")
        val poseA = inputA.pose ?: error("poseA is null")
        val poseB = inputB.pose ?: error("poseB is null")

        if (poseA.space != poseB.space) {
            throw IllegalArgumentException(
                "Cannot blend poses in different spaces: ${poseA.space} vs ${poseB.space}")
        }

        // Falls back to resolving directly when update never ran, so evaluation still works on its
        // own.
        val alpha = internalAlpha ?: resolveAlpha(context)
        val blendProfileId = getStringParameter("blend_profile_id", "", context)

        // An empty blend_profile_id is the default and means uniform blending; no lookup is
        // attempted.
        val blended = if (blendProfileId.isEmpty()) {
            // 无 profile — 直接均匀混合
            poseA.blend(poseB, alpha)
        } else {
            val graphDef = context.graphDefinition
            val profile = graphDef?.findBlendProfile(blendProfileId)

            // A missing profile only logs and blends uniformly, so a bad id never stops
            // evaluation.
            if (profile == null) {
                logger.warn(
                    "BlendProfile '$blendProfileId' not found in graph '${graphDef?.id}', " +
                    "falling back to uniform blend"
                )
                poseA.blend(poseB, alpha)
            } else {
                blendWithProfile(poseA, poseB, alpha, profile, context)
            }
        }

        // Root motion, head look and playback always use the plain alpha, not per-bone values, so
        // profile scales affect only bone transforms.
        val blendedRootMotion = NodeOutput.blendAuthorizedRootMotion(
            inputA to (1f - alpha),
            inputB to alpha
        )
        val blendedRootMotionConfig = NodeOutput.blendAuthorizedRootMotionConfig(
            inputA to (1f - alpha),
            inputB to alpha
        )
        return NodeOutput
            .fromPose(
                pose = blended,
                rootMotion = blendedRootMotion,
                rootMotionAuthorized = blendedRootMotionConfig != null,
                rootMotionConfig = blendedRootMotionConfig,
                headLookControl = NodeOutput.blendHeadLook(inputA to (1f - alpha), inputB to alpha)
            )
            .withPlaybackFrom(inputA to (1f - alpha), inputB to alpha)
    }

    /**
     * 使用 BlendProfile 执行差异化 Pose 混合。
     *
     * 算法：
     * 1. 遍历 poseA 中的所有骨骼 key
     * 2. 若 B 中存在同名骨骼：
     *    - 从 profile 获取 scale（无 entry 时 scale=1.0）
     *    - per_bone_alpha = alpha * scale，限制在 [0, 1]
     *    - 调用 [AnimationPlaybackKeyData.lerp] 按 per_bone_alpha 混合
     * 3. 仅 A 中存在的骨骼：直接保留 A 的值
     * 4. 仅 B 中存在的骨骼：直接采用 B 的值（profile 无对应 entry 时也保留）
     */
    private fun blendWithProfile(
        poseA: PoseData,
        poseB: PoseData,
        alpha: Float,
        profile: BlendProfileDefinition,
        context: GraphContext
    ): PoseData {
        // 构建 profile scale 查找表
        val scaleMap = LinkedHashMap<String, Float>()
        // NaN or infinite scales are dropped, so those bones fall back to scale 1.0 below rather
        // than poisoning the lerp.
        for (entry in profile.entries) {
            if (!entry.scale.isNaN() && !entry.scale.isInfinite()) {
                scaleMap[entry.boneName] = entry.scale
            } else {
                logger.warn(
                    "Invalid scale ${entry.scale} for bone '${entry.boneName}' in profile '${profile.id}', " +
                    "skipping"
                )
            }
        }

        val mergedTransforms = LinkedHashMap<String, AnimationPlaybackKeyData>()

        // 遍历 A 中的骨骼
        for ((boneName, transformA) in poseA.boneTransforms) {
            val transformB = poseB.boneTransforms[boneName]
            if (transformB != null) {
                // 双方都有此骨骼，按 profile scale 加权混合
                val scale = scaleMap[boneName] ?: 1.0f
                // Clamping matters because scale may be negative or above 1; for example alpha 0.8
                // with scale 2 gives 1.6, clamped to 1, fully B.
                val perBoneAlpha = (alpha * scale).coerceIn(0f, 1f)
                mergedTransforms[boneName] = transformA.lerp(transformB, perBoneAlpha.toDouble())
            } else {
                // 仅 A 有此骨骼，直接保留 A
                mergedTransforms[boneName] = transformA.copy()
            }
        }

        // 遍历 B 中 A 未出现的骨骼
        for ((boneName, transformB) in poseB.boneTransforms) {
            // Bones only in B are taken whole from B whatever alpha is, even at alpha 0.
            if (!mergedTransforms.containsKey(boneName)) {
                mergedTransforms[boneName] = transformB.copy()
            }
        }

        // The output keeps A's space; the earlier check guarantees B matches.
        return PoseData(
            space = poseA.space,
            boneTransforms = mergedTransforms,
            metadata = mapOf(
                "blendProfileId" to profile.id,
                "alpha" to alpha
            )
        )
    }

    /**
     * 两输入节点权重调整：
     * - poseA: weight * (1 − alpha)
     * - poseB: weight * alpha
     */
    override fun computeChildWeight(
        targetPort: String,
        updateContext: cn.velvatec.animation_graph.execution.UpdateContext
    ): Float {
        val weight = updateContext.weight
        // A zero or negative parent weight gives every child zero weight, skipping alpha
        // resolution.
        if (weight <= 0f) return 0f

        // Without a graph context the base class decides, since alpha cannot be resolved.
        val graphCtx = updateContext.graphContext ?: return super.computeChildWeight(targetPort, updateContext)
        val alpha = internalAlpha ?: resolveAlpha(graphCtx)

        // With weight 1 and alpha 0.25, poseA gets 0.75 and poseB 0.25; unknown ports pass the
        // weight through.
        return when (targetPort) {
            "poseA" -> weight * (1f - alpha)
            "poseB" -> weight * alpha
            else -> weight
        }
    }

    /**
     * 解析 alpha 参数：
     * - Number: 转为 Float
     * - Boolean: true 为 1，false 为 0
     * - 其他: 0.5
     * 结果限制在 [0, 1]。
     */
    private fun resolveAlpha(context: GraphContext): Float {
        val raw = getParameter("alpha", context)
        val alpha = when (raw) {
            is Number -> raw.toFloat()
            is Boolean -> if (raw) 1f else 0f
            else -> 0.5f
        }
        return alpha.coerceIn(0f, 1f)
    }

    /** 调试面板自定义数据。 */
    override fun getDebugCustomData(): Map<String, Any?> {
        // Shows 0.5 before the first update, and only the default blend_profile_id, not a
        // per-context override.
        val alpha = internalAlpha ?: 0.5f
        val blendProfileId = definition.defaultParams["blend_profile_id"]?.asString("") ?: ""
        return mapOf(
            "currentAlpha" to alpha,
            "weightA" to (1f - alpha),
            "weightB" to alpha,
            "blendProfileId" to blendProfileId
        )
    }
}
