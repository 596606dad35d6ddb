/*
 * Owns body yaw and head look for a living entity, frame by frame. preUpdate reads a mutable graph
 * parameter map and the entity's motion, picks a rotation source from the rotation mode, ground
 * state and input, steers rotationController toward it and writes the result through
 * RotationBodyYawWriter. It then runs turn-in-place or rotate-in-place handling, advances the head
 * dynamics and writes flags, request values and als_head_rotation back into the same map. update
 * calls preUpdate and then postApplyCurve, which lets animation curves take over body yaw once a
 * turn curve reports speed. Head state, aiming limits, vehicle yaw tracking and turn requests
 * persist across frames in private fields; reset, setImmediate and
 * suppressForExternalRotationOwner clear them.
 */
package cn.velvatec.animation.rotation

import cn.velvatec.npc.camera.CameraControlService
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.sqrt
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.phys.Vec3
import org.slf4j.LoggerFactory

/**
 * ALS-style yaw ownership for Spark entity rotation: drives actor body yaw and head look.
 */
class RotationTurnSystem {

    /**
     * Used only by refreshHead for the head-limit warning.
     */
    private val logger = LoggerFactory.getLogger(RotationTurnSystem::class.java)
    /**
     * Its targetYaw, smoothTargetYaw and currentYaw are read here; the smoothing write helpers
     * call syncCurrentYaw with the entity's body yaw right after each write.
     */
    val rotationController = RotationController()
    /**
     * Updated from preUpdate's grounded, still branch; its request is latched into
     * activeTurnRequest by updateTurnInPlace and cleared on the controller once latched.
     */
    val turnInPlaceController = RotationTurnInPlaceController()
    /**
     * Called only from postApplyCurve, and only when the spark_rotation_yaw_speed curve is above
     * 0.01 in magnitude.
     */
    val curveBridge = RotationYawSpeedCurveBridge()
    /**
     * yaw is the constrained body yaw; changed is true when it differs from the input yaw by more
     * than 0.0001 degrees after wrapping.
     */
    private data class AimingConstraintResult(val yaw: Float, val changed: Boolean)

    /**
     * Installs the default gait curve only when the controller has none, so a curve already set by
     * RotationController's constructor is kept.
     */
    init {
        if (rotationController.gaitCurve == null) {
            rotationController.gaitCurve = RotationGaitCurve.defaultHalfLifeCurve()
        }
    }

    /**
     * When false, preUpdate and postApplyCurve return at once, so nothing is read or written for
     * the frame.
     */
    var enabled: Boolean = true
    /**
     * Mirrors the allowYawWrites argument of the latest preUpdate and is forced false by both
     * suppress methods; every RotationBodyYawWriter call in this class checks it first, while the
     * controller state keeps advancing when it is false.
     */
    var yawWritesAllowed: Boolean = true
        private set
    /**
     * Set true only by suppressForExternalRotationOwner and cleared by preUpdate,
     * suppressYawWritesForRootMotion, setImmediate and reset; volatile, so a read from another
     * thread sees the latest write.
     */
    @Volatile
    var externalRotationOwnerActive: Boolean = false
        private set

    /**
     * Gates refreshAlsRotation; when false, rotationOwned is false and preUpdate falls through to
     * turn-in-place handling.
     */
    var enableMovingTurn: Boolean = true
    /**
     * Checked by preUpdate before starting a turn-in-place, and by postApplyCurve, which does no
     * curve-driven yaw when it is false.
     */
    var enableTurnInPlace: Boolean = true
    /**
     * Only consulted by postApplyCurve.
     */
    var enableCurveDrivenYaw: Boolean = true
    /**
     * Allows preUpdate's rotate-in-place branch for view deltas between rotateInPlaceMinAngle and
     * the turn-in-place threshold.
     */
    var enableRotateInPlace: Boolean = true
    /**
     * Lower bound, in degrees of |view - body|, for rotate-in-place; updateRotateInPlace also uses
     * it for the left and right flags, e.g. a delta of -20 sets rotatingLeft.
     */
    var rotateInPlaceMinAngle: Float = 15.0f

    /**
     * Only takes effect when ALS head rotation is off but graph head look is on; then
     * clampHeadRotation drags body yaw to keep the vanilla head within maxHeadYawOffset.
     */
    var enableHeadClamp: Boolean = true

    /** Master switch for graph-driven head look. */
    var enableGraphHeadLook: Boolean = true
        private set

    /** Per-frame state refreshed from graph params before writing head dynamics; missing param means ALS default (true). */
    var graphHeadLookEnabledThisFrame: Boolean = true
        private set

    /** Optional head-look body group name; null when none is configured. */
    private var graphHeadLookBodyGroup: String? = null
    /**
     * Selects the ALS head dynamics in refreshHead; applyGraphHeadLookConfig sets it together with
     * enableGraphHeadLook.
     */
    var enableAlsHeadRotation: Boolean = true
    /**
     * Head yaw limit in degrees relative to the body; refreshHead caps it at 180, and
     * resolveExplicitHeadViewYawLimit clamps it into 0..180 with a fallback of 70 when it is not
     * finite.
     */
    var maxHeadYawOffset: Float = 175.0f
    /**
     * Half-life, in seconds, of the exact damper that moves head pitch toward its target.
     */
    var headPitchInterpolationHalfLife: Float = 0.1f
    /**
     * Smooth time of head yaw's critically damped spring; smaller values settle faster, e.g. 0.14
     * gives omega = 2 / 0.14 ≈ 14.3.
     */
    var headYawInterpolationSmoothingTime: Float = 0.14f
    /**
     * Longer smooth time used while headState.switchingLookSides is set.
     */
    var headSwitchLookSidesYawInterpolationSmoothingTime: Float = 0.28f
    /**
     * Side switching needs the head already at or beyond this angle on one side while the view
     * target is at or beyond headSwitchSidesTargetYawAngleThreshold on the other.
     */
    var headSwitchSidesCurrentYawAngleThreshold: Float = 90.0f
    /**
     * Compared after the target is clamped to the head limit, so a limit below this value means a
     * side switch never triggers.
     */
    var headSwitchSidesTargetYawAngleThreshold: Float = 160.0f
    /**
     * Once the remaining yaw to the target is at or below this, switchingLookSides clears and
     * normal smoothing resumes.
     */
    var headSwitchSidesCompletionYawThreshold: Float = 10.0f
    /**
     * Band below 180 degrees treated as behind the body: movement-owned head targets inside it
     * hold the current head yaw, the view clamp falls back to 180 minus it, and
     * remapAngleForCounterClockwiseRotation sends deltas above 180 minus it the negative way
     * round.
     */
    var headCounterClockwiseRotationAngleThreshold: Float = 5.0f
    /**
     * When true, refreshHead skips side switching and updateRotateInPlace runs even outside AIMING
     * mode.
     */
    var headIsFirstPersonView: Boolean = false
    /**
     * Body yaw speed, in degrees per second, above which the movement-owned head target is put on
     * the side the body is turning toward.
     */
    var headLocomotionYawSpeedThreshold: Float = 20.0f
    /**
     * Enables the warning log in refreshHead when the head target or current yaw reaches
     * headLimitLogThreshold, or a side switch is ready.
     */
    var enableHeadLimitLog: Boolean = true
    var headLimitLogThreshold: Float = 170.0f

    /**
     * Vehicle yaw change to add to head yaw on the next refreshHead, which consumes it and resets
     * it to zero.
     */
    var movementBaseDeltaYaw: Float = 0f

    var rotateInPlaceWeight: Float = 1.0f

    var movingSpeedThreshold: Float = 50.0f
    /**
     * Minimum planar speed for computeVelocityHeadingYaw to return a heading, and the speed above
     * which preUpdate derives velocity and movement when no graph flag is given.
     */
    var sparkMovingSpeedThreshold: Float = 0.1f
    /**
     * inputMagnitude must exceed this for hasInput when locomotion_has_input is absent or
     * unreadable.
     */
    var inputMovingThreshold: Float = 0.05f
    /**
     * When false, desiredVelocityYawDeg is always null, so velocity-direction rotation aims at the
     * velocity heading or the intent yaw instead of the desired yaw.
     */
    var rotateTowardsDesiredVelocityInVelocityDirectionRotationMode: Boolean = true
    /**
     * In VIEW_DIRECTION while not moving, true makes the grounded path own rotation (turning to
     * the view with input, else holding the target); false matches the controller to the body and
     * lets turn-in-place run.
     */
    var autoRotateOnAnyInputWhileNotMovingInViewDirectionRotationMode: Boolean = true
    /**
     * When false, AIMING in the air matches the controller to the body and gives up rotation
     * ownership.
     */
    var allowAimingWhenInAir: Boolean = true
    /**
     * In VIEW_DIRECTION while moving and sprinting, aims at the velocity heading (or intent yaw)
     * instead of view yaw plus offset.
     */
    var rotateToVelocityWhenSprinting: Boolean = true
    /**
     * Divisor that normalises the speed ratio before grounded half-life and turn speed scaling;
     * values below 0.0001 are treated as 0.0001.
     */
    var groundedRotationBaseSpeedRatio: Float = 1f
    /**
     * Floor on the normalised speed ratio, so even at rest the target turn speed is a fraction of
     * the base, e.g. 800 × 0.25 = 200.
     */
    var groundedRotationMinSpeedRatio: Float = 0.25f
    /**
     * Upper clamp for the grounded half-life; the lower clamp comes from
     * rotationController.minHalfLife.
     */
    var groundedRotationMaxHalfLife: Float = 0.4f
    /**
     * Base target yaw speeds for moving velocity- and view-direction rotation, scaled by the
     * normalised speed ratio; the not-moving grounded paths pass fixed 800 and 500 instead.
     */
    var groundedVelocityTargetYawSpeed: Float = 800f
    var groundedViewTargetYawSpeed: Float = 500f
    /**
     * Thresholds for calculateGaitAmount: speed maps to 0..1 below walkSpeed, 1..2 up to runSpeed
     * and 2..3 up to sprintSpeed.
     */
    var walkSpeed: Float = 2.16f
    var runSpeed: Float = 4.317f
    var sprintSpeed: Float = 5.612f
    /**
     * Divides speed into speedNorm in updateMovingTurn.
     */
    var maxMoveSpeed: Float = 5.612f
    /**
     * Chooses the in-air behaviour for VELOCITY_DIRECTION and VIEW_DIRECTION when no camera target
     * lock applies.
     */
    var inAirRotationMode: RotationAirborneMode = RotationAirborneMode.ROTATE_TO_VELOCITY_ON_JUMP

    /**
     * View yaw speed that maps to ripPlayRateMax; slower view turns interpolate down toward
     * ripPlayRateMin.
     */
    var ripReferenceViewYawSpeed: Float = 180f
    var ripPlayRateMin: Float = 1.0f
    var ripPlayRateMax: Float = 1.5f
    /**
     * Maximum change of the rotate-in-place play rate per second, e.g. 5.0 with deltaTime 0.05
     * allows 0.25 per frame.
     */
    var ripPlayRateInterpolationSpeed: Float = 5.0f

    /**
     * Rotate-in-place flags and play rate, written to the graph by writeRipParameters.
     */
    val rotateInPlaceState = RotateInPlaceState()

    /**
     * Graph keys for the rotate-in-place outputs, written by writeRipParameters and
     * suppressForExternalRotationOwner.
     */
    var ripRotatingLeftParamName: String = "rip_rotating_left"
    var ripRotatingRightParamName: String = "rip_rotating_right"
    var ripPlayRateParamName: String = "rip_play_rate"
    /**
     * Graph key for calculateGaitAmount's result, written on each preUpdate.
     */
    var gaitAmountParamName: String = "gait_amount"

    /**
     * Head look state in degrees relative to the body; the previous values and previousCaptureTick
     * let the render getters interpolate between ticks, yawVelocity carries the spring across
     * frames and yawAmount maps yaw into 0..1.
     */
    data class HeadState(
        var initializationRequired: Boolean = true,
        var switchingLookSides: Boolean = false,
        var pitchAngle: Float = 0.0f,
        var previousPitchAngle: Float = 0.0f,
        var yawAngle: Float = 0.0f,
        var previousYawAngle: Float = 0.0f,
        var previousCaptureTick: Int = Int.MIN_VALUE,
        var yawVelocity: Float = 0.0f,
        var yawAmount: Float = 0.5f
    ) {
        /**
         * initializationRequired makes the next refreshHead snap to its target instead of
         * smoothing from zero, and Int.MIN_VALUE makes render interpolation use partialTick alone.
         */
        fun reset() {
            initializationRequired = true
            switchingLookSides = false
            pitchAngle = 0.0f
            previousPitchAngle = 0.0f
            yawAngle = 0.0f
            previousYawAngle = 0.0f
            previousCaptureTick = Int.MIN_VALUE
            yawVelocity = 0.0f
            yawAmount = 0.5f
        }

        /**
         * Called once per entity tick, before the head is advanced, so previous holds the last
         * tick's pose.
         */
        fun capturePrevious() {
            previousPitchAngle = pitchAngle
            previousYawAngle = yawAngle
        }

        /**
         * Used after a snap so render interpolation does not blend from a stale pose.
         */
        fun snapPreviousToCurrent() {
            previousPitchAngle = pitchAngle
            previousYawAngle = yawAngle
        }
    }

    /**
     * Advanced by refreshHead; reset whenever head look is turned off or suppressed.
     */
    val headState = HeadState()

    /**
     * View yaw speed supplied to [preUpdate].
     */
    var viewYawSpeed: Float = 0f

    /**
     * True while the spark_rotation_yaw_speed curve exceeds 0.01 in magnitude during
     * turn-in-place; preUpdate uses its falling edge to match the controller to body yaw.
     */
    var isPlayingTurnAnimation: Boolean = false
        private set
    /**
     * Value of isPlayingTurnAnimation at the start of the current preUpdate, compared at the end
     * to detect a turn animation ending.
     */
    private var wasPlayingTurnAnimation: Boolean = false

    /**
     * Latched turn request published to the graph; only replaced when it is NONE, and released
     * after requestHoldFrames once the turn curve is quiet.
     */
    var activeTurnRequest: RotationTurnRequest = RotationTurnRequest.NONE
        private set

    /**
     * Frames since activeTurnRequest was latched; also drives estimateAnimProgress when no
     * progress curve exists.
     */
    private var requestFrameCount: Int = 0

    /** Incremented whenever a new turn-in-place request is consumed. */
    private var turnRequestGeneration: Int = 0

    /**
     * With 2, a latched request can clear on the third updateTurnInPlace call counting the one
     * that latched it, and only if the turn curve is quiet then.
     */
    var requestHoldFrames: Int = 2

    /**
     * Given the new request's angle as reference when a request is latched, then asked for a play
     * rate while the turn animation plays.
     */
    val playRateCalculator = RotationTurnPlayRateCalculator()

    /**
     * Last play rate computed during a turn animation; neither reset nor reset() touches it
     * between turns.
     */
    var currentPlayRate: Float = 1.0f
        private set

    var turnRequestParamName: String = "turn_request"

    var turnPlayRateParamName: String = "turn_play_rate"

    var turnLayerWeightParamName: String = "turn_layer_weight"

    /**
     * Read at the start of preUpdate to set the rotation mode and written back as the mode's
     * ordinal at the end, so a name string read here is replaced by its number.
     */
    var rotationModeParamName: String = "rotation_mode"

    var isPlayingTurnParamName: String = "is_playing_turn"

    /**
     * Count of latched requests, published as a float so a graph can tell two consecutive
     * identical requests apart.
     */
    var turnRequestGenerationParamName: String = "turn_request_generation"

    /**
     * When true and curves are present, RotationFootPhaseCurves.canTriggerTurn must pass before a
     * new turn-in-place may start.
     */
    var enableFootPhaseCheck: Boolean = true

    /**
     * Body yaw from the previous refreshHead, used to derive locomotionYawVelocity;
     * lastBodyYawValid false makes the next sample restart with zero velocity.
     */
    private var lastBodyYawDeg: Float = 0f
    private var lastBodyYawValid: Boolean = false
    /**
     * Body yaw change per second, e.g. a 10 degree turn over 0.05 s gives 200.
     */
    private var locomotionYawVelocity: Float = 0f
    /**
     * Body yaw the head's relative yaw was last expressed against; refreshHead rebases the head
     * when the body has turned since.
     */
    private var headBasisBodyYawDeg: Float = 0f
    private var headBasisBodyYawValid: Boolean = false
    /**
     * Vehicle yaw and id from the last updateMovementBaseDeltaYaw; a different id restarts
     * tracking without producing a delta.
     */
    private var lastMovementBaseYawDeg: Float = 0f
    private var lastMovementBaseId: Int = -1
    private var movementBaseYawValid: Boolean = false

    /**
     * False until the first preUpdate seeds the controller from body yaw; reset clears it,
     * setImmediate sets it.
     */
    private var rotationStateInitialized: Boolean = false
    /**
     * True at start and after reset or setImmediate; a moving grounded frame with input clears it,
     * and while it stays true the grounded paths without input do not steer toward the last input
     * direction.
     */
    var rotationTowardsLastInputDirectionBlocked: Boolean = true
        private set
    /**
     * View yaw minus target yaw, wrapped; refreshed whenever the target changes and used by
     * KEEP_RELATIVE_ROTATION to hold that offset in the air.
     */
    private var viewRelativeTargetYawAngle: Float = 0f

    /**
     * Maximum |view - body| for aiming; while the aiming constraint runs every frame it only
     * shrinks toward 70, and after a frame without it the next run starts again from 180.
     */
    var aimingYawAngleLimit: Float = 180f
        private set
    /**
     * Set by constrainAimingRotation and cleared at the start of each preUpdate.
     */
    private var aimingLimitAppliedThisFrame: Boolean = false

    /**
     * Computed at the end of preUpdate; true makes the next constrainAimingRotation start from a
     * 180 degree limit.
     */
    private var resetAimingLimit: Boolean = true
    /**
     * Maximum aiming offset from the body, read only by updateMovingTurn.
     */
    var aimingMaxYawOffset: Float = 90f

    /**
     * Interpolates head yaw along the shortest arc, e.g. previous 170 and current -170 step
     * through 180 rather than through 0.
     */
    fun getRenderHeadYawAngle(
        partialTick: Float,
        renderTick: Int? = null
    ): Float {
        val t = resolveRenderHeadInterpolation(partialTick, renderTick)
        return unwindDegrees(
            headState.previousYawAngle +
                unwindDegrees(headState.yawAngle - headState.previousYawAngle) * t
        )
    }

    /**
     * Pitch is interpolated linearly without wrapping.
     */
    fun getRenderHeadPitchAngle(
        partialTick: Float,
        renderTick: Int? = null
    ): Float {
        val t = resolveRenderHeadInterpolation(partialTick, renderTick)
        return headState.previousPitchAngle +
            (headState.pitchAngle - headState.previousPitchAngle) * t
    }

    /**
     * With a renderTick and a captured tick, progress counts whole ticks since capture, e.g. one
     * tick later with partialTick 0.3 gives 1.3, clamped to 1, so the current pose is shown;
     * otherwise partialTick alone, clamped to 0..1, is used.
     */
    private fun resolveRenderHeadInterpolation(
        partialTick: Float,
        renderTick: Int?
    ): Float {
        val frameProgress = partialTick.coerceIn(0.0f, 1.0f)
        if (renderTick != null && headState.previousCaptureTick != Int.MIN_VALUE) {
            val deltaTick = renderTick - headState.previousCaptureTick
            return (deltaTick + frameProgress).coerceIn(0.0f, 1.0f)
        }
        return frameProgress
    }

    val headYawAngle: Float get() = headState.yawAngle

    val headPitchAngle: Float get() = headState.pitchAngle

    /** Synthesizes ALS-style movementBaseDeltaYaw for vehicles or other external rotation sources. */
    fun injectMovementBaseDeltaYaw(deltaYaw: Float) {
        // Overwrites rather than accumulates, so only the latest delta injected before refreshHead
        // is applied.
        movementBaseDeltaYaw = deltaYaw
    }

    /**
     * Runs one full frame: preUpdate and then postApplyCurve, passing allowYawWrites to both.
     */
    fun update(
        entity: LivingEntity,
        deltaTime: Float,
        graphParameters: MutableMap<String, Any>,
        curves: Map<String, Float> = emptyMap(),
        canTurn: Boolean = true,
        externalViewYawSpeed: Float = 0.0f,
        externalViewYawDeg: Float? = null,
        allowYawWrites: Boolean = true,
        headFacingOwnerOverride: String? = null,
        headViewYawDeg: Float? = null,
        headPitchDeg: Float? = null
    ) {
        preUpdate(
            entity = entity,
            deltaTime = deltaTime,
            graphParameters = graphParameters,
            curves = curves,
            canTurn = canTurn,
            externalViewYawSpeed = externalViewYawSpeed,
            externalViewYawDeg = externalViewYawDeg,
            allowYawWrites = allowYawWrites,
            headFacingOwnerOverride = headFacingOwnerOverride,
            headViewYawDeg = headViewYawDeg,
            headPitchDeg = headPitchDeg
        )
        // Runs after preUpdate, so curve-driven yaw lands on top of the rotation the ALS paths
        // wrote this frame.
        postApplyCurve(entity, deltaTime, curves, allowYawWrites)
    }

    /**
     * Leaves the mode unchanged when the parameter is missing or unreadable.
     */
    private fun syncRotationModeFromGraphParameters(graphParameters: MutableMap<String, Any>) {
        readRotationModeParameter(graphParameters[rotationModeParamName])?.let { mode ->
            rotationController.rotationMode = mode
        }
    }

    /**
     * Numbers and numeric strings index RotationMode.entries by ordinal (a Float 1.7 becomes 1);
     * other strings match a mode name case-insensitively after trimming; out-of-range or unmatched
     * input gives null.
     */
    internal fun readRotationModeParameter(raw: Any?): RotationMode? {
        return when (raw) {
            is Number -> RotationMode.entries.getOrNull(raw.toInt())
            is String -> {
                val trimmed = raw.trim()
                trimmed.toIntOrNull()?.let { RotationMode.entries.getOrNull(it) }
                    ?: RotationMode.entries.firstOrNull { it.name.equals(trimmed, ignoreCase = true) }
            }
            else -> null
        }
    }

    /**
     * True only when the override, or else the graph's spark.locomotion.head_facing_owner, parses
     * into a HeadFacingOwnerRequest.
     */
    fun hasExplicitHeadFacingOwner(
        graphParameters: Map<String, Any?>,
        override: String? = null
    ): Boolean {
        return resolveHeadFacingOwner(graphParameters, override) != null
    }

    /**
     * A non-null override takes precedence over the graph value.
     */
    private fun resolveHeadFacingOwner(
        graphParameters: Map<String, Any?>,
        override: String? = null
    ): HeadFacingOwnerRequest? {
        return HeadFacingOwnerRequest.from(override ?: graphParameters["spark.locomotion.head_facing_owner"])
    }

    /**
     * One call sets graph and ALS head look from the same switch, replaces maxHeadYawOffset with
     * the given limit and uses one smoothing time for both normal and side-switch yaw; non-finite
     * smoothing falls back to 0.05 and others are clamped to 0..1, e.g. 2.0 becomes 1.0. Disabling
     * also resets the head state.
     */
    fun applyGraphHeadLookConfig(
        enabled: Boolean,
        maxYawAngle: Float,
        bodyGroup: String? = null,
        yawSmoothingTime: Float = 0.05f
    ) {
        enableGraphHeadLook = enabled
        enableAlsHeadRotation = enabled
        maxHeadYawOffset = maxYawAngle
        val clampedYawSmoothingTime = yawSmoothingTime.takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.05f
        headYawInterpolationSmoothingTime = clampedYawSmoothingTime
        headSwitchLookSidesYawInterpolationSmoothingTime = clampedYawSmoothingTime
        // Blank names become null after trimming.
        graphHeadLookBodyGroup = normalizeHeadLookBodyGroup(bodyGroup)
        graphHeadLookEnabledThisFrame = enabled
        if (!enabled) {
            headState.reset()
        }
    }

    fun currentHeadLookBodyGroup(): String? = graphHeadLookBodyGroup

    private fun normalizeHeadLookBodyGroup(raw: String?): String? {
        return raw?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Called per frame with the graph's head look flag; missing or unreadable values count as
     * enabled, and the master switch must also be on. A disabled result resets head state, so
     * re-enabling snaps rather than blends.
     */
    fun updateGraphHeadLookParameter(raw: Any?) {
        graphHeadLookEnabledThisFrame = resolveHeadLookEnabled(raw)
        if (!graphHeadLookEnabledThisFrame) {
            headState.reset()
        }
    }

    /** Master plus optional per-frame/override graph switch. */
    fun isHeadLookAllowed(raw: Any?): Boolean =
        enableGraphHeadLook && (readOptionalBooleanParameter(raw) ?: graphHeadLookEnabledThisFrame)

    /**
     * Unlike isHeadLookAllowed, an absent or unreadable value falls back to true rather than to
     * the per-frame state.
     */
    private fun resolveHeadLookEnabled(raw: Any?): Boolean =
        enableGraphHeadLook && (readOptionalBooleanParameter(raw) ?: true)

    /**
     * Reads the head look flag from the graph key spark.locomotion.head_look_enabled.
     */
    private fun resolveHeadLookEnabled(graphParameters: Map<String, Any?>): Boolean =
        resolveHeadLookEnabled(graphParameters["spark.locomotion.head_look_enabled"])

    /**
     * Writes the requested owner id, or auto, and the owner in effect; with no request, the
     * rotation mode picks movement, view or aiming.
     */
    private fun publishHeadFacingOwnerState(
        graphParameters: MutableMap<String, Any>,
        requested: HeadFacingOwnerRequest?
    ) {
        graphParameters["spark.locomotion.head_facing_owner_requested"] = requested?.id ?: "auto"
        graphParameters["spark.locomotion.head_facing_owner_resolved"] = when (requested) {
            HeadFacingOwnerRequest.MOVEMENT -> "movement"
            HeadFacingOwnerRequest.VIEW -> "view"
            HeadFacingOwnerRequest.AIMING -> "aiming"
            null -> when (rotationController.rotationMode) {
                RotationMode.VELOCITY_DIRECTION -> "movement"
                RotationMode.VIEW_DIRECTION -> "view"
                RotationMode.AIMING -> "aiming"
            }
        }
    }

    /**
     * Used while root motion drives the body: stops yaw writes and matches the controller to the
     * given body yaw, but keeps turn, head and vehicle state, unlike
     * suppressForExternalRotationOwner. The flags hold until the next preUpdate sets them from its
     * arguments.
     */
    fun suppressYawWritesForRootMotion(
        bodyYawDeg: Float,
        graphParameters: MutableMap<String, Any>
    ) {
        externalRotationOwnerActive = false
        yawWritesAllowed = false
        rotationController.setImmediate(bodyYawDeg)
        graphParameters["spark.turn_system.yaw_writes_allowed"] = 0.0f
        graphParameters["locomotion_moving_rotation_owner"] = 0.0f
    }

    /**
     * Hands rotation to another owner: stops yaw writes, matches the controller to bodyYawDeg,
     * clears turn-in-place, rotate-in-place and request state, and writes neutral graph values.
     * With suppressHead it also resets head, view speed and vehicle tracking and zeroes
     * als_head_rotation; without it the head can keep running through
     * refreshHeadForExternalRotationOwner.
     */
    fun suppressForExternalRotationOwner(
        bodyYawDeg: Float,
        graphParameters: MutableMap<String, Any>,
        suppressHead: Boolean = true
    ) {
        externalRotationOwnerActive = true
        yawWritesAllowed = false
        rotationController.setImmediate(bodyYawDeg)
        turnInPlaceController.reset()
        rotateInPlaceState.reset()
        activeTurnRequest = RotationTurnRequest.NONE
        requestFrameCount = 0
        isPlayingTurnAnimation = false
        if (suppressHead) {
            headState.reset()
            viewYawSpeed = 0.0f
            lastBodyYawValid = false
            locomotionYawVelocity = 0.0f
            movementBaseDeltaYaw = 0.0f
            movementBaseYawValid = false
        }
        graphParameters["spark.turn_system.yaw_writes_allowed"] = 0.0f
        graphParameters["locomotion_moving_rotation_owner"] = 0.0f
        graphParameters[turnLayerWeightParamName] = 0.0f
        graphParameters[isPlayingTurnParamName] = 0.0f
        graphParameters[turnRequestParamName] = RotationTurnRequest.NONE.toParamValue()
        graphParameters[ripRotatingLeftParamName] = 0.0f
        graphParameters[ripRotatingRightParamName] = 0.0f
        graphParameters[ripPlayRateParamName] = 1.0f
        if (suppressHead) {
            graphParameters["als_head_rotation"] = Vec3.ZERO
            publishHeadFacingOwnerState(graphParameters, null)
        }
    }

    /**
     * Advances head dynamics and publishes `als_head_rotation` without writing body yaw.
     */
    fun refreshHeadForExternalRotationOwner(
        entity: LivingEntity,
        deltaTime: Float,
        graphParameters: MutableMap<String, Any>,
        viewYawDeg: Float,
        inputYawDeg: Float,
        hasInput: Boolean,
        headFacingOwnerOverride: String? = null,
        headViewYawDeg: Float? = null,
        headPitchDeg: Float? = null
    ) {
        // Writes neutral head output when head look is off by graph flag or master switch.
        if (!resolveHeadLookEnabled(graphParameters) || !enableAlsHeadRotation) {
            graphParameters["als_head_rotation"] = Vec3.ZERO
            publishHeadFacingOwnerState(graphParameters, null)
            return
        }
        // Unlike preUpdate, this path needs an explicit owner; with none, the head is zeroed
        // rather than defaulting to the view.
        val requestedHeadFacingOwner = resolveHeadFacingOwner(graphParameters, headFacingOwnerOverride)
        if (requestedHeadFacingOwner == null) {
            graphParameters["als_head_rotation"] = Vec3.ZERO
            publishHeadFacingOwnerState(graphParameters, null)
            return
        }
        // Only view and aiming owners get a yaw limit; movement leaves it null.
        val headViewYawLimit = when (requestedHeadFacingOwner) {
            HeadFacingOwnerRequest.MOVEMENT -> null
            HeadFacingOwnerRequest.VIEW, HeadFacingOwnerRequest.AIMING -> resolveExplicitHeadViewYawLimit()
        }
        // The vehicle yaw change is measured before the head advances, so refreshHead consumes it
        // this frame.
        updateMovementBaseDeltaYaw(entity)
        refreshHead(
            entity = entity,
            deltaTime = deltaTime,
            viewYawDeg = headViewYawDeg ?: viewYawDeg,
            inputYawDeg = inputYawDeg,
            hasInput = hasInput,
            headFacingOwner = requestedHeadFacingOwner,
            headViewYawLimit = headViewYawLimit,
            headPitchDeg = headPitchDeg
        )
        publishHeadFacingOwnerState(graphParameters, requestedHeadFacingOwner)
        // Both angles are negated before publishing; the third component is always zero.
        graphParameters["als_head_rotation"] = Vec3(
            -headState.pitchAngle.toDouble(),
            -headState.yawAngle.toDouble(),
            0.0
        )
    }

    /**
     * Core per-frame step: reads graph flags with fallbacks to entity data, decides whether the
     * ALS rotation paths own body yaw, runs turn-in-place or rotate-in-place when they do not and
     * the entity is grounded and still, then publishes turn state and advances the head.
     */
    fun preUpdate(
        entity: LivingEntity,
        deltaTime: Float,
        graphParameters: MutableMap<String, Any>,
        curves: Map<String, Float> = emptyMap(),
        canTurn: Boolean = true,
        externalViewYawSpeed: Float = 0.0f,
        externalViewYawDeg: Float? = null,
        allowYawWrites: Boolean = true,
        headFacingOwnerOverride: String? = null,
        headViewYawDeg: Float? = null,
        headPitchDeg: Float? = null
    ) {
        if (!enabled) return
        externalRotationOwnerActive = false
        // The mode is synced first, so every branch below sees the graph's mode for this frame.
        syncRotationModeFromGraphParameters(graphParameters)
        yawWritesAllowed = allowYawWrites
        graphParameters["spark.turn_system.yaw_writes_allowed"] = if (allowYawWrites) 1.0f else 0.0f
        // An explicit view yaw wins over the entity's own view rotation.
        val viewYawDeg = externalViewYawDeg ?: entity.getViewYRot(1.0f)
        viewYawSpeed = externalViewYawSpeed
        ensureRotationStateInitialized(entity, viewYawDeg)
        // Cleared before any aiming constraint can run, so resetAimingLimit at the end reflects
        // only this frame.
        aimingLimitAppliedThisFrame = false
        val velocity = entity.deltaMovement
        // Graph speed comes from the first numeric key among speed, horizontalSpeed and
        // horizontal_speed; horizontalSpeed is the larger of that and the planar velocity length,
        // or the velocity length alone when none is set.
        val speedFromParam = (graphParameters["speed"] as? Number)?.toFloat()
            ?: (graphParameters["horizontalSpeed"] as? Number)?.toFloat()
            ?: (graphParameters["horizontal_speed"] as? Number)?.toFloat()
        val velocitySpeed = sqrt(velocity.x * velocity.x + velocity.z * velocity.z).toFloat()
        val horizontalSpeed = speedFromParam?.let { max(it, velocitySpeed) } ?: velocitySpeed
        val inputMagnitudeParam = readFloatParameter(graphParameters["inputMagnitude"]) ?: 0.0f
        // Null when planar speed is at or below sparkMovingSpeedThreshold, so heading falls back
        // to other sources.
        val velocityHeadingYaw = computeVelocityHeadingYaw(velocity, sparkMovingSpeedThreshold)
        // Each locomotion flag prefers an explicit graph boolean and only derives a value from
        // input magnitude or velocity when the key is missing or unreadable.
        val hasInput = readOptionalBooleanParameter(graphParameters["locomotion_has_input"])
            ?: (inputMagnitudeParam > inputMovingThreshold)
        val hasVelocity = readOptionalBooleanParameter(graphParameters["locomotion_has_velocity"])
            ?: (velocityHeadingYaw != null || horizontalSpeed > sparkMovingSpeedThreshold)
        // Fallback: moving when input and velocity are both present, or when speed alone exceeds
        // the threshold; && binds before ||.
        val isMoving = readOptionalBooleanParameter(graphParameters["locomotion_moving"])
            ?: (hasInput && hasVelocity || horizontalSpeed > sparkMovingSpeedThreshold)
        val shouldMoveForRotation = readOptionalBooleanParameter(graphParameters["locomotion_should_move"])
            ?: isMoving
        // Input yaw falls back to the velocity heading, then to the current body yaw.
        val inputYawDeg = (graphParameters["inputYaw"] as? Number)?.toFloat() ?: velocityHeadingYaw ?: entity.yBodyRot
        val locomotionMovingRotationRequested =
            readBooleanParameter(graphParameters["locomotion_should_use_moving_rotation"])
        val locomotionDesiredYawDeg = readFloatParameter(graphParameters["locomotion_desired_yaw"])
        val locomotionIdleFacingYawDeg = readFloatParameter(graphParameters["locomotion_idle_facing_yaw"])
        val locomotionIntentMagnitude = readFloatParameter(graphParameters["locomotion_intent_magnitude"])
            ?.coerceAtLeast(0.0f) ?: 0.0f
        val onGround = readOptionalBooleanParameter(graphParameters["isOnGround"]) ?: entity.onGround()
        val sprinting = readOptionalBooleanParameter(graphParameters["isSprinting"])
            ?: false
        // The larger of measured speed and intent magnitude, so an intent to move drives speed
        // scaling before the body has sped up.
        val rotationSpeed = max(horizontalSpeed, locomotionIntentMagnitude)
        // Desired yaw wins; otherwise input yaw when there is input, else the idle facing yaw,
        // else input yaw.
        val intentYawDeg = locomotionDesiredYawDeg ?: if (hasInput) inputYawDeg else locomotionIdleFacingYawDeg ?: inputYawDeg
        // Exists only with the option on and either a desired yaw or input.
        val desiredVelocityYawDeg = if (
            rotateTowardsDesiredVelocityInVelocityDirectionRotationMode
        ) {
            locomotionDesiredYawDeg ?: if (hasInput) inputYawDeg else null
        } else {
            null
        }
        val rotationYawOffset = readRotationYawOffset(curves, graphParameters)
        val graphHeadLookEnabled = resolveHeadLookEnabled(graphParameters)
        val requestedHeadFacingOwner = resolveHeadFacingOwner(graphParameters, headFacingOwnerOverride)
        // A head yaw limit is set only for explicit view or aiming owners while head look is on;
        // otherwise it stays null and refreshHead falls back to maxHeadYawOffset.
        val headViewYawLimit = when {
            !graphHeadLookEnabled -> null
            requestedHeadFacingOwner == HeadFacingOwnerRequest.VIEW ||
                requestedHeadFacingOwner == HeadFacingOwnerRequest.AIMING -> resolveExplicitHeadViewYawLimit()
            else -> null
        }

        // In VIEW_DIRECTION, movement counts for rotation only with input or sprinting; other
        // modes follow isMoving.
        val rotationMoving = shouldUseMovingViewDirectionRotation(
            rotationMode = rotationController.rotationMode,
            moving = isMoving,
            hasInput = hasInput,
            sprinting = sprinting
        )
        // Root-motion visual yaw is a one-frame hand-off: its active flag is cleared in the graph
        // whether the yaw is applied or discarded.
        val rootMotionVisualYawActive =
            readBooleanParameter(graphParameters["locomotion_root_motion_visual_yaw_active"])
        val rootMotionVisualYawDeg = readFloatParameter(graphParameters["locomotion_root_motion_visual_yaw"])
        // Three outcomes: no yaw writes means not owned; an active root-motion yaw without input
        // is applied at once and owns the frame; otherwise the ALS paths decide.
        val rotationOwned = if (!allowYawWrites) {
            if (rootMotionVisualYawActive) {
                graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
            }
            false
        } else if (rootMotionVisualYawActive && rootMotionVisualYawDeg != null && !hasInput) {
            setImmediateYawAndWrite(
                entity,
                "turn_system.root_motion_visual_yaw_hold",
                rootMotionVisualYawDeg,
                viewYawDeg,
                rootMotionVisualYawHold = true
            )
            graphParameters["locomotion_root_motion_visual_yaw_active"] = 0.0f
            true
        } else {
            refreshAlsRotation(
                entity = entity,
                deltaTime = deltaTime,
                viewYawDeg = viewYawDeg,
                velocityYawDeg = velocityHeadingYaw,
                desiredVelocityYawDeg = desiredVelocityYawDeg,
                inputYawDeg = intentYawDeg,
                horizontalSpeed = rotationSpeed,
                hasInput = hasInput,
                hasVelocity = hasVelocity,
                moving = rotationMoving,
                shouldMove = shouldMoveForRotation || locomotionMovingRotationRequested,
                onGround = onGround,
                sprinting = sprinting,
                rotationYawOffset = rotationYawOffset
            )
        }

        // 1 tells the graph that body yaw was steered here this frame.
        graphParameters["locomotion_moving_rotation_owner"] = if (rotationOwned) 1.0f else 0.0f

        val bodyYawDeg = entity.yBodyRot
        // Turn decisions use the wrapped view-to-body delta, e.g. view 170 and body -170 give -20.
        val viewYawDelta = wrapDegrees(viewYawDeg - bodyYawDeg)
        // With the check on and curves present, a turn may only start in a foot phase
        // RotationFootPhaseCurves allows; without curves the check passes.
        val footPhaseOk = if (enableFootPhaseCheck && curves.isNotEmpty()) {
            RotationFootPhaseCurves.canTriggerTurn(curves)
        } else {
            true
        }
        // Turn-in-place requests are made only in VIEW_DIRECTION.
        val allowTurnInPlace = rotationController.rotationMode == RotationMode.VIEW_DIRECTION

        // Recorded before the branches below can change the flag, to detect a turn ending this
        // frame.
        wasPlayingTurnAnimation = isPlayingTurnAnimation

        // When the ALS paths own yaw, any turn or rotate-in-place in progress is cancelled and the
        // turn layer weight dropped to zero.
        if (rotationOwned) {
            turnInPlaceController.reset()
            rotateInPlaceState.reset()
            if (activeTurnRequest != RotationTurnRequest.NONE) {
                activeTurnRequest = RotationTurnRequest.NONE
                requestFrameCount = 0
                isPlayingTurnAnimation = false
            }
            graphParameters[turnLayerWeightParamName] = 0.0f
            writeRipParameters(graphParameters)
        } else if (onGround && !isMoving) {
            val absViewYawDelta = abs(viewYawDelta)
            val turnInPlaceThreshold = turnInPlaceController.viewYawAngleThreshold
            val shouldTurnInPlace = absViewYawDelta >= turnInPlaceThreshold
            val shouldRotateInPlace = absViewYawDelta >= rotateInPlaceMinAngle &&
                absViewYawDelta < turnInPlaceThreshold

            if (enableTurnInPlace && allowTurnInPlace && shouldTurnInPlace) {
                // Foot phase and the caller's canTurn are combined into the canTurn the controller
                // receives.
                val effectiveCanTurn = canTurn && footPhaseOk
                updateTurnInPlace(viewYawDelta, horizontalSpeed, deltaTime, effectiveCanTurn, graphParameters, curves)
                // The turn layer stays weighted while a request is latched or the turn curve still
                // moves.
                graphParameters[turnLayerWeightParamName] =
                    if (activeTurnRequest != RotationTurnRequest.NONE || isPlayingTurnAnimation) 1.0f else 0.0f
            } else if (enableRotateInPlace && shouldRotateInPlace && !isPlayingTurnAnimation) {
                // Rotate-in-place clears any latched turn request but leaves the generation count.
                updateRotateInPlace(entity, viewYawDelta, deltaTime, viewYawDeg, graphParameters)
                graphParameters[turnLayerWeightParamName] = 0.0f
                if (activeTurnRequest != RotationTurnRequest.NONE) {
                    activeTurnRequest = RotationTurnRequest.NONE
                    requestFrameCount = 0
                }
            } else {
                graphParameters[turnLayerWeightParamName] = 0.0f
                // The controller is still updated on these frames with canTurn false, and playing,
                // request and frame count are cleared.
                turnInPlaceController.update(viewYawDelta, viewYawSpeed, horizontalSpeed, deltaTime, false)
                isPlayingTurnAnimation = false
                activeTurnRequest = RotationTurnRequest.NONE
                requestFrameCount = 0
            }
        } else {
            // Moving or airborne without rotation ownership: only the turn layer weight is zeroed,
            // and a latched request is left as is.
            graphParameters[turnLayerWeightParamName] = 0.0f
        }

        // When a turn animation stops without the ALS paths owning yaw, the controller is matched
        // to the yaw the animation left on the body.
        if (wasPlayingTurnAnimation && !isPlayingTurnAnimation && !rotationOwned) {
            rotationController.setImmediate(entity.yBodyRot)
        }

        // If no aiming constraint ran this frame, the next one starts from a full 180 degree
        // limit.
        resetAimingLimit = !aimingLimitAppliedThisFrame
        graphParameters[rotationModeParamName] = rotationController.rotationMode.ordinal
        graphParameters[isPlayingTurnParamName] = if (isPlayingTurnAnimation) 1.0f else 0.0f
        graphParameters[turnRequestParamName] = activeTurnRequest.toParamValue()
        graphParameters[turnRequestGenerationParamName] = turnRequestGeneration.toFloat()
        // Gait amount uses the intent-aware rotationSpeed, e.g. 3.0 with default speeds gives 1 +
        // (3.0 - 2.16) / (4.317 - 2.16) ≈ 1.39.
        graphParameters[gaitAmountParamName] = calculateGaitAmount(rotationSpeed)

        // The vanilla head clamp runs only when ALS head rotation is off; with it on, refreshHead
        // handles the head.
        if (enableHeadClamp && graphHeadLookEnabled && !enableAlsHeadRotation) {
            clampHeadRotation(entity)
        }

        // Runs even with no explicit owner; refreshHead then looks toward the view.
        if (graphHeadLookEnabled && enableAlsHeadRotation) {
            updateMovementBaseDeltaYaw(entity)
            refreshHead(
                entity = entity,
                deltaTime = deltaTime,
                viewYawDeg = headViewYawDeg ?: viewYawDeg,
                inputYawDeg = intentYawDeg,
                hasInput = hasInput,
                headFacingOwner = requestedHeadFacingOwner,
                headViewYawLimit = headViewYawLimit,
                headPitchDeg = headPitchDeg
            )
            publishHeadFacingOwnerState(graphParameters, requestedHeadFacingOwner)
            graphParameters["als_head_rotation"] = Vec3(
                -headState.pitchAngle.toDouble(),
                -headState.yawAngle.toDouble(),
                0.0
            )
        } else {
            // Turning head look off resets the head state, so re-enabling starts with a snap.
            headState.reset()
            graphParameters["als_head_rotation"] = Vec3.ZERO
            publishHeadFacingOwnerState(graphParameters, null)
        }

    }

    /**
     * Runs once after construction or reset: seeds the controller from body yaw and records the
     * view offset KEEP_RELATIVE_ROTATION uses.
     */
    private fun ensureRotationStateInitialized(
        entity: LivingEntity,
        viewYawDeg: Float
    ) {
        if (rotationStateInitialized) return
        rotationController.setImmediate(entity.yBodyRot)
        viewRelativeTargetYawAngle = wrapDegrees(viewYawDeg - rotationController.targetYaw)
        rotationStateInitialized = true
    }

    /**
     * Returns whether an ALS path took body yaw this frame; in the air, moving or shouldMove
     * counts as moving.
     */
    private fun refreshAlsRotation(
        entity: LivingEntity,
        deltaTime: Float,
        viewYawDeg: Float,
        velocityYawDeg: Float?,
        desiredVelocityYawDeg: Float?,
        inputYawDeg: Float,
        horizontalSpeed: Float,
        hasInput: Boolean,
        hasVelocity: Boolean,
        moving: Boolean,
        shouldMove: Boolean,
        onGround: Boolean,
        sprinting: Boolean,
        rotationYawOffset: Float
    ): Boolean {
        if (!enableMovingTurn) return false
        return if (onGround) {
            refreshGroundedRotation(
                entity = entity,
                deltaTime = deltaTime,
                viewYawDeg = viewYawDeg,
                velocityYawDeg = velocityYawDeg,
                desiredVelocityYawDeg = desiredVelocityYawDeg,
                inputYawDeg = inputYawDeg,
                horizontalSpeed = horizontalSpeed,
                hasInput = hasInput,
                moving = moving,
                sprinting = sprinting,
                rotationYawOffset = rotationYawOffset
            )
        } else {
            refreshInAirRotation(entity, deltaTime, viewYawDeg, velocityYawDeg, moving || shouldMove)
        }
    }

    /**
     * Returns true when it steered the controller toward a target; false means the controller was
     * matched to the body, which leaves room for turn-in-place.
     */
    private fun refreshGroundedRotation(
        entity: LivingEntity,
        deltaTime: Float,
        viewYawDeg: Float,
        velocityYawDeg: Float?,
        desiredVelocityYawDeg: Float?,
        inputYawDeg: Float,
        horizontalSpeed: Float,
        hasInput: Boolean,
        moving: Boolean,
        sprinting: Boolean,
        rotationYawOffset: Float
    ): Boolean {
        // Not moving: velocity mode keeps its target unless unblocked input arrives; view mode
        // turns to the view only with input; aiming constrains the body to the view.
        if (!moving) {
            when (rotationController.rotationMode) {
                RotationMode.VELOCITY_DIRECTION -> {
                    // Without unblocked input the current target is held, so the body settles
                    // where it was heading.
                    val targetYaw = when {
                        !hasInput || rotationTowardsLastInputDirectionBlocked -> rotationController.targetYaw
                        else -> desiredVelocityYawDeg ?: velocityYawDeg ?: inputYawDeg
                    }
                    setRotationExtraSmoothAndWrite(
                        entity = entity,
                        source = "turn_system.als_grounded_velocity_not_moving",
                        targetYaw = targetYaw,
                        deltaTime = deltaTime,
                        interpolationHalfLife = 0.1f,
                        targetYawRotationSpeed = 800f,
                        speedNorm = 0f,
                        viewYawDeg = viewYawDeg
                    )
                    return true
                }
                RotationMode.VIEW_DIRECTION -> {
                    if (!autoRotateOnAnyInputWhileNotMovingInViewDirectionRotationMode) {
                        refreshTargetYawUsingActorRotation(entity, viewYawDeg)
                        return false
                    }
                    val targetYaw = if (hasInput) {
                        viewYawDeg
                    } else {
                        rotationController.targetYaw
                    }
                    // A zero speed ratio is floored to groundedRotationMinSpeedRatio, giving the
                    // slowest grounded half-life before the clamp.
                    val interpolationHalfLife = calculateGroundedRotationHalfLife(0f)
                    setRotationExtraSmoothAndWrite(
                        entity = entity,
                        source = "turn_system.als_grounded_view_not_moving",
                        targetYaw = targetYaw,
                        deltaTime = deltaTime,
                        interpolationHalfLife = interpolationHalfLife,
                        targetYawRotationSpeed = 500f,
                        speedNorm = 0f,
                        viewYawDeg = viewYawDeg
                    )
                    return true
                }
                RotationMode.AIMING -> {
                    return refreshGroundedAimingRotation(entity, deltaTime, viewYawDeg, hasInput, moving = false)
                }
            }
        }

        when (rotationController.rotationMode) {
            RotationMode.VELOCITY_DIRECTION -> {
                // Moving without input while still blocked: the body is left alone and its yaw
                // becomes the target.
                if (!hasInput && rotationTowardsLastInputDirectionBlocked) {
                    refreshTargetYawUsingActorRotation(entity, viewYawDeg)
                    return false
                }
                // Once cleared it stays clear until reset or setImmediate sets it again.
                rotationTowardsLastInputDirectionBlocked = false
                // Desired yaw first, then velocity heading, then intent yaw.
                val targetYaw = desiredVelocityYawDeg ?: velocityYawDeg ?: inputYawDeg
                // The speed ratio scales both smoothing half-life and target turn speed; speedNorm
                // is the ratio clamped to 0..1.
                val speedRatio = calculateMovementSpeedRatio(entity, horizontalSpeed)
                val speedNorm = speedRatio.coerceIn(0f, 1f)
                val interpolationHalfLife = calculateGroundedRotationHalfLife(speedRatio)
                val targetYawRotationSpeed = calculateGroundedTargetYawSpeed(groundedVelocityTargetYawSpeed, speedRatio)
                setRotationExtraSmoothAndWrite(
                    entity = entity,
                    source = "turn_system.als_grounded_velocity_moving",
                    targetYaw = targetYaw,
                    deltaTime = deltaTime,
                    interpolationHalfLife = interpolationHalfLife,
                    targetYawRotationSpeed = targetYawRotationSpeed,
                    speedNorm = speedNorm,
                    viewYawDeg = viewYawDeg
                )
                return true
            }
            RotationMode.VIEW_DIRECTION -> {
                if (!hasInput && rotationTowardsLastInputDirectionBlocked) {
                    refreshTargetYawUsingActorRotation(entity, viewYawDeg)
                    return false
                }
                rotationTowardsLastInputDirectionBlocked = false
                // Sprinting with rotateToVelocityWhenSprinting turns toward velocity; otherwise
                // the target is view yaw plus the yaw offset, e.g. view 90 and offset -30 give 60.
                val targetYaw = if (sprinting && rotateToVelocityWhenSprinting) {
                    velocityYawDeg ?: inputYawDeg
                } else {
                    viewYawDeg + rotationYawOffset
                }
                val speedRatio = calculateMovementSpeedRatio(entity, horizontalSpeed)
                val speedNorm = speedRatio.coerceIn(0f, 1f)
                val interpolationHalfLife = calculateGroundedRotationHalfLife(speedRatio)
                val targetYawRotationSpeed = calculateGroundedTargetYawSpeed(groundedViewTargetYawSpeed, speedRatio)
                setRotationExtraSmoothAndWrite(
                    entity = entity,
                    source = "turn_system.als_grounded_view_moving",
                    targetYaw = targetYaw,
                    deltaTime = deltaTime,
                    interpolationHalfLife = interpolationHalfLife,
                    targetYawRotationSpeed = targetYawRotationSpeed,
                    speedNorm = speedNorm,
                    viewYawDeg = viewYawDeg
                )
                return true
            }
            RotationMode.AIMING -> {
                return refreshGroundedAimingRotation(entity, deltaTime, viewYawDeg, hasInput, moving = true)
            }
        }
    }

    /**
     * Order of checks: a camera target lock keeps the body on the view, then aiming if allowed,
     * then inAirRotationMode for velocity and view modes; every smoothing here uses a fixed 0.2
     * half-life.
     */
    private fun refreshInAirRotation(
        entity: LivingEntity,
        deltaTime: Float,
        viewYawDeg: Float,
        velocityYawDeg: Float?,
        moving: Boolean
    ): Boolean {
        // Reads the cached camera state for this entity id; no state counts as not locked.
        val targetLockViewFacing = CameraControlService.cachedState(entity.id)?.targetLocked == true
        if (shouldKeepLockedViewFacingInAir(targetLockViewFacing)) {
            setRotationSmoothAndWrite(entity, "turn_system.als_in_air_view", viewYawDeg, deltaTime, 0.2f, viewYawDeg)
            return true
        }
        if (rotationController.rotationMode == RotationMode.AIMING && allowAimingWhenInAir) {
            return refreshInAirAimingRotation(entity, deltaTime, viewYawDeg)
        }
        // Only AIMING with allowAimingWhenInAir off reaches this check.
        if (rotationController.rotationMode != RotationMode.VELOCITY_DIRECTION &&
            rotationController.rotationMode != RotationMode.VIEW_DIRECTION
        ) {
            refreshTargetYawUsingActorRotation(entity, viewYawDeg)
            return false
        }
        return when (inAirRotationMode) {
            RotationAirborneMode.ROTATE_TO_VELOCITY_ON_JUMP -> {
                // Turns toward velocity only while moving and with a heading; otherwise the body
                // keeps its yaw.
                if (moving && velocityYawDeg != null) {
                    setRotationSmoothAndWrite(
                        entity,
                        "turn_system.als_in_air_velocity",
                        velocityYawDeg,
                        deltaTime,
                        0.2f,
                        viewYawDeg
                    )
                    true
                } else {
                    refreshTargetYawUsingActorRotation(entity, viewYawDeg)
                    false
                }
            }
            RotationAirborneMode.KEEP_RELATIVE_ROTATION -> {
                // Restores the view-relative offset recorded earlier, e.g. view 100 with a stored
                // offset 30 targets 70.
                val targetYaw = viewYawDeg - viewRelativeTargetYawAngle
                setRotationSmoothAndWrite(
                    entity,
                    "turn_system.als_in_air_keep_relative",
                    targetYaw,
                    deltaTime,
                    0.2f,
                    viewYawDeg
                )
                true
            }
            RotationAirborneMode.KEEP_WORLD_ROTATION -> {
                refreshTargetYawUsingActorRotation(entity, viewYawDeg)
                false
            }
        }
    }

    /**
     * Returns the lock flag unchanged; refreshInAirRotation checks it before any mode test.
     */
    internal fun shouldKeepLockedViewFacingInAir(targetLocked: Boolean): Boolean = targetLocked

    /**
     * Still and without input, the target jumps to the view and the body moves only when the
     * constraint pulls it back into range; otherwise the smoothed target chases the view at 1000
     * degrees per second, the body damps toward it with half-life 0.1 and the constraint caps the
     * result.
     */
    private fun refreshGroundedAimingRotation(
        entity: LivingEntity,
        deltaTime: Float,
        viewYawDeg: Float,
        hasInput: Boolean,
        moving: Boolean
    ): Boolean {
        if (!hasInput && !moving) {
            setTargetYaw(viewYawDeg, viewYawDeg)
            val constrained = constrainAimingRotation(entity.yBodyRot, viewYawDeg, deltaTime, true)
            // No write when the body is already within the aiming limit.
            if (!constrained.changed) return false
            if (!yawWritesAllowed) return false
            RotationBodyYawWriter.write(entity, "turn_system.als_grounded_aiming_not_moving", constrained.yaw)
            rotationController.syncCurrentYaw(entity.yBodyRot)
            return true
        }

        setTargetYawSmooth(viewYawDeg, deltaTime, 1_000f, viewYawDeg)
        var interpolated = RotationController.damperExactAngle(
            current = entity.yBodyRot,
            target = rotationController.smoothTargetYaw,
            deltaTime = deltaTime,
            halfLife = 0.1f
        )
        val constrained = constrainAimingRotation(interpolated, viewYawDeg, deltaTime, false)
        interpolated = constrained.yaw
        // When the constraint moved the body, the smoothed target is snapped onto the target.
        if (constrained.changed) {
            rotationController.snapSmoothTargetToTarget()
        }
        if (!yawWritesAllowed) return false
        RotationBodyYawWriter.write(entity, "turn_system.als_grounded_aiming_moving", interpolated)
        rotationController.syncCurrentYaw(entity.yBodyRot)
        return true
    }

    /**
     * Like the moving ground case, but the target jumps straight to the view and there is no
     * secondary pull; the result is written even when unchanged.
     */
    private fun refreshInAirAimingRotation(entity: LivingEntity, deltaTime: Float, viewYawDeg: Float): Boolean {
        setTargetYaw(viewYawDeg, viewYawDeg)
        val interpolated = RotationController.damperExactAngle(
            current = entity.yBodyRot,
            target = rotationController.smoothTargetYaw,
            deltaTime = deltaTime,
            halfLife = 0.1f
        )
        val constrained = constrainAimingRotation(interpolated, viewYawDeg, deltaTime, false)
        if (!yawWritesAllowed) return false
        RotationBodyYawWriter.write(entity, "turn_system.als_in_air_aiming", constrained.yaw)
        rotationController.syncCurrentYaw(entity.yBodyRot)
        return true
    }

    /**
     * Keeps |view - body| within a limit carried across frames. Within 70 degrees nothing changes
     * and the limit becomes 70. Beyond that, the optional secondary step pulls the angle toward
     * ±70 with a 0.1 s damper, then the angle is clamped to the limit or the limit shrinks to the
     * angle, never below 70. E.g. body 0, view 100, alpha 0.5: secondary gives 85, the 180 limit
     * becomes 85 and body yaw 15; without it the limit becomes 100 and the body stays at 0.
     */
    private fun constrainAimingRotation(
        actorYaw: Float,
        viewYawDeg: Float,
        deltaTime: Float,
        applySecondaryConstraint: Boolean
    ): AimingConstraintResult {
        aimingLimitAppliedThisFrame = true
        if (resetAimingLimit) {
            aimingYawAngleLimit = 180f
        }
        var viewRelativeAngle = wrapDegrees(viewYawDeg - actorYaw)
        if (abs(viewRelativeAngle) <= 70f + 0.0001f) {
            aimingYawAngleLimit = 70f
            return AimingConstraintResult(actorYaw, false)
        }
        if (applySecondaryConstraint) {
            val targetViewRelativeAngle = viewRelativeAngle.coerceIn(-70f, 70f)
            val deltaAngle = wrapDegrees(targetViewRelativeAngle - viewRelativeAngle)
            viewRelativeAngle = if (abs(deltaAngle) <= 0.0001f) {
                targetViewRelativeAngle
            } else {
                wrapDegrees(viewRelativeAngle + deltaAngle * damperExactAlpha(deltaTime, 0.1f))
            }
        }
        if (abs(viewRelativeAngle) > aimingYawAngleLimit + 0.0001f) {
            viewRelativeAngle = viewRelativeAngle.coerceIn(-aimingYawAngleLimit, aimingYawAngleLimit)
        } else {
            aimingYawAngleLimit = max(abs(viewRelativeAngle), 70f)
        }
        // Rebuilds body yaw from the view and the constrained view-relative angle.
        val constrainedYaw = wrapDegrees(viewYawDeg - viewRelativeAngle)
        return AimingConstraintResult(
            yaw = constrainedYaw,
            changed = abs(wrapDegrees(constrainedYaw - actorYaw)) > 0.0001f
        )
    }

    /**
     * Steers the controller with a plain half-life and writes its current yaw; the controller
     * advances even when writes are off.
     */
    private fun setRotationSmoothAndWrite(
        entity: LivingEntity,
        source: String,
        targetYaw: Float,
        deltaTime: Float,
        interpolationHalfLife: Float,
        viewYawDeg: Float
    ) {
        setRotationSmooth(targetYaw, deltaTime, interpolationHalfLife, viewYawDeg)
        if (!yawWritesAllowed) return
        RotationBodyYawWriter.write(entity, source, rotationController.currentYaw)
        rotationController.syncCurrentYaw(entity.yBodyRot)
    }

    /**
     * Same pattern through setRotationExtraSmooth, which also takes a target turn speed, the speed
     * norm and the stored viewYawSpeed.
     */
    private fun setRotationExtraSmoothAndWrite(
        entity: LivingEntity,
        source: String,
        targetYaw: Float,
        deltaTime: Float,
        interpolationHalfLife: Float,
        targetYawRotationSpeed: Float,
        speedNorm: Float,
        viewYawDeg: Float
    ) {
        setRotationExtraSmooth(
            targetYaw,
            deltaTime,
            interpolationHalfLife,
            targetYawRotationSpeed,
            speedNorm,
            viewYawDeg
        )
        if (!yawWritesAllowed) return
        RotationBodyYawWriter.write(entity, source, rotationController.currentYaw)
        rotationController.syncCurrentYaw(entity.yBodyRot)
    }

    /**
     * Jumps the controller to targetYaw; the root-motion hold variant goes through a separate
     * writer entry point.
     */
    private fun setImmediateYawAndWrite(
        entity: LivingEntity,
        source: String,
        targetYaw: Float,
        viewYawDeg: Float,
        rootMotionVisualYawHold: Boolean = false
    ) {
        rotationController.setImmediate(targetYaw)
        refreshViewRelativeTargetYaw(viewYawDeg)
        if (!yawWritesAllowed) return
        if (rootMotionVisualYawHold) {
            RotationBodyYawWriter.writeRootMotionVisualYawHold(entity, source, rotationController.currentYaw)
        } else {
            RotationBodyYawWriter.write(entity, source, rotationController.currentYaw)
        }
        rotationController.syncCurrentYaw(entity.yBodyRot)
    }

    /**
     * Each target setter refreshes viewRelativeTargetYawAngle afterwards, so the keep-relative air
     * mode sees the latest target.
     */
    private fun setTargetYaw(targetYaw: Float, viewYawDeg: Float) {
        rotationController.setTargetYaw(targetYaw)
        refreshViewRelativeTargetYaw(viewYawDeg)
    }

    private fun setTargetYawSmooth(
        targetYaw: Float,
        deltaTime: Float,
        rotationSpeed: Float,
        viewYawDeg: Float
    ) {
        rotationController.setTargetYawSmooth(targetYaw, deltaTime, rotationSpeed)
        refreshViewRelativeTargetYaw(viewYawDeg)
    }

    private fun setRotationSmooth(
        targetYaw: Float,
        deltaTime: Float,
        interpolationHalfLife: Float,
        viewYawDeg: Float
    ) {
        rotationController.setRotationSmooth(targetYaw, deltaTime, interpolationHalfLife)
        refreshViewRelativeTargetYaw(viewYawDeg)
    }

    private fun setRotationExtraSmooth(
        targetYaw: Float,
        deltaTime: Float,
        interpolationHalfLife: Float,
        targetYawRotationSpeed: Float,
        speedNorm: Float,
        viewYawDeg: Float
    ) {
        rotationController.setRotationExtraSmooth(
            targetYaw = targetYaw,
            deltaTime = deltaTime,
            interpolationHalfLife = interpolationHalfLife,
            targetYawRotationSpeed = targetYawRotationSpeed,
            speedNorm = speedNorm,
            viewYawSpeed = viewYawSpeed
        )
        refreshViewRelativeTargetYaw(viewYawDeg)
    }

    /**
     * Gives up steering: the controller is matched to the body, so its target becomes wherever the
     * body faces.
     */
    private fun refreshTargetYawUsingActorRotation(entity: LivingEntity, viewYawDeg: Float) {
        rotationController.setImmediate(entity.yBodyRot)
        refreshViewRelativeTargetYaw(viewYawDeg)
    }

    /**
     * E.g. view 90 and target 30 store 60.
     */
    private fun refreshViewRelativeTargetYaw(viewYawDeg: Float) {
        viewRelativeTargetYawAngle = wrapDegrees(viewYawDeg - rotationController.targetYaw)
    }

    /**
     * The speed ratio over the base ratio (floored at the minimum ratio, or the base ratio when
     * not finite) divides baseHalfLife; a view turn then scales it by a factor moving from 1
     * toward minViewSpeedFactor as view yaw speed nears referenceViewYawSpeed; the result is
     * clamped to minHalfLife..groundedRotationMaxHalfLife. E.g. ratio 0 is floored to 0.25, giving
     * four times baseHalfLife before the clamp.
     */
    private fun calculateGroundedRotationHalfLife(speedRatio: Float): Float {
        val normalizedRatio = (speedRatio / groundedRotationBaseSpeedRatio.coerceAtLeast(0.0001f))
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(groundedRotationMinSpeedRatio)
            ?: groundedRotationBaseSpeedRatio
        var interpolationHalfLife = rotationController.baseHalfLife / normalizedRatio
        if (viewYawSpeed > 0.0f) {
            val viewSpeedRatio = (viewYawSpeed / rotationController.referenceViewYawSpeed)
                .coerceIn(0.0f, 1.0f)
            val viewSpeedFactor = 1.0f + (rotationController.minViewSpeedFactor - 1.0f) * viewSpeedRatio
            interpolationHalfLife *= viewSpeedFactor
        }
        return interpolationHalfLife.coerceIn(
            rotationController.minHalfLife,
            groundedRotationMaxHalfLife
        )
    }

    /**
     * Scales the base turn speed by the same normalised ratio, e.g. 800 with ratio 0.5 gives 400
     * and ratio 0 gives 800 × 0.25 = 200; a non-finite or non-positive result falls back to the
     * base.
     */
    private fun calculateGroundedTargetYawSpeed(baseYawSpeed: Float, speedRatio: Float): Float {
        val normalizedRatio = (speedRatio / groundedRotationBaseSpeedRatio.coerceAtLeast(0.0001f))
            .takeIf { it.isFinite() }
            ?.coerceAtLeast(groundedRotationMinSpeedRatio)
            ?: groundedRotationBaseSpeedRatio
        return (baseYawSpeed * normalizedRatio).takeIf { it.isFinite() && it > 0.0f } ?: baseYawSpeed
    }

    /**
     * Divides speed by the MOVEMENT_SPEED attribute relative to 0.1, e.g. attribute 0.2 and speed
     * 0.3 give 0.15; an invalid attribute counts as 0.1 and an invalid result as 0.
     */
    private fun calculateMovementSpeedRatio(entity: LivingEntity, horizontalSpeed: Float): Float {
        val baseMovementSpeed = entity.getAttributeValue(Attributes.MOVEMENT_SPEED).toFloat()
            .takeIf { it.isFinite() && it > 0.0f } ?: 0.1f
        val normalizedBaseSpeed = (baseMovementSpeed / 0.1f)
            .takeIf { it.isFinite() && it > 0.0f } ?: 1.0f
        return (horizontalSpeed / normalizedBaseSpeed)
            .takeIf { it.isFinite() && it >= 0.0f } ?: 0.0f
    }

    /**
     * The first finite graph value among the three keys wins, then the first curve value present;
     * with none the offset is 0.
     */
    private fun readRotationYawOffset(
        curves: Map<String, Float>,
        graphParameters: Map<String, Any?>
    ): Float {
        return readFloatParameter(graphParameters["spark_rotation_yaw_offset"])
            ?: readFloatParameter(graphParameters["RotationYawOffset"])
            ?: readFloatParameter(graphParameters["rotation_yaw_offset"])
            ?: curves["spark_rotation_yaw_offset"]
            ?: curves["RotationYawOffset"]
            ?: 0f
    }

    /**
     * Returns false whenever not moving, in every mode.
     */
    private fun shouldUseMovingViewDirectionRotation(
        rotationMode: RotationMode,
        moving: Boolean,
        hasInput: Boolean,
        sprinting: Boolean
    ): Boolean {
        if (!moving) return false
        if (rotationMode != RotationMode.VIEW_DIRECTION) return true
        return sprinting || hasInput
    }

    /**
     * Fraction of the gap closed in deltaTime by a half-life damper, 1 - exp(-ln2 × dt /
     * halfLife), e.g. dt equal to halfLife gives 0.5; a non-positive half-life closes it fully.
     */
    private fun damperExactAlpha(deltaTime: Float, halfLife: Float): Float {
        if (halfLife <= 0.0f) return 1.0f
        return (1.0f - exp(-LN2 / halfLife * deltaTime)).coerceIn(0.0f, 1.0f)
    }

    /**
     * Moves the body toward the head just enough to bring the offset back to maxHeadYawOffset,
     * e.g. offset 178 with limit 175 adds 3 to body yaw; with writes off nothing changes.
     */
    private fun clampHeadRotation(entity: LivingEntity) {
        val headYaw = entity.yHeadRot
        val bodyYaw = entity.yBodyRot
        val delta = wrapDegrees(headYaw - bodyYaw)

        if (abs(delta) > maxHeadYawOffset) {
            if (yawWritesAllowed) {
                val excess = delta - kotlin.math.sign(delta) * maxHeadYawOffset
                RotationBodyYawWriter.write(entity, "turn_system.clamp_head", bodyYaw + excess)
                rotationController.setImmediate(entity.yBodyRot)
            }
        }
    }

    /**
     * Advances head yaw and pitch relative to the body: the body turn since last frame and any
     * vehicle turn are applied first so the head keeps its world direction, then a target is
     * chosen from movement or view, smoothed, limited and turned into yawAmount.
     */
    private fun refreshHead(
        entity: LivingEntity,
        deltaTime: Float,
        viewYawDeg: Float,
        inputYawDeg: Float,
        hasInput: Boolean,
        headFacingOwner: HeadFacingOwnerRequest?,
        headViewYawLimit: Float?,
        headPitchDeg: Float? = null
    ) {
        // The previous pose is captured once per entity tick, so several calls in one tick keep
        // the same interpolation start.
        if (headState.previousCaptureTick != entity.tickCount) {
            headState.capturePrevious()
            headState.previousCaptureTick = entity.tickCount
        }
        val bodyYawDeg = entity.yBodyRot
        // After the first frame the head yaw is rebased onto the new body yaw, e.g. head 30 while
        // the body turns 10 becomes 20.
        if (!headState.initializationRequired && headBasisBodyYawValid) {
            headState.yawAngle = rebaseHeadYawForBodyChange(
                headState.yawAngle,
                headBasisBodyYawDeg,
                bodyYawDeg
            )
            headBasisBodyYawDeg = bodyYawDeg
        } else {
            headBasisBodyYawDeg = bodyYawDeg
            headBasisBodyYawValid = true
        }
        // Applies and consumes the pending vehicle yaw delta.
        if (movementBaseDeltaYaw != 0.0f) {
            headState.yawAngle += movementBaseDeltaYaw
            movementBaseDeltaYaw = 0.0f
        }
        updateLocomotionYawVelocity(entity.yBodyRot, deltaTime)
        // Any owner whose id is not the string movement, including no owner, looks toward the
        // view.
        val lookTowardsView = shouldHeadLookTowardsView(headFacingOwner?.id)
        // View looking clamps to the requested or configured limit, never above maxHeadYawOffset
        // or 180; movement looking only clamps to ±180.
        val activeHeadViewYawLimit = if (lookTowardsView) {
            (headViewYawLimit ?: maxHeadYawOffset)
                .coerceIn(0.0f, maxHeadYawOffset.coerceAtMost(180.0f))
        } else {
            null
        }
        headState.yawAngle = activeHeadViewYawLimit
            ?.let { headState.yawAngle.coerceIn(-it, it) }
            ?: headState.yawAngle.coerceIn(-180.0f, 180.0f)

        var targetPitch = 0.0f
        var readyToSwitchLookSides = false
        // Movement target: input yaw or the controller's target, relative to the body, with level
        // pitch.
        val targetYaw = if (!lookTowardsView) {
            targetPitch = 0.0f
            val baseYaw = if (hasInput) inputYawDeg else rotationController.targetYaw
            var relativeYaw = unwindDegrees(baseYaw - entity.yBodyRot)
            // A body turning faster than the threshold puts the head on the turning side, e.g.
            // turning at -50 deg/s makes a +40 target -40; near the back, the head holds its
            // current yaw instead of flipping sides.
            if (abs(locomotionYawVelocity) > headLocomotionYawSpeedThreshold) {
                relativeYaw = kotlin.math.sign(locomotionYawVelocity) * kotlin.math.abs(relativeYaw)
            } else if (abs(relativeYaw) > 180.0f - headCounterClockwiseRotationAngleThreshold) {
                relativeYaw = headState.yawAngle
            }
            headState.switchingLookSides = false
            relativeYaw
        } else {
            // View target: the explicit pitch or the entity's pitch, and view yaw relative to the
            // body clamped to the limit.
            targetPitch = headPitchDeg ?: entity.xRot
            var relativeYaw = unwindDegrees(viewYawDeg - entity.yBodyRot)
            val clampMax = activeHeadViewYawLimit ?: (180.0f - headCounterClockwiseRotationAngleThreshold)
            relativeYaw = relativeYaw.coerceIn(-clampMax, clampMax)
            // Side switch: the head sits past headSwitchSidesCurrentYawAngleThreshold on one side
            // and the target past the target threshold on the other; the target is pinned to the
            // head's side and the switch is ready only without input, e.g. head 120 and target
            // -170 give target +175 with the default limit.
            if (!headIsFirstPersonView) {
                readyToSwitchLookSides = when {
                    headState.yawAngle >= headSwitchSidesCurrentYawAngleThreshold &&
                        relativeYaw <= -headSwitchSidesTargetYawAngleThreshold -> {
                        relativeYaw = clampMax
                        !hasInput
                    }
                    headState.yawAngle <= -headSwitchSidesCurrentYawAngleThreshold &&
                        relativeYaw >= headSwitchSidesTargetYawAngleThreshold -> {
                        relativeYaw = -clampMax
                        !hasInput
                    }
                    else -> false
                }
            }
            relativeYaw
        }

        // Logs at warn level when either yaw reaches the threshold or a switch is ready.
        if (enableHeadLimitLog) {
            val absTarget = abs(targetYaw)
            val absCurrent = abs(headState.yawAngle)
            val shouldLog = absTarget >= headLimitLogThreshold || absCurrent >= headLimitLogThreshold ||
                readyToSwitchLookSides
            if (shouldLog) {
                logger.warn(
                    "ALS Head limit: entity={} tick={} mode={} hasInput={} viewYaw={} bodyYaw={} inputYaw={} targetYaw={} currentYaw={} yawVel={} switching={} readySwitch={}",
                    entity.id,
                    entity.tickCount,
                    rotationController.rotationMode,
                    hasInput,
                    viewYawDeg,
                    entity.yBodyRot,
                    inputYawDeg,
                    targetYaw,
                    headState.yawAngle,
                    locomotionYawVelocity,
                    headState.switchingLookSides,
                    readyToSwitchLookSides
                )
            }
        }

        // The first frame after a reset snaps to the target with zero velocity.
        if (headState.initializationRequired) {
            headState.initializationRequired = false
            headState.pitchAngle = targetPitch
            headState.yawAngle = targetYaw
            headState.snapPreviousToCurrent()
            headState.yawVelocity = 0.0f
            headState.switchingLookSides = false
        } else {
            // Pitch uses the exact damper with the counter-clockwise remap, e.g. a 178 degree gap
            // is taken as -182.
            headState.pitchAngle = damperExactAngle(
                current = headState.pitchAngle,
                target = targetPitch,
                deltaTime = deltaTime,
                halfLife = headPitchInterpolationHalfLife
            )
            // A ready switch sets the flag; it clears once the head is within the completion
            // threshold of the target.
            when {
                readyToSwitchLookSides -> headState.switchingLookSides = true
                else -> {
                    val deltaYaw = unwindDegrees(targetYaw - headState.yawAngle)
                    if (kotlin.math.abs(deltaYaw) <= headSwitchSidesCompletionYawThreshold) {
                        headState.switchingLookSides = false
                    }
                }
            }
            val smoothingTime = if (headState.switchingLookSides) {
                headSwitchLookSidesYawInterpolationSmoothingTime
            } else {
                headYawInterpolationSmoothingTime
            }
            // Yaw follows a critically damped spring that carries yawVelocity across frames.
            val smoothed = criticallyDampedSmoothing(
                current = headState.yawAngle,
                velocity = headState.yawVelocity,
                target = targetYaw,
                targetVelocity = 0.0f,
                deltaTime = deltaTime,
                smoothTime = smoothingTime
            )
            headState.yawAngle = smoothed.first
            headState.yawVelocity = smoothed.second
        }

        // Re-clamps after smoothing; hitting the limit zeroes velocity so the spring starts the
        // next frame at rest.
        activeHeadViewYawLimit?.let {
            val clamped = headState.yawAngle.coerceIn(-it, it)
            if (abs(clamped - headState.yawAngle) > 0.0001f) {
                headState.yawAngle = clamped
                headState.yawVelocity = 0.0f
            }
        }
        // Maps -180..180 to 0..1, e.g. 90 gives 0.75.
        headState.yawAmount = 0.5f + (headState.yawAngle / 360.0f)
    }

    /**
     * Tracks the vehicle's yaw between calls; mounting, dismounting or switching vehicles only
     * restarts tracking, e.g. a vehicle going from 10 to 25 yields 15 on the next call.
     */
    private fun updateMovementBaseDeltaYaw(entity: LivingEntity) {
        val vehicle = entity.vehicle
        if (vehicle == null) {
            movementBaseYawValid = false
            lastMovementBaseId = -1
            return
        }
        val baseId = vehicle.id
        val baseYaw = vehicle.yRot
        if (!movementBaseYawValid || baseId != lastMovementBaseId) {
            movementBaseYawValid = true
            lastMovementBaseId = baseId
            lastMovementBaseYawDeg = baseYaw
            return
        }
        val deltaYaw = wrapDegrees(baseYaw - lastMovementBaseYawDeg)
        if (deltaYaw != 0.0f) {
            injectMovementBaseDeltaYaw(deltaYaw)
        }
        lastMovementBaseYawDeg = baseYaw
    }

    /**
     * Apply animation-authored body yaw after the ALS controller has established its base direction.
     */
    fun postApplyCurve(
        entity: LivingEntity,
        deltaTime: Float,
        curves: Map<String, Float> = emptyMap(),
        allowYawWrites: Boolean = yawWritesAllowed
    ) {
        // Curve yaw is skipped when the system, curve-driven yaw or turn-in-place is off, when
        // writes are disallowed, or when there are no curves.
        if (!enabled || !enableCurveDrivenYaw || !enableTurnInPlace) {
            return
        }
        if (!allowYawWrites) {
            return
        }
        if (curves.isEmpty()) {
            return
        }

        // Only a turn curve speed above 0.01 in magnitude lets the bridge move the body.
        val rotationYawSpeed = curves["spark_rotation_yaw_speed"] ?: 0f
        if (abs(rotationYawSpeed) <= 0.01f) {
            return
        }

        curveBridge.apply(entity, curves, deltaTime)
        // Matches the controller to the body yaw the curve produced.
        rotationController.setImmediate(entity.yBodyRot)
    }

    /**
     * Piecewise map: 0 at rest, 1 at walkSpeed, 2 at runSpeed, 3 at sprintSpeed and above.
     */
    fun calculateGaitAmount(speed: Float): Float = when {
        speed <= 0f -> 0.0f
        speed < walkSpeed -> mapRangeClamped(speed, 0f, walkSpeed, 0f, 1f)
        speed < runSpeed -> mapRangeClamped(speed, walkSpeed, runSpeed, 1f, 2f)
        else -> mapRangeClamped(speed, runSpeed, sprintSpeed, 2f, 3f)
    }

    /**
     * Linear remap clamped to the output range; an empty or inverted input range returns outMin.
     */
    private fun mapRangeClamped(value: Float, inMin: Float, inMax: Float, outMin: Float, outMax: Float): Float {
        if (inMax <= inMin) return outMin
        val t = ((value - inMin) / (inMax - inMin)).coerceIn(0f, 1f)
        return outMin + t * (outMax - outMin)
    }

    /**
     * Numbers and numeric strings give a float; NaN and infinities count as missing.
     */
    private fun readFloatParameter(raw: Any?): Float? = when (raw) {
        is Number -> raw.toFloat()
        is String -> raw.toFloatOrNull()
        else -> null
    }?.takeIf(Float::isFinite)

    /**
     * Numbers above 0.5 and the strings 1, true, yes and on are true; anything else, including
     * absent, is false.
     */
    private fun readBooleanParameter(raw: Any?): Boolean = when (raw) {
        is Boolean -> raw
        is Number -> raw.toDouble() > 0.5
        is String -> raw.trim().lowercase() in setOf("1", "true", "yes", "on")
        else -> false
    }

    /**
     * Returns null when the value is absent or not recognised as a boolean.
     */
    private fun readOptionalBooleanParameter(raw: Any?): Boolean? = when (raw) {
        is Boolean -> raw
        is Number -> raw.toDouble() > 0.5
        is String -> when (raw.trim().lowercase()) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> null
        }
        else -> null
    }

    /**
     * Limit for explicit view and aiming owners; a NaN or infinite maxHeadYawOffset gives 70.
     */
    internal fun resolveExplicitHeadViewYawLimit(): Float =
        maxHeadYawOffset.takeIf(Float::isFinite)?.coerceIn(0f, 180f) ?: 70f

    // ========== 内部方法 ==========

    private fun updateMovingTurn(
        entity: LivingEntity,
        deltaTime: Float,
        horizontalSpeed: Float,
        viewYawDeg: Float,
        velocity: Vec3,
        inputYawDeg: Float,
        hasInput: Boolean
    ) {
        val velocityHeadingYaw = computeVelocityHeadingYaw(velocity, sparkMovingSpeedThreshold)

        // Turn speed per mode: 800 for velocity, 500 for view, 1000 for aiming.
        val rotationSpeed = when (rotationController.rotationMode) {
            RotationMode.VELOCITY_DIRECTION -> 800f
            RotationMode.VIEW_DIRECTION -> 500f
            RotationMode.AIMING -> 1000f
        }

        // Aiming targets the view but no further than aimingMaxYawOffset from the body, e.g. body
        // 0, view 120 and offset 90 give 90.
        val targetYaw = when (rotationController.rotationMode) {
            RotationMode.VELOCITY_DIRECTION -> velocityHeadingYaw ?: (if (hasInput) inputYawDeg else entity.yBodyRot)
            RotationMode.VIEW_DIRECTION -> viewYawDeg
            RotationMode.AIMING -> {
                val currentYaw = entity.yBodyRot
                val delta = wrapDegrees(viewYawDeg - currentYaw)
                val clampedDelta = delta.coerceIn(-aimingMaxYawOffset, aimingMaxYawOffset)
                currentYaw + clampedDelta
            }
        }

        // speedNorm is speed over maxMoveSpeed, clamped to 0..1.
        val speedNorm = (horizontalSpeed / maxMoveSpeed).coerceIn(0f, 1f)
        val gaitAmount = calculateGaitAmount(horizontalSpeed)

        rotationController.targetYawRotationSpeed = rotationSpeed

        // Aiming overrides the controller's half-life with 0.1.
        val halfLifeOverride: Float? = when (rotationController.rotationMode) {
            RotationMode.AIMING -> 0.1f
            else -> null
        }

        rotationController.update(
            newTargetYaw = targetYaw,
            deltaTime = deltaTime,
            speedNorm = speedNorm,
            viewYawSpeed = viewYawSpeed,
            gaitAmount = gaitAmount,
            overrideHalfLife = halfLifeOverride
        )

        if (yawWritesAllowed) {
            RotationBodyYawWriter.write(entity, "turn_system.update_moving_turn", rotationController.currentYaw)
        }
        // Clears rotate-in-place state after writing.
        rotateInPlaceState.reset()
    }

    /**
     * Heading in degrees where +Z is 0 and -X is 90, e.g. velocity (1, 0, 0) gives -90; null at or
     * below the given planar speed.
     */
    private fun computeVelocityHeadingYaw(
        velocity: Vec3,
        minPlanarSpeed: Float
    ): Float? {
        val planarSpeedSqr = velocity.x * velocity.x + velocity.z * velocity.z
        if (planarSpeedSqr <= minPlanarSpeed * minPlanarSpeed) return null
        return Math.toDegrees(atan2(-velocity.x, velocity.z)).toFloat()
    }

    /**
     * Rotate-in-place acts only in AIMING or first-person view; otherwise it resets its state and
     * publishes neutral values.
     */
    private fun updateRotateInPlace(
        entity: LivingEntity,
        viewYawDelta: Float,
        deltaTime: Float,
        viewYawDeg: Float,
        graphParameters: MutableMap<String, Any>
    ) {
        val rotationMode = rotationController.rotationMode
        val ripAllowed = rotationMode == RotationMode.AIMING || headIsFirstPersonView
        if (!ripAllowed) {
            rotateInPlaceState.reset()
            writeRipParameters(graphParameters)
            return
        }

        // The flags need more than rotateInPlaceMinAngle, so a delta of exactly that angle sets
        // neither and the play rate eases toward ripPlayRateMin.
        rotateInPlaceState.rotatingLeft = viewYawDelta < -rotateInPlaceMinAngle
        rotateInPlaceState.rotatingRight = viewYawDelta > rotateInPlaceMinAngle

        // Play rate rises with view yaw speed, e.g. 90 deg/s against a 180 reference gives 1.25
        // with the defaults, and moves toward it at ripPlayRateInterpolationSpeed per second.
        val targetPlayRate = if (!rotateInPlaceState.rotatingLeft && !rotateInPlaceState.rotatingRight) {
            ripPlayRateMin
        } else {
            val absYawSpeed = abs(viewYawSpeed)
            mapRangeClamped(absYawSpeed, 0f, ripReferenceViewYawSpeed, ripPlayRateMin, ripPlayRateMax)
        }

        val currentRipPlayRate = rotateInPlaceState.playRate
        val maxDeltaPlayRate = ripPlayRateInterpolationSpeed * deltaTime
        rotateInPlaceState.playRate = lerpConstant(currentRipPlayRate, targetPlayRate, maxDeltaPlayRate)

        val targetYaw = viewYawDeg
        // The body targets the view at 1000 deg/s in aiming, else 500, with aiming's half-life
        // override of 0.1.
        val rotationSpeed = if (rotationMode == RotationMode.AIMING) 1000f else 500f
        rotationController.targetYawRotationSpeed = rotationSpeed

        val halfLifeOverride: Float? = if (rotationMode == RotationMode.AIMING) {
            0.1f
        } else {
            null
        }

        rotationController.update(
            newTargetYaw = targetYaw,
            deltaTime = deltaTime,
            speedNorm = 0f,
            viewYawSpeed = viewYawSpeed,
            gaitAmount = null,
            overrideHalfLife = halfLifeOverride
        )
        if (yawWritesAllowed) {
            RotationBodyYawWriter.write(entity, "turn_system.update_rotate_in_place", rotationController.currentYaw)
        }
        writeRipParameters(graphParameters)
    }

    /**
     * Booleans are published as 1 or 0 floats.
     */
    private fun writeRipParameters(graphParameters: MutableMap<String, Any>) {
        graphParameters[ripRotatingLeftParamName] = if (rotateInPlaceState.rotatingLeft) 1.0f else 0.0f
        graphParameters[ripRotatingRightParamName] = if (rotateInPlaceState.rotatingRight) 1.0f else 0.0f
        graphParameters[ripPlayRateParamName] = rotateInPlaceState.playRate
    }

    /**
     * Steps toward target by at most maxDelta, e.g. 1.0 toward 1.5 with 0.25 gives 1.25.
     */
    private fun lerpConstant(current: Float, target: Float, maxDelta: Float): Float {
        val delta = target - current
        if (abs(delta) <= maxDelta) return target
        return current + maxDelta * (if (delta > 0) 1f else -1f)
    }

    /**
     * Updates the turn controller and latches its request only if none is active, bumping the
     * generation and clearing the controller's copy; the turn curve speed decides whether an
     * animation plays, and while it does the play rate comes from the remaining view delta and the
     * estimated progress.
     */
    private fun updateTurnInPlace(
        viewYawDelta: Float,
        horizontalSpeed: Float,
        deltaTime: Float,
        canTurn: Boolean,
        graphParameters: MutableMap<String, Any>,
        curves: Map<String, Float>
    ) {
        turnInPlaceController.update(
            viewYawDelta = viewYawDelta,
            viewYawSpeed = viewYawSpeed,
            horizontalSpeed = horizontalSpeed,
            deltaTime = deltaTime,
            canTurn = canTurn
        )

        val newRequest = turnInPlaceController.getCurrentRequest()
        if (newRequest != RotationTurnRequest.NONE && activeTurnRequest == RotationTurnRequest.NONE) {
            activeTurnRequest = newRequest
            requestFrameCount = 0
            turnRequestGeneration += 1
            turnInPlaceController.clearRequest()
            playRateCalculator.setReferenceAngle(newRequest.angle)
        }

        graphParameters[turnRequestParamName] = activeTurnRequest.toParamValue()

        val rotationYawSpeed = curves["spark_rotation_yaw_speed"] ?: 0f
        isPlayingTurnAnimation = abs(rotationYawSpeed) > 0.01f

        if (isPlayingTurnAnimation && activeTurnRequest != RotationTurnRequest.NONE) {
            currentPlayRate = playRateCalculator.calculateFromProgress(
                remainingAngle = viewYawDelta,
                animProgress = estimateAnimProgress(curves)
            )
            graphParameters[turnPlayRateParamName] = currentPlayRate
        }

        // The request is released only after the hold frames and once the turn curve is quiet.
        if (activeTurnRequest != RotationTurnRequest.NONE) {
            requestFrameCount++
            if (requestFrameCount > requestHoldFrames && abs(rotationYawSpeed) <= 0.01f) {
                activeTurnRequest = RotationTurnRequest.NONE
                requestFrameCount = 0
            }
        }
    }

    /**
     * Prefers a progress curve under either key; otherwise assumes 60 frames per second and a 0.5
     * second turn, e.g. 15 frames give 0.5.
     */
    private fun estimateAnimProgress(curves: Map<String, Float>): Float {
        val progressCurve = curves["spark_turn_progress"] ?: curves["spark:turn_progress"]
        if (progressCurve != null) return progressCurve
        val elapsedFrames = requestFrameCount
        val estimatedDuration = 0.5f
        val frameTime = 1f / 60f
        return ((elapsedFrames * frameTime) / estimatedDuration).coerceIn(0f, 1f)
    }

    // ========== 公开 API ==========

    fun setImmediate(yaw: Float) {
        // Jumps to yaw and clears turn, head, vehicle and aiming state; rotation counts as
        // initialized, so the next preUpdate does not reseed from body yaw.
        externalRotationOwnerActive = false
        rotationController.setImmediate(yaw)
        turnInPlaceController.reset()
        rotateInPlaceState.reset()
        viewYawSpeed = 0f
        activeTurnRequest = RotationTurnRequest.NONE
        requestFrameCount = 0
        isPlayingTurnAnimation = false
        headState.reset()
        lastBodyYawValid = false
        locomotionYawVelocity = 0f
        movementBaseDeltaYaw = 0f
        movementBaseYawValid = false
        lastMovementBaseId = -1
        lastMovementBaseYawDeg = 0f
        rotationStateInitialized = true
        rotationTowardsLastInputDirectionBlocked = true
        viewRelativeTargetYawAngle = 0f
        aimingYawAngleLimit = 180f
        aimingLimitAppliedThisFrame = false
        resetAimingLimit = true
    }

    /**
     * Like setImmediate but through rotationController.reset and with initialization pending, so
     * the next preUpdate seeds from the entity's body yaw.
     */
    fun reset(yaw: Float = 0f) {
        externalRotationOwnerActive = false
        rotationController.reset(yaw)
        turnInPlaceController.reset()
        rotateInPlaceState.reset()
        viewYawSpeed = 0f
        activeTurnRequest = RotationTurnRequest.NONE
        requestFrameCount = 0
        isPlayingTurnAnimation = false
        headState.reset()
        lastBodyYawValid = false
        locomotionYawVelocity = 0f
        movementBaseDeltaYaw = 0f
        movementBaseYawValid = false
        lastMovementBaseId = -1
        lastMovementBaseYawDeg = 0f
        rotationStateInitialized = false
        rotationTowardsLastInputDirectionBlocked = true
        viewRelativeTargetYawAngle = 0f
        aimingYawAngleLimit = 180f
        aimingLimitAppliedThisFrame = false
        resetAimingLimit = true
    }

    /**
     * Kotlin's % keeps the dividend's sign, so both ends are corrected, e.g. 370 gives 10 and -190
     * gives 170; exactly ±180 is kept.
     */
    private fun wrapDegrees(angle: Float): Float {
        var result = angle % 360f
        if (result > 180f) result -= 360f
        if (result < -180f) result += 360f
        return result
    }

    /**
     * Formats with the default locale's decimal separator.
     */
    private fun fmtAngle(value: Float): String = "%.4f".format(value)

    private fun fmtOptionalAngle(value: Float?): String = value?.takeIf(Float::isFinite)?.let(::fmtAngle) ?: "null"

    private fun unwindDegrees(angle: Float): Float = wrapDegrees(angle)

    /**
     * Deltas within headCounterClockwiseRotationAngleThreshold below 180 are sent the negative way
     * round, e.g. 178 becomes -182.
     */
    private fun remapAngleForCounterClockwiseRotation(angle: Float): Float =
        if (angle > 180f - headCounterClockwiseRotationAngleThreshold) angle - 360f else angle

    /**
     * Exact half-life damping of an angle along the wrapped delta, snapping to the target when the
     * gap is under 1e-6 or the half-life is not positive.
     */
    private fun damperExactAngle(
        current: Float,
        target: Float,
        deltaTime: Float,
        halfLife: Float
    ): Float {
        val delta = unwindDegrees(target - current)
        if (abs(delta) < 1.0e-6f || halfLife <= 0.0f) return target
        val remapped = remapAngleForCounterClockwiseRotation(delta)
        val factor = 1.0f - exp(-LN2 / halfLife * deltaTime)
        return unwindDegrees(current + remapped * factor)
    }

    /**
     * Critically damped spring step with omega = 2 / smoothTime, returning the new value and
     * velocity; a non-positive smooth time or deltaTime returns the target and target velocity
     * directly.
     */
    private fun criticallyDampedSmoothing(
        current: Float,
        velocity: Float,
        target: Float,
        targetVelocity: Float,
        deltaTime: Float,
        smoothTime: Float
    ): Pair<Float, Float> {
        if (smoothTime <= 0.0f || deltaTime <= 0.0f) {
            return target to targetVelocity
        }
        val omega = 2.0f / smoothTime
        val x = current - target
        val v = velocity - targetVelocity
        val expDecay = exp(-omega * deltaTime)
        val x1 = (x + (v + omega * x) * deltaTime) * expDecay
        val v1 = (v - omega * (v + omega * x) * deltaTime) * expDecay
        return (target + x1) to (targetVelocity + v1)
    }

    /**
     * The first sample, or a non-positive deltaTime, records the yaw and zeroes velocity.
     */
    private fun updateLocomotionYawVelocity(currentBodyYaw: Float, deltaTime: Float) {
        if (!lastBodyYawValid || deltaTime <= 0.0f) {
            lastBodyYawDeg = currentBodyYaw
            lastBodyYawValid = true
            locomotionYawVelocity = 0.0f
            return
        }
        val delta = unwindDegrees(currentBodyYaw - lastBodyYawDeg)
        locomotionYawVelocity = delta / deltaTime
        lastBodyYawDeg = currentBodyYaw
    }

    /**
     * Rotate-in-place outputs; reset restores play rate 1.0.
     */
    data class RotateInPlaceState(
        var rotatingLeft: Boolean = false,
        var rotatingRight: Boolean = false,
        var playRate: Float = 1.0f
    ) {
        fun reset() {
            rotatingLeft = false
            rotatingRight = false
            playRate = 1.0f
        }
    }

    companion object {
        /** Exact damper constant: ln(2). */
        private const val LN2 = 0.6931472f
    }
}

/**
 * The head's yaw is kept relative to the body; when the body turns from [oldBodyYawDeg] to
 * [newBodyYawDeg] the relative yaw turns back by the same amount, so the head keeps its world
 * direction.
 */
internal fun rebaseHeadYawForBodyChange(headYawDeg: Float, oldBodyYawDeg: Float, newBodyYawDeg: Float): Float =
    RotationController.wrapDegrees(headYawDeg - RotationController.wrapDegrees(newBodyYawDeg - oldBodyYawDeg))

/** Only the movement owner keeps the head on the movement direction; any other owner looks at the view. */
internal fun shouldHeadLookTowardsView(headFacingOwnerId: String?): Boolean = headFacingOwnerId != "movement"
