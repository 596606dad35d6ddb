package cn.velvatec.action.storage

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.authoring.ActionNotifyGraphTemplateFactory
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.pack.LocalPackLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * The notify graphs of one pack's actions: `<action>/notify/<graphRef>.json`, an official and a
 * draft copy each, beside the action's own files. Drafts are published with the action's commit.
 */
internal class ActionNotifyGraphStorage(private val packId: String) {
    companion object {
        /**
         * Folder name of the graphs under each action, used in both the official and the draft
         * root.
         */
        const val DIRECTORY = "notify"

        /** Destination action to the source it was renamed or moved from, per pack. */
        private val renameSources = ConcurrentHashMap<String, String>()
    }

    /** Official files replaced by a prepared commit, with what they held before (null: none). */
    class PreparedCommit(val actionId: String, val previous: Map<Path, String?>)

    private data class GraphEntry(
        val graphRef: String,
        val displayName: String,
        val kind: ActionEntryKind,
        val typeId: String,
    )

    fun readOfficial(id: String, graphRef: String): String? = read(officialFile(id, graphRef))

    fun readDraft(id: String, graphRef: String): String? = read(draftFile(id, graphRef))

    fun hasDraft(id: String, graphRef: String): Boolean = Files.isRegularFile(draftFile(id, graphRef))

    fun writeDraft(id: String, graphRef: String, json: String) {
        /**
         * Blank refs are refused. Text that does not parse as JSON throws from the parser, and
         * non-object JSON fails the check. Accepted text is written as given.
         */
        require(graphRef.isNotBlank()) { "通知子图引用为空。" }
        require(JsonParser.parseString(json).isJsonObject) { "通知子图不是 JSON 对象：$graphRef" }
        write(draftFile(id, graphRef), json)
    }

    /** Copies one graph of the action into another ref's draft, retitled for its new owner. */
    fun copyDraft(id: String, sourceRef: String, targetRef: String, displayName: String, sourceJson: String? = null) {
        // The source is taken from the explicit text first, then the draft, then the official
        // copy. Its action id, ref and title metadata are rewritten for the target.
        val raw = sourceJson ?: readDraft(id, sourceRef) ?: readOfficial(id, sourceRef)
            ?: throw IllegalArgumentException("通知子图不存在：$sourceRef")
        writeDraft(id, targetRef, withMetadata(raw, id, targetRef, displayName))
    }

    /** Every graph the action names and that has neither a draft nor an official copy gets a starter draft. */
    fun ensureDrafts(id: String, asset: ActionAsset) {
        // Graphs that already exist in either copy are never overwritten. A ref named twice gets
        // one draft, since the second pass finds the first one.
        entries(asset).forEach { entry ->
            if (hasDraft(id, entry.graphRef) || Files.isRegularFile(officialFile(id, entry.graphRef))) return@forEach
            writeDraft(
                id,
                entry.graphRef,
                ActionNotifyGraphTemplateFactory.create(id, entry.graphRef, entry.displayName, entry.kind, entry.typeId),
            )
        }
    }

    /** A window or marker renamed since the previous copy gets its graph's title renamed in the draft. */
    fun syncRenamedDraftTitles(id: String, previous: ActionAsset?, next: ActionAsset) {
        // Without a previous asset there is nothing to compare, so no title changes.
        if (previous == null) return
        // When two entries share a ref, the later entry's name is the one compared.
        val previousNames = entries(previous).associate { it.graphRef to it.displayName }
        entries(next).forEach { entry ->
            val oldName = previousNames[entry.graphRef] ?: return@forEach
            if (oldName == entry.displayName) return@forEach
            // The new title is written into the draft, taken from the draft or else the official
            // copy. The official file stays as it was until a commit.
            val raw = readDraft(id, entry.graphRef) ?: readOfficial(id, entry.graphRef) ?: return@forEach
            writeDraft(id, entry.graphRef, withMetadata(raw, id, entry.graphRef, entry.displayName))
        }
    }

    /** Publishes the drafts of the graphs the committed action names, keeping what they replace for a rollback. */
    fun prepareCommit(id: String, draft: ActionAsset): PreparedCommit {
        // Insertion order is kept so that a rollback can undo the writes in reverse.
        val previous = linkedMapOf<Path, String?>()
        try {
            // A ref with no draft keeps its official file untouched.
            entries(draft).map(GraphEntry::graphRef).distinct().forEach { graphRef ->
                val content = readDraft(id, graphRef) ?: return@forEach
                val target = officialFile(id, graphRef)
                // A null value records that no official file existed, so a rollback deletes the
                // file instead of restoring it.
                previous[target] = read(target)
                write(target, content)
            }
        } catch (failure: Throwable) {
            // The files already written are restored before the failure is rethrown. A failing
            // rollback is attached as suppressed, so the original failure is the one thrown.
            runCatching { rollbackPrepared(PreparedCommit(id, previous)) }.exceptionOrNull()?.let(failure::addSuppressed)
            throw failure
        }
        return PreparedCommit(id, previous)
    }

    fun rollbackPrepared(prepared: PreparedCommit) {
        // Undone newest first, so every path ends up holding what it had before the commit.
        prepared.previous.entries.reversed().forEach { (path, content) ->
            if (content == null) Files.deleteIfExists(path) else write(path, content)
        }
    }

    /** After the action's commit: official graphs the action no longer names go, and its graph drafts are spent. */
    fun finishCommit(id: String, draft: ActionAsset, cleanupRenameSource: Boolean) {
        // Files are matched by name. An official graph is kept as long as the action still names
        // its ref, even when it had no draft to publish.
        val kept = entries(draft).mapTo(mutableSetOf()) { "${it.graphRef}.json" }
        listFiles(officialDirectory(id)).filterNot { it.fileName.toString() in kept }.forEach(Files::deleteIfExists)
        // The whole draft notify folder goes, including drafts of refs the action no longer names.
        deleteDirectory(draftDirectory(id))
        if (cleanupRenameSource) cleanupRenameSource(id, deleteSource = true)
    }

    fun deleteAll(id: String) {
        deleteDirectory(officialDirectory(id))
        deleteDirectory(draftDirectory(id))
        // The remembered rename is dropped with the graphs.
        renameSources.remove(renameKey(id))
    }

    /** Drops the action's graph drafts; true when there was one to drop. */
    fun discard(id: String): Boolean {
        // Any regular file in the draft folder counts, not only graph files.
        val hadDrafts = listFiles(draftDirectory(id)).isNotEmpty()
        deleteDirectory(draftDirectory(id))
        renameSources.remove(renameKey(id))
        return hadDrafts
    }

    /** Copies the source action's current graphs (draft first, then official) into drafts of the destination. */
    fun copyCurrent(sourceId: String, destinationId: String, source: ActionAsset) {
        entries(source).forEach { entry ->
            val raw = readDraft(sourceId, entry.graphRef) ?: readOfficial(sourceId, entry.graphRef) ?: return@forEach
            // A null title keeps the source's title; only the action id and ref metadata change.
            writeDraft(destinationId, entry.graphRef, withMetadata(raw, destinationId, entry.graphRef, null))
        }
    }

    fun rememberRename(sourceId: String, destinationId: String) {
        renameSources[renameKey(destinationId)] = sourceId
    }

    /**
     * Forgets the rename that produced the action; with deleteSource, the source's graphs go too once
     * the source action itself is no longer published. Null when no rename was remembered.
     */
    fun cleanupRenameSource(id: String, deleteSource: Boolean): Unit? {
        // The rename is removed as it is read, so it is cleaned up at most once.
        val sourceId = renameSources.remove(renameKey(id)) ?: return null
        // The source's graphs are deleted only when the source differs from this action and has no
        // published action file.
        if (deleteSource && sourceId != id &&
            !Files.exists(LocalPackLayout.officialRoot(packId, LocalStorageBoard.ACTION).resolve(sourceId).resolve(ActionAssetStorage.FILE_NAME))
        ) {
            deleteDirectory(officialDirectory(sourceId))
            deleteDirectory(draftDirectory(sourceId))
        }
        return Unit
    }

    private fun entries(asset: ActionAsset): List<GraphEntry> =
        asset.windows.filter { it.notifyGraphRef.isNotBlank() }
            .map { GraphEntry(it.notifyGraphRef, it.name, ActionEntryKind.WINDOW, it.typeId) } +
            asset.markers.filter { it.notifyGraphRef.isNotBlank() && !ActionSectionMarkers.isSection(it) }
                .map { GraphEntry(it.notifyGraphRef, it.name, ActionEntryKind.MARKER, it.typeId) }

    private fun withMetadata(raw: String, actionId: String, graphRef: String, title: String?): String {
        val root = JsonParser.parseString(raw).asJsonObject
        val metadata = root.getAsJsonObject("metadata") ?: JsonObject().also { root.add("metadata", it) }
        metadata.addProperty("action_id", actionId)
        metadata.addProperty("action_notify_graph", graphRef)
        if (title != null) metadata.addProperty("title", title.ifBlank { "通知" })
        return root.toString()
    }

    private fun officialDirectory(id: String): Path =
        LocalPackLayout.officialRoot(packId, LocalStorageBoard.ACTION).resolve(id).resolve(DIRECTORY)

    private fun draftDirectory(id: String): Path =
        LocalPackLayout.draftRoot(packId, LocalStorageBoard.ACTION).resolve(id).resolve(DIRECTORY)

    private fun officialFile(id: String, graphRef: String): Path = officialDirectory(id).resolve("$graphRef.json")

    private fun draftFile(id: String, graphRef: String): Path = draftDirectory(id).resolve("$graphRef.json")

    /**
     * The NUL character keeps pack and id apart, so pack "a" with id "bc" and pack "ab" with id
     * "c" give different keys.
     */
    private fun renameKey(id: String): String = "$packId\u0000$id"

    private fun read(path: Path): String? = if (Files.isRegularFile(path)) Files.readString(path) else null

    private fun write(path: Path, content: String) {
        // Missing parent folders are created, so the first write for an action needs no setup.
        Files.createDirectories(path.parent)
        Files.writeString(path, content)
    }

    private fun listFiles(directory: Path): List<Path> =
        if (!Files.isDirectory(directory)) emptyList()
        else Files.list(directory).use { stream -> stream.filter(Files::isRegularFile).toList() }

    private fun deleteDirectory(directory: Path) {
        listFiles(directory).forEach(Files::deleteIfExists)
        // The folder itself is removed only when it is empty once its files are gone; a nested
        // folder keeps it.
        if (Files.isDirectory(directory)) Files.list(directory).use { it.findAny().isPresent }.let { nonEmpty ->
            if (!nonEmpty) Files.deleteIfExists(directory)
        }
    }
}
