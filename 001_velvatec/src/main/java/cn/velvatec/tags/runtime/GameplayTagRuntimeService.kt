/*
 * Runs tag add, remove and lookup for an owner, rewriting every caller-given source into the
 * state_tree: namespace before it reaches the registry's per-owner container. Writes create the
 * container on demand; has and read use find and answer false or an empty list when none exists.
 */
package cn.velvatec.tags.runtime

/**
 * GameplayTag 运行时动作服务。
 *
 * 该服务只编排 Source 级 ref 写入，不直接改变 GameplayTag 的业务语义。
 */
object GameplayTagRuntimeService {
    private const val SOURCE_PREFIX = "state_tree:"
    private const val DEFAULT_SOURCE = "default"

    @JvmStatic
    fun add(owner: Any?, tag: String, source: String): Boolean {
        val target = owner ?: return false
        val cleanSource = source.normalizeSource()
        val container = GameplayTagRuntimeRegistry.container(target)
        // A tag and source pair that is already present reports success without calling add again.
        if (container.sources(tag).contains(cleanSource)) {
            return true
        }
        return container.add(tag, cleanSource)
    }

    @JvmStatic
    fun remove(owner: Any?, tag: String, source: String): Boolean {
        val target = owner ?: return false
        return GameplayTagRuntimeRegistry.container(target).remove(tag, source.normalizeSource())
    }

    @JvmStatic
    fun has(owner: Any?, tag: String, exact: Boolean): Boolean {
        val container = GameplayTagRuntimeRegistry.find(owner) ?: return false
        return container.has(tag, exact)
    }

    @JvmStatic
    fun read(owner: Any?): List<String> {
        val container = GameplayTagRuntimeRegistry.find(owner)
        val names = container?.allNames() ?: emptySet()
        return names.sorted()
    }

    private fun String.normalizeSource(): String {
        // Blank sources map to "state_tree:default", and " x " becomes "state_tree:x".
        val cleanSource = trim().ifBlank { DEFAULT_SOURCE }
        return "$SOURCE_PREFIX$cleanSource"
    }
}
