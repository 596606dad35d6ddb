/*
 * Carries NPC rotation display frames, each a previous and a current root, body and head yaw,
 * between server and client. The server publishes a frame with a positive version through the
 * NPC's sync method, and readSyncedFrame rebuilds a frame from the NPC's synced fields.
 * resolveClientFrame cleans an incoming frame against the state already held, and applyEntityFrame
 * writes a frame into the entity's rotation fields. isEntityAtFrame and isSyncedFrame check the
 * entity, or its synced fields, against a frame within 0.001. A version of zero or less means
 * there is no frame, so it is neither read nor published.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.animation.rotation.RotationMath
import cn.velvatec.npc.ai.rotation.RotationPose
import cn.velvatec.npc.entity.BlankNpcEntity
import kotlin.math.abs

object RotationDisplaySync {
    /**
     * Tolerance for treating an incoming current pose as equal to the one already held.
     */
    private const val SYNC_FRAME_EPSILON = 0.0001f
    private const val STABLE_EPSILON = 0.001f

    fun readSyncedFrame(npc: BlankNpcEntity, version: Int): SyncedRotationState? {
        // A non-positive version means nothing has been published, so there is no frame to read.
        if (version <= 0) {
            return null
        }
        return SyncedRotationState(
            version = version,
            frame = RotationDisplayFrame(
                previous = RotationPose(
                    rootYaw = npc.rotationSyncPreviousYaw,
                    bodyYaw = npc.rotationSyncPreviousBodyYaw,
                    headYaw = npc.rotationSyncPreviousHeadYaw,
                ),
                current = RotationPose(
                    rootYaw = npc.rotationSyncYaw,
                    bodyYaw = npc.rotationSyncBodyYaw,
                    headYaw = npc.rotationSyncHeadYaw,
                ),
            ),
        )
    }

    fun publishServerFrame(npc: BlankNpcEntity, frame: RotationDisplayFrame, version: Int) {
        // Only the server publishes. The arguments alternate previous and current values for root,
        // then body, then head.
        if (!npc.level().isClientSide && version > 0) {
            npc.syncRotationDisplay(
                version,
                frame.previous.rootYaw,
                frame.current.rootYaw,
                frame.previous.bodyYaw,
                frame.current.bodyYaw,
                frame.previous.headYaw,
                frame.current.headYaw,
            )
        }
    }

    fun resolveClientFrame(incoming: SyncedRotationState, currentState: SyncedRotationState): SyncedRotationState {
        val resolved = resolveFrame(incoming.frame, currentState.frame)
        return SyncedRotationState(
            version = incoming.version,
            frame = if (isRepeatedCurrentFrame(currentState, incoming.version, resolved)) {
                resolved.copy(previous = resolved.current)
            } else {
                resolved
            },
        )
    }

    fun applyEntityFrame(npc: BlankNpcEntity, frame: RotationDisplayFrame) {
        // Previous values go into the O fields and current values into the live fields.
        npc.yRotO = frame.previous.rootYaw
        npc.yRot = frame.current.rootYaw
        npc.yBodyRotO = frame.previous.bodyYaw
        npc.yBodyRot = frame.current.bodyYaw
        npc.yHeadRotO = frame.previous.headYaw
        npc.yHeadRot = frame.current.headYaw
    }

    fun isEntityAtFrame(npc: BlankNpcEntity, frame: RotationDisplayFrame): Boolean =
        closeEnough(npc.yRot, frame.current.rootYaw) &&
            closeEnough(npc.yRotO, frame.previous.rootYaw) &&
            closeEnough(npc.yBodyRot, frame.current.bodyYaw) &&
            closeEnough(npc.yBodyRotO, frame.previous.bodyYaw) &&
            closeEnough(npc.yHeadRot, frame.current.headYaw) &&
            closeEnough(npc.yHeadRotO, frame.previous.headYaw)

    fun isSyncedFrame(npc: BlankNpcEntity, frame: RotationDisplayFrame): Boolean =
        npc.rotationSyncVersion > 0 &&
            closeEnough(npc.rotationSyncYaw, frame.current.rootYaw) &&
            closeEnough(npc.rotationSyncPreviousYaw, frame.previous.rootYaw) &&
            closeEnough(npc.rotationSyncBodyYaw, frame.current.bodyYaw) &&
            closeEnough(npc.rotationSyncPreviousBodyYaw, frame.previous.bodyYaw) &&
            closeEnough(npc.rotationSyncHeadYaw, frame.current.headYaw) &&
            closeEnough(npc.rotationSyncPreviousHeadYaw, frame.previous.headYaw)

    private fun resolveFrame(incoming: RotationDisplayFrame, current: RotationDisplayFrame): RotationDisplayFrame {
        // Non-finite values fall back along a chain: root yaw to the held current root, body to
        // the resolved root, head to the resolved body, and each previous value to its resolved
        // current counterpart. Each yaw except the current root passes through
        // RotationMath.unwrapDegrees with that fallback as reference. For example, a NaN incoming
        // head yaw takes the resolved body yaw.
        val yaw = finiteOrFallback(incoming.current.rootYaw, current.current.rootYaw)
        val bodyYaw = RotationMath.unwrapDegrees(
            finiteOrFallback(incoming.current.bodyYaw, yaw),
            yaw,
        )
        val headYaw = RotationMath.unwrapDegrees(
            finiteOrFallback(incoming.current.headYaw, bodyYaw),
            bodyYaw,
        )
        val previousYaw = RotationMath.unwrapDegrees(finiteOrFallback(incoming.previous.rootYaw, yaw), yaw)
        val previousBodyYaw = RotationMath.unwrapDegrees(
            finiteOrFallback(incoming.previous.bodyYaw, bodyYaw),
            bodyYaw,
        )
        val previousHeadYaw = RotationMath.unwrapDegrees(
            finiteOrFallback(incoming.previous.headYaw, headYaw),
            headYaw,
        )
        return RotationDisplayFrame(
            previous = RotationPose(previousYaw, previousBodyYaw, previousHeadYaw),
            current = RotationPose(yaw, bodyYaw, headYaw),
        )
    }

    private fun isRepeatedCurrentFrame(
        currentState: SyncedRotationState,
        incomingVersion: Int,
        resolved: RotationDisplayFrame,
    ): Boolean =
        currentState.version == incomingVersion &&
            currentState.frame.current.rootYaw.closeEnough(resolved.current.rootYaw, SYNC_FRAME_EPSILON) &&
            currentState.frame.current.bodyYaw.closeEnough(resolved.current.bodyYaw, SYNC_FRAME_EPSILON) &&
            currentState.frame.current.headYaw.closeEnough(resolved.current.headYaw, SYNC_FRAME_EPSILON)

    private fun Float.closeEnough(other: Float, epsilon: Float): Boolean = abs(this - other) <= epsilon

    private fun closeEnough(left: Float, right: Float): Boolean = abs(left - right) <= STABLE_EPSILON

    private fun finiteOrFallback(value: Float, fallback: Float): Float =
        if (abs(value) <= Float.MAX_VALUE) {
            value
        } else {
            fallback
        }
}
