package cn.velvatec.animation_graph.variable.dictionary

/** A named list of values the editors offer for a variable (animation names, tags, abilities ...). */
interface PropertyDictionary {
    /**
     * The key in DictionaryRegistry and the name a template slot's dictionaryType refers to.
     */
    val id: String
    /**
     * May be built lazily on read, so reading can trigger a refresh and its change event.
     */
    val entries: List<String>

    /** Rebuilds [entries] from their source. */
    fun refresh()
}
