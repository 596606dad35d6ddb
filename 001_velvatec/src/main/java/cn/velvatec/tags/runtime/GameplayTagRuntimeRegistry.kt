/*
 * Holds one GameplayTagRuntimeContainer per owner in a WeakHashMap behind one lock, so a container
 * appears on first write and can vanish once its owner is otherwise unreachable; find never
 * creates one.
 */
package cn.velvatec.tags.runtime

import java.util.WeakHashMap

/** 运行时容器只保存在内存中，随持有者的生命周期释放。 */
object GameplayTagRuntimeRegistry {
    private val lock = Any()

    private val containers = WeakHashMap<Any, GameplayTagRuntimeContainer>()

    @JvmStatic
    fun container(owner: Any): GameplayTagRuntimeContainer = synchronized(lock) {
        containers.getOrPut(owner) { GameplayTagRuntimeContainer() }
    }

    @JvmStatic
    fun find(owner: Any?): GameplayTagRuntimeContainer? = owner?.let { runtimeOwner ->
        synchronized(lock) { containers[runtimeOwner] }
    }

    @JvmStatic
    fun removeSource(owner: Any?, source: String): Set<String> {
        // A null owner or an owner with no container yields an empty set.
        val container = find(owner)
        return container?.removeSource(source) ?: emptySet()
    }

    internal fun clearForTests() {
        synchronized(lock) {
            containers.clear()
        }
    }
}
