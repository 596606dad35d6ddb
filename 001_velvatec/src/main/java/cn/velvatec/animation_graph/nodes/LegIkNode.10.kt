package cn.velvatec.animation_graph.nodes

import cn.velvatec.animation.ik.solver.IkChainDefinition
import cn.velvatec.animation.ik.space.IkSpaceSolver
import cn.velvatec.animation.ik.target.IkFootTargetResolver
import cn.velvatec.animation.ik.target.IkFootTargetSource
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.data.PoseData
import cn.velvatec.animation_graph.debug.gizmo.IkDebugSupport
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.instance.NodeInstance
import cn.velvatec.tools.util.math.SpaceConversion
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory

open class LegIkNode : NodeInstance(), IkDebugSupport {

    companion object {
        private val logger = LoggerFactory.getLogger(LegIkNode::class.java)

        private fun shouldDebugTraceLog(): Boolean {
            return TRACE_LOGGING_ENABLED && logger.isDebugEnabled
        }

        private fun shouldTraceLog(traceThisFrame: Boolean): Boolean {
            return traceThisFrame || shouldDebugTraceLog()
        }
    }

    /** 左右腿标识，默认左腿 */
    private var legSide: PredictIkLegSide = PredictIkLegSide.LEFT

    private var effectorId: String = "left"

    private var lockedFootComponentPos: Vec3? = null

    private var ikTargetBoneOverride: String? = null

    private var lastAutoIkBonePosComponent: Vec3? = null
    private var lastAutoFootBonePosComponent: Vec3? = null

    /**
     * 解析目标位置（模型组件坐标系）
     */
    private fun resolveTargetPosition(context: GraphContext, definition: IkChainDefinition, inputPose: PoseData): ResolvedFootTarget? {
        // A teleport makes every frame-to-frame cache meaningless. Clearing the previous bone
        // positions, both latches and the last horizontal reference stops the next frame from
        // measuring deltas or freezing against a pre-teleport position.
        if (context.isTeleporting) {
            lastAutoIkBonePosComponent = null
            lastAutoFootBonePosComponent = null
            forcedFootHoldPlanarLatch.reset()
            forcedFootWorldLockLatch.reset()
            lastHorizontalReferenceComponent = null
        }

        val traceEveryNFrames = getIntParam(
            "traceEveryNFrames",
            "trace_every_n_frames",
            0,
            context
        ).coerceAtLeast(0)
        // A value of 0 (or a negative value, clamped to 0) turns periodic tracing off. With N=30,
        // frames 0, 30, 60 and so on are traced at info level even when debug logging is off.
        val traceThisFrame = traceEveryNFrames > 0 &&
            context.animController.ikSamplingDebugFrameIndex % traceEveryNFrames == 0L

        // 1) 显式 targetPosition（最高优先级）
        val effectorSpaceStr = getStringParam("effectorSpace", "effector_space", "component", context)
        val effectorSpace = SpaceConversion.IkVectorSpace.fromString(effectorSpaceStr)
        val targetPosParam = getAnyParam("targetPosition", "target_position", context)
        if (targetPosParam != null) {
            val parsedVec3 = parseVec3(targetPosParam)
            if (parsedVec3 != null) {
                // The squared-length test treats anything shorter than 1e-5 units as the zero
                // vector. This lets an unset default of (0,0,0) be told apart from a real target.
                val isZeroVec = parsedVec3.lengthSqr() < 1e-10
                val useExplicitTarget = getBoolParam("useExplicitTarget", "use_explicit_target", false, context)

                // 防御：targetPosition=(0,0,0) 且未显式启用时视为“未配置”，不要直接拉到模型 component origin。
                if (!isZeroVec || useExplicitTarget) {
                    val model = context.modelController.model
                    val componentPos = SpaceConversion.positionToComponentSpace(
                        parsedVec3,
                        effectorSpace,
                        context.animatable,
                        inputPose,
                        model?.origin,
                        definition.endEffectorBone
                    )
                    if (shouldDebugTraceLog()) {
                        logger.debug(
                            "LegIkNode '{}' resolveTargetPosition: explicit targetPosition={}, space={} -> component={}",
                            id, parsedVec3, effectorSpace, componentPos
                        )
                    }
                    // An explicit target returns early, so ik_env, the typed target and the
                    // foot-bone heuristics are all skipped. It is always reported as grounded and
                    // never as swinging, with no vertical offset.
                    return ResolvedFootTarget(componentPos, componentPos, 0f, false, true, false)
                }

                if (shouldDebugTraceLog()) {
                    logger.debug(
                        "LegIkNode '{}' resolveTargetPosition: explicit targetPosition ignored (zero & useExplicitTarget=false)",
                        id
                    )
                }
            } else if (shouldDebugTraceLog()) {
                logger.debug("LegIkNode '{}' resolveTargetPosition: explicit targetPosition parse failed (raw={})", id, targetPosParam)
            }
        }

        // 2) IK 环境
        val ikEnv = context.ikEnv
        if (ikEnv == null) {
            if (shouldDebugTraceLog()) logger.debug("LegIkNode '{}' resolveTargetPosition: ikEnv is null", id)
            return null
        }
        val ikGroup = getOptionalStringParam("ikGroup", "ik_group", context)
        val effectorIdParam = getOptionalStringParam("effectorId", "effector_id", context)
        // A blank or whitespace-only effectorId param falls back to the node's own effectorId. The
        // name is trimmed and lowercased before the lookup.
        val resolvedEffectorId = effectorIdParam?.trim()?.lowercase()?.takeIf { it.isNotBlank() } ?: effectorId
        val resolvedSide = legSide.name.lowercase()

        // 若提供类型化 ik_target (IkTarget)，直接采用；alpha 未达到 0.999 时按摆动处理
        val typedTarget = resolveLegIkTypedIkTarget(
            context = context,
            effectorId = resolvedEffectorId,
            side = resolvedSide
        )
        if (typedTarget != null) {

            // 将 typedTarget 转换到组件空间
            val typedSpace = SpaceConversion.IkVectorSpace.fromString(
                typedTarget.target.space,
                SpaceConversion.IkVectorSpace.WORLD
            )
            val typedComponentPos = SpaceConversion.positionToComponentSpace(
                typedTarget.target.position,
                typedSpace,
                context.animatable,
                inputPose,
                context.modelController.model?.origin,
                definition.endEffectorBone
            )

            val alpha = typedTarget.alpha.coerceIn(0f, 1f)
            // An alpha below 0.999 marks the foot as swinging. This also covers alpha values that
            // were clamped up from negative numbers to 0.
            return ResolvedFootTarget(typedComponentPos, typedComponentPos, 0f, false, true, alpha < 0.999f)
        }
        val footInfo = ikEnv.resolveEffectorFoot(ikGroup, resolvedEffectorId)
        if (footInfo == null) {
            if (shouldDebugTraceLog()) logger.debug(
                "LegIkNode '{}' resolveTargetPosition: ikEnv.resolveEffectorFoot returned null (ikGroup={}, effectorId={}, legSide={})",
                id, ikGroup, resolvedEffectorId, legSide
            )
            return null
        }

        // 若只想在落地时启用 IK（disable_ik_in_air=true），这里在空中直接禁用。
        val disableIkInAir = getBoolParam("disableIkInAir", "disable_ik_in_air", false, context)
        // This returns null only when disableIkInAir is set. Otherwise an airborne foot still gets
        // a target, with applyOffset ignored further down.
        if (!footInfo.isGrounded && disableIkInAir) {
            if (shouldDebugTraceLog()) logger.debug(
                "LegIkNode '{}' resolveTargetPosition: disabled in air (isGrounded=false, disableIkInAir=true)",
                id
            )
            return null
        }

        val ikTargetBoneName = getOptionalStringParam("ikTargetBone", "ik_target_bone", context)
            ?: ikTargetBoneOverride

        val model = context.modelController.model
        // RIG pass 期间且本 tick 采样来源为 GRAPH_RIGPASS 时，优先采用 ik_env 目标。
        val preferIkEnvTarget = context.graphDefinition.rigPassEnabled && context.animController.ikSamplingSourceThisTick == AnimationPlaybackController.IkSamplingSource.GRAPH_RIGPASS

        var baseSource = "IK_ENV"

        val footTargetSourceStr = getStringParam("footTargetSource", "foot_target_source", "auto", context)
        val footTargetSource = IkFootTargetSource.parse(footTargetSourceStr)
        val rawVirtualOffsetLocal = getAnyParam("virtualTargetOffsetLocal", "virtual_target_offset_local", context)
        val virtualTargetOffsetLocal = parseVec3(rawVirtualOffsetLocal) ?: Vec3.ZERO

        // Bone-space raw positions (model component space)
        var ikBonePosComponent: Vec3? = null
        var footBonePosComponent: Vec3? = null
        var virtualBonePosComponent: Vec3? = null

        // auto mode heuristic inputs
        var autoIkLooksUnanimated: Boolean? = null
        var autoIkDeltaSq: Double? = null
        var autoFootDeltaSq: Double? = null

        // pose pivot (current frame)
        var resolvedPosePivot: Vec3? = null

        // The pivot stays null without a model. In that case selectBaseTarget has to manage with
        // ik_env data alone, and the bone positions are reported as null.
        val resolvedPivot = if (model != null) {
            val boneTransformCache = mutableMapOf<String, IkSpaceSolver.IkGlobalTransform?>()
            val ikBone = resolveBoneTransform(inputPose, model, boneTransformCache, ikTargetBoneName)
            ikBonePosComponent = ikBone?.pivotPosition

            // Foot bone: the chain's end-effector bone, else the last bone of the chain.
            val footBoneName = definition.endEffectorBone ?: definition.bonePathNames.lastOrNull()
            val footBone = resolveBoneTransform(inputPose, model, boneTransformCache, footBoneName)
            footBonePosComponent = footBone?.pivotPosition
            // The virtual target is built only when there is a foot bone and the offset is
            // non-zero (longer than 1e-5). When footBonePosComponent is non-null, footBone is
            // non-null too, which is what makes the !! safe.
            virtualBonePosComponent = if (footBonePosComponent != null && virtualTargetOffsetLocal.lengthSqr() > 1e-10) {
                IkFootTargetResolver.applyLocalOffsetToBonePivot(
                    bonePivotComponent = footBonePosComponent,
                    boneTransform = footBone!!.rotation,
                    offsetLocal = virtualTargetOffsetLocal
                )
            } else {
                null
            }

            // Frame-to-frame deltas are skipped while teleporting or when a bone position is missing.
            val hasAutoInputs = !context.isTeleporting && ikBonePosComponent != null && footBonePosComponent != null
            autoIkDeltaSq = if (hasAutoInputs && lastAutoIkBonePosComponent != null) {
                lastAutoIkBonePosComponent!!.distanceToSqr(ikBonePosComponent)
            } else {
                null
            }

            autoFootDeltaSq = if (hasAutoInputs && lastAutoFootBonePosComponent != null) {
                lastAutoFootBonePosComponent!!.distanceToSqr(footBonePosComponent)
            } else {
                null
            }

            // Heuristics (auto mode only): the IK target bone looks unanimated when it stays
            // still while the foot bone moves.
            autoIkLooksUnanimated = if (footTargetSource == IkFootTargetSource.AUTO && hasAutoInputs) {
                val ikDeltaSq = autoIkDeltaSq
                val footDeltaSq = autoFootDeltaSq
                // Auto-mode test: "unanimated" means the foot moved at least 1e-4 squared units
                // (0.01 units) since last frame while the IK bone moved at most 1e-6 squared
                // (0.001 units). For example, foot delta 0.0004 and IK delta 0 gives true; if
                // either delta is null the result is false.
                ikDeltaSq != null && footDeltaSq != null && footDeltaSq >= 1e-4 && ikDeltaSq <= 1e-6
            } else {
                null
            }

            // Update cached values AFTER heuristic evaluation.
            lastAutoIkBonePosComponent = ikBonePosComponent
            lastAutoFootBonePosComponent = footBonePosComponent

            val ikTargetIsChildMarker = isBoneDescendantOf(model.origin, ikTargetBoneName, footBoneName)

            IkFootTargetResolver.resolve(
                ikBonePositionComponent = ikBonePosComponent,
                footBonePositionComponent = footBonePosComponent,
                virtualBonePositionComponent = virtualBonePosComponent,
                source = footTargetSource,
                heuristics = IkFootTargetResolver.IkFootTargetHeuristics(
                    autoIkLooksUnanimated = autoIkLooksUnanimated == true,
                    ikTargetIsChildMarker = ikTargetIsChildMarker
                )
            )
        } else {
            null
        }

        val forcedAlphaOuter = resolveForcedFootLockAlpha(context)

        // Mesh-offset 补偿：只忽略“纯 mesh_offset_y 变化”带来的世界坐标跳变。
        // - 若 IK 环境采样快照有效：按采样时刻到当前的 mesh_offset_y delta 做差分补偿（不依赖历史状态）。
        // - 若快照过期或来自未来：不做补偿。
        val nowTick = resolveCurrentGameTick(context)
        val nowFrame = context.animController.ikSamplingDebugFrameIndex
        val snapshotTick = ikEnv.snapshotTick
        val snapshotFrame = ikEnv.snapshotFrame
        val snapshotTickOffset = if (nowTick != null) {
            nowTick - snapshotTick
        } else {
            null
        }
        val snapshotFrameOffset = nowFrame - snapshotFrame
        // Unknown game tick counts as comparable.
        val snapshotComparable = snapshotTickOffset?.let { it in -1L..2L } ?: true
        val snapshotTimingState = when {
            snapshotTickOffset == null -> "unknown"
            snapshotComparable -> "ok"
            snapshotTickOffset < -1L -> "future_drop"
            else -> "stale_drop"
        }

        // A grounded foot counts as swinging when a step is scheduled, or when step progress lies
        // strictly inside (0.001, 0.999). An airborne foot is never counted as swinging here.
        val isSwing = footInfo.isGrounded &&
            (footInfo.nextStepTime > 0.001f || (footInfo.stepProgress > 0.001f && footInfo.stepProgress < 0.999f))
        resolvedPosePivot = resolvedPivot
        val targetSelection = selectBaseTarget(footInfo, resolvedPivot, isSwing, preferIkEnvTarget)
        val baseTargetComponent = targetSelection.baseTargetComponent
        val verticalOnlyTarget = getBoolParam("verticalOnlyTarget", "vertical_only_target", false, context)

        val horizontalReferenceRaw = resolveHorizontalReferenceComponent(
            baseTargetComponent = baseTargetComponent,
            applyOffset = targetSelection.applyOffset,
            posePivotComponent = resolvedPosePivot,
            targetComponentPosition = footInfo.targetComponentPosition
        )

        // While forced foot hold is active, freeze the horizontal reference.
        val horizontalReferenceComponent = forcedFootHoldPlanarLatch.resolve(
            shouldFreeze = forcedAlphaOuter != null && forcedAlphaOuter > 0f,
            candidate = horizontalReferenceRaw,
            previousUnfrozen = lastHorizontalReferenceComponent,
            finalComponentSnapshot = lockedFootComponentPos
        )
        // The raw reference is remembered only while no forced hold is active. This way, when the
        // hold releases, previousUnfrozen is the value from just before the freeze and not a
        // frozen-period value.
        if (forcedAlphaOuter == null || forcedAlphaOuter <= 0f) {
            lastHorizontalReferenceComponent = horizontalReferenceRaw
        }

        baseSource = targetSelection.source

        // When the snapshot falls outside the timing window, no mesh-offset compensation is
        // applied. A non-finite delta also falls back to 0 so that NaN cannot reach the target.
        val meshDeltaY = if (!snapshotComparable) {
            0.0
        } else {
            val d = ikEnv.meshDeltaY(context.animController.meshTranslationOffset.y)
            if (!d.isFinite()) 0.0 else d
        }

        // offset：启用 applyOffset 且已落地时，由采样目标的世界 Y 与 baseTarget 的世界 Y 计算垂直偏移。
        var offsetY = 0f
        if (targetSelection.applyOffset && footInfo.isGrounded) {
            // A stale snapshot uses the sampled offsetY on its own. A comparable snapshot adds the
            // world-Y gap between the mesh-corrected sample target and the base target. For
            // example, offsetY 0.1, corrected target Y 64.3 and base Y 64.0 give 0.4.
            offsetY = if (!snapshotComparable) {
                val v = footInfo.offsetY
                if (v.isFinite()) v else 0f
            } else {
                val baseTargetWorldY = componentToWorld(context, baseTargetComponent).y
                val targetWorldY = footInfo.targetWorldPosition.y
                // 目标点前移 mesh delta（仅补偿 mesh_offset_y 纯变化）
                val correctedTargetWorldY = targetWorldY + meshDeltaY
                val v = footInfo.offsetY + (correctedTargetWorldY - baseTargetWorldY).toFloat()
                if (v.isFinite()) v else 0f
            }
        }

        if (shouldTraceLog(traceThisFrame)) {
            val f = context.animController.ikSamplingDebugFrameIndex
            val t = context.animController.ikSamplingDebugLastGameTime ?: -1L
            val baseTargetWorldY = componentToWorld(context, baseTargetComponent).y
            val message = "[IK Target] frame={} tick={} node={} leg={} ikGroup={} grounded={} baseSource={} baseTargetComponent={} horizontalReferenceComponent={} verticalOnlyTarget={} baseWorldY={} sampleTargetWorldY={} rawOffsetY={} finalOffsetY={} foot_target_source={} virtual_target_offset_local={} ikTargetBone={} ikBonePosComponent={} footBonePosComponent={} virtualBonePosComponent={} autoIkLooksUnanimated={} autoIkDeltaSq={} autoFootDeltaSq={} resolvedPosePivot={} meshSampleOffY={} meshCurrentOffY={} meshDeltaY={} ikEnvTargetComponent={} visualTargetComponent={} visualTargetWorld={} applyOffset={}"
            val args = arrayOf<Any?>(
                f,
                t,
                id,
                legSide.name,
                ikGroup,
                footInfo.isGrounded,
                baseSource,
                baseTargetComponent,
                horizontalReferenceComponent,
                verticalOnlyTarget,
                "%.6f".format(baseTargetWorldY),
                "%.6f".format(footInfo.targetWorldPosition.y + meshDeltaY),
                "%.6f".format(footInfo.offsetY),
                "%.6f".format(offsetY),
                footTargetSource.name.lowercase(),
                virtualTargetOffsetLocal,
                ikTargetBoneName,
                ikBonePosComponent,
                footBonePosComponent,
                virtualBonePosComponent,
                autoIkLooksUnanimated,
                autoIkDeltaSq?.let { "%.6f".format(it) },
                autoFootDeltaSq?.let { "%.6f".format(it) },
                resolvedPosePivot,
                "%.6f".format(ikEnv.meshOffsetYAtSample.toDouble()),
                "%.6f".format(context.animController.meshTranslationOffset.y),
                "%.6f".format(meshDeltaY),
                footInfo.targetComponentPosition,
                footInfo.visualTargetComponentPosition,
                footInfo.visualTargetWorldPosition,
                targetSelection.applyOffset
            )
            // Trace output goes to debug when debug tracing is on. Otherwise the every-N-frames
            // trace is written at info level so that it shows up without debug logging.
            if (shouldDebugTraceLog()) {
                logger.debug(message, *args)
            } else {
                logger.info(message, *args)
            }
        }

        return ResolvedFootTarget(
            baseTargetComponent = baseTargetComponent,
            horizontalReferenceComponent = horizontalReferenceComponent,
            offsetY = offsetY,
            applyOffset = targetSelection.applyOffset,
            isGrounded = footInfo.isGrounded,
            isSwing = isSwing
        )
    }

    /**
     * The two latches are reset on teleport, along with lastHorizontalReferenceComponent.
     */
    private val forcedFootHoldPlanarLatch = ForcedFootHoldPlanarLatch()

    private val forcedFootWorldLockLatch = ForcedFootWorldLockLatch()

    /** 上一次未冻结时的水平参考点。 */
    private var lastHorizontalReferenceComponent: Vec3? = null
}
