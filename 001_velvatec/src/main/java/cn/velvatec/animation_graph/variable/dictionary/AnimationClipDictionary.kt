package cn.velvatec.animation_graph.variable.dictionary

import cn.velvatec.animation.asset.AnimationClipSet
import cn.velvatec.model.ModelIndex
import java.util.concurrent.ConcurrentHashMap

/**
 * The animation names of the loaded clip sets ([AnimationClipSet.ORIGINS]), with the pack files
 * each animation of a model was read from.
 */
object AnimationClipDictionary : PropertyDictionary {
    /** The source group of an animation name that several files of one model declare. */
    const val DUPLICATE_GROUP = "重复名称"

    override val id = "AnimationClipDictionary"

    /**
     * Volatile so a list built on one thread is seen whole by readers on other threads.
     */
    @Volatile
    private var cachedEntries: List<String> = emptyList()

    /**
     * Model to animation name to the files declaring it, in recording order.
     */
    private val sources = ConcurrentHashMap<ModelIndex, MutableMap<String, MutableList<String>>>()

    override val entries: List<String>
        get() {
            // An empty cache is rebuilt once clips are loaded; a filled cache stays as it is until
            // refresh runs again.
            if (cachedEntries.isEmpty() && AnimationClipSet.ORIGINS.isNotEmpty()) refresh()
            return cachedEntries
        }

    /**
     * The entries property already compiles to getEntries(), so this function needs another JVM
     * name.
     */
    @JvmName("readEntries")
    fun getEntries(): List<String> = entries

    override fun refresh() {
        // Names from all models, merged and sorted: A {idle, walk} and B {walk, run} give [idle,
        // run, walk].
        cachedEntries = AnimationClipSet.ORIGINS.values.flatMap { it.animations.keys }.distinct().sorted()
        // Notifies even when the list is unchanged.
        DictionaryRegistry.notifyUpdated(id)
    }

    /** The animation names of [modelIndex], sorted; null when its clips are not loaded. */
    fun getEntriesForModel(modelIndex: ModelIndex): List<String>? =
        AnimationClipSet.ORIGINS[modelIndex]?.animations?.keys?.sorted()

    /**
     * Clears the recorded files only; the cached names are kept.
     */
    fun clearSources() = sources.clear()

    /** Records that [fileName] declares [animationNames] for [modelIndex]. */
    fun recordSources(modelIndex: ModelIndex, fileName: String, animationNames: Collection<String>) {
        // The inner map is concurrent but the file lists are plain, so every read and write of a
        // list locks it.
        val byName = sources.computeIfAbsent(modelIndex) { ConcurrentHashMap() }
        animationNames.forEach { name ->
            val files = byName.computeIfAbsent(name) { mutableListOf() }
            // Recording a file twice counts it once, so re-reading one file never marks its names
            // as duplicates.
            synchronized(files) { if (fileName !in files) files += fileName }
        }
    }

    /** The source files by animation name of [modelIndex]. */
    fun getSourceFilesForModel(modelIndex: ModelIndex): Map<String, List<String>> =
        sources[modelIndex]?.mapValues { (_, files) -> synchronized(files) { files.toList() } }.orEmpty()

    /** The file [animationName] comes from, or [DUPLICATE_GROUP] when several files declare it. */
    fun sourceGroupFor(modelIndex: ModelIndex, animationName: String): String? {
        // Null when this name was never recorded for the model.
        val files = getSourceFilesForModel(modelIndex)[animationName] ?: return null
        // walk from both a.json and b.json gives [DUPLICATE_GROUP]; from a.json alone it gives
        // "a.json".
        return if (files.size > 1) DUPLICATE_GROUP else files.firstOrNull()
    }

    /** By model, the animation names several files declare, with those files. */
    fun duplicateAnimations(): Map<ModelIndex, Map<String, List<String>>> =
        sources.keys.associateWith { model ->
            getSourceFilesForModel(model).filterValues { it.size > 1 }
        }.filterValues { it.isNotEmpty() }
}
