package cn.velvatec.action.notifications.sound.client

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackEntry
import cn.velvatec.tools.storage.pack.LocalPackIndex

import java.util.Locale

/**
 * The sounds the local packs hold under others/sounds/<namespace>/...: each .ogg file is the
 * sound "<namespace>:<path without .ogg>", and any other file there is reported as an issue.
 */
object ActionSoundResourceCatalog {
    data class Issue(val fileName: String, val message: String)

    data class Snapshot(val identifiers: List<String>, val issues: List<Issue>)

    data class Option(val identifier: String, val label: String)

    /**
     * Each call rescans every pack; nothing is cached.
     */
    @JvmStatic
    fun identifiers(): List<String> = snapshot().identifiers

    /**
     * A sound defined in several packs, or repeated within one, collapses to one identifier, and
     * identifiers are sorted for a stable order.
     */
    @JvmStatic
    fun snapshot(): Snapshot {
        // A sorted set both removes duplicate identifiers and fixes their order.
        val identifiers = sortedSetOf<String>()
        val issues = mutableListOf<Issue>()
        packIds()
            .flatMap { LocalPackIndex.scanBoardEntries(it, LocalStorageBoard.OTHERS) }
            .filter { it.itemId == "sounds" || it.itemId.startsWith("sounds/") }
            .forEach { entry ->
                val identifier = identifierOf(entry)
                when {
                    // The extension check comes first and ignores case, so a file that is not .ogg
                    // is reported for its format even when it also has no namespace.
                    !entry.fileName.lowercase(Locale.ROOT).endsWith(".ogg") -> issues += Issue(entry.fileName, "仅支持 .ogg 格式")
                    identifier == null -> issues += Issue(entry.fileName, "声音文件须放在命名空间文件夹内")
                    else -> identifiers += identifier
                }
            }
        return Snapshot(identifiers.toList(), issues)
    }

    /** One option per identifier, in the given order, labelled by [displayName]. */
    @JvmStatic
    fun displayOptions(identifiers: List<String>): List<Option> =
        identifiers.map { Option(it, label(it)) }

    /** The label of a catalogued sound, or null when the value names no local sound. */
    @JvmStatic
    fun displayName(value: String): String? =
        value.trim().takeIf { it in snapshot().identifiers }?.let(::label)

    // "dbe:hit/sword" reads "hit/sword (dbe)".
    private fun label(identifier: String): String =
        "${identifier.substringAfter(':')} (${identifier.substringBefore(':')})"

    /**
     * "default" is always scanned first, and distinct() drops it if the index lists it again.
     */
    private fun packIds(): List<String> = (listOf("default") + LocalPackIndex.listPackIds()).distinct()

    // sounds/<namespace>/<folders...>/<file>.ogg; a file directly under sounds/ has no namespace.
    private fun identifierOf(entry: LocalPackEntry): String? {
        // itemId "sounds/dbe/hit" with "sword.ogg" gives folders [dbe, hit] and the identifier
        // "dbe:hit/sword". Dropping blank segments makes doubled slashes harmless.
        val folders = entry.itemId.split('/').drop(1).filter(String::isNotBlank)
        val namespace = folders.firstOrNull() ?: return null
        // Only the last extension is removed, so "a.b.ogg" gives the path "a.b".
        val path = (folders.drop(1) + entry.fileName.substringBeforeLast('.')).joinToString("/")
        return "$namespace:$path"
    }
}
