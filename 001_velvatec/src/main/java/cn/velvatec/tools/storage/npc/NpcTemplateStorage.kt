/*
 * Stores NPC templates for a pack, each as a metadata JSON file and an entity NBT file, by mapping
 * a template id to a `LocalStorageRef` on the NPC board with the fixed slot "template". Each
 * public call builds a new `LocalBoardStorage` with one private adapter and hands it reads, draft
 * writes, commits, discards and deletes. The adapter tells that storage where a ref's official and
 * draft files, commit file, operation log and lock key are. Every id is cut to its last path
 * segment before it becomes a path.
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

    data class TemplateFiles(
        val metadataJson: String?,
        val entityNbt: ByteArray?
    )

    /**
     * Always creates the pack if needed; the private overload with `ensurePack = false` lets
     * scanning check a pack without creating it.
     */
    fun officialRoot(packId: String = "default"): Path = officialRoot(packId, ensurePack = true)

    fun listTemplateIds(packId: String = "default"): List<String> {
        /**
         * Ids come from the adapter's scan, so only directories that hold an entity.nbt file are
         * listed, sorted by name.
         */
        return storage(packId).scan(LocalStorageBoard.NPC).refs.map { it.id }
    }

    fun exists(id: String, packId: String = "default"): Boolean {
        // A null status counts as missing; a template exists only when its entity set's official
        // file exists, so metadata alone is not enough.
        val status = storage(packId).status(ref(id)).status ?: return false
        return status.files.any { it.name == ENTITY_SET && it.officialExists }
    }

    fun officialDirectory(id: String, packId: String = "default"): Path {
        // Unlike `storage`, this does not create the pack, so the returned directory may not
        // exist.
        return (adapter(packId).officialDirectory(id))
    }

    fun read(id: String, packId: String = "default"): TemplateFiles {
        // Results are keyed by set name; a missing set gives null in `TemplateFiles`, and metadata
        // bytes are decoded as UTF-8.
        val files = storage(packId).readOfficialBytes(ref(id))
        return TemplateFiles(
            metadataJson = files[METADATA_SET]?.toString(StandardCharsets.UTF_8),
            entityNbt = files[ENTITY_SET]
        )
    }

    fun writeDraft(
        id: String,
        metadataJson: String,
        entityNbt: ByteArray,
        packId: String = "default"
    ): LocalStorageResult {
        // Both sets go to `writeDraftBytes` in one map, so a draft always carries metadata and
        // entity together.
        return storage(packId).writeDraftBytes(
            ref = ref(id),
            setBytes = mapOf(
                METADATA_SET to metadataJson.toByteArray(StandardCharsets.UTF_8),
                ENTITY_SET to entityNbt
            )
        )
    }

    fun commit(id: String, packId: String = "default"): LocalStorageResult {
        return storage(packId).commitDraft(ref(id))
    }

    fun discard(id: String, packId: String = "default"): LocalStorageResult {
        return storage(packId).discardDraft(ref(id))
    }

    fun stageDelete(id: String, packId: String = "default"): LocalStorageResult {
        return storage(packId).delete(ref(id))
    }

    private fun ref(id: String): LocalStorageRef {
        return LocalStorageRef(
            board = LocalStorageBoard.NPC,
            id = id,
            slot = SLOT
        )
    }

    /**
     * The pack id is sanitised once, and that same value goes to the adapter and the archive
     * backend; the file store is rooted at `LocalPackRoots.root()`, not at the pack.
     */
    private fun storage(packId: String): LocalBoardStorage {
        val safePack = LocalPackRoots.safePackId(packId)
        LocalPackRoots.ensurePack(safePack)
        return LocalBoardStorage(
            fileStore = LocalFileStore(LocalPackRoots.root()),
            adapters = listOf(adapter(safePack)),
            archiveBackend = LocalPackArchiveBackend(safePack)
        )
    }

    private fun adapter(packId: String): NpcTemplateStorageAdapter {
        return NpcTemplateStorageAdapter(LocalPackRoots.safePackId(packId))
    }

    private fun officialRoot(packId: String, ensurePack: Boolean): Path {
        val safePack = LocalPackRoots.safePackId(packId)
        if (ensurePack) {
            LocalPackRoots.ensurePack(safePack)
        }
        return LocalPackLayout.officialRoot(safePack, LocalStorageBoard.NPC)
    }

    private class NpcTemplateStorageAdapter(
        private val packId: String
    ) : LocalBoardStorageAdapter {
        override val board: LocalStorageBoard = LocalStorageBoard.NPC

        override fun scan(): List<LocalStorageRef> {
            // A missing root gives an empty list instead of creating the pack as a side effect of
            // scanning.
            val root = officialRoot(packId, ensurePack = false)
            if (!Files.isDirectory(root)) {
                return emptyList()
            }
            // `use` closes the directory stream even if filtering throws.
            Files.list(root).use { stream ->
                return stream
                    .filter { Files.isDirectory(it) }
                    .filter { Files.isRegularFile(it.resolve(ENTITY_FILE)) }
                    .map {
                        LocalStorageRef(
                            board = LocalStorageBoard.NPC,
                            id = it.name,
                            slot = SLOT
                        )
                    }
                    .toList()
                    .sortedBy { it.id }
            }
        }

        override fun files(ref: LocalStorageRef): LocalStorageFiles {
            // A ref from another board throws `IllegalArgumentException` before any path is built.
            require(ref.board == LocalStorageBoard.NPC) { "NPC template storage board mismatch." }
            val id = safeTemplateId(ref.id)
            // Sanitising again here changes nothing, because a single segment maps to itself.
            val official = NpcTemplateStorage.officialDirectory(id, packId)
            val draft = LocalPackLayout.draftRoot(packId, LocalStorageBoard.NPC).resolve(id).toAbsolutePath().normalize()
            val operation = LocalPackLayout.operationsRoot(packId, LocalStorageBoard.NPC).resolve(id).toAbsolutePath().normalize()
            return LocalStorageFiles(
                sets = listOf(
                    LocalStorageFileSet(
                        name = METADATA_SET,
                        officialPath = official.resolve(METADATA_FILE).toAbsolutePath().normalize(),
                        draftPath = draft.resolve(METADATA_FILE).toAbsolutePath().normalize()
                    ),
                    LocalStorageFileSet(
                        name = ENTITY_SET,
                        officialPath = official.resolve(ENTITY_FILE).toAbsolutePath().normalize(),
                        draftPath = draft.resolve(ENTITY_FILE).toAbsolutePath().normalize()
                    )
                ),
                commitPath = operation.resolve("template.operation.properties").toAbsolutePath().normalize(),
                operationLogPath = operationsRoot().resolve("operations.jsonl").toAbsolutePath().normalize(),
                lockKey = "npc_template:$id"
            )
        }

        fun officialDirectory(id: String): Path {
            // The one-argument `officialRoot` is the public overload, so this creates the pack if
            // it is missing.
            return officialRoot(packId).resolve(safeTemplateId(id)).toAbsolutePath().normalize()
        }

        private fun operationsRoot(): Path {
            return LocalPackLayout.operationsRoot(packId, LocalStorageBoard.NPC)
        }

        // Keeps only the last path segment so an id cannot point outside the template root.
        private fun safeTemplateId(raw: String): String {
            // Example: " a\b/../c/ " becomes "a/b/../c/", trimming slashes gives "a/b/../c", and
            // the last segment is "c". Input that is blank or only "/" falls back to "default".
            val normalized = raw.trim().replace('\\', '/')
            val segment = normalized
                .trim('/')
                .split('/')
                .lastOrNull()
                ?.trim()
                .orEmpty()
                .ifBlank { "default" }
            // A last segment of "." or ".." would resolve to the root itself or its parent, so
            // inputs like "x/.." are rejected with `IllegalArgumentException`.
            require(segment != "." && segment != "..") { "NPC template id escapes root." }
            return segment
        }
    }
}
