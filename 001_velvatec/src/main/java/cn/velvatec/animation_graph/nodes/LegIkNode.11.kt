package cn.velvatec.animation_graph.nodes

import au.edu.federation.utils.Vec3f
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugHelper
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.ModelInstance
import cn.velvatec.model.origin.ModelOrigin
import cn.velvatec.tools.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.joml.Matrix4f
import org.joml.Vector3f
import org.slf4j.LoggerFactory

open class LegIkNode : NodeInstance(), IkDebugSupport {

    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT
    
    // Pole 控制器追踪
    /** 上一帧应用的实际混合强度 */
    private var lastEffectiveInfluence: Float = 1f
    /** Pole 目标点相对于骨骼的局部位置（骨骼局部空间，与 SpaceConversion 保持同一坐标语义） */
    private var poleOverrideLocal: Vec3? = null
    /** 上一阶段收集到的 pole 组件空间位置（用于检测真实的调试更新） */
    private var lastPoleOverrideComponent: Vec3? = null

    /**
     * 判断输入 context 中是否明确提供了目标位置
     */
    private fun hasExplicitTargetPosition(context: GraphContext): Boolean {
        val rawPos = getAnyParam("targetPosition", "target_position", context) ?: return false
        val vec = parseVec3(rawPos) ?: return false

        // 非零目标一定算；零向量只有在显式启用了目标标志时才算
        val useExplicitTarget = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)
        // A zero vector is treated as "no target" unless useExplicitTarget is set, so the origin
        // can still be chosen on purpose.
        return vec.lengthSqr() >= 1e-10 || useExplicitTarget
    }

    private fun hasForcedFootControl(context: GraphContext): Boolean {
        return resolveForcedFootLockAlpha(context) != null || resolveForcedFootLockWorldTarget(context) != null
    }

    /**
     * 应用调试覆盖逻辑
     */
    private fun applyDebugOverrideIfNeeded(
        resolvedTarget: Vec3,
        context: GraphContext,
        inputPose: PoseData,
        model: ModelOrigin
    ): Vec3 {
        var finalTarget = resolvedTarget
        
        // Gizmo 拖拽调试覆盖
        val componentOverride = context.animController.getIKDebugOverride(id)
        if (componentOverride != null) {
            // Debug log for override source
            if (shouldDebugTraceLog()) {
                logger.debug("LegIkNode '{}' debug override active: componentOverride={}", id, componentOverride)
            }

            finalTarget = componentOverride
        }

        return finalTarget
    }

    /**
     * 将调试覆盖应用到 pole 目标点。
     * - 如果用户没有拖拽 gizmo，则保持应用层提供的 pole。
     * - 如果用户拖拽了 pole gizmo，则更新缓存（组件->局部），并在每次调用时用当前姿态重算组件目标点。
     */
    private fun applyPoleDebugOverrideIfNeeded(
        resolvedPoleTarget: Vec3f?,
        context: GraphContext,
        poseForSpace: PoseData,
        referenceBone: String?
    ): Vec3f? {
        var finalPoleTarget = resolvedPoleTarget?.let { Vec3(it.x.toDouble(), it.y.toDouble(), it.z.toDouble()) }
        
        // Gizmo pole 拖拽调试覆盖
        val componentOverride = context.animController.getIKPoleTargetDebugOverride(id)
        val modelInstance = context.modelController.model
        val model = modelInstance?.origin
        // The input pose can only be used for the conversion when it is already in component space
        // or holds every ancestor of the reference bone; otherwise the model's own pose is used.
        val canUsePoseForSpace = referenceBone != null && model != null &&
            (poseForSpace.space == GraphPoseSpace.COMPONENT ||
                hasCompleteParentChainInPose(poseForSpace, model, referenceBone))
        
        if (componentOverride != null && referenceBone != null && modelInstance != null) {
            // 组件坐标 -> 骨骼局部
            // 仅在拖拽发生变化时重算一次缓存
            val changed = lastPoleOverrideComponent?.distanceToSqr(componentOverride)?.let { it > 1e-8 } ?: true
            if (changed) {
                poleOverrideLocal = if (canUsePoseForSpace) {
                    SpaceConversion.componentToBoneSpace(
                        componentOverride,
                        referenceBone,
                        poseForSpace,
                        model!!
                    )
                } else {
                    if (shouldDebugTraceLog()) {
                        logger.debug(
                            "LegIkNode '{}' pole debug override: using model pose for bone-space conversion (bone={})",
                            id,
                            referenceBone
                        )
                    }
                    componentToBoneSpaceUsingModelPose(componentOverride, modelInstance, referenceBone)
                }
                lastPoleOverrideComponent = componentOverride
            }
            
            // 使用当前输入姿态将局部偏移结算到组件空间
            finalPoleTarget = poleOverrideLocal?.let { local ->
                val rebuilt = if (canUsePoseForSpace) {
                    SpaceConversion.positionToComponentSpace(
                        local,
                        SpaceConversion.IkVectorSpace.BONE,
                        context.animatable,
                        poseForSpace,
                        model!!,
                        referenceBone
                    )
                } else {
                    boneSpaceToComponentUsingModelPose(local, modelInstance, referenceBone)
                }
                // If the conversion yields null, the raw component-space override is used so the
                // drag still takes effect.
                rebuilt ?: componentOverride
            } ?: componentOverride
        } else {
            // 无法换算到骨骼空间时，调试覆盖直接生效；没有覆盖则保持应用层提供的 pole
            finalPoleTarget = componentOverride ?: finalPoleTarget
        }

        // 更新 Debug Gizmo (如果需要)
        // 仅在有影响力或者正在调试时更新
        val shouldUpdateGizmo = (componentOverride != null) || (lastEffectiveInfluence >= 0.05f) 
        
        if (finalPoleTarget != null && shouldUpdateGizmo) {
             // The gizmo helper is only called on the client; NoClassDefFoundError is swallowed so
             // a server without client classes keeps running.
             if (context.animatable.animLevel?.isClientSide == true) {
                 // Safe update call
                 try {
                     IkDebugHelper.updatePoleGizmo(id, finalPoleTarget, context.animatable)
                 } catch (e: NoClassDefFoundError) {
                     // Ignore if client classes missing on server
                 }
             }
        }
        
        return finalPoleTarget?.let { Vec3f(it.x.toFloat(), it.y.toFloat(), it.z.toFloat()) }
    }

    private fun hasCompleteParentChainInPose(
        pose: PoseData,
        model: ModelOrigin,
        boneName: String
    ): Boolean {
        if (pose.getBoneTransform(boneName) == null) return false
        // In component space every bone transform stands alone, so no parent chain is needed.
        if (pose.space == GraphPoseSpace.COMPONENT) return true

        // In local space each ancestor up to the root must be present for the bone's position to
        // be resolved.
        var current = model.getBone(boneName)?.parent
        while (current != null) {
            if (pose.getBoneTransform(current.name) == null) {
                return false
            }
            current = current.parent
        }
        return true
    }

    private fun componentToBoneSpaceUsingModelPose(
        position: Vec3,
        model: ModelInstance,
        boneName: String
    ): Vec3 {
        // If the bone or its pose is missing, the position is returned unchanged.
        val bone = model.origin.getBone(boneName) ?: return position
        val bonePose = model.pose.bonePoses[boneName] ?: return position
        val boneMatrix = bonePose.getSpaceBoneMatrix()
        val invMatrix = Matrix4f(boneMatrix).invert()
        // The inverse bone matrix maps the point into the bone's frame, then the pivot is
        // subtracted so the result is relative to the pivot, matching SpaceConversion's bone-space
        // meaning.
        val pos = Vector3f(position.x.toFloat(), position.y.toFloat(), position.z.toFloat())
        invMatrix.transformPosition(pos)
        return Vec3(
            (pos.x - bone.pivot.x).toDouble(),
            (pos.y - bone.pivot.y).toDouble(),
            (pos.z - bone.pivot.z).toDouble()
        )
    }

    private fun boneSpaceToComponentUsingModelPose(
        position: Vec3,
        model: ModelInstance,
        boneName: String
    ): Vec3 {
        val bone = model.origin.getBone(boneName) ?: return position
        val bonePose = model.pose.bonePoses[boneName] ?: return position
        val boneMatrix = bonePose.getSpaceBoneMatrix()
        // The inverse of componentToBoneSpaceUsingModelPose: the pivot is added back before the
        // bone matrix is applied.
        val pos = Vector3f(
            (position.x + bone.pivot.x).toFloat(),
            (position.y + bone.pivot.y).toFloat(),
            (position.z + bone.pivot.z).toFloat()
        )
        boneMatrix.transformPosition(pos)
        return Vec3(pos.x.toDouble(), pos.y.toDouble(), pos.z.toDouble())
    }

    private fun applyFootOffset(
        context: GraphContext,
        baseTargetComponent: Vec3,
        targetOffsetY: Float,
        traceThisFrame: Boolean
    ): Vec3 {
        val rawOffsetY = targetOffsetY
        var clampedOffsetY = targetOffsetY
        val pelvisBoneName = getStringParam("pelvisBone", "pelvis_bone", "waist", context)
        val minPelvisToFootDistance = getFloatParam("minPelvisToFootDistance", "min_pelvis_to_foot_distance", 0.1f, context)
        val pelvisComponentY = resolvePelvisComponentY(context, pelvisBoneName)
        // The foot may rise at most to the pelvis height minus the minimum pelvis-to-foot gap.
        // Example: pelvis at 1.0, gap 0.1, base target at 0.2 gives a maximum offset of 0.7.
        val maxOffsetY = pelvisComponentY?.let { it - minPelvisToFootDistance - baseTargetComponent.y.toFloat() }
        var clampApplied = false
        // Only upward offsets are clamped; with no pelvis bone found there is no upper limit.
        if (maxOffsetY != null && clampedOffsetY > maxOffsetY) {
            clampedOffsetY = maxOffsetY
            clampApplied = true
        }
        val dt = context.deltaTime.toFloat()
        val freq = getFloatParam("footOffsetInterpFrequency", "foot_offset_interp_frequency", 15.0f, context)
        val ratio = getFloatParam("footOffsetInterpDampingRatio", "foot_offset_interp_damping_ratio", 1.0f, context)
        // The target velocity share is kept within 0 to 1.
        val targetVelAmt = getFloatParam(
            "footOffsetInterpTargetVelocityAmount",
            "foot_offset_interp_target_velocity_amount",
            1.0f,
            context
        ).coerceIn(0f, 1f)
        // On teleport the spring state is cleared and the offset jumps straight to the target, so
        // the foot does not slide across the jump.
        currentFootOffsetY = if (context.isTeleporting) {
            footOffsetSpring.reset()
            clampedOffsetY
        } else {
            springDamperFloat(
                footOffsetSpring,
                currentFootOffsetY,
                clampedOffsetY,
                dt,
                freq,
                ratio,
                targetVelAmt
            )
        }

        // Trace output goes to debug when debug tracing is on, otherwise to info, with the same
        // fields.
        if (shouldTraceLog(traceThisFrame)) {
            val frame = context.animController.ikSamplingDebugFrameIndex
            val tick = context.animController.ikSamplingDebugLastGameTime ?: -1L
            val pelvisText = pelvisComponentY?.let { String.format("%.6f", it) }
            val maxOffsetText = maxOffsetY?.let { String.format("%.6f", it) }
            val message = "[IK Trace] frame={} tick={} node={} leg={} " +
                "rawOffsetY={} clampedOffsetY={} springOffsetY={} " +
                "pelvisY={} maxOffset={} baseTargetY={} clampApplied={}"
            if (shouldDebugTraceLog()) {
                logger.debug(
                    message,
                    frame,
                    tick,
                    id,
                    legSide.name,
                    String.format("%.6f", rawOffsetY),
                    String.format("%.6f", clampedOffsetY),
                    String.format("%.6f", currentFootOffsetY),
                    pelvisText,
                    maxOffsetText,
                    String.format("%.6f", baseTargetComponent.y),
                    clampApplied
                )
            } else {
                logger.info(
                    message,
                    frame,
                    tick,
                    id,
                    legSide.name,
                    String.format("%.6f", rawOffsetY),
                    String.format("%.6f", clampedOffsetY),
                    String.format("%.6f", currentFootOffsetY),
                    pelvisText,
                    maxOffsetText,
                    String.format("%.6f", baseTargetComponent.y),
                    clampApplied
                )
            }
        }

        // Only Y is shifted; X and Z keep the base target.
        return Vec3(
            baseTargetComponent.x,
            baseTargetComponent.y + currentFootOffsetY,
            baseTargetComponent.z
        )
    }

    /**
     * IK解算节点属性
     */
    private var currentFootOffsetY: Float = 0f
    private val footOffsetSpring = SpringFloatState()
    private val logger = LoggerFactory.getLogger(LegIkNode::class.java)
}
