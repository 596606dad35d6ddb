/*
 * Sends all rotation work for NPCs into one shared NpcRotationRuntime, so every caller's requests
 * land in the same runtime state. Each facing source is named by an owner string, passed in two
 * argument positions to either a continuous root-and-body request or a one-shot full request. The
 * cancel calls reuse the same string, so a cancel targets only that source's request. External
 * movement facing and external yaw share one owner string, differing only in request kind.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.ai.rotation.RotationRequest
import cn.velvatec.npc.ai.rotation.RotationRequestSpec
import cn.velvatec.npc.entity.BlankNpcEntity
import net.minecraft.world.phys.Vec3

object NpcRotationCenter {
    /**
     * Single instance shared by every call on this object, so tick, clear, submits, cancels and
     * snapshots all act on the same state.
     */
    private val runtime = NpcRotationRuntime()

    private const val MOVEMENT_FACING_OWNER = "movement_facing"

    private const val EXTERNAL_YAW_WRITER_OWNER = "external_yaw_writer"

    private const val ACTION_WINDOW_FACING_OWNER = "action_window_facing"

    private const val GRAPH_VIEW_FACING_OWNER = "graph_facing_view"

    /**
     * Default ttlTicks for both internal and external movement facing; callers may pass a
     * different value.
     */
    private const val MOVEMENT_FACING_TTL_TICKS = 4

    private const val GRAPH_FACING_TTL_TICKS = 4

    @JvmStatic
    fun tick(npc: BlankNpcEntity?): Boolean = runtime.tick(npc)

    @JvmStatic
    fun clear(npc: BlankNpcEntity?) {
        runtime.clear(npc)
    }

    @JvmStatic
    fun setImmediateYaw(npc: BlankNpcEntity?, yawDegrees: Float): Boolean =
        runtime.setImmediateYaw(npc, yawDegrees)

    /**
     * True for any NPC that is present and not removed, whether or not a rotation request is
     * active.
     */
    @JvmStatic
    fun shouldSkipVanillaHeadTurn(npc: BlankNpcEntity?): Boolean =
        npc != null && npc.isRemoved == false

    internal fun submit(npc: BlankNpcEntity?, spec: RotationRequestSpec): RotationRequest =
        runtime.submit(npc, spec)

    internal fun submitMovementFacing(npc: BlankNpcEntity?, yawDegrees: Float, ttlTicks: Int = MOVEMENT_FACING_TTL_TICKS): Boolean =
        runtime.submitRootBodyContinuous(
            npc,
            yawDegrees,
            MOVEMENT_FACING_OWNER,
            ttlTicks,
            MOVEMENT_FACING_OWNER,
        )

    internal fun submitGraphViewFacing(npc: BlankNpcEntity?, yawDegrees: Float, ttlTicks: Int = GRAPH_FACING_TTL_TICKS): Boolean =
        runtime.submitRootBodyContinuous(
            npc,
            yawDegrees,
            GRAPH_VIEW_FACING_OWNER,
            ttlTicks,
            GRAPH_VIEW_FACING_OWNER,
        )

    internal fun cancelMovementFacing(npc: BlankNpcEntity?): Boolean =
        runtime.cancelContinuous(npc, MOVEMENT_FACING_OWNER, MOVEMENT_FACING_OWNER)

    internal fun submitExternalMovementFacing(npc: BlankNpcEntity?, yawDegrees: Float, ttlTicks: Int = MOVEMENT_FACING_TTL_TICKS): Boolean =
        runtime.submitRootBodyContinuous(
            npc,
            yawDegrees,
            EXTERNAL_YAW_WRITER_OWNER,
            ttlTicks,
            EXTERNAL_YAW_WRITER_OWNER,
        )

    /**
     * Unlike the other facing submits, the lifetime is fixed at 4 ticks and the caller cannot
     * change it; a null speed is passed to the runtime unchanged.
     */
    internal fun submitActionWindowFacing(npc: BlankNpcEntity?, yawDegrees: Float, speedDegreesPerTick: Float? = null): Boolean =
        runtime.submitRootBodyContinuous(
            npc,
            yawDegrees,
            ACTION_WINDOW_FACING_OWNER,
            4,
            ACTION_WINDOW_FACING_OWNER,
            speedDegreesPerTick,
        )

    internal fun cancelActionWindowFacing(npc: BlankNpcEntity?): Boolean =
        runtime.cancelContinuous(npc, ACTION_WINDOW_FACING_OWNER, ACTION_WINDOW_FACING_OWNER)

    /**
     * Shares its owner string with submitExternalMovementFacing but submits a one-shot full
     * request rather than a continuous root-and-body one.
     */
    internal fun submitExternalYaw(npc: BlankNpcEntity?, yawDegrees: Float): Boolean =
        runtime.submitFullOneShot(
            npc,
            yawDegrees,
            EXTERNAL_YAW_WRITER_OWNER,
            EXTERNAL_YAW_WRITER_OWNER,
        )

    internal fun snapshot(npc: BlankNpcEntity?): RotationDisplayFrame? = runtime.snapshot(npc)

    @JvmStatic
    fun keepContinuousLookAtPosition(npc: BlankNpcEntity?, targetPos: Vec3?): Boolean =
        runtime.keepContinuousLookAtPosition(npc, targetPos)

    @JvmStatic
    fun stopContinuousLook(npc: BlankNpcEntity?, source: String): Boolean =
        runtime.stopContinuousLook(npc, source)
}
