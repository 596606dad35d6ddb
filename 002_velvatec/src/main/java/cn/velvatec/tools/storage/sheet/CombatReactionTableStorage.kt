/*
 * Stores combat reaction tables for one pack through a LocalBoardStorage that has a single adapter
 * on the OTHERS board, backed by the pack archive. Reads decode the stored JSON and reject a table
 * whose id differs from its folder; readCurrent prefers the draft over the official copy. Writes
 * and deletes both stage a draft and then commit it, and they try to discard that draft if any
 * step throws. IDs are found by scanning the official and draft folders for subfolders that hold
 * table.json.
 */
package cn.velvatec.tools.storage.sheet

import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.sheet.reaction.CombatReactionTableCodec
import cn.velvatec.sheet.reaction.CombatReactionTableNameRules
import cn.velvatec.sheet.reaction.CombatReactionTableValidator
import cn.velvatec.tools.storage.core.action.LocalFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageFiles
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.board.LocalBoardStorage
import cn.velvatec.tools.storage.core.board.LocalBoardStorageAdapter
import cn.velvatec.tools.storage.pack.LocalPackArchiveBackend
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots

import java.nio.file.Files
import java.nio.file.Path

/**
 * 战斗反应表的存储，按 pack 读写并提交反应表。
 */
class CombatReactionTableStorage(packId: String = "default") {
    /**
     * The constructor argument is shadowed here, so the adapter and storage below get the value
     * returned by `safePackId`, not the raw one.
     */
    val packId: String = LocalPackRoots.safePackId(packId)

    // 反应表是 LocalBoardStorage 的一个 board，不是新的存储协议。
    private val adapter = ReactionTableAdapter(this.packId)

    // 官方文件和草稿走本地 pack 文件树，pack 归档作为存储后端。
    private val storage = LocalBoardStorage(
        LocalFileStore(LocalPackRoots.root()),
        listOf(adapter),
        LocalPackArchiveBackend(this.packId)
    )

    // 合并官方表和草稿中的 ID；删除时二者任一存在即可。
    fun listIds(): List<String> = (adapter.scanOfficial() + adapter.scanDraft()).distinct().sorted()

    fun listOfficialIds(): List<String> = adapter.scanOfficial()

    fun readOfficial(id: String): Result<CombatReactionTableAsset?> = read(storage.readOfficial(ref(id)), id)

    fun readDraft(id: String): Result<CombatReactionTableAsset?> = read(storage.readDraft(ref(id)), id)

    /**
     * A missing draft gives Success(null) and falls through to the official copy. A draft that
     * fails to decode returns that failure without trying the official copy.
     */
    fun readCurrent(id: String): Result<CombatReactionTableAsset?> =
        readDraft(id).fold(
            onSuccess = { draft -> if (draft != null) Result.success(draft) else readOfficial(id) },
            onFailure = { Result.failure(it) }
        )

    /**
     * The id is normalized first, and the asset must carry exactly that normalized id before
     * validation and storage run.
     */
    fun writeAndCommit(id: String, asset: CombatReactionTableAsset): Result<Unit> = runCatching {
        val normalizedId = CombatReactionTableNameRules.normalize(id)
        require(asset.id == normalizedId) { "反应表 ID 与保存位置不一致。" }
        val validation = CombatReactionTableValidator.validate(asset)
        require(validation.valid) { validation.errors.joinToString("；") }
        val ref = ref(normalizedId)
        try {
            require(storage.writeDraft(ref, CombatReactionTableCodec.encode(asset)).ok) { "反应表草稿写入失败。" }
            require(storage.commitDraft(ref).ok) { "反应表提交失败。" }
        } catch (error: Throwable) {
            // Wrapping the discard in runCatching means an error while discarding cannot replace
            // the original error, which is rethrown.
            runCatching { storage.discardDraft(ref) }
            throw error
        }
    }

    fun deleteAndCommit(id: String): Result<Unit> = runCatching {
        // `listIds` includes draft-only tables, and the id is not normalized, so it must match a
        // folder name exactly.
        require(listIds().contains(id)) { "反应表不存在。" }
        val ref = ref(id)
        try {
            // `delete` only stages the removal as a draft; the following commit applies it.
            require(storage.delete(ref).ok) { "反应表删除准备失败。" }
            require(storage.commitDraft(ref).ok) { "反应表删除失败。" }
        } catch (error: Throwable) {
            runCatching { storage.discardDraft(ref) }
            throw error
        }
    }

    private fun read(raw: String?, expectedId: String): Result<CombatReactionTableAsset?> {
        // Null means no file exists, which is reported as Success(null) rather than as a failure.
        if (raw == null) return Result.success(null)
        // `mapCatching` turns the failed `require` into a failed Result instead of throwing.
        return CombatReactionTableCodec.decode(raw).mapCatching { asset ->
            require(asset.id == expectedId) { "反应表 ID 与文件位置不一致。" }
            asset
        }
    }

    private fun ref(id: String): LocalStorageRef {
        // An invalid id throws IllegalArgumentException. In the read methods this call runs
        // outside any runCatching, so the exception propagates instead of becoming a failed
        // Result.
        require(CombatReactionTableNameRules.isValid(id)) { "反应表 ID 无效。" }
        return LocalStorageRef(LocalStorageBoard.OTHERS, id, FILE_NAME)
    }

    /**
     * 把反应表包装成标准 LocalBoardStorage adapter。
     */
    private class ReactionTableAdapter(private val packId: String) : LocalBoardStorageAdapter {
        override val board: LocalStorageBoard = LocalStorageBoard.OTHERS

        // 每张表正文都写成同名 table.json，路径通过 ID 区分。
        override fun files(ref: LocalStorageRef): LocalStorageFiles {
            // Refs from another board or with another file name are rejected before a path is
            // built.
            require(ref.board == board && ref.slot == FILE_NAME) { "反应表存储位置无效。" }
            return LocalPackLayout.reactionTableFiles(packId, ref.id, ref.slot)
        }

        /**
         * Only official ids are reported here; draft-only tables appear through `scanDraft`, which
         * `listIds` uses.
         */
        override fun scan(): List<LocalStorageRef> =
            scanOfficial().map { LocalStorageRef(board, it, FILE_NAME) }

        fun scanOfficial(): List<String> {
            // `ensurePack` is called before each scan, for both the official and the draft folder.
            LocalPackRoots.ensurePack(packId)
            return scanRoot(LocalPackLayout.officialRoot(packId, board).resolve("reaction_tables"))
        }

        fun scanDraft(): List<String> {
            LocalPackRoots.ensurePack(packId)
            return scanRoot(LocalPackLayout.draftRoot(packId, board).resolve("reaction_tables"))
        }

        private fun scanRoot(root: Path): List<String> {
            // A missing folder yields an empty list instead of an exception from Files.list.
            if (!Files.isDirectory(root)) return emptyList()
            // `use` closes the directory stream, and only subfolders that contain a regular
            // table.json count, sorted by name.
            return Files.list(root).use { paths ->
                paths
                    .filter(Files::isDirectory)
                    .filter { Files.isRegularFile(it.resolve(FILE_NAME)) }
                    .map { it.fileName.toString() }
                    .toList()
                    .sorted()
            }
        }
    }

    companion object {
        const val FILE_NAME = "table.json"
    }
}
