package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.root.DbeStorageRoots
import java.nio.file.Path

/** Where local packs live on disk, and the one safe form of a pack id used in their paths. */
object LocalPackRoots {
    const val DEFAULT_PACK_ID: String = "default"

    /** The folder holding every pack, as a directory or a ZIP archive, under the mod's root. */
    fun root(): Path = DbeStorageRoots.root().resolve("packs").toAbsolutePath().normalize()

    /**
     * Keeps letters, digits, '_', '-' and '.'; every other character becomes '_'. A blank id, or
     * one that would name the root or its parent, falls back to the default pack.
     */
    fun safePackId(raw: String): String {
        // Example: "My Pack/../x" becomes "My_Pack_.._x". Non-ASCII letters and digits are kept as
        // well.
        val cleaned = raw.trim().map { c ->
            if (c.isLetterOrDigit() || c == '_' || c == '-' || c == '.') c else '_'
        }.joinToString("")
        // Ids made only of dots, such as "." or "..", would resolve to the packs folder or its
        // parent when used as a path.
        return if (cleaned.isBlank() || cleaned.all { it == '.' }) DEFAULT_PACK_ID else cleaned
    }

    /** The folder holding the pack's content (pack.json and files/): the directory or the ZIP's view. */
    fun packRoot(packId: String): Path = LocalPackAccess.contentRoot(safePackId(packId))

    /** Creates the pack as a directory when it is missing and returns its content root. */
    fun ensurePack(packId: String): Path = LocalPackAccess.ensurePack(safePackId(packId))

    /** The directory or ZIP file that holds the pack. */
    fun physicalPackPath(packId: String): Path =
        LocalPackAccess.physicalPath(safePackId(packId)) ?: LocalPackAccess.archivePath(safePackId(packId))

    /** The pack's work folder for drafts, operations and views that never go into the pack. */
    fun workRoot(packId: String): Path = LocalPackAccess.workRoot(safePackId(packId))

    /** The kind of container holding the pack ("directory" or "zip"), or "" when it does not exist. */
    fun container(packId: String): String = LocalPackAccess.kind(safePackId(packId))?.name?.lowercase().orEmpty()
}
