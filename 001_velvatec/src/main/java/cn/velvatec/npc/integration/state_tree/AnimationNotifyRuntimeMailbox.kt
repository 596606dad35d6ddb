package cn.velvatec.npc.integration.state_tree

import cn.velvatec.animation.playback.notify.AnimationNotifyDispatchEvent
import java.util.ArrayDeque
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.minecraft.world.entity.Entity

/**
 * Keeps the animation notifies each entity fired recently, so a blueprint "wait for animation
 * notify" node can find one that fired before it started waiting. Entries are kept per entity, the
 * newest MAX_ENTRIES and at most MAX_AGE_TICKS old; the oldest match is taken first.
 */
object AnimationNotifyRuntimeMailbox {
    private const val MAX_ENTRIES = 64
    private const val MAX_AGE_TICKS = 200L

    class Entry(
        val notifyName: String,
        val notifyKey: String,
        val instanceId: String?,
        val phase: String,
        val gameTime: Long,
        val payload: Map<String, Any?>,
    ) {
        /** Tasks that consumed this entry; it stays visible to every other task. */
        internal val consumedBy: MutableSet<String> = HashSet()
    }

    /**
     * Each deque is its own lock for record and match.
     */
    private val entriesByEntity = ConcurrentHashMap<UUID, ArrayDeque<Entry>>()

    @JvmStatic
    fun record(entity: Entity, event: AnimationNotifyDispatchEvent) {
        val entries = entriesByEntity.computeIfAbsent(entity.uuid) { ArrayDeque() }
        synchronized(entries) {
            entries.addLast(
                Entry(event.notifyName, event.notifyKey, event.notifyInstanceId, event.phase.name, event.gameTime, event.payload)
            )
            // The cap is applied first. Then entries more than 200 ticks older than the new event
            // go, so a notify at 1000 drops those before 800.
            while (entries.size > MAX_ENTRIES) entries.removeFirst()
            // Age is measured only when a new notify arrives; with no new notifies, old entries
            // stay matchable.
            entries.removeIf { event.gameTime - it.gameTime > MAX_AGE_TICKS }
        }
    }

    @JvmStatic
    fun clear(uuid: UUID) {
        // Drops the entity's whole history, including the consumed marks of every task.
        entriesByEntity.remove(uuid)
    }

    /**
     * The oldest entry of this entity that matches: name (notify name or key; blank for any),
     * phase ("any" or blank for any), instance id (blank for any), fired at or after startTick, not
     * yet consumed by taskId, and, when payloadKey is set, carrying that key (with payloadValue,
     * when that is set too). With consume the entry is used up: for this task only when a task id
     * is given, otherwise for everyone.
     */
    @JvmStatic
    fun match(
        entity: Entity?,
        name: String?,
        phase: String?,
        instanceId: String?,
        startTick: Long,
        taskId: String?,
        consume: Boolean,
        payloadKey: String?,
        payloadValue: String?,
    ): Entry? {
        val entries = entity?.let { entriesByEntity[it.uuid] } ?: return null
        // A null task id is treated as no task.
        val task = taskId.orEmpty()
        synchronized(entries) {
            // Entries are appended in firing order, so the first match is the oldest.
            val entry = entries.firstOrNull { entry ->
                (name.isNullOrBlank() || entry.notifyName == name || entry.notifyKey == name) &&
                    (phase.isNullOrBlank() || phase.equals("any", ignoreCase = true) || entry.phase.equals(phase, ignoreCase = true)) &&
                    (instanceId.isNullOrBlank() || entry.instanceId == instanceId) &&
                    entry.gameTime >= startTick &&
                    (task.isEmpty() || task !in entry.consumedBy) &&
                    payloadMatches(entry, payloadKey, payloadValue)
            } ?: return null
            if (consume) {
                // Without a task the entry is removed for every waiter. With a task, only that
                // task stops seeing it.
                if (task.isEmpty()) entries.remove(entry) else entry.consumedBy.add(task)
            }
            return entry
        }
    }

    private fun payloadMatches(entry: Entry, key: String?, value: String?): Boolean {
        if (key.isNullOrBlank()) return true
        val actual = entry.payload[key] ?: return false
        // Compared as text, so the payload value 3 matches "3", but 3.0 matches only "3.0".
        return value.isNullOrBlank() || actual.toString() == value
    }
}
