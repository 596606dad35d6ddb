/*
 * Exposes NPC rotation calls for Kotlin and Java callers by passing each one on to
 * NpcRotationCenter for writes and snapshots, or to NpcRotationQueries for yaw, visibility and
 * side checks.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.tools.util.Side
import net.minecraft.world.entity.Entity
import net.minecraft.world.phys.Vec3

object NpcRotationApi {
    @JvmStatic
    fun setImmediateYaw(npc: BlankNpcEntity?, yawDegrees: Float): Boolean =
        NpcRotationCenter.setImmediateYaw(npc, yawDegrees)

    /**
     * Returns null when the center has no frame for the NPC; otherwise copies only the current
     * root, body and head yaw out of that frame.
     */
    @JvmStatic
    fun snapshot(npc: BlankNpcEntity?): NpcRotationPoseSnapshot? =
        NpcRotationCenter.snapshot(npc)?.let {
            NpcRotationPoseSnapshot(
                rootYaw = it.current.rootYaw,
                bodyYaw = it.current.bodyYaw,
                headYaw = it.current.headYaw
            )
        }

    @JvmStatic
    fun bodyYaw(entity: Entity?): Float =
        NpcRotationQueries.bodyYaw(entity)

    @JvmStatic
    fun canSee(entity: Entity?, targetPos: Vec3?, rangeDegrees: Double, rotateY: Float): Boolean =
        NpcRotationQueries.canSee(entity, targetPos, rangeDegrees, rotateY)

    @JvmStatic
    fun targetSide(entity: Entity?, targetPos: Vec3?): Side =
        NpcRotationQueries.targetSide(entity, targetPos)

    @JvmStatic
    fun lateralSide(entity: Entity?, targetPos: Vec3?, invert: Boolean): Side =
        NpcRotationQueries.lateralSide(entity, targetPos, invert)
}
