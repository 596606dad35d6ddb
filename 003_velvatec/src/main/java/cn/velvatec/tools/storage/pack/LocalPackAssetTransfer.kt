/*
 * Moves asset folders between pack roots on disk. Every access runs inside LocalPackAccess.read or
 * mutate for one pack. Pack ids pass through LocalPackRoots.safePackId, and asset ids become paths
 * through assetFolder, which throws for ids that leave their board directory. execute snapshots
 * the source into memory, writes the copy and then deletes the source for a move. On failure it
 * undoes the partial target or restores the source and rethrows. executeBatch and revertBatch
 * build batches on top of execute, and references finds related assets to add to such a batch.
 */
package cn.velvatec.tools.storage.pack

import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path

/**
 * Copies, moves and renames whole assets (an item folder under files/<board>) inside a pack and
 * between packs.
 */
object LocalPackAssetTransfer {
    /**
     * COPY keeps the source, and MOVE deletes it only after the copy is fully written.
     */
    enum class Mode { COPY, MOVE }

    /** One asset to copy or move; name, when set, becomes the copy's display name. */
    data class Request(
        val board: LocalStorageBoard,
        val sourcePackId: String,
        val sourceAssetId: String,
        val targetPackId: String,
        val targetAssetId: String,
        val mode: Mode,
        val name: String? = null,
    )

    /** An asset of the same pack that another asset names in its files. */
    data class Reference(val board: LocalStorageBoard, val assetId: String)

    /** The asset's official folder, or null when it does not exist. */
    fun officialPath(packId: String, board: LocalStorageBoard, assetId: String): Path? =
        LocalPackAccess.read(LocalPackRoots.safePackId(packId)) { session ->
            assetFolder(session.packRoot, board, assetId).takeIf(Files::exists)
        }

    fun exists(board: LocalStorageBoard, packId: String, assetId: String): Boolean =
        officialPath(packId, board, assetId) != null

    /** Renames an asset inside one pack; the new id must be free. */
    fun rename(board: LocalStorageBoard, packId: String, sourceAssetId: String, targetAssetId: String) {
        LocalPackAccess.mutate(LocalPackRoots.safePackId(packId)) { session ->
            val source = assetFolder(session.packRoot, board, sourceAssetId)
            val target = assetFolder(session.packRoot, board, targetAssetId)
            require(Files.exists(source)) { "Asset does not exist: $sourceAssetId" }
            require(!Files.exists(target)) { "Asset already exists: $targetAssetId" }
            // Creates the intermediate folders a nested id needs before moving.
            Files.createDirectories(target.parent)
            Files.move(source, target)
            // Removes folders the move left empty, up to but not including the pack root.
            pruneEmptyParents(source.parent, session.packRoot)
        }
    }

    /** Copies the asset into the target pack, then for a move deletes it from the source pack. */
    fun execute(request: Request) {
        val sourcePack = LocalPackRoots.safePackId(request.sourcePackId)
        val targetPack = LocalPackRoots.safePackId(request.targetPackId)
        // The whole source is read into memory before the target is touched. A null from read is
        // reported as a missing source pack.
        val files = requireNotNull(LocalPackAccess.read(sourcePack) { session ->
            val folder = assetFolder(session.packRoot, request.board, request.sourceAssetId)
            require(Files.exists(folder)) { "Asset does not exist: ${request.sourceAssetId}" }
            snapshot(folder)
        }) { "Local pack does not exist: $sourcePack" }
        LocalPackAccess.mutate(targetPack) { session ->
            val target = assetFolder(session.packRoot, request.board, request.targetAssetId)
            // Refusing an existing target means the cleanup below only deletes files this call
            // wrote.
            require(!Files.exists(target)) { "Asset already exists: ${request.targetAssetId}" }
            try {
                files.forEach { (relative, bytes) ->
                    val file = if (relative.isEmpty()) target else target.resolve(relative)
                    Files.createDirectories(file.parent)
                    Files.write(file, bytes)
                }
                // The display name is applied only after every file exists.
                request.name?.let { rename -> writeDisplayName(target, rename) }
            } catch (failure: Throwable) {
                // Cleanup errors are attached to the original failure as suppressed exceptions, so
                // the caller still sees the first cause.
                runCatching {
                    deleteTree(target)
                    pruneEmptyParents(target.parent, session.packRoot)
                }.onFailure(failure::addSuppressed)
                throw failure
            }
        }
        // For a move, the source is deleted only after the copy succeeded.
        if (request.mode == Mode.MOVE) {
            try {
                LocalPackAccess.mutate(sourcePack) { session ->
                    val source = assetFolder(session.packRoot, request.board, request.sourceAssetId)
                    deleteTree(source)
                    pruneEmptyParents(source.parent, session.packRoot)
                }
            } catch (failure: Throwable) {
                // If deleting the source fails partway, the snapshot is written back and the new
                // copy is removed by reverting it as a COPY.
                runCatching {
                    LocalPackAccess.mutate(sourcePack) { session ->
                        writeSnapshot(assetFolder(session.packRoot, request.board, request.sourceAssetId), files)
                    }
                    revertBatch(listOf(request.copy(mode = Mode.COPY)))
                }.onFailure(failure::addSuppressed)
                throw failure
            }
        }
    }

    /** Runs the requests in order; when one fails, the ones already done are reverted. */
    fun executeBatch(requests: List<Request>) {
        // Only finished requests are recorded; a request that fails inside execute handles its own
        // cleanup.
        val done = mutableListOf<Request>()
        try {
            requests.forEach { request ->
                execute(request)
                done += request
            }
        } catch (failure: Throwable) {
            runCatching { revertBatch(done) }.onFailure(failure::addSuppressed)
            throw failure
        }
    }

    /** Undoes executed requests, last first: a copy is deleted, a move is moved back. */
    fun revertBatch(requests: List<Request>) {
        // Undoes in reverse order. Example: done = [A copy, B move] first moves B back, then
        // deletes A.
        requests.asReversed().forEach { request ->
            when (request.mode) {
                // A copy is undone by deleting the target and any parents left empty.
                Mode.COPY -> LocalPackAccess.mutate(LocalPackRoots.safePackId(request.targetPackId)) { session ->
                    val target = assetFolder(session.packRoot, request.board, request.targetAssetId)
                    deleteTree(target)
                    pruneEmptyParents(target.parent, session.packRoot)
                }
                // A move is undone by a new MOVE with source and target swapped, which goes
                // through the same snapshot and cleanup path.
                Mode.MOVE -> execute(
                    Request(
                        request.board,
                        request.targetPackId,
                        request.targetAssetId,
                        request.sourcePackId,
                        request.sourceAssetId,
                        Mode.MOVE,
                    ),
                )
            }
        }
    }

    /**
     * Other assets of the same pack whose id appears as a string in this asset's JSON files, so a
     * transfer can bring them along.
     */
    fun references(board: LocalStorageBoard, packId: String, assetId: String): List<Reference> =
        LocalPackAccess.read(LocalPackRoots.safePackId(packId)) { session ->
            val folder = assetFolder(session.packRoot, board, assetId)
            // A missing asset has no references. orEmpty turns a null from read into an empty
            // list.
            if (!Files.exists(folder)) return@read emptyList()
            // A linked set keeps first-seen order and drops repeated strings before the board
            // lookups.
            val strings = linkedSetOf<String>()
            // A single-file asset has the key "", so the asset path's own .json suffix decides
            // whether it is parsed. Files that fail to parse are skipped.
            snapshot(folder).forEach { (relative, bytes) ->
                if (relative.endsWith(".json") || folder.fileName.toString().endsWith(".json")) {
                    runCatching { collectStrings(JsonParser.parseString(bytes.toString(Charsets.UTF_8)), strings) }
                }
            }
            // Each string is tried as an id on every writable board. Example: "mod:walk" becomes
            // Reference(ANIMATION_GRAPH, "mod:walk") when that folder exists.
            strings.flatMap { value ->
                LocalStorageBoard.entries.filter { it != LocalStorageBoard.OTHERS }.mapNotNull { candidate ->
                    val path = runCatching { assetFolder(session.packRoot, candidate, value) }.getOrNull()
                    // A string that escapes a board makes assetFolder throw, leaving path null, so
                    // it is dropped. The asset itself is never listed.
                    Reference(candidate, value).takeIf {
                        path != null && Files.exists(path) && !(candidate == board && value == assetId)
                    }
                }
            }.distinct()
        }.orEmpty()

    /**
     * Resolves under files/<board directory>, made absolute and normalized. A result outside that
     * directory, or equal to it, throws IllegalArgumentException.
     */
    private fun assetFolder(packRoot: Path, board: LocalStorageBoard, assetId: String): Path {
        val boardRoot = packRoot.resolve(LocalPackLayout.FILES_DIR).resolve(LocalPackLayout.boardDirectory(board))
            .toAbsolutePath().normalize()
        val folder = boardRoot.resolve(LocalPackLayout.safeRelativePath(relativeAssetPath(board, assetId))).normalize()
        require(folder.startsWith(boardRoot) && folder != boardRoot) { "Asset id escapes its board: $assetId" }
        return folder
    }

    /**
     * Where an id lives inside its board, as the board's own store lays it out: animation graphs
     * by path without the "animation_graphs/" prefix, state trees outside dbe_npc under
     * namespaces/<namespace>, any other namespaced id as "<namespace>/<path>".
     */
    private fun relativeAssetPath(board: LocalStorageBoard, assetId: String): String {
        // An id without ':' is used as the path unchanged.
        val namespace = assetId.substringBefore(':', "")
        val path = assetId.substringAfter(':')
        if (namespace.isEmpty()) return assetId
        // Example: on STATE_TREE, "dbe_npc:guard" maps to guard and "mod:boss" to
        // namespaces/mod/boss. On ANIMATION_GRAPH, "mod:animation_graphs/run" maps to run.
        return when (board) {
            LocalStorageBoard.ANIMATION_GRAPH -> path.removePrefix("animation_graphs/")
            LocalStorageBoard.STATE_TREE -> if (namespace == "dbe_npc") path else "namespaces/$namespace/$path"
            else -> "$namespace/$path"
        }
    }

    /** Relative path to bytes of every file under the folder ("" for a single file). */
    private fun snapshot(folder: Path): Map<String, ByteArray> {
        // A single file is keyed "", which execute and writeSnapshot turn back into the path
        // itself.
        if (Files.isRegularFile(folder)) return mapOf("" to Files.readAllBytes(folder))
        // Keys use '/' on every platform, so target.resolve gives the same layout.
        return Files.walk(folder).use { paths ->
            paths.filter(Files::isRegularFile).toList()
        }.associate { file -> folder.relativize(file).toString().replace('\\', '/') to Files.readAllBytes(file) }
    }

    /**
     * Overwrites files with the same name and leaves any other files in the folder in place.
     */
    private fun writeSnapshot(folder: Path, files: Map<String, ByteArray>) {
        files.forEach { (relative, bytes) ->
            val file = if (relative.isEmpty()) folder else folder.resolve(relative)
            Files.createDirectories(file.parent)
            Files.write(file, bytes)
        }
    }

    /**
     * Rewrites only JSON objects that already have displayName (checked first) or display_name.
     * Other files and unparsable files are left untouched. Rewritten files are saved in Gson's
     * compact form.
     */
    private fun writeDisplayName(target: Path, name: String) {
        val files = if (Files.isRegularFile(target)) listOf(target) else Files.walk(target).use { paths ->
            paths.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".json") }.toList()
        }
        files.forEach { file ->
            val json = runCatching { JsonParser.parseString(Files.readString(file)) }.getOrNull()
                ?.takeIf { it.isJsonObject }?.asJsonObject ?: return@forEach
            when {
                json.has("displayName") -> json.addProperty("displayName", name)
                json.has("display_name") -> json.addProperty("display_name", name)
                else -> return@forEach
            }
            Files.writeString(file, json.toString())
        }
    }

    /**
     * Collects string values at any depth; object keys, numbers and booleans are ignored.
     */
    private fun collectStrings(element: JsonElement, into: MutableSet<String>) {
        when {
            element.isJsonObject -> element.asJsonObject.entrySet().forEach { collectStrings(it.value, into) }
            element.isJsonArray -> element.asJsonArray.forEach { collectStrings(it, into) }
            element.isJsonPrimitive && element.asJsonPrimitive.isString -> into += element.asString
        }
    }

    /** Deletes a file, or a directory with everything under it. */
    fun delete(path: Path) {
        // A path that does not exist is ignored.
        if (Files.isDirectory(path)) deleteTree(path) else Files.deleteIfExists(path)
    }

    private fun deleteTree(root: Path) {
        if (!Files.exists(root)) return
        // Reverse path order deletes children before their parent directories.
        Files.walk(root).use { paths -> paths.sorted(Comparator.reverseOrder()).toList() }.forEach(Files::deleteIfExists)
    }

    /**
     * Walks upward, deleting empty directories. It stops at the first non-empty one, at a
     * non-directory, or at stop, which is never deleted.
     */
    private fun pruneEmptyParents(start: Path?, stop: Path) {
        var current = start
        while (current != null && current.startsWith(stop) && current != stop && Files.isDirectory(current)) {
            val empty = Files.list(current).use { it.findAny().isEmpty }
            if (!empty) break
            Files.deleteIfExists(current)
            current = current.parent
        }
    }
}
