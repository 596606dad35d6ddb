/*
 * Keeps one continuous look target per server-side NPC in a concurrent map keyed by the NPC's
 * UUID, and turns that target into a world point on demand. The lookAt methods check the NPC and
 * the target, replace any earlier target for that NPC and log the outcome. stop and clear remove
 * the target, and stop also reports whether one was there. resolveTargetPoint is the read path: it
 * resolves the stored target against the NPC's level and drops it when that yields null, which
 * only an entity target can do. Every call except clear rejects NPCs that are client-side, removed
 * or dead.
 */
package cn.velvatec.npc.ai.rotation.runtime

import cn.velvatec.npc.DbeNpc
import cn.velvatec.npc.entity.BlankNpcEntity
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.phys.Vec3

/**
 * Runtime holder for DBE NPC continuous staring targets, keyed by NPC UUID.
 */
object NpcRotationStaring {
    /**
     * The map can be reached from more than one thread, hence ConcurrentHashMap. It holds at most
     * one target per NPC UUID, so any new lookAt overwrites the old target, whatever its type.
     */
    private val targets = ConcurrentHashMap<UUID, ContinuousLookTarget>()

    fun lookAtEntity(npc: BlankNpcEntity?, target: LivingEntity?, source: String): Boolean {
        // Only the target's UUID is stored, so the entity is looked up again on every resolve and
        // may vanish later.
        if (!canAccept(npc) || target == null || target.isRemoved || !target.isAlive) {
            logSet(npc, source, "entity", target?.uuid?.toString(), false, "invalid_target")
            return false
        }
        // requireNotNull cannot throw here, because canAccept has already returned false for a
        // null NPC.
        targets[requireNotNull(npc).uuid] = ContinuousLookTarget.EntityTarget(target.uuid)
        logSet(npc, source, "entity", target.uuid.toString(), true, "ok")
        return true
    }

    fun lookAtPosition(npc: BlankNpcEntity?, targetPos: Vec3?, source: String): Boolean {
        // isUsable rejects a vector with any NaN or infinite component.
        if (!canAccept(npc) || targetPos == null || !targetPos.isUsable()) {
            logSet(npc, source, "position", targetPos?.toString(), false, "invalid_target")
            return false
        }
        targets[requireNotNull(npc).uuid] = ContinuousLookTarget.PositionTarget(targetPos)
        logSet(npc, source, "position", targetPos.toString(), true, "ok")
        return true
    }

    fun lookAtBlock(npc: BlankNpcEntity?, blockPos: BlockPos?, source: String): Boolean {
        if (!canAccept(npc) || blockPos == null) {
            logSet(npc, source, "block", blockPos?.toString(), false, "invalid_target")
            return false
        }
        // Storing the immutable form means a MutableBlockPos that the caller keeps reusing cannot
        // move the stored target.
        targets[requireNotNull(npc).uuid] = ContinuousLookTarget.BlockTarget(blockPos.immutable())
        logSet(npc, source, "block", blockPos.toString(), true, "ok")
        return true
    }

    fun stop(npc: BlankNpcEntity?, source: String): Boolean {
        if (!canAccept(npc)) {
            logStop(npc, source, false, "invalid_npc")
            return false
        }
        // Returns true only when a target existed. A rejected NPC and an absent entry both return
        // false, but they are logged with different reasons.
        val removed = targets.remove(requireNotNull(npc).uuid) != null
        logStop(npc, source, removed, if (removed) "removed" else "not_found")
        return removed
    }

    /**
     * Unlike stop, this skips the canAccept check and logging, so it also removes entries for NPCs
     * that are removed, dead or client-side.
     */
    fun clear(npc: BlankNpcEntity?) {
        if (npc == null) {
            return
        }
        targets.remove(npc.uuid)
    }

    /** Resolves the current point for continuous staring; drops the target once it can no longer be resolved. */
    fun resolveTargetPoint(npc: BlankNpcEntity?): Vec3? {
        if (!canAccept(npc)) {
            return null
        }
        val safeNpc = requireNotNull(npc)
        // When no target is stored, this returns null without logging.
        val target = targets[safeNpc.uuid] ?: return null
        val point = target.resolve(safeNpc)
        if (point == null) {
            // The two-argument remove deletes the entry only if it still maps to this same target,
            // so a target set by another thread between the read and this removal survives.
            targets.remove(safeNpc.uuid, target)
            DbeNpc.LOGGER.info(
                "rotation.staring target=expired npc={} storedType={}",
                safeNpc.uuid,
                target.typeName,
            )
        }
        return point
    }

    private fun canAccept(npc: BlankNpcEntity?): Boolean =
        npc != null && !npc.level().isClientSide && !npc.isRemoved && npc.isAlive

    /**
     * Comparisons with NaN are false and infinities exceed Double.MAX_VALUE, so this is true only
     * when every component is finite. For example, (1, NaN, 0) fails.
     */
    private fun Vec3.isUsable(): Boolean =
        abs(x) <= Double.MAX_VALUE && abs(y) <= Double.MAX_VALUE && abs(z) <= Double.MAX_VALUE

    private fun logSet(
        npc: BlankNpcEntity?,
        source: String,
        targetType: String,
        target: String?,
        accepted: Boolean,
        reason: String,
    ) {
        // Accepted sets log at debug level only, inside a guard so the message is not built when
        // debug is off. Rejections always log at info.
        if (accepted) {
            if (DbeNpc.LOGGER.isDebugEnabled) {
                DbeNpc.LOGGER.debug(
                    "rotation.staring target=set source={} npc={} targetType={} target={} accepted=true reason={}",
                    source,
                    npc?.uuid,
                    targetType,
                    target,
                    reason,
                )
            }
            return
        }
        DbeNpc.LOGGER.info(
            "rotation.staring target=set source={} npc={} targetType={} target={} accepted=false reason={}",
            source,
            npc?.uuid,
            targetType,
            target,
            reason,
        )
    }

    private fun logStop(npc: BlankNpcEntity?, source: String, removed: Boolean, reason: String) {
        DbeNpc.LOGGER.info(
            "rotation.staring target=stop source={} npc={} removed={} reason={}",
            source,
            npc?.uuid,
            removed,
            reason,
        )
    }

    private sealed interface ContinuousLookTarget {
        val typeName: String

        fun resolve(npc: BlankNpcEntity): Vec3?

        data class EntityTarget(val entityId: UUID) : ContinuousLookTarget {
            override val typeName: String = "entity"

            override fun resolve(npc: BlankNpcEntity): Vec3? {
                // Yields null when the level is not a ServerLevel, when no entity has that UUID,
                // or when the entity is not a LivingEntity. Each of these makes resolveTargetPoint
                // drop the target.
                val target = (npc.level() as? ServerLevel)?.getEntity(entityId) as? LivingEntity ?: return null
                return target.takeIf { !it.isRemoved && it.isAlive }?.position()
            }
        }

        data class PositionTarget(val pos: Vec3) : ContinuousLookTarget {
            override val typeName: String = "position"

            /**
             * This never returns null, so a position target stays until stop, clear or a
             * replacement.
             */
            override fun resolve(npc: BlankNpcEntity): Vec3 = pos
        }

        data class BlockTarget(val pos: BlockPos) : ContinuousLookTarget {
            override val typeName: String = "block"

            /**
             * atCenterOf adds 0.5 to each coordinate, so block (2, 64, -3) resolves to (2.5, 64.5,
             * -2.5).
             */
            override fun resolve(npc: BlankNpcEntity): Vec3 = Vec3.atCenterOf(pos)
        }
    }
}
