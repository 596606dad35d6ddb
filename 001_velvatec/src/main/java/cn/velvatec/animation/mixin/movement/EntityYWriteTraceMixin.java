/*
 * Watches every position write on an entity (setPos, absMoveTo, lerpTo and move) to feed debug
 * traces and to reset animation after a teleport-sized jump. For the three absolute writes, the
 * HEAD hook stores the old position in the shared dbe$positionWriteOldPos slot. The matching TAIL
 * hook compares it with the resulting position and calls the animation controller's onTeleport
 * when the jump exceeds the thresholds. Y-axis and planar traces are each limited to one log per
 * game tick per entity. The root-motion write log fires only for players whose root motion is
 * enabled and applied.
 */
package cn.velvatec.animation.mixin.movement;

import cn.velvatec.DbeCore;
import cn.velvatec.animation.AnimationEntityAnimatable;
import cn.velvatec.animation.debug.AnimationYWriteTrace;
import cn.velvatec.animation.debug.RootMotionDiagnostics;
import cn.velvatec.animation.root_motion.runtime.RootMotionConfig;
import cn.velvatec.tools.debug.taint.TaintMcpTools;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityYWriteTraceMixin {
    /**
     * Stored squared, so the teleport test trips beyond 2 blocks of horizontal distance without
     * taking a square root.
     */
    @Unique
    private static final double SPARK_CORE_TELEPORT_HORIZONTAL_THRESHOLD_SQ = 4.0D;
    /**
     * Vertical jump in blocks above which a write counts as a teleport; it is tested independently
     * of the horizontal limit.
     */
    @Unique
    private static final double SPARK_CORE_TELEPORT_VERTICAL_THRESHOLD = 1.25D;

    /**
     * Game tick of the last Y trace; starting at Long.MIN_VALUE means the first trace is never
     * suppressed. The planar and teleport-reset ticks below work the same way but are tracked
     * separately, so one kind of event never throttles another.
     */
    @Unique
    private long dbe$lastYTraceTick = Long.MIN_VALUE;
    @Unique
    private long dbe$lastPlanarTraceTick = Long.MIN_VALUE;
    @Unique
    private long dbe$lastAnimTeleportResetTick = Long.MIN_VALUE;

    /**
     * Filled by a write hook at HEAD and consumed by the matching TAIL hook; clearing it
     * afterwards means a TAIL that runs without a fresh HEAD capture sees null and skips the
     * reset.
     */
    @Unique
    private Vec3 dbe$positionWriteOldPos = null;

    /**
     * NaN until the first move() HEAD, which lets the TAIL hook detect that nothing was captured.
     */
    @Unique
    private double dbe$moveOldY = Double.NaN;
    /**
     * Captured at move() HEAD and not cleared at TAIL, so these hold the last call's values until
     * the next move().
     */
    @Unique
    private Vec3 dbe$moveVec = null;
    @Unique
    private Vec3 dbe$moveOldPos = null;

    @Inject(method = "setPos(DDD)V", at = @At("HEAD"))
    private void dbe$traceSetPos(double x, double y, double z, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        Vec3 oldPos = self.position();
        // Stored before the write so the TAIL hook can measure how far the entity actually moved.
        dbe$positionWriteOldPos = oldPos;
        double oldY = self.getY();
        double deltaY = y - oldY;
        // Taint is recorded on every write, before and regardless of the per-tick trace throttle.
        TaintMcpTools.record(self, "setPos", y);
        if (dbe$shouldTrace(self, deltaY)) {
            AnimationYWriteTrace.log(self, "setPos", oldY, y, null);
        }
        dbe$maybeTracePlanar(self, "setPos", oldPos, new Vec3(x, y, z), null);
    }

    @Inject(method = "setPos(DDD)V", at = @At("TAIL"))
    private void dbe$resetAnimationOnSetPosTeleport(double x, double y, double z, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        dbe$resetAnimationAfterLargePositionWrite(self, dbe$positionWriteOldPos, self.position());
        dbe$positionWriteOldPos = null;
    }

    @Inject(method = "absMoveTo(DDDFF)V", at = @At("HEAD"))
    private void dbe$traceAbsMoveTo(double x, double y, double z, float yRot, float xRot, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        Vec3 oldPos = self.position();
        // The root-motion log gets -1 as lerpSteps because absMoveTo has no interpolation steps.
        dbe$traceRootMotionPositionWrite(self, "absMoveTo", oldPos, new Vec3(x, y, z), -1);
        dbe$positionWriteOldPos = oldPos;
        double oldY = self.getY();
        double deltaY = y - oldY;
        TaintMcpTools.record(self, "absMoveTo", y);
        if (dbe$shouldTrace(self, deltaY)) {
            AnimationYWriteTrace.log(self, "absMoveTo", oldY, y, null);
        }
        dbe$maybeTracePlanar(self, "absMoveTo", oldPos, new Vec3(x, y, z), null);
    }

    @Inject(method = "absMoveTo(DDDFF)V", at = @At("TAIL"))
    private void dbe$resetAnimationOnAbsMoveToTeleport(
            double x,
            double y,
            double z,
            float yRot,
            float xRot,
            CallbackInfo ci
    ) {
        Entity self = (Entity) (Object) this;
        dbe$resetAnimationAfterLargePositionWrite(self, dbe$positionWriteOldPos, self.position());
        dbe$positionWriteOldPos = null;
    }

    @Inject(method = "lerpTo(DDDFFI)V", at = @At("HEAD"))
    private void dbe$traceLerpTo(
            double x,
            double y,
            double z,
            float yRot,
            float xRot,
            int lerpSteps,
            CallbackInfo ci
    ) {
        Entity self = (Entity) (Object) this;
        Vec3 oldPos = self.position();
        // Here the real interpolation step count is passed to the root-motion log.
        dbe$traceRootMotionPositionWrite(self, "lerpTo", oldPos, new Vec3(x, y, z), lerpSteps);
        dbe$positionWriteOldPos = oldPos;
        double oldY = self.getY();
        double deltaY = y - oldY;
        TaintMcpTools.record(self, "lerpTo", y);
        if (dbe$shouldTrace(self, deltaY)) {
            AnimationYWriteTrace.log(self, "lerpTo", oldY, y, null);
        }
        dbe$maybeTracePlanar(self, "lerpTo", oldPos, new Vec3(x, y, z), null);
    }

    @Inject(method = "lerpTo(DDDFFI)V", at = @At("TAIL"))
    private void dbe$resetAnimationOnLerpToTeleport(
            double x,
            double y,
            double z,
            float yRot,
            float xRot,
            int lerpSteps,
            CallbackInfo ci
    ) {
        Entity self = (Entity) (Object) this;
        dbe$resetAnimationAfterLargePositionWrite(self, dbe$positionWriteOldPos, self.position());
        dbe$positionWriteOldPos = null;
    }

    @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("HEAD"))
    private void dbe$traceMoveHead(MoverType type, Vec3 vec, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        dbe$moveOldY = self.getY();
        dbe$moveVec = vec;
        dbe$moveOldPos = self.position();
    }

    @Inject(method = "move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V", at = @At("TAIL"))
    private void dbe$traceMoveTail(MoverType type, Vec3 vec, CallbackInfo ci) {
        Entity self = (Entity) (Object) this;
        double oldY = dbe$moveOldY;
        // Guards against a TAIL that has no prior HEAD capture, which would leave oldY at its
        // initial NaN.
        if (!Double.isFinite(oldY)) {
            return;
        }
        double newY = self.getY();
        double deltaY = newY - oldY;
        TaintMcpTools.record(self, "move", newY);
        if (dbe$shouldTrace(self, deltaY)) {
            // Prefers the vector captured at HEAD and falls back to the TAIL parameter when
            // nothing was captured.
            Vec3 loggedVec = dbe$moveVec != null ? dbe$moveVec : vec;
            AnimationYWriteTrace.log(self, "move", oldY, newY, loggedVec);
        }
        Vec3 oldPos = dbe$moveOldPos;
        if (oldPos != null) {
            Vec3 newPos = self.position();
            Vec3 loggedVec = dbe$moveVec != null ? dbe$moveVec : vec;
            dbe$maybeTracePlanar(self, "move", oldPos, newPos, loggedVec);
        }
    }

    @Unique
    private boolean dbe$shouldTrace(Entity self, double deltaY) {
        // The external predicate decides whether this delta is worth logging; the tick check then
        // lets only the first matching write in a game tick through, dropping later ones even if
        // they differ.
        if (!AnimationYWriteTrace.shouldTrace(self, deltaY)) {
            return false;
        }
        long tick = self.level().getGameTime();
        if (tick == dbe$lastYTraceTick) {
            return false;
        }
        dbe$lastYTraceTick = tick;
        return true;
    }

    @Unique
    private void dbe$maybeTracePlanar(Entity self, String method, Vec3 oldPos, Vec3 newPos, Vec3 vec) {
        double deltaX = newPos.x - oldPos.x;
        double deltaZ = newPos.z - oldPos.z;
        // Only horizontal deltas are checked here, and this trace has its own tick throttle,
        // independent of the Y trace.
        if (!AnimationYWriteTrace.shouldTracePlanarDuringHold(self, deltaX, deltaZ)) {
            return;
        }
        long tick = self.level().getGameTime();
        if (tick == dbe$lastPlanarTraceTick) {
            return;
        }
        dbe$lastPlanarTraceTick = tick;
        AnimationYWriteTrace.logPlanar(self, method, oldPos, newPos, vec);
    }

    @Unique
    private void dbe$traceRootMotionPositionWrite(Entity self, String method, Vec3 oldPos, Vec3 targetPos, int lerpSteps) {
        // Either diagnostic flag enables this log; the config is read only once tracing is on and
        // the entity is an animatable player.
        if (!RootMotionDiagnostics.issueTraceEnabled() && !RootMotionDiagnostics.verboseEnabled()) {
            return;
        }
        if (!(self instanceof Player) || !(self instanceof AnimationEntityAnimatable<?> animatable)) {
            return;
        }
        RootMotionConfig config = animatable.getAnimationController().getRootMotionConfig();
        if (!config.getEnabled() || !config.getRuntimePolicy().getAppliesRootMotion()) {
            return;
        }
        Vec3 correction = targetPos.subtract(oldPos);
        // Skips writes that move the entity by at most 1e-6 blocks (1e-12 squared), because those
        // leave it effectively in place.
        if (correction.lengthSqr() <= 1.0E-12D) {
            return;
        }
        DbeCore.LOGGER.info(
                "[RootMotion-PositionWrite] side={} id={} tick={} method={} from={} target={} correction={} "
                        + "lerpSteps={} axisMask={} retention={} callChain={}",
                self.level().isClientSide ? "client" : "server",
                self.getId(),
                self.level().getGameTime(),
                method,
                oldPos,
                targetPos,
                correction,
                lerpSteps,
                config.getAxisMask(),
                config.getVanillaMovementRetention(),
                dbe$rootMotionPositionWriteCallChain()
        );
    }

    /** Up to four caller frames, skipping the thread, the entity itself and this mixin. */
    @Unique
    private String dbe$rootMotionPositionWriteCallChain() {
        StringBuilder result = new StringBuilder();
        int accepted = 0;
        // Walks the stack from the top; each accepted frame is written as class#method:line and
        // joined with " <- ", so the nearest caller comes first.
        for (StackTraceElement frame : Thread.currentThread().getStackTrace()) {
            String className = frame.getClassName();
            String methodName = frame.getMethodName();
            // Drops the Thread.getStackTrace frame, Entity's own frames, and any frame from this
            // mixin or from a dbe$-prefixed method, leaving only outside callers.
            if (className.equals(Thread.class.getName())
                    || className.equals(Entity.class.getName())
                    || className.contains("EntityYWriteTraceMixin")
                    || methodName.contains("dbe$")) {
                continue;
            }
            if (accepted > 0) {
                result.append(" <- ");
            }
            result.append(className).append('#').append(methodName).append(':').append(frame.getLineNumber());
            accepted++;
            if (accepted >= 4) {
                break;
            }
        }
        // Returns "unknown" when every frame was filtered out.
        return result.isEmpty() ? "unknown" : result.toString();
    }

    /** Treats a position write beyond the thresholds as a teleport and resets the animation once per tick. */
    @Unique
    private void dbe$resetAnimationAfterLargePositionWrite(Entity self, Vec3 oldPos, Vec3 newPos) {
        // A null oldPos means this write had no HEAD capture, so no jump can be measured.
        if (oldPos == null || newPos == null) {
            return;
        }
        double deltaX = newPos.x - oldPos.x;
        // The vertical distance is compared directly with 1.25 and the horizontal distance as a
        // square with 4.0; the reset fires if either limit is exceeded. Example: (0,64,0) to
        // (1.5,64,1.5) gives 4.5 > 4.0 and resets, while (1,65,1) gives 2.0 and 1.0 and does not.
        double deltaY = Math.abs(newPos.y - oldPos.y);
        double deltaZ = newPos.z - oldPos.z;
        double horizontalDistanceSq = deltaX * deltaX + deltaZ * deltaZ;
        if (horizontalDistanceSq <= SPARK_CORE_TELEPORT_HORIZONTAL_THRESHOLD_SQ
                && deltaY <= SPARK_CORE_TELEPORT_VERTICAL_THRESHOLD) {
            return;
        }

        long tick = self.level().getGameTime();
        // At most one reset per game tick per entity, so several large writes in the same tick
        // trigger onTeleport once.
        if (tick == dbe$lastAnimTeleportResetTick) {
            return;
        }
        dbe$lastAnimTeleportResetTick = tick;

        // Non-animatable entities still pass the tick check but have no animation to reset.
        if (self instanceof AnimationEntityAnimatable<?> animatable) {
            animatable.getAnimationController().onTeleport();
        }
    }
}
