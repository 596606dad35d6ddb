/*
 * Adjusts per-bone transforms of living entities by handling AnimationBoneUpdateEvent and
 * rewriting event.newTransform, which later handlers read and may overwrite. The head handler
 * first adds a share of head yaw to the body bone of the head and adds the leg lag rotation to its
 * configured bone. For the "head" bone it then solves a look rotation from view pitch and yaw and
 * blends it with the animated rotation through the bone's head-look blend state. Other handlers
 * turn and shift the root bone of sleeping entities and, at lowest priority, lock root-motion axes
 * to the previous transform. resolveRenderHeadRotation repeats the head solve per render frame
 * using interpolated parent poses.
 */
package cn.velvatec.animation.vanilla

import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.event.AnimationBoneUpdateEvent
import cn.velvatec.animation.playback.data.AnimationPlaybackKeyData
import cn.velvatec.animation.rotation.RotationTurnSystem
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.model.ModelInstance
import cn.velvatec.model.origin.ModelOriginBone
import cn.velvatec.model.pose.ModelBonePose
import cn.velvatec.tools.util.math.RotationMath
import cn.velvatec.tools.util.math.toEuler
import cn.velvatec.tools.util.math.toRadians
import kotlin.math.abs
import net.minecraft.core.Direction
import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.Pose
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import org.joml.Matrix4f
import org.joml.Quaternionf

/**
 * Adds a rotation given in degrees to the transform's rotation in radians, keeping position and
 * scale. If any component is NaN or infinite, the transform is returned unchanged. For example (0,
 * 90, 0) adds about 1.5708 to the Y rotation.
 */
fun applyLegDirectionLagBoneRotation(
    transform: AnimationPlaybackKeyData,
    rotationDegrees: Vec3,
): AnimationPlaybackKeyData {
    if (!rotationDegrees.x.isFinite() ||
        !rotationDegrees.y.isFinite() ||
        !rotationDegrees.z.isFinite()
    ) {
        return transform
    }

    return transform.copy(
        rotation = transform.rotation.add(rotationDegrees.scale((Math.PI / 180.0).toFloat().toDouble())),
    )
}

object VanillaBoneUpdateHandler {
    /**
     * Runs for every bone of entities that are both LivingEntity and AnimationEntityAnimatable.
     * The body-share and leg-lag steps match their own bone names, and the rest of the method
     * applies only to the bone named "head".
     */
    @SubscribeEvent
    private fun head(event: AnimationBoneUpdateEvent) {
        val animatable = event.model.animatable
        if (animatable !is AnimationEntityAnimatable<*> || animatable !is LivingEntity) return

        val oldTransform = event.oldTransform
        val graphController = animatable.animController.graphAnimationController
        val turnSystem = graphController?.turnSystem
        // Body share writes from originNewTransform, and leg lag then adds to whatever
        // newTransform holds. On a bone they share, the two rotations stack.
        applyHeadLookBodyShare(event, animatable, graphController, turnSystem)
        // 腿部方向滞后：将 graph 参数中的旋转写入配置的骨骼。
        applyLegDirectionLag(event, graphController)

        if (event.bonePose.name == "head") {
            val headLookEnabled = turnSystem?.isHeadLookAllowed(
                graphController?.getGraphParameter("spark.locomotion.head_look_enabled")
            ) ?: true
            resolveHeadLookMode(
                graphController?.getGraphParameter("spark.locomotion.head_look_mode")
            )
            val headLookAnimationWeight = resolveHeadLookAnimationWeight(
                graphController?.getGraphParameter("spark.locomotion.head_look_animation_weight")
            )
            resolveHeadLookBodyRatio(
                graphController?.getGraphParameter("spark.locomotion.head_look_body_ratio")
            )
            // With no turn system, head look counts as allowed. It is treated as disabled only
            // when an enabled turn system rejects it.
            val graphHeadLookDisabled = turnSystem != null &&
                turnSystem.enabled &&
                !headLookEnabled
            // In ALS mode, yaw and pitch come from the turn system instead of the entity's head
            // and body angles.
            val alsHeadActive = turnSystem != null &&
                turnSystem.enabled &&
                headLookEnabled &&
                turnSystem.enableAlsHeadRotation
            // The graph flag counts as true for true, any non-zero number, or the strings "true"
            // (any case) and "1". Anything else, including null, counts as false.
            val alsHeadInGraph = if (alsHeadActive) {
                when (val value = graphController?.getGraphParameter("als_head_in_graph")) {
                    is Boolean -> value
                    is Number -> value.toDouble() != 0.0
                    is String -> value.equals("true", ignoreCase = true) || value == "1"
                    else -> false
                }
            } else {
                false
            }

            // Disabled head look restores the animated transform and resets the blend state, so no
            // view rotation is blended into this bone.
            if (graphHeadLookDisabled) {
                event.bonePose.headLookRotationBlendState.reset()
                event.newTransform = event.originNewTransform
                return
            }

            // Yaw is taken relative to the body: yHeadRot 30 and yBodyRot 10 give -20 degrees.
            val headLocalDeg = if (alsHeadActive) {
                -turnSystem.headYawAngle
            } else {
                -animatable.yHeadRot + animatable.yBodyRot
            }
            val pitchDeg = if (alsHeadActive) {
                -turnSystem.headPitchAngle
            } else {
                -animatable.xRot
            }

            // When the graph drives the ALS head, newTransform stays as the graph produced it and
            // only the blend state is reset.
            if (alsHeadInGraph) {
                event.bonePose.headLookRotationBlendState.reset()
                return
            }

            // The turn system's explicit yaw limit, or null when there is no turn system, is
            // passed on in degrees and converted to radians for the solver.
            val headViewLimit = turnSystem?.resolveExplicitHeadViewYawLimit()
            val viewHeadRotation = compensatedHeadLookRotation(
                event = event,
                headPitchDeg = pitchDeg,
                headLocalYawDeg = headLocalDeg,
                maxYawDeg = headViewLimit,
                bodyGroupName = turnSystem?.currentHeadLookBodyGroup(),
                animationRotation = event.originNewTransform.rotation,
                player = animatable,
                scope = if (animatable.level().isClientSide) "client" else "server"
            )
            // The blend state combines the solved view rotation with the animated rotation by the
            // animation weight, using the previous rotation as reference. Only rotation changes;
            // position and scale come from the animated transform.
            val finalHeadRotation = event.bonePose.headLookRotationBlendState.update(
                viewRotation = viewHeadRotation,
                animationRotation = event.originNewTransform.rotation,
                animationWeight = headLookAnimationWeight,
                referenceRotation = oldTransform.rotation
            )
            event.newTransform = AnimationPlaybackKeyData(
                event.originNewTransform.position,
                finalHeadRotation,
                event.originNewTransform.scale
            )
        }
    }

    /**
     * Yaws the body bone of the head by ratio × (1 − animation weight) × the head's local yaw.
     * With ratio 0.5, weight 0.2 and a local yaw of -20 degrees, the bone gets -8 degrees (about
     * -0.1396 rad) added to its animated Y rotation.
     */
    private fun applyHeadLookBodyShare(
        event: AnimationBoneUpdateEvent,
        animatable: LivingEntity,
        graphController: GraphAnimationController?,
        turnSystem: RotationTurnSystem?
    ) {
        // 外部旋转所有者激活时，不叠加 body 份额。
        if (turnSystem?.externalRotationOwnerActive == true) return

        val ratio = resolveHeadLookBodyRatio(
            graphController?.getGraphParameter("spark.locomotion.head_look_body_ratio")
        )
        // A ratio of zero or below, which includes a missing or unparsable parameter, turns the
        // share off.
        if (ratio <= 0f) return

        val bodyBoneName = resolveHeadLookBodyBoneName(
            event = event,
            configuredName = turnSystem?.currentHeadLookBodyGroup()
        ) ?: return

        // The name match ignores case.
        if (!event.bonePose.name.equals(bodyBoneName, ignoreCase = true)) return

        val headLookEnabled = turnSystem?.isHeadLookAllowed(
            graphController?.getGraphParameter("spark.locomotion.head_look_enabled")
        ) ?: true
        // A disallowed head look stops the share only when the turn system is enabled, matching
        // the head path.
        if (turnSystem?.enabled == true && !headLookEnabled) return

        val headLookAnimationWeight = resolveHeadLookAnimationWeight(
            graphController?.getGraphParameter("spark.locomotion.head_look_animation_weight")
        )
        val viewRotationWeight = (1f - headLookAnimationWeight).coerceIn(0f, 1f)
        // A full animation weight leaves no room for the view rotation, so the bone keeps its
        // transform.
        if (viewRotationWeight <= 1e-4f) return

        // 与 head 使用相同的偏航来源：启用转向系统时优先使用其头部角度。
        val headLocalDeg = if (turnSystem != null && turnSystem.enabled && turnSystem.enableAlsHeadRotation) {
            -turnSystem.headYawAngle
        } else {
            -animatable.yHeadRot + animatable.yBodyRot
        }

        // wrapDegrees keeps the shared yaw within one turn before it is converted to radians.
        val yawDeg = Mth.wrapDegrees(headLocalDeg * ratio * viewRotationWeight)
        val yawRad = yawDeg.toDouble() * Mth.DEG_TO_RAD
        // A yaw within 1e-5 rad leaves newTransform untouched instead of writing a copy of the
        // animated transform.
        if (abs(yawRad) > 1e-5) {
            event.newTransform = event.originNewTransform.run {
                AnimationPlaybackKeyData(
                    position,
                    rotation.add(Vec3(0.0, yawRad, 0.0)),
                    scale
                )
            }
        }
    }

    /**
     * 当控制器启用腿部方向滞后时，将 graph 参数中的旋转向量应用到配置的骨骼。
     * 参数 key: "locomotion_leg_direction_lag_rotation"，应为 Vec3。
     */
    private fun applyLegDirectionLag(
        event: AnimationBoneUpdateEvent,
        graphController: GraphAnimationController?
    ) {
        // A missing controller or config, a disabled config, or a different bone name leaves the
        // transform as it is. The name match ignores case.
        val config = graphController?.legDirectionLagConfig() ?: return
        if (!config.enabled) return
        if (!event.bonePose.name.equals(config.boneGroup, ignoreCase = true)) return

        val rotationValue = graphController.getGraphParameter("locomotion_leg_direction_lag_rotation")
        // Only a Minecraft Vec3 value is applied. Any other type, or null, skips the bone.
        val rotation = rotationValue as? net.minecraft.world.phys.Vec3 ?: return

        event.newTransform = applyLegDirectionLagBoneRotation(event.newTransform, rotation)
    }

    /**
     * Returns null when no name is configured and the model either has no "head" bone or that bone
     * has no parent. A null result makes the body share skip.
     */
    private fun resolveHeadLookBodyBoneName(
        event: AnimationBoneUpdateEvent,
        configuredName: String?
    ): String? {
        // 优先使用显式配置，否则取 head 骨骼的父骨骼。
        val explicit = configuredName?.trim()?.takeIf { it.isNotEmpty() }
        if (explicit != null) return explicit

        val orientationBone = event.model.origin.getBone("head") ?: return null
        val parentBone = orientationBone.parent ?: return null
        return parentBone.name
    }

    private enum class HeadLookMode(
        val id: String
    ) {
        VIEW("view"),
        ANIMATION("animation"),
        ADDITIVE("additive")
    }

    /**
     * A map is read by its "mode" key, then by "value". The token is trimmed, lower-cased, and has
     * hyphens and spaces turned into underscores before matching. Unrecognised input, including
     * null, gives VIEW.
     */
    private fun resolveHeadLookMode(value: Any?): HeadLookMode {
        val raw = when (value) {
            is Map<*, *> -> value["mode"] ?: value["value"]
            else -> value
        }

        val token = raw?.toString()?.trim()?.lowercase()?.replace('-', '_')?.replace(' ', '_')
        return when (token) {
            "animation", "anim", "\u4f7f\u7528\u52a8\u753b", "\u5173\u95ed", "off", "disable", "disabled", "false" -> HeadLookMode.ANIMATION
            "additive", "\u53e0\u52a0", "\u6df7\u5408", "mixed", "blend", "add" -> HeadLookMode.ADDITIVE
            else -> HeadLookMode.VIEW
        }
    }

    /**
     * Accepts numbers, numeric strings, booleans (true → 1, false → 0), or a map holding "weight"
     * or else "animation_weight". The result is clamped to [0, 1], and null, unparsable or
     * non-finite input gives 0. So "1.5" gives 1 and "abc" gives 0.
     */
    private fun resolveHeadLookAnimationWeight(value: Any?): Float {
        return when (value) {
            is Number -> value.toFloat()
            is String -> value.trim().toFloatOrNull()
            is Boolean -> if (value) 1f else 0f
            is Map<*, *> -> resolveHeadLookAnimationWeight(value["weight"] ?: value["animation_weight"])
            else -> null
        }
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?: 0f
    }

    /**
     * Parses like the animation weight, but reads a map by "ratio" and then "value". A missing
     * parameter gives a ratio of 0.
     */
    private fun resolveHeadLookBodyRatio(value: Any?): Float {
        return when (value) {
            is Number -> value.toFloat()
            is String -> value.trim().toFloatOrNull()
            is Boolean -> if (value) 1f else 0f
            is Map<*, *> -> resolveHeadLookBodyRatio(value["ratio"] ?: value["value"])
            else -> null
        }
            ?.takeIf { it.isFinite() }
            ?.coerceIn(0f, 1f)
            ?: 0f
    }

    /**
     * Render-time version of the head path. Returns null when the animatable is not a living
     * animated entity, has no render frame cache for the tick, or the bone is not in the origin
     * model. Returns animationRotation as it is when head look is disabled or the graph drives the
     * ALS head.
     */
    internal fun resolveRenderHeadRotation(
        model: ModelInstance,
        bonePose: ModelBonePose,
        animationRotation: Vec3,
        referenceRotation: Vec3,
        partialTick: Float
    ): Vec3? {
        val player = model.animatable as? LivingEntity
        val animatable = model.animatable as? AnimationEntityAnimatable<*>
        if (player == null || animatable == null) return null
        val graphController = animatable.animController.graphAnimationController
        val turnSystem = graphController?.turnSystem
        val headLookEnabled = turnSystem?.isHeadLookAllowed(
            graphController?.getGraphParameter("spark.locomotion.head_look_enabled")
        ) ?: true
        if (turnSystem != null && turnSystem.enabled && !headLookEnabled) return animationRotation
        val alsHeadActive = turnSystem != null &&
            turnSystem.enabled &&
            headLookEnabled &&
            turnSystem.enableAlsHeadRotation
        val alsHeadInGraph = if (alsHeadActive) {
            when (val value = graphController?.getGraphParameter("als_head_in_graph")) {
                is Boolean -> value
                is Number -> value.toDouble() != 0.0
                is String -> value.equals("true", ignoreCase = true) || value == "1"
                else -> false
            }
        } else {
            false
        }
        if (alsHeadInGraph) return animationRotation

        // The partial tick is clamped to [0, 1] before it is used for the frame cache, the pitch
        // and the parent poses.
        val t = partialTick.coerceIn(0f, 1f)
        val frameSnapshot = model.ensureRenderFrameCache(t) ?: return null

        // In ALS mode, pitch comes from the turn system's render angle at this tick; otherwise it
        // comes from the entity's interpolated view pitch.
        val pitchDeg = if (alsHeadActive) {
            -turnSystem.getRenderHeadPitchAngle(t, player.tickCount)
        } else {
            -player.getViewXRot(t)
        }
        resolveHeadLookBodyRatio(
            graphController?.getGraphParameter("spark.locomotion.head_look_body_ratio")
        )
        val bone = model.origin.getBone(bonePose.name) ?: return null
        val parentPose = Matrix4f()
        // Ancestors are collected from the parent upward, then reversed. The matrices therefore
        // multiply from the root down to the direct parent, each taken at the interpolated tick.
        for (parent in buildList {
            var current = bone.parent
            while (current != null) {
                add(current)
                current = current.parent
            }
        }.asReversed()) {
            parentPose.mul(model.pose.getBonePose(parent.name).getLocalTransformMatrix(t))
        }
        // Only the normalized rotation of the combined parent matrix is used; translation and
        // scale are dropped.
        val parentWorldRotation = parentPose.getNormalizedRotation(Quaternionf())
        val headLookBodyGroup = turnSystem?.currentHeadLookBodyGroup()
        // Yaw comes from the cached render frame snapshot, not from the entity's head and body
        // angles as in the update path.
        val headLocalDeg = frameSnapshot.localDeg
        val maxYawDeg = turnSystem?.resolveExplicitHeadViewYawLimit()
        val viewHeadRotation = solveCompensatedHeadLookRotation(
            bone = bone,
            parentWorldRotation = parentWorldRotation,
            referenceWorldRotation = Quaternionf(),
            headPitchDeg = pitchDeg,
            headLocalYawDeg = headLocalDeg,
            maxYawDeg = maxYawDeg,
            bodyGroupName = headLookBodyGroup,
            animationRotation = animationRotation,
            player = null,
            scope = "render"
        )
        // Calls sample with the raw partial tick where the update path calls update.
        return bonePose.headLookRotationBlendState.sample(
            viewRotation = viewHeadRotation,
            animationRotation = animationRotation,
            animationWeight = resolveHeadLookAnimationWeight(
                graphController?.getGraphParameter("spark.locomotion.head_look_animation_weight")
            ),
            referenceRotation = referenceRotation,
            partialTick = partialTick
        )
    }

    /**
     * Update-time wrapper. Returns the animated rotation unchanged if the bone is not in the
     * origin model. Otherwise it solves against the parent rotation built from the bones' current
     * local matrices.
     */
    private fun compensatedHeadLookRotation(
        event: AnimationBoneUpdateEvent,
        headPitchDeg: Float,
        headLocalYawDeg: Float,
        maxYawDeg: Float?,
        bodyGroupName: String?,
        animationRotation: Vec3,
        player: LivingEntity?,
        scope: String
    ): Vec3 {
        val bone = event.model.origin.getBone(event.bonePose.name) ?: return animationRotation
        return solveCompensatedHeadLookRotation(
            bone = bone,
            parentWorldRotation = parentRotation(event, bone),
            referenceWorldRotation = Quaternionf(),
            headPitchDeg = headPitchDeg,
            headLocalYawDeg = headLocalYawDeg,
            maxYawDeg = maxYawDeg,
            bodyGroupName = bodyGroupName,
            animationRotation = animationRotation,
            player = player,
            scope = scope
        )
    }

    private fun solveCompensatedHeadLookRotation(
        bone: ModelOriginBone,
        parentWorldRotation: Quaternionf,
        referenceWorldRotation: Quaternionf,
        headPitchDeg: Float,
        headLocalYawDeg: Float,
        maxYawDeg: Float?,
        bodyGroupName: String?,
        animationRotation: Vec3,
        player: LivingEntity?,
        scope: String
    ): Vec3 {
        // The desired rotation is built from degrees converted to radians, with zero roll.
        val desiredLocalRotation = RotationMath.eulerToQuaternionRad(
            pitch = toRadians(headPitchDeg),
            yaw = toRadians(headLocalYawDeg),
            roll = 0f
        )
        // The animated rotation is offset by the bone's rest rotation, both taken as radians, so
        // the solver works on the bone's full local orientation.
        val currentAnimationOriginRotation = RotationMath.eulerToQuaternionRad(
            pitch = (animationRotation.x + bone.rotation.x).toFloat(),
            yaw = (animationRotation.y + bone.rotation.y).toFloat(),
            roll = (animationRotation.z + bone.rotation.z).toFloat()
        )
        val solved = VanillaHeadAimSolver.solve(
            currentAnimationOriginRotation = currentAnimationOriginRotation,
            parentWorldRotation = parentWorldRotation,
            referenceWorldRotation = referenceWorldRotation,
            desiredLocalRotation = desiredLocalRotation,
            maxYawRad = maxYawDeg?.let(::toRadians)
        )
        // Converting back to Euler angles and subtracting the rest rotation gives a value relative
        // to the rest pose, like animationRotation. A solved yaw of 0.5 rad on a bone resting at
        // 0.2 rad yields 0.3.
        return toEuler(solved.combinedLocalRotation).run {
            Vec3(
                x - bone.rotation.x,
                y - bone.rotation.y,
                z - bone.rotation.z
            )
        }
    }

    /**
     * Returns identity for a bone with no parent. Otherwise it multiplies each ancestor's local
     * matrix from the root down and keeps the normalized rotation.
     */
    private fun parentRotation(event: AnimationBoneUpdateEvent, bone: ModelOriginBone): Quaternionf {
        val parentChain = buildList {
            var current = bone.parent
            while (current != null) {
                add(current)
                current = current.parent
            }
        }.asReversed()

        if (parentChain.isEmpty()) {
            return Quaternionf()
        }

        val parentPose = Matrix4f()
        for (parentBone in parentChain) {
            val parentPoseState = event.model.pose.getBonePose(parentBone.name)
            parentPose.mul(parentPoseState.localTransformMatrixInternal)
        }
        return parentPose.getNormalizedRotation(Quaternionf())
    }

    /**
     * For the "root" bone of a sleeping living entity that has a bed orientation, turns the model
     * along the bed and shifts it along the bed direction.
     */
    @SubscribeEvent
    private fun sleep(event: AnimationBoneUpdateEvent) {
        val animatable = event.model.animatable
        if (event.bonePose.name != "root" || animatable !is LivingEntity) return

        (animatable.bedOrientation ?: return).run {
            if (!animatable.isSleeping) return

            val oldTransform = event.originNewTransform

            // sleepDirectionToRotation gives degrees, converted here to radians; NORTH gives 180
            // degrees, which is π.
            val rotation = Math.toRadians(sleepDirectionToRotation(this))
            // The shift is the standing eye height minus 1.2. An eye height of 1.62 moves the
            // model 0.42 along the bed direction.
            val bedShift = animatable.getEyeHeight(Pose.STANDING) - 1.2
            // The X and Z steps of the direction give the offset axis, which is then rotated by
            // the body yaw in radians.
            val position = Vec3(bedShift * stepX, 0.0, bedShift * stepZ).yRot(toRadians(animatable.yBodyRot))

            // Builds from originNewTransform, so any change an earlier handler made to this root
            // bone's newTransform is replaced. The Y rotation gains body yaw + π + the bed
            // rotation.
            event.newTransform = AnimationPlaybackKeyData(
                oldTransform.position.add(position),
                oldTransform.rotation.run {
                    Vec3(
                        x,
                        y + toRadians(animatable.yBodyRot) + Math.PI + rotation,
                        z
                    )
                },
                oldTransform.scale
            )
        }
    }

    /**
     * Lowest priority makes this run after the other handlers, so its locks apply to their output.
     * It acts only while root motion extraction is on and no turn animation is playing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    private fun rootMotionRootYaw(event: AnimationBoneUpdateEvent) {
        val animatable = (event.model.animatable as? AnimationEntityAnimatable<*>) ?: return
        val entity = animatable.animatable as? LivingEntity ?: return
        if (entity.isSleeping) return

        // 检查根运动配置是否启用提取根运动，并读取实际模型的根骨骼名称
        val rootMotionConfig = animatable.animController.rootMotionConfig
        if (!rootMotionConfig.runtimePolicy.extractsRootMotion) return
        val modelInstance = animatable.modelController.model ?: return
        val resolvedModel = modelInstance.origin ?: return

        // 解析当前拥有者的根运动骨骼
        val rootBoneName = animatable.animController.resolveRootMotionBoneNameForCurrentOwner(resolvedModel)
        // A missing model, origin or bone ends the handler.
        val rootBone = resolvedModel.getBone(rootBoneName) ?: return

        // 检查当前骨骼是否是根骨骼或根骨骼的祖先骨骼
        var isRootBoneOrAncestor = false
        // Walks from the root-motion bone up through its parents. The locks therefore hit that
        // bone and each of its ancestors, and no other bone.
        var currentBone: ModelOriginBone? = rootBone
        while (currentBone != null) {
            if (currentBone.name == event.bonePose.name) {
                isRootBoneOrAncestor = true
                break
            }
            currentBone = currentBone.parent
        }

        if (!isRootBoneOrAncestor) return

        val rotationDriver = animatable.animController.graphAnimationController?.turnSystem
        if (rotationDriver?.isPlayingTurnAnimation == true) return

        // 检查根运动锁定轴配置
        val lockedAxis = rootMotionConfig.axisMask
        // If no axis is locked, the transform is left alone.
        if (!lockedAxis.x && !lockedAxis.y && !lockedAxis.z && !lockedAxis.yaw) return

        // 获取当前变换和旧变换
        val t = event.newTransform
        // Each locked axis copies its value from oldTransform. Locking x and yaw keeps the
        // previous position x and Y rotation, while y, z, pitch and roll follow the new transform.
        val oldT = event.oldTransform

        // 锁定的轴使用旧变换中的值
        val newPosition = Vec3(
            if (lockedAxis.x) oldT.position.x else t.position.x,
            if (lockedAxis.y) oldT.position.y else t.position.y,
            if (lockedAxis.z) oldT.position.z else t.position.z
        )
        val newRotation = Vec3(
            t.rotation.x,  // 保持pitch不变
            if (lockedAxis.yaw) oldT.rotation.y else t.rotation.y,  // 应用yaw锁定
            t.rotation.z   // 保持roll不变
        )

        // 创建新的变换并更新
        event.newTransform = AnimationPlaybackKeyData(
            position = newPosition,
            rotation = newRotation,
            scale = t.scale
        )
    }


    /**
     * Maps a bed direction to a yaw in degrees. UP and DOWN fall back to 0, like SOUTH.
     */
    fun sleepDirectionToRotation(facing: Direction): Double =
        when (facing) {
            Direction.SOUTH -> 0.0
            Direction.WEST -> 270.0
            Direction.NORTH -> 180.0
            Direction.EAST -> 90.0
            else -> 0.0
        }
}
