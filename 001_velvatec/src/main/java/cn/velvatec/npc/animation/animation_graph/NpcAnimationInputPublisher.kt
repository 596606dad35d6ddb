/*
 * Before each non-player mob ticks, samples its movement, rotation and jump state and writes the
 * results as parameters on its parallel animation-graph controller. onEntityTickPre first checks
 * that the mob is animatable, is in PARALLEL_GRAPH mode and has a graph controller. sample then
 * builds an AnimationLocomotionSample from the mob's displacement, rotation snapshot and per-mob
 * contract and transition state. That sample is published, followed by leg direction lag, facing
 * owner, jump layer and predictive IK inputs. Per-mob resolver state lives in UUID-keyed maps with
 * separate server and client copies, and onEntityLeaveLevel removes those entries.
 */
package cn.velvatec.npc.animation.animation_graph

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.debug.RootMotionDiagnostics
import cn.velvatec.animation.playback.controller.AnimationPlaybackMode
import cn.velvatec.animation.rotation.RotationMode
import cn.velvatec.animation_graph.input.AlsLegDirectionLagState
import cn.velvatec.animation_graph.input.AlsMovementDirectionResolver
import cn.velvatec.animation_graph.input.AlsRotationYawOffsetTable
import cn.velvatec.animation_graph.input.AnimationGraphDamageEvents
import cn.velvatec.animation_graph.input.AnimationGraphInputPublisher
import cn.velvatec.animation_graph.input.AnimationLocomotionMath
import cn.velvatec.animation_graph.input.AnimationLocomotionSample
import cn.velvatec.animation_graph.input.AnimationModeSample
import cn.velvatec.animation_graph.input.LocomotionContractInput
import cn.velvatec.animation_graph.input.LocomotionContractResolver
import cn.velvatec.animation_graph.input.LocomotionGait
import cn.velvatec.animation_graph.input.LocomotionTransitionResolver
import cn.velvatec.animation_graph.integration.GraphAnimationController
import cn.velvatec.animation_graph.player.jump.JumpLayerInput
import cn.velvatec.animation_graph.player.jump.JumpLayerKey
import cn.velvatec.animation_graph.player.jump.JumpLayerResolver
import cn.velvatec.npc.ai.navigation.following.NpcLocomotionDriver
import cn.velvatec.npc.ai.navigation.vanilla.NpcVanillaNavigationRootMotionBridge
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationApi
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationCenter
import cn.velvatec.npc.ai.rotation.runtime.NpcRotationPoseSnapshot
import cn.velvatec.npc.control.movement.NpcJumpService
import cn.velvatec.npc.entity.BlankNpcEntity

import java.util.Locale
import java.util.UUID

import kotlin.math.sqrt

import net.minecraft.util.Mth
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * NPC animation Graph 输入发布器。
 *
 * 从实体原版移动状态采样动作输入，写入运行时状态库参数。
 */
object NpcAnimationInputPublisher {

    /**
     * Shared by the per-tick error handler and by the optional route and root-motion trace output.
     */
    private val LOGGER: Logger = LoggerFactory.getLogger(NpcAnimationInputPublisher::class.java)

    /**
     * Vertical displacement in blocks per tick below which an airborne mob counts as falling:
     * delta.y = -0.2 off the ground gives falling, while -0.05 does not.
     */
    private const val FALLING_VERTICAL_SPEED_THRESHOLD = -0.1f

    // ════════════════════════════════════════════════════════════════
    // 状态表
    // ════════════════════════════════════════════════════════════════

    /** 归一化速度的最小移动速度。 */
    private const val MIN_NORMALIZATION_SPEED = 0.05f

    /** 区分"无位移"与"微小位移"的水平速度阈值（格/tick 平方）。 */
    private const val MIN_HORIZONTAL_SPEED_SQR = 1e-6

    /** 旧版朝向 owner 参数名。 */
    private const val LOCOMOTION_FACING_OWNER_COMPAT = "locomotion_facing_owner"

    /**
     * Parameters maintained by applyNpcFacingOwner. "requested" holds the parsed owner id, or
     * "auto" when nothing parsed. "resolved" names who owns facing. "body_yaw" carries the
     * translated yaw. "accepted" is 1.0 or 0.0. The legacy target-yaw parameter is only ever
     * cleared.
     */
    private const val FACING_OWNER_REQUESTED_PARAM = "spark.locomotion.facing_owner_requested"
    private const val FACING_OWNER_RESOLVED_PARAM = "spark.locomotion.facing_owner_resolved"
    private const val NPC_FACING_OWNER_BODY_YAW_PARAM = "spark.npc.facing_owner_body_yaw"
    private const val NPC_FACING_OWNER_LEGACY_TARGET_YAW_PARAM = "spark.npc.facing_owner_target_yaw"
    private const val NPC_FACING_OWNER_ACCEPTED_PARAM = "spark.npc.facing_owner_accepted"

    /**
     * Server-side per-mob state, created lazily with getOrPut and kept across ticks, so each
     * resolver's state carries over from one tick to the next until onEntityLeaveLevel removes it.
     */
    private val locomotionContractStates = mutableMapOf<UUID, LocomotionContractResolver.State>()
    private val locomotionTransitionResolvers = mutableMapOf<UUID, LocomotionTransitionResolver>()
    private val legDirectionLagStates = mutableMapOf<UUID, AlsLegDirectionLagState>()
    /**
     * Client-side copies of the three maps above. When both sides run in one process and share
     * this object, server and client history for the same UUID stay apart.
     */
    private val clientLocomotionContractStates = mutableMapOf<UUID, LocomotionContractResolver.State>()
    private val clientLocomotionTransitionResolvers = mutableMapOf<UUID, LocomotionTransitionResolver>()
    private val clientLegDirectionLagStates = mutableMapOf<UUID, AlsLegDirectionLagState>()

    /**
     * Owner of body facing as requested by the graph; id is the canonical name written back into
     * graph parameters.
     */
    enum class NpcLocomotionFacingOwner(val id: String) {
        MOVEMENT("movement"),
        VIEW("view"),
        AIMING("aiming");

        companion object {
            /**
             * A map value is unwrapped by the first non-null of the keys owner, mode, facing_owner
             * and facingOwner, then parsed recursively. Any other value is stringified, trimmed,
             * lowercased with Locale.ROOT and has hyphens turned into underscores, so "Lock-On"
             * becomes "lock_on" and maps to AIMING. Null, unknown strings and the auto aliases all
             * give null, which callers treat as no request.
             */
            fun from(raw: Any?): NpcLocomotionFacingOwner? {
                if (raw is Map<*, *>) {
                    // A map with none of these keys recurses on null and yields null; a nested map
                    // is unwrapped again.
                    val value = raw["owner"] ?: raw["mode"] ?: raw["facing_owner"] ?: raw["facingOwner"]
                    return from(value)
                }
                return when (raw?.toString()?.trim()?.lowercase(Locale.ROOT)?.replace('-', '_')) {
                    "movement", "move", "locomotion", "velocity", "moving", "movement_direction", "velocity_direction", "input", "input_direction" -> MOVEMENT
                    "view", "look", "looking", "camera", "controller", "view_direction", "camera_direction" -> VIEW
                    "aiming", "aim", "lock", "locked", "lockon", "lock_on" -> AIMING
                    "auto", "default", "none", "" -> null
                    else -> null
                }
            }
        }
    }

    // ════════════════════════════════════════════════════════════════
    // 事件处理器
    // ════════════════════════════════════════════════════════════════

    /** Drops the per-entity state of a mob that leaves its level on that side. */
    @SubscribeEvent
    fun onEntityLeaveLevel(event: EntityLeaveLevelEvent) {
        val entity = event.entity
        // Only Mob entities ever get entries in the maps, so other entities need no cleanup.
        if (entity !is Mob) return
        // The level's side selects which of the paired maps to purge, matching the side check used
        // when entries were inserted.
        val clientSide = event.level.isClientSide
        (if (clientSide) clientLocomotionContractStates else locomotionContractStates).remove(entity.uuid)
        (if (clientSide) clientLocomotionTransitionResolvers else locomotionTransitionResolvers).remove(entity.uuid)
        (if (clientSide) clientLegDirectionLagStates else legDirectionLagStates).remove(entity.uuid)
    }

    /** 在实体 tick 前采样并发布 NPC 动作输入。 */
    @SubscribeEvent
    fun onEntityTickPre(event: EntityTickEvent.Pre) {
        val entity = event.entity
        // 玩家不在此处处理，只处理 Mob。
        if (entity is Player) return
        // Only mobs are handled; the player check above runs first, so a Player never reaches the
        // later checks.
        if (entity !is Mob) return
        // The shown gate returns true for both sides, so it never filters as written.
        if (!shouldPublishNpcGraphParameters(entity.level().isClientSide)) return

        // Each skip below logs a reason only when route tracing is enabled and leaves the mob's
        // graph untouched for this tick.
        if (entity !is AnimationAnimatable<*>) {
            logRouteSkip(entity, "not_animatable")
            return
        }
        // The skip reason embeds the actual mode, e.g. "not_animation_graph:" followed by the mode
        // name.
        val mode = entity.animController.mode
        if (mode != AnimationPlaybackMode.PARALLEL_GRAPH) {
            logRouteSkip(entity, "not_animation_graph:$mode")
            return
        }
        val graphAnimationController = entity.animController.graphAnimationController ?: run {
            logRouteSkip(entity, "missing_graph_controller")
            return
        }

        // Everything after routing runs in one try, so an exception from any resolver is logged
        // with the mob UUID, the remaining parameters for this tick are skipped and the tick event
        // itself continues.
        try {
            // This single jumpIntent.active value feeds both the sample and the jump layer input,
            // so the two agree within the tick.
            val jumpIntent = NpcJumpService.consumeIntentTick(entity)
            // The safe cast passes null for mob types other than BlankNpcEntity; every later angle
            // read falls back to yBodyRot or yHeadRot when the snapshot or its value is missing or
            // non-finite.
            val rotationSnapshot = NpcRotationApi.snapshot(entity as? BlankNpcEntity)
            // The snapshot is passed in rather than fetched again, so the sample and the
            // facing-owner step read the same angles.
            val locomotionSample = sample(entity, jumpIntent.active, rotationSnapshot)

            // Read straight from the controller; the mode is already known to be PARALLEL_GRAPH
            // here, so this matches what rootMotionOwnsPlanar computes inside sample.
            val rootMotionOwnsPlanar = entity.animController.rootMotionConfig.runtimePolicy.ownsPlanarMovement

            // Identity and rotation-policy constants rewritten every tick: NPC look never rotates
            // the body (0.0), and rotation_owner names the NPC rotation API.
            graphAnimationController.setGraphParameter("spark.locomotion.publisher", "npc")
            graphAnimationController.setGraphParameter("spark.locomotion.input_source", "npc_animation_input_publisher")
            graphAnimationController.setGraphParameter("spark.npc.look_body_rotation_allowed", 0.0f)
            graphAnimationController.setGraphParameter("spark.npc.rotation_owner", "npc_rotation_api")
            // "driver" only when root motion owns planar movement and the sample shows movement,
            // intent or recent motion; "none" otherwise.
            graphAnimationController.setGraphParameter(
                "spark.locomotion.program_yaw_writer",
                resolveNpcProgramYawWriter(rootMotionOwnsPlanar, locomotionSample)
            )
            // Publishes the bulk sample first; the leg, facing, jump and IK parameters below are
            // written afterwards on the same controller.
            AnimationGraphInputPublisher.publish(graphAnimationController, locomotionSample)

            // Per-UUID state is created on first use, kept per side, and removed when the mob
            // leaves its level.
            val legDirectionLagState = (if (entity.level().isClientSide) clientLegDirectionLagStates else legDirectionLagStates)
                .getOrPut(entity.uuid) { AlsLegDirectionLagState() }
            // Snapshot body yaw when finite, otherwise the entity's yBodyRot; the facing yaw on
            // the next line is derived the same way.
            val legBodyYawDeg = rotationSnapshot?.bodyYaw?.takeIf { it.isFinite() } ?: entity.yBodyRot
            val legFacingYawDeg = rotationSnapshot?.bodyYaw?.takeIf { it.isFinite() } ?: entity.yBodyRot
            // Receives the persistent per-mob lag state from the map, so its history spans ticks.
            AnimationGraphInputPublisher.publishLegDirectionLag(
                graphAnimationController,
                legDirectionLagState,
                legBodyYawDeg,
                legFacingYawDeg
            )
            // Runs after the sample is published and reads spark.locomotion.facing_owner from the
            // graph, so a request the graph set on an earlier tick is honoured here.
            applyNpcFacingOwner(
                mob = entity,
                graphController = graphAnimationController,
                sample = locomotionSample,
                rotationSnapshot = rotationSnapshot
            )
            // Stair or step context is read from parameters already present on the controller.
            val onStairOrStep = JumpLayerResolver.isStairOrStepContext(graphAnimationController)
            // The key combines UUID and side, so server and client jump state for the same mob
            // stay separate.
            val jumpLayerState = JumpLayerResolver.resolve(
                JumpLayerInput(
                    key = JumpLayerKey(entity.uuid, entity.level().isClientSide),
                    jumpInputActive = jumpIntent.active,
                    verticalMovement = locomotionSample.verticalMovement,
                    onGround = locomotionSample.onGround,
                    stairOrStepContext = onStairOrStep,
                    groundDistance = JumpLayerResolver.estimateGroundDistance(entity),
                    fallDistance = entity.fallDistance,
                    entityY = entity.y
                )
            )
            JumpLayerResolver.publish(graphAnimationController, jumpLayerState)
            // Predictive IK 原始输入。
            graphAnimationController.setGraphParameter(
                "spark.predict_ik.raw_input_forward",
                locomotionSample.blendForward
            )
            graphAnimationController.setGraphParameter(
                "spark.predict_ik.raw_input_left",
                locomotionSample.blendLeft
            )
            graphAnimationController.setGraphParameter(
                "spark.predict_ik.raw_input_magnitude",
                locomotionSample.inputMagnitude
            )
            // Active flag uses a small epsilon: a magnitude of 0.00005 gives 0.0 and 0.2 gives
            // 1.0.
            graphAnimationController.setGraphParameter(
                "spark.predict_ik.raw_input_active",
                if (locomotionSample.inputMagnitude > 1.0E-4f) 1.0f else 0.0f
            )
            // Emits a line only when tracing is enabled, and then only on every 20th game tick.
            logRoutePublish(entity, locomotionSample, rotationSnapshot)
        } catch (e: Exception) {
            // Catches Exception only; the message carries the mob's UUID for correlation.
            LOGGER.error("更新 NPC 并行动画图输入参数失败: ${entity.stringUUID}", e)
        }
    }

    // ════════════════════════════════════════════════════════════════
    // 输入采样
    // ════════════════════════════════════════════════════════════════

    internal fun sample(
        mob: Mob,
        jumpInputActive: Boolean = false,
        rotationSnapshot: NpcRotationPoseSnapshot? = NpcRotationApi.snapshot(mob as? BlankNpcEntity),
    ): AnimationLocomotionSample {
        // ── 1. 从实体位移采样水平移动 ──
        val delta = effectiveMovement(mob)
        // Called after the displacement has been read from the entity and before the locomotion
        // driver snapshot is taken.
        NpcVanillaNavigationRootMotionBridge.updateBeforeAnimation(mob)
        val locomotionSnapshot = NpcLocomotionDriver.snapshot(mob)

        // False unless the mob is AnimationAnimatable in PARALLEL_GRAPH mode with a runtime policy
        // that owns planar movement.
        val rootMotionOwnsPlanar = rootMotionOwnsPlanar(mob)
        // Suppression applies only on the server. When root motion owns planar movement,
        // server-side measured speed is forced to 0 while the client still measures real
        // displacement.
        val suppressMeasuredSpeed = shouldSuppressMeasuredSpeedForRootMotion(
            rootMotionOwnsPlanar = rootMotionOwnsPlanar,
            clientSide = mob.level().isClientSide
        )
        // Horizontal displacement length in blocks per tick, e.g. delta (0.3, y, 0.4) gives 0.5.
        val horizontalSpeedPerTick = sqrt(delta.x * delta.x + delta.z * delta.z).toFloat()
        val movementSpeedAttribute = mob.getAttributeValue(Attributes.MOVEMENT_SPEED).toFloat()
        // Example: speed 0.5 with attribute 0.25 gives 2.0, clamped to 1.5. An attribute of 0.03
        // is not above 0.05, so 0.05 is used instead, giving 10, also clamped to 1.5.
        val measuredSpeed = resolveMeasuredSpeed(
            rootMotionOwnsPlanar = suppressMeasuredSpeed,
            horizontalSpeed = horizontalSpeedPerTick,
            movementSpeedAttribute = movementSpeedAttribute
        )
        // Holds a yaw computed from the displacement vector; it is passed on as the velocity yaw
        // and logged as velocityYaw.
        val horizontalVelocity = AnimationLocomotionMath.movementYawFromVelocity(delta)
        // Snapshot angles win when finite, otherwise the entity's own body and head rotation.
        val bodyYaw = rotationSnapshot?.bodyYaw?.takeIf { it.isFinite() } ?: mob.yBodyRot
        val headYaw = rotationSnapshot?.headYaw?.takeIf { it.isFinite() } ?: mob.yHeadRot
        // Head yaw wrapped into [-180, 180), or body yaw when head yaw is non-finite; e.g. 190
        // gives -170.
        val aimYaw = resolveNpcAimYaw(headYaw, bodyYaw)
        val aimPitch = resolveNpcAimPitch(mob.xRot)
        // Dead or removed targets are ignored, which leaves targetHeightAngle null.
        val target = mob.target?.takeIf { it.isAlive && !it.isRemoved }
        val targetHeightAngle = target?.let {
            AnimationLocomotionMath.targetHeightPitchDeg(mob.boundingBox.center, it.boundingBox.center)
        }
        // Positional call; the argument order must match the resolver's parameters (speed,
        // velocity yaw, driver snapshot, root-motion flag, body yaw, sprinting, crouching).
        val locomotion = NpcLocomotionStateResolver.resolve(
            measuredSpeed,
            horizontalVelocity,
            locomotionSnapshot,
            rootMotionOwnsPlanar,
            bodyYaw,
            mob.isSprinting,
            mob.isCrouching
        )
        val rootMotionTargetSpeedPerTick = resolveRootMotionTargetSpeedPerTick(rootMotionOwnsPlanar)

        // Verbose diagnostics fire only when enabled, only while root motion owns planar movement,
        // and once every 10 game ticks.
        if (RootMotionDiagnostics.verboseEnabled() && rootMotionOwnsPlanar && mob.level().gameTime % 10L == 0L) {
            LOGGER.info(
                "[LocomotionInput] side={} id={} rootMotionOwnsPlanar={} onGround={} driverReason={} intentActive={} recentlyMoving={} gait={} speedMultiplier={} desiredYaw={} velocityYaw={} physicalFacingYaw={} headYaw={} headBodyDelta={} aimYaw={} pitch={} blendBaseYaw={} inputYaw={} forward={} left={} speed={} measuredSpeed={} suppressMeasuredSpeed={} movementAttribute={} targetSpeedPerTick={}",
                if (mob.level().isClientSide) "CLIENT" else "SERVER",
                mob.id,
                rootMotionOwnsPlanar,
                mob.onGround(),
                locomotionSnapshot.reason,
                locomotion.intentActive,
                locomotion.recentlyMoving,
                locomotion.gait,
                "%.3f".format(Locale.ROOT, locomotionSnapshot.speedMultiplier),
                formatYaw(locomotion.desiredYawDeg),
                formatYaw(horizontalVelocity),
                formatYaw(bodyYaw),
                formatYaw(headYaw),
                formatYaw(Mth.wrapDegrees(headYaw - bodyYaw)),
                formatYaw(aimYaw),
                formatYaw(aimPitch),
                formatYaw(locomotion.blendBaseYawDeg),
                formatYaw(locomotion.inputYawDeg),
                "%.3f".format(Locale.ROOT, locomotion.blendAxes.forward),
                "%.3f".format(Locale.ROOT, locomotion.blendAxes.left),
                "%.3f".format(Locale.ROOT, locomotion.speed),
                "%.3f".format(Locale.ROOT, measuredSpeed),
                suppressMeasuredSpeed,
                "%.3f".format(Locale.ROOT, mob.getAttributeValue(Attributes.MOVEMENT_SPEED)),
                formatFloat(rootMotionTargetSpeedPerTick)
            )
        }

        // velocitySyncTrusted needs root-motion ownership plus intent or recent movement.
        // Requested sprint, current gait and observed gait all derive from contractGait.
        val contractInput = LocomotionContractInput(
            speed = locomotion.speed,
            inputMagnitude = locomotion.inputMagnitude,
            inputYawDeg = Mth.wrapDegrees(locomotion.inputYawDeg),
            bodyYawDeg = bodyYaw,
            velocity = delta,
            intentActive = locomotion.intentActive,
            recentlyMoving = locomotion.recentlyMoving,
            velocitySyncTrusted = rootMotionOwnsPlanar && (locomotion.intentActive || locomotion.recentlyMoving),
            requestedSprinting = locomotion.contractGait == LocomotionGait.SPRINT,
            crouching = mob.isCrouching,
            currentGait = locomotion.contractGait,
            observedGait = locomotion.contractGait
        )
        // Contract state per UUID and side, created on first use; the resolver receives the same
        // instance every tick.
        val contractState = (if (mob.level().isClientSide) clientLocomotionContractStates else locomotionContractStates).getOrPut(mob.uuid) {
            LocomotionContractResolver.State()
        }
        val contract = LocomotionContractResolver.resolve(contractInput, contractState)
        // The contract's velocity blend supplies the four stop-blend weights placed into the
        // sample.
        val velocityBlendForStop = contract.velocityBlend
        val transitionResolver = (if (mob.level().isClientSide) clientLocomotionTransitionResolvers else locomotionTransitionResolvers).getOrPut(mob.uuid) {
            LocomotionTransitionResolver()
        }
        // Per-mob transition resolver fed this tick's contract; its result is stored in the
        // sample.
        val locomotionTransition = transitionResolver.update(contract)
        // Fallback order: contract velocity yaw, then desired yaw if the mob moved recently,
        // otherwise input yaw.
        val movementWorldYaw = contract.velocityYawDeg
            ?: if (locomotion.recentlyMoving) locomotion.desiredYawDeg else locomotion.inputYawDeg
        // World yaw made relative to body yaw before it is bucketed into a movement direction.
        val movementViewRelativeYaw = AlsMovementDirectionResolver.viewRelativeYaw(
            movementWorldYaw,
            bodyYaw
        )
        // The flag is true when root motion owns planar movement or the gait is sprinting.
        val movementDirection = AlsMovementDirectionResolver.resolve(movementViewRelativeYaw, rootMotionOwnsPlanar || locomotion.gait.sprinting)
        val hipsDirection = AlsMovementDirectionResolver.resolveHipsDirection(movementDirection, locomotion.blendAxes.forward)
        // Offsets are always sampled at a fixed input of 0.0.
        val rotationYawOffsets = AlsRotationYawOffsetTable.sample(0.0f)

        // Positional constructor whose order must match AnimationLocomotionSample exactly. Several
        // slots are constants, and desired yaw, the blend axes, movementDirection and
        // hipsDirection each fill two slots. Falling requires being off the ground with delta.y
        // below -0.1. The damaged flag comes from AnimationGraphDamageEvents.consumeDamaged.
        return AnimationLocomotionSample(
            locomotion.speed,
            locomotion.inputMagnitude,
            Mth.wrapDegrees(locomotion.inputYawDeg),
            locomotion.blendAxes.forward,
            locomotion.blendAxes.left,
            aimYaw,
            aimPitch,
            targetHeightAngle,
            delta.y.toFloat(),
            mob.onGround(),
            locomotion.gait.sprinting,
            mob.isCrouching,
            !mob.onGround() && delta.y.toFloat() < FALLING_VERTICAL_SPEED_THRESHOLD,
            AnimationGraphDamageEvents.consumeDamaged(mob),
            jumpInputActive,
            locomotion.intentActive,
            locomotion.recentlyMoving,
            locomotion.desiredYawDeg,
            locomotion.shouldUseMovingRotation,
            locomotion.releaseTicks,
            locomotion.intentMagnitude,
            false,
            0.0f,
            movementDirection,
            hipsDirection,
            0.0f,
            locomotion.desiredYawDeg,
            locomotion.blendAxes.forward,
            locomotion.blendAxes.left,
            0.0f,
            0.0f,
            0.0f,
            rootMotionTargetSpeedPerTick,
            Mth.wrapDegrees(bodyYaw),
            contract.hasInput,
            contract.hasVelocity,
            contract.moving,
            contract.shouldMove,
            contract.acceleration.forward,
            contract.acceleration.left,
            velocityBlendForStop.forward,
            velocityBlendForStop.backward,
            velocityBlendForStop.left,
            velocityBlendForStop.right,
            measuredSpeed,
            movementViewRelativeYaw,
            movementDirection,
            hipsDirection,
            rotationYawOffsets.forward,
            rotationYawOffsets.backward,
            rotationYawOffsets.left,
            rotationYawOffsets.right,
            0.0f,
            contract.desiredGait,
            contract.allowedGait,
            contract.actualGait,
            contract.gaitAmount,
            locomotionTransition,
            resolveNpcAnimationMode()
        )
    }

    /** NPC 固定使用 AIMING 旋转模式。 */
    internal fun resolveNpcAnimationMode(): AnimationModeSample =
        AnimationModeSample(RotationMode.AIMING.ordinal)

    /** 解析 Graph 请求的朝向 owner。 */
    internal fun resolveNpcFacingOwner(raw: Any?): NpcLocomotionFacingOwner? =
        NpcLocomotionFacingOwner.from(raw)

    /** 把 Graph 的朝向请求翻译成身体朝向角度。 */
    internal fun resolveNpcFacingYaw(
        owner: NpcLocomotionFacingOwner,
        sample: AnimationLocomotionSample,
        bodyYawDeg: Float,
        headYawDeg: Float,
    ): Float? {
        // MOVEMENT gives null without movement intent; VIEW and AIMING both take head yaw first,
        // then body yaw, skipping non-finite values.
        val raw = when (owner) {
            NpcLocomotionFacingOwner.MOVEMENT -> resolveNpcMovementFacingYaw(sample)
            NpcLocomotionFacingOwner.VIEW -> firstFinite(headYawDeg, bodyYawDeg)
            NpcLocomotionFacingOwner.AIMING -> firstFinite(headYawDeg, bodyYawDeg)
        }
        // The result is wrapped into [-180, 180), e.g. 270 becomes -90; null stays null.
        return raw?.let { Mth.wrapDegrees(it) }
    }

    /**
     * Null unless hasActiveMovementIntent holds; otherwise the first finite value of desired yaw
     * and input yaw, wrapped, and null if both are non-finite.
     */
    internal fun resolveNpcMovementFacingYaw(sample: AnimationLocomotionSample): Float? {
        if (!hasActiveMovementIntent(sample)) {
            return null
        }
        return firstFinite(sample.locomotionDesiredYawDeg, sample.inputYawDeg)?.let { Mth.wrapDegrees(it) }
    }

    /**
     * Returns "none" whenever root motion does not own planar movement. Otherwise returns "driver"
     * if any of shouldMove, moving, intent active or recently moving is true, with null counting
     * as false.
     */
    internal fun resolveNpcProgramYawWriter(rootMotionOwnsPlanar: Boolean, sample: AnimationLocomotionSample): String {
        if (!rootMotionOwnsPlanar) return "none"

        val rootMotionYawActive = sample.shouldMove == true ||
            sample.moving == true ||
            sample.locomotionIntentActive == true ||
            sample.locomotionRecentlyMoving == true
        return if (rootMotionYawActive) {
            "driver"
        } else {
            "none"
        }
    }

    /**
     * The owner is parsed from spark.locomotion.facing_owner first and the legacy name second.
     * With neither, the parameters are reset to the auto state. Otherwise a request is submitted
     * only on the server and only for BlankNpcEntity. Client-side or other mobs publish accepted
     * 0.0 but still publish the yaw.
     */
    private fun applyNpcFacingOwner(
        mob: Mob,
        graphController: GraphAnimationController,
        sample: AnimationLocomotionSample,
        rotationSnapshot: NpcRotationPoseSnapshot?,
    ) {
        val owner = resolveNpcFacingOwner(graphController.getGraphParameter("spark.locomotion.facing_owner"))
            ?: resolveNpcFacingOwner(graphController.getGraphParameter(LOCOMOTION_FACING_OWNER_COMPAT))
        val requestedName = owner?.id ?: "auto"
        graphController.setGraphParameter(FACING_OWNER_REQUESTED_PARAM, requestedName)
        if (owner == null) {
            graphController.setGraphParameter(FACING_OWNER_RESOLVED_PARAM, "npc_rotation_api")
            graphController.setGraphParameter(NPC_FACING_OWNER_ACCEPTED_PARAM, 0.0f)
            graphController.clearGraphParameter(NPC_FACING_OWNER_BODY_YAW_PARAM)
            graphController.clearGraphParameter(NPC_FACING_OWNER_LEGACY_TARGET_YAW_PARAM)
            return
        }

        // A mob that is not a BlankNpcEntity has no rotation center entry to update.
        val npc = mob as? BlankNpcEntity
        val bodyYaw = rotationSnapshot?.bodyYaw?.takeIf { it.isFinite() } ?: mob.yBodyRot
        val headYaw = rotationSnapshot?.headYaw?.takeIf { it.isFinite() } ?: mob.yHeadRot
        val facingYaw = resolveNpcFacingYaw(owner, sample, bodyYaw, headYaw)
        // The result of the rotation-center call becomes the accepted flag. For MOVEMENT without a
        // yaw, that is the cancel call's result.
        val accepted = if (npc != null && !npc.level().isClientSide) {
            when (owner) {
                NpcLocomotionFacingOwner.MOVEMENT -> {
                    if (facingYaw != null) {
                        NpcRotationCenter.submitMovementFacing(npc, facingYaw)
                    } else {
                        NpcRotationCenter.cancelMovementFacing(npc)
                    }
                }
                NpcLocomotionFacingOwner.VIEW -> {
                    // View and aiming both drop any movement facing before submitting the
                    // head-based yaw; a null yaw counts as not accepted.
                    NpcRotationCenter.cancelMovementFacing(npc)
                    facingYaw?.let { NpcRotationCenter.submitGraphViewFacing(npc, it) } ?: false
                }
                NpcLocomotionFacingOwner.AIMING -> {
                    NpcRotationCenter.cancelMovementFacing(npc)
                    facingYaw?.let { NpcRotationCenter.submitGraphViewFacing(npc, it) } ?: false
                }
            }
        } else {
            false
        }

        // Resolved and accepted are written for every parsed owner, including on the client, where
        // accepted is always 0.0.
        graphController.setGraphParameter(FACING_OWNER_RESOLVED_PARAM, owner.id)
        graphController.setGraphParameter(NPC_FACING_OWNER_ACCEPTED_PARAM, if (accepted) 1.0f else 0.0f)
        // The legacy parameter is cleared every time an owner is present, so graphs reading it
        // never see a value.
        graphController.clearGraphParameter(NPC_FACING_OWNER_LEGACY_TARGET_YAW_PARAM)
        if (facingYaw != null) {
            // 写入翻译后的朝向角度供 Graph 读取。
            graphController.setGraphParameter(NPC_FACING_OWNER_BODY_YAW_PARAM, facingYaw)
        } else {
            graphController.clearGraphParameter(NPC_FACING_OWNER_BODY_YAW_PARAM)
        }
    }

    /**
     * NPC graphs run on both sides, the server's for root motion and the client's for display, so
     * both publish; what differs by side is decided while sampling.
     */
    @Suppress("UNUSED_PARAMETER")
    internal fun shouldPublishNpcGraphParameters(clientSide: Boolean): Boolean = true

    /**
     * Returns true only for a server-side root-motion owner; the client keeps measured speed so
     * its display follows real displacement.
     */
    internal fun shouldSuppressMeasuredSpeedForRootMotion(
        rootMotionOwnsPlanar: Boolean,
        clientSide: Boolean,
    ): Boolean = rootMotionOwnsPlanar && !clientSide

    internal fun resolveRootMotionTargetSpeedPerTick(rootMotionOwnsPlanar: Boolean): Float? {
        if (!rootMotionOwnsPlanar) {
            return null
        }
        return null
    }

    /**
     * Head yaw wrapped, falling back to body yaw when head yaw is non-finite; a non-finite body
     * yaw is still passed to wrapDegrees.
     */
    internal fun resolveNpcAimYaw(headYawDeg: Float, bodyYawDeg: Float): Float =
        Mth.wrapDegrees(headYawDeg.takeIf { it.isFinite() } ?: bodyYawDeg)

    /**
     * A non-finite pitch becomes 0.0 before wrapping.
     */
    internal fun resolveNpcAimPitch(pitchDeg: Float): Float =
        Mth.wrapDegrees(pitchDeg.takeIf { it.isFinite() } ?: 0.0f)

    /**
     * Divides horizontal speed by the movement attribute and clamps the result to [0, 1.5].
     * Attributes that are non-finite or not above 0.05 are replaced by 0.05, which keeps the
     * divisor from reaching zero.
     */
    internal fun resolveMeasuredSpeed(
        rootMotionOwnsPlanar: Boolean,
        horizontalSpeed: Float,
        movementSpeedAttribute: Float,
    ): Float {
        // Zero is used whenever the caller requests suppression, regardless of actual movement.
        if (rootMotionOwnsPlanar) {
            return 0.0f
        }
        val normalization = movementSpeedAttribute
            .takeIf { it.isFinite() && it > MIN_NORMALIZATION_SPEED }
            ?: MIN_NORMALIZATION_SPEED
        return (horizontalSpeed / normalization).coerceIn(0.0f, 1.5f)
    }

    /**
     * 读取有效位移：优先使用 `deltaMovement`；水平 delta 几乎为零时回退到与上一位置的坐标差。
     */
    private fun effectiveMovement(mob: Mob): Vec3 {
        val delta = mob.deltaMovement
        val deltaHorizontalSqr = delta.x * delta.x + delta.z * delta.z
        // The threshold 1e-6 is squared, i.e. 0.001 blocks per tick. deltaMovement (0.0005, 0,
        // 0.0005) has a square of 5e-7, so the position difference since the previous tick is used
        // instead.
        if (deltaHorizontalSqr > MIN_HORIZONTAL_SPEED_SQR) return delta
        // The fallback uses all three axes, so its y also feeds the vertical movement and the
        // falling check.
        return Vec3(
            mob.x - mob.xOld,
            mob.y - mob.yOld,
            mob.z - mob.zOld
        )
    }

    /** 判断本 tick 是否存在活动移动意图。 */
    private fun hasActiveMovementIntent(sample: AnimationLocomotionSample): Boolean {
        // Nullable flags count only when exactly true. An inputMagnitude above 0.0001 alone is
        // also enough, which resolveNpcProgramYawWriter does not consider.
        return sample.shouldMove == true ||
            sample.moving == true ||
            sample.locomotionIntentActive == true ||
            sample.locomotionRecentlyMoving == true ||
            sample.inputMagnitude > 0.0001f
    }

    /** 返回第一个非空有限值。 */
    private fun firstFinite(vararg values: Float?): Float? =
        values.firstNotNullOfOrNull { value -> value?.takeIf { it.isFinite() } }

    /**
     * Delegates unchanged to NpcLocomotionStateResolver.resolveInputYaw.
     */
    internal fun resolveInputYaw(
        velocityYaw: Float?,
        intentYaw: Float?,
        fallbackYaw: Float,
        preferIntent: Boolean,
    ): Float = NpcLocomotionStateResolver.resolveInputYaw(velocityYaw, intentYaw, fallbackYaw, preferIntent)

    /**
     * Intent is preferred only when root motion owns planar movement, so rootMotionOwnsPlanar
     * false with preferIntent true passes false.
     */
    internal fun resolveRootMotionAwareInputYaw(
        rootMotionOwnsPlanar: Boolean,
        velocityYaw: Float?,
        intentYaw: Float?,
        fallbackYaw: Float,
        preferIntent: Boolean,
    ): Float = NpcLocomotionStateResolver.resolveInputYaw(
        velocityYaw = velocityYaw,
        intentYaw = intentYaw,
        fallbackYaw = fallbackYaw,
        preferIntent = rootMotionOwnsPlanar && preferIntent
    )

    internal fun resolveBlendBaseYaw(
        rootMotionOwnsPlanar: Boolean,
        hasPathIntent: Boolean,
        intentYaw: Float?,
        velocityYaw: Float?,
        physicalFacingYaw: Float,
    ): Float = NpcLocomotionStateResolver.resolveBlendBaseYaw(physicalFacingYaw)

    /**
     * Mirrors the routing checks in onEntityTickPre, so callers of sample outside that path get
     * false for mobs not in PARALLEL_GRAPH mode.
     */
    private fun rootMotionOwnsPlanar(mob: Mob): Boolean {
        if (mob !is AnimationAnimatable<*>) {
            return false
        }
        val controller = mob.animController
        if (controller.mode != AnimationPlaybackMode.PARALLEL_GRAPH) {
            return false
        }
        return controller.rootMotionConfig.runtimePolicy.ownsPlanarMovement
    }

    /**
     * Logs at info level; gated by shouldLogRoute, so nothing is produced unless the system
     * property is set.
     */
    private fun logRouteSkip(mob: Mob, reason: String) {
        if (!shouldLogRoute(mob)) {
            return
        }
        LOGGER.info(
            "[NpcAnimationInputRoute] side={} id={} uuid={} type={} result=skip reason={} tick={}",
            side(mob),
            mob.id,
            mob.uuid,
            mob.javaClass.simpleName,
            reason,
            mob.level().gameTime
        )
    }

    /**
     * aimSource reports "npc_rotation_api" when a snapshot exists and "entity_head" otherwise;
     * lookBodyAllowed is always logged as "false".
     */
    private fun logRoutePublish(mob: Mob, sample: AnimationLocomotionSample, rotationSnapshot: NpcRotationPoseSnapshot?) {
        if (!shouldLogRoute(mob)) {
            return
        }
        LOGGER.info(
            "[NpcAnimationInputRoute] side={} id={} uuid={} type={} result=published speed={} inputMagnitude={} blend=({}, {}) aimYaw={} aimPitch={} aimSource={} rotationYaw={} rotationBodyYaw={} rotationHeadYaw={} lookBodyAllowed={} mobYaw={} bodyYaw={} headYaw={} headBodyDelta={} moving={} shouldMove={} tick={}",
            side(mob),
            mob.id,
            mob.uuid,
            mob.javaClass.simpleName,
            formatFloat(sample.speed),
            formatFloat(sample.inputMagnitude),
            formatFloat(sample.blendForward),
            formatFloat(sample.blendLeft),
            formatYaw(sample.aimYawDeg),
            formatYaw(sample.aimPitchDeg),
            if (rotationSnapshot != null) "npc_rotation_api" else "entity_head",
            formatYaw(rotationSnapshot?.rootYaw),
            formatYaw(rotationSnapshot?.bodyYaw),
            formatYaw(rotationSnapshot?.headYaw),
            "false",
            formatYaw(mob.yRot),
            formatYaw(mob.yBodyRot),
            formatYaw(mob.yHeadRot),
            formatYaw(Mth.wrapDegrees(mob.yHeadRot - mob.yBodyRot)),
            sample.moving,
            sample.shouldMove,
            mob.level().gameTime
        )
    }

    /**
     * Tracing is switched on by the JVM system property dbe_npc.animation_input_route_trace being
     * true. The mob's class name must contain ".npc." or the mob must be AnimationAnimatable.
     * Output is then limited to every 20th game tick.
     */
    private fun shouldLogRoute(mob: Mob): Boolean {
        if (!java.lang.Boolean.getBoolean("dbe_npc.animation_input_route_trace")) return false
        val isNpc = mob.javaClass.name.contains(".npc.", ignoreCase = true)
        val isGraphAnimatable = mob is AnimationAnimatable<*>
        if (!isNpc && !isGraphAnimatable) return false
        return mob.level().gameTime % 20L == 0L
    }

    private fun side(mob: Mob): String = if (mob.level().isClientSide) "CLIENT" else "SERVER"

    /**
     * Locale.ROOT keeps a dot decimal separator regardless of system locale; null prints as
     * "null", e.g. 12.345 gives "12.35".
     */
    private fun formatYaw(value: Float?): String = value?.let { "%.2f".format(Locale.ROOT, it) } ?: "null"

    /**
     * Same as formatYaw with three decimals, e.g. 0.5 gives "0.500".
     */
    private fun formatFloat(value: Float?): String = value?.let { "%.3f".format(Locale.ROOT, it) } ?: "null"

}
