/*
 * Stores each notification as two files under one storage id, an asset file and an optional
 * blueprint graph. Both files go through the pack's draft-and-commit storage. Write, create,
 * delete, copy and rename only stage changes; commit applies them and discard drops them, for both
 * files together. merge folds the two per-file results into one result. ensureLayoutAndMigrate
 * must run on the pack before the library is used: it moves legacy ids into their new location and
 * installs any missing defaults.
 */
package cn.velvatec.tools.storage.notification

import cn.velvatec.action.notifications.asset.NotificationLibraryAsset
import cn.velvatec.action.notifications.asset.NotificationLibraryAssetCodec
import cn.velvatec.action.notifications.asset.NotificationLibraryEntry
import cn.velvatec.action.notifications.asset.NotificationLibraryLocation
import cn.velvatec.action.notifications.asset.NotificationLibrarySource
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.sync.LocalStorageResult
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackStorage
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger

private val NOTIFICATION_LIBRARY_LOGGER: Logger =
    LogManager.getLogger(NotificationLibraryStorage::class.java)

/**
 * Stores the notification library on the notification board of a pack: one item folder per
 * storage id ("<source>/<kind>/<local id>"), holding notification.json and, when the notification
 * has one, its blueprint graph in graph.json.
 */
class NotificationLibraryStorage(private val packId: String = "default") {
    private val storage = LocalPackStorage(packId)

    /** Every notification with an official file or a draft, less those whose delete is staged. */
    fun listLocations(): Result<List<NotificationLibraryLocation>> = runCatching {
        // Scanning drafts as well as official files lets unsaved new notifications appear.
        // distinct removes ids found in both scans. Only asset slots count, so a graph file on its
        // own never lists an item.
        val refs = LocalPackIndex.scanBoard(packId, BOARD) + LocalPackIndex.scanDraftBoard(packId, BOARD)
        refs.asSequence()
            .filter { it.slot == ASSET_FILE }
            .map { it.id }
            .distinct()
            .filterNot { storage.hasPendingDelete(assetRef(it)) }
            .mapNotNull { id ->
                NotificationLibraryLocation.parse(id).also { location ->
                    if (location == null) NOTIFICATION_LIBRARY_LOGGER.warn("Skipping notification with an invalid storage id: {}", id)
                }
            }
            .sortedBy { it.storageId }
            .toList()
    }

    fun readOfficial(id: String): Result<NotificationLibraryEntry?> = runCatching {
        // When there is no official asset, the result is success(null). The graph may be null for
        // an entry that exists.
        val raw = storage.readOfficial(assetRef(id)) ?: return@runCatching null
        NotificationLibraryEntry(NotificationLibraryAssetCodec.decode(raw).getOrThrow(), storage.readOfficial(graphRef(id)))
    }

    /** The draft, with the official graph when only the asset has a draft. */
    fun readDraft(id: String): Result<NotificationLibraryEntry?> = runCatching {
        val raw = storage.readDraft(assetRef(id)) ?: return@runCatching null
        NotificationLibraryEntry(
            NotificationLibraryAssetCodec.decode(raw).getOrThrow(),
            storage.readDraft(graphRef(id)) ?: storage.readOfficial(graphRef(id)),
        )
    }

    /** Writes a new notification's draft; fails when the id is already taken. */
    fun createDraft(id: String, asset: NotificationLibraryAsset): Result<LocalStorageResult> = runCatching {
        storage.createDraft(assetRef(id), NotificationLibraryAssetCodec.encode(asset))
    }

    fun writeDraft(id: String, asset: NotificationLibraryAsset, graphJson: String? = null): Result<LocalStorageResult> = runCatching {
        val result = storage.writeDraft(assetRef(id), NotificationLibraryAssetCodec.encode(asset))
        // The graph draft is written only after the asset draft succeeds. A null graphJson leaves
        // any existing graph draft as it is.
        if (graphJson == null || !result.ok) return@runCatching result
        merge(result, storage.writeDraft(graphRef(id), graphJson))
    }

    fun writeGraphDraft(id: String, graphJson: String): Result<LocalStorageResult> = runCatching {
        // With no asset draft, the official asset is copied into a draft first, so readDraft and
        // commit see an asset beside the new graph draft. When there is no official asset either,
        // requireNotNull throws and the Result is a failure.
        if (storage.readDraft(assetRef(id)) == null) {
            val official = requireNotNull(storage.readOfficial(assetRef(id))) { "Notification does not exist: $id" }
            storage.writeDraft(assetRef(id), official)
        }
        storage.writeDraft(graphRef(id), graphJson)
    }

    /** Commits the drafts (or staged operation) of both files; ok when the asset file committed. */
    fun commit(id: String): LocalStorageResult {
        val asset = storage.commitDraft(assetRef(id))
        // Failures when committing the graph are swallowed, and copy(ok = true) keeps the graph
        // from failing the result. For example, if the asset commits and the graph reports no
        // changes, the asset result is returned unchanged.
        val graph = runCatching { storage.commitDraft(graphRef(id)) }.getOrNull()
        return if (graph != null && graph.changes.isNotEmpty()) merge(asset, graph.copy(ok = true)) else asset
    }

    fun discard(id: String): LocalStorageResult {
        val asset = storage.discardDraft(assetRef(id))
        val graph = storage.discardDraft(graphRef(id))
        // The result is ok when either file had a draft to discard, so a notification with only a
        // graph draft still counts as discarded.
        return merge(asset, graph).copy(ok = asset.ok || graph.ok)
    }

    /** Discards whatever draft the notification has; having none is not a failure. */
    fun discardDraftForMaintenance(id: String): LocalStorageResult {
        val result = discard(id)
        // Changes and messages are kept; only the failure flag is cleared.
        return result.copy(ok = true)
    }

    /** Stages the delete of both files; commit applies it. */
    fun delete(id: String): LocalStorageResult {
        val asset = storage.delete(assetRef(id))
        // A graph delete is staged only when an official graph exists, and only after the asset
        // delete succeeds.
        if (!asset.ok || storage.readOfficial(graphRef(id)) == null) return asset
        return merge(asset, storage.delete(graphRef(id)))
    }

    fun copy(sourceId: String, targetId: String): LocalStorageResult = transfer(sourceId, targetId, storage::copy)

    fun rename(sourceId: String, targetId: String): LocalStorageResult = transfer(sourceId, targetId, storage::rename)

    /** Writes and commits a notification into the default library under the given local id. */
    fun installDefault(localId: String, asset: NotificationLibraryAsset, graphJson: String?): Result<LocalStorageResult> = runCatching {
        // The storage id comes from the DEFAULT source, the asset's kind and the given local id.
        val id = NotificationLibraryLocation(NotificationLibrarySource.DEFAULT, asset.kind, localId).storageId
        val drafted = writeDraft(id, asset, graphJson).getOrThrow()
        // A blank message is replaced with fallback text. A failed require becomes the failure of
        // the returned Result.
        require(drafted.ok) { drafted.message.ifBlank { "Notification draft could not be written: $id" } }
        commit(id).also { require(it.ok) { it.message.ifBlank { "Notification could not be saved: $id" } } }
    }

    /**
     * Moves notifications kept under a bare legacy id into the custom window folder, then installs
     * the default notification of every window type with a default template that has none yet.
     */
    fun ensureLayoutAndMigrate(): Result<Unit> = runCatching {
        storage.ensurePack()
        // Ids that cannot be parsed are treated as legacy bare ids. Only official files are
        // scanned here.
        LocalPackIndex.scanBoard(packId, BOARD).filter { it.slot == ASSET_FILE && NotificationLibraryLocation.parse(it.id) == null }
            .map { it.id }.distinct().forEach { legacyId ->
                val targetId = NotificationLibraryLocation.legacyCustomWindow(legacyId).storageId
                // rename stages the move and commit applies it. If either fails, require aborts
                // the whole run, and any items already migrated stay migrated.
                require(rename(legacyId, targetId).ok && commit(targetId).ok) { "Notification could not be migrated: $legacyId" }
            }
        ActionWindowTypeRegistry.standard().defaultTemplates().forEach { definition ->
            val id = NotificationLibraryLocation(NotificationLibrarySource.DEFAULT, ActionEntryKind.WINDOW, definition.localId).storageId
            // An existing official default is left alone, so repeated calls install only the
            // missing ones.
            if (readOfficial(id).getOrThrow() != null) return@forEach
            val asset = NotificationLibraryAsset(
                displayName = definition.displayName,
                typeId = definition.id,
                defaultDuration = definition.defaultLengthSeconds,
                parameters = definition.defaultParameters(),
            )
            installDefault(definition.localId, asset, null).getOrThrow()
        }
    }

    private fun transfer(
        sourceId: String,
        targetId: String,
        action: (LocalStorageRef, LocalStorageRef) -> LocalStorageResult,
    ): LocalStorageResult {
        val asset = action(assetRef(sourceId), assetRef(targetId))
        // The graph moves with the asset when the source has one, either as a draft or as an
        // official file. It is skipped when the asset step fails.
        val hasGraph = storage.readDraft(graphRef(sourceId)) != null || storage.readOfficial(graphRef(sourceId)) != null
        if (!asset.ok || !hasGraph) return asset
        return merge(asset, action(graphRef(sourceId), graphRef(targetId)))
    }

    // The merged result is ok only when both parts are ok. Changes are joined with the primary's
    // first, and blank messages are dropped. For example, messages "a" and "" merge to "a".
    private fun merge(primary: LocalStorageResult, secondary: LocalStorageResult): LocalStorageResult = primary.copy(
        ok = primary.ok && secondary.ok,
        changes = primary.changes + secondary.changes,
        message = listOf(primary.message, secondary.message).filter { it.isNotBlank() }.joinToString("; "),
    )

    private fun assetRef(id: String) = LocalStorageRef(BOARD, id, ASSET_FILE)

    private fun graphRef(id: String) = LocalStorageRef(BOARD, id, GRAPH_FILE)

    private companion object {
        val BOARD = LocalStorageBoard.NOTIFICATION
        const val ASSET_FILE = "notification.json"
        const val GRAPH_FILE = "graph.json"
    }
}
