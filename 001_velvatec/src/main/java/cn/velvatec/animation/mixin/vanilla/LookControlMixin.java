/*
 * Traces how vanilla LookControl moves a blank NPC's head, for debugging. The HEAD hook copies
 * head yaw, pitch, body yaw and view yaw into four fields. The RETURN hook of the same tick
 * compares against them, so the two hooks must bracket a single tick call. A log line is written
 * only when the mob's head yaw or pitch moved by at least 0.01 degrees; changes to body or view
 * yaw alone are not logged.
 */
package cn.velvatec.animation.mixin.vanilla;

import java.util.Locale;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.control.LookControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = LookControl.class)
public abstract class LookControlMixin {

    @Shadow
    @Final
    protected Mob mob;

    @Unique
    private static final Logger dbe$logger = LoggerFactory.getLogger("Dbe-LookControlTrace");
    @Unique
    private float dbe$headYawBeforeTick;
    @Unique
    private float dbe$pitchBeforeTick;
    @Unique
    private float dbe$bodyYawBeforeTick;
    @Unique
    private float dbe$viewYawBeforeTick;

    @Inject(method = "tick()V", at = @At("HEAD"), cancellable = true)
    private void sparkCore_onTick(CallbackInfo ci) {
        // Taken for every mob, since the NPC name filter is applied only after tick.
        this.dbe$headYawBeforeTick = this.mob.yHeadRot;
        this.dbe$pitchBeforeTick = this.mob.getXRot();
        this.dbe$bodyYawBeforeTick = this.mob.yBodyRot;
        this.dbe$viewYawBeforeTick = this.mob.getYRot();
    }

    @Inject(method = "tick()V", at = @At("RETURN"))
    private void sparkCore_traceHeadWrite(CallbackInfo ci) {
        if (!dbe$isBlankNpc(this.mob)) {
            return;
        }

        // Wrapping keeps seam crossings small: before 179 and after -179 give a raw -358, which
        // wraps to 2 and is logged.
        float headDelta = Mth.wrapDegrees(this.mob.yHeadRot - this.dbe$headYawBeforeTick);
        float pitchDelta = Mth.wrapDegrees(this.mob.getXRot() - this.dbe$pitchBeforeTick);
        if (Math.abs(headDelta) < 0.01F && Math.abs(pitchDelta) < 0.01F) {
            return;
        }

        // headBodyDeltaAfter is the wrapped head yaw minus body yaw after the tick.
        dbe$logger.info(
                "[NpcHeadWriteTrace] source=vanilla.look_control side={} id={} uuid={} tick={} headYawBefore={} headYawAfter={} headDelta={} pitchBefore={} pitchAfter={} pitchDelta={} bodyYawBefore={} bodyYawAfter={} viewYawBefore={} viewYawAfter={} headBodyDeltaAfter={}",
                this.mob.level().isClientSide ? "CLIENT" : "SERVER",
                this.mob.getId(),
                this.mob.getUUID(),
                this.mob.level().getGameTime(),
                dbe$format(this.dbe$headYawBeforeTick),
                dbe$format(this.mob.yHeadRot),
                dbe$format(headDelta),
                dbe$format(this.dbe$pitchBeforeTick),
                dbe$format(this.mob.getXRot()),
                dbe$format(pitchDelta),
                dbe$format(this.dbe$bodyYawBeforeTick),
                dbe$format(this.mob.yBodyRot),
                dbe$format(this.dbe$viewYawBeforeTick),
                dbe$format(this.mob.getYRot()),
                dbe$format(Mth.wrapDegrees(this.mob.yHeadRot - this.mob.yBodyRot)));
    }

    @Unique
    private static boolean dbe$isBlankNpc(Mob mob) {
        // Compares the exact runtime class name, so subclasses do not match and no compile-time
        // reference to the NPC class is needed.
        return mob != null
                && "cn.velvatec.npc.entity.BlankNpcEntity".equals(mob.getClass().getName());
    }

    @Unique
    private static String dbe$format(float value) {
        // Wraps first, then prints two decimals with Locale.ROOT so the separator is always a dot;
        // for example 190 becomes -170.00.
        return String.format(Locale.ROOT, "%.2f", Mth.wrapDegrees(value));
    }
}
