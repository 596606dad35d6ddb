/*
 * Stores combat reaction tables for one asset pack as JSON files, one directory per table id, kept
 * in separate draft and official trees. Reads decode the stored text and return null when no file
 * exists. Writes and deletes are staged as a draft in a LocalBoardStorage and then committed, and
 * the draft is discarded if either step fails. The private adapter maps each storage reference to
 * the pack layout's files and scans both trees for directories that hold the table file.
 */
package cn.velvatec.tools.storage.sheet

import cn.velvatec.sheet.reaction.CombatReactionTableAsset
import cn.velvatec.sheet.reaction.CombatReactionTableCodec
import cn.velvatec.sheet.reaction.CombatReactionTableNameRules
import cn.velvatec.sheet.reaction.CombatReactionTableValidation
import cn.velvatec.sheet.reaction.CombatReactionTableValidator
import cn.velvatec.tools.storage.core.action.LocalFileStore
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageFiles
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.board.LocalBoardStorage
import cn.velvatec.tools.storage.core.board.LocalBoardStorageAdapter
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackArchiveBackend
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots

import java.nio.file.Files
import java.nio.file.Path

class CombatReactionTableStorage(
    packId: String = "default"
) {

    companion object {
        const val FILE_NAME: String = "table.json"
    }

    /**
     * The adapter and archive backend below use this sanitized id, not the raw constructor
     * argument.
     */
    val packId: String = LocalPackRoots.safePackId(packId)

    private val adapter: ReactionTableAdapter = ReactionTableAdapter(this.packId)

    private val storage: LocalBoardStorage = LocalBoardStorage(
        fileStore = LocalFileStore(LocalPackRoots.root()),
        adapters = listOf(adapter),
        officialBackend = LocalPackArchiveBackend(this.packId)
    )

    /**
     * Merges both trees, so an id that exists only as a draft is listed, and an id in both trees
     * appears once.
     */
    fun listIds(): List<String> = (adapter.scanOfficial() + adapter.scanDraft()).distinct().sorted()

    fun listOfficialIds(): List<String> = adapter.scanOfficial()

    /**
     * ref(id) runs outside any Result wrapping, so an invalid id throws IllegalArgumentException
     * instead of returning a failed Result.
     */
    fun readOfficial(id: String): Result<CombatReactionTableAsset?> = read(storage.readOfficial(ref(id)), id)

    fun readDraft(id: String): Result<CombatReactionTableAsset?> = read(storage.readDraft(ref(id)), id)

    // A pending draft takes precedence over the official version.
    fun readCurrent(id: String): Result<CombatReactionTableAsset?> {
        val draft: Result<CombatReactionTableAsset?> = readDraft(id)
        // A draft that cannot be read or decoded is reported as the failure, with no fallback to
        // the official version.
        draft.exceptionOrNull()?.let { return Result.failure(it) }
        if (draft.getOrNull() != null) {
            return draft
        }

        return readOfficial(id)
    }

    /**
     * runCatching turns every failed check or require below into a failed Result. All checks run
     * before storage is touched: the pack is loaded, the asset id equals the normalized id, and
     * validation passes.
     */
    fun writeAndCommit(id: String, asset: CombatReactionTableAsset): Result<Unit> = runCatching {
        check(LocalPackAccess.isLoaded(packId)) { "资产包不存在或尚未加载：$packId" }
        val normalizedId: String = CombatReactionTableNameRules.normalize(id)
        require(asset.id == normalizedId) { "反应表 ID 与保存位置不一致。" }
        val validation: CombatReactionTableValidation = CombatReactionTableValidator.validate(asset)
        require(validation.valid) { validation.errors.joinToString("；") }

        val reference: LocalStorageRef = ref(normalizedId)
        try {
            require(storage.writeDraft(reference, CombatReactionTableCodec.encode(asset)).ok) { "反应表草稿写入失败。" }
            require(storage.commitDraft(reference).ok) { "反应表提交失败。" }
        } catch (error: Throwable) {
            // The discard is wrapped so that an error while discarding cannot replace the original
            // error, which is then rethrown.
            runCatching { storage.discardDraft(reference) }
            throw error
        }
    }

    fun deleteAndCommit(id: String): Result<Unit> = runCatching {
        check(LocalPackAccess.isLoaded(packId)) { "资产包不存在或尚未加载：$packId" }
        // The id is checked against listIds without normalization, so a table that exists only as
        // a draft also counts.
        require(id in listIds()) { "反应表不存在。" }

        val reference: LocalStorageRef = ref(id)
        try {
            // The delete must report ok before commitDraft runs; otherwise the shared catch block
            // discards the pending change.
            require(storage.delete(reference).ok) { "反应表删除准备失败。" }
            require(storage.commitDraft(reference).ok) { "反应表删除失败。" }
        } catch (error: Throwable) {
            runCatching { storage.discardDraft(reference) }
            throw error
        }
    }

    private fun read(raw: String?, expectedId: String): Result<CombatReactionTableAsset?> {
        // A missing file counts as success with null, which lets readCurrent tell "absent" apart
        // from "failed".
        if (raw == null) return Result.success(null)

        val decoded = CombatReactionTableCodec.decode(raw)
        if (decoded.isSuccess) {
            val asset: CombatReactionTableAsset = decoded.getOrThrow()
            // A decoded file whose id differs from its directory name is returned as a failed
            // Result.
            if (asset.id != expectedId) return Result.failure(IllegalArgumentException("反应表 ID 与文件位置不一致。"))
            return Result.success(asset)
        }

        // A decode failure is returned unchanged.
        return decoded
    }

    private fun ref(id: String): LocalStorageRef {
        require(CombatReactionTableNameRules.isValid(id)) { "反应表 ID 无效。" }
        // Every table uses the OTHERS board and the table.json slot, which is the exact pair
        // files() accepts.
        return LocalStorageRef(LocalStorageBoard.OTHERS, id, FILE_NAME)
    }

    private class ReactionTableAdapter(
        private val packId: String
    ) : LocalBoardStorageAdapter {

        override val board: LocalStorageBoard = LocalStorageBoard.OTHERS

        override fun files(ref: LocalStorageRef): LocalStorageFiles {
            // Only references shaped like those from ref() reach the pack layout.
            require(ref.board == board && ref.slot == FILE_NAME) { "反应表存储位置无效。" }
            return LocalPackLayout.reactionTableFiles(packId, ref.id, ref.slot)
        }

        /**
         * Reports official tables only; draft-only tables are not part of this scan.
         */
        override fun scan(): List<LocalStorageRef> = scanOfficial().map { LocalStorageRef(board, it, FILE_NAME) }

        fun scanOfficial(): List<String> =
            scanRoot(LocalPackLayout.officialRoot(packId, board).resolve("reaction_tables"))

        fun scanDraft(): List<String> =
            scanRoot(LocalPackLayout.draftRoot(packId, board).resolve("reaction_tables"))

        private fun scanRoot(root: Path): List<String> {
            if (!Files.isDirectory(root)) return emptyList()
            // use closes the directory stream. For example, reaction_tables/fire/table.json yields
            // "fire", while a directory without a regular table.json file is skipped.
            return Files.list(root).use { stream ->
                stream
                    .filter(Files::isDirectory)
                    .filter { Files.isRegularFile(it.resolve(FILE_NAME)) }
                    .map { it.fileName.toString() }
                    .toList()
                    .sorted()
            }
        }
    }
}
