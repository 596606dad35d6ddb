/*
 * Keeps the gameplay tag libraries of one local pack as JSON in LocalPackStorage, with a draft
 * area and a published area. Every save is trimmed by normalize, checked by the validator, checked
 * against managed tag rules across all packs' published libraries, and checked by a removal guard
 * before the draft is written. The removal guard refuses to drop the last definition of a tag that
 * action, input mapping or weapon type mapping indexes still reference. The AndCommit variants
 * stage a draft, promote it through commit, and discard the draft if staging or committing fails.
 */
package cn.velvatec.tools.storage.tag

import cn.velvatec.action.tag.ActionTagReferenceIndex
import cn.velvatec.input_mapping.asset.InputMappingTagReferenceIndex
import cn.velvatec.tags.asset.GameplayTagAssetValidator
import cn.velvatec.tags.asset.GameplayTagLibraryAsset
import cn.velvatec.tags.asset.GameplayTagLibraryCodec
import cn.velvatec.tags.asset.GameplayTagNameRules
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tags.registry.GameplayTagSource
import cn.velvatec.tags.rule.ManagedTagRules
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.sync.LocalStorageResult
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import cn.velvatec.tools.storage.weapon.WeaponTypeMappingTagReferenceIndex

import com.mojang.logging.LogUtils

import org.slf4j.Logger

/**
 * GameplayTag 标签库的编辑草稿、提交、丢弃和发布存储。
 */
public class GameplayTagAssetStorage(
    packId: String = "default",
    private val validator: GameplayTagAssetValidator = GameplayTagAssetValidator(),
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId)
) {

    /**
     * Used only by the removal reference check to log whether a removal was allowed or rejected.
     */
    private val logger: Logger = LogUtils.getLogger()

    /**
     * 当前标签库所属的本地资源包 ID。
     */
    public val packId: String = LocalPackRoots.safePackId(packId)

    /**
     * 返回当前资源包发布区和草稿区中的所有标签库 ID。
     */
    public fun listIds(): List<String> {
        // Merges published and draft entries, keeps only tags.json slots, and removes ids found in
        // both areas. For example, published [a, b] and draft [b, c] give [a, b, c].
        return (storage.scan(LocalStorageBoard.TAG) + LocalPackIndex.scanDraftBoard(packId, LocalStorageBoard.TAG))
            .filter { it.slot == FILE_NAME }
            .map { it.id }
            .distinct()
            .sorted()
    }

    /** 只返回当前资源包发布区内的官方标签库。 */
    public fun listOfficialIds(): List<String> =
        storage.scan(LocalStorageBoard.TAG)
            .filter { it.slot == FILE_NAME }
            .map { it.id }
            .distinct()
            .sorted()

    /** 读取指定标签库的官方发布版本。 */
    public fun readOfficial(id: String): Result<GameplayTagLibraryAsset?> =
        read(storage.readOfficial(ref(id)), id)

    /**
     * 读取指定标签库当前正在编辑的草稿。
     */
    public fun readDraft(id: String): Result<GameplayTagLibraryAsset?> {
        return read(storage.readDraft(ref(id)), id)
    }

    /**
     * 将标签库保存为草稿，不直接修改线上版本。
     */

    public fun writeDraft(id: String, asset: GameplayTagLibraryAsset): Result<LocalStorageResult> {
        // runCatching turns any failed require or storage exception into a failed Result, so
        // nothing is written unless every check passes.
        return runCatching {
            require(asset.id == id) { "标签文件 ID 必须与保存 ID 一致。" }
            val normalized = normalize(asset)
            val validation = validator.validate(normalized)
            require(validation.valid) { validation.errors.joinToString("；") }
            // Managed rules run before the removal guard, and both must pass before any draft
            // bytes reach storage.
            validateManagedRules(id, normalized)
            requireRemovalAllowed(id, normalized)
            storage.writeDraft(ref(id), GameplayTagLibraryCodec.encode(normalized))
        }
    }

    /** 保存并提交标签草稿。 */
    public fun writeAndCommit(id: String, asset: GameplayTagLibraryAsset): Result<LocalStorageResult> =
        stageAndCommit(id) { writeDraft(id, asset).getOrThrow() }

    /**
     * 校验并提交草稿为线上版本。
     */
    public fun commit(id: String): LocalStorageResult {
        // With no draft present, validation is skipped and commitDraft alone decides the outcome;
        // on a draft, failures throw instead of returning a Result.
        storage.readDraft(ref(id))?.let { raw ->
            val asset = normalize(GameplayTagLibraryCodec.decode(raw).getOrThrow())
            require(asset.id == id) { "标签文件 ID 必须与保存 ID 一致。" }
            val validation = validator.validate(asset)
            require(validation.valid) { validation.errors.joinToString("；") }
            validateManagedRules(id, asset)
        }
        return storage.commitDraft(ref(id))
    }

    /**
     * 丢弃当前编辑草稿。
     */
    public fun discard(id: String): LocalStorageResult {
        return storage.discardDraft(ref(id))
    }

    /** 删除标签库；若被移除的标签仍被引用则拒绝删除。 */
    public fun delete(id: String): LocalStorageResult {
        // An empty library models the state after deletion, so every tag it held counts as removed
        // unless a redirect or another source still covers it.
        validateManagedRules(id, GameplayTagLibraryAsset(id = id))
        requireRemovalAllowed(id, GameplayTagLibraryAsset(id = id))
        return storage.delete(ref(id))
    }

    /**
     * Commits the staged deletion; on any exception the draft is discarded before the failure is
     * rethrown.
     */
    public fun deleteAndCommit(id: String): LocalStorageResult =
        try {
            finishStaged(id, delete(id))
        } catch (failure: Throwable) {
            runCatching { discard(id) }
            throw failure
        }

    /**
     * 以源标签库为基础创建新的编辑草稿。
     */

    public fun copy(sourceId: String, destinationId: String): Result<LocalStorageResult> {
        return runCatching {
            // The destination is checked against both draft and published ids, and copying onto
            // the source itself is refused.
            require(sourceId != destinationId && destinationId !in listIds()) { "目标标签文件已经存在。" }
            val source = requireNotNull(
                readDraft(sourceId).getOrThrow()
                    ?: readOfficial(sourceId).getOrThrow()
            ) { "来源标签文件不存在。" }
            // writeDraft applies the full validation, managed-rule and removal checks to the
            // destination id.
            writeDraft(destinationId, source.copy(id = destinationId)).getOrThrow()
        }
    }

    /**
     * Stages the copy under destinationId and commits it.
     */
    public fun copyAndCommit(sourceId: String, destinationId: String): Result<LocalStorageResult> =
        stageAndCommit(destinationId) { copy(sourceId, destinationId).getOrThrow() }

    /**
     * 重命名标签库并保持编辑草稿ID与文件ID同步。
     */

    public fun rename(sourceId: String, destinationId: String): Result<LocalStorageResult> {
        return runCatching {
            require(sourceId != destinationId && destinationId !in listIds()) { "目标标签文件已经存在。" }
            val source = requireNotNull(
                readDraft(sourceId).getOrThrow()
                    ?: readOfficial(sourceId).getOrThrow()
            ) { "来源标签文件不存在。" }
            // Validation runs before the storage rename, so a rejected destination leaves storage
            // untouched.
            val destination = normalize(source.copy(id = destinationId))
            val validation = validator.validate(destination)
            require(validation.valid) { validation.errors.joinToString("；") }
            // After the storage rename the stored content still carries the source id, which read
            // would reject. The draft is therefore rewritten with the new id, and a failed
            // rewrite's result is returned instead of the rename's.
            val renamed = storage.rename(ref(sourceId), ref(destinationId))
            if (renamed.ok) {
                val rewritten = storage.writeDraft(ref(destinationId), GameplayTagLibraryCodec.encode(destination))
                if (rewritten.ok) renamed else rewritten
            } else renamed
        }
    }

    /**
     * Stages the rename under destinationId and commits it.
     */
    public fun renameAndCommit(sourceId: String, destinationId: String): Result<LocalStorageResult> =
        stageAndCommit(destinationId) { rename(sourceId, destinationId).getOrThrow() }

    /**
     * Result.map rethrows exceptions from its transform, so an id mismatch escapes as an exception
     * rather than a failed Result. Callers inside runCatching still turn it into a failure.
     */
    private fun read(raw: String?, expectedId: String): Result<GameplayTagLibraryAsset?> {
        if (raw == null) return Result.success(null)
        return GameplayTagLibraryCodec.decode(raw).map { decoded ->
            normalize(decoded).also { asset -> require(asset.id == expectedId) { "标签文件 ID 与所在位置不一致。" } }
        }
    }

    /**
     * Discards the draft both when commit throws and when it returns a result that is not ok.
     */
    private fun commitStaged(id: String): LocalStorageResult =
        try {
            commit(id)
        } catch (failure: Throwable) {
            runCatching { discard(id) }
            throw failure
        }.also { result ->
            if (!result.ok) runCatching { discard(id) }
        }

    /**
     * A failed staging result is returned unchanged after its draft is discarded.
     */
    private fun finishStaged(
        id: String,
        staged: LocalStorageResult
    ): LocalStorageResult =
        if (staged.ok) commitStaged(id) else {
            runCatching { discard(id) }
            staged
        }

    private fun stageAndCommit(
        id: String,
        stage: () -> LocalStorageResult
    ): Result<LocalStorageResult> =
        runCatching {
            // Recorded before staging so that an exception thrown while staging discards only a
            // draft this call created.
            val hadDraft = storage.readDraft(ref(id)) != null
            try {
                finishStaged(id, stage())
            } catch (failure: Throwable) {
                if (!hadDraft) runCatching { discard(id) }
                throw failure
            }
        }

    /**
     * Trims the library id, each tag's name, displayName and description, and both ends of each
     * redirect; copy keeps every other field.
     */
    private fun normalize(asset: GameplayTagLibraryAsset): GameplayTagLibraryAsset =
        asset.copy(
            id = asset.id.trim(),
            tags = asset.tags.map { tag ->
                tag.copy(name = tag.name.trim(), displayName = tag.displayName.trim(), description = tag.description.trim())
            },
            redirects = asset.redirects.map { redirect ->
                redirect.copy(from = redirect.from.trim(), to = redirect.to.trim())
            }
        )

    private fun requireRemovalAllowed(id: String, next: GameplayTagLibraryAsset) {
        // Tag names are gathered from both the published and draft versions, so a tag present in
        // either one counts as existing.
        val existingNames = buildSet {
            readOfficial(id).getOrThrow()?.tags?.forEach { add(GameplayTagNameRules.clean(it.name)) }
            readDraft(id).getOrThrow()?.tags?.forEach { add(GameplayTagNameRules.clean(it.name)) }
        }
        // A library with no stored tags cannot lose any, so new libraries skip the reference scan.
        if (existingNames.isEmpty()) return
        val nextNames = next.tags.mapTo(mutableSetOf()) { GameplayTagNameRules.clean(it.name) }
        // If two redirects share a from name, associate keeps the last one.
        val nextRedirects = next.redirects.associate {
            GameplayTagNameRules.clean(it.from) to GameplayTagNameRules.clean(it.to)
        }
        // A tag counts as removed only if the next version neither defines it nor reaches a
        // defined name through its redirect chain.
        val removed = existingNames.filterTo(mutableSetOf()) { name ->
            name !in nextNames && !redirectsToExisting(name, nextRedirects, nextNames)
        }
        if (removed.isEmpty()) return
        // Reloads the registry from local packs so that the sources reflect what is on disk; any
        // registry error aborts the check.
        val snapshot = GameplayTagRegistry.reloadFromLocalPacks()
        require(snapshot.errors.isEmpty()) { "标签注册表存在错误，无法检查删除引用。" }
        val currentSource = GameplayTagSource(packId, id)
        // A tag loses its last definition when the registry lacks it or lists no source besides
        // this library. For example, sources {(pack, id)} qualify, but {(pack, id), (other, lib)}
        // do not.
        val losingLastDefinition = removed.filterTo(mutableSetOf()) { name ->
            val registered = snapshot.tags[GameplayTagRegistry.resolve(name)]
            registered == null || registered.sources.minus(currentSource).isEmpty()
        }
        if (losingLastDefinition.isEmpty()) {
            logger.info(
                "[GameplayTag] operation=remove_reference_check pack={} library={} removed={} last_definitions= decision=allow reason=other_source_exists",
                packId,
                id,
                removed.sorted().joinToString(","),
            )
            return
        }
        val actionScan = ActionTagReferenceIndex.find(losingLastDefinition)
        val inputScan = InputMappingTagReferenceIndex.find(losingLastDefinition)
        val weaponTypeScan = WeaponTypeMappingTagReferenceIndex.find(losingLastDefinition)
        // Removal is allowed only if all three reference scans report safe. Their usages and
        // errors are merged for the log line and for the rejection message.
        val referenceScanSafe = actionScan.safe && inputScan.safe && weaponTypeScan.safe
        val usages = actionScan.usages + inputScan.usages + weaponTypeScan.usages
        val referenceScanErrors = actionScan.errors + inputScan.errors + weaponTypeScan.errors
        val logMessage =
            "[GameplayTag] operation=remove_reference_check pack={} library={} removed={} last_definitions={} usages={} errors={} decision={}"
        val logArguments = listOf(
            packId,
            id,
            removed.sorted().joinToString(","),
            losingLastDefinition.sorted().joinToString(","),
            usages.sorted().joinToString(","),
            referenceScanErrors.joinToString("|"),
            if (referenceScanSafe) "allow" else "reject",
        )
        if (referenceScanSafe) logger.info(logMessage, *logArguments.toTypedArray()) else logger.warn(logMessage, *logArguments.toTypedArray())
        // The message lists up to three scan errors first, otherwise up to five usages.
        require(referenceScanSafe) {
            if (referenceScanErrors.isNotEmpty()) {
                "无法检查标签引用：${referenceScanErrors.take(3).joinToString("；")}"
            } else if (usages.isNotEmpty()) {
                "标签仍被使用：${usages.take(5).joinToString("、")}"
            } else {
                ""
            }
        }
    }

    /**
     * Follows redirects from name, using visited to stop on cycles. With a→b, b→c and existing
     * {c}, it returns true. With a→b, b→a, the walk revisits a and returns false. A chain ending
     * at a name with no redirect returns whether that name is defined.
     */
    private fun redirectsToExisting(
        name: String,
        redirects: Map<String, String>,
        existing: Set<String>,
    ): Boolean {
        var current = name
        val visited = linkedSetOf<String>()
        while (visited.add(current)) {
            current = redirects[current] ?: return current in existing
            if (current in existing) return true
        }
        return false
    }

    /**
     * Ids are trimmed here, so refs built from padded and unpadded ids point to the same slot.
     */
    private fun ref(id: String): LocalStorageRef = LocalStorageRef(
        LocalStorageBoard.TAG,
        id.trim(),
        FILE_NAME
    )

    /**
     * Rules are checked against code-defined tags (those with no sources), every pack's published
     * tags except this library's own, and the next tags. Because associateBy keeps the last entry
     * per name, next overrides published tags, and published tags override code-defined ones.
     */
    private fun validateManagedRules(
        id: String,
        next: GameplayTagLibraryAsset
    ) {
        val existing = LocalPackIndex.listPackIds().flatMap { pack ->
            val storage = GameplayTagAssetStorage(pack)
            storage.listOfficialIds()
                .filterNot { pack == packId && it == id }
                .flatMap { loadedId -> storage.readOfficial(loadedId).getOrThrow()?.tags.orEmpty() }
        }
        val code = GameplayTagRegistry.all()
            .filter { it.sources.isEmpty() }
            .map { it.definition }
        val snapshot = GameplayTagRegistry.snapshot()
        // Redirects from the next library override registry redirects that share a from name.
        val redirects = snapshot.redirects + next.redirects.associate { it.from to it.to }
        // The resolver follows redirects until none applies or a cycle repeats a name, then
        // returns the last name reached.
        ManagedTagRules.validate((code + existing + next.tags).associateBy { it.name }.values) { name ->
            var current = name
            val visited = mutableSetOf<String>()
            while (visited.add(current)) {
                current = redirects[current] ?: break
            }
            current
        }
    }

    public companion object {
        /**
         * Slot name used to filter storage scans and to build every ref.
         */
        public const val FILE_NAME: String = "tags.json"

        public const val DEFAULT_LIBRARY_ID: String = "default"
    }
}
