/*
 * Moves the vanilla camera for entities driven by the animation system and, when the client
 * runtime provides a camera pose, overrides the finished camera. Inside setup there are three
 * hooks. At the start, the editor camera forces detached mode. Right after vanilla positions the
 * camera, first person is placed on the animated head bone (with a Y spring in parallel-graph
 * mode), and third person is shifted by the model-to-capsule offset; both results then pass
 * through root-motion lag smoothing. At the end, a runtime camera pose or a camera shake is
 * applied. Three separate groups of fields carry smoothing state between frames, keyed by entity
 * id and render time in ticks; each reset method sets its group back to NaN/inactive so that the
 * next frame snaps.
 */
package cn.velvatec.animation.mixin.camera;

import cn.velvatec.DbeCore;
import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation.camera.client.CameraClientRuntime;
import cn.velvatec.animation.camera.event.CameraFollowHeadEvent;
import cn.velvatec.animation.camera.event.CameraRootMotionSmoothingEvent;
import cn.velvatec.animation.camera.integration.CameraFirstPersonModelBridge;
import cn.velvatec.animation.camera.integration.CameraRealCameraBridge;
import cn.velvatec.animation.camera.shake.CameraShakeRuntime;
import cn.velvatec.animation.camera.shake.CameraShaker;
import cn.velvatec.animation.playback.controller.AnimationPlaybackController;
import cn.velvatec.animation.playback.controller.AnimationPlaybackMode;
import cn.velvatec.ui.debug.EditorCameraController;
import cn.velvatec.model.ModelInstance;
import cn.velvatec.model.pose.ModelBonePose;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;

import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * State fields added here live on each Camera instance, so smoothing persists across frames for as
 * long as that camera object is reused.
 */
@Mixin(Camera.class)
public abstract class CameraMixin {
    /**
     * First-person Y spring tuning: a 0.10 s smooth time gives omega = 2 / 0.10 = 20 in the spring
     * step; jumps over 1.25 blocks, or frame gaps over 0.25 s (5 ticks), snap instead of easing.
     */
    private static final double DBE$MC_CAMERA_SPRING_SMOOTH_TIME_SECONDS = 0.10D;
    private static final double DBE$MC_CAMERA_SPRING_SNAP_DISTANCE = 1.25D;
    private static final double DBE$MC_CAMERA_SPRING_MAX_DT_SECONDS = 0.25D;
    /**
     * Third-person offset tuning: at 60 fps a frame is 1/3 tick = 0.0167 s, so alpha = 1 -
     * exp(-0.0167 / 0.05) ≈ 0.28 of the remaining error per frame.
     */
    private static final double DBE$DETACHED_CAMERA_OFFSET_SMOOTH_TIME_SECONDS = 0.05D;
    private static final double DBE$DETACHED_CAMERA_OFFSET_SNAP_DISTANCE = 1.25D;
    private static final double DBE$DETACHED_CAMERA_OFFSET_MAX_DT_SECONDS = 0.25D;
    /**
     * Root-motion lag tuning: the snap distance is compared against lateral plus vertical movement
     * only; the residual lag is capped at 0.02 blocks sideways and 0.05 blocks vertically.
     */
    private static final double DBE$ROOT_MOTION_CAMERA_SMOOTH_TIME_SECONDS = 0.035D;
    private static final double DBE$ROOT_MOTION_CAMERA_SNAP_DISTANCE = 0.35D;
    private static final double DBE$ROOT_MOTION_CAMERA_MAX_DT_SECONDS = 0.25D;
    private static final double DBE$ROOT_MOTION_CAMERA_MAX_HORIZONTAL_LAG = 0.02D;
    private static final double DBE$ROOT_MOTION_CAMERA_MAX_VERTICAL_LAG = 0.05D;

    /**
     * Self-reference typed as Camera so it can be handed to the posted events; the cast goes
     * through Object because the mixin class is not a Camera at compile time.
     */
    private final Camera camera = (Camera) (Object) this;
    /**
     * Integer.MIN_VALUE and NaN mark "no spring state"; the snap check in dbe$resolveCameraY
     * treats any of them as a reason to restart from the target.
     */
    private int dbe$cameraSpringEntityId = Integer.MIN_VALUE;
    private float dbe$cameraSpringLastRenderTime = Float.NaN;
    private double dbe$cameraSpringCurrentY = Double.NaN;
    private double dbe$cameraSpringVelocityY = 0.0D;
    private double dbe$cameraSpringTargetY = Double.NaN;
    private boolean dbe$cameraSpringActiveForMc = false;
    /**
     * Throttle bookkeeping for spring traces, cleared together with the spring state.
     */
    private int dbe$cameraSpringLastTraceEntityId = Integer.MIN_VALUE;
    private int dbe$cameraSpringLastTraceTick = Integer.MIN_VALUE;

    /**
     * Raw offsets hold the latest unsmoothed model-to-capsule difference; the plain offset fields
     * hold the smoothed value that is actually added to the camera.
     */
    private int dbe$detachedCameraEntityId = Integer.MIN_VALUE;
    private float dbe$detachedCameraLastRenderTime = Float.NaN;
    private double dbe$detachedCameraRawOffsetX = Double.NaN;
    private double dbe$detachedCameraRawOffsetY = Double.NaN;
    private double dbe$detachedCameraRawOffsetZ = Double.NaN;
    private double dbe$detachedCameraOffsetX = Double.NaN;
    private double dbe$detachedCameraOffsetY = Double.NaN;
    private double dbe$detachedCameraOffsetZ = Double.NaN;
    private boolean dbe$detachedCameraOffsetActive = false;
    /**
     * Records whether the mesh translation Y was removed from the last offset, and by how much.
     */
    private boolean dbe$detachedCameraSuppressMeshY = false;
    private double dbe$detachedCameraSuppressedMeshY = 0.0D;
    /**
     * Per-tick counter of detached render traces, restarted whenever the entity's tickCount
     * changes.
     */
    private int dbe$detachedCameraRenderTraceTick = Integer.MIN_VALUE;
    private int dbe$detachedCameraRenderTraceCallIndex = 0;

    /**
     * Last emitted root-motion camera position, the baseline that the next frame's lag is measured
     * from.
     */
    private int dbe$rootMotionCameraEntityId = Integer.MIN_VALUE;
    private float dbe$rootMotionCameraLastRenderTime = Float.NaN;
    private double dbe$rootMotionCameraX = Double.NaN;
    private double dbe$rootMotionCameraY = Double.NaN;
    private double dbe$rootMotionCameraZ = Double.NaN;
    private boolean dbe$rootMotionCameraActive = false;

    /**
     * eyeHeightOld and eyeHeight are lerped by partialTick to get the eye height used on the head
     * bone.
     */
    @Shadow private float eyeHeightOld;
    @Shadow private float eyeHeight;
    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow private float roll;

    @Shadow public abstract Vec3 getPosition();
    @Shadow protected abstract void setPosition(double x, double y, double z);
    @Shadow protected abstract void move(float forward, float up, float right);
    @Shadow protected abstract void setRotation(float yaw, float pitch);
    @Shadow protected abstract void setRotation(float yaw, float pitch, float roll);
    @Shadow protected abstract float getMaxZoom(float startingDistance);

    /**
     * Replaces setup's detached argument before any vanilla code reads it, so the editor camera
     * always gets third-person handling; spring and offset state are cleared so they snap once the
     * editor closes.
     */
    @ModifyVariable(method = "setup", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private boolean forceDetachedForEditor(boolean detached) {
        if (EditorCameraController.INSTANCE.isEditorCameraActive()) {
            dbe$resetCameraSpring();
            dbe$resetDetachedCameraOffset();
            return true;
        }
        return detached;
    }

    /**
     * Runs at the end of setup, after the position hook below has placed the camera, so the
     * runtime pose is applied on top of the animated position.
     */
    @Inject(method = "setup", at = @At("TAIL"), order = 20000)
    private void dbe$applyAnimatedCamera(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        if (EditorCameraController.INSTANCE.isEditorCameraActive()) return;
        // Only the local player's camera is driven by runtime poses and shake.
        if (entity != Minecraft.getInstance().player) return;
        CameraClientRuntime.CameraPose pose = CameraClientRuntime.resolveForCamera(partialTick);
        // Without a runtime pose, shake is added to the current yaw, pitch and roll; the position
        // is left as is.
        if (pose == null) {
            CameraShaker.CameraOffset shake = CameraShakeRuntime.CAMERA_SHAKE.sampleCameraOffset(entity, partialTick);
            if (shake != null) {
                this.setRotation(this.yRot + shake.getYaw(), this.xRot + shake.getPitch(), this.roll + shake.getRoll());
            }
            return;
        }
        // The pre-override position and rotation are captured first so the runtime receives both
        // the base and the applied values.
        Vec3 base = this.getPosition();
        float baseYaw = this.yRot;
        float basePitch = this.xRot;
        float baseRoll = this.roll;
        CameraClientRuntime.AppliedCameraPose applied = CameraClientRuntime.applyCameraOutput(partialTick, base.x, base.y, base.z, baseYaw, basePitch, baseRoll, pose);
        this.setPosition(applied.getX(), applied.getY(), applied.getZ());
        this.setRotation(applied.getYaw(), applied.getPitch(), applied.getRoll());
        CameraClientRuntime.recordAppliedCameraOutput(
                partialTick,
                base.x,
                base.y,
                base.z,
                baseYaw,
                basePitch,
                baseRoll,
                pose,
                applied.getX(),
                applied.getY(),
                applied.getZ(),
                applied.getYaw(),
                applied.getPitch(),
                applied.getRoll()
        );
    }

    /**
     * Runs immediately after vanilla's setPosition inside setup, so getPosition() returns the
     * vanilla position and the rest of setup works from whatever this hook sets.
     */
    @Inject(method = "setup", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;setPosition(DDD)V", shift = At.Shift.AFTER))
    private void setup(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse, float partialTick, CallbackInfo ci) {
        // All three smoothing states are dropped while the editor camera is active, so each snaps
        // fresh afterwards.
        if (EditorCameraController.INSTANCE.isEditorCameraActive()) {
            dbe$resetCameraSpring("editor_camera_active", entity);
            dbe$resetDetachedCameraOffset();
            dbe$resetRootMotionCameraSmoothing();
            return;
        }
        if (entity instanceof AnimationEntityAnimatable<?> animatable) {
            // Third person: the first-person spring is cleared, the detached offset is added, and
            // then root-motion lag is applied to the shifted point.
            if (detached) {
                dbe$resetCameraSpring();
                Vec3 baseCameraPos = this.getPosition();
                Vec3 cameraPos = dbe$resolveDetachedCameraPosition(animatable, entity, partialTick, baseCameraPos);
                cameraPos = dbe$resolveRootMotionStableCameraPosition(animatable, entity, partialTick, cameraPos);
                this.setPosition(cameraPos.x, cameraPos.y, cameraPos.z);
                dbe$traceDetachedCameraRender(animatable, entity, partialTick, baseCameraPos, cameraPos);
                return;
            }
            // First person: the detached offset is cleared so that returning to third person
            // starts with a snap.
            dbe$resetDetachedCameraOffset();
            // The bone lookup uses the origin model, while the pose below is read from the live
            // model instance.
            if (!animatable.getModelController().getOriginModel().hasBone("head")) {
                dbe$resetCameraSpring("missing_head_bone", entity);
                return;
            }

            // The flag tells listeners whether either camera bridge is active; a listener can
            // switch head following off.
            CameraFollowHeadEvent event = NeoForge.EVENT_BUS.post(new CameraFollowHeadEvent(
                    entity,
                    this.camera,
                    CameraRealCameraBridge.INSTANCE.isActive() || CameraFirstPersonModelBridge.INSTANCE.isActive()
            ));
            if (!event.isEnabled()) {
                dbe$resetCameraSpring("camera_follow_disabled", entity);
                return;
            }

            ModelInstance model = animatable.getModelController().getModel();
            if (model == null) {
                dbe$resetCameraSpring("model_missing", entity);
                return;
            }
            // The head pivot at partialTick gives X and Z directly; only Y is recomputed from eye
            // height.
            ModelBonePose pose = model.getPose().getBonePose("head");
            Vector3f pos = pose.getWorldBonePivot(Vec3.ZERO, partialTick);
            // Place the eye at the interpolated eye height relative to the head pivot, measured in head space.
            float targetY = pose.getWorldBonePivot(new Vec3(0, Mth.lerp(partialTick, this.eyeHeightOld, this.eyeHeight) - (pos.y - Mth.lerp(partialTick, entity.yo, entity.getY())), 0), partialTick).y;
            // Only Y is spring-smoothed; X and Z follow the head pivot exactly.
            double finalY = dbe$resolveCameraY(animatable, entity, partialTick, targetY);
            Vec3 cameraPos = dbe$resolveRootMotionStableCameraPosition(animatable, entity, partialTick, new Vec3(pos.x, finalY, pos.z));
            this.setPosition(cameraPos.x, cameraPos.y, cameraPos.z);
            return;
        }
        // Non-animatable entities get the vanilla position, and all state is cleared so an
        // animatable entity starts with snaps.
        dbe$resetCameraSpring("entity_not_animatable", entity);
        dbe$resetDetachedCameraOffset();
        dbe$resetRootMotionCameraSmoothing();
    }

    /**
     * Lets the camera trail the root-motion target slightly to the side and vertically, with the
     * lag bounded so it stays small.
     */
    private Vec3 dbe$resolveRootMotionStableCameraPosition(
            AnimationEntityAnimatable<?> animatable,
            Entity entity,
            float partialTick,
            Vec3 target
    ) {
        // Smoothing applies only to the current camera entity in parallel-graph mode with root
        // motion applied; a non-finite target also clears the state and passes through unchanged.
        if (!dbe$shouldSmoothRootMotionCamera(animatable, entity)
                || !Double.isFinite(target.x) || !Double.isFinite(target.y) || !Double.isFinite(target.z)) {
            dbe$resetRootMotionCameraSmoothing();
            return target;
        }

        // Listeners can disable smoothing per frame, which resets the state so that re-enabling
        // snaps.
        CameraRootMotionSmoothingEvent smoothingEvent = NeoForge.EVENT_BUS.post(new CameraRootMotionSmoothingEvent(
                entity,
                this.camera
        ));
        if (!smoothingEvent.isEnabled()) {
            dbe$resetRootMotionCameraSmoothing();
            return target;
        }

        // Render time is in ticks; dividing the difference by 20 converts it to seconds.
        float renderTime = entity.tickCount + partialTick;
        // A different entity, inactive state or any non-finite stored value restarts from the
        // target with no lag.
        boolean needSnap = dbe$rootMotionCameraEntityId != entity.getId()
                || !dbe$rootMotionCameraActive
                || !Float.isFinite(dbe$rootMotionCameraLastRenderTime)
                || !Double.isFinite(dbe$rootMotionCameraX)
                || !Double.isFinite(dbe$rootMotionCameraY)
                || !Double.isFinite(dbe$rootMotionCameraZ);
        if (needSnap) {
            dbe$rootMotionCameraEntityId = entity.getId();
            dbe$rootMotionCameraLastRenderTime = renderTime;
            dbe$rootMotionCameraX = target.x;
            dbe$rootMotionCameraY = target.y;
            dbe$rootMotionCameraZ = target.z;
            dbe$rootMotionCameraActive = true;
            return target;
        }

        double dtSeconds = (renderTime - dbe$rootMotionCameraLastRenderTime) / 20.0D;
        double dx = target.x - dbe$rootMotionCameraX;
        double dy = target.y - dbe$rootMotionCameraY;
        double dz = target.z - dbe$rootMotionCameraZ;
        Vec3 right = dbe$horizontalCameraRightVector();
        // Only lag along the camera's lateral and vertical axes; forward motion is followed directly.
        double lateralDelta = dx * right.x + dz * right.z;
        double verticalDelta = dy;
        // A zero or backward step returns the stored position unchanged and keeps the old time
        // stamp.
        if (dtSeconds <= 1.0E-6D) {
            return new Vec3(dbe$rootMotionCameraX, dbe$rootMotionCameraY, dbe$rootMotionCameraZ);
        }

        dbe$rootMotionCameraLastRenderTime = renderTime;
        dbe$rootMotionCameraEntityId = entity.getId();
        double axisDistanceSq = lateralDelta * lateralDelta + verticalDelta * verticalDelta;
        // Gaps over 0.25 s or lateral/vertical moves over 0.35 blocks jump straight to the target.
        if (dtSeconds > DBE$ROOT_MOTION_CAMERA_MAX_DT_SECONDS
                || axisDistanceSq > DBE$ROOT_MOTION_CAMERA_SNAP_DISTANCE * DBE$ROOT_MOTION_CAMERA_SNAP_DISTANCE) {
            dbe$rootMotionCameraX = target.x;
            dbe$rootMotionCameraY = target.y;
            dbe$rootMotionCameraZ = target.z;
            return target;
        }

        // At 60 fps: dt = 0.0167, exp(-0.0167 / 0.035) ≈ 0.62, alpha ≈ 0.38. A 0.1-block sideways
        // move leaves a residual of 0.062, which is clamped to 0.02; the same vertical move is
        // clamped to 0.05.
        double alpha = 1.0D - Math.exp(-dtSeconds / DBE$ROOT_MOTION_CAMERA_SMOOTH_TIME_SECONDS);
        double lateralResidual = dbe$clampMagnitude(lateralDelta * (1.0D - alpha), DBE$ROOT_MOTION_CAMERA_MAX_HORIZONTAL_LAG);
        double verticalResidual = dbe$clampMagnitude(verticalDelta * (1.0D - alpha), DBE$ROOT_MOTION_CAMERA_MAX_VERTICAL_LAG);

        // The lagged point becomes the new baseline, so the next frame's delta is measured from
        // where the camera was actually drawn.
        dbe$rootMotionCameraX = target.x - right.x * lateralResidual;
        dbe$rootMotionCameraY = target.y - verticalResidual;
        dbe$rootMotionCameraZ = target.z - right.z * lateralResidual;
        return new Vec3(dbe$rootMotionCameraX, dbe$rootMotionCameraY, dbe$rootMotionCameraZ);
    }

    /**
     * Yaw in degrees maps to (cos, 0, sin): yRot 0 gives +X and yRot 90 gives +Z. The vector is
     * already unit length, so the fallback to +X only triggers for a non-finite yaw.
     */
    private Vec3 dbe$horizontalCameraRightVector() {
        double yaw = Math.toRadians(this.yRot);
        double x = Math.cos(yaw);
        double z = Math.sin(yaw);
        double length = Math.sqrt(x * x + z * z);
        if (length <= 1.0E-6D || !Double.isFinite(length)) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        return new Vec3(x / length, 0.0D, z / length);
    }

    /**
     * Keeps the sign while limiting the size, so -0.07 with a limit of 0.05 becomes -0.05; NaN and
     * infinities are returned as given.
     */
    private double dbe$clampMagnitude(double value, double maxMagnitude) {
        if (!Double.isFinite(value) || Math.abs(value) <= maxMagnitude) {
            return value;
        }
        return Math.copySign(maxMagnitude, value);
    }

    private boolean dbe$shouldSmoothRootMotionCamera(AnimationEntityAnimatable<?> animatable, Entity entity) {
        if (entity != Minecraft.getInstance().getCameraEntity()) {
            return false;
        }

        AnimationPlaybackController controller = animatable.getAnimationController();
        return controller.getMode() == AnimationPlaybackMode.PARALLEL_GRAPH
                && controller.getRootMotionConfig().getRuntimePolicy().getAppliesRootMotion();
    }

    /**
     * Shifts the third-person camera by the smoothed gap between the model's world anchor and the
     * capsule's anchor, optionally with the mesh translation Y left out.
     */
    private Vec3 dbe$resolveDetachedCameraPosition(
            AnimationEntityAnimatable<?> animatable,
            Entity entity,
            float partialTick,
            Vec3 cameraPos
    ) {
        AnimationPlaybackController controller = animatable.getAnimationController();
        Vec3 meshOffset = controller.getMeshTranslationOffsetInterpolated(partialTick);
        double meshOffY = meshOffset.y;
        boolean suppressMeshY = controller.shouldSuppressMeshTranslationOffsetYForDetachedCamera();
        // Transforming the origin extracts each matrix's translation, that is, the anchor's world
        // position.
        Vector3f modelAnchor = animatable.getWorldPositionMatrix(partialTick).transformPosition(new Vector3f());
        Vector3f capsuleAnchor = animatable.getCapsuleWorldPositionMatrix(partialTick).transformPosition(new Vector3f());
        float dx = (modelAnchor.x - capsuleAnchor.x);
        double dy = (modelAnchor.y - capsuleAnchor.y) - (suppressMeshY ? meshOffY : 0.0D);
        float dz = (modelAnchor.z - capsuleAnchor.z);
        // Mesh-Y suppression and the raw offset are stored before the finiteness check, so they
        // reflect the latest sample even when it is rejected.
        dbe$detachedCameraSuppressMeshY = suppressMeshY;
        dbe$detachedCameraSuppressedMeshY = suppressMeshY ? meshOffY : 0.0D;
        dbe$detachedCameraRawOffsetX = dx;
        dbe$detachedCameraRawOffsetY = dy;
        dbe$detachedCameraRawOffsetZ = dz;
        // Any non-finite component disables the offset for this frame and returns the base
        // position.
        if (!Double.isFinite(dx) || !Double.isFinite(dy) || !Double.isFinite(dz)) {
            dbe$resetDetachedCameraOffset();
            dbe$traceDetachedCameraOffset(entity, "inactive", "invalid_offset", dx, dy, dz, 0.0D);
            return cameraPos;
        }

        float renderTime = entity.tickCount + partialTick;
        boolean needSnap = dbe$detachedCameraEntityId != entity.getId()
                || !dbe$detachedCameraOffsetActive
                || !Float.isFinite(dbe$detachedCameraLastRenderTime)
                || !Double.isFinite(dbe$detachedCameraOffsetX)
                || !Double.isFinite(dbe$detachedCameraOffsetY)
                || !Double.isFinite(dbe$detachedCameraOffsetZ);
        if (needSnap) {
            dbe$detachedCameraEntityId = entity.getId();
            dbe$detachedCameraLastRenderTime = renderTime;
            dbe$detachedCameraOffsetX = dx;
            dbe$detachedCameraOffsetY = dy;
            dbe$detachedCameraOffsetZ = dz;
            dbe$detachedCameraOffsetActive = true;
            dbe$traceDetachedCameraOffset(entity, "snap", "bootstrap_or_entity_change", dx, dy, dz, 0.0D);
        } else {
            // dt is clamped at zero so a backward time step reaches the non_positive_dt snap
            // rather than a negative exponent.
            double dtSeconds = Math.max(0.0D, (renderTime - dbe$detachedCameraLastRenderTime) / 20.0D);
            dbe$detachedCameraLastRenderTime = renderTime;
            dbe$detachedCameraEntityId = entity.getId();
            double errX = dx - dbe$detachedCameraOffsetX;
            double errY = dy - dbe$detachedCameraOffsetY;
            double errZ = dz - dbe$detachedCameraOffsetZ;
            double errSq = errX * errX + errY * errY + errZ * errZ;
            // Snaps on a zero step, a gap over 0.25 s, or an error over 1.25 blocks; the reason
            // string records which check fired first.
            if (dtSeconds <= 1.0E-6D
                    || dtSeconds > DBE$DETACHED_CAMERA_OFFSET_MAX_DT_SECONDS
                    || errSq > DBE$DETACHED_CAMERA_OFFSET_SNAP_DISTANCE * DBE$DETACHED_CAMERA_OFFSET_SNAP_DISTANCE) {
                String snapReason = dtSeconds <= 1.0E-6D
                        ? "non_positive_dt"
                        : (dtSeconds > DBE$DETACHED_CAMERA_OFFSET_MAX_DT_SECONDS ? "dt_too_large" : "distance_exceeded");
                dbe$detachedCameraOffsetX = dx;
                dbe$detachedCameraOffsetY = dy;
                dbe$detachedCameraOffsetZ = dz;
                dbe$traceDetachedCameraOffset(entity, "snap", snapReason, dx, dy, dz, dtSeconds);
            } else {
                // Frame-rate independent exponential approach: the same elapsed time removes the
                // same fraction of the error regardless of how many frames it spans.
                double alpha = 1.0D - Math.exp(-dtSeconds / DBE$DETACHED_CAMERA_OFFSET_SMOOTH_TIME_SECONDS);
                dbe$detachedCameraOffsetX = Mth.lerp(alpha, dbe$detachedCameraOffsetX, dx);
                dbe$detachedCameraOffsetY = Mth.lerp(alpha, dbe$detachedCameraOffsetY, dy);
                dbe$detachedCameraOffsetZ = Mth.lerp(alpha, dbe$detachedCameraOffsetZ, dz);
                dbe$traceDetachedCameraOffset(entity, "smooth", "detached_model_follow", dx, dy, dz, dtSeconds);
            }
        }

        // A smoothed offset under 1e-6 blocks in length returns the input position unchanged.
        if (dbe$detachedCameraOffsetX * dbe$detachedCameraOffsetX
                + dbe$detachedCameraOffsetY * dbe$detachedCameraOffsetY
                + dbe$detachedCameraOffsetZ * dbe$detachedCameraOffsetZ <= 1.0E-12D) {
            return cameraPos;
        }
        return cameraPos.add(dbe$detachedCameraOffsetX, dbe$detachedCameraOffsetY, dbe$detachedCameraOffsetZ);
    }

    /**
     * Clears the spring and reports the reason as an inactive-stage trace.
     */
    private void dbe$resetCameraSpring(String reason, Entity entity) {
        dbe$resetCameraSpring();
        dbe$traceCameraSpring(entity, "inactive", reason, Double.NaN, Double.NaN, 0.0D, 0.0D);
    }

    /**
     * Springs the first-person eye Y only in parallel-graph mode; every other mode uses the head
     * target directly.
     */
    private double dbe$resolveCameraY(AnimationEntityAnimatable<?> animatable, Entity entity, float partialTick, double targetY) {
        if (!dbe$isMcStepMode(animatable)) {
            dbe$resetCameraSpring("non_mc_step_mode", entity);
            return targetY;
        }
        if (!Double.isFinite(targetY)) {
            dbe$resetCameraSpring("invalid_target_y", entity);
            return targetY;
        }

        // The snap check mirrors the other smoothers: a new entity, inactive state or non-finite
        // stored values restart at the target with zero velocity.
        float renderTime = entity.tickCount + partialTick;
        boolean needSnap = dbe$cameraSpringEntityId != entity.getId()
                || !dbe$cameraSpringActiveForMc
                || !Float.isFinite(dbe$cameraSpringLastRenderTime)
                || !Double.isFinite(dbe$cameraSpringCurrentY)
                || !Double.isFinite(dbe$cameraSpringTargetY);
        if (needSnap) {
            dbe$cameraSpringEntityId = entity.getId();
            dbe$cameraSpringLastRenderTime = renderTime;
            dbe$cameraSpringCurrentY = targetY;
            dbe$cameraSpringVelocityY = 0.0D;
            dbe$cameraSpringTargetY = targetY;
            dbe$cameraSpringActiveForMc = true;
            dbe$traceCameraSpring(entity, "snap", "bootstrap_or_entity_change", targetY, targetY, 0.0D, 0.0D);
            return targetY;
        }

        double dtSeconds = Math.max(0.0D, (renderTime - dbe$cameraSpringLastRenderTime) / 20.0D);
        dbe$cameraSpringLastRenderTime = renderTime;
        dbe$cameraSpringEntityId = entity.getId();
        dbe$cameraSpringActiveForMc = true;
        // The distance check compares the new target with the current smoothed Y, so a 1.25-block
        // drop such as a teleport snaps immediately.
        if (dtSeconds <= 1.0E-6D || dtSeconds > DBE$MC_CAMERA_SPRING_MAX_DT_SECONDS
                || Math.abs(targetY - dbe$cameraSpringCurrentY) > DBE$MC_CAMERA_SPRING_SNAP_DISTANCE) {
            String snapReason = dtSeconds <= 1.0E-6D
                    ? "non_positive_dt"
                    : (dtSeconds > DBE$MC_CAMERA_SPRING_MAX_DT_SECONDS ? "dt_too_large" : "distance_exceeded");
            dbe$cameraSpringCurrentY = targetY;
            dbe$cameraSpringVelocityY = 0.0D;
            dbe$cameraSpringTargetY = targetY;
            dbe$traceCameraSpring(entity, "snap", snapReason, targetY, targetY, dtSeconds, 0.0D);
            return targetY;
        }

        // Target velocity is estimated from the last target: a rise of 0.05 blocks over 1/60 s
        // gives 3 blocks/s, which the spring uses to track without steady lag.
        double targetVelocity = (targetY - dbe$cameraSpringTargetY) / dtSeconds;
        dbe$cameraSpringTargetY = targetY;
        double smoothedY = dbe$stepCriticalSpring(
                dbe$cameraSpringCurrentY,
                dbe$cameraSpringVelocityY,
                targetY,
                targetVelocity,
                dtSeconds,
                DBE$MC_CAMERA_SPRING_SMOOTH_TIME_SECONDS
        );
        dbe$cameraSpringCurrentY = smoothedY;
        dbe$traceCameraSpring(entity, "spring", "first_person_follow", targetY, smoothedY, dtSeconds, targetVelocity);
        return smoothedY;
    }

    /**
     * "MC step mode" is defined here as the parallel-graph playback mode.
     */
    private boolean dbe$isMcStepMode(AnimationEntityAnimatable<?> animatable) {
        AnimationPlaybackController controller = animatable.getAnimationController();
        return controller.getMode() == AnimationPlaybackMode.PARALLEL_GRAPH;
    }

    /**
     * Converts a loosely typed value to a boolean: Boolean as is; numbers above 0.5, so 1 is true
     * and 0.5 is false; strings trimmed and lower-cased that equal 1, true, yes or on. Null and
     * any other type give false.
     */
    private boolean dbe$readBooleanGraphParameter(Object raw) {
        if (raw instanceof Boolean) {
            return (Boolean) raw;
        }
        if (raw instanceof Number number) {
            return number.doubleValue() > 0.5D;
        }
        if (raw instanceof String stringValue) {
            String normalized = stringValue.trim().toLowerCase(Locale.ROOT);
            return normalized.equals("1")
                    || normalized.equals("true")
                    || normalized.equals("yes")
                    || normalized.equals("on");
        }
        return false;
    }

    /**
     * Also clears the trace throttle, so a reset entity is traced again at its next tick that is a
     * multiple of 10.
     */
    private void dbe$resetCameraSpring() {
        dbe$cameraSpringEntityId = Integer.MIN_VALUE;
        dbe$cameraSpringLastRenderTime = Float.NaN;
        dbe$cameraSpringCurrentY = Double.NaN;
        dbe$cameraSpringVelocityY = 0.0D;
        dbe$cameraSpringTargetY = Double.NaN;
        dbe$cameraSpringActiveForMc = false;
        dbe$cameraSpringLastTraceEntityId = Integer.MIN_VALUE;
        dbe$cameraSpringLastTraceTick = Integer.MIN_VALUE;
    }

    /**
     * Returns every detached field to its empty value, so the next detached frame takes the snap
     * branch.
     */
    private void dbe$resetDetachedCameraOffset() {
        dbe$detachedCameraEntityId = Integer.MIN_VALUE;
        dbe$detachedCameraLastRenderTime = Float.NaN;
        dbe$detachedCameraRawOffsetX = Double.NaN;
        dbe$detachedCameraRawOffsetY = Double.NaN;
        dbe$detachedCameraRawOffsetZ = Double.NaN;
        dbe$detachedCameraOffsetX = Double.NaN;
        dbe$detachedCameraOffsetY = Double.NaN;
        dbe$detachedCameraOffsetZ = Double.NaN;
        dbe$detachedCameraOffsetActive = false;
        dbe$detachedCameraSuppressMeshY = false;
        dbe$detachedCameraSuppressedMeshY = 0.0D;
    }

    /**
     * Clears the root-motion baseline; the next smoothed frame returns the target unchanged and
     * stores it.
     */
    private void dbe$resetRootMotionCameraSmoothing() {
        dbe$rootMotionCameraEntityId = Integer.MIN_VALUE;
        dbe$rootMotionCameraLastRenderTime = Float.NaN;
        dbe$rootMotionCameraX = Double.NaN;
        dbe$rootMotionCameraY = Double.NaN;
        dbe$rootMotionCameraZ = Double.NaN;
        dbe$rootMotionCameraActive = false;
    }

    private void dbe$traceDetachedCameraOffset(Entity entity, String stage, String reason, double rawDx, double rawDy, double rawDz, double dtSeconds) {
    }

    /**
     * Gated by INFO logging and the camera entity, then skipped when nothing visibly moved;
     * otherwise it counts calls within the current tick.
     */
    private void dbe$traceDetachedCameraRender(
            AnimationEntityAnimatable<?> animatable,
            Entity entity,
            float partialTick,
            Vec3 baseCameraPos,
            Vec3 finalCameraPos
    ) {
        if (!DbeCore.LOGGER.isInfoEnabled()) {
            return;
        }
        if (entity != Minecraft.getInstance().getCameraEntity()) {
            return;
        }

        AnimationPlaybackController controller = animatable.getAnimationController();
        Vec3 meshOffset = controller.getMeshTranslationOffsetInterpolated(partialTick);
        double meshOffX = meshOffset.x;
        double meshOffY = meshOffset.y;
        double meshOffZ = meshOffset.z;
        // "Nothing moved" means the mesh offset, the smoothed offset and the applied shift are all
        // under 1e-5 blocks in length (squared ≤ 1e-10).
        if (meshOffX * meshOffX + meshOffY * meshOffY + meshOffZ * meshOffZ <= 1.0e-10D
                && dbe$detachedCameraOffsetX * dbe$detachedCameraOffsetX
                + dbe$detachedCameraOffsetY * dbe$detachedCameraOffsetY
                + dbe$detachedCameraOffsetZ * dbe$detachedCameraOffsetZ <= 1.0e-10D
                && finalCameraPos.distanceToSqr(baseCameraPos) <= 1.0e-10D) {
            return;
        }

        if (dbe$detachedCameraRenderTraceTick != entity.tickCount) {
            dbe$detachedCameraRenderTraceTick = entity.tickCount;
            dbe$detachedCameraRenderTraceCallIndex = 0;
        }
        dbe$detachedCameraRenderTraceCallIndex++;
    }

    // Critically damped spring step toward a moving target; stores the resulting velocity in the spring state.
    private double dbe$stepCriticalSpring(double current, double velocity, double target, double targetVelocity, double deltaTime, double smoothTime) {
        // With no smoothing time or no elapsed time, the camera lands on the target and takes on
        // the target's velocity.
        if (smoothTime <= 1.0E-6D || deltaTime <= 1.0E-6D) {
            dbe$cameraSpringVelocityY = targetVelocity;
            return target;
        }
        // Closed-form critically damped step in target-relative space. Example: current 65.0,
        // target 65.1, both velocities 0, dt 1/60 gives x = -0.1, exp ≈ 0.7165, nextX ≈ -0.0955,
        // so Y ≈ 65.0045 and the stored velocity ≈ 0.478 blocks/s.
        double omega = 2.0D / smoothTime;
        double x = current - target;
        double v = velocity - targetVelocity;
        double exp = Math.exp(-omega * deltaTime);
        double nextX = (x + (v + omega * x) * deltaTime) * exp;
        double nextV = (v - omega * (v + omega * x) * deltaTime) * exp;
        // The velocity is written straight to the spring field rather than returned, so the caller
        // must pass that field in as velocity to chain steps.
        dbe$cameraSpringVelocityY = targetVelocity + nextV;
        return target + nextX;
    }

    /**
     * Passes only when INFO logging is on, the entity is the camera entity, and the throttle
     * allows the stage.
     */
    private void dbe$traceCameraSpring(Entity entity, String stage, String reason, double targetY, double outputY, double dtSeconds, double targetVelocity) {
        if (!DbeCore.LOGGER.isInfoEnabled()) {
            return;
        }
        if (entity != Minecraft.getInstance().getCameraEntity()) {
            return;
        }
        if (!dbe$shouldLogCameraSpring(entity, stage)) {
            return;
        }
    }

    // Throttles frequent stages to at most one trace every 10 ticks per entity.
    private boolean dbe$shouldLogCameraSpring(Entity entity, String stage) {
        // Stages other than spring and inactive, such as snap, bypass throttling and always pass.
        if (!"spring".equals(stage) && !"inactive".equals(stage)) {
            return true;
        }
        // A second call for the same entity within the same tick is rejected.
        if (dbe$cameraSpringLastTraceEntityId == entity.getId() && dbe$cameraSpringLastTraceTick == entity.tickCount) {
            return false;
        }
        // Only ticks that are multiples of 10 pass; the pass is recorded so the rest of that tick
        // is rejected.
        if (entity.tickCount % 10 != 0) {
            return false;
        }
        dbe$cameraSpringLastTraceEntityId = entity.getId();
        dbe$cameraSpringLastTraceTick = entity.tickCount;
        return true;
    }
}
