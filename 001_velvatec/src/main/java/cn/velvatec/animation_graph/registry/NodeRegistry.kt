package cn.velvatec.animation_graph.registry

import cn.velvatec.animation_graph.instance.NodeInstance
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass

/** Node implementations by implementation id, as node definitions name them. */
object NodeRegistry {
    private val nodeClasses = ConcurrentHashMap<String, KClass<out NodeInstance>>()

    /**
     * A copy, so callers never see later registrations while they iterate.
     */
    val allRegisteredIds: Set<String>
        get() = nodeClasses.keys.toSet()

    fun register(implId: String, nodeClass: KClass<out NodeInstance>) {
        // A second registration under the same id replaces the first.
        nodeClasses[implId] = nodeClass
    }

    fun isRegistered(implId: String): Boolean = nodeClasses.containsKey(implId)

    /** The class registered under [implId], or null. */
    fun nodeClassOf(implId: String): Class<out NodeInstance>? = nodeClasses[implId]?.java

    /** A new node of the implementation registered under [implId], or null when none is. */
    fun create(implId: String): NodeInstance? {
        val nodeClass = nodeClasses[implId] ?: return null
        // The implementation needs a no-argument constructor, or this throws. Making it accessible
        // lets a private constructor be used.
        val constructor = nodeClass.java.getDeclaredConstructor()
        constructor.isAccessible = true
        return constructor.newInstance()
    }
}
