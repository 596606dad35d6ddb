package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.instance.NodeInstance
import net.minecraft.world.phys.Vec3
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * LegIkNode - 腿部 IK 节点。
 *
 * 根据脚部目标位置，计算出大腿/小腿骨骼的角度。
 */
class LegIkNode : NodeInstance(), IkDebugSupport {

    override fun restoreDebugState(state: Any?) {
        // Anything other than a map leaves every field untouched; a map with missing keys resets
        // those fields to their defaults.
        val map = state as? Map<*, *> ?: return
        // A list shorter than three entries yields null; within a long enough list, any
        // non-numeric entry falls back to 0.0 for that axis only.
        lockedFootWorldPos = (map["lockedFootWorldPos"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        lockedFootComponentPos = (map["lockedFootComponentPos"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        // Missing or non-numeric values reset the lock amount to 0, matching the field's initial
        // value.
        footLockAmount = (map["footLockAmount"] as? Number)?.toFloat() ?: 0f
        forcedFootHoldPlanarLatch.component = (map["forcedFootHoldPlanarComponent"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        // The flag is kept only when a component position was also restored, so an active latch
        // never has a null component.
        forcedFootHoldPlanarLatch.active = (map["forcedFootHoldPlanarActive"] as? Boolean ?: false) && (forcedFootHoldPlanarLatch.component != null)
        forcedFootWorldLockLatch.worldPosition = (map["forcedFootWorldLockPos"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        // Same pairing rule: an active world lock always carries a world position.
        forcedFootWorldLockLatch.active = (map["forcedFootWorldLockActive"] as? Boolean ?: false) && (forcedFootWorldLockLatch.worldPosition != null)
        lastHorizontalReferenceComponent = (map["lastHorizontalReferenceComponent"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        lastBodyYawDeg = (map["lastBodyYawDeg"] as? Number)?.toFloat() ?: 0f
        lastFinalTargetComponent = (map["lastFinalTargetComponent"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        lastSolvedFootWorldPos = (map["lastSolvedFootWorldPos"] as? List<*>).takeIf { (it?.size ?: 0) >= 3 }?.let {
            Vec3((it[0] as? Number)?.toDouble() ?: 0.0, (it[1] as? Number)?.toDouble() ?: 0.0, (it[2] as? Number)?.toDouble() ?: 0.0)
        }
        // Long.MIN_VALUE is the same value the field starts with, so a missing or non-numeric id
        // restores the initial "no base seen" token.
        lastMovementBaseId = (map["lastMovementBaseId"] as? Number)?.toLong() ?: Long.MIN_VALUE
    }

    // 缓存脚部锁定的世界坐标
    private var lockedFootWorldPos: Vec3? = null
    private var lockedFootComponentPos: Vec3? = null
    private var footLockAmount: Float = 0f

    // 专属于 ForcedFootHoldPosition 的进入时 latch。
    private val forcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()

    // 专属于 ForcedFootHoldPosition 的第一笔 planar 转世界 latch。
    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()

    // 保存最近一个可用于水平重投影的 planar 地面点（组件空间）。
    private var lastHorizontalReferenceComponent: Vec3? = null

    // 最近一次使用的身体 yaw（degrees）。
    private var lastBodyYawDeg: Float = 0f

    // 最近一次 Two-Bone 输入层实际使用的 final target（component 空间）。
    private var lastFinalTargetComponent: Vec3? = null

    // 最近一次 Two-Bone IK 实际输出到脚 socket 的世界位置。
    private var lastSolvedFootWorldPos: Vec3? = null

    // 最近一次基础移动锚点 token。
    private var lastMovementBaseId: Long = Long.MIN_VALUE

    enum class PredictIkLegSide {
        LEFT,
        RIGHT;

        companion object {
            fun fromString(s: String): PredictIkLegSide {
                // Matching ignores case, and any string other than "right" or "r" resolves to
                // LEFT, including an empty one.
                val normalized = s.lowercase(Locale.ROOT)
                return when (normalized) {
                    "right", "r" -> RIGHT
                    else -> LEFT
                }
            }
        }
    }

    private enum class IkSolveMode {
        AUTO,
        TWO_BONE,
        FABRIK,
        CCDIK;

        companion object {
            fun fromString(raw: String): IkSolveMode {
                // Surrounding whitespace and case are ignored; an unrecognised name falls back to
                // AUTO rather than failing.
                val normalized = raw
                    .trim()
                    .lowercase(Locale.ROOT)
                return when (normalized) {
                    in setOf("twobone", "2bone", "2_bone", "two-bone", "two_bone") -> TWO_BONE
                    "fabrik" -> FABRIK
                    in setOf("ccdik", "ccd_ik", "ccd") -> CCDIK
                    else -> AUTO
                }
            }
        }
    }

    enum class FootLockPhaseSource {
        ANIM_NOTIFY,
        IK_ENV_GROUNDED;

    }

    enum class FootLockMode {
        CURVE,
        AUTO;

    }

    data class LegIkBaseTargetSelection(
        val baseTargetComponent: Vec3,
        val applyOffset: Boolean,
        val source: String
    )

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LegIkNode::class.java)

        /**
         * 持续根因追踪日志总开关。
         */
        private val TRACE_LOGGING_ENABLED: Boolean = true

        /**
         * 统一收口是否需要输出 Leg IK 的“重调试日志”。
         */
        private fun shouldDebugTraceLog(): Boolean {
            // Heavy tracing needs both the constant switch and debug level enabled on this class's
            // logger.
            return TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        }

        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean {
            // A frame explicitly flagged for tracing logs even when debug level is off.
            return traceThisFrame || shouldDebugTraceLog()
        }
    }

}
