package cn.velvatec.animation_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import kotlin.math.abs
import kotlin.math.sign

open class LegIkNode : NodeInstance(), IkDebugSupport {

    private var chainDefinition: IkChainDefinition? = null
    private var calikoChain: FabrikChain3D? = null

    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT

    private var lockedFootWorldPos: Vec3? = null
    private var lockedFootComponentPos: Vec3? = null
    private var footLockAmount = 0f

    private val forcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()

    private var lastHorizontalReferenceComponent: Vec3? = null
    private var lastBodyYawDeg = 0f

    private var lastFinalTargetComponent: Vec3? = null
    private var lastSolvedFootWorldPos: Vec3? = null

    private var lastSolveError = 0f
    private var lastSolveMode = "FABRIK"
    private var lastSolveUseTwoBone = false
    private var lastChainNumBones = 0
    private var lastEffectiveInfluence = 1f
    private var lastRuntimeInfluence = 1f
    private var lastBaseInfluence = 1f

    /**
     * Long.MIN_VALUE is the initial value before any movement base has been recorded.
     */
    private var lastMovementBaseId = Long.MIN_VALUE

    enum class FootLockMode {
        /** 纯曲线：alpha 完全由曲线决定 */
        CURVE,

        /** 自动检测：alpha 由动画帧决定，不需要节点调整 */
        AUTO
    }

    /** 自动模式下的锁脚“切相位”数据源。 */
    enum class FootLockPhaseSource {
        /** 读取动画事件（AnimationNotify）输出的 `ik_lock` 信号 */
        ANIM_NOTIFY,

        /** 读取 IK 环境由 isGrounded 推导的锁脚目标 */
        IK_ENV_GROUNDED
    }

    private fun readCurveFromPose(pose: PoseData, curveName: String): Float? {
        // Curve values travel through the pose as pseudo-bones named "_curve.<name>", with the
        // value stored in the scale's x component; a missing bone or a non-finite value yields
        // null.
        val curveBoneName = "_curve.$curveName"
        val transform = pose.boneTransforms[curveBoneName] ?: return null
        val value = transform.scale.x.toFloat()
        // 检查是否是 NaN 或无穷大
        return if (value.isFinite()) value else null
    }

    private fun resolveFootLockMode(context: GraphContext): FootLockMode {
        // The mode string is compared case-insensitively; any value other than "auto", including
        // typos, falls back to CURVE.
        val modeStr = getStringParam("footLockMode", "foot_lock_mode", "curve", context).lowercase()
        return when (modeStr) {
            "auto" -> FootLockMode.AUTO
            else -> FootLockMode.CURVE
        }
    }

    private fun resolveFootLockPhaseSource(context: GraphContext): FootLockPhaseSource {
        // Several spellings select the grounded source; anything else, including an unset
        // parameter, falls back to ANIM_NOTIFY.
        val raw = getStringParam("footLockPhaseSource", "foot_lock_phase_source", "anim_notify", context)
        return when (raw.lowercase()) {
            "ik_env_grounded", "ik_env", "ikenv_grounded", "grounded" -> FootLockPhaseSource.IK_ENV_GROUNDED
            else -> FootLockPhaseSource.ANIM_NOTIFY
        }
    }

    private fun resolveFootLockAlphaAuto(
        context: GraphContext,
        footBoneName: String,
        isGroundedFallback: Boolean,
        phaseSource: FootLockPhaseSource
    ): Float {
        // A blank foot bone name skips the signal lookup, so the result falls back to the grounded
        // flag.
        val fromNotify = if (footBoneName.isNotBlank()) {
            context.animController.ikLockSignalsSnapshot[footBoneName]
        } else {
            null
        }
        // In ANIM_NOTIFY mode an ik_lock signal for the foot bone wins; only when none exists does
        // the grounded flag decide, as 1 or 0. IK_ENV_GROUNDED ignores notify signals entirely.
        val desired = when (phaseSource) {
            FootLockPhaseSource.ANIM_NOTIFY -> {
                fromNotify ?: if (isGroundedFallback) 1f else 0f
            }

            FootLockPhaseSource.IK_ENV_GROUNDED -> {
                if (isGroundedFallback) 1f else 0f
            }
        }

        // Notify signals are not range-checked upstream here, so the result is clamped; a signal
        // of 1.4 becomes 1, and -0.2 becomes 0.
        return desired.coerceIn(0f, 1f)
    }

    private fun resolveFootLockingEnabled(
        context: GraphContext,
        lockAlpha: Float,
        mode: FootLockMode
    ): Boolean {
        // 允许通过参数显式强制开启/关闭
        val explicitKey = pickParamKey("footLockingEnabled", "foot_locking_enabled")
        // An explicit parameter overrides the mode completely, and its value (default false) is
        // returned even when the lock alpha is positive.
        if (explicitKey != null) {
            return getBooleanParameter(explicitKey, false, context)
        }

        return when (mode) {
            // In curve mode any positive alpha enables locking, so 0.001 counts as on while
            // exactly 0 is off.
            FootLockMode.CURVE -> lockAlpha > 0.0f
            // Auto mode always enables locking; the alpha alone controls how strongly the foot is
            // held.
            FootLockMode.AUTO -> true
        }
    }

    /**
     * Steps current toward target by at most maxDelta and never overshoots. For example, from 0.2
     * toward 1.0 with maxDelta 0.3 gives 0.5, and from 0.9 it gives 1.0. A zero or negative
     * maxDelta leaves the value unchanged.
     */
    private fun moveTowards(current: Float, target: Float, maxDelta: Float): Float {
        if (maxDelta <= 0f) return current
        val delta = target - current
        return if (abs(delta) <= maxDelta) {
            target
        } else {
            current + delta.sign * maxDelta
        }
    }

    /**
     * Vectors are exposed as x/y/z maps for the debug view, and unset vectors appear as null.
     * Missing chain data reports an empty id, zero bones and invalid.
     */
    override fun getDebugCustomData(): Map<String, Any?> {
        val def = chainDefinition
        val chain = calikoChain
        return mapOf(
            "legSide" to legSide.name,
            "chainId" to (def?.chainId ?: ""),
            "boneCount" to (def?.bonePathNames?.size ?: 0),
            "isValid" to (def?.isValid() ?: false),
            "hasCalikoChain" to (chain != null),
            "footLockAmount" to footLockAmount,
            "isFootLocked" to (lockedFootWorldPos != null),
            "lockedFootWorldPos" to lockedFootWorldPos?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "forcedFootHoldPlanarComponent" to forcedFootHoldPlanarLatch.component?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "forcedFootWorldLockActive" to forcedFootWorldLockLatch.active,
            "forcedFootWorldLockPos" to forcedFootWorldLockLatch.worldPosition?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastHorizontalReferenceComponent" to lastHorizontalReferenceComponent?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastFinalTargetComponent" to lastFinalTargetComponent?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastSolvedFootWorldPos" to lastSolvedFootWorldPos?.let {
                mapOf("x" to it.x, "y" to it.y, "z" to it.z)
            },
            "lastBodyYawDeg" to lastBodyYawDeg,
            "solveError" to lastSolveError,
            "solveMode" to lastSolveMode,
            "useTwoBone" to lastSolveUseTwoBone,
            "chainNumBones" to lastChainNumBones,
            "baseInfluence" to lastBaseInfluence,
            "runtimeInfluence" to lastRuntimeInfluence,
            "effectiveInfluence" to lastEffectiveInfluence
        )
    }

    /**
     * Unlike the debug data, this snapshot stores vectors as [x, y, z] lists and includes the
     * component-space lock and the latch active flags, so the two maps are not interchangeable.
     */
    override fun saveDebugState(): Any {
        return mapOf(
            "lockedFootWorldPos" to lockedFootWorldPos?.let { listOf(it.x, it.y, it.z) },
            "lockedFootComponentPos" to lockedFootComponentPos?.let { listOf(it.x, it.y, it.z) },
            "footLockAmount" to footLockAmount,
            "forcedFootHoldPlanarComponent" to forcedFootHoldPlanarLatch.component?.let { listOf(it.x, it.y, it.z) },
            "forcedFootHoldPlanarActive" to forcedFootHoldPlanarLatch.active,
            "forcedFootWorldLockActive" to forcedFootWorldLockLatch.active,
            "forcedFootWorldLockPos" to forcedFootWorldLockLatch.worldPosition?.let { listOf(it.x, it.y, it.z) },
            "lastHorizontalReferenceComponent" to lastHorizontalReferenceComponent?.let { listOf(it.x, it.y, it.z) },
            "lastBodyYawDeg" to lastBodyYawDeg,
            "lastFinalTargetComponent" to lastFinalTargetComponent?.let { listOf(it.x, it.y, it.z) },
            "lastSolvedFootWorldPos" to lastSolvedFootWorldPos?.let { listOf(it.x, it.y, it.z) },
            "lastMovementBaseId" to lastMovementBaseId
        )
    }
}
