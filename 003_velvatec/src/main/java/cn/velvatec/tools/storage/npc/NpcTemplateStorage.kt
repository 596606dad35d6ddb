/*
 * Stores NPC templates in an asset pack's NPC board as two files per id, a JSON metadata file and
 * an NBT entity file, with a draft copy beside each official copy. Each public call builds a new
 * LocalBoardStorage for the pack, with one adapter for this board and an archive backend, and
 * addresses the template through a LocalStorageRef with a fixed slot. The adapter maps a ref to
 * official and draft file paths plus operation-record paths, and lists the ids found on disk.
 * Calls that change files check that the pack is loaded before the storage action runs; reads and
 * scans skip that check.
 */
package cn.velvatec.tools.storage.npc

import cn.velvatec.tools.storage.core.action.LocalFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageFileSet
import cn.velvatec.tools.storage.core.base.LocalStorageFiles
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.board.LocalBoardStorage
import cn.velvatec.tools.storage.core.board.LocalBoardStorageAdapter
import cn.velvatec.tools.storage.core.sync.LocalStorageResult
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackArchiveBackend
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

object NpcTemplateStorage {
    private const val SLOT = "template"
    private const val METADATA_SET = "metadata"
    private const val ENTITY_SET = "entity"
    private const val METADATA_FILE = "preset.json"
    private const val ENTITY_FILE = "entity.nbt"

    fun officialRoot(packId: String = "default"): Path {
        return LocalPackLayout.officialRoot(
            LocalPackRoots.safePackId(packId),
            LocalStorageBoard.NPC,
        )
    }

    fun officialDirectory(id: String, packId: String = "default"): Path {
        return adapter(packId).officialDirectory(id)
    }

    fun exists(id: String, packId: String = "default"): Boolean {
        // Only the entity set decides existence, so a template with metadata but no entity file
        // counts as absent; a null status gives false.
        val files = storage(packId).status(ref(id)).status?.fileSets ?: return false
        return files.any { set -> set.name == ENTITY_SET && set.officialExists }
    }

    fun existsOrDraft(id: String, packId: String = "default"): Boolean {
        val files = storage(packId).status(ref(id)).status?.fileSets ?: return false
        // Same rule as exists, except that a draft-only entity file also counts.
        return files.any { set -> set.name == ENTITY_SET && (set.officialExists || set.draftExists) }
    }

    fun read(id: String, packId: String = "default"): TemplateFiles {
        // A field is null when the returned map has no entry for its set name, so callers must
        // handle a template that has only one of the two files.
        val files = storage(packId).readOfficialBytes(ref(id))
        return TemplateFiles(
            metadataJson = files[METADATA_SET]?.toString(StandardCharsets.UTF_8),
            entityNbt = files[ENTITY_SET],
        )
    }

    fun readDraft(id: String, packId: String = "default"): TemplateFiles {
        val files = storage(packId).readDraftBytes(ref(id))
        return TemplateFiles(
            metadataJson = files[METADATA_SET]?.toString(StandardCharsets.UTF_8),
            entityNbt = files[ENTITY_SET],
        )
    }

    fun writeDraft(
        id: String,
        metadataJson: String,
        entityNbt: ByteArray,
        packId: String = "default",
    ): LocalStorageResult {
        // The storage object is built first, then requireLoaded runs before writeDraftBytes, so an
        // unloaded pack throws IllegalStateException and nothing is written. The map keys must
        // match the set names that the adapter declares in files().
        return storage(packId).also { requireLoaded(packId) }.writeDraftBytes(
            ref(id),
            mapOf(
                METADATA_SET to metadataJson.toByteArray(StandardCharsets.UTF_8),
                ENTITY_SET to entityNbt,
            ),
        )
    }

    fun commit(id: String, packId: String = "default"): LocalStorageResult {
        return storage(packId).also { requireLoaded(packId) }.commitDraft(ref(id))
    }

    fun discard(id: String, packId: String = "default"): LocalStorageResult {
        return storage(packId).also { requireLoaded(packId) }.discardDraft(ref(id))
    }

    fun stageDelete(id: String, packId: String = "default"): LocalStorageResult {
        return storage(packId).also { requireLoaded(packId) }.delete(ref(id))
    }

    fun listTemplateIds(packId: String = "default"): List<String> {
        return storage(packId).scan(LocalStorageBoard.NPC).entries.map { ref -> ref.id }
    }

    private fun ref(id: String): LocalStorageRef {
        return LocalStorageRef(LocalStorageBoard.NPC, id, SLOT)
    }

    private fun storage(packId: String): LocalBoardStorage {
        // The pack id is sanitised once here and reused for the adapter and the backend; adapter()
        // applies safePackId again to its argument.
        val safePackId = LocalPackRoots.safePackId(packId)
        return LocalBoardStorage(
            fileStore = LocalFileStore(LocalPackRoots.root()),
            adapters = listOf(adapter(safePackId)),
            backend = LocalPackArchiveBackend(safePackId),
        )
    }

    private fun adapter(packId: String): NpcTemplateStorageAdapter {
        return NpcTemplateStorageAdapter(LocalPackRoots.safePackId(packId))
    }

    /**
     * Both fields are nullable because either file may be missing from the map the storage
     * returns.
     */
    data class TemplateFiles(
        val metadataJson: String?,
        val entityNbt: ByteArray?,
    )

    private fun requireLoaded(packId: String) {
        check(LocalPackAccess.isLoaded(packId)) {
            "资产包不存在或尚未加载：${LocalPackRoots.safePackId(packId)}"
        }
    }

    private class NpcTemplateStorageAdapter(
        private val packId: String,
    ) : LocalBoardStorageAdapter {
        override val board: LocalStorageBoard = LocalStorageBoard.NPC

        /**
         * Returns the union of ids under the official and draft roots. A subdirectory counts only
         * if it holds a regular entity.nbt, so a folder with only preset.json is skipped. Missing
         * roots are filtered out before Files.list, which would throw on them, and use closes each
         * listing stream. An id present in both roots is kept once, then all are sorted: official
         * {a, b} plus draft {b, c} gives a, b, c.
         */
        override fun scan(): List<LocalStorageRef> {
            return listOf(
                officialRoot(packId),
                LocalPackLayout.draftRoot(packId, LocalStorageBoard.NPC),
            )
                .filter(Files::isDirectory)
                .flatMap { root ->
                    Files.list(root).use { paths ->
                        paths.filter(Files::isDirectory)
                            .filter { path -> Files.isRegularFile(path.resolve(ENTITY_FILE)) }
                            .map { path -> LocalStorageRef(LocalStorageBoard.NPC, path.name, SLOT) }
                            .toList()
                    }
                }
                .distinctBy { ref -> ref.id }
                .sortedBy { ref -> ref.id }
        }

        override fun files(ref: LocalStorageRef): LocalStorageFiles {
            // A ref from another board fails with IllegalArgumentException before any path is
            // built.
            require(ref.board == LocalStorageBoard.NPC) { "NPC template storage board mismatch." }
            // Sanitising here keeps every derived path under the official, draft and operations
            // roots.
            val id = safeTemplateId(ref.id)
            val official = NpcTemplateStorage.officialDirectory(id, packId)
            val draft = LocalPackLayout.draftRoot(packId, LocalStorageBoard.NPC)
                .resolve(id)
                .toAbsolutePath()
                .normalize()
            // Each template gets its own operation directory for its state file, while the
            // operations.jsonl log sits directly under the shared operations root.
            val operation = operationsRoot().resolve(id).toAbsolutePath().normalize()
            return LocalStorageFiles(
                listOf(
                    LocalStorageFileSet(
                        name = METADATA_SET,
                        official = official.resolve(METADATA_FILE).toAbsolutePath().normalize(),
                        draft = draft.resolve(METADATA_FILE).toAbsolutePath().normalize(),
                    ),
                    LocalStorageFileSet(
                        name = ENTITY_SET,
                        official = official.resolve(ENTITY_FILE).toAbsolutePath().normalize(),
                        draft = draft.resolve(ENTITY_FILE).toAbsolutePath().normalize(),
                    ),
                ),
                operation.resolve("template.operation.properties").toAbsolutePath().normalize(),
                operationsRoot().resolve("operations.jsonl").toAbsolutePath().normalize(),
                "npc_template:$id",
            )
        }

        fun officialDirectory(id: String): Path {
            // officialRoot here is the enclosing object's function, called with this adapter's
            // pack id.
            return officialRoot(packId).resolve(safeTemplateId(id)).toAbsolutePath().normalize()
        }

        // Keeps only the last path segment so an id cannot leave the storage root.
        private fun safeTemplateId(raw: String): String {
            // Example: "a\b/c/" becomes "a/b/c/", is trimmed to "a/b/c" and keeps "c". An input of
            // "/" or only spaces becomes blank and falls back to "default".
            var value = raw.trim().replace('\\', '/')
            value = value.trim('/').split('/').lastOrNull().orEmpty().trim()
            if (value.isBlank()) {
                value = "default"
            }
            // A lone "." or ".." survives the split and would resolve to the root itself or its
            // parent.
            require(value != "." && value != "..") { "NPC template id escapes root." }
            return value
        }

        private fun operationsRoot(): Path {
            return LocalPackLayout.operationsRoot(packId, LocalStorageBoard.NPC)
        }
    }
}
