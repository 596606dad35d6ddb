package cn.velvatec.physics.level

import com.jme3.bullet.collision.PhysicsCollisionObject
import net.minecraft.client.multiplayer.ClientLevel
import net.minecraft.server.level.ServerLevel
import net.minecraft.world.level.Level
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/**
 * The physics level of each game level, created and started the first time it is asked for and
 * closed when the game level unloads (see PhysicsLevelEventBridge).
 */
object PhysicsLevels {
    private class Entry(val physicsLevel: PhysicsLevel) {
        val bodies: MutableMap<String, PhysicsCollisionObject> = ConcurrentHashMap()
    }

    /**
     * Weak keys let an unloaded game level be collected even if remove is never called for it.
     */
    private val entries: MutableMap<Level, Entry> = Collections.synchronizedMap(WeakHashMap())

    @JvmStatic
    fun of(level: Level): PhysicsLevel = entryOf(level).physicsLevel

    /** The bodies the game level itself owns, keyed by name. */
    @JvmStatic
    fun bodiesOf(level: Level): MutableMap<String, PhysicsCollisionObject> = entryOf(level).bodies

    /** The physics level of [level] if one was created, without creating it. */
    @JvmStatic
    fun peek(level: Level): PhysicsLevel? = entries[level]?.physicsLevel

    /** Forgets [level]'s physics level and returns it, for the caller to close. */
    @JvmStatic
    fun remove(level: Level): PhysicsLevel? = entries.remove(level)?.physicsLevel

    /**
     * This locks on the synchronized map itself, which is the lock its own calls use. Two threads
     * therefore never both create and start a physics level for one game level.
     */
    private fun entryOf(level: Level): Entry = synchronized(entries) {
        entries.getOrPut(level) {
            val physicsLevel = when (level) {
                is ServerLevel -> PhysicsServerLevel(level)
                is ClientLevel -> PhysicsClientLevel(level)
                else -> throw IllegalArgumentException("No physics level for ${level.javaClass.name}")
            }
            // The level is started inside the lock, before the entry is visible, so callers of
            // of() always get a started level. If creating or starting throws, no entry is stored.
            physicsLevel.start()
            Entry(physicsLevel)
        }
    }
}
