/*
 * Runs inverse kinematics on a bone chain of an incoming animation pose inside the animation
 * graph. onInitialize must run first: it reads the chain and stretch parameters once and builds
 * the chain definition, an optional virtual rig profile and, when a model is present, a Caliko
 * FABRIK chain, all kept in fields for later frames. Each onEvaluate then finds a component-space
 * target from a parameter, a debug override or the foot ground data, and multiplies the configured
 * influence by the runtime influence. It solves with the virtual applier if a profile exists, else
 * the FABRIK chain, else an analytic two-bone solve on the first three bones. Most failures pass
 * the input pose and root motion through, and FABRIK and two-bone results go back to local space
 * before output.
 */
package cn.velvatec.animation_graph.nodes

import au.edu.federation.caliko.FabrikChain3D
import au.edu.federation.utils.Vec3f
import cn.velvatec.animation.ik.apply.IkApplier
import cn.velvatec.animation.ik.debug.IkSolveDebugBridge
import cn.velvatec.animation.ik.debug.IkSolveDebugSample
import cn.velvatec.animation.ik.debug.IkTargetDebugBridge
import cn.velvatec.animation.ik.solver.IkCalikoStructureBuilder
import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation.ik.virtual.VirtualIkApplier
import cn.velvatec.animation.ik.virtual.VirtualIkRigProfile
import cn.velvatec.animation.ik.virtual.VirtualIkRigProfileParser
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.rotation.RotationFootSide
import cn.velvatec.animation_graph.GraphPoseSpace
import cn.velvatec.animation_graph.data.NodeOutput
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.data.RootMotionData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.model.ModelInstance
import cn.velvatec.tools.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.joml.Quaternionf
import org.joml.Vector3f
import org.slf4j.LoggerFactory
import java.util.Locale

/**
 * IK 节点：对输入姿态的骨骼链做 IK 求解。
 *
 * - 配置了 virtual IK 时使用 VirtualIkApplier 求解；
 * - 否则有 Caliko 链时使用 Caliko FABRIK 求解器；
 * - Caliko 链不可用时回退到 Two-Bone IK。
 *
 * 目标位置统一在 COMPONENT 空间中求解，结果转回局部空间输出。
 */
class IkNode : NodeInstance(), IkDebugSupport {
    companion object {
        private val logger = LoggerFactory.getLogger(IkNode::class.java)

        const val IMPL_ID = "sparkcore:ik"
    }

    /**
     * Built once in onInitialize; stays null when fewer than two chain bones are configured, which
     * makes every onEvaluate pass the input through.
     */
    private var chainDefinition: IkChainDefinition? = null
    /**
     * Null when there is no model or the structure builder fails; onEvaluate then falls back to
     * the two-bone solver.
     */
    private var calikoChain: FabrikChain3D? = null
    /**
     * When non-null this takes precedence over both other solvers in onEvaluate.
     */
    private var virtualRigProfile: VirtualIkRigProfile? = null
    private var lastTargetPosition: Vec3? = null

    /**
     * Returns whichever of the two spellings is declared in the definition's defaultParams,
     * preferring primary. Null means neither is declared, and the helpers below then return their
     * default without reading any value. For example, a node declaring only allow_stretching
     * resolves to that alias.
     */
    private fun pickParamKey(primary: String, alias: String): String? {
        val definition = getDefinition()
        return when {
            definition.defaultParams.containsKey(primary) -> primary
            definition.defaultParams.containsKey(alias) -> alias
            else -> null
        }
    }

    /**
     * The typed helpers below share one pattern: resolve the key through pickParamKey, then
     * delegate to the base class reader with the given default.
     */
    private fun getStringParam(primary: String, alias: String, default: String, context: GraphContext): String {
        val key = pickParamKey(primary, alias) ?: return default
        return getStringParameter(key, default, context)
    }

    private fun getBoolParam(primary: String, alias: String, default: Boolean, context: GraphContext): Boolean {
        val key = pickParamKey(primary, alias) ?: return default
        return getBooleanParameter(key, default, context)
    }

    private fun getFloatParam(primary: String, alias: String, default: Float, context: GraphContext): Float {
        val key = pickParamKey(primary, alias) ?: return default
        return getFloatParameter(key, default, context)
    }

    private fun getAnyParam(primary: String, alias: String, context: GraphContext): Any? {
        val key = pickParamKey(primary, alias) ?: return null
        return getParameter(key, context)
    }

    /**
     * Accepts numbers or numeric strings; a string such as "abc" or any other type yields null
     * rather than a default, so callers can treat the value as absent.
     */
    private fun getOptionalFloatParam(primary: String, alias: String, context: GraphContext): Float? {
        val key = pickParamKey(primary, alias) ?: return null
        return when (val value = getParameter(key, context)) {
            is Number -> value.toFloat()
            is String -> value.toFloatOrNull()
            else -> null
        }
    }

    /**
     * The value is stringified and trimmed, so a blank or whitespace-only value counts as absent.
     */
    private fun getOptionalStringParam(primary: String, alias: String, context: GraphContext): String? {
        val key = pickParamKey(primary, alias) ?: return null
        val value = getParameter(key, context) ?: return null
        val text = value.toString().trim()
        return text.ifEmpty { null }
    }

    private fun getOptionalVec3Param(primary: String, alias: String, context: GraphContext): Vec3? {
        val key = pickParamKey(primary, alias) ?: return null
        return getVec3Parameter(key, null, context)
    }

    override fun onInitialize(context: GraphContext) {
        super.onInitialize(context)

        // 解析 chain 参数（从 String / List 动态读取）
        val chainBones = parseChainParameter(context)

        // A chain needs at least a root and an end; returning here leaves chainDefinition null.
        if (chainBones.size < 2) {
            logger.warn("IkNode '{}' 的 chain 配置不足（需要至少 2 个骨骼），当前: {}", id, chainBones)
            return
        }

        // 读取可选参数
        val chainId = getStringParam("chain_id", "chainId", chainBones.firstOrNull() ?: "", context)

        // maxStretchScale is floored at 1.0 and startStretchRatio at 0.0 before they reach the
        // definition; the chain id above defaults to the first bone name.
        val allowStretching = getBoolParam("allowStretching", "allow_stretching", false, context)
        val maxStretchScale = getFloatParam("maxStretchScale", "max_stretch_scale", 1.2f, context).coerceAtLeast(1.0f)
        val startStretchRatio = getFloatParam("startStretchRatio", "start_stretch_ratio", 1.0f, context).coerceAtLeast(0.0f)
        
        // 从 ModelInstance 加载 IK 链定义
        val model = context.modelController.model
        // With a model the definition is loaded or built against the model's bones; without one it
        // is made purely from parameters, and no Caliko chain is built below.
        chainDefinition = if (model != null) {
            IkNodeUtils.loadOrBuildDefinition(
                chainId,
                chainBones,
                model,
                null,
                allowStretching,
                startStretchRatio,
                maxStretchScale
            )
        } else {
            IkChainDefinition.fromParameters(
                chainId = chainId,
                bonePathNames = chainBones,
                allowStretching = allowStretching,
                startStretchRatio = startStretchRatio,
                maxStretchScale = maxStretchScale
            )
        }

        // The profile is resolved even when virtual IK is off; the parser receives the flag and
        // the raw rig value together.
        val virtualRigRaw = getAnyParam("virtualRig", "virtual_rig", context)
        val virtualIkEnabled = getBoolParam("virtualIk", "virtual_ik", false, context)
        virtualRigProfile = VirtualIkRigProfileParser.resolve(
            virtualIkEnabled = virtualIkEnabled,
            virtualRigRaw = virtualRigRaw,
            chainId = chainId,
            boneNames = chainBones,
        )
        // Enabled but unresolved means onEvaluate goes on with FABRIK or two-bone instead, so this
        // warning is the only sign of it.
        if (virtualIkEnabled && virtualRigProfile == null) {
            logger.warn("IkNode '{}' 启用了 virtual IK，但骨骼链或配置无效", id)
        }
        
        // 构建 Caliko 链（如果模型可用）
        val chainDef = chainDefinition
        // Built only when both model and definition exist; whether the result is null decides the
        // solver branch in onEvaluate.
        if (model != null && chainDef != null) {
            calikoChain = buildCalikoChain(chainDef, model, context.animatable)
            if (calikoChain != null) {
                logger.debug("IkNode '{}' 初始化完成，骨骼链 = {}", id, chainBones)
            } else {
                logger.warn("IkNode '{}' 无法构建 Caliko 链", id)
            }
        }
    }

    /**
     * The checks run in a fixed order. A missing input yields an empty pose with zero root motion.
     * A missing model, a missing or invalid definition, an unresolved target or a zero mixed
     * influence each pass the input pose and its root motion through. Only after all checks does
     * it choose virtual, FABRIK or two-bone solving.
     */
    override fun onEvaluate(context: GraphContext): NodeOutput {
        val input = getInputOrNull("inputPose")
        val inputPose = input?.pose
        if (input == null || inputPose == null) {
            logger.warn("IkNode '{}' 输入端口 'inputPose' 为空，返回空姿态", id)
            return NodeOutput.fromPose(PoseData.empty(), RootMotionData.ZERO)
        }
        val inputRootMotion = input.rootMotion

        val model = context.modelController.model ?: run {
            logger.warn("IkNode '{}' 无法获取 ModelInstance，直接透传输入", id)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        val definition = chainDefinition
        val chain = calikoChain
        val virtualProfile = virtualRigProfile

        if (definition == null || !definition.isValid) {
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        val resolvedTarget = resolveTargetPosition(context, definition)
        // The debug override, when present, replaces the resolved target, so it still applies when
        // no target could be resolved.
        val targetPos = applyDebugOverrideIfNeeded(resolvedTarget, context)
        if (targetPos == null) {
            logger.debug("IkNode '{}' 无法解析 targetPosition，直接透传", id)
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }

        val base = definition.influence
        val runtime = resolveInfluence(context, definition)
        // Worked example: a definition influence of 0.5 with a runtime influence of 0.6 gives 0.3;
        // the product is clamped to [0, 1].
        val mixed = (base * runtime).coerceIn(0f, 1f)
        if (mixed <= 0.0f) {
            return NodeOutput.fromPoseWithRootMotionSource(inputPose, inputRootMotion, input)
        }
        // A copy is made only when the mix differs from the stored influence, so the field's
        // definition itself is never changed.
        val evalDefinition = if (mixed == base) definition else definition.copy(influence = mixed)

        // The virtual path receives the pose as given, without the component-space conversion
        // below, and uses mixed as its influence.
        if (virtualProfile != null) {
            val virtualResult = VirtualIkApplier.solveAndApply(
                inputPose = inputPose,
                model = model.origin,
                profile = virtualProfile,
                target = targetPos,
                influence = mixed,
            )
            if (virtualResult.diagnostics.hasWarnings) {
                logger.debug(
                    "IkNode '{}' virtual IK warnings: {}",
                    id,
                    virtualResult.diagnostics.warnings.joinToString { it.code },
                )
            }
            // When the applier returns a trace, its solved mid and tip fill both the after-solve
            // and after-pole slots of the debug sample.
            virtualResult.trace?.let { v ->
                IkSolveDebugBridge.record(
                    IkSolveDebugSample(
                        nodeId = id,
                        chainId = definition.chainId,
                        animatable = context.animatable,
                        base = v.root,
                        jointBefore = v.mid,
                        effectorBefore = v.tip,
                        target = targetPos,
                        processedTarget = v.target,
                        jointAfterSolve = v.solvedMid,
                        effectorAfterSolve = v.solvedTip,
                        jointAfterPole = v.solvedMid,
                        effectorAfterPole = v.solvedTip,
                        poleTarget = v.pole,
                    )
                )
            }
            return NodeOutput.fromPoseWithRootMotionSource(virtualResult.pose, inputRootMotion, input)
        }

        // 获取 COMPONENT 空间姿态（已是 COMPONENT 时直接使用）
        val componentPose = if (inputPose.space == GraphPoseSpace.COMPONENT) inputPose else inputPose.toComponentSpace(model.origin)

        // The FABRIK path gets both poses: the original to sync the chain and the component pose
        // to write into. The two-bone path only needs the component pose plus the mixed weight for
        // blending.
        if (chain == null) {
            return evaluateWithTwoBoneIK(componentPose, evalDefinition, targetPos, model, inputRootMotion, input, mixed)
        } else {
            return evaluateWithCaliko(context, inputPose, componentPose, chain, evalDefinition, targetPos, model, inputRootMotion, input)
        }
    }

    /**
     * 使用 Caliko 求解 IK。
     *
     * 链从 inputPose 同步，求解结果写入 componentPose 后直接转回局部空间，无插值。
     */
    private fun evaluateWithCaliko(
        context: GraphContext,
        inputPose: PoseData,
        componentPose: PoseData,
        chain: FabrikChain3D,
        definition: IkChainDefinition,
        targetPos: Vec3,
        model: ModelInstance,
        inputRootMotion: RootMotionData?,
        inputSource: NodeOutput
    ): NodeOutput {
        // 同步当前姿态到链
        IkApplier.syncChainFromPose(chain, inputPose, definition.bonePathNames, model.origin)

        // 1. 伸缩控制
        val processedTarget = applyStretchingControl(chain, targetPos, definition)

        // 2. 转换目标位置到 Vec3f
        val target = Vec3f(processedTarget.x.toFloat(), processedTarget.y.toFloat(), processedTarget.z.toFloat())

        // 3. 求解
        chain.solveForTarget(target)

        // 4. 使用通用方法应用 Pole Target
        val poleTargetParam = getOptionalVec3Param("poleTarget", "pole_target", context)
            ?: getOptionalVec3Param("jointTarget", "joint_target", context)
        // Joint target space defaults to component. The pole vector comes from poleTarget, else
        // jointTarget, and the pole bone from poleTargetBone, else jointTargetReferenceBone.
        val jointTargetSpaceStr = getStringParam("jointTargetSpace", "joint_target_space", "component", context)
        val jointTargetSpace = cn.velvatec.tools.util.math.SpaceConversion.IkVectorSpace.fromString(jointTargetSpaceStr)
        val jointTargetReferenceBone = getOptionalStringParam("jointTargetReferenceBone", "joint_target_reference_bone", context)
        val poleTargetBoneParam = getOptionalStringParam("poleTargetBone", "pole_target_bone", context)
        val poleAngleDegParam = getOptionalFloatParam("poleAngleDeg", "pole_angle_deg", context)

        val poleTargetBone = poleTargetBoneParam ?: jointTargetReferenceBone
        // Runs after solveForTarget, so it works on the already solved chain, with the same
        // inputPose that was used for syncing.
        IkNodeUtils.applyPoleTargetIfNeeded(
            context,
            chain,
            definition,
            inputPose,
            poleTargetParam,
            jointTargetSpace,
            poleAngleDegParam,
            poleTargetBone,
        )

        // 5. 将求解结果写回姿态并转回局部空间
        val componentResult = IkApplier.applyIkResultToPoseData(componentPose, chain, definition, model.origin)
        val resultPose = componentResult.toLocalSpace(model.origin)

        return NodeOutput.fromPoseWithRootMotionSource(resultPose, inputRootMotion, inputSource)
    }

    /**
     * 应用伸缩控制
     *
     * - 不允许伸展（allowStretching=false，或 startStretchRatio>=1.0，或 maxStretchScale<=1.0）：
     *   目标距离截断到链长度以内
     * - 允许伸展：startStretchRatio × 链长度以内禁止伸缩（腿不变长）；
     *   超出后允许伸展，最长到 maxStretchScale × 链长度
     * - 距离变化极小时使用原目标位置
     *
     * @param chain FABRIK 链
     * @param targetPos 目标位置
     * @param definition IK 定义
     * @return 处理后的目标位置
     */
    private fun applyStretchingControl(
        chain: FabrikChain3D,
        targetPos: Vec3,
        definition: IkChainDefinition
    ): Vec3 {
        // A zero-length chain gives nothing to scale against, so the target is returned unchanged;
        // the same holds for a target sitting on the base below.
        val chainLength = chain.chainLength.toDouble()
        if (chainLength < 1e-5) return targetPos
        
        // Distances are measured from the FABRIK chain's base location as synced from the pose.
        val base = chain.baseLocation
        val basePos = Vec3(base.x.toDouble(), base.y.toDouble(), base.z.toDouble())
        
        val toTarget = targetPos.subtract(basePos)
        val targetDist = toTarget.length()
        if (targetDist < 1e-5) return targetPos
        
        // 计算允许的最大距离
        val maxAllowedDist = if (definition.allowStretching && definition.startStretchRatio < 1.0 && definition.maxStretchScale > 1.0) {
            // The 1e-4 floor keeps a ratio of 0 from giving a zero-length start band.
            val startStretchLen = (chainLength * definition.startStretchRatio).coerceAtLeast(1e-4)
            val maxStretchLen = chainLength * definition.maxStretchScale
            if (targetDist <= startStretchLen) {
                // startStretchRatio 内禁止伸缩：腿不变长。
                targetDist.coerceAtMost(chainLength - 1e-4)
            } else {
                // 超出后允许伸展，最长到 chainLength × maxStretchScale。
                targetDist.coerceIn(startStretchLen, maxStretchLen)
            }
        } else {
            // 不伸展：限制不可达目标
            targetDist.coerceAtMost(chainLength - 1e-4)
        }
        
        // 应用伸展控制
        // 使用小容差判断目标是否已在期望距离内，避免每帧微小重算导致的抖动
        val newTargetPos = if ((maxAllowedDist - targetDist) * (maxAllowedDist - targetDist) >= 1e-8) {
            // 需要调整目标距离
            val direction = toTarget.normalize()
            // Only the distance changes: the target moves along the base-to-target ray, keeping
            // its direction from the base. The squared test above leaves the original target
            // whenever the distance would change by less than 1e-4.
            basePos.add(direction.scale(maxAllowedDist))
        } else {
            targetPos
        }
        
        return newTargetPos
    }

    /**
     * 使用 Two-Bone IK 求解（Caliko 不可用时的 Fallback）
     */
    private fun evaluateWithTwoBoneIK(
        componentPose: PoseData,
        definition: IkChainDefinition,
        targetPos: Vec3,
        model: ModelInstance,
        inputRootMotion: RootMotionData?,
        inputSource: NodeOutput,
        influence: Float
    ): NodeOutput {
        // Clamped again here; a zero weight still converts the component pose back to local space,
        // so the output space matches every other exit.
        val weight = influence.coerceIn(0f, 1f)
        if (weight <= 0f) {
            val localPose = componentPose.toLocalSpace(model.origin)
            return NodeOutput.fromPoseWithRootMotionSource(localPose, inputRootMotion, inputSource)
        }

        // componentPose 已经是 COMPONENT 空间，构建可修改的骨骼变换表
        val boneTransforms = componentPose.boneTransforms.toMutableMap()

        val bonePathNames = definition.bonePathNames
        // Only the first three names are used, as root, mid and end; any further bones in the
        // chain are left as they are.
        if (bonePathNames.size < 3) {
            logger.warn("IkNode '{}' Two-Bone IK 需要至少 3 个骨骼，当前: {}", id, bonePathNames.size)
            val localPose = componentPose.toLocalSpace(model.origin)
            return NodeOutput.fromPoseWithRootMotionSource(localPose, inputRootMotion, inputSource)
        }

        // 提取层级结构（顶层、中层、末端）
        val rootBoneName = bonePathNames[0]
        val midBoneName = bonePathNames[1]
        val endBoneName = bonePathNames[2]

        // A bone missing from the pose is replaced by a default key rather than aborting the
        // solve.
        val rootTransform = boneTransforms[rootBoneName] ?: AnimationPlaybackKeyData()
        val midTransform = boneTransforms[midBoneName] ?: AnimationPlaybackKeyData()
        val endTransform = boneTransforms[endBoneName] ?: AnimationPlaybackKeyData()

        // 步骤 1: 计算骨骼长度
        val rootPos = rootTransform.position
        val midPos = midTransform.position
        val endPos = endTransform.position

        // Bone lengths come from the current component-space positions, so they follow the pose as
        // it arrives rather than any rest lengths.
        val upperLen = midPos.subtract(rootPos).length()
        val lowerLen = endPos.subtract(midPos).length()

        if (upperLen < 1e-5 || lowerLen < 1e-5) {
            logger.warn("IkNode '{}' 骨骼长度过短 (upper={}, lower={})，直接透传", id, upperLen, lowerLen)
            return NodeOutput.fromPoseWithRootMotionSource(componentPose.toLocalSpace(model.origin), inputRootMotion, inputSource)
        }

        // 步骤 2: Two-Bone IK 求解（目标已在 onEvaluate 层解析为 COMPONENT 空间）
        val result = solveTwoBoneIK(
            rootPos, midPos, endPos, targetPos,
            upperLen, lowerLen,
            rootTransform, midTransform,
                definition.allowStretching, definition.startStretchRatio.toDouble(), definition.maxStretchScale.toDouble()
        )

        // Null means the target coincides with the root, so the pose passes through.
        if (result == null) {
            return NodeOutput.fromPoseWithRootMotionSource(componentPose.toLocalSpace(model.origin), inputRootMotion, inputSource)
        }

        // 步骤 3: 应用结果
        val (newMidPos, newEndPos, newRootRot, newMidRot) = result

        // At full weight the solved values are used as they are. Otherwise positions are lerped
        // and rotations are slerped through quaternions, starting from the input values. The root
        // keeps its position and only rotates; the end keeps its rotation and only moves.
        val blendedRootRot = if (weight >= 1f) newRootRot else lerpRotation(rootTransform.rotation, newRootRot, weight.toDouble())
        val blendedMidPos = if (weight >= 1f) newMidPos else midTransform.position.lerp(newMidPos, weight.toDouble())
        val blendedMidRot = if (weight >= 1f) newMidRot else lerpRotation(midTransform.rotation, newMidRot, weight.toDouble())
        val blendedEndPos = if (weight >= 1f) newEndPos else endTransform.position.lerp(newEndPos, weight.toDouble())

        boneTransforms[rootBoneName] = rootTransform.copy(rotation = blendedRootRot)
        boneTransforms[midBoneName] = midTransform.copy(position = blendedMidPos, rotation = blendedMidRot)
        boneTransforms[endBoneName] = endTransform.copy(position = blendedEndPos)

        // 5. 构建最终的 component-space 姿态
        val componentResult = PoseData(
            GraphPoseSpace.COMPONENT,
            boneTransforms,
            componentPose.metadata
        )

        // 6. 转换回 local space 输出
        val resultPose = componentResult.toLocalSpace(model.origin)
        return NodeOutput.fromPoseWithRootMotionSource(resultPose, inputRootMotion, inputSource)
    }

    /**
     * 解析目标位置，所有返回路径统一输出 COMPONENT 空间。
     * 未提供可用的 targetPosition 时回退到地面贴合目标。
     */
    private fun resolveTargetPosition(context: GraphContext, definition: IkChainDefinition): Vec3? {
        // Effector space and reference bone apply only to plain vector-like targets; an empty
        // reference bone means the chain's end effector bone is used.
        val effectorSpaceStr = getStringParam("effectorSpace", "effector_space", "component", context)
        val effectorSpace = SpaceConversion.IkVectorSpace.fromString(effectorSpaceStr)
        val effectorReferenceBone = getStringParam("effectorReferenceBone", "effector_reference_bone", "", context).takeIf { it.isNotEmpty() }

        // 1. 统一参数提取（从数据端口读取或返回null）
        val targetParam = getAnyParam("targetPosition", "target_position", context)
        // Each supported form becomes a raw vector: Vec3, JOML Vector3f or Vector3d, a list of at
        // least three numbers, or a map with x, y and z keys in lower or upper case.
        if (targetParam != null) {
                val rawVec: Vec3? = when (targetParam) {
                    is Vec3 -> targetParam
                    is org.joml.Vector3f -> Vec3(targetParam.x.toDouble(), targetParam.y.toDouble(), targetParam.z.toDouble())
                    is org.joml.Vector3d -> Vec3(targetParam.x, targetParam.y, targetParam.z)
                    is List<*> -> {
                        if (targetParam.size >= 3) {
                            // A non-number among the first three list entries returns null from
                            // the whole method and skips the ground target. A list shorter than
                            // three or an incomplete map falls through to it instead. For example
                            // [1, "a", 2] yields no target, while [1, 2] tries foot placement.
                            val x = (targetParam[0] as? Number)?.toDouble() ?: return null
                            val y = (targetParam[1] as? Number)?.toDouble() ?: return null
                            val z = (targetParam[2] as? Number)?.toDouble() ?: return null
                            Vec3(x, y, z)
                        } else null
                    }
                    is Map<*, *> -> {
                        // Lower-case keys win over upper case, so a map such as {x: 1, Y: 2, z: 3}
                        // mixes both and still resolves.
                        val x = ((targetParam["x"] as? Number) ?: (targetParam["X"] as? Number))?.toDouble()
                        val y = ((targetParam["y"] as? Number) ?: (targetParam["Y"] as? Number))?.toDouble()
                        val z = ((targetParam["z"] as? Number) ?: (targetParam["Z"] as? Number))?.toDouble()
                        if (x != null && y != null && z != null) Vec3(x, y, z) else null
                    }
                    is cn.velvatec.animation.root_motion.warp.MotionWarpTarget -> {
                        // MotionWarpTarget 是世界空间目标，优先使用缓存的世界位置，否则使用静态位置
                        val worldPos = targetParam.cachedWorldPosition ?: targetParam.staticPosition
                        // This form is treated as world space regardless of effectorSpace and the
                        // reference bone; with neither position set it falls through to the ground
                        // target.
                        if (worldPos != null) {
                            return cn.velvatec.tools.util.math.SpaceConversion.positionToComponentSpace(
                                worldPos,
                                cn.velvatec.tools.util.math.SpaceConversion.IkVectorSpace.WORLD,
                                context.animatable,
                                pose = null,
                                model = context.modelController.model?.origin
                            )
                        }
                        null
                    }
                    else -> null
                }
                // The current input pose, and the reference bone or else the end effector bone,
                // are handed to the conversion along with the chosen space.
                if (rawVec != null) {
                    // 通用空间转换：到达 return 前已转为 COMPONENT 空间
                    val inputPose = getInputOrNull("inputPose")?.pose
                    return cn.velvatec.tools.util.math.SpaceConversion.positionToComponentSpace(
                        rawVec,
                        effectorSpace,
                        context.animatable,
                        inputPose,
                        context.modelController.model?.origin,
                        effectorReferenceBone ?: definition.endEffectorBone
                    )
                }
            }

        // 2. Auto Target（地面贴合）—— 所有返回路径统一输出 COMPONENT 空间
        val ikEnv = context.ikEnv ?: return null
        val endBone = definition.endEffectorBone ?: return null

        // The side comes from the end bone name. Left is tested first, so a name matching both
        // counts as left, and a name matching neither gets no target.
        val isLeft = endBone.contains("left", ignoreCase = true) || endBone.contains("_l")
        val isRight = endBone.contains("right", ignoreCase = true) || endBone.contains("_r")

        val footInfo = if (isLeft) ikEnv.leftFoot else if (isRight) ikEnv.rightFoot else null
        if (footInfo != null) {
            // 1. 检查是否禁用空中 IK
            val disableIkInAir = getBoolParam("disableIkInAir", "disable_ik_in_air", false, context)
            // An airborne foot is dropped only when disableIkInAir is set; otherwise its target is
            // used without the Y offset.
            if (!footInfo.isGrounded && disableIkInAir) return null

            // 2. 使用脚部目标点（已是 COMPONENT 空间），着地时加上 Y 偏移
            val basePos = footInfo.targetComponentPosition

            if (footInfo.isGrounded) {
                // Worked example: a grounded target at y = 0.2 with offsetY 0.05 becomes y = 0.25.
                return Vec3(basePos.x, basePos.y + footInfo.offsetY.toDouble(), basePos.z)
            } else {
                return basePos
            }
        }

        return null
    }

    private fun applyDebugOverrideIfNeeded(resolvedTarget: Vec3?, context: GraphContext): Vec3? {
        // 解析调试用的目标覆盖（如果有）
        val override = context.animController.getIKDebugOverride(id)
        val finalTarget = if (override != null) {
            // getIKDebugOverride 返回世界坐标，转换为 COMPONENT 空间
            val inputPose = getInputOrNull("inputPose")?.pose
            cn.velvatec.tools.util.math.SpaceConversion.positionToComponentSpace(
                override,
                cn.velvatec.tools.util.math.SpaceConversion.IkVectorSpace.WORLD,
                context.animatable,
                inputPose,
                context.modelController.model?.origin
            )
        } else {
            resolvedTarget
        }

        // 推送给客户端渲染（仅在有目标且为客户端时）
        if (finalTarget != null) {
            // The final target, overridden or not, is pushed to the debug bridge only when the
            // animatable has a level and that level is client-side.
            val level = context.animatable.animLevel
            if (level != null && level.isClientSide) {
                IkTargetDebugBridge.update(id, finalTarget, context.animatable)
            }
        }
        return finalTarget
    }

    // ========== 辅助方法 ==========

    /**
     * 解析 chain 参数（支持 String / List<String>），用于动态读取端口。
     */
    private fun parseChainParameter(context: GraphContext): List<String> {
        // List entries are stringified, and blank ones are dropped without trimming. A string is
        // split on commas and trimmed, so "thigh, shin ,foot" gives three names. Any other type
        // gives an empty list, which onInitialize rejects.
        return when (val rawChain = getParameter("chain", context)) {
            is List<*> -> rawChain.mapNotNull { it?.toString()?.takeIf { s -> s.isNotBlank() } }
            is String -> rawChain.split(",").map { it.trim() }.filter { it.isNotEmpty() }
            else -> emptyList()
        }
    }

    /**
     * 解析浮点参数
     */
    private fun parseFloatParameter(name: String, default: Float, context: GraphContext): Float {
        // Unlike the alias helpers, this reads the name directly without checking defaultParams,
        // and any exception from the read or conversion returns the default.
        return try {
            when (val value = getParameter(name, context)) {
                is Number -> value.toFloat()
                is String -> value.toFloatOrNull() ?: default
                else -> default
            }
        } catch (e: Exception) {
            default
        }
    }

    /**
     * 解析布尔参数
     */
    private fun parseBooleanParameter(name: String, default: Boolean, context: GraphContext): Boolean {
        // A number counts as true when its integer part is nonzero, so 0.5 is false. Strings
        // accept only "true" or "yes", case-insensitively, so "1" is false.
        return try {
            when (val value = getParameter(name, context)) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is String -> value.equals("true", ignoreCase = true) || value.equals("yes", ignoreCase = true)
                else -> default
            }
        } catch (e: Exception) {
            default
        }
    }

    /**
     * 使用 ModelInstance 构建 Caliko FabrikChain3D，并应用定义中的迭代参数。
     */
    private fun buildCalikoChain(definition: IkChainDefinition, model: cn.velvatec.model.ModelInstance, animatable: cn.velvatec.animation.AnimationAnimatable<*>): FabrikChain3D? {
        // The chain needs at least two bones; the builder may also return null, and onEvaluate
        // then uses the two-bone path.
        if (definition.bonePathNames.size < 2) return null

        val result = IkCalikoStructureBuilder.buildChainFromPath(
            animatable = animatable,
            chainId = definition.chainId,
            bonePathNames = definition.bonePathNames,
            modelOrigin = model.origin,
            jointConstraints = definition.jointConstraints
        ) ?: return null

        // 应用 IK 定义中的迭代参数
        result.maxIterationAttempts = definition.maxIterationAttempts
        // The iteration limit and distance threshold are copied from the definition onto the built
        // chain, so every later solveForTarget uses them.
        result.solveDistanceThreshold = definition.solveDistanceThreshold

        return result
    }

    // ========== Two-Bone IK 辅助类和方法 ==========

    /**
     * Two-Bone IK 求解结果
     */
    private data class TwoBoneIkSolution(
        val midPosition: Vec3,
        val endPosition: Vec3,
        val rootRotation: Vec3,
        val midRotation: Vec3
    )

    /**
     * Two-Bone IK 求解：根据目标位置、上骨骼长度和下骨骼长度，
     * 计算中间关节和末端的新位置。
     *
     * @return 求解结果，若目标与根骨骼几乎重合则返回 null。
     */
    private fun solveTwoBoneIK(
        rootPos: Vec3,
        midPos: Vec3,
        endPos: Vec3,
        targetPos: Vec3,
        upperLen: Double,
        lowerLen: Double,
        rootTransform: AnimationPlaybackKeyData,
        midTransform: AnimationPlaybackKeyData,
        allowStretching: Boolean,
        startStretchRatio: Double,
        maxStretchScale: Double
    ): TwoBoneIkSolution? {
        val toTarget = targetPos.subtract(rootPos)
        val targetDist = toTarget.length()

        /**
         * A target on the root gives no direction to aim along.
         */
        if (targetDist < 1e-5) return null

        val originalUpper = upperLen
        val originalLower = lowerLen
        val originalTotal = originalUpper + originalLower

        // 伸展控制
        var actualUpper = originalUpper
        var actualLower = originalLower
        var effectiveTargetDist = targetDist

        /**
         * Stretch example with bones of 1 and 1 (total 2), startStretchRatio 0.9 and
         * maxStretchScale 1.2. A target 2.2 away stays 2.2, and both bones scale by 1.1. A target
         * 1.9 away stays 1.9, but the scale floors at 1.0, so the bones keep their length and
         * bend. A target 3 away is cut to 2.4.
         */
        if (allowStretching && startStretchRatio < 1.0 && maxStretchScale > 1.0) {
            // validRatio 内禁止伸缩（腿不变长）；到达 validRatio 后允许伸展到 maxStretchScale。
            val startStretchLen = (originalTotal * startStretchRatio).coerceAtLeast(1e-4)
            if (targetDist > startStretchLen) {
                val maxStretchLen = originalTotal * maxStretchScale
                effectiveTargetDist = targetDist.coerceIn(startStretchLen, maxStretchLen)
                val scale = (effectiveTargetDist / originalTotal).coerceAtLeast(1.0)
                actualUpper = originalUpper * scale
                actualLower = originalLower * scale
            } else {
                // Inside the start band, or without stretching, the distance is kept between 1e-4
                // and just under full reach, so the law of cosines below always finds a slightly
                // bent solution.
                effectiveTargetDist = targetDist.coerceIn(1e-4, originalTotal - 1e-4)
            }
        } else {
            effectiveTargetDist = targetDist.coerceIn(1e-4, originalTotal - 1e-4)
        }

        val direction = toTarget.normalize()

        // 骨骼平面法向（退化时使用备用轴）
        val initialMidDir = midPos.subtract(rootPos).cross(endPos.subtract(midPos))
        /**
         * The bend-plane normal comes from the current upper and lower bone vectors. If they are
         * nearly parallel, it uses direction × up, and if the target also points straight up,
         * direction × X.
         */
        var planeNormal = if (initialMidDir.lengthSqr() < 1e-6) {
            val fallbackDir = direction.cross(Vec3(0.0, 1.0, 0.0))
            if (fallbackDir.lengthSqr() < 1e-6) direction.cross(Vec3(1.0, 0.0, 0.0)) else fallbackDir
        } else {
            initialMidDir
        }
        planeNormal = planeNormal.normalize()

        // 中间关节偏移方向
        var pvv = direction.cross(planeNormal)
        /**
         * pvv lies in the bend plane, perpendicular to the aim direction, and is the side the
         * middle joint is pushed toward; the up-axis fallback covers a degenerate cross product.
         */
        if (pvv.lengthSqr() < 1e-6) {
            pvv = planeNormal.cross(Vec3(0.0, 1.0, 0.0))
        }
        pvv = pvv.normalize()

        // Two-Bone IK 余弦定律
        val cosUpper = (actualUpper * actualUpper + effectiveTargetDist * effectiveTargetDist - actualLower * actualLower) /
                (2 * actualUpper * effectiveTargetDist)
        /**
         * Worked example with both bones 1 and target distance 1: cosUpper = (1 + 1 − 1) / 2 =
         * 0.5. The joint then lies 0.5 along the aim and sqrt(1 − 0.25) ≈ 0.866 to the side. The
         * clamp and maxOf keep rounding from leaving the valid range.
         */
        val cosClamped = cosUpper.coerceIn(-1.0, 1.0)
        val upperDist = actualUpper * cosClamped
        val upperDisplacement = kotlin.math.sqrt(maxOf(actualUpper * actualUpper - upperDist * upperDist, 0.0))

        val newMidPos = rootPos.add(direction.scale(upperDist)).add(pvv.scale(upperDisplacement))
        /**
         * The end is placed exactly at the adjusted distance along the aim, which differs from the
         * raw target whenever the distance was clamped or stretched.
         */
        val newEndPos = rootPos.add(direction.scale(effectiveTargetDist))

        // 计算新的骨骼方向和旋转
        val upperBoneDir = newMidPos.subtract(rootPos)
        /**
         * Rotations come from the new bone directions, while each bone keeps the roll from its
         * existing rotation.
         */
        val newRootRot = directionToEuler(upperBoneDir, rootTransform)

        val lowerBoneDir = newEndPos.subtract(newMidPos)
        val newMidRot = directionToEuler(lowerBoneDir, midTransform)

        return TwoBoneIkSolution(newMidPos, newEndPos, newRootRot, newMidRot)
    }

    /**
     * 从方向向量计算欧拉角（X 为俯仰，Y 为偏航，Z 保留原有滚转）
     */
    private fun directionToEuler(vector: Vec3, existing: AnimationPlaybackKeyData?): Vec3 {
        // A near-zero vector becomes ZERO, giving pitch and yaw of 0. Example: straight up (0, 1,
        // 0) gives pitch π/2 and yaw atan2(0, 0) = 0; along +Z it gives yaw π/2 and pitch 0.
        val dir = if (vector.lengthSqr() < 1e-8) Vec3.ZERO else vector.normalize()
        // Y轴旋转（绕Y轴）
        val y = kotlin.math.atan2(dir.z, dir.x)
        // X轴旋转（绕X轴）
        val horizontal = kotlin.math.sqrt(dir.x * dir.x + dir.z * dir.z)
        val x = kotlin.math.atan2(dir.y, horizontal)
        // Z轴旋转（不影响方向，保持原值）

        val z = existing?.rotation?.z ?: 0.0

        return Vec3(x, y, z)  // 保持 XYZ 顺序
    }

    /**
     * 插值两个旋转
     */
    private fun lerpRotation(a: Vec3, b: Vec3, t: Double): Vec3 {
        // 使用 ZYX 顺序将欧拉角转为四元数
        val qa = Quaternionf().rotateZYX(a.z.toFloat(), a.y.toFloat(), a.x.toFloat())
        // JOML's rotateZYX takes the Z, Y and X angles in that order, hence the reversed
        // arguments; slerp changes its receiver, so it runs on a copy of qa.
        val qb = Quaternionf().rotateZYX(b.z.toFloat(), b.y.toFloat(), b.x.toFloat())
        val result = Quaternionf(qa).slerp(qb, t.toFloat())

        // 转回欧拉角
        val euler = Vector3f()
        // The result vector holds the rotations about x, y and z in the same layout as the inputs.
        result.getEulerAnglesZYX(euler)

        return Vec3(euler.x.toDouble(), euler.y.toDouble(), euler.z.toDouble())
    }

    /**
     * A declared influence parameter overrides the foot curve; it has no alias, so the same name
     * is passed twice. Otherwise the curve for the end bone's side is used, and 1.0 when there is
     * no side or no curve value.
     */
    private fun resolveInfluence(context: GraphContext, definition: IkChainDefinition): Float {
        val influenceKey = pickParamKey("influence", "influence")
        if (influenceKey != null) {
            val raw = getFloatParameter(influenceKey, 1.0f, context)
            return raw.coerceIn(0f, 1f)
        }
        // 未配置 influence 时使用双脚 IK 权重曲线
        val curveValue = resolveFootIkCurve(context, definition.endEffectorBone)
        return (curveValue ?: 1.0f).coerceIn(0f, 1f)
    }

    private fun resolveFootIkCurve(context: GraphContext, endBoneName: String?): Float? {
        val footSide = resolveFootSideFromBoneName(endBoneName) ?: return null
        val curveName = when (footSide) {
            RotationFootSide.LEFT -> "spark_foot_ik_left"
            RotationFootSide.RIGHT -> "spark_foot_ik_right"
        }
        // Only a Float counts, so a missing curve or one stored as another type gives null.
        return context.curves[curveName] as? Float
    }

    private fun resolveFootSideFromBoneName(boneName: String?): RotationFootSide? {
        if (boneName == null) return null
        // The name is lower-cased first, so "Foot_L" matches left here; left wins when a name
        // matches both.
        val name = boneName.lowercase(Locale.ROOT)
        return when {
            name.contains("left") || name.contains("_l") -> RotationFootSide.LEFT
            name.contains("right") || name.contains("_r") -> RotationFootSide.RIGHT
            else -> null
        }
    }

    /**
     * Each field falls back to an empty, zero or false value when no definition was built.
     */
    override fun getDebugCustomData(): Map<String, Any?> {
        val def = chainDefinition
        return mapOf(
            "chainId" to (def?.chainId ?: ""),
            "boneCount" to (def?.bonePathNames?.size ?: 0),
            "isValid" to (def?.isValid ?: false),
            "hasCalikoChain" to (calikoChain != null),
            "influence" to (def?.influence ?: 0f),
            "allowStretching" to (def?.allowStretching ?: false),
            "lastTargetPosition" to lastTargetPosition?.let { mapOf("x" to it.x, "y" to it.y, "z" to it.z) }
        )
    }
}

/** The "fabrik_ik" node: the chain IK node, which solves with a FABRIK chain when the model gives one. */
typealias FabrikIkNode = IkNode

/** The "two_bone_ik" node: the chain IK node, which solves a two-bone chain analytically when no FABRIK chain is built. */
typealias TwoBoneIkNode = IkNode
