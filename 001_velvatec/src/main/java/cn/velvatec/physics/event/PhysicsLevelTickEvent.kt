package cn.velvatec.physics.event

import cn.velvatec.physics.level.PhysicsLevel
import net.neoforged.neoforge.event.level.LevelEvent

/** Tick event of a [PhysicsLevel], fired as [Pre] and [Post]; [level] is the [PhysicsLevel] being ticked. */
abstract class PhysicsLevelTickEvent(val level: PhysicsLevel) : LevelEvent(level.mcLevel) {
    /**
     * Pre and Post both pass the wrapped Minecraft level up to LevelEvent, so listeners can read
     * either level.
     */
    class Pre(level: PhysicsLevel) : PhysicsLevelTickEvent(level)
    class Post(level: PhysicsLevel) : PhysicsLevelTickEvent(level)
}
