/*
 * Publishes per-tick player locomotion, facing, jump and pause parameters into a graph animation
 * controller while the player's animation controller runs in PARALLEL_GRAPH mode. The pre-tick
 * handler reads movement input: local input on the client, synced input on the server, or
 * deltaMovement as a fallback. Root-motion takeover values and pause flags read back from the
 * graph may override that input before it runs through the intent tracker and the contract and
 * transition resolvers. The handler then publishes one AnimationLocomotionSample plus loose
 * parameters and sets the turn system's rotation mode. The post-tick handler measures real
 * displacement since the pre-tick position and publishes actual velocity axes and leg direction
 * lag. Per-player state lives in concurrent maps keyed by UUID and side, and it is dropped on
 * logout or dimension change.
 */
package cn.velvatec.animation_graph.player

import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.ik.foot_planning.diagnostics.PredictIkReleaseDiagnostics
import cn.velvatec.animation.playback.controller.AnimationPlaybackMode
import cn.velvatec.animation.rotation.RotationMode
import cn.velvatec.animation_graph.input.AlsHipsDirection
import cn.velvatec.animation_graph.input.AlsLegDirectionLagState
import cn.velvatec.animation_graph.input.AlsMovementDirection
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
import cn.velvatec.animation_graph.player.jump.JumpLayerState
import cn.velvatec.animation_graph.player.jump.PlayerCommandedJumpSignals
import cn.velvatec.gas.ability.AbilityHost
import cn.velvatec.gas.ability.AbilitySpec
import cn.velvatec.gas.presets.JumpAbility
import cn.velvatec.npc.camera.CameraControlService
import cn.velvatec.tools.debug.DbeRuntimeDiagnostics

import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.minecraft.util.Mth
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.minecraft.world.phys.Vec3
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.fml.common.EventBusSubscriber
import net.neoforged.neoforge.event.entity.player.PlayerEvent
import net.neoforged.neoforge.event.tick.EntityTickEvent

import org.slf4j.Logger
import org.slf4j.LoggerFactory

@EventBusSubscriber(bus = EventBusSubscriber.Bus.GAME)
object PlayerParallelGraphParameters {
    private val LOGGER: Logger = LoggerFactory.getLogger(PlayerParallelGraphParameters::class.java)
    /**
     * Dead zone shared by every input and blend check here: a magnitude, axis or blend vector at
     * or below 0.05 counts as no input. A stick resting at 0.03 therefore neither moves the blend
     * nor clears the interruption pause.
     */
    private const val PREDICT_IK_RAW_INPUT_EPSILON = 0.05f
    /**
     * Fraction of the lateral blend kept at full backward movement. resolveBackwardRowLateralBlend
     * moves the multiplier from 1 at forward or sideways movement down to 0.65 at forward = -1.
     */
    private const val BACKWARD_ROW_LATERAL_BLEND_SCALE = 0.65f
    /**
     * Upper clamp for the intent magnitude, which reaches √2 for a full diagonal: (1, 1) gives
     * length 1.414 divided by max axis 1.
     */
    private const val SQRT_TWO = 1.4142135f
    /**
     * Per-player, per-side state, created lazily through getOrPut during updateMovementParameters
     * and dropped only by clearLocomotionIntent. The maps are concurrent because client and server
     * tick handlers in one process can reach them from different threads.
     */
    private val locomotionIntentTrackers: MutableMap<LocomotionIntentKey, LocomotionIntentTracker> = ConcurrentHashMap()
    /**
     * Contract state, transition resolvers and hold states follow the same per-key lifecycle as
     * the intent trackers.
     */
    private val locomotionContractStates: MutableMap<LocomotionIntentKey, LocomotionContractResolver.State> = ConcurrentHashMap()
    private val locomotionTransitionResolvers: MutableMap<LocomotionIntentKey, LocomotionTransitionResolver> = ConcurrentHashMap()
    private val locomotionAlsHoldStates: MutableMap<LocomotionIntentKey, AlsLocomotionHoldState> = ConcurrentHashMap()
    /**
     * Position captured at the start of each published pre tick and removed again in the post
     * tick. An entry here tells onEntityTickPost that the pre tick ran for this player.
     */
    private val tickStartPositions: MutableMap<LocomotionIntentKey, Vec3> = ConcurrentHashMap()
    /**
     * Older parameter key, consulted only when "spark.locomotion.facing_owner" gives no
     * recognisable request.
     */
    private const val LOCOMOTION_FACING_OWNER_COMPAT = "locomotion_facing_owner"
    /**
     * Graph parameter that, when set, replaces the backward walk mode taken from local settings or
     * server input. See resolveLegacyBackwardWalkModeOverride for the accepted forms.
     */
    private const val LEGACY_BACKWARD_WALK_MODE_OVERRIDE = "spark.locomotion.backward_walk_mode_override"

    /**
     * Pre-tick entry point. It passes only players whose side should publish and whose controller
     * is in PARALLEL_GRAPH mode with a graph controller, records the start position, then runs the
     * full parameter update.
     */
    @SubscribeEvent
    fun onEntityTickPre(event: EntityTickEvent.Pre) {
        val entity = event.entity
        if (entity !is Player) {
            return
        }
        if (!shouldPublishPlayerGraphParameters(entity.level().isClientSide, entity.level().isClientSide && entity.isLocalPlayer)) {
            return
        }
        // Players that do not implement AnimationAnimatable are skipped silently.
        val animatable = entity as? AnimationAnimatable<*> ?: return
        val animController = animatable.animController
        if (animController.mode != AnimationPlaybackMode.PARALLEL_GRAPH) {
            return
        }
        val graphController = animController.graphAnimationController ?: return
        // Stored before the update, so the post tick can still measure displacement even if
        // updateMovementParameters throws below.
        tickStartPositions[locomotionIntentKey(entity)] = entity.position()
        // Any exception is logged with the player name and swallowed, so it does not propagate out
        // of the event handler. The graph keeps whatever parameters were written before the
        // failure.
        try {
            updateMovementParameters(entity, graphController)
        } catch (e: Exception) {
            LOGGER.error("更新玩家并行动画图参数失败: " + entity.name.string, e)
        }
    }

    /**
     * Post-tick pass at highest priority, so it runs before lower-priority listeners of the same
     * event. It needs no side filter of its own: a start position exists only if onEntityTickPre
     * passed its filters for this key this tick.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onEntityTickPost(event: EntityTickEvent.Post) {
        val player = event.entity as? Player ?: return
        // Using remove rather than get keeps the map from accumulating stale positions. It also
        // makes a post event without a matching pre event a no-op.
        val startPosition = tickStartPositions.remove(locomotionIntentKey(player)) ?: return
        val animatable = player as? AnimationAnimatable<*> ?: return
        if (animatable.animController.mode != AnimationPlaybackMode.PARALLEL_GRAPH) {
            return
        }
        val controller = animatable.animController.graphAnimationController ?: return
        // Reads back the facing owner that updateMovementParameters resolved this tick. It picks
        // body yaw when the body follows movement and view yaw otherwise, matching the reference
        // used for the blend axes in the pre tick.
        val referenceYawDeg = if (controller.getGraphParameter("spark.locomotion.facing_owner_resolved") == "movement") player.yBodyRot else player.getViewYRot(1.0f)
        // Real displacement over this tick, so collisions and other position changes show up here,
        // unlike the intended input used in the pre tick.
        val displacement = player.position().subtract(startPosition)
        val movementSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED).toFloat()
        // Both helpers take the movement speed attribute, so the axes and the ratio are expressed
        // against the player's current attribute value.
        val axes = AnimationLocomotionMath.actualVelocityAxes(displacement, referenceYawDeg, movementSpeed)
        controller.setGraphParameter("locomotion_velocity_forward", axes.forward)
        controller.setGraphParameter("locomotion_velocity_left", axes.left)
        controller.setGraphParameter(
            "locomotion_actual_horizontal_speed_ratio",
            AnimationLocomotionMath.actualHorizontalSpeedRatio(displacement, movementSpeed)
        )
        // Passes the same reference yaw, so the lag state is updated in the frame the velocity
        // axes were expressed in.
        publishLegDirectionLag(player, controller, referenceYawDeg)
    }

    /**
     * Seeds the state parameters (swim, fly, climb, backward walk and jump animation modes, raw
     * input, stair hold) before any full update, with zero raw input and stair hold off. Non-local
     * players on the client return early; on the server both modes are published as 0.
     */
    internal fun preloadGraphParameters(player: Player, controller: GraphAnimationController) {
        val isClientSide = player.level().isClientSide
        val isLocalPlayer = isClientSide && player.isLocalPlayer
        if (!shouldPublishPlayerGraphParameters(isClientSide, isLocalPlayer)) {
            return
        }
        publishPlayerStateParameters(
            player,
            controller,
            if (isLocalPlayer) LocomotionBackwardWalkMode.localMode() else 0.0f,
            if (isLocalPlayer) JumpAnimationMode.localMode() else 0.0f,
            0.0f,
            0.0f,
            0.0f,
            false
        )
    }

    /**
     * Builds the whole per-tick parameter set, and the order matters. Raw input is captured first,
     * then takeover overrides and pauses rewrite speed, magnitude and yaw. Raw values go to
     * publishPlayerStateParameters, while the adjusted values go to the intent tracker, the
     * contract resolver and the published sample. The rotation mode reaches the turn system only
     * at the very end.
     */
    private fun updateMovementParameters(player: Player, controller: GraphAnimationController) {
        // Cleared every tick so a target speed written earlier never lingers; nothing in this
        // method writes it again.
        controller.clearGraphParameter("locomotion_target_speed_per_tick")
        val dm = player.deltaMovement
        val isClient = player.level().isClientSide
        val verticalMovement = dm.y.toFloat()
        var speed = 0.0f
        var isSprinting = false
        var inputMagnitude = 0.0f
        var inputYawDeg: Float? = null
        var rawForwardAxis = 0.0f
        var rawLeftAxis = 0.0f
        var jumpInputActive = false
        var inputSource = if (isClient) "client.none" else "server.none"
        // Default modes are the local settings on the client and 0 on the server, until the synced
        // input supplies them below.
        var backwardWalkMode = if (isClient) LocomotionBackwardWalkMode.localMode() else 0.0f
        var jumpAnimationMode = if (isClient) JumpAnimationMode.localMode() else 0.0f
        if (isClient) {
            // The client sends its input to the server every tick, before reading it locally.
            PlayerInputSyncPayload.sendToServer(player)
            val input = PlayerClientRuntimeAccess.readInput(player)
            if (input != null) {
                inputSource = input.source
                rawForwardAxis = input.forwardImpulse
                rawLeftAxis = input.leftImpulse
                jumpInputActive = input.jumping
                // Magnitude is the plain length of the raw axes and is not clamped: forward 1 and
                // left 1 give 1.414.
                val inputMag = Math.sqrt((rawForwardAxis * rawForwardAxis + rawLeftAxis * rawLeftAxis).toDouble()).toFloat()
                val sprintIntent = PlayerClientRuntimeAccess.sprintIntent(player.isSprinting)
                speed = PlayerInputSyncPayload.calculateSpeedFromInput(rawForwardAxis, rawLeftAxis, sprintIntent)
                inputMagnitude = inputMag
                // World yaw of the input direction, derived from the view yaw and the local axes.
                inputYawDeg = AnimationLocomotionMath.inputYawFromLocalAxes(
                    player.getViewYRot(1.0f),
                    rawForwardAxis,
                    rawLeftAxis
                )
                PlayerInputWarmupDiagnostics.recordClientParameterRead(
                    player,
                    inputSource,
                    input.saved,
                    input.forwardImpulse,
                    rawForwardAxis,
                    rawLeftAxis,
                    jumpInputActive,
                    sprintIntent,
                    speed,
                    inputMagnitude
                )
            } else {
                // Without readable input, speed is the horizontal length of deltaMovement and
                // magnitude and yaw stay unset. Later steps therefore see magnitude 0 and fall
                // back to the view yaw.
                inputSource = "client.delta_movement_fallback"
                speed = Math.sqrt(dm.x * dm.x + dm.z * dm.z).toFloat()
                PlayerInputWarmupDiagnostics.recordClientParameterRead(
                    player,
                    inputSource,
                    false,
                    0.0f,
                    0.0f,
                    0.0f,
                    false,
                    player.isSprinting,
                    speed,
                    inputMagnitude
                )
            }
            // Sprint intent is read here for both client branches, so the fallback path also gets
            // it.
            isSprinting = PlayerClientRuntimeAccess.sprintIntent(player.isSprinting)
        } else {
            // The server uses the input synced from the client. Besides the axes and sprint flag,
            // it carries the backward walk mode, the jump animation mode and the jump flag.
            val serverInput = PlayerInputSyncPayload.resolveServerInput(player)
            if (serverInput != null) {
                val forward = serverInput.forwardImpulse
                val left = serverInput.leftImpulse
                val sprinting = serverInput.isSprinting
                inputSource = serverInput.source
                backwardWalkMode = serverInput.getBackwardWalkMode()
                jumpAnimationMode = serverInput.getJumpAnimationMode()
                jumpInputActive = serverInput.getJumpInputActive()
                rawForwardAxis = forward
                rawLeftAxis = left
                speed = PlayerInputSyncPayload.calculateSpeedFromInput(forward, left, sprinting)
                isSprinting = sprinting
                val inputMag = Math.sqrt((forward * forward + left * left).toDouble()).toFloat()
                inputMagnitude = inputMag
                inputYawDeg = AnimationLocomotionMath.inputYawFromLocalAxes(
                    player.getViewYRot(1.0f),
                    forward,
                    left
                )
                PlayerInputWarmupDiagnostics.recordServerParameterRead(
                    player,
                    inputSource,
                    rawForwardAxis,
                    rawLeftAxis,
                    jumpInputActive,
                    isSprinting,
                    speed,
                    inputMagnitude
                )
            } else {
                // In the fallback the raw axes stay 0, the jump flag stays false and both modes
                // stay 0, so speed comes only from deltaMovement.
                inputSource = "server.delta_movement_fallback"
                speed = Math.sqrt(dm.x * dm.x + dm.z * dm.z).toFloat()
                isSprinting = player.isSprinting
                PlayerInputWarmupDiagnostics.recordServerParameterRead(
                    player,
                    inputSource,
                    rawForwardAxis,
                    rawLeftAxis,
                    jumpInputActive,
                    isSprinting,
                    speed,
                    inputMagnitude
                )
            }
        }
        // A jump requested through PlayerCommandedJumpSignals is consumed once and marks jump
        // input as active regardless of key state. The input source gets "+state_tree_jump"
        // appended for tracing.
        val commandedJumpInputActive = PlayerCommandedJumpSignals.consume(player)
        if (commandedJumpInputActive) {
            jumpInputActive = true
            inputSource += "+state_tree_jump"
        }
        // Snapshots taken before overrides and pauses. The raw values drive the interruption
        // check, the raw-input parameters and diagnostics; speed, magnitude and yaw below may be
        // replaced.
        val rawSpeed = speed
        val rawInputMagnitude = inputMagnitude
        val rawInputYawDeg = inputYawDeg
        // Armed when any takeover, stair path or foot movement signal is present in the graph (see
        // hasPredictIkDiagnosticContext).
        val takeoverArmed = hasPredictIkDiagnosticContext(controller)
        val genericStairInputBoundaryActive = isGenericStairInputBoundaryActive(controller)
        val genericStairInterruptionSuppressed = controller.shouldSuppressPredictIkInterruptionPauseForGenericStair()
        // Pauses only when armed, with no stair boundary or stair suppression, and all three raw
        // readings inside the dead zone. Example: raw forward 0.03 and left 0 give magnitude 0.03,
        // so with a takeover armed and no stair flags the pause is on. Raw forward 0.2 keeps it
        // off.
        val predictIkInterruptionPause = takeoverArmed &&
            !genericStairInputBoundaryActive &&
            !genericStairInterruptionSuppressed &&
            rawInputMagnitude <= PREDICT_IK_RAW_INPUT_EPSILON &&
            kotlin.math.abs(rawForwardAxis) <= PREDICT_IK_RAW_INPUT_EPSILON &&
            kotlin.math.abs(rawLeftAxis) <= PREDICT_IK_RAW_INPUT_EPSILON
        // Read only for the release diagnostic line below; the override itself is resolved
        // separately.
        val publishedTakeoverActive = readBooleanValue(
            controller.getGraphParameter("spark.predict_ik.root_motion_takeover.active")
        )
        PredictIkReleaseDiagnostics.observeForwardRelease(
            player,
            takeoverArmed,
            rawForwardAxis,
            rawLeftAxis,
            "source=" + inputSource +
                " rawSpeed=" + PredictIkReleaseDiagnostics.formatFloat(rawSpeed) +
                " rawInputMag=" + PredictIkReleaseDiagnostics.formatFloat(rawInputMagnitude) +
                " rawInputYaw=" + PredictIkReleaseDiagnostics.formatFloat(rawInputYawDeg) +
                " takeoverArmed=" + takeoverArmed +
                " takeoverPublished=" + publishedTakeoverActive +
                " dm=" + PredictIkReleaseDiagnostics.formatVec3(dm) +
                " onGround=" + player.onGround()
        )
        // A takeover replaces speed and magnitude outright, but replaces the yaw only when it
        // carries one. A null takeover yaw keeps the input yaw.
        val takeoverOverride = resolveRootMotionTakeoverOverride(controller)
        if (takeoverOverride != null) {
            speed = takeoverOverride.speed
            inputMagnitude = takeoverOverride.inputMagnitude
            inputYawDeg = takeoverOverride.inputYawDeg ?: inputYawDeg
        }
        // A mesh recovery wait for a repress pauses locomotion the same way the interruption pause
        // does. Stair hold only feeds spark.stair_path.hold.active.
        val meshRecoveryWaitRepress = controller.shouldPauseLocomotionForMeshRecoveryWait()
        val stairHoldPoseActive = controller.shouldRouteGroundLocomotionToStairHold()
        controller.setGraphParameter("spark.predict_ik.interruption_pause.active", predictIkInterruptionPause)
        controller.setGraphParameter(
            "spark.predict_ik.interruption_pause.reason",
            if (predictIkInterruptionPause) "predict_ik_release_wait" else ""
        )
        // Either reason pauses locomotion. When both hold, mesh recovery supplies the reason text,
        // giving "mesh_recovery_wait_repress".
        val locomotionPause = meshRecoveryWaitRepress || predictIkInterruptionPause
        publishGroundLocomotionPause(
            controller,
            locomotionPause,
            locomotionPause,
            when {
                meshRecoveryWaitRepress -> "mesh_recovery_wait_repress"
                predictIkInterruptionPause -> "predict_ik_release_wait"
                else -> ""
            }
        )
        // Zeroed after the raw snapshot. The raw-input parameters therefore still show the pressed
        // keys, while the speed and magnitude fed to the tracker and contract are 0.
        if (locomotionPause) {
            speed = 0.0f
            inputMagnitude = 0.0f
        }
        // The legacy override wins over the client setting or synced server value, including when
        // it is 0.
        resolveLegacyBackwardWalkModeOverride(controller)?.let {
            backwardWalkMode = it
        }
        // Receives the raw input values, not the paused or overridden ones.
        publishPlayerStateParameters(
            player,
            controller,
            backwardWalkMode,
            jumpAnimationMode,
            rawForwardAxis,
            rawLeftAxis,
            rawInputMagnitude,
            stairHoldPoseActive
        )
        // Stair or step context suppresses the falling flag here and is also passed on to the jump
        // resolver.
        val stairOrStepContext = JumpLayerResolver.isStairOrStepContext(controller)
        // Falling requires being airborne, moving downward faster than 0.1 per tick, and no stair
        // or step context. A vertical movement of -0.08 just after leaving a ledge is not falling
        // yet.
        val isFalling = !player.onGround() && verticalMovement < -0.1f && !stairOrStepContext
        // Resolved and published before the sample, so jump parameters reflect this tick's input,
        // including a commanded jump.
        val jumpLayer = resolveJumpLayerState(player, stairOrStepContext, jumpInputActive, verticalMovement)
        JumpLayerResolver.publish(controller, jumpLayer)
        // When no input yaw exists the view yaw stands in, so the tracker and contract always
        // receive a number.
        val finalInputYaw = inputYawDeg ?: player.getViewYRot(1.0f)
        // One tracker per key carries intent across ticks. It receives the post-pause magnitude
        // and speed together with the pause flag.
        val locomotionIntent = locomotionIntentTrackers
            .getOrPut(locomotionIntentKey(player)) { LocomotionIntentTracker() }
            .update(rawForwardAxis, rawLeftAxis, inputMagnitude, speed, inputYawDeg, finalInputYaw, locomotionPause)
        controller.setGraphParameter("spark.locomotion.publisher", "player")
        controller.setGraphParameter("spark.locomotion.input_source", inputSource)
        // Null when unset. The value is trimmed and lower-cased, so "Game" and " game " both
        // match.
        val bodyFacingMode = controller.getGraphParameter("spark.locomotion.body_facing_mode")
            ?.toString()
            ?.trim()
            ?.lowercase(Locale.ROOT)
        // Any value other than "game", including unset, selects "turn_system" as the yaw writer.
        controller.setGraphParameter(
            "spark.locomotion.program_yaw_writer",
            if (bodyFacingMode == "game") "none" else "turn_system"
        )
        controller.setGraphParameter("locomotion_intent_active", if (locomotionIntent.active) 1.0f else 0.0f)
        controller.setGraphParameter("locomotion_recently_moving", if (locomotionIntent.recentlyMoving) 1.0f else 0.0f)
        controller.setGraphParameter("locomotion_desired_yaw", locomotionIntent.desiredYawDeg)
        controller.setGraphParameter("locomotion_should_use_moving_rotation", if (locomotionIntent.shouldUseMovingRotation) 1.0f else 0.0f)
        controller.setGraphParameter("locomotion_release_ticks", locomotionIntent.releaseTicks.toFloat())
        controller.setGraphParameter("locomotion_intent_magnitude", locomotionIntent.magnitude)
        // Converts the tracker's idle facing axes to a local yaw, which is also published as a
        // Y-only rotation vector.
        val idleFacingLocalYaw = resolveIdleFacingLocalYaw(
            locomotionIntent.idleFacingForwardAxis,
            locomotionIntent.idleFacingLeftAxis
        )
        controller.setGraphParameter("locomotion_idle_facing_yaw", locomotionIntent.idleFacingYawDeg)
        controller.setGraphParameter("locomotion_idle_facing_forward", locomotionIntent.idleFacingForwardAxis)
        controller.setGraphParameter("locomotion_idle_facing_left", locomotionIntent.idleFacingLeftAxis)
        controller.setGraphParameter("locomotion_idle_facing_local_yaw", idleFacingLocalYaw)
        controller.setGraphParameter("locomotion_idle_facing_rotation", Vec3(0.0, idleFacingLocalYaw.toDouble(), 0.0))
        val hasLocomotionIntent = locomotionIntent.recentlyMoving
        // The takeover owns the yaw only while it supplies one, the player gives no raw input, and
        // the tracker still reports recent movement.
        val takeoverOwnsYaw = takeoverOverride?.inputYawDeg != null &&
            rawInputMagnitude <= PREDICT_IK_RAW_INPUT_EPSILON &&
            hasLocomotionIntent
        // Tries the primary key first, then the compatibility key; the result is null when neither
        // yields a recognised request.
        var request = LocomotionFacingOwnerRequest.from(
            controller.getGraphParameter("spark.locomotion.facing_owner")
        )
        if (request == null) {
            request = LocomotionFacingOwnerRequest.from(controller.getGraphParameter(LOCOMOTION_FACING_OWNER_COMPAT))
        }
        val requestedFacingOwner = request
        // Mode values are compared against 0.5, so anything from 0.5 upward counts as locked
        // backward walk.
        val backwardWalkModeRequestsLockedFacing = backwardWalkMode >= 0.5f
        // Precedence runs as follows: item use forces AIMING, then a takeover owning the yaw
        // forces VELOCITY_DIRECTION, then locked backward walk forces AIMING. Otherwise the
        // request decides, defaulting to VIEW_DIRECTION. Drawing a bow during a takeover therefore
        // still gives AIMING.
        val rotationMode = when {
            player.isUsingItem -> RotationMode.AIMING
            takeoverOwnsYaw -> RotationMode.VELOCITY_DIRECTION
            backwardWalkModeRequestsLockedFacing -> RotationMode.AIMING
            else -> requestedFacingOwner?.rotationMode ?: RotationMode.VIEW_DIRECTION
        }
        // Uses the same ids the facing owner request parser accepts. onEntityTickPost reads this
        // value back to choose its reference yaw.
        val resolvedFacingOwner = when (rotationMode) {
            RotationMode.VELOCITY_DIRECTION -> "movement"
            RotationMode.VIEW_DIRECTION -> "view"
            RotationMode.AIMING -> "aiming"
        }
        // Sprint survives only when facing follows movement or the raw forward axis exceeds 0.05;
        // when it drops, speed is recomputed from the raw axes. Example: sprinting with forward 0
        // and left 1 in view mode ends the sprint and yields a non-sprint speed.
        val effectiveSprinting = isSprinting &&
            (rotationMode == RotationMode.VELOCITY_DIRECTION || rawForwardAxis > 0.05f)
        if (effectiveSprinting != isSprinting) {
            isSprinting = effectiveSprinting
            speed = PlayerInputSyncPayload.calculateSpeedFromInput(rawForwardAxis, rawLeftAxis, isSprinting)
        }
        // "backward_walk_lock" is reported whenever AIMING coincides with the locked backward
        // mode, even when item use was the deciding reason.
        val requestedFacingOwnerId = if (rotationMode == RotationMode.AIMING && backwardWalkModeRequestsLockedFacing) {
            "backward_walk_lock"
        } else {
            requestedFacingOwner?.id ?: "auto"
        }
        controller.setGraphParameter("spark.locomotion.facing_owner_requested", requestedFacingOwnerId)
        controller.setGraphParameter("spark.locomotion.facing_owner_resolved", resolvedFacingOwner)
        val viewYawDeg = player.getViewYRot(1.0f)
        // Same choice of reference yaw as onEntityTickPost: body yaw when facing follows movement,
        // view yaw otherwise.
        val blendReferenceYawDeg = if (rotationMode == RotationMode.VELOCITY_DIRECTION) player.yBodyRot else viewYawDeg
        // Raw key axes are preferred unless facing follows movement. In that case the input yaw is
        // projected into the body frame instead.
        val rawBlendAxes = resolveLocomotionBlendAxes(
            rawForwardAxis,
            rawLeftAxis,
            inputMagnitude,
            finalInputYaw,
            blendReferenceYawDeg,
            rotationMode != RotationMode.VELOCITY_DIRECTION
        )
        // After input is released, while the tracker still reports recent movement, the held blend
        // replaces the zero axes.
        val blendAxes = stabilizeReleasedLocomotionBlendAxes(rawBlendAxes, locomotionIntent)
        val backwardLateralBlend = resolveBackwardRowLateralBlend(blendAxes)
        // With locked backward walk, alpha is the backward share of the blend, so forward -0.7
        // gives 0.7. Forward movement or the default mode gives 0.
        val walkBackPoseAlpha = if (backwardWalkMode >= 0.5f) {
            (-blendAxes.forward).coerceIn(0.0f, 1.0f)
        } else {
            0.0f
        }
        val contractKey = locomotionIntentKey(player)
        // The requested gait serves as both the current and the observed gait in the contract
        // input.
        val desiredGait = LocomotionGait.fromMovement(isSprinting, player.isCrouching)
        val yBodyRot = player.yBodyRot
        // velocitySyncTrusted is set only while a takeover applies and the tracker reports recent
        // movement.
        val input = LocomotionContractInput(
            speed = speed,
            inputMagnitude = inputMagnitude,
            inputYawDeg = finalInputYaw,
            bodyYawDeg = yBodyRot,
            velocity = dm,
            intentActive = locomotionIntent.active,
            recentlyMoving = locomotionIntent.recentlyMoving,
            velocitySyncTrusted = takeoverOverride != null && hasLocomotionIntent,
            requestedSprinting = isSprinting,
            crouching = player.isCrouching,
            currentGait = desiredGait,
            observedGait = desiredGait
        )
        // Contract state persists per key across ticks; resolve reads and updates it.
        val contractState = locomotionContractStates
            .getOrPut(contractKey) { LocomotionContractResolver.State() }
        val contract = LocomotionContractResolver.resolve(input, contractState)
        val movementSpeed = player.getAttributeValue(Attributes.MOVEMENT_SPEED).toFloat()
        val horizontalSpeed = Math.sqrt(dm.x * dm.x + dm.z * dm.z).toFloat()
        // Ratio of deltaMovement's horizontal length to the movement speed attribute, clamped to
        // 0..1. A non-finite attribute, or one below 0.05, is replaced by 0.05 as the divisor.
        // Example: horizontal speed 0.05 with attribute 0.1 gives 0.5.
        val actualHorizontalSpeedRatio = (
            horizontalSpeed /
                (movementSpeed.takeIf { it.isFinite() }?.coerceAtLeast(0.05f) ?: 0.05f)
            ).coerceIn(0.0f, 1.0f)
        // The trace fires only when tracing is on, input sits in the dead zone, and the contract
        // still moves or has velocity, or a takeover applies.
        if (DbeRuntimeDiagnostics.playerInputTraceEnabled() &&
            LOGGER.isInfoEnabled &&
            inputMagnitude <= PREDICT_IK_RAW_INPUT_EPSILON &&
            (contract.shouldMove || contract.hasVelocity || takeoverOverride != null)
        ) {
            LOGGER.info(
                "[LocomotionChainTrace] stage=contract side={} entity={} tick={} inputSource={} rawForward={} rawLeft={} inputMagnitude={} speed={} velocity={} intentActive={} recentlyMoving={} rootMotionTakeover={} hasInput={} hasVelocity={} moving={} shouldMove={}",
                if (isClient) "client" else "server",
                player.id,
                player.level().gameTime,
                inputSource,
                rawForwardAxis,
                rawLeftAxis,
                inputMagnitude,
                speed,
                dm,
                locomotionIntent.active,
                locomotionIntent.recentlyMoving,
                takeoverOverride != null,
                contract.hasInput,
                contract.hasVelocity,
                contract.moving,
                contract.shouldMove
            )
        }
        // One transition resolver per key, fed this tick's contract.
        val locomotionTransition = locomotionTransitionResolvers
            .getOrPut(contractKey) { LocomotionTransitionResolver() }
            .update(contract)
        // Velocity yaw falls back in order: the contract's velocity yaw, then the tracker's
        // desired yaw while recently moving, then the final input yaw.
        val velocityYawDeg = contract.velocityYawDeg ?: if (locomotionIntent.recentlyMoving) {
            locomotionIntent.desiredYawDeg
        } else {
            finalInputYaw
        }
        // Expressed relative to the view yaw and then classified into a movement direction. The
        // flag tells the resolver whether facing follows movement.
        val viewRelativeVelocityYawDeg = AlsMovementDirectionResolver.viewRelativeYaw(velocityYawDeg, viewYawDeg)

        // The hold state is written only while intent is active. After release, the published
        // "last" movement direction, hips direction and offset keep their last active values.
        val alsHoldState = locomotionAlsHoldStates.getOrPut(contractKey) { AlsLocomotionHoldState() }
        val movementDirection = AlsMovementDirectionResolver.resolve(
            viewRelativeVelocityYawDeg,
            rotationMode == RotationMode.VELOCITY_DIRECTION
        )
        val hipsDirection = AlsMovementDirectionResolver.resolveHipsDirection(movementDirection, blendAxes.forward)
        val rotationYawOffsets = AlsRotationYawOffsetTable.sample(0.0f)
        val rotationYawOffset = 0.0f
        if (locomotionIntent.active) {
            alsHoldState.movementDirection = movementDirection
            alsHoldState.hipsDirection = hipsDirection
            alsHoldState.rotationYawOffset = rotationYawOffset
        }
        // One sample carries raw and derived values together. It sees the adjusted speed,
        // magnitude and sprint flag, while aim yaw and pitch come straight from the player.
        // Building it consumes this player's pending damage event.
        AnimationGraphInputPublisher.publish(
            controller,
            AnimationLocomotionSample(
                speed = speed,
                inputMagnitude = inputMagnitude,
                inputYawDeg = finalInputYaw,
                blendForward = blendAxes.forward,
                blendLeft = blendAxes.left,
                aimYawDeg = player.getViewYRot(1.0f),
                aimPitchDeg = player.xRot,
                targetHeightPitchDeg = resolveTargetHeightPitch(player),
                verticalMovement = verticalMovement,
                onGround = player.onGround(),
                sprinting = isSprinting,
                crouching = player.isCrouching,
                falling = isFalling,
                damaged = AnimationGraphDamageEvents.consumeDamaged(player),
                jumpInputActive = jumpInputActive,
                locomotionIntentActive = locomotionIntent.active,
                locomotionRecentlyMoving = locomotionIntent.recentlyMoving,
                locomotionDesiredYawDeg = locomotionIntent.desiredYawDeg,
                locomotionShouldUseMovingRotation = locomotionIntent.shouldUseMovingRotation,
                locomotionReleaseTicks = locomotionIntent.releaseTicks.toFloat(),
                locomotionIntentMagnitude = locomotionIntent.magnitude,
                locomotionStopActive = locomotionIntent.stopActive,
                locomotionStopElapsedTicks = locomotionIntent.stopElapsedTicks.toFloat(),
                locomotionLastMovementDirection = alsHoldState.movementDirection,
                locomotionLastHipsDirection = alsHoldState.hipsDirection,
                locomotionLastRotationYawOffset = alsHoldState.rotationYawOffset,
                locomotionIdleFacingYawDeg = locomotionIntent.idleFacingYawDeg,
                locomotionIdleFacingForward = locomotionIntent.idleFacingForwardAxis,
                locomotionIdleFacingLeft = locomotionIntent.idleFacingLeftAxis,
                locomotionIdleFacingLocalYaw = idleFacingLocalYaw,
                locomotionBackwardLateralBlend = backwardLateralBlend,
                locomotionWalkBackPoseAlpha = walkBackPoseAlpha,
                rootMotionBodyYawDeg = blendReferenceYawDeg,
                hasInput = contract.hasInput,
                hasVelocity = contract.hasVelocity,
                moving = contract.moving,
                shouldMove = contract.shouldMove,
                accelerationForward = contract.acceleration.forward,
                accelerationLeft = contract.acceleration.left,
                velocityBlendForward = contract.velocityBlend.forward,
                velocityBlendBackward = contract.velocityBlend.backward,
                velocityBlendLeft = contract.velocityBlend.left,
                velocityBlendRight = contract.velocityBlend.right,
                actualHorizontalSpeedRatio = actualHorizontalSpeedRatio,
                viewRelativeVelocityYawDeg = viewRelativeVelocityYawDeg,
                movementDirection = movementDirection,
                hipsDirection = hipsDirection,
                rotationYawOffsetForward = rotationYawOffsets.forward,
                rotationYawOffsetBackward = rotationYawOffsets.backward,
                rotationYawOffsetLeft = rotationYawOffsets.left,
                rotationYawOffsetRight = rotationYawOffsets.right,
                rotationYawOffset = rotationYawOffset,
                desiredGait = contract.desiredGait,
                allowedGait = contract.allowedGait,
                actualGait = contract.actualGait,
                gaitAmount = contract.gaitAmount,
                locomotionTransition = locomotionTransition,
                animationMode = AnimationModeSample(rotationMode.ordinal)
            )
        )
        // Also written as loose parameters, in addition to the sample fields.
        controller.setGraphParameter("locomotion_backward_lateral_blend", backwardLateralBlend)
        controller.setGraphParameter("locomotion_walk_back_pose_alpha", walkBackPoseAlpha)
        val stage = "player_params"
        // The long diagnostic line is built only when shouldRecord allows it for this player and
        // stage.
        if (PredictIkReleaseDiagnostics.shouldRecord(player, stage)) {
            val id = requestedFacingOwner?.id ?: "auto"
            PredictIkReleaseDiagnostics.record(
                player,
                stage,
                "source=" + inputSource +
                    " rawForward=" + PredictIkReleaseDiagnostics.formatFloat(rawForwardAxis) +
                    " rawLeft=" + PredictIkReleaseDiagnostics.formatFloat(rawLeftAxis) +
                    " rawSpeed=" + PredictIkReleaseDiagnostics.formatFloat(rawSpeed) +
                    " rawInputMag=" + PredictIkReleaseDiagnostics.formatFloat(rawInputMagnitude) +
                    " rawInputYaw=" + PredictIkReleaseDiagnostics.formatFloat(rawInputYawDeg) +
                    " backwardWalkMode=" + PredictIkReleaseDiagnostics.formatFloat(backwardWalkMode) +
                    " jumpAnimationMode=" + PredictIkReleaseDiagnostics.formatFloat(jumpAnimationMode) +
                    " jumpInputActive=" + jumpLayer.jumpInputActive +
                    " isJumping=" + jumpLayer.isJumping() +
                    " jumpStarted=" + jumpLayer.justStarted +
                    " jumpFalling=" + jumpLayer.falling +
                    " jumpLanded=" + jumpLayer.justLanded +
                    " takeoverActive=" + (takeoverOverride != null) +
                    " genericStairInputBoundary=" + genericStairInputBoundaryActive +
                    " genericStairInterruptionSuppressed=" + genericStairInterruptionSuppressed +
                    " takeoverSpeed=" + PredictIkReleaseDiagnostics.formatFloat(takeoverOverride?.speed) +
                    " takeoverYaw=" + PredictIkReleaseDiagnostics.formatFloat(takeoverOverride?.inputYawDeg) +
                    " meshRecoveryWaitRepress=" + meshRecoveryWaitRepress +
                    " stairHoldPoseActive=" + stairHoldPoseActive +
                    " predictIkInterruptionPause=" + predictIkInterruptionPause +
                    " finalSpeed=" + PredictIkReleaseDiagnostics.formatFloat(speed) +
                    " finalInputMag=" + PredictIkReleaseDiagnostics.formatFloat(inputMagnitude) +
                    " finalInputYaw=" + PredictIkReleaseDiagnostics.formatFloat(inputYawDeg ?: player.getViewYRot(1.0f)) +
                    " locomotionIntentActive=" + locomotionIntent.active +
                    " locomotionRecentlyMoving=" + locomotionIntent.recentlyMoving +
                    " locomotionDesiredYaw=" + PredictIkReleaseDiagnostics.formatFloat(locomotionIntent.desiredYawDeg) +
                    " locomotionIdleFacingYaw=" + PredictIkReleaseDiagnostics.formatFloat(locomotionIntent.idleFacingYawDeg) +
                    " locomotionIdleFacingForward=" + PredictIkReleaseDiagnostics.formatFloat(locomotionIntent.idleFacingForwardAxis) +
                    " locomotionIdleFacingLeft=" + PredictIkReleaseDiagnostics.formatFloat(locomotionIntent.idleFacingLeftAxis) +
                    " locomotionIdleFacingLocalYaw=" + PredictIkReleaseDiagnostics.formatFloat(idleFacingLocalYaw) +
                    " locomotionReleaseTicks=" + locomotionIntent.releaseTicks +
                    " locomotionIntentMagnitude=" + PredictIkReleaseDiagnostics.formatFloat(locomotionIntent.magnitude) +
                    " locomotionStopActive=" + locomotionIntent.stopActive +
                    " locomotionStopElapsedTicks=" + locomotionIntent.stopElapsedTicks +
                    " locomotionLastMovementDirection=" + alsHoldState.movementDirection +
                    " locomotionLastHipsDirection=" + alsHoldState.hipsDirection +
                    " locomotionLastRotationYawOffset=" + PredictIkReleaseDiagnostics.formatFloat(alsHoldState.rotationYawOffset) +
                    " jumpFacts=" + formatJumpFacts(jumpLayer) +
                    " jumpStairOrStepContext=" + jumpLayer.stairOrStepContext +
                    " rawBlendForward=" + PredictIkReleaseDiagnostics.formatFloat(rawBlendAxes.forward) +
                    " rawBlendLeft=" + PredictIkReleaseDiagnostics.formatFloat(rawBlendAxes.left) +
                    " blendForward=" + PredictIkReleaseDiagnostics.formatFloat(blendAxes.forward) +
                    " blendLeft=" + PredictIkReleaseDiagnostics.formatFloat(blendAxes.left) +
                    " backwardLateralBlend=" + PredictIkReleaseDiagnostics.formatFloat(backwardLateralBlend) +
                    " walkBackPoseAlpha=" + PredictIkReleaseDiagnostics.formatFloat(walkBackPoseAlpha) +
                    " takeoverOwnsYaw=" + takeoverOwnsYaw +
                    " facingOwnerRequest=" + id +
                    " facingOwnerResolved=" + resolvedFacingOwner +
                    " rotationMode=" + rotationMode +
                    " vertical=" + PredictIkReleaseDiagnostics.formatFloat(verticalMovement) +
                    " viewYaw=" + PredictIkReleaseDiagnostics.formatFloat(viewYawDeg) +
                    " viewRelativeVelocityYaw=" + PredictIkReleaseDiagnostics.formatFloat(viewRelativeVelocityYawDeg) +
                    " movementDirection=" + movementDirection +
                    " hipsDirection=" + hipsDirection +
                    " rotationYawOffset=" + PredictIkReleaseDiagnostics.formatFloat(rotationYawOffset) +
                    " isUsingItem=" + player.isUsingItem +
                    " onGround=" + player.onGround() +
                    " dm=" + PredictIkReleaseDiagnostics.formatVec3(dm)
			)
		}
		// Set last, after every parameter for this tick has been published.
		controller.turnSystem.rotationController.rotationMode = rotationMode
	}

    /**
     * Shares the per-key hold state with the pre tick and updates its leg direction lag. The body
     * yaw is always the current yBodyRot, and the velocity reference defaults to it as well.
     */
    private fun publishLegDirectionLag(
        player: Player,
        controller: GraphAnimationController,
        velocityReferenceYawDeg: Float = player.yBodyRot
    ) {
        val bodyYawDeg = player.yBodyRot
        // Created here if the pre tick failed before reaching its own getOrPut for this key.
        val state = locomotionAlsHoldStates
            .getOrPut(locomotionIntentKey(player)) { AlsLocomotionHoldState() }
            .legDirectionLag
        AnimationGraphInputPublisher.publishLegDirectionLag(controller, state, bodyYawDeg, velocityReferenceYawDeg)
    }

    /**
     * Pitch toward a camera lock-on target. Returns null when there is no cached camera state, no
     * lock, a negative target id, no living entity with that id, or a dead or removed target.
     */
    private fun resolveTargetHeightPitch(player: Player): Float? {
        val state = CameraControlService.cachedState(player.id) ?: return null
        if (!state.targetLocked || state.targetEntityId < 0) {
            return null
        }
        val target = player.level().getEntity(state.targetEntityId) as? LivingEntity ?: return null
        if (!target.isAlive || target.isRemoved) {
            return null
        }
        // Measured between the centres of the two bounding boxes.
        return AnimationLocomotionMath.targetHeightPitchDeg(
            player.boundingBox.center,
            target.boundingBox.center
        )
    }

    /**
     * Writes parameters that do not depend on locomotion resolution. Flags are 1.0 or 0.0 floats,
     * and raw input counts as active using the same 0.05 dead zone as the pause checks.
     */
    private fun publishPlayerStateParameters(
        player: Player,
        controller: GraphAnimationController,
        backwardWalkMode: Float,
        jumpAnimationMode: Float,
        rawForwardAxis: Float,
        rawLeftAxis: Float,
        rawInputMagnitude: Float,
        stairHoldPoseActive: Boolean
    ) {
        // Being underwater and swimming both count as swimming.
        controller.setGraphParameter("isSwimming", if (player.isUnderWater || player.isSwimming) 1.0f else 0.0f)
        controller.setGraphParameter("isFlying", if (player.abilities.flying) 1.0f else 0.0f)
        controller.setGraphParameter("isClimbing", if (player.onClimbable()) 1.0f else 0.0f)
        controller.setGraphParameter("locomotion_backward_walk_mode", backwardWalkMode)
        controller.setGraphParameter("jumpAnimationMode", jumpAnimationMode)
        controller.setGraphParameter("spark.predict_ik.raw_input_forward", rawForwardAxis)
        controller.setGraphParameter("spark.predict_ik.raw_input_left", rawLeftAxis)
        controller.setGraphParameter("spark.predict_ik.raw_input_magnitude", rawInputMagnitude)
        controller.setGraphParameter("spark.predict_ik.raw_input_active", if (rawInputMagnitude > PREDICT_IK_RAW_INPUT_EPSILON) 1.0f else 0.0f)
        controller.setGraphParameter("spark.stair_path.hold.active", if (stairHoldPoseActive) 1.0f else 0.0f)
    }

    /**
     * The server publishes for every player; a client publishes only for its own player, whose
     * input it has (remote players get theirs from the server).
     */
    private fun shouldPublishPlayerGraphParameters(isClientSide: Boolean, isLocalPlayer: Boolean): Boolean =
        !isClientSide || isLocalPlayer

    /**
     * Builds the jump layer input. Its key includes the side, so client and server jump state stay
     * separate.
     */
    private fun resolveJumpLayerState(
        player: Player,
        stairOrStepContext: Boolean,
        jumpInputActive: Boolean,
        verticalMovement: Float
    ): JumpLayerState {
        val abilityHost = player as? AbilityHost
        val activeSpecs = abilityHost?.abilitySystemComponent
            ?.getActiveAbilitySpecs()
            ?.values
            ?: emptyList<AbilitySpec<*>>()
        // The player is jumping per the ability system when any active spec carries the jumping
        // tag. A player without an ability host yields an empty list and false.
        val gasJumping = activeSpecs.any { it.dynamicTags.has(JumpAbility.TAG_JUMPING) }
        return JumpLayerResolver.resolve(
            JumpLayerInput(
                key = JumpLayerKey(player.uuid, player.level().isClientSide),
                jumpInputActive = jumpInputActive,
                gasJumping = gasJumping,
                verticalMovement = verticalMovement,
                onGround = player.onGround(),
                stairOrStepContext = stairOrStepContext,
                groundDistance = JumpLayerResolver.estimateGroundDistance(player),
                fallDistance = player.fallDistance,
                entityY = player.y
            )
        )
    }

    /**
     * Produces a single label for diagnostics, checked in precedence order: falling beats landed,
     * landed beats started, and started beats an ongoing jump.
     */
    private fun formatJumpFacts(state: JumpLayerState): String {
        return when {
            state.falling -> "falling"
            state.justLanded -> "landed"
            state.justStarted -> "started"
            state.isJumping() -> "jumping"
            else -> "ground"
        }
    }

    /**
     * The side in the key keeps client and server entries apart when both run in one process for
     * the same UUID.
     */
    private fun locomotionIntentKey(player: Player): LocomotionIntentKey {
        return LocomotionIntentKey(player.uuid, player.level().isClientSide)
    }

    /**
     * Removes every entry for this UUID, on both sides, from all five maps. It also clears the
     * jump signal, jump layer and damage-event state held by those objects.
     */
    private fun clearLocomotionIntent(player: Player) {
        val playerId = player.uuid
        locomotionIntentTrackers.keys.removeIf { it.playerId == playerId }
        locomotionContractStates.keys.removeIf { it.playerId == playerId }
        locomotionTransitionResolvers.keys.removeIf { it.playerId == playerId }
        locomotionAlsHoldStates.keys.removeIf { it.playerId == playerId }
        tickStartPositions.keys.removeIf { it.playerId == playerId }
        PlayerCommandedJumpSignals.clear(player)
        JumpLayerResolver.clearEntity(playerId)
        AnimationGraphDamageEvents.clearEntity(playerId)
    }

    /**
     * Returns local forward and left blend axes. The result is zero when neither magnitude nor raw
     * axes pass the dead zone. Preferred raw axes are normalised by their largest component;
     * otherwise the input yaw is projected into the reference frame with a magnitude of 0..√2.
     */
    private fun resolveLocomotionBlendAxes(
        rawForwardAxis: Float,
        rawLeftAxis: Float,
        inputMagnitude: Float,
        inputYawDeg: Float,
        referenceYawDeg: Float,
        preferRawInputAxes: Boolean
    ): LocomotionBlendAxes {
        // A non-finite magnitude fails the first test, and a NaN raw axis makes the second test
        // false too.
        val hasPublishedMovement =
            (inputMagnitude.isFinite() && inputMagnitude > PREDICT_IK_RAW_INPUT_EPSILON) ||
                Math.sqrt((rawForwardAxis * rawForwardAxis + rawLeftAxis * rawLeftAxis).toDouble()).toFloat() > PREDICT_IK_RAW_INPUT_EPSILON
        if (!hasPublishedMovement) {
            return LocomotionBlendAxes(0.0f, 0.0f)
        }
        // From here on, non-finite axes are treated as 0.
        val rawForward = if (rawForwardAxis.isFinite()) rawForwardAxis else 0.0f
        val rawLeft = if (rawLeftAxis.isFinite()) rawLeftAxis else 0.0f
        val rawMagnitude = Math.sqrt((rawForward * rawForward + rawLeft * rawLeft).toDouble()).toFloat()
        val rawIntentMagnitude = resolveLocomotionIntentMagnitude(rawForward, rawLeft)
        // Example: raw (0, 0.5) becomes (0, 1), and raw (0.7, 0.7) becomes (1, 1).
        if (preferRawInputAxes && rawMagnitude > PREDICT_IK_RAW_INPUT_EPSILON) {
            return normalizeLocomotionIntentAxes(rawForward, rawLeft)
        }
        // With raw input present, the magnitude is the shape-based intent magnitude: 1 for
        // cardinal input, up to √2 for diagonal. Without raw input it is the supplied magnitude,
        // such as a takeover's. The result is clamped to 0..√2.
        val magnitude = (
            if (rawMagnitude > PREDICT_IK_RAW_INPUT_EPSILON) {
                rawIntentMagnitude
            } else if (inputMagnitude.isFinite() && inputMagnitude > PREDICT_IK_RAW_INPUT_EPSILON) {
                inputMagnitude
            } else {
                0.0f
            }
            ).coerceIn(0.0f, SQRT_TWO)
        if (magnitude <= PREDICT_IK_RAW_INPUT_EPSILON) {
            return LocomotionBlendAxes(0.0f, 0.0f)
        }
        // The reference yaw defines local forward, the input yaw gives the direction, and the
        // magnitude sets the length handed to localAxesFromWorldYaw.
        val localAxes = AnimationLocomotionMath.localAxesFromWorldYaw(referenceYawDeg, inputYawDeg, magnitude)
        return LocomotionBlendAxes(localAxes.forward, localAxes.left)
    }

    /**
     * Measures the shape of the direction, not stick strength, as length divided by the largest
     * axis. (0.5, 0) gives 1, while (1, 1) and (0.5, 0.5) both give 1.414.
     */
    private fun resolveLocomotionIntentMagnitude(forward: Float, left: Float): Float {
        val maxAxis = Math.max(kotlin.math.abs(forward), kotlin.math.abs(left))
        if (maxAxis <= PREDICT_IK_RAW_INPUT_EPSILON) {
            return 0.0f
        }
        val magnitude = Math.sqrt((forward * forward + left * left).toDouble()).toFloat()
        return (magnitude / maxAxis).coerceIn(0.0f, SQRT_TWO)
    }

    /**
     * Recently-moving without live input keeps the held locomotion blend direction.
     */
    private fun stabilizeReleasedLocomotionBlendAxes(
        rawBlendAxes: LocomotionBlendAxes,
        locomotionIntent: LocomotionIntentSnapshot
    ): LocomotionBlendAxes {
        // Held axes come from the tracker snapshot. A held vector inside the dead zone falls back
        // to the raw axes.
        val rawMagnitude = Math.sqrt(
            (rawBlendAxes.forward * rawBlendAxes.forward + rawBlendAxes.left * rawBlendAxes.left).toDouble()
        ).toFloat()
        if (rawMagnitude > PREDICT_IK_RAW_INPUT_EPSILON || !locomotionIntent.recentlyMoving) {
            return rawBlendAxes
        }
        val heldMagnitude = Math.sqrt(
            (
                locomotionIntent.blendForwardAxis * locomotionIntent.blendForwardAxis +
                    locomotionIntent.blendLeftAxis * locomotionIntent.blendLeftAxis
                ).toDouble()
        ).toFloat()
        if (heldMagnitude <= PREDICT_IK_RAW_INPUT_EPSILON) {
            return rawBlendAxes
        }
        return LocomotionBlendAxes(
            locomotionIntent.blendForwardAxis,
            locomotionIntent.blendLeftAxis
        )
    }

    /**
     * Scales the vector so its larger component becomes ±1 while keeping the ratio. (0.3, -0.6)
     * becomes (0.5, -1), and a vector with both components in the dead zone becomes (0, 0).
     */
    private fun normalizeLocomotionIntentAxes(forward: Float, left: Float): LocomotionBlendAxes {
        val maxAxis = Math.max(kotlin.math.abs(forward), kotlin.math.abs(left))
        if (maxAxis <= PREDICT_IK_RAW_INPUT_EPSILON) {
            return LocomotionBlendAxes(0.0f, 0.0f)
        }
        return LocomotionBlendAxes(
            (forward / maxAxis).coerceIn(-1.0f, 1.0f),
            (left / maxAxis).coerceIn(-1.0f, 1.0f)
        )
    }

    /**
     * Yaw of the local vector, measured from forward toward left: (1, 0) gives 0 and (0, 1) gives
     * 90. Non-finite components count as 0, and a vector inside the dead zone gives 0.
     */
    private fun resolveIdleFacingLocalYaw(forwardAxis: Float, leftAxis: Float): Float {
        val forward = if (forwardAxis.isFinite()) forwardAxis else 0.0f
        val left = if (leftAxis.isFinite()) leftAxis else 0.0f
        val magnitude = Math.sqrt((forward * forward + left * left).toDouble()).toFloat()
        if (magnitude <= PREDICT_IK_RAW_INPUT_EPSILON) {
            return 0.0f
        }
        return Mth.wrapDegrees(
            Math.toDegrees(Math.atan2(left.toDouble(), forward.toDouble())).toFloat()
        )
    }

    /**
     * Shrinks the lateral blend as movement turns backward. Example: forward -1 with left 0.8
     * gives scale 0.65 and a result of 0.52. Forward -0.5 gives scale 0.825, and forward 0.4
     * leaves left unchanged.
     */
    private fun resolveBackwardRowLateralBlend(blendAxes: LocomotionBlendAxes): Float {
        val backwardAmount = (-blendAxes.forward).coerceIn(0.0f, 1.0f)
        val scale = 1.0f - (1.0f - BACKWARD_ROW_LATERAL_BLEND_SCALE) * backwardAmount
        return (blendAxes.left * scale).coerceIn(-1.0f, 1.0f)
    }

    /**
     * Writes the same paused flag under three state machine keys, plus the logic flag and its
     * reason. The reason is cleared whenever logicPaused is false.
     */
    private fun publishGroundLocomotionPause(
        controller: GraphAnimationController,
        paused: Boolean,
        logicPaused: Boolean = paused,
        reason: String
    ) {
        controller.setGraphParameter("stateMachine.pause", paused)
        controller.setGraphParameter("stateMachine.pause.ground_locomotion", paused)
        controller.setGraphParameter("stateMachine.ground_locomotion.pause", paused)
        controller.setGraphParameter("spark.locomotion.pause.active", logicPaused)
        controller.setGraphParameter("spark.locomotion.pause.reason", if (logicPaused) reason else "")
    }

    /**
     * Precedence runs as follows: a mesh recovery wait disables every takeover, then the body
     * path, stair path and predict IK root-motion takeovers are tried in that order. Speeds are
     * clamped to zero or above, and an absent speed reads as 0.
     */
    private fun resolveRootMotionTakeoverOverride(controller: GraphAnimationController): RootMotionTakeoverOverride? {
        val meshRecoveryWaitRepress = readBooleanValue(controller.getGraphParameter("spark.mesh_recovery.wait_repress"))
        if (meshRecoveryWaitRepress) {
            return null
        }
        // For body path and stair path takeovers, magnitude is 1 when speed exceeds 0.0001 and 0
        // otherwise. A speed of "0.2" therefore gives speed 0.2 with magnitude 1.
        val canonicalActive = readBooleanValue(controller.getGraphParameter("spark.locomotion.body_path.takeover_active"))
        if (canonicalActive) {
            val speed = readTakeoverFloat(controller.getGraphParameter("spark.locomotion.body_path.speed"))?.coerceAtLeast(0.0f) ?: 0.0f
            val inputYawDeg = readTakeoverFloat(controller.getGraphParameter("spark.locomotion.body_path.input_yaw"))
            return RootMotionTakeoverOverride(speed, if (speed > 0.0001f) 1.0f else 0.0f, inputYawDeg)
        }
        val genericActive = readBooleanValue(controller.getGraphParameter("spark.stair_path.takeover.active"))
        if (genericActive) {
            val speed = readTakeoverFloat(controller.getGraphParameter("spark.stair_path.takeover.speed"))?.coerceAtLeast(0.0f) ?: 0.0f
            val inputYawDeg = readTakeoverFloat(controller.getGraphParameter("spark.stair_path.takeover.input_yaw"))
            return RootMotionTakeoverOverride(speed, if (speed > 0.0001f) 1.0f else 0.0f, inputYawDeg)
        }
        val active = readBooleanValue(controller.getGraphParameter("spark.predict_ik.root_motion_takeover.active"))
        if (!active) {
            return null
        }
        val speed = readTakeoverFloat(controller.getGraphParameter("spark.predict_ik.root_motion_takeover.speed"))?.coerceAtLeast(0.0f) ?: 0.0f
        // A predict IK takeover may supply its own magnitude, clamped to zero or above. Without
        // one it follows the same speed > 0.0001 rule.
        val inputMagnitude = readTakeoverFloat(controller.getGraphParameter("spark.predict_ik.root_motion_takeover.input_magnitude"))?.coerceAtLeast(0.0f)
            ?: if (speed > 0.0001f) 1.0f else 0.0f
        val inputYawDeg = readTakeoverFloat(controller.getGraphParameter("spark.predict_ik.root_motion_takeover.input_yaw"))
        return RootMotionTakeoverOverride(speed, inputMagnitude, inputYawDeg)
    }

    /**
     * True when any body-path, stair-path or root-motion takeover flag is set, or either foot's
     * movement window is active. It is also true when either foot has more than 0.0001 of
     * remaining swing or a path with more than one entry; otherwise false.
     */
    private fun hasPredictIkDiagnosticContext(controller: GraphAnimationController): Boolean {
        val bodyTakeoverActive = readBooleanValue(controller.getGraphParameter("spark.locomotion.body_path.takeover_active"))
        val rootMotionTakeoverActive = readBooleanValue(controller.getGraphParameter("spark.predict_ik.root_motion_takeover.active"))
        if (bodyTakeoverActive) {
            return true
        }
        if (readBooleanValue(controller.getGraphParameter("spark.locomotion.body_path.active")) &&
            bodyTakeoverActive
        ) {
            return true
        }
        if (readPathSize(controller.getGraphParameter("spark.locomotion.body_path.path")) > 1 &&
            bodyTakeoverActive
        ) {
            return true
        }
        if (readBooleanValue(controller.getGraphParameter("spark.stair_path.takeover.active"))) {
            return true
        }
        if (readBooleanValue(controller.getGraphParameter("spark.stair_path.active")) &&
            rootMotionTakeoverActive
        ) {
            return true
        }
        if (readPathSize(controller.getGraphParameter("spark.stair_path.path")) > 1 &&
            rootMotionTakeoverActive
        ) {
            return true
        }
        if (rootMotionTakeoverActive) {
            return true
        }
        if (readBooleanValue(controller.getGraphParameter("spark.predict_ik.left.movement_window_active"))) {
            return true
        }
        if (readBooleanValue(controller.getGraphParameter("spark.predict_ik.right.movement_window_active"))) {
            return true
        }
        if (readPositiveNumber(controller.getGraphParameter("spark.predict_ik.left.remaining_swing_sec_anim")) > 0.0001) {
            return true
        }
        if (readPositiveNumber(controller.getGraphParameter("spark.predict_ik.right.remaining_swing_sec_anim")) > 0.0001) {
            return true
        }
        if (readPathSize(controller.getGraphParameter("spark.predict_ik.left.path")) > 1) {
            return true
        }
        if (readPathSize(controller.getGraphParameter("spark.predict_ik.right.path")) > 1) {
            return true
        }
        return false
    }

    /**
     * A stair boundary applies for a stair or body-path takeover, or a root-motion takeover whose
     * effector id is "stair" (ignoring case and surrounding spaces). A mesh recovery restore pause
     * also counts. While it applies, the interruption pause is not raised.
     */
    private fun isGenericStairInputBoundaryActive(controller: GraphAnimationController): Boolean {
        if (readBooleanValue(controller.getGraphParameter("spark.stair_path.takeover.active"))) {
            return true
        }
        if (readBooleanValue(controller.getGraphParameter("spark.locomotion.body_path.takeover_active"))) {
            return true
        }
        if (readBooleanValue(controller.getGraphParameter("spark.predict_ik.root_motion_takeover.active"))) {
            // An absent effector id stays null and does not match "stair".
            val effector = controller.getGraphParameter("spark.predict_ik.root_motion_takeover.effector_id")
                ?.toString()
                ?.trim()
            if (effector.equals("stair", ignoreCase = true)) {
                return true
            }
        }
        if (readBooleanValue(controller.getGraphParameter("spark.mesh_recovery.restore_pause"))) {
            return true
        }
        return false
    }

    /**
     * Booleans map to 1 or 0, numbers go through LocomotionBackwardWalkMode.normalize, and text
     * goes through the word table. Unset values and other types give null, meaning no override.
     */
    private fun resolveLegacyBackwardWalkModeOverride(controller: GraphAnimationController): Float? {
        val raw = controller.getGraphParameter(LEGACY_BACKWARD_WALK_MODE_OVERRIDE) ?: return null
        return when (raw) {
            is Boolean -> if (raw) 1.0f else 0.0f
            is Number -> LocomotionBackwardWalkMode.normalize(raw.toFloat())
            is String -> resolveLegacyBackwardWalkModeOverrideText(raw)
            else -> null
        }
    }

    /**
     * Example: " Locked " gives 1, "off" gives 0, "0.3" goes through normalize, and "maybe" gives
     * null.
     */
    private fun resolveLegacyBackwardWalkModeOverrideText(raw: String): Float? {
        val text = raw.trim().lowercase(Locale.ROOT)
        return when (text) {
            "alternate", "locked", "1", "on", "alt", "yes", "lock", "true" -> 1.0f
            "0", "no", "off", "false", "default" -> 0.0f
            else -> text.toFloatOrNull()?.let { LocomotionBackwardWalkMode.normalize(it) }
        }
    }

    /**
     * Numbers count as true only above 0.5, so 0.5 is false and 0.6 true. Text is trimmed and
     * lower-cased, so " Yes " is true. Null and other types are false.
     */
    private fun readBooleanValue(raw: Any?): Boolean {
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toDouble() > 0.5
            is String -> setOf("1", "true", "yes", "on").contains(raw.trim().lowercase(Locale.ROOT))
            else -> false
        }
    }

    private fun readFloatValue(raw: Any?): Float? {
        val value = when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            is Boolean -> if (raw) 1.0f else 0.0f
            else -> null
        }
        return value?.takeIf { it.isFinite() }
    }

    // Numbers and numeric text only, taken as read without a finiteness filter.
    private fun readTakeoverFloat(raw: Any?): Float? {
        return when (raw) {
            is Number -> raw.toFloat()
            is String -> raw.toFloatOrNull()
            else -> null
        }
    }

    /**
     * Negative, NaN, infinite or unparsable values all give 0.0.
     */
    private fun readPositiveNumber(raw: Any?): Double {
        val value = when (raw) {
            is Number -> raw.toDouble()
            is String -> raw.toDoubleOrNull()
            else -> null
        }
        return value?.takeIf { it.isFinite() }?.coerceAtLeast(0.0) ?: 0.0
    }

    /**
     * Only collections count; any other value, including null, reads as size 0.
     */
    private fun readPathSize(raw: Any?): Int {
        return when (raw) {
            is Collection<*> -> raw.size
            else -> 0
        }
    }

    /**
     * On logout, clears the player's synced input, the three warmup diagnostics and all locomotion
     * state.
     */
    @SubscribeEvent
    fun onPlayerLoggedOut(event: PlayerEvent.PlayerLoggedOutEvent) {
        PlayerInputSyncPayload.clearPlayerInput(event.entity)
        PlayerInputWarmupDiagnostics.clear(event.entity)
        PlayerHeadWarmupDiagnostics.clear(event.entity)
        PlayerAnimationWarmupDiagnostics.clear(event.entity)
        clearLocomotionIntent(event.entity)
    }

    /**
     * A dimension change drops this object's locomotion state, so the next tick creates fresh
     * trackers and resolvers. Synced input and diagnostics are kept.
     */
    @SubscribeEvent
    fun onPlayerChangedDimension(event: PlayerEvent.PlayerChangedDimensionEvent) {
        clearLocomotionIntent(event.entity)
    }

    /**
     * Forward and left blend components, relative to the chosen reference yaw.
     */
    private data class LocomotionBlendAxes(
        val forward: Float,
        val left: Float
    )

    /**
     * Map key for all per-player state; as a data class it compares by UUID and side.
     */
    private data class LocomotionIntentKey(
        val playerId: UUID,
        val clientSide: Boolean
    )

    /**
     * Last movement direction, hips direction and offset, published as the "last" values and
     * mutated in place only while intent is active. The leg lag state inside is shared with the
     * post tick.
     */
    private data class AlsLocomotionHoldState(
        var movementDirection: AlsMovementDirection = AlsMovementDirection.FORWARD,
        var hipsDirection: AlsHipsDirection = AlsHipsDirection.FORWARD,
        var rotationYawOffset: Float = 0.0f,
        val legDirectionLag: AlsLegDirectionLagState = AlsLegDirectionLagState()
    )

    /**
     * Facing owner requests read from the graph. Each is tied to the RotationMode it selects and
     * the id published as "facing_owner_requested".
     */
    private enum class LocomotionFacingOwnerRequest(
        val id: String,
        val rotationMode: RotationMode
    ) {
        MOVEMENT("movement", RotationMode.VELOCITY_DIRECTION),
        VIEW("view", RotationMode.VIEW_DIRECTION),
        AIMING("aiming", RotationMode.AIMING);

        companion object {
            /**
             * Accepts a map, a number, or anything convertible to text. A map is unwrapped by
             * taking the first non-null of "owner", "mode", "facing_owner" and "facingOwner" and
             * parsing that again.
             */
            fun from(raw: Any?): LocomotionFacingOwnerRequest? {
                if (raw is Map<*, *>) {
                    val owner = raw["owner"] ?: raw["mode"] ?: raw["facing_owner"] ?: raw["facingOwner"]
                    return from(owner)
                }
                // Numbers match by RotationMode ordinal, so they follow the enum's declaration
                // order. Fractional values are truncated by toInt.
                if (raw is Number) {
                    return when (raw.toInt()) {
                        RotationMode.VELOCITY_DIRECTION.ordinal -> MOVEMENT
                        RotationMode.VIEW_DIRECTION.ordinal -> VIEW
                        RotationMode.AIMING.ordinal -> AIMING
                        else -> null
                    }
                }
                // Text is trimmed, lower-cased, and has hyphens turned into underscores, so
                // "Lock-On" matches "lock_on". Unknown words give null.
                val text = raw?.toString()?.trim()?.lowercase(Locale.ROOT)?.replace('-', '_') ?: return null
                return when (text) {
                    "movement", "move", "input", "locomotion", "movement_direction", "input_direction", "velocity", "velocity_direction", "moving" -> MOVEMENT
                    "view", "camera", "controller", "camera_direction", "view_direction", "look", "looking" -> VIEW
                    "aim", "aiming", "lock", "lock_on", "lockon", "locked" -> AIMING
                    else -> null
                }
            }
        }
    }

    /**
     * speed is never negative, and a null yaw means the input yaw stays in force.
     */
    private data class RootMotionTakeoverOverride(
        val speed: Float,
        val inputMagnitude: Float,
        val inputYawDeg: Float?
    )
}
