/*
 * Keeps a field map for each (target, attacker) pair of UUIDs and expires it 1.5 seconds after it
 * is stored. Writes go through put, which copies the map via HitboxCustomFields.fromMap and first
 * drops every expired entry. Readers either look up one exact pair or take the newest live entry
 * for a target. take returns the same result as peek and leaves the entry in place.
 */
package cn.velvatec.gas.hitbox

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import net.minecraft.world.entity.Entity

/**
 * Hitbox 命中前短生命周期预览缓存。
 *
 * 用 attacker/target UUID + 极短 TTL 做弱关联。
 */
object HitboxAttackPreviewCache {

    private data class Key(
        val target: UUID,
        val attacker: UUID,
    )

    private data class Entry(
        val fields: Map<String, Any?>,
        val createdAtNanos: Long,
        val expiresAtNanos: Long,
    )

    private val entries = ConcurrentHashMap<Key, Entry>()
    /**
     * 1_500_000_000 nanoseconds is 1.5 seconds, counted on System.nanoTime.
     */
    private const val TTL_NANOS = 1_500_000_000L

    @JvmStatic
    fun put(target: Entity?, attacker: Entity?, fields: Map<String, Any?>) {
        put(target?.uuid, attacker?.uuid, fields)
    }

    internal fun put(target: UUID?, attacker: UUID?, fields: Map<String, Any?>) {
        if (target == null || attacker == null) return
        val now = System.nanoTime()
        // The purge runs on each write, so stale pairs do not pile up between reads.
        entries.entries.removeIf { it.value.expiresAtNanos <= now }
        val key = Key(target, attacker)
        // An empty map deletes the pair's entry instead of storing an empty one.
        if (fields.isEmpty()) {
            entries.remove(key)
            return
        }
        entries[key] = Entry(
            fields = HitboxCustomFields.fromMap(fields),
            createdAtNanos = now,
            expiresAtNanos = now + TTL_NANOS
        )
    }

    @JvmStatic
    fun take(target: Entity?, attacker: Entity?): Map<String, Any?> =
        peek(target, attacker)

    @JvmStatic
    fun peek(target: Entity?, attacker: Entity?): Map<String, Any?> =
        peek(target?.uuid, attacker?.uuid)

    @JvmStatic
    fun peekLatest(target: Entity?): Map<String, Any?> =
        peekLatest(target?.uuid)

    internal fun peek(target: UUID?, attacker: UUID?): Map<String, Any?> {
        if (target == null || attacker == null) return emptyMap()
        val entry = entries[Key(target, attacker)] ?: return emptyMap()
        // Reads never remove anything; an expired entry just reads as empty until the next purge.
        return if (System.nanoTime() <= entry.expiresAtNanos) entry.fields else emptyMap()
    }

    internal fun peekLatest(target: UUID?): Map<String, Any?> {
        if (target == null) return emptyMap()
        val now = System.nanoTime()
        entries.entries.removeIf { it.value.expiresAtNanos <= now }
        // If attacker A was stored at t=0 and attacker B at t=1s, this returns B's fields.
        val latest = entries.asSequence()
            .filter { it.key.target == target && it.value.expiresAtNanos > now }
            .maxByOrNull { it.value.createdAtNanos }
        return latest?.value?.fields ?: emptyMap()
    }

    internal fun clear() {
        entries.clear()
    }
}
