package cn.velvatec.physics.level

import cn.velvatec.physics.query.PhysicsQueryTypes
import cn.velvatec.physics.terrain.PhysicsTerrainUpdatePayload
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import net.neoforged.bus.api.SubscribeEvent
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
 * Joins the physics levels to the game: each game tick requests a physics step, a changed block
 * rebuilds its terrain section and wakes the bodies near it (the server also tells its clients),
 * and an unloading level closes its physics level.
 */
object PhysicsLevelEventBridge {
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

    @SubscribeEvent
    fun onLevelUnload(event: LevelEvent.Unload) {
        PhysicsLevels.remove(event.level)?.close()
    }

    /** A block at [pos] changed in [level]: refresh its terrain and wake the bodies near it. */
    fun onTerrainChanged(level: Level, pos: net.minecraft.core.BlockPos) {
        val physicsLevel = PhysicsLevels.peek(level) ?: return
        physicsLevel.markTerrainDirty(pos)
        physicsLevel.enqueuePhysicsTerrainMutation(pos, level.gameTime)
    }
}
