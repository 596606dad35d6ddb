/*
 * Writes a target yaw into an entity's body, view and head rotation fields. Each public write
 * first offers the request to registered delegates, tagged with its mode, and falls back to direct
 * field writes only when none returns true. Direct writes unwrap the target against the current
 * field and then unwrap the previous-tick field against the new value, keeping both on one branch.
 * The delegate list is process-wide state shared by every caller.
 */
package cn.velvatec.animation.rotation

import java.util.concurrent.CopyOnWriteArrayList

import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player

object RotationBodyYawWriter {
    /**
     * Copy-on-write list: delegateWrite iterates a snapshot, so registering or removing during a
     * write does not disturb the loop.
     */
    private val delegates = CopyOnWriteArrayList<RotationBodyYawWriteDelegate>()

    fun registerDelegate(delegate: RotationBodyYawWriteDelegate) {
        // A delegate that is already present by equals is skipped, so registering twice does not
        // make it run twice per write.
        if (!delegates.contains(delegate)) {
            delegates.add(delegate)
        }
    }

    fun unregisterDelegate(delegate: RotationBodyYawWriteDelegate) {
        delegates.remove(delegate)
    }

    fun write(entity: LivingEntity, source: String, targetYawDeg: Float) {
        if (delegateWrite(entity, source, targetYawDeg, RotationBodyYawWriteMode.BODY_ONLY)) {
            return
        }
        writeBodyYawDirect(entity, source, targetYawDeg)
    }

    fun writeBodyAndViewYaw(entity: LivingEntity, source: String, targetYawDeg: Float) {
        if (delegateWrite(entity, source, targetYawDeg, RotationBodyYawWriteMode.BODY_AND_VIEW)) {
            return
        }
        writeBodyAndViewYawDirect(entity, source, targetYawDeg)
    }

    fun writeBodyViewAndHeadYaw(entity: LivingEntity, source: String, targetYawDeg: Float) {
        if (delegateWrite(entity, source, targetYawDeg, RotationBodyYawWriteMode.BODY_VIEW_AND_HEAD)) {
            return
        }
        // Head yaw is unwrapped against the current head yaw; the body and view write below leaves
        // the head fields alone.
        val continuousHeadYaw = RotationMath.unwrapDegrees(targetYawDeg, entity.yHeadRot)
        writeBodyAndViewYawDirect(entity, source, targetYawDeg)
        entity.yHeadRotO = RotationMath.unwrapDegrees(entity.yHeadRotO, continuousHeadYaw)
        entity.yHeadRot = continuousHeadYaw
    }

    fun writeRootMotionVisualYawHold(entity: LivingEntity, source: String, targetYawDeg: Float) {
        if (delegateWrite(entity, source, targetYawDeg, RotationBodyYawWriteMode.ROOT_MOTION_VISUAL_YAW_HOLD)) {
            return
        }
        // Players keep their view yaw and only their body turns; other entities get both body and
        // view.
        if (entity is Player) {
            writeBodyYawDirect(entity, source, targetYawDeg)
        } else {
            writeBodyAndViewYawDirect(entity, source, targetYawDeg)
        }
    }

    // Moves the body yaw onto the same unwrapped branch as the view yaw, shifting the previous value alike.
    fun rebaseBodyYawToViewBranch(entity: Player, source: String): Float {
        val oldBodyYaw = entity.yBodyRot
        val oldYaw = entity.yRot
        // With a NaN or infinite yaw nothing is written, and the body yaw is returned unchanged.
        if (!oldBodyYaw.isFinite() || !oldYaw.isFinite()) {
            return oldBodyYaw
        }
        val rebasedBodyYaw = RotationMath.unwrapDegrees(oldBodyYaw, oldYaw)
        // If unwrapping turns 10 into 370, the shift is 360 and yBodyRotO moves by the same 360,
        // so the gap between the two values is unchanged.
        val branchShift = rebasedBodyYaw - oldBodyYaw
        entity.yBodyRotO += branchShift
        entity.yBodyRot = rebasedBodyYaw
        return rebasedBodyYaw
    }

    private fun writeBodyYawDirect(entity: LivingEntity, source: String, targetYawDeg: Float) {
        val oldBodyYaw = entity.yBodyRot
        val oldYaw = entity.yRot
        val continuousBodyYaw = RotationMath.unwrapDegrees(targetYawDeg, oldBodyYaw)
        entity.yBodyRotO = RotationMath.unwrapDegrees(entity.yBodyRotO, continuousBodyYaw)
        entity.yBodyRot = continuousBodyYaw
    }

    private fun writeBodyAndViewYawDirect(entity: LivingEntity, source: String, targetYawDeg: Float) {
        val oldBodyYaw = entity.yBodyRot
        val oldYaw = entity.yRot
        val continuousBodyYaw = RotationMath.unwrapDegrees(targetYawDeg, oldBodyYaw)
        val continuousViewYaw = RotationMath.unwrapDegrees(targetYawDeg, oldYaw)
        entity.yBodyRotO = RotationMath.unwrapDegrees(entity.yBodyRotO, continuousBodyYaw)
        entity.yBodyRot = continuousBodyYaw
        entity.yRot = continuousViewYaw
    }

    private fun delegateWrite(
        entity: LivingEntity,
        source: String,
        targetYawDeg: Float,
        mode: RotationBodyYawWriteMode
    ): Boolean {
        // Delegates run in registration order, and the first to return true ends the search.
        for (delegate in delegates) {
            if (delegate.write(entity, source, targetYawDeg, mode)) {
                return true
            }
        }
        return false
    }
}
