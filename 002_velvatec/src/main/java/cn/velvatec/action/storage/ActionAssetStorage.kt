/*
 * Manages one pack's Action assets in local pack storage. Each action id owns an action file, a
 * separate tag-rule file, optional management text drafts and notify graphs kept by
 * ActionNotifyGraphStorage, and every operation keeps these in step. Edits such as write, create,
 * rename, move, copy and delete are validated and then land as drafts. Commit promotes drafts to
 * official inside an official transaction: it prepares graphs first and rolls them back if the
 * action or tag-rule commit is rejected. Official reads go through a process-wide cache that is
 * reused only while the pack content revision and a per-action revision, bumped by each successful
 * commit, are unchanged.
 */
package cn.velvatec.action.storage

import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetCodec
import cn.velvatec.action.asset.ActionAssetValidator
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.tag.ActionTagRuleAsset
import cn.velvatec.action.tag.ActionTagRuleCodec
import cn.velvatec.action.tag.ActionTagRuleValidator
import cn.velvatec.tags.registry.GameplayTagRegistry
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.sync.LocalStorageResult
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackIndex
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import cn.velvatec.tools.storage.skill.SkillAssetStorage
import cn.velvatec.tools.storage.trigger.ActionRouteReferenceIndex
import com.google.gson.JsonParser
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The packId is normalised through LocalPackRoots.safePackId for every key and lookup in this
 * class, but the default storage is fetched from the registry with the packId exactly as passed.
 */
class ActionAssetStorage(
    packId: String = "default",
    private val validator: ActionAssetValidator = ActionAssetValidator(),
    private val storage: LocalPackStorage = LocalPackStorageRegistry.storage(packId)
) {
    companion object {
        /**
         * This slot name marks action entries; listIds and listOfficialIds keep only scan results
         * whose slot equals it.
         */
        const val FILE_NAME = "action.json"
        const val TAG_RULE_FILE_NAME = "tag_rules.json"
        const val MANAGEMENT_NAME_FILE_NAME = "skill-name.txt"
        const val MANAGEMENT_INTENT_FILE_NAME = "skill-management.txt"
        /**
         * Revision counters are shared by all instances in the process and keyed by revisionKey. A
         * key that was never bumped reads as 0.
         */
        private val officialRevisions = ConcurrentHashMap<String, AtomicLong>()
        /**
         * Cache entries are shared across instances; the key includes the storage root, so an
         * entry built under one root is never returned under another.
         */
        private val officialCache = ConcurrentHashMap<OfficialCacheKey, CachedOfficialAction>()

        /**
         * Normalises the pack id before building the key, so callers may pass a raw id;
         * markOfficialChange is only given already-normalised ids.
         */
        fun officialRevision(packId: String, id: String): Long =
            officialRevisions[revisionKey(LocalPackRoots.safePackId(packId), id)]?.get() ?: 0L

        fun invalidateOfficialCache() {
            // Drops every cached action for all packs and roots, but leaves the revision counters
            // as they are.
            officialCache.clear()
        }

        /**
         * Incrementing the revision makes any cache entry built earlier fail the revision check in
         * readOfficial. Entries for this id under the current root are also removed at once;
         * entries under other roots stay but no longer match.
         */
        private fun markOfficialChange(packId: String, id: String) {
            officialRevisions.computeIfAbsent(revisionKey(packId, id)) { AtomicLong() }.incrementAndGet()
            val root = LocalPackRoots.root()
            officialCache.keys.removeIf { key -> key.root == root && key.packId == packId && key.actionId == id }
        }

        /**
         * The NUL separator keeps keys apart where a visible separator would not: with "/", pack
         * "a/b" with id "c" and pack "a" with id "b/c" would both give "a/b/c".
         */
        private fun revisionKey(packId: String, id: String): String = "$packId\u0000$id"
    }

    private val safePackId = LocalPackRoots.safePackId(packId)
    /**
     * Lazy, so the graph storage is only built when an operation actually touches notify graphs.
     */
    private val notifyGraphs by lazy { ActionNotifyGraphStorage(safePackId) }

    val packId: String
        get() = safePackId

    /**
     * With no model, every listed id is kept. With a model, an id is dropped if it has no content
     * at all, and kept if its JSON cannot be read (for example, no "model" object), because
     * getOrDefault(true) applies. Values come from displayName.
     */
    fun listDisplayNames(model: ActionModelBinding? = null): Map<String, String> {
        return listIds()
            .filter { id ->
                model == null || runCatching {
                    // A draft takes precedence over the official file, so the filter follows
                    // unsaved edits.
                    val raw = storage.readDraft(ref(id)) ?: storage.readOfficial(ref(id))
                        ?: return@runCatching false
                    val object_ = JsonParser.parseString(raw).asJsonObject
                    val binding = object_.getAsJsonObject("model")
                    ActionModelBinding(
                        modelId = binding.get("id").asString,
                        modelType = binding.get("type").asString
                    ).matches(model)
                }.getOrDefault(true)
            }
            .associateWith { id -> displayName(id) }
    }

    fun listIds(): List<String> {
        // Official entries and draft-board entries are merged, so actions that exist only as
        // drafts are listed too; duplicates are removed below.
        val ids = (storage.scan(LocalStorageBoard.ACTION) + LocalPackIndex.scanDraftBoard(safePackId, LocalStorageBoard.ACTION))
            .filter { it.slot == FILE_NAME }
            .map { it.id }
        // Ids with pending DELETE, MOVE or RENAME operations are hidden from the merged list (see
        // pendingHiddenIds).
        val hiddenSources = pendingHiddenIds()
        return ids.filterNot(hiddenSources::contains).distinct().sorted()
    }

    /**
     * Reads only official entries and applies no pending-operation hiding.
     */
    fun listOfficialIds(): List<String> {
        return storage.scan(LocalStorageBoard.ACTION)
            .filter { it.slot == FILE_NAME }
            .map { it.id }
            .distinct()
            .sorted()
    }

    /**
     * Falls back to the last path segment, so "combat/slash" gives "slash". display_name is used
     * only when version is at least 10 and the value is not blank; a parse failure also falls
     * back.
     */
    fun displayName(id: String): String {
        val raw = storage.readDraft(ref(id)) ?: storage.readOfficial(ref(id))
            ?: return id.substringAfterLast('/')
        return runCatching {
            val json = JsonParser.parseString(raw).asJsonObject
            if ((json.get("version")?.asInt ?: 0) < 10) null else json.get("display_name")?.asString
        }.getOrNull()?.takeIf(String::isNotBlank) ?: id.substringAfterLast('/')
    }

    /**
     * compute runs atomically per key. A cached entry is reused only if both revisions still
     * match; otherwise loadOfficial runs. An exception from loadOfficial leaves the entry
     * unchanged and becomes this Result's failure. Validation reruns on every call, including
     * cache hits.
     */
    fun readOfficial(id: String): Result<ActionAsset?> = runCatching {
        val contentRevision = LocalPackAccess.contentRevision(safePackId)
        val actionRevision = officialRevision(safePackId, id)
        val key = OfficialCacheKey(LocalPackRoots.root(), safePackId, id)
        val action = officialCache.compute(key) { _, cached ->
            if (
                cached != null &&
                cached.contentRevision == contentRevision &&
                cached.actionRevision == actionRevision
            ) cached
            else CachedOfficialAction(contentRevision, actionRevision, loadOfficial(id))
        } ?: throw IllegalStateException("Official Action cache did not publish a value.")
        // A missing official file is cached as a null asset and returned as success(null) without
        // validation.
        action.asset?.also { asset ->
            val validation = validator.validate(asset)
            require(validation.valid) { validation.errors.joinToString("；") }
        }
    }

    /**
     * Returns null when no action draft exists, even if an official file does. Tag rules still
     * fall back to the official file through readDraftTagRules.
     */
    fun readDraft(id: String): Result<ActionAsset?> = read(storage.readDraft(ref(id))).mapCatching { asset ->
        asset?.let { attachTagRules(it, readDraftTagRules(id).getOrThrow()) }
    }

    /**
     * With includeDraft false, both the action and its tag rules come only from official files.
     * Tag rules are checked with published=false, so input tags and costs that are not yet
     * published in the pack are accepted.
     */
    fun readForEditing(id: String, includeDraft: Boolean = true): Result<ActionAsset?> = runCatching {
        val raw = (if (includeDraft) storage.readDraft(ref(id)) else null) ?: storage.readOfficial(ref(id))
        read(raw).getOrThrow()?.let { asset ->
            val tagRules = if (includeDraft) readDraftTagRules(id).getOrThrow() else readOfficialTagRules(id).getOrThrow()
            asset.copy(tagRules = tagRules).also { validateTagRules(it, published = false) }
        }
    }

    fun status(id: String): LocalStorageResult = storage.status(ref(id))

    /**
     * Counts both file drafts and operation drafts for the action and tag-rule files. Blank and
     * duplicate graph refs are skipped before each remaining ref is checked for a graph draft.
     */
    fun hasPendingDraft(id: String, graphRefs: Collection<String>): Boolean {
        val actionRefs = listOf(ref(id), tagRuleRef(id))
        val hasActionDraft = actionRefs.any { ref ->
            storage.status(ref).status?.let { it.draftExists || it.operationDraftExists } ?: false
        }
        return hasActionDraft || graphRefs.filter(String::isNotBlank).distinct().any { graphRef ->
            notifyGraphs.hasDraft(id, graphRef)
        }
    }

    /**
     * Steps in order: schema version is forced to 10, then asset validation, tag-rule checks in
     * unpublished mode, and tag routes checked against the section marker names. Next, sections
     * removed relative to official must be unreferenced. Only then are graph drafts touched and
     * the action and tag-rule drafts written. Any failed check throws before storage changes.
     */
    fun writeDraft(id: String, asset: ActionAsset): Result<LocalStorageResult> = runCatching {
        require(asset.id == id) { "Action ID must match its storage ID." }
        val normalized = asset.copy(schemaVersion = 10)
        val validation = validator.validate(normalized)
        require(validation.valid) { validation.errors.joinToString("；") }
        validateTagRules(normalized, published = false)
        val sections = normalized.markers
            .filter(ActionSectionMarkers::isSection)
            .mapTo(mutableSetOf()) { it.name }
        val routeValidation = ActionTagRuleValidator.validate(normalized.tagRules, sections)
        require(routeValidation.valid) { routeValidation.errors.joinToString("；") }
        requireSectionRoutesRemainValid(id, normalized)
        // Read before anything is written, so syncRenamedDraftTitles compares the previous
        // draft-or-official content with the new asset.
        val oldAction = readForEditing(id).getOrThrow()
        notifyGraphs.ensureDrafts(id, normalized)
        notifyGraphs.syncRenamedDraftTitles(id, oldAction, normalized)
        val result = storage.writeDraft(ref(id), ActionAssetCodec.encode(normalized))
        // An action write failure is returned as is and the tag-rule draft is skipped. The intent
        // management draft is dropped only after the tag-rule draft is written successfully.
        if (!result.ok) result else storage.writeDraft(tagRuleRef(id), ActionTagRuleCodec.encode(normalized.tagRules)).also { tagResult ->
            if (tagResult.ok) discardManagementDrafts(id, listOf(MANAGEMENT_INTENT_FILE_NAME))
        }
    }

    /**
     * Validates like writeDraft but skips the section-removal reference check and title syncing,
     * and uses storage.createDraft. Once the action draft exists, any later failure discards the
     * whole id; a discard error is attached as suppressed and the original failure is rethrown.
     */
    fun createDraft(id: String, asset: ActionAsset): Result<LocalStorageResult> = runCatching {
        require(asset.id == id) { "Action ID must match its storage ID." }
        val normalized = asset.copy(schemaVersion = 10)
        val validation = validator.validate(normalized)
        require(validation.valid) { validation.errors.joinToString("；") }
        validateTagRules(normalized, published = false)
        val sections = normalized.markers
            .filter(ActionSectionMarkers::isSection)
            .mapTo(mutableSetOf()) { it.name }
        val routeValidation = ActionTagRuleValidator.validate(normalized.tagRules, sections)
        require(routeValidation.valid) { routeValidation.errors.joinToString("；") }
        val actionResult = storage.createDraft(ref(id), ActionAssetCodec.encode(normalized))
        if (!actionResult.ok) actionResult else try {
            notifyGraphs.ensureDrafts(id, normalized)
            val tagResult = storage.createDraft(tagRuleRef(id), ActionTagRuleCodec.encode(normalized.tagRules))
            check(tagResult.ok) { tagResult.message.ifBlank { "Action tag rule draft creation failed." } }
            // The combined result points at the action ref and carries the change lists of both
            // files.
            tagResult.copy(ref = actionResult.ref, changes = actionResult.changes + tagResult.changes)
        } catch (failure: Throwable) {
            runCatching { discard(id) }.exceptionOrNull()?.let(failure::addSuppressed)
            throw failure
        }
    }

    /**
     * The destination is trimmed, the source is not. For the same id, the current editable content
     * is rewritten through writeDraft, so it is revalidated and stamped version 10, then
     * committed. For a different id, after a successful commit the source's revision is also
     * bumped so its cached official entry goes stale.
     */
    fun renameAndCommit(sourceId: String, destinationId: String): Result<LocalStorageResult> =
        runCatching {
            val target = destinationId.trim()
            require(target.isNotBlank()) { "Action ID is blank." }
            if (sourceId == target) {
                val current = readForEditing(sourceId).getOrThrow()
                    ?: throw IllegalArgumentException("Action does not exist.")
                val draft = writeDraft(sourceId, current).getOrThrow()
                if (draft.ok) commit(sourceId) else draft
            } else {
                val renamed = rename(sourceId, target)
                if (!renamed.ok) renamed else commit(target).also { committed ->
                    if (committed.ok) markOfficialChange(safePackId, sourceId)
                }
            }
        }

    /**
     * Public entry point: rename sources are cleaned up and move sources are not preserved.
     */
    fun commit(id: String): LocalStorageResult = commit(
        id,
        cleanupRenameSource = true,
        preserveMoveSource = false
    )

    /**
     * A rejected commit travels out of the transaction as OfficialCommitRejected and is turned
     * back into its result here; any other exception is rethrown. The revision is bumped only when
     * the result is ok.
     */
    internal fun commit(
        id: String,
        cleanupRenameSource: Boolean,
        preserveMoveSource: Boolean
    ): LocalStorageResult = runCatching {
        storage.withOfficialTransaction {
            commitInTransaction(id, cleanupRenameSource, preserveMoveSource)
        }
    }.getOrElse { error ->
        if (error is OfficialCommitRejected) error.result else throw error
    }.also { result ->
        if (result.ok) markOfficialChange(safePackId, id)
    }

    private fun commitInTransaction(
        id: String,
        cleanupRenameSource: Boolean,
        preserveMoveSource: Boolean
    ): LocalStorageResult {
        // While a delete is pending, draft contents are ignored, so the commit only applies the
        // delete.
        val deletePending = storage.hasPendingDelete(ref(id))
        val draft = storage.readDraft(ref(id))
            ?.takeUnless { deletePending }
            ?.let(ActionAssetCodec::decode)?.getOrThrow()?.also {
                // The decoded draft must still carry this id and pass the validator before
                // anything is committed.
                require(it.id == id) { "Action ID must match its storage ID." }
                val validation = validator.validate(it)
                require(validation.valid) { validation.errors.joinToString("；") }
            }
        // Tag-rule routes are validated with an always-true section check here, so section names
        // are not rechecked at commit time.
        val tagRulesDraft = storage.readDraft(tagRuleRef(id))
            ?.takeUnless { deletePending }
            ?.let { raw ->
                ActionTagRuleCodec.decode(raw).getOrThrow().also { rules ->
                    val validation = ActionTagRuleValidator.validate(rules) { true }
                    require(validation.valid) { validation.errors.joinToString("；") }
                }
            }
        // Without a tag-rule draft, the committed official tag rules are checked against the new
        // draft. This uses published mode, so input tags and cost resources must already exist in
        // the pack.
        draft?.let {
            val tagRules = tagRulesDraft ?: readOfficialTagRules(id).getOrThrow()
            validateTagRules(it.copy(tagRules = tagRules))
        }
        // Graphs are prepared before any file is committed. Every failure path below rolls them
        // back.
        val preparedGraphs = draft?.let { notifyGraphs.prepareCommit(id, it) }
        val actionResult = try {
            storage.commitDraft(ref(id), preserveMoveSource)
        } catch (failure: Throwable) {
            preparedGraphs?.let(notifyGraphs::rollbackPrepared)
            throw failure
        }
        if (!actionResult.ok) {
            preparedGraphs?.let(notifyGraphs::rollbackPrepared)
            throw OfficialCommitRejected(actionResult)
        }

        // Tag rules are committed only when they have a draft or an operation draft; otherwise the
        // action result stands in for them.
        val tagStatus = storage.status(tagRuleRef(id)).status
        val tagResult = if (tagStatus?.draftExists == true || tagStatus?.operationDraftExists == true) {
            storage.commitDraft(tagRuleRef(id), preserveMoveSource)
        } else actionResult
        // By this point the action commit has already returned ok; a tag-rule rejection still
        // rolls back prepared graphs and throws.
        if (!tagResult.ok) {
            preparedGraphs?.let(notifyGraphs::rollbackPrepared)
            throw OfficialCommitRejected(tagResult)
        }
        // A pending delete, or a commit with no action draft, removes all graphs for the id;
        // otherwise the prepared graphs are finalised.
        if (deletePending) notifyGraphs.deleteAll(id)
        else if (draft != null) notifyGraphs.finishCommit(id, draft, cleanupRenameSource)
        else notifyGraphs.deleteAll(id)
        discardManagementDrafts(id)
        return tagResult
    }

    /**
     * Passes straight through to the graph storage; the nullable Unit comes from that call.
     */
    internal fun cleanupRenameSource(id: String, deleteSource: Boolean): Unit? {
        return notifyGraphs.cleanupRenameSource(id, deleteSource)
    }

    /**
     * Management drafts are dropped only if the action discard succeeds. The tag-rule draft is
     * discarded if present, and graph drafts are always processed. A failed tag discard wins. A
     * failed action discard is still reported as ok if graph drafts were discarded or the tag
     * discard succeeded. For example, with no action draft but graph drafts, the result is ok.
     */
    fun discard(id: String): LocalStorageResult {
        val actionResult = storage.discardDraft(ref(id))
        if (actionResult.ok) discardManagementDrafts(id)
        val tagStatus = storage.status(tagRuleRef(id)).status
        val tagResult = if (tagStatus?.draftExists == true || tagStatus?.operationDraftExists == true) {
            storage.discardDraft(tagRuleRef(id))
        } else {
            null
        }
        val discardedGraphDrafts = notifyGraphs.discard(id)
        if (tagResult != null && !tagResult.ok) return tagResult
        return if (actionResult.ok || !discardedGraphDrafts && tagResult?.ok != true) actionResult
        else actionResult.copy(ok = true, message = "")
    }

    /**
     * Throws while any input route references the action, or while references cannot be confirmed.
     * The tag-rule file is deleted only if a draft or official copy exists; otherwise the action
     * result is returned.
     */
    fun delete(id: String): LocalStorageResult {
        requireNoInputRouteReferences(id)
        val actionResult = storage.delete(ref(id))
        if (!actionResult.ok) return actionResult
        val tagResult = if (hasTagRule(id)) storage.delete(tagRuleRef(id)) else actionResult
        if (tagResult.ok) discardManagementDrafts(id, listOf(MANAGEMENT_INTENT_FILE_NAME))
        return tagResult
    }

    /**
     * The source is read before copying. storage.copy moves only the action file; tag rules reach
     * the destination through writeDraft, which writes source.tagRules. If a pending delete was
     * replaced, the destination's pending tag-rule delete is discarded first.
     */
    fun copy(sourceId: String, destinationId: String): LocalStorageResult {
        val source = readForEditing(sourceId).getOrThrow()
            ?: throw IllegalArgumentException("Source Action does not exist.")
        val replacedPendingDelete = storage.hasPendingDelete(ref(destinationId))
        val result = storage.copy(ref(sourceId), ref(destinationId))
        if (!result.ok) return result
        if (replacedPendingDelete && storage.hasPendingDelete(tagRuleRef(destinationId))) {
            val tagResult = storage.discardDraft(tagRuleRef(destinationId))
            if (!tagResult.ok) return tagResult
        }
        notifyGraphs.copyCurrent(sourceId, destinationId, source)
        val rewritten = writeDraft(
            destinationId,
            source.copy(
                id = destinationId,
                displayName = destinationId.substringAfterLast('/')
            )
        ).getOrThrow()
        return if (rewritten.ok) result else rewritten
    }

    /**
     * Runs copy and commit inside one official transaction.
     */
    fun copyAndCommit(sourceId: String, destinationId: String): LocalStorageResult {
        return storage.withOfficialTransaction {
            val copied = copy(sourceId, destinationId)
            if (!copied.ok) copied else commit(destinationId)
        }
    }

    /**
     * For an id like "folder/x", remembers the official folder only if it is a directory with no
     * action file directly inside. After a successful commit the folder is recreated, so it still
     * exists after the delete.
     */
    fun deleteAndCommit(id: String): LocalStorageResult {
        return storage.withOfficialTransaction {
            val logicalFolder = id.takeIf { '/' in it }
                ?.substringBefore('/')
                ?.let { folder ->
                    LocalPackLayout.officialRoot(safePackId, LocalStorageBoard.ACTION).resolve(folder)
                        .takeIf(Files::isDirectory)
                        ?.takeUnless { Files.exists(it.resolve(FILE_NAME)) }
                }
            val deleted = delete(id)
            if (!deleted.ok) deleted else commit(id).also { committed ->
                if (committed.ok) logicalFolder?.let(Files::createDirectories)
            }
        }
    }

    /**
     * Errors from the index block the delete just like real usages, because references cannot be
     * ruled out.
     */
    private fun requireNoInputRouteReferences(id: String) {
        val references = ActionRouteReferenceIndex.findAction(safePackId, id)
        require(references.errors.isEmpty()) {
            "无法确认 Action 输入路由引用：${references.errors.joinToString("；")}"
        }
        require(references.usages.isEmpty()) {
            "Action 仍被输入路由引用：${references.usages.joinToString("，")}"
        }
    }

    /**
     * Does nothing when there is no official version. Only sections that are in official but
     * missing from next, after name normalisation, are checked. For example, official sections A
     * and B with next holding only A means B is checked.
     */
    private fun requireSectionRoutesRemainValid(id: String, next: ActionAsset) {
        val official = readForEditing(id, includeDraft = false).getOrThrow() ?: return
        val updatedSections = next.markers
            .filter(ActionSectionMarkers::isSection)
            .map { ActionSectionMarkers.normalizeName(it.name) }
            .filter(String::isNotBlank)
            .toSet()
        val deleted = official.markers
            .filter(ActionSectionMarkers::isSection)
            .map { it.name }
            .distinctBy(ActionSectionMarkers::normalizeName)
            .filterNot { ActionSectionMarkers.normalizeName(it) in updatedSections }
        deleted.forEach { section ->
            val references = ActionRouteReferenceIndex.findSection(safePackId, id, section)
            require(references.errors.isEmpty()) {
                "无法确认 Section 输入路由引用：${references.errors.joinToString("；")}"
            }
            require(references.usages.isEmpty()) {
                "Section $section 仍被输入路由引用：${references.usages.joinToString("，")}"
            }
        }
    }

    /**
     * Unlike move, a failed storage step is returned rather than thrown. Tag rules are renamed
     * only when they exist. The rewritten draft takes the new id and the last path segment of it
     * as display name, and the source's management drafts are dropped only after that rewrite
     * succeeds.
     */
    fun rename(sourceId: String, destinationId: String): LocalStorageResult {
        val source = readForEditing(sourceId).getOrThrow()
            ?: throw IllegalArgumentException("Source Action does not exist.")
        val result = storage.rename(ref(sourceId), ref(destinationId))
        if (!result.ok) return result
        if (hasTagRule(sourceId)) {
            val tagRenamed = storage.rename(tagRuleRef(sourceId), tagRuleRef(destinationId))
            if (!tagRenamed.ok) return tagRenamed
        }
        notifyGraphs.copyCurrent(sourceId, destinationId, source)
        notifyGraphs.rememberRename(sourceId, destinationId)
        val rewritten = writeDraft(
            destinationId,
            source.copy(
                id = destinationId,
                displayName = destinationId.substringAfterLast('/')
            )
        ).getOrThrow()
        if (rewritten.ok) discardManagementDrafts(sourceId)
        return if (rewritten.ok) result else rewritten
    }

    /**
     * Failures throw instead of returning a result. Any failure after the action move discards
     * everything at the target; a discard error is attached as suppressed.
     */
    fun move(
        sourceId: String,
        destinationId: String,
        replaceExistingOfficial: Boolean = false
    ): Result<LocalStorageResult> = runCatching {
        val target = destinationId.trim()
        require(target.isNotBlank()) { "Action ID is blank." }
        require(sourceId != target) { "Action source and destination must differ." }
        val source = readForEditing(sourceId).getOrThrow()
            ?: throw IllegalArgumentException("Source Action does not exist.")
        val result = storage.move(ref(sourceId), ref(target), replaceExistingOfficial)
        require(result.ok) { result.message.ifBlank { "Action move failed." } }
        try {
            if (hasTagRule(sourceId)) {
                val tagResult = storage.move(tagRuleRef(sourceId), tagRuleRef(target), replaceExistingOfficial)
                require(tagResult.ok) { tagResult.message.ifBlank { "Action tag rules move failed." } }
            }
            notifyGraphs.copyCurrent(sourceId, target, source)
            notifyGraphs.rememberRename(sourceId, target)
            val rewritten = writeDraft(
                target,
                source.copy(
                    id = target,
                    displayName = target.substringAfterLast('/')
                )
            ).getOrThrow()
            require(rewritten.ok) { rewritten.message.ifBlank { "Action move draft failed." } }
            discardManagementDrafts(sourceId)
            result
        } catch (failure: Throwable) {
            runCatching { discard(target) }.exceptionOrNull()?.let(failure::addSuppressed)
            throw failure
        }
    }

    /**
     * Both graph reads only wrap the graph storage call in a Result.
     */
    fun readNotifyGraphOfficial(id: String, graphRef: String): Result<String?> = runCatching {
        notifyGraphs.readOfficial(id, graphRef)
    }

    fun readNotifyGraphDraft(id: String, graphRef: String): Result<String?> = runCatching {
        notifyGraphs.readDraft(id, graphRef)
    }

    /**
     * A parent action draft is ensured first, so a graph draft never exists without an action
     * draft beside it.
     */
    fun writeNotifyGraphDraft(id: String, graphRef: String, json: String): Result<Unit> = runCatching {
        ensureParentDraft(id)
        notifyGraphs.writeDraft(id, graphRef, json)
        discardManagementDrafts(id, listOf(MANAGEMENT_INTENT_FILE_NAME))
    }

    fun copyNotifyGraphDraft(
        id: String,
        sourceRef: String,
        targetRef: String,
        displayName: String,
        sourceJson: String? = null
    ): Result<Unit> = runCatching {
        ensureParentDraft(id)
        notifyGraphs.copyDraft(id, sourceRef, targetRef, displayName, sourceJson)
        discardManagementDrafts(id, listOf(MANAGEMENT_INTENT_FILE_NAME))
    }

    /**
     * Copies the official text verbatim into a draft without decoding it. Throws when the action
     * has neither a draft nor an official file.
     */
    private fun ensureParentDraft(id: String) {
        if (storage.readDraft(ref(id)) != null) return
        val official = storage.readOfficial(ref(id)) ?: throw IllegalArgumentException("Action 不存在。")
        require(storage.writeDraft(ref(id), official).ok) { "Action 草稿创建失败。" }
    }

    /**
     * Null input gives success(null); a decode or validation failure becomes the Result's failure.
     */
    private fun read(raw: String?): Result<ActionAsset?> {
        return raw?.let { content ->
            ActionAssetCodec.decode(content).mapCatching { asset ->
                val validation = validator.validate(asset)
                require(validation.valid) { validation.errors.joinToString("；") }
                asset
            }
        } ?: Result.success(null)
    }

    private fun readOfficialTagRules(id: String): Result<ActionTagRuleAsset> =
        storage.readOfficial(tagRuleRef(id)).let(::readTagRules)

    /**
     * Not validated here; readOfficial validates after the cache lookup. Tag rules are still
     * checked in published mode by attachTagRules.
     */
    private fun loadOfficial(id: String): ActionAsset? {
        val raw = storage.readOfficial(ref(id)) ?: return null
        val asset = ActionAssetCodec.decode(raw).getOrThrow()
        return attachTagRules(asset, readOfficialTagRules(id).getOrThrow())
    }

    /**
     * A draft falls back to the official tag rules; if neither exists, an empty ActionTagRuleAsset
     * is used.
     */
    private fun readDraftTagRules(id: String): Result<ActionTagRuleAsset> =
        (storage.readDraft(tagRuleRef(id)) ?: storage.readOfficial(tagRuleRef(id))).let(::readTagRules)

    private fun readTagRules(raw: String?): Result<ActionTagRuleAsset> =
        raw?.let(ActionTagRuleCodec::decode) ?: Result.success(ActionTagRuleAsset())

    private fun attachTagRules(asset: ActionAsset, tagRules: ActionTagRuleAsset): ActionAsset {
        return asset.copy(tagRules = tagRules).also { validateTagRules(it) }
    }

    /**
     * The skill is always validated. Published mode adds two checks: the input tag must be
     * registered in this pack, and every cost attribute must be a resource defined by the pack.
     * Tag rules are checked last, with no section constraint.
     */
    private fun validateTagRules(asset: ActionAsset, published: Boolean = true) {
        asset.skill.validate()
        if (
            published &&
            asset.skill.inputTag.isNotEmpty() &&
            GameplayTagRegistry.inPack(safePackId).none { it.definition.name == asset.skill.inputTag }
        ) {
            throw IllegalArgumentException(
                "技能 ${asset.id} 引用的输入/事件标签 ${asset.skill.inputTag} 尚未在资产包 $safePackId 中发布，请保存标签草稿或修正技能引用"
            )
        }
        if (published && asset.skill.costs.isNotEmpty()) {
            val resources = SkillAssetStorage(safePackId).resourceIds()
            require(asset.skill.costs.all { it.attribute in resources }) { "技能消耗引用了本包未定义的资源" }
        }
        ActionTagRuleValidator.validate(asset.tagRules) { true }.let { validation ->
            require(validation.valid) { validation.errors.joinToString("；") }
        }
    }

    /**
     * True if a tag-rule file exists as a draft or official.
     */
    private fun hasTagRule(id: String): Boolean =
        storage.readDraft(tagRuleRef(id)) != null || storage.readOfficial(tagRuleRef(id)) != null

    /**
     * Keys whose pending operation is DELETE, plus the second value of pending MOVE or RENAME
     * entries, leaving out any value that is itself a pending key.
     */
    private fun pendingHiddenIds(): Set<String> {
        val pendingOperations = storage.pendingOperations(LocalStorageBoard.ACTION, FILE_NAME)
        return pendingOperations
            .filterValues { it.first == "DELETE" }
            .keys
            .plus(
                pendingOperations.values
                    .filter { it.first == "MOVE" || it.first == "RENAME" }
                    .mapNotNull { it.second }
                    .toSet()
                    .minus(pendingOperations.keys)
            )
    }

    /**
     * All of an action's files share the ACTION board and id and differ only in slot name.
     */
    private fun ref(id: String) = LocalStorageRef(LocalStorageBoard.ACTION, id, FILE_NAME)
    private fun tagRuleRef(id: String) = LocalStorageRef(LocalStorageBoard.ACTION, id, TAG_RULE_FILE_NAME)
    /**
     * Only existing drafts are discarded. A failed discard throws, which fails the calling
     * operation after its main write has already happened.
     */
    private fun discardManagementDrafts(
        id: String,
        fileNames: List<String> = listOf(MANAGEMENT_NAME_FILE_NAME, MANAGEMENT_INTENT_FILE_NAME)
    ) {
        fileNames.forEach { fileName ->
            val reference = LocalStorageRef(LocalStorageBoard.ACTION, id, fileName)
            if (storage.readDraft(reference) != null && !storage.discardDraft(reference).ok) {
                throw IllegalArgumentException("技能管理草稿清理失败：$id")
            }
        }
    }

    /**
     * A null asset caches the absence of an official file, so repeated reads of a missing action
     * skip storage.
     */
    private data class CachedOfficialAction(
        val contentRevision: Long,
        val actionRevision: Long,
        val asset: ActionAsset?
    )

    private data class OfficialCacheKey(
        val root: Path,
        val packId: String,
        val actionId: String
    )

    /**
     * Carries a non-ok result out of the transaction as an exception; commit unwraps it back into
     * that result.
     */
    private class OfficialCommitRejected(val result: LocalStorageResult) : RuntimeException(result.message)
}
