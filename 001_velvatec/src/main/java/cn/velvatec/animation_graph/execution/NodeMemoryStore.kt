package cn.velvatec.animation_graph.execution

import java.util.concurrent.ConcurrentHashMap

/**
 * State nodes keep between update passes, keyed by node id and key. [stage] holds a value for the
 * current pass only, until [commitStaged] makes it readable as a stored value.
 */
class NodeMemoryStore {
    private val values = ConcurrentHashMap<String, Any>()
    private val staged = ConcurrentHashMap<String, Any>()

    @Suppress("UNCHECKED_CAST")
    fun <T> read(nodeId: String, key: String): T? = read(memoryKey(nodeId, key))

    @Suppress("UNCHECKED_CAST")
    fun <T> read(key: String): T? = (staged[key] ?: values[key]) as T?

    /** A null value removes the key. */
    fun write(nodeId: String, key: String, value: Any?) {
        val storeKey = memoryKey(nodeId, key)
        if (value == null) values.remove(storeKey) else values[storeKey] = value
    }

    fun stage(key: String, value: Any?) {
        if (value == null) staged.remove(key) else staged[key] = value
    }

    fun commitStaged() {
        values.putAll(staged)
        staged.clear()
    }

    fun clear() {
        values.clear()
        staged.clear()
    }

    private fun memoryKey(nodeId: String, key: String): String = "$nodeId::$key"
}
