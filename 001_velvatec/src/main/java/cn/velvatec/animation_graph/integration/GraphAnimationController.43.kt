package cn.velvatec.animation_graph.integration

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.playback.controller.AnimationPlaybackController
import cn.velvatec.animation_graph.definition.ParallelGraphDefinition
import cn.velvatec.animation_graph.execution.GameplayTagsDataSourceRegistry
import cn.velvatec.animation_graph.execution.GasSnapshot
import cn.velvatec.animation_graph.execution.GraphContext
import cn.velvatec.animation_graph.util.DistanceCurveProvider
import cn.velvatec.gas.ability.AbilityHost
import net.minecraft.util.RandomSource
import net.minecraft.world.entity.Entity
import net.minecraft.world.entity.LivingEntity
import org.joml.Quaternionf
import org.slf4j.Logger

class GraphAnimationController(
    val animatable: AnimationAnimatable<*>,
    val animController: AnimationPlaybackController,
    private val logger: Logger
) {
    /** 共享图参数（快照注入 GraphContext.parameters） */
    private var graphParameters: MutableMap<String, Any> = mutableMapOf()

    /** 旋转状态跟踪 */
    private val rotationState = RotationState()

    /** 距离曲线 provider（默认 null） */
    var distanceCurveProvider: DistanceCurveProvider? = null

    companion object {
        private fun shouldLogAnimationRequestParameter(name: String): Boolean {
            return name in ANIMATION_REQUEST_DIAGNOSTIC_PARAMS
        }
    }

    private fun createGraphContext(definition: ParallelGraphDefinition, isTeleporting: Boolean = false): GraphContext {
        val entity = animatable.getAnimatable() as? LivingEntity

        // Non-living entities still supply position, velocity and rotation through this broader
        // cast.
        val mcEntity = animatable.getAnimatable() as? Entity
        val model = animatable.getModelController().getModel()
        val frameCache = model?.getRenderFrameCache()

        // Seeding from the entity id makes the sequence the same for a given entity on every
        // context build, so graph random choices repeat per entity rather than varying per frame;
        // entities that are not LivingEntity all share seed 0.
        val random = entity?.let { RandomSource.create(it.id.toLong()) } ?: RandomSource.create(0)

        val bodyRot = entity?.yBodyRot ?: 0f
        val position = mcEntity?.position()
        val velocity = mcEntity?.deltaMovement
        // Entity casts to LivingEntity only succeed when entity is already non-null, so this
        // resolves to entity's look angle or null.
        val lookDirection = (entity ?: mcEntity as? LivingEntity)?.lookAngle
        val yawDegree = mcEntity?.yRot
        val pitchDegree = mcEntity?.xRot
        val onGround = mcEntity?.onGround()
        val vehicle = mcEntity?.vehicle
        // 有载具时以最高位标记载具 id 作为移动基座 id，否则为 -1
        val movementBaseId: Long = if (vehicle == null) -1L else Long.MIN_VALUE or (vehicle.id.toLong() and Int.MAX_VALUE.toLong())

        // 本帧缓存中的头部/躯干角度
        val headdeg = frameCache?.headDeg
        val bodydeg = frameCache?.bodyDeg
        // 本帧缓存中的本地朝向角度
        val localdeg = frameCache?.localDeg
        val localrad = frameCache?.localRad

        // 获取精确身体旋转角度（partialTick = 1）
        val smoothBodyRot = entity?.getPreciseBodyRotation(1.0f)

        // 从 animController 获取运动数据快照
        val warpTargetsSnapshot = animController.getWarpTargets().toMap()
        val rootMotionTargetYawSnapshot = animController.getRootMotionTargetYaw()
        val ikEnvironmentSnapshot = animController.getIkEnvironmentSnapshot()
        // 从 AbilitySystemComponent 取运行时状态
        val gasSnapshot = try {
            val abilityHost = animatable.getAnimatable() as? AbilityHost
            GasSnapshot.from(abilityHost?.abilitySystemComponent)
        } catch (e: Exception) {
            logger.debug("Failed to build GasSnapshot; using EMPTY fallback", e)
            GasSnapshot.EMPTY
        }

        // 在构造 ParameterResolver 之前注入 Gameplay Tags 快照
        val parametersForContext = GameplayTagsDataSourceRegistry.withSnapshot(graphParameters, entity)
        val parameterResolverForContext = createParameterResolver(definition, parametersForContext)

        // Copied to a set so later changes to the controller's animation map do not alter this
        // frame's context.
        val animationNamesSnapshot = animController.getOriginAnimations().getAnimations().keys.toSet()

        // Curves come from bones named with the "_curve." prefix, the value being the x scale of
        // the bone's local pose transform. A bone "_curve.foot_lock" at scale x 0.25 yields entry
        // "foot_lock" to 0.25. Any exception yields an empty map instead of failing the frame.
        val rawCurves: Map<String, Float> = try {
            val origin = model?.getOrigin()
            val pose = model?.getPose()
            if (origin != null && pose != null) {
                origin.bones.values
                    .mapNotNull { bone ->
                        val boneName = bone.name
                        if (!boneName.startsWith("_curve.")) {
                            null
                        } else {
                            val value = pose.getBonePoseOrCreateEmpty(boneName).getLocalTransform().scale.x.toFloat()
                            boneName.removePrefix("_curve.") to value
                        }
                    }
                    .toMap()
            } else {
                emptyMap()
            }
        } catch (e: Exception) {
            logger.debug("Failed to build GraphContext.curves; using emptyMap fallback", e)
            emptyMap()
        }
        val normalizedCurves = normalizeCurves(rawCurves, parametersForContext)

        // 构造本帧输入快照
        val inputSnapshot = buildInputSnapshot(mcEntity)

        // Either world matrix lookup may throw; a failure yields null rather than aborting context
        // creation, and the component matrix then falls back to the plain world position matrix.
        val capsuleWorldMatrix = try {
            animatable.getCapsuleWorldPositionMatrix(1f)
        } catch (e: Exception) {
            null
        }
        // The evaluation matrix derived from the capsule wins; the world position matrix is used
        // only when that derivation returns null.
        val componentWorldMatrix = buildGraphEvaluationComponentWorldMatrix(capsuleWorldMatrix)
            ?: try {
                animatable.getWorldPositionMatrix(1f)
            } catch (e: Exception) {
                null
            }
        // Normalized rotation strips scale from the matrix before extracting the quaternion.
        val componentWorldRotation = componentWorldMatrix?.let { matrix ->
            Quaternionf().also { matrix.getNormalizedRotation(it) }
        }
        val componentTranslation = extractMatrixTranslation(componentWorldMatrix)
        val capsuleTranslation = extractMatrixTranslation(capsuleWorldMatrix)
        maybeLogGraphContextMeshPhase(definition, componentTranslation, capsuleTranslation)

        // deltaTime is fixed at 1/60 of a second regardless of actual frame timing.
        return GraphContext(
            animatable = animatable,
            animController = animController,
            modelController = animatable.getModelController(),
            graphDefinition = definition,
            random = random,
            bodyYaw = bodyRot,
            parameters = parametersForContext,
            animationNames = animationNamesSnapshot,
            parameterResolver = parameterResolverForContext,
            position = position,
            velocity = velocity,
            lookDirection = lookDirection,
            yawDegree = yawDegree,
            pitchDegree = pitchDegree,
            onGround = onGround,
            headYawDeg = headdeg,
            bodyYawDeg = bodydeg,
            localYawDeg = localdeg,
            localYawRad = localrad?.toFloat(),
            smoothBodyYaw = smoothBodyRot,
            warpTargets = warpTargetsSnapshot,
            rootMotionTargetYaw = rootMotionTargetYawSnapshot,
            curves = normalizedCurves,
            ikEnvironmentSnapshot = ikEnvironmentSnapshot,
            gasSnapshot = gasSnapshot,
            bodyYawRad = entity?.let { Math.toRadians(it.yBodyRot.toDouble()).toFloat() },
            componentWorldRotation = componentWorldRotation,
            componentWorldTranslation = componentTranslation,
            smoothViewYawDeg = rotationState.getViewYawDeg(),
            smoothViewYawSpeed = rotationState.getViewYawSpeed(),
            // 水平速度（忽略 y 分量）
            horizontalSpeed = velocity?.let { Math.sqrt(it.x * it.x + it.z * it.z).toFloat() },
            inputSnapshot = inputSnapshot,
            distanceCurveProvider = distanceCurveProvider,
            deltaTime = 1f / 60f,
            isTeleporting = isTeleporting,
            movementBaseId = movementBaseId
        )
    }

}
