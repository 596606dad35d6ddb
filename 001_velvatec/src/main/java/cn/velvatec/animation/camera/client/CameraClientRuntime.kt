/*
 * Drives an animated first-person camera on the client by turning either an RTS workspace pose or
 * the local player's active Blockbench camera tracks into prioritized requests for a
 * CameraDirector. The director blends and damps those requests, then calls back into
 * applyPostProcessors for collision, registered processors and shake. Every query goes through
 * resolveCached: camera setup, the FOV event and compatibility checks. The resulting pose is then
 * mixed into the vanilla camera by applyCameraOutput, blendRotation and the output solvers, which
 * are keyed per render frame. Selection, solver and diagnostic state is shared across these calls
 * and is wiped by reset(cut = true) whenever the level, player, camera entity, editor camera or
 * RTS mode changes.
 */
package cn.velvatec.animation.camera.client

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationEntityAnimatable
import cn.velvatec.animation.camera.CameraBlockbenchTrack
import cn.velvatec.animation.camera.CameraBlockbenchTrackRegistry
import cn.velvatec.animation.camera.CameraPlaybackRegistry
import cn.velvatec.animation.camera.CameraTrackKey
import cn.velvatec.animation.camera.CameraTrackLoopMode
import cn.velvatec.animation.camera.event.CameraEntityTurnEvent
import cn.velvatec.animation.camera.shake.CameraShakeRuntime
import cn.velvatec.animation.playback.controller.AnimationPlaybackInstance
import cn.velvatec.ui.debug.EditorCameraController
import cn.velvatec.model.ModelInstance
import net.minecraft.client.Minecraft
import net.minecraft.client.player.LocalPlayer
import net.minecraft.world.level.ClipContext
import net.minecraft.world.phys.HitResult
import net.minecraft.world.phys.Vec3
import net.neoforged.api.distmarker.Dist
import net.neoforged.api.distmarker.OnlyIn
import net.neoforged.bus.api.EventPriority
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.client.event.ClientTickEvent
import net.neoforged.neoforge.client.event.ViewportEvent
import org.joml.Matrix4f
import org.joml.Vector3d
import org.joml.Vector3f
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlin.math.roundToInt

@OnlyIn(Dist.CLIENT)
object CameraClientRuntime {
    /**
     * positionWeight, rotationWeight and fovWeight default to weight, so a pose built with a
     * single weight drives all three channels equally.
     */
    data class CameraPose(
        val x: Double,
        val y: Double,
        val z: Double,
        val yaw: Float,
        val pitch: Float,
        val roll: Float,
        val fov: Float,
        val weight: Float,
        val positionWeight: Float = weight,
        val rotationWeight: Float = weight,
        val fovWeight: Float = weight,
    )

    data class CameraRotation(
        val yaw: Float,
        val pitch: Float,
        val roll: Float,
    )

    /**
     * Carries only position and rotation; FOV is applied separately through onComputeFov.
     */
    data class AppliedCameraPose(
        val x: Double,
        val y: Double,
        val z: Double,
        val yaw: Float,
        val pitch: Float,
        val roll: Float,
    )

    /**
     * The declaration order is the pipeline order in applyPostProcessors, so reordering these
     * entries reorders the whole pipeline. Built-in collision runs just before COLLISION-stage
     * processors, and the shake offset is added just after SHAKE-stage processors.
     */
    enum class PostProcessStage {
        DAMPING,
        COLLISION,
        MODIFIER,
        SHAKE,
    }

    /**
     * stage is always the stage the receiving processor was registered under.
     */
    data class PostProcessContext(
        val partialTick: Float,
        val frameTime: Double,
        val stage: PostProcessStage,
    )

    /**
     * If a processor throws or returns a pose with any non-finite field, the pipeline keeps the
     * pose it had before that processor.
     */
    fun interface CameraPostProcessor {
        fun apply(pose: CameraPose, context: PostProcessContext): CameraPose
    }

    private val logger = DbeCore.logger("AnimatedCamera")
    /**
     * Holds "trackKey|parentName" strings so each missing-parent warning is logged once; reset
     * never clears it.
     */
    private val missingParents = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Counts frames seen by resolveForCamera that came from an animation track; it is never reset.
     */
    private val semanticCameraFrameCount = AtomicLong()
    /**
     * A copy-on-write list lets register and close run while applyPostProcessors iterates, because
     * each iteration sees a snapshot of the list.
     */
    private val postProcessors = CopyOnWriteArrayList<RegisteredPostProcessor>()
    /**
     * Request metadata is typed Any because it holds either a Candidate (animation track) or the
     * RTS_WORKSPACE_SOURCE string.
     */
    private val director = CameraDirector<Any>()
    private val collisionSolver = CameraCollisionSolver()
    private val outputSolver = CameraOutputSolver()
    private val fovOutputSolver = CameraFovOutputSolver()

    /**
     * The snapshot instance behind the current frame; buildRequests sorts it first, and a change
     * to it triggers the "selected" log.
     */
    internal var selectedInstance: AnimationPlaybackInstance? = null
    private var selectedTrackKey: CameraTrackKey? = null
    /**
     * The last instance reported in the semantic-frame log, so that message appears once per newly
     * counted instance.
     */
    private var evidencedInstance: AnimationPlaybackInstance? = null
    /**
     * Compared by identity in onClientTick to detect a world change.
     */
    private var cachedLevel: Any? = null

    /**
     * NaN, null and Long.MIN_VALUE act as "no previous sample", so the first frame after
     * resetDiagnostics never reports a jump or toggle.
     */
    private var diagnosticLastFrameTime = Double.NaN
    private var diagnosticLastPose: CameraPose? = null
    private var diagnosticLastCollisionBlocked: Boolean? = null
    private var appliedDiagnosticLastFrameKey = Long.MIN_VALUE
    private var appliedDiagnosticLastPose: AppliedCameraDiagnosticPose? = null
    private var fovDiagnosticLastFrameKey = Long.MIN_VALUE
    private var fovDiagnosticLastValue = Double.NaN

    /**
     * While non-null, this replaces animation sampling entirely, disables damping in
     * syncDirectorConfiguration and bypasses collision in applyCollision.
     */
    @Volatile
    private var rtsWorkspacePose: CameraPose? = null

    @Volatile
    var diagnosticsEnabled: Boolean = true

    @Volatile
    var diagnosticTraceEveryFrame: Boolean = false

    @Volatile
    var partialWeightStrategy: CameraPlaybackRegistry.WeightSampleStrategy =
        CameraPlaybackRegistry.WeightSampleStrategy.INTERPOLATED

    /**
     * The blend and damping settings are copied into the director by syncDirectorConfiguration on
     * every resolve and reset, so changes take effect on the next frame.
     */
    @Volatile
    var enterBlendSeconds: Float = DEFAULT_ENTER_BLEND_SECONDS

    @Volatile
    var switchBlendSeconds: Float = DEFAULT_SWITCH_BLEND_SECONDS

    @Volatile
    var exitBlendSeconds: Float = DEFAULT_EXIT_BLEND_SECONDS

    @Volatile
    var defaultTransitionCurve: CameraTransitionCurve = CameraTransitionCurve.EASE_IN_OUT

    @Volatile
    var positionDampingSeconds: Float = DEFAULT_DAMPING_SECONDS

    @Volatile
    var rotationDampingSeconds: Float = DEFAULT_DAMPING_SECONDS

    @Volatile
    var fovDampingSeconds: Float = DEFAULT_DAMPING_SECONDS

    /**
     * Reads the largest of the three damping times (0.02, 0.05, 0.03 gives 0.05), and writing sets
     * all three to the same value.
     */
    var dampingSeconds: Float
        get() = maxOf(positionDampingSeconds, rotationDampingSeconds, fovDampingSeconds)
        set(value) {
            positionDampingSeconds = value
            rotationDampingSeconds = value
            fovDampingSeconds = value
        }

    /**
     * Ids must be non-blank but are not checked for uniqueness; within a stage, processors run by
     * ascending order and then by id. The returned handle removes this registration from the list
     * when closed.
     */
    fun registerPostProcessor(
        id: String,
        stage: PostProcessStage,
        order: Int = 0,
        processor: CameraPostProcessor,
    ): AutoCloseable {
        require(id.isNotBlank()) { "camera post processor id must not be blank" }
        val registration = RegisteredPostProcessor(id, stage,
            order, processor)
        postProcessors += registration
        return AutoCloseable { postProcessors -= registration }
    }

    /**
     * Also drops registrations whose handles are still held; closing those handles afterwards
     * removes nothing.
     */
    fun clearPostProcessors() {
        postProcessors.clear()
    }

    /**
     * A non-finite pose throws IllegalArgumentException. Only switching between active and
     * inactive causes a cut reset; replacing one non-null pose with another leaves director and
     * solver state intact.
     */
    @JvmStatic
    fun setRtsWorkspacePose(pose: CameraPose?) {
        require(pose == null || isFinitePose(pose)) { "RTS workspace camera pose must be finite" }
        val activeChanged = (rtsWorkspacePose == null) != (pose == null)
        rtsWorkspacePose = pose
        if (activeChanged) {
            reset(cut = true)
        }
    }

    /**
     * Both modes clear selection and diagnostics and reset the director. Only a cut also clears
     * the collision, output and FOV solvers, so a non-cut reset keeps their state.
     */
    fun reset(cut: Boolean = true) {
        syncDirectorConfiguration()
        // The reset time is taken from the player's current tick at partial tick 1, using the same
        // formula as every resolved frame.
        director.reset(cut, renderFrame(1f).frameTime)
        if (cut) {
            collisionSolver.reset()
            outputSolver.reset()
            fovOutputSolver.reset()
        }
        selectedInstance = null
        selectedTrackKey = null
        evidencedInstance = null
        resetDiagnostics()
    }

    /**
     * This is the only entry point that counts semantic frames, so the counter tracks camera-setup
     * frames rather than FOV or compatibility queries.
     */
    @JvmStatic
    fun resolveForCamera(partialTick: Float): CameraPose? = resolveCached(
        partialTick = partialTick,
        countSemanticFrame = true,
        source = ResolveSource.CAMERA_SETUP,
    )

    /**
     * Resolving first can evaluate a new frame; control is then judged from the director's
     * published frame, not just from the pose being non-null.
     */
    @JvmStatic
    fun hasActiveCamera(partialTick: Float): Boolean {
        val pose = resolveCached(
            partialTick = partialTick,
            countSemanticFrame = false,
            source = ResolveSource.COMPATIBILITY,
        )
        return pose != null && hasPublishedCameraControl(director.peek())
    }

    /**
     * Only peeks at the last published frame without resolving, so the answer can lag one frame
     * behind.
     */
    @JvmStatic
    fun hasActiveCamera(): Boolean {
        return hasPublishedCameraControl(director.peek())
    }

    /**
     * During the EXIT phase the camera still reports control even without a request; otherwise it
     * needs a request whose pose weight exceeds MIN_WEIGHT.
     */
    private fun hasPublishedCameraControl(frame: CameraDirectorFrame<Any>?): Boolean {
        if (frame == null) return false
        return frame.trace.transitionPhase == CameraTransitionPhase.EXIT ||
            (frame.request != null && frame.pose.weight > MIN_WEIGHT)
    }

    /**
     * The rotation weight is clamped to 0..1. At or below 0.0001 the base rotation is returned,
     * and at or above 0.9999 the pose rotation is used exactly. Weights in between interpolate; at
     * 0.5 the result lies halfway per interpolatePose. The base copies the pose's position, so
     * only the interpolated angles are used.
     */
    @JvmStatic
    fun blendRotation(baseYaw: Float, basePitch: Float, baseRoll: Float, pose: CameraPose): CameraRotation {
        val weight = pose.rotationWeight.coerceIn(0f, 1f)
        if (weight <= MIN_WEIGHT) return CameraRotation(baseYaw, basePitch, baseRoll)
        if (weight >= FULL_CONTROL_WEIGHT) {
            return CameraRotation(pose.yaw, pose.pitch, pose.roll)
        }
        val base = pose.copy(yaw = baseYaw, pitch = basePitch, roll = baseRoll)
        val blended = CameraRuntimeMath.interpolatePose(base, pose, weight)
        return CameraRotation(blended.yaw, blended.pitch, blended.roll)
    }

    /**
     * partialTick is not read. The base pose borrows the target's fov with weight 0, and
     * Long.MIN_VALUE stands in for the frame key when the director has no frame yet.
     */
    @JvmStatic
    fun applyCameraOutput(
        partialTick: Float,
        baseX: Double,
        baseY: Double,
        baseZ: Double,
        baseYaw: Float,
        basePitch: Float,
        baseRoll: Float,
        pose: CameraPose,
    ): AppliedCameraPose {
        val frame = director.peek()
        val base = CameraPose(baseX, baseY, baseZ, baseYaw, basePitch, baseRoll, pose.fov, 0f)
        val output = outputSolver.resolve(
            frame?.renderFrame?.key ?: Long.MIN_VALUE,
            base,
            pose,
            frame?.request?.stableKey,
            null,
            frame?.trace?.transitionAlpha ?: Float.NaN,
            frame?.trace?.transitionPhase,
        )
        return AppliedCameraPose(output.x, output.y, output.z, output.yaw, output.pitch, output.roll)
    }

    /**
     * Logs at most once per render frame key and skips RTS frames. It warns when the applied
     * position moved more than 0.25 or any normalized angle changed by more than 10 since the last
     * recorded frame; otherwise it logs at debug level, and only when every-frame tracing is on.
     */
    @JvmStatic
    fun recordAppliedCameraOutput(
        partialTick: Float,
        baseX: Double,
        baseY: Double,
        baseZ: Double,
        baseYaw: Float,
        basePitch: Float,
        baseRoll: Float,
        targetPose: CameraPose,
        appliedX: Double,
        appliedY: Double,
        appliedZ: Double,
        appliedYaw: Float,
        appliedPitch: Float,
        appliedRoll: Float,
    ) {
        if (!diagnosticsEnabled) return
        val frame = director.peek() ?: return
        if (frame.request?.metadata == RTS_WORKSPACE_SOURCE) return
        val frameKey = frame.renderFrame.key
        // Repeat calls within the same render frame are ignored, so deltas always compare distinct
        // frames.
        if (frameKey == appliedDiagnosticLastFrameKey) return
        val previous = appliedDiagnosticLastPose
        // The first frame after a reset has no previous pose and reports a delta of 0.
        val positionDelta = previous?.let {
            Vec3(appliedX, appliedY, appliedZ).distanceTo(Vec3(it.x, it.y, it.z))
        } ?: 0.0
        val angleDelta = previous?.let {
            maxOf(
                abs(CameraRuntimeMath.normalizeAngle(appliedYaw - it.yaw)),
                abs(CameraRuntimeMath.normalizeAngle(appliedPitch - it.pitch)),
                abs(CameraRuntimeMath.normalizeAngle(appliedRoll - it.roll)),
            )
        } ?: 0f
        val reasons = buildList {
            if (positionDelta > DIAGNOSTIC_POSITION_JUMP) add("applied_position_jump")
            if (angleDelta > DIAGNOSTIC_ANGLE_JUMP) add("applied_angle_jump")
        }
        if (reasons.isNotEmpty() || diagnosticTraceEveryFrame) {
            val message = "Animated camera applied: reasons={} tick={} partialTick={} frameKey={} " +
                "frameTime={} target={} phase={} curve={} blendAlpha={} " +
                "basePos=({}, {}, {}) baseRot=({}, {}, {}) " +
                "rawPos=({}, {}, {}) lagPos=({}, {}, {}) collisionPos=({}, {}, {}) pipelinePos=({}, {}, {}) " +
                "pipelineRot=({}, {}, {}) appliedPos=({}, {}, {}) appliedRot=({}, {}, {}) " +
                "weights=(position={}, rotation={}, fov={}) appliedDelta=(position={}, angle={}) " +
                "collisionBlocked={} collisionFraction={} armDistance={}"
            val args = arrayOf(
                reasons.ifEmpty { listOf("trace") }.joinToString(","),
                frame.renderFrame.tick,
                partialTick,
                frameKey,
                frame.renderFrame.frameTime,
                frame.request?.stableKey,
                frame.trace.transitionPhase,
                frame.trace.transitionCurve,
                frame.trace.transitionAlpha,
                baseX,
                baseY,
                baseZ,
                baseYaw,
                basePitch,
                baseRoll,
                frame.trace.rawPose.x,
                frame.trace.rawPose.y,
                frame.trace.rawPose.z,
                frame.trace.lagPose.x,
                frame.trace.lagPose.y,
                frame.trace.lagPose.z,
                frame.trace.collisionPose.x,
                frame.trace.collisionPose.y,
                frame.trace.collisionPose.z,
                frame.trace.finalPose.x,
                frame.trace.finalPose.y,
                frame.trace.finalPose.z,
                frame.trace.finalPose.yaw,
                frame.trace.finalPose.pitch,
                frame.trace.finalPose.roll,
                appliedX,
                appliedY,
                appliedZ,
                appliedYaw,
                appliedPitch,
                appliedRoll,
                targetPose.positionWeight,
                targetPose.rotationWeight,
                targetPose.fovWeight,
                positionDelta,
                angleDelta,
                frame.trace.collisionBlocked,
                frame.trace.collisionFraction,
                frame.trace.armDistance,
            )
            if (reasons.isNotEmpty()) logger.warn(message, *args) else logger.debug(message, *args)
        }
        // The pose is stored even when nothing was logged, so the next delta compares consecutive
        // frames.
        appliedDiagnosticLastFrameKey = frameKey
        appliedDiagnosticLastPose = AppliedCameraDiagnosticPose(appliedX, appliedY, appliedZ, appliedYaw, appliedPitch, appliedRoll)
    }

    /**
     * LOWEST priority makes this handler run after the others, so baseFov already includes their
     * changes before the animated FOV is blended in.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    fun onComputeFov(event: ViewportEvent.ComputeFov) {
        val baseFov = event.fov
        val pose = resolveCached(
            partialTick = event.partialTick.toFloat(),
            countSemanticFrame = false,
            source = ResolveSource.FOV,
        ) ?: return
        // Returns without touching the FOV when the director has no published frame, even if a
        // pose was resolved.
        val frame = director.peek() ?: return
        event.fov = fovOutputSolver.resolve(
            frame.renderFrame.key,
            baseFov,
            pose.fov,
            pose.fovWeight,
            frame.request?.stableKey,
            frame.trace.transitionAlpha,
            frame.trace.transitionPhase,
        )
        // Receives the FOV before and after blending; the jump check compares the blended value
        // between frames.
        recordFovDiagnostic(baseFov, event.fov, pose)
    }

    /**
     * Logs once per frame key, skipping RTS frames. It warns when the applied FOV moved more than
     * 5 since the last recorded frame, and the value is stored whether or not anything is logged.
     */
    private fun recordFovDiagnostic(baseFov: Double, appliedFov: Double, targetPose: CameraPose) {
        if (!diagnosticsEnabled) return
        val frame = director.peek() ?: return
        if (frame.request?.metadata == RTS_WORKSPACE_SOURCE) return
        val frameKey = frame.renderFrame.key
        if (frameKey == fovDiagnosticLastFrameKey) return
        val previous = fovDiagnosticLastValue
        val delta = if (previous.isFinite()) abs(appliedFov - previous) else 0.0
        if (delta > DIAGNOSTIC_FOV_JUMP || diagnosticTraceEveryFrame) {
            val message = "Animated camera FOV: reasons={} tick={} partialTick={} frameKey={} " +
                "frameTime={} target={} phase={} curve={} blendAlpha={} baseFov={} targetFov={} " +
                "appliedFov={} fovWeight={} delta={}"
            val args = arrayOf(
                if (delta > DIAGNOSTIC_FOV_JUMP) "fov_jump" else "trace",
                frame.renderFrame.tick,
                frame.renderFrame.partialTick,
                frameKey,
                frame.renderFrame.frameTime,
                frame.request?.stableKey,
                frame.trace.transitionPhase,
                frame.trace.transitionCurve,
                frame.trace.transitionAlpha,
                baseFov,
                targetPose.fov,
                appliedFov,
                targetPose.fovWeight,
                delta,
            )
            if (delta > DIAGNOSTIC_FOV_JUMP) logger.warn(message, *args) else logger.debug(message, *args)
        }
        fovDiagnosticLastFrameKey = frameKey
        fovDiagnosticLastValue = appliedFov
    }

    /**
     * Cancels turn events for the local player only while the published rotation weight is at full
     * control, at or above 0.9999; at partial weights turning still goes through.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    fun onTurn(event: CameraEntityTurnEvent) {
        val player = Minecraft.getInstance().player ?: return
        val pose = director.peek()?.pose
        val rotationWeight = pose?.rotationWeight ?: 0f
        if (event.entity == player && rotationWeight >= FULL_CONTROL_WEIGHT) event.isCanceled = true
    }

    /**
     * Runs after every client tick. A missing player or level, or a different level instance,
     * triggers a cut reset and empties the playback registry; expired snapshots are purged on
     * every tick that has a world.
     */
    @SubscribeEvent
    fun onClientTick(@Suppress("UNUSED_PARAMETER") event: ClientTickEvent.Post) {
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player
        val level = minecraft.level
        if (player == null || level == null) {
            clearSelection()
            cachedLevel = null
            CameraPlaybackRegistry.clear()
            return
        }
        if (cachedLevel !== level) {
            clearSelection()
            cachedLevel = level
            CameraPlaybackRegistry.clear()
        }
        CameraPlaybackRegistry.purgeExpired()
    }

    /**
     * Shared path for every query. It builds a render frame and syncs the director's settings,
     * then lets the director resolve with lazily built requests and the post-process pipeline. On
     * a missing frame after an evaluation it clears the selection. Otherwise it updates the
     * selection logs and diagnostics, and it counts a semantic frame at most once per frame.
     */
    private fun resolveCached(
        partialTick: Float,
        countSemanticFrame: Boolean,
        source: ResolveSource,
    ): CameraPose? {
        // The volatile field is read once, so the whole resolve sees one consistent RTS pose.
        val rtsPose = rtsWorkspacePose
        val context = if (rtsPose == null) evaluationContext() else null
        // When neither an RTS pose nor a usable player context exists, the director is not
        // consulted at all.
        if (rtsPose == null && context == null) return null

        val renderFrame = renderFrame(partialTick)
        syncDirectorConfiguration()
        // Requests are passed as a lambda, so they are only built if the director invokes it.
        val result = director.resolve(
            renderFrame,
            { buildRequests(context, rtsPose, renderFrame.partialTick) },
            ::applyPostProcessors,
        )
        // A null frame after a real evaluation clears the selection, the collision solver and the
        // diagnostics, but leaves the output and FOV solvers as they were.
        val frame = result.frame
            ?: return run {
                if (result.evaluated) {
                    selectedInstance = null
                    selectedTrackKey = null
                    collisionSolver.reset()
                    resetDiagnostics()
                }
                null
            }
        // RTS requests carry a String as metadata, so this cast yields null for them and skips all
        // animation-specific logging.
        val candidate = frame.request?.metadata as? Candidate
        // The selection is compared by instance identity and by track key, so switching tracks
        // within the same snapshot also counts as a new selection.
        if (candidate != null &&
            (candidate.snapshot.instance !== selectedInstance || candidate.track.key != selectedTrackKey)
        ) {
            selectedInstance = candidate.snapshot.instance
            selectedTrackKey = candidate.track.key
            evidencedInstance = null
            logger.info(
                "Animated camera selected: model={} animation={} dialect={} assetSha256={} weight={}",
                candidate.track.key.modelIndex,
                candidate.track.key.animationName,
                candidate.track.dialect,
                candidate.track.sourceSha256,
                frame.request!!.weights.aggregate,
            )
        }
        if (result.evaluated && candidate != null) {
            emitDiagnostics(frame, source)
        }
        // The frame's semanticCounted flag keeps several camera-setup calls for the same cached
        // frame from counting twice.
        if (countSemanticFrame && candidate != null && !frame.semanticCounted) {
            val count = semanticCameraFrameCount.incrementAndGet()
            if (candidate.snapshot.instance !== evidencedInstance) {
                evidencedInstance = candidate.snapshot.instance
                logger.info(
                    "Animated camera semantic frame: model={} animation={} dialect={} assetSha256={} " +
                        "semanticCameraFrameCount={}",
                    candidate.track.key.modelIndex,
                    candidate.track.key.animationName,
                    candidate.track.dialect,
                    candidate.track.sourceSha256,
                    count,
                )
            }
            frame.semanticCounted = true
        }
        return frame.pose
    }

    /**
     * Each failed check runs a full cut reset, so losing the context drops the blend and solver
     * state immediately. The checks are: editor camera active, no player, camera entity not the
     * player, or a player without an animated model.
     */
    private fun evaluationContext(): EvaluationContext? {
        if (EditorCameraController.isEditorCameraActive()) {
            clearSelection()
            return null
        }
        val minecraft = Minecraft.getInstance()
        val player = minecraft.player
        if (player == null) {
            clearSelection()
            return null
        }
        // Spectating or viewing through another entity disables the animated camera.
        if (minecraft.cameraEntity !== player) {
            clearSelection()
            return null
        }
        val model = (player as? AnimationEntityAnimatable<*>)
            ?.modelController
            ?.model
        if (model == null) {
            clearSelection()
            return null
        }
        return EvaluationContext(player, model)
    }

    /**
     * The RTS request always uses priority 1000 against 200 for animation tracks, with full
     * weights and an instant linear transition. Animation requests are appended after it, one per
     * track whose parent bones exist and whose sample is finite.
     */
    private fun buildRequests(
        context: EvaluationContext?,
        rtsPose: CameraPose?,
        partialTick: Float,
    ): List<CameraDirectorRequest<Any>> {
        val rtsRequest = rtsPose?.let {
            listOf(
                CameraDirectorRequest<Any>(
                    RTS_WORKSPACE_SOURCE,
                    RTS_WORKSPACE_SOURCE,
                    RTS_WORKSPACE_PRIORITY,
                    it,
                    CameraChannelWeights(1f, 1f, 1f),
                    CameraTransitionSpec(0f, CameraTransitionCurve.LINEAR),
                    RTS_WORKSPACE_SOURCE,
                ),
            )
        }.orEmpty()
        if (context == null) return rtsRequest

        // The order is: the currently selected instance first, then the latest publish tick, then
        // the latest publish nanos. Booleans sorted descending put true first.
        val animationRequests =
            CameraPlaybackRegistry.activeSnapshots()
            .sortedWith(compareByDescending<CameraPlaybackRegistry.Snapshot> { it.instance === selectedInstance }
                .thenByDescending { it.publishedAtGameTick }
                .thenByDescending { it.publishedAtNanos })
            .flatMap flatMap@{ snapshot ->
            val animatable = snapshot.holder as? AnimationEntityAnimatable<*> ?: return@flatMap emptyList()
            // Only snapshots whose animatable is the context player contribute tracks.
            if (animatable.animatable !== context.player) return@flatMap emptyList()
            CameraBlockbenchTrackRegistry.getAll(snapshot.modelIndex, snapshot.animationName)
                .mapNotNull { track ->
                    val requiredParent = track.parentBoneChain.firstNotNullOfOrNull { authored ->
                        authored.takeIf { findBoneName(context.model.pose.bonePoses.keys, it) == null }
                    } ?: track.parentBoneName?.takeIf { findBoneName(context.model.pose.bonePoses.keys, it) == null }
                    if (requiredParent != null) {
                        val identity = "${track.key}|$requiredParent"
                        // The set's add returns true only the first time, which makes the warning
                        // fire once per track and parent pair.
                        if (missingParents.add(identity)) {
                            logger.warn(
                                "Camera track skipped: missing parent node={} model={} animation={}",
                                requiredParent,
                                track.key.modelIndex,
                                track.key.animationName,
                            )
                        }
                        return@mapNotNull null
                    }
                    val candidate = Candidate(snapshot, track)
                    val pose = sampleCandidate(candidate, context.model, partialTick) ?: return@mapNotNull null
                    // Uses the same strategy and partial tick as sampleCandidate, so the channel
                    // weights equal the pose's own weight.
                    val cameraWeight = snapshot.sampleWeight(partialTick, partialWeightStrategy)
                    // Identity is built only from the track key, while stableKey is its string
                    // form used in logs.
                    CameraDirectorRequest<Any>(
                        CameraTargetIdentity(track.key),
                        track.key.toString(),
                        ANIMATION_CAMERA_PRIORITY,
                        pose,
                        CameraChannelWeights(cameraWeight, cameraWeight, cameraWeight),
                        CameraTransitionSpec(enterBlendSeconds, defaultTransitionCurve),
                        candidate,
                    )
                }
        }
        return rtsRequest + animationRequests
    }

    /**
     * Returns null when the parent bone disappeared or any position or angle is non-finite;
     * buildRequests then drops the track.
     */
    private fun sampleCandidate(
        candidate: Candidate,
        model: ModelInstance,
        partialTick: Float,
    ): CameraPose? {
        val snapshot = candidate.snapshot
        val track = candidate.track
        // Animation time advances linearly within the tick: with previousTime 2.0, moveDelta 0.05
        // and partial tick 0.5, it is 2.025.
        val animationTime = snapshot.previousTime + snapshot.moveDelta * partialTick.coerceIn(0f, 1f)
        val frame = track.sample(
            animationTime,
            snapshot.loop || track.loopMode == CameraTrackLoopMode.LOOP,
        )
        val bonePivot = track.parentBoneName?.let { authoredName ->
            val boneName = findBoneName(model.pose.bonePoses.keys, authoredName) ?: return null
            model.pose.bonePoses.getValue(boneName).getWorldBonePivotMatrix(partialTick)
        }
        // The parent space is chosen in order: the bone pivot, then the animatable's capsule
        // matrix, then the holder's world matrix.
        val parent = bonePivot ?: (snapshot.holder as? AnimationEntityAnimatable<*>)
            ?.getCapsuleWorldPositionMatrix(partialTick)
            ?: snapshot.holder.getWorldPositionMatrix(partialTick)
        // Copying the parent first keeps the bone or holder matrix unchanged while the track's
        // local position and rotation are applied.
        val world = Matrix4f(parent).translate(frame.position).rotate(frame.rotation)
        val position = world.getTranslation(Vector3f())
        // The camera looks along local -Z with +Y up; yaw, pitch and roll are derived from those
        // two world-space directions.
        val forward = world.transformDirection(Vector3f(0f, 0f, -1f)).normalize()
        val upward = world.transformDirection(Vector3f(0f, 1f, 0f)).normalize()
        val euler = CameraRuntimeMath.eulerFromBasis(forward, upward)
        if (!position.x.isFinite() || !position.y.isFinite() || !position.z.isFinite() ||
            !euler.yaw.isFinite() || !euler.pitch.isFinite() || !euler.roll.isFinite()
        ) {
            return null
        }
        val modelLaneWeight = snapshot.sampleWeight(partialTick, partialWeightStrategy)
        return CameraPose(
            x = position.x.toDouble(),
            y = position.y.toDouble(),
            z = position.z.toDouble(),
            yaw = euler.yaw,
            pitch = euler.pitch,
            roll = euler.roll,
            fov = frame.fov.coerceIn(1f, 160f),
            weight = modelLaneWeight,
        )
    }

    /**
     * Walks the stages in enum order. At COLLISION, built-in collision runs first and its blocked,
     * fraction and arm distance are kept for the trace. The pose after COLLISION-stage processors
     * becomes collisionPose, and shake angles are added after SHAKE-stage processors.
     */
    internal fun applyPostProcessors(pose: CameraPose, frame: CameraRenderFrame): CameraPipelineResult {
        var current = pose
        var collisionPose = pose
        var blocked = false
        var fraction = 1.0
        var armDistance = 0.0
        for (stage in PostProcessStage.entries) {
            if (stage == PostProcessStage.COLLISION) {
                val collision = applyCollision(current, frame)
                current = collision.pose
                blocked = collision.blocked
                fraction = collision.fraction
                armDistance = collision.armDistance
            }
            // Processors are filtered and sorted on every call, so registrations made mid-session
            // apply from the next frame.
            for (registration in postProcessors.filter { it.stage == stage }.sortedWith(
                compareBy({ it.order }, { it.id }),
            )) {
                val previous = current
                val outcome = registration.processor.runCatching {
                    apply(previous, PostProcessContext(frame.partialTick, frame.frameTime, registration.stage))
                }.onFailure { error ->
                    logger.warn(
                        "Animated camera post processor failed: id={} stage={}",
                        registration.id,
                        registration.stage,
                        error,
                    )
                }
                // A throw or a non-finite result keeps the previous pose, so one bad processor
                // cannot poison later stages.
                current = outcome.getOrDefault(previous).takeIf(::isFinitePose) ?: previous
            }
            // The shake only offsets yaw, pitch and roll; position and FOV are untouched.
            if (stage == PostProcessStage.SHAKE) {
                val shakeOffset = Minecraft.getInstance().cameraEntity?.let {
                    CameraShakeRuntime.CAMERA_SHAKE.sampleCameraOffset(it, frame.partialTick)
                }
                shakeOffset?.let {
                    current = current.copy(
                        yaw = current.yaw + it.yaw,
                        pitch = current.pitch + it.pitch,
                        roll = current.roll + it.roll,
                    )
                }
            }
            if (stage == PostProcessStage.COLLISION) collisionPose = current
        }
        return CameraPipelineResult(current, collisionPose, blocked, fraction, armDistance)
    }

    /**
     * The desired position is pulled toward the focus entity's eye by the collision solver. RTS
     * mode skips it, and a missing level or focus entity resets the solver and passes the pose
     * through unblocked.
     */
    private fun applyCollision(pose: CameraPose, frame: CameraRenderFrame): RuntimeCollision {
        if (rtsWorkspacePose != null) return RuntimeCollision(pose, false, 1.0, 0.0)
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level
            ?: return run { collisionSolver.reset(); RuntimeCollision(pose, false, 1.0, 0.0) }
        val focus = minecraft.cameraEntity ?: minecraft.player
            ?: return run { collisionSolver.reset(); RuntimeCollision(pose, false, 1.0, 0.0) }
        val eye = focus.getEyePosition(frame.partialTick)
        val anchor = Vector3d(eye.x, eye.y, eye.z)
        val desired = Vector3d(pose.x, pose.y, pose.z)
        // The callback reports a hit fraction along the probe: a 4-block line hitting a block 3
        // blocks out gives 0.75. Misses, fluids and zero-length lines give null.
        val result = collisionSolver.solve(anchor, desired, frame.frameTime) { start, end ->
            val startVec = Vec3(start.x, start.y, start.z)
            val endVec = Vec3(end.x, end.y, end.z)
            val hit = level.clip(
                ClipContext(startVec, endVec, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, focus),
            )
            if (hit.type != HitResult.Type.BLOCK) return@solve null
            val lineLength = startVec.distanceTo(endVec)
            if (lineLength <= COLLISION_EPSILON) return@solve null
            (startVec.distanceTo(hit.location) / lineLength).coerceIn(0.0, 1.0)
        }
        return RuntimeCollision(
            pose = pose.copy(x = result.position.x, y = result.position.y, z = result.position.z),
            blocked = result.blocked,
            fraction = result.fraction,
            armDistance = result.armDistance,
        )
    }

    /**
     * Reasons flagged are: frame time going backwards by more than 0.00001 s, position jumps over
     * 0.25, angle jumps over 10, and a flip of the collision-blocked state. The baselines are
     * updated after every evaluated frame.
     */
    private fun emitDiagnostics(frame: CameraDirectorFrame<Any>, source: ResolveSource) {
        if (!diagnosticsEnabled) return
        val pose = frame.pose
        val positionDelta = diagnosticLastPose?.let {
            Vec3(pose.x, pose.y, pose.z).distanceTo(Vec3(it.x, it.y, it.z))
        } ?: 0.0
        val angleDelta = diagnosticLastPose?.let {
            maxOf(abs(CameraRuntimeMath.normalizeAngle(pose.yaw - it.yaw)),
                abs(CameraRuntimeMath.normalizeAngle(pose.pitch - it.pitch)),
                abs(CameraRuntimeMath.normalizeAngle(pose.roll - it.roll)))
        } ?: 0f
        val reasons = buildList {
            val currentTime = frame.renderFrame.frameTime
            if (diagnosticLastFrameTime.isFinite() && currentTime < diagnosticLastFrameTime - FRAME_EPSILON) add("time_reversed")
            if (positionDelta > DIAGNOSTIC_POSITION_JUMP) add("position_jump")
            if (angleDelta > DIAGNOSTIC_ANGLE_JUMP) add("angle_jump")
            val blocked = frame.trace.collisionBlocked
            if (diagnosticLastCollisionBlocked != null && diagnosticLastCollisionBlocked != blocked) add("collision_toggle")
        }
        if (reasons.isNotEmpty() || diagnosticTraceEveryFrame) {
            val message = "Animated camera frame: reasons={} source={} tick={} partialTick={} frameKey={} " +
                "frameTime={} target={} phase={} curve={} blendAlpha={} " +
                "raw=({}, {}, {}) lag=({}, {}, {}) collision=({}, {}, {}) final=({}, {}, {}) " +
                "yaw={} pitch={} roll={} positionDelta={} angleDelta={} collisionBlocked={} " +
                "collisionFraction={} armDistance={} weight={}"
            val args = arrayOf(
                reasons.ifEmpty { listOf("trace") }.joinToString(","),
                source,
                frame.renderFrame.tick,
                frame.renderFrame.partialTick,
                frame.renderFrame.key,
                frame.renderFrame.frameTime,
                frame.request?.stableKey,
                frame.trace.transitionPhase,
                frame.trace.transitionCurve,
                frame.trace.transitionAlpha,
                frame.trace.rawPose.x,
                frame.trace.rawPose.y,
                frame.trace.rawPose.z,
                frame.trace.lagPose.x,
                frame.trace.lagPose.y,
                frame.trace.lagPose.z,
                frame.trace.collisionPose.x,
                frame.trace.collisionPose.y,
                frame.trace.collisionPose.z,
                pose.x,
                pose.y,
                pose.z,
                pose.yaw,
                pose.pitch,
                pose.roll,
                positionDelta,
                angleDelta,
                frame.trace.collisionBlocked,
                frame.trace.collisionFraction,
                frame.trace.armDistance,
                pose.weight,
            )
            if (reasons.isNotEmpty()) logger.warn(message, *args) else logger.debug(message, *args)
        }
        diagnosticLastFrameTime = frame.renderFrame.frameTime
        diagnosticLastPose = pose
        diagnosticLastCollisionBlocked = frame.trace.collisionBlocked
    }

    private fun syncDirectorConfiguration() {
        director.enterBlendSeconds = enterBlendSeconds
        director.switchBlendSeconds = switchBlendSeconds
        director.exitBlendSeconds = exitBlendSeconds
        director.defaultCurve = defaultTransitionCurve
        // RTS mode sets all three damping times to zero, so the workspace pose is applied without
        // lag.
        director.lagConfig = if (rtsWorkspacePose == null) CameraLagConfig(
            positionDampingSeconds,
            rotationDampingSeconds,
            fovDampingSeconds,
        ) else CameraLagConfig(0f, 0f, 0f)
    }

    private fun resetDiagnostics() {
        diagnosticLastFrameTime = Double.NaN
        diagnosticLastPose = null
        diagnosticLastCollisionBlocked = null
        appliedDiagnosticLastFrameKey = Long.MIN_VALUE
        appliedDiagnosticLastPose = null
        fovDiagnosticLastFrameKey = Long.MIN_VALUE
        fovDiagnosticLastValue = Double.NaN
    }

    /**
     * Every coordinate, angle, FOV and weight must be finite; pipeline results and RTS poses are
     * checked against this.
     */
    private fun isFinitePose(pose: CameraPose): Boolean =
        pose.x.isFinite() && pose.y.isFinite() && pose.z.isFinite() &&
            pose.yaw.isFinite() && pose.pitch.isFinite() && pose.roll.isFinite() &&
            pose.fov.isFinite() && pose.weight.isFinite() && pose.positionWeight.isFinite() &&
            pose.rotationWeight.isFinite() && pose.fovWeight.isFinite()

    /**
     * An exact match wins; otherwise the first case-insensitive match in the set's iteration order
     * is used.
     */
    private fun findBoneName(bonePoses: Set<String>, authoredName: String): String? {
        if (bonePoses.contains(authoredName)) return authoredName
        return bonePoses.firstOrNull { it.equals(authoredName, ignoreCase = true) }
    }

    /**
     * Losing the context always cuts immediately rather than blending the camera out.
     */
    private fun clearSelection() {
        reset(cut = true)
    }

    /**
     * The tick comes from the player's tickCount, with Long.MIN_VALUE when there is no player. A
     * non-finite partial tick counts as 1. The partial tick is quantized to 1/1024 steps: tick 100
     * at 0.5 gives quantized 512, canonical 0.5 and frame time 100.5 / 20 = 5.025 s.
     */
    private fun renderFrame(partialTick: Float): CameraRenderFrame {
        val player = Minecraft.getInstance().player
        val tick = player?.tickCount?.toLong() ?: Long.MIN_VALUE
        val alpha = if (partialTick.isFinite()) partialTick.coerceIn(0f, 1f) else 1f
        val quantized = (alpha * PARTIAL_TICK_QUANTIZATION).roundToInt().coerceIn(0, PARTIAL_TICK_QUANTIZATION)
        val canonical = quantized.toFloat() / PARTIAL_TICK_QUANTIZATION
        // Tick in the high bits, quantized partial tick in the low bits.
        val key = (tick shl 32) xor quantized.toLong()
        return CameraRenderFrame(key, tick, canonical, (tick.toDouble() + canonical) / TICKS_PER_SECOND)
    }

    private data class RegisteredPostProcessor(
        val id: String,
        val stage: PostProcessStage,
        val order: Int,
        val processor: CameraPostProcessor,
    )

    private data class Candidate(
        val snapshot: CameraPlaybackRegistry.Snapshot,
        val track: CameraBlockbenchTrack,
    )

    /**
     * Request identity depends only on the track key, not on the snapshot that published it.
     */
    private data class CameraTargetIdentity(
        val trackKey: CameraTrackKey,
    )

    private data class EvaluationContext(
        val player: LocalPlayer,
        val model: ModelInstance,
    )

    private data class RuntimeCollision(
        val pose: CameraPose,
        val blocked: Boolean,
        val fraction: Double,
        val armDistance: Double,
    )

    private data class AppliedCameraDiagnosticPose(
        val x: Double,
        val y: Double,
        val z: Double,
        val yaw: Float,
        val pitch: Float,
        val roll: Float,
    )

    /**
     * Used only as a label in frame diagnostics.
     */
    private enum class ResolveSource {
        CAMERA_SETUP,
        FOV,
        COMPATIBILITY,
    }

    /**
     * Weights at or below MIN_WEIGHT count as no control, and weights at or above
     * FULL_CONTROL_WEIGHT count as full control in blendRotation, hasPublishedCameraControl and
     * onTurn.
     */
    private const val MIN_WEIGHT = 0.0001f
    private const val FRAME_EPSILON = 0.00001f
    private const val FULL_CONTROL_WEIGHT = 0.9999f
    private const val DEFAULT_ENTER_BLEND_SECONDS = 0.15f
    private const val DEFAULT_SWITCH_BLEND_SECONDS = 0.12f
    private const val DEFAULT_EXIT_BLEND_SECONDS = 0.15f
    private const val DEFAULT_DAMPING_SECONDS = 0.035f
    private const val COLLISION_EPSILON = 0.0001
    private const val DIAGNOSTIC_POSITION_JUMP = 0.25
    private const val DIAGNOSTIC_ANGLE_JUMP = 10f
    private const val DIAGNOSTIC_FOV_JUMP = 5.0
    private const val TICKS_PER_SECOND = 20.0
    /**
     * Partial ticks are rounded to 1024 steps, so calls within about 0.0005 of a tick share one
     * frame key.
     */
    private const val PARTIAL_TICK_QUANTIZATION = 1024
    private const val ANIMATION_CAMERA_PRIORITY = 200
    /**
     * Priority 1000 makes an active RTS pose outrank animation tracks at 200.
     */
    private const val RTS_WORKSPACE_PRIORITY = 1000
    private const val RTS_WORKSPACE_SOURCE = "rts_workspace"
}
