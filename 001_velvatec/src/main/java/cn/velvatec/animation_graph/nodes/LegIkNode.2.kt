package cn.velvatec.animation_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.velvatec.animation.ik.solver.IkCalikoStructureBuilder
import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory

open class LegIkNode : NodeInstance(), IkDebugSupport {
    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LegIkNode::class.java)
        private fun shouldDebugTraceLog(): Boolean =
            TRACE_LOGGING_ENABLED && logger.isDebugEnabled

        /**
         * A frame asked to trace logs even when debug logging is off.
         */
        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean =
            traceThisFrame || shouldDebugTraceLog()
    }

    private var chainDefinition: IkChainDefinition? = null
    private var calikoChain: FabrikChain3D? = null

    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT
    private var effectorId: String = "left"
    private var lockedFootWorldPos: Vec3? = null
    private var lockedFootComponentPos: Vec3? = null
    private var footLockAmount: Float = 0.0f
    private val forcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()
    private var lastHorizontalReferenceComponent: Vec3? = null
    private var lastBodyYawDeg: Float = 0.0f
    private var lastFinalTargetComponent: Vec3? = null
    private var lastSolvedFootWorldPos: Vec3? = null
    private var lastMovementBaseId: Long = Long.MIN_VALUE
    private var teleportGraceTime: Float = 0.0f
    /** 大腿轴（根骨指向第二根骨骼的归一化分量轴）。 */
    private var thighAxisComponent: Vec3? = null

    /** 可选：约束目标骨骼。 */
    private var ikTargetBoneOverride: String? = null

    private var lastBendDirComponent: Vec3f? = null
    private var lastSolveError: Float = 0.0f
    private var lastSolveMode: String = "FABRIK"
    private var lastSolveUseTwoBone: Boolean = false
    private var lastChainNumBones: Int = 0
    private var lastEffectiveInfluence: Float = 1.0f
    private var lastRuntimeInfluence: Float = 1.0f
    private var lastBaseInfluence: Float = 1.0f
    // pole override
    private var poleOverrideLocal: Vec3? = null
    private var lastPoleOverrideComponent: Vec3? = null

    private val footOffsetSpring = SpringFloatState()
    private var currentFootOffsetY: Float = 0.0f

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)
        val chainBones = parseChainParameter(context)
        // Fewer than three bones leaves chainDefinition and calikoChain null, so the node stays
        // without a chain for its whole life.
        if (chainBones.size < 3) {
            logger.warn(
                "LegIkNode '{}' 的 chain 配置不足（需要至少 3 个骨骼：大腿/小腿/脚），当前: {}",
                id,
                chainBones
            )
            return
        }

        val legSideStr = getStringParam("legSide", "leg_side", "left", context)
        val configuredLegSide = PredictIkLegSide.fromString(legSideStr)
        val inferredLegSide = inferLegSideFromChainBones(chainBones)
        if (inferredLegSide != null && inferredLegSide != configuredLegSide) {
            logger.warn(
                "LegIkNode '{}' leg_side='{}' seems inconsistent with chain bones {}; auto using {}",
                id,
                legSideStr,
                chainBones,
                inferredLegSide
            )
        }
        // An inferred side from the bone names wins over the configured leg_side; the configured
        // value is used only when nothing can be inferred.
        legSide = inferredLegSide ?: configuredLegSide
        // Blank or missing effector ids fall back to the leg side name, so "left" or "right" after
        // trimming and lowercasing.
        effectorId = getStringParam("effectorId", "effector_id", "", context)
            .trim()
            .lowercase()
            .ifBlank { legSide.name.lowercase() }
        val explicitChainId = getStringParam("chain_id", "chainId", "", context)
        // Without an explicit chain id the last chain bone (the foot) names the chain; the node id
        // is used only when the bone list is empty.
        val chainId = explicitChainId.ifEmpty { chainBones.lastOrNull() ?: id }
        val allowStretching = getBoolParam("allowStretching", "allow_stretching", false, context)
        val maxStretchScale = getFloatParam(
            "maxStretchScale",
            "max_stretch_scale",
            1.2f,
            context
        ).coerceAtLeast(1.0f)
        val startStretchRatio = getFloatParam(
            "startStretchRatio",
            "start_stretch_ratio",
            1.0f,
            context
        ).coerceIn(0.01f, 1.0f)

        // 有模型时加载或构建链定义，否则直接由参数构建
        val model = context.modelController.model
        // Without a model the definition is built from parameters alone, and no Caliko chain or
        // thigh axis is created below.
        chainDefinition = if (model != null) {
            IkNodeUtils.loadOrBuildDefinition(
                chainId,
                chainBones,
                model,
                hintBone = null,
                allowStretching = allowStretching,
                startStretchRatio = startStretchRatio,
                maxStretchScale = maxStretchScale
            )
        } else {
            IkChainDefinition.fromParameters(
                chainId,
                chainBones,
                allowStretching = allowStretching,
                startStretchRatio = startStretchRatio,
                maxStretchScale = maxStretchScale
            )
        }

        // 约束目标骨骼（可选）。
        ikTargetBoneOverride = resolveConstraintTargetBone(chainId, model)
        // A target bone inside the chain is only warned about; the override is still kept.
        ikTargetBoneOverride?.let { boneId ->
            if (chainBones.contains(boneId)) {
                logger.warn(
                    "LegIkNode '{}' constraint target bone '{}' is inside IK chain {}; UE-style IK bone should be outside chain",
                    id,
                    boneId,
                    chainBones
                )
            }
        }

        // 构建 Caliko 链（从骨头名称路径）
        val def = chainDefinition
        // The Caliko chain needs both the model's bone origin and a definition; if either is
        // missing calikoChain stays null.
        if (model != null && def != null) {
            calikoChain = IkCalikoStructureBuilder.buildChainFromPath(
                context.animatable,
                def.chainId,
                chainBones,
                model.origin,
                def.jointConstraints
            )
            calikoChain?.let { chain ->
                configureCalikoChain(chain, def)
                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "LegIkNode '{}' 初始化完成，legSide={}, 骨骼链 = {}, poleTargetBone={}",
                        id,
                        legSide,
                        chainBones,
                        chainDefinition?.poleTargetBone
                    )
                }
            } ?: logger.warn("LegIkNode '{}' 无法构建 Caliko 链", id)
        }

        // 缓存大腿轴（根骨指向第二根骨骼）。
        if (model != null && chainBones.size >= 2) {
            val rootBone = model.origin.getBone(chainBones[0])
            val secondBone = model.origin.getBone(chainBones[1])
            if (rootBone != null && secondBone != null) {
                val axis = secondBone.pivot.subtract(rootBone.pivot)
                val len = axis.length()
                // Near-coincident pivots would give a zero-length axis that cannot be normalized,
                // so the axis stays null instead.
                if (len > 1e-6) {
                    thighAxisComponent = axis.normalize()
                }
            }
        }
    }

    /**
     * Every per-activation state is cleared, so a reactivated node does not blend from a stale
     * foot lock, spring offset or pole override.
     */
    override fun onActivate() {
        super.onActivate()
        lockedFootWorldPos = null
        lockedFootComponentPos = null
        footLockAmount = 0.0f
        forcedFootHoldPlanarLatch.reset()
        forcedFootWorldLockLatch.reset()
        lastHorizontalReferenceComponent = null
        lastBodyYawDeg = 0.0f
        lastFinalTargetComponent = null
        lastSolvedFootWorldPos = null
        // Long.MIN_VALUE marks that no movement base has been seen yet.
        lastMovementBaseId = Long.MIN_VALUE
        teleportGraceTime = 0.0f
        footOffsetSpring.reset()
        currentFootOffsetY = 0.0f

        // 诊断用
        lastBendDirComponent = null
        lastSolveError = 0.0f
        // Diagnostic fields return to the same defaults as their declarations.
        lastSolveMode = "FABRIK"
        lastSolveUseTwoBone = false
        lastChainNumBones = 0
        lastEffectiveInfluence = 1.0f
        lastRuntimeInfluence = 1.0f
        lastBaseInfluence = 1.0f

        // pole override 重置
        poleOverrideLocal = null
        lastPoleOverrideComponent = null

        // The forced world-lock gizmo is cleared on both activate and deactivate so no stale lock
        // target stays drawn.
        publishForcedFootWorldLockDebug(active = false, targetWorld = null)
    }

    override fun onDeactivate() {
        publishForcedFootWorldLockDebug(active = false, targetWorld = null)
        super.onDeactivate()
    }

}
