package cn.velvatec.physics.level

import cn.velvatec.physics.query.PhysicsQueryTypes
import cn.velvatec.physics.terrain.PhysicsTerrainUpdatePayload
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.neoforged.bus.api.SubscribeEvent
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent
import net.neoforged.neoforge.event.level.BlockEvent
import net.neoforged.neoforge.event.level.LevelEvent
import net.neoforged.neoforge.event.tick.LevelTickEvent
import net.neoforged.neoforge.network.PacketDistributor

/**
 * The read-only query view of this level's physics level,
 * or null when it has none.
 */
val Level.physicsQueryView: PhysicsQueryTypes?
    get() {
        // The physics level is looked up here, and its query view is returned unchanged.
        val physicsLevel = this.physicsLevel
        return physicsLevel.physicsQueryView
    }

/**
 * Joins the physics levels to the game: a loading level creates its physics level, each game tick
 * requests a physics step, an animated entity or player gets its physics tick while it is in the
 * level, a changed block rebuilds its terrain section and wakes the bodies near it (the server also
 * tells its clients), and an unloading level closes its physics level.
 */
object PhysicsLevelEventBridge {
    @SubscribeEvent
    fun onLevelLoad(event: LevelEvent.Load) {
        PhysicsLevels.of(event.level)
    }

    @SubscribeEvent
    fun onEntityJoin(event: EntityJoinLevelEvent) {
        PhysicsLevels.peek(event.level)?.registerBuiltInEntityPhysicsTick(event.entity)
    }

    @SubscribeEvent
    fun onEntityLeave(event: EntityLeaveLevelEvent) {
        PhysicsLevels.peek(event.level)?.unregisterEntityPhysicsTick(event.entity)
    }

    @SubscribeEvent
    fun onLevelTick(event: LevelTickEvent.Post) {
        PhysicsLevels.peek(event.level)?.requestStep()
    }

    @SubscribeEvent
    fun onNeighborNotify(event: BlockEvent.NeighborNotifyEvent) {
        val level = event.level
        onTerrainChanged(level, event.pos)
        if (level is ServerLevel) {
            PacketDistributor.sendToPlayersInDimension(level, PhysicsTerrainUpdatePayload(event.pos.immutable()))
        }
    }

    /**
     * Closed before it is forgotten: a step still running on the physics thread (an entity's
     * physics tick asks its level for the physics level) finds this one while close waits for it,
     * and does not create a new one that nothing would close.
     */
    @SubscribeEvent
    fun onLevelUnload(event: LevelEvent.Unload) {
        PhysicsLevels.peek(event.level)?.close()
        PhysicsLevels.remove(event.level)
    }

    /** A block at [pos] changed in [level]: refresh its terrain and wake the bodies near it. */
    fun onTerrainChanged(level: Level, pos: net.minecraft.core.BlockPos) {
        val physicsLevel = PhysicsLevels.peek(level) ?: return
        physicsLevel.markTerrainDirty(pos)
        physicsLevel.enqueuePhysicsTerrainMutation(pos, level.gameTime)
    }
}
