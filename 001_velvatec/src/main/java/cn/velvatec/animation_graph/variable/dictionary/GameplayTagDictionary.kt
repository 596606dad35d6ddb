package cn.velvatec.animation_graph.variable.dictionary

import java.util.concurrent.ConcurrentHashMap

/** The gameplay tag paths known at runtime: those registered in code and those of the local assets. */
object GameplayTagDictionary : PropertyDictionary {
    override val id = "GameplayTagDictionary"

    private val registeredTags = ConcurrentHashMap.newKeySet<String>()

    /**
     * Replaced whole rather than edited, and volatile so readers see the new set.
     */
    @Volatile
    private var localAssetTags: Set<String> = emptySet()

    override val entries: List<String>
        get() = (registeredTags + localAssetTags).sorted()

    override fun refresh() = DictionaryRegistry.notifyUpdated(id)

    fun registerTag(path: String) {
        // Notifies only when the tag is new.
        if (registeredTags.add(path)) refresh()
    }

    fun registerTags(paths: Collection<String>) {
        if (registeredTags.addAll(paths)) refresh()
    }

    /** Replaces the tags taken from the local assets. */
    fun replaceLocalAssetTags(paths: Collection<String>) {
        // toSet copies, so later changes to paths do not show here.
        localAssetTags = paths.toSet()
        refresh()
    }
}
