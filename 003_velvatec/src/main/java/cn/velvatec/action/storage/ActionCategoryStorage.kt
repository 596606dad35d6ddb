/*
 * Maintains action groups for one asset pack as directories under the action board's official
 * root. Group creation, deletion and renames are staged as group.operation and group.rename-source
 * marker files under the operations root, and action moves are staged as drafts through
 * ActionAssetStorage. read rebuilds the group list from directories, nested action ids and those
 * markers. commitPending then applies the staged moves inside LocalPackAccess.mutateExisting,
 * moves or removes skill-board group.json files, rewrites references through
 * ActionReferenceUpdates and notifies LocalStorageRefreshCenter. discardPending and
 * discardCreatedCategory remove staged state without touching official files.
 */
package cn.velvatec.action.storage

import cn.velvatec.action.authoring.ActionCategoryAsset
import cn.velvatec.action.authoring.ActionCategoryDefinition
import cn.velvatec.action.authoring.ActionReferenceUpdates
import cn.velvatec.action.trigger.route.ActionRouteRuntime
import cn.velvatec.tools.storage.core.base.LocalStorageBoard
import cn.velvatec.tools.storage.core.base.LocalStorageRef
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.tools.storage.core.board.LocalAssetMover
import cn.velvatec.tools.storage.core.refresh.LocalStorageRefreshCenter
import cn.velvatec.tools.storage.core.sync.LocalStorageAction
import cn.velvatec.tools.storage.pack.LocalPackAccess
import cn.velvatec.tools.storage.pack.LocalPackLayout
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.tools.storage.pack.LocalPackStorage
import cn.velvatec.tools.storage.pack.LocalPackStorageRegistry
import java.nio.file.Files
import java.nio.file.Path

/**
 * packId selects every path and storage used here, and instances hold no other state, so a new
 * instance per call sees the same staged data.
 */
class ActionCategoryStorage(
    private val packId: String = "default"
) {

    /**
     * Fails unless the pack is loaded. It only deletes an existing categories file, which
     * readSession never consults because groups come from directories.
     */
    fun ensureDefaults(): Result<Unit> = runCatching {
        check(LocalPackAccess.isLoaded(packId)) { "资产包不存在或尚未加载：$packId" }
        if (Files.exists(file())) LocalPackAccess.mutateExisting(packId) {
            Files.deleteIfExists(file())
        }
    }

    /**
     * Runs readSession under LocalPackAccess.read and falls back to an empty asset when that
     * yields null; unlike edit, it does not check that the pack is loaded.
     */
    fun read(): Result<ActionCategoryAsset> = runCatching { LocalPackAccess.read(packId) { readSession() } ?: ActionCategoryAsset() }

    /**
     * The name is checked against both groups and action ids because both are directories under
     * the same root. Only the draft directory and a CREATE marker are written; the official
     * directory appears on commit.
     */
    fun createCategory(displayName: String): Result<ActionCategoryDefinition> = edit {
        val name = validName(displayName)
        val current = read().getOrThrow()
        require(current.categories.none { it.id == name }) { "分组或动作名称已经存在。" }
        require(ActionAssetStorage(packId).listIds().none { it == name }) { "分组或动作名称已经存在。" }
        Files.createDirectories(LocalPackLayout.draftRoot(packId, LocalStorageBoard.ACTION).resolve(name))
        writeGroupOperation(name, GroupOperation.CREATE)
        ActionCategoryDefinition(id = name, displayName = name)
    }

    /**
     * Action ids keep their suffix after the old prefix, so with group "old" the action "old/run"
     * becomes "new" + "/run" = "new/run".
     */
    fun renameCategory(categoryId: String, displayName: String): Result<ActionCategoryDefinition> = edit {
        val name = validName(displayName)
        val group = read().getOrThrow().categories.firstOrNull { it.id == categoryId } ?: error("分组不存在。")
        // Renaming to the same name returns the group unchanged and stages nothing.
        if (name == categoryId) return@edit group
        val current = read().getOrThrow()
        require(current.categories.none { it.id == name }) { "分组或动作名称已经存在。" }
        require(ActionAssetStorage(packId).listIds().none { it == name }) { "分组或动作名称已经存在。" }
        moveActions(group.actions.associateWith { name + it.removePrefix(categoryId) })
        Files.createDirectories(LocalPackLayout.draftRoot(packId, LocalStorageBoard.ACTION).resolve(name))
        writeGroupOperation(name, GroupOperation.CREATE)
        // Keep the original group name across chained renames so the commit can move skill group files once
        val sourceFile = groupOperationFile(categoryId).resolveSibling("group.rename-source")
        // Chained renames carry the first name forward: after A→B, B's marker holds A, so a later
        // B→C writes A into C's marker. This read must come before stageGroupDelete, which may
        // delete B's marker.
        val source = if (Files.isRegularFile(sourceFile)) Files.readString(sourceFile) else categoryId
        Files.writeString(groupOperationFile(name).resolveSibling("group.rename-source"), source)
        stageGroupDelete(categoryId)
        // Positional copy arguments follow the constructor order used elsewhere here: id,
        // displayName, actions.
        group.copy(name, name, group.actions.map { name + it.removePrefix(categoryId) })
    }

    /**
     * Each action is moved to the top level by stripping "group/", so "g/run" becomes "run", using
     * the default SKIP conflict choice; then the group deletion is staged.
     */
    fun deleteCategory(categoryId: String): Result<Unit> = edit {
        val group = read().getOrThrow().categories.firstOrNull { it.id == categoryId } ?: error("分组不存在。")
        moveActions(group.actions.associateWith { it.removePrefix("$categoryId/") })
        stageGroupDelete(categoryId)
    }

    fun assignAction(
        actionId: String,
        categoryId: String?,
        conflictChoice: LocalAssetMoveConflictChoice = LocalAssetMoveConflictChoice.SKIP
    ): Result<String> = edit {
        // The target keeps only the last id segment: actionId "old/run" with categoryId "g" gives
        // "g/run", and with a null categoryId gives "run".
        val targetId = listOfNotNull(categoryId, actionId.substringAfterLast('/')).joinToString("/")
        // Moving back to the pending move's source just drops the move draft
        if (pendingMoveSource(actionId) == targetId) {
            // The draft is discarded under actionId, the id the move is currently staged under.
            require(ActionAssetStorage(packId).discard(actionId).ok) { "动作移动草稿放弃失败：$actionId" }
            return@edit targetId
        }
        // If the mover resolves no entry for actionId, the computed targetId is returned.
        if (categoryId != null) require(read().getOrThrow().categories.any { it.id == categoryId }) { "分组不存在。" }
        moveActions(mapOf(actionId to targetId), conflictChoice)[actionId] ?: targetId
    }

    /**
     * The destination is normalised first, so "/a\\b/" becomes "a/b". Renaming an action to its
     * own id passes the existence check.
     */
    fun renameAction(sourceId: String, destinationId: String): Result<String> = edit {
        val target = validActionId(destinationId)
        require(sourceId == target || ActionAssetStorage(packId).listIds().none { it == target }) {
            "动作名称已经存在。"
        }
        moveActions(mapOf(sourceId to target))[sourceId] ?: target
    }

    /**
     * Delegates conflict and chain handling to LocalAssetMover. It returns the resolved
     * source-to-final-id map, which may omit sources the mover did not move.
     */
    private fun moveActions(
        mapping: Map<String, String>,
        conflictChoice: LocalAssetMoveConflictChoice = LocalAssetMoveConflictChoice.SKIP
    ): Map<String, String> {
        val storage = ActionAssetStorage(packId)
        return LocalAssetMover.move(
            mapping = mapping,
            existingIds = storage.listIds().toSet(),
            conflictChoice = conflictChoice,
            pendingMoveSource = ::pendingMoveSource,
            cancelPendingMove = { source ->
                require(storage.discard(source).ok) { "动作移动草稿放弃失败：$source" }
            },
            stageMove = { source, target, replace -> moveOne(storage, source, target, replace) },
            rollbackMove = { _, target -> storage.discard(target) }
        ).resolved
    }

    /**
     * getOrThrow turns a failed Result into an exception so that the mover sees the failure and
     * can call rollbackMove.
     */
    private fun moveOne(storage: ActionAssetStorage, source: String, target: String, replaceExistingOfficial: Boolean = false) {
        storage.move(source, target, replaceExistingOfficial).getOrThrow()
    }

    /**
     * Every staging edit shares the loaded-pack check, and runCatching turns require/check
     * failures into a failed Result.
     */
    private fun <T> edit(action: () -> T): Result<T> = runCatching {
        check(LocalPackAccess.isLoaded(packId)) { "资产包不存在或尚未加载：$packId" }
        action()
    }

    /**
     * With includeManagement false, ids that have a skill-management.txt draft are removed from
     * the pending action targets. Pending group markers count either way.
     */
    fun hasPendingChanges(includeManagement: Boolean = true): Boolean = (if (includeManagement) pendingActionDraftTargets() else pendingActionTargets() - actionStorage().pendingDraftIds(
        LocalStorageBoard.ACTION,
        "skill-management.txt"
    )).isNotEmpty() || pendingGroupOperations().isNotEmpty()

    fun pendingMoveSourceId(target: String): String? = pendingMoveSource(target)

    /**
     * A non-null onlyTargets limits commits to its intersection with the pending targets and skips
     * every group marker. The result maps each committed move's source to its target.
     */
    fun commitPending(onlyTargets: Set<String>? = null, removedSkillGroups: Set<String> = emptySet()): Result<Map<String, String>> = runCatching {
        val allTargets = pendingActionTargets()
        val targets = onlyTargets?.let { allTargets.intersect(it) } ?: allTargets
        val operations = if (onlyTargets == null) pendingGroupOperations() else emptyMap()
        // With nothing staged it returns before any mutation or notification.
        if (targets.isEmpty() && operations.isEmpty()) return@runCatching emptyMap()
        // Targets that are not moves map to null.
        val sourcesByTarget = targets.associateWith { pendingMoveSource(it) }
        // A deleted group whose actions all moved under one new group counts as a rename of that group
        val groupDeletes = (operations.filterValues { it == GroupOperation.DELETE }.keys + removedSkillGroups)
            .mapNotNull { group ->
                val moved = sourcesByTarget.mapNotNull { (target, source) ->
                    if (source != null && source.startsWith("$group/")) target.removeSuffix(source.removePrefix(group)).takeIf {
                        // Example: for group "old", source "old/run" and target "new/run",
                        // source.removePrefix(group) is "/run", so the candidate new group is
                        // "new".
                        target.endsWith(source.removePrefix(group))
                    } else null
                }.distinct()
                // The deletion counts as a rename only when every moved action points at exactly
                // one non-blank new group.
                moved.singleOrNull()?.takeIf { it.isNotBlank() }?.let { group to it }
            }
            .toMap()
        // Rename-source markers add source→group pairs, such as A→C after chained renames. On
        // duplicate keys these marker entries replace the inferred ones, because map plus keeps
        // the right side.
        val groupRenames = groupDeletes + operations.keys.mapNotNull { group ->
            val marker = groupOperationFile(group).resolveSibling("group.rename-source")
            val source = if (Files.isRegularFile(marker)) Files.readString(marker) else return@mapNotNull null
            if (source != group) source to group else null
        }.toMap()
        // false sorts first, so targets whose source is also a pending target commit first: for
        // a→b and b→c, the move into c is committed before the move into b.
        val orderedTargets = targets.sortedBy { sourcesByTarget[it] !in targets }
        // This is kept outside the lambda so the catch block can roll back reference rewrites made
        // before a failure.
        var changes: ActionReferenceUpdates.Changes? = null
        try {
            LocalPackAccess.mutateExisting(packId) {
                val storage = ActionAssetStorage(packId)
                orderedTargets.forEach { target ->
                    val result = storage.commit(
                        target,
                        false,
                        sourcesByTarget[target] in targets
                    )
                    // The first failed commit aborts the whole operation and reaches the catch
                    // block.
                    require(result.ok) { "动作移动提交失败：$target${result.message.takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()}" }
                }
                orderedTargets.forEach { target ->
                    sourcesByTarget[target]?.let {
                        // The source is cleaned up as a plain leftover only when it is not itself
                        // being committed as a target.
                        storage.cleanupRenameSource(target, it !in targets)
                    }
                }
                operations.filterValues { it == GroupOperation.CREATE }.keys.forEach { group ->
                    Files.createDirectories(root().resolve(group))
                }
                // A group that lost actions by a move keeps its official directory, for example
                // "g" after "g/run" moves out, unless the group is being deleted.
                sourcesByTarget.values.filterNotNull().filter { '/' in it }
                    .map { it.substringBefore('/') }
                    .filterNot { it in operations.filterValues { op -> op == GroupOperation.DELETE }.keys }
                    .forEach { group ->
                        Files.createDirectories(root().resolve(group))
                    }
                operations.filterValues { it == GroupOperation.DELETE }.keys.forEach { group ->
                    val dir = root().resolve(group)
                    // Only empty directories are removed, so a group directory that still holds
                    // content makes the require below abort the commit.
                    removeEmptyDirectories(dir)
                    require(!Files.exists(dir)) { "动作分组目录不是空的：$group" }
                }
                // Markers are cleared inside the mutation, so an exception thrown after this point
                // in the block also sees them gone.
                clearGroupOperations(operations.keys)
                if (onlyTargets == null) {
                    val skillGroupStorage = actionStorage()
                    // Deleted groups that are not renames lose their skill group.json files in
                    // both the official and draft roots. This is refused while skill operations
                    // for the group or its subpaths are pending.
                    operations.filterValues { it == GroupOperation.DELETE }.keys
                        .filterNot { it in groupRenames }
                        .forEach { group ->
                        val operationKeys = skillGroupStorage.pendingOperations(
                            LocalStorageBoard.SKILL,
                            "group.json"
                        ).keys
                        require(operationKeys.none { it == group || it.startsWith("$group/") }) {
                            "技能组仍有授予规则操作草稿，请先完成保存或撤销：$group"
                        }
                        listOf(
                            LocalPackLayout.officialRoot(packId, LocalStorageBoard.SKILL),
                            LocalPackLayout.draftRoot(packId, LocalStorageBoard.SKILL)
                        ).forEach { rootDir ->
                            val dir = rootDir.resolve(group)
                            if (Files.isDirectory(dir)) Files.walk(dir).use { stream ->
                                stream.filter { it.fileName.toString() == "group.json" }.toList().forEach(Files::delete)
                            }
                            removeEmptyDirectories(dir)
                        }
                    }
                    groupRenames.forEach { (source, destination) ->
                        val sourceKeys = skillGroupStorage.pendingOperations(
                            LocalStorageBoard.SKILL,
                            "group.json"
                        ).keys
                        require(sourceKeys.none { it == source || it.startsWith("$source/") }) {
                            "技能组仍有授予规则操作草稿，请先完成保存或撤销：$source"
                        }
                        listOf(
                            LocalPackLayout.officialRoot(packId, LocalStorageBoard.SKILL),
                            LocalPackLayout.draftRoot(packId, LocalStorageBoard.SKILL)
                        ).forEach { rootDir ->
                            val sourceDir = rootDir.resolve(source)
                            // Each group.json is copied to the same relative path under the
                            // destination. An existing file with identical content is accepted,
                            // while differing content aborts; the source is deleted after the
                            // write.
                            if (Files.isDirectory(sourceDir)) Files.walk(sourceDir).use { stream ->
                                stream.filter { it.fileName.toString() == "group.json" }.toList().forEach { sourceFile ->
                                    val relative = sourceDir.relativize(sourceFile)
                                    val destinationFile = rootDir.resolve(destination).resolve(relative)
                                    val content = Files.readString(sourceFile)
                                    require(!Files.exists(destinationFile) || Files.readString(destinationFile) == content) {
                                        "技能组授予规则冲突：$destination"
                                    }
                                    Files.createDirectories(destinationFile.parent)
                                    Files.writeString(destinationFile, content)
                                    Files.delete(sourceFile)
                                }
                            }
                            removeEmptyDirectories(sourceDir)
                        }
                    }
                }
                // Group renames are passed with a trailing slash on both sides, such as "old/" to
                // "new/", alongside the per-action source-to-target pairs.
                changes = ActionReferenceUpdates.rewrite(
                    packId,
                    sourcesByTarget.mapNotNull { (target, source) -> source?.let { it to target } }.toMap() +
                        groupRenames.mapKeys { "${it.key}/" }.mapValues { "${it.value}/" }
                )
            }
        } catch (failure: Throwable) {
            // A rollback error is attached to the original failure as suppressed, so the original
            // exception is the one rethrown.
            runCatching { changes?.rollback(LocalPackRoots.safePackId(packId)) }.exceptionOrNull()?.let(failure::addSuppressed)
            throw failure
        }
        // Notifications are sent only after the whole mutation has succeeded.
        LocalStorageRefreshCenter.notifyBoardChange(LocalStorageBoard.ACTION, "", LocalStorageAction.COMMIT_DRAFT, "action_group_write", "")
        val currentChanges = changes
        if (!currentChanges?.graphs.isNullOrEmpty()) LocalStorageRefreshCenter.notifyBoardChange(
            LocalStorageBoard.ANIMATION_GRAPH,
            "",
            LocalStorageAction.RENAME,
            "action_id_renamed",
            "graph"
        )
        // ACTION and ANIMATION_GRAPH are skipped here because they were already notified above.
        currentChanges?.changedBoards.orEmpty().filterNot {
            it == LocalStorageBoard.ACTION || it == LocalStorageBoard.ANIMATION_GRAPH
        }
            .forEach { board -> LocalStorageRefreshCenter.notifyBoardChange(board, "", LocalStorageAction.RENAME, "action_id_renamed") }
        // A failed route reload is ignored and does not fail the commit.
        if (!currentChanges?.routePacks.isNullOrEmpty()) runCatching { ActionRouteRuntime.reload() }
        sourcesByTarget.mapNotNull { (target, source) -> source?.let { it to target } }.toMap()
    }

    /**
     * Discards every pending action draft and clears all group markers. Only created groups have
     * their draft directories pruned, and only where those directories are empty.
     */
    fun discardPending(): Result<Unit> = runCatching {
        val storage = ActionAssetStorage(packId)
        pendingActionDraftTargets().forEach { target ->
            require(storage.discard(target).ok) { "动作草稿放弃失败：$target" }
        }
        pendingGroupOperations()
            .also { operations ->
                operations.filterValues { it == GroupOperation.CREATE }.keys.forEach { group ->
                    removeEmptyDirectories(LocalPackLayout.draftRoot(packId, LocalStorageBoard.ACTION).resolve(group))
                }
            }.also { clearGroupOperations(it.keys) }
    }

    /**
     * Acts only when the group's marker is CREATE; in any other case it succeeds without changes.
     */
    fun discardCreatedCategory(categoryId: String): Result<Unit> = runCatching {
        val operations = pendingGroupOperations()
        if (operations[categoryId] == GroupOperation.CREATE) {
            Files.deleteIfExists(groupOperationFile(categoryId))
            Files.deleteIfExists(groupOperationFile(categoryId).resolveSibling("group.rename-source"))
            removeEmptyDirectories(LocalPackLayout.operationsRoot(packId, LocalStorageBoard.ACTION).resolve(categoryId))
            removeEmptyDirectories(LocalPackLayout.draftRoot(packId, LocalStorageBoard.ACTION).resolve(categoryId))
        }
    }

    private fun actionStorage(): LocalPackStorage = LocalPackStorageRegistry.storage(packId)

    private fun pendingActionTargets(): Set<String> {
        val storage = actionStorage()
        val operations = storage.pendingOperations(LocalStorageBoard.ACTION, "action.json")
        val moveSources = operations.values.filter { it.first == "MOVE" }.mapNotNull { it.second }.toSet()
        // Drafts that are only sources of pending moves are excluded. Example: drafts {a, b} with
        // b a MOVE from a give moveSources {a} and result {b} + ({a, b} − {a}) = {b}.
        return operations.keys + (pendingActionDraftTargets() - (moveSources - operations.keys))
    }

    private fun pendingActionDraftTargets(): Set<String> =
        actionStorage().pendingDraftIds(LocalStorageBoard.ACTION, "action.json")

    private fun pendingMoveSource(target: String): String? {
        val operation = actionStorage().pendingOperation(LocalStorageRef(LocalStorageBoard.ACTION, target, "action.json"))
        // An operation's first element is its kind, and its second is returned only for MOVE.
        return operation?.takeIf { it.first == "MOVE" }?.second
    }

    private fun pendingGroupOperations(): Map<String, GroupOperation> = LocalPackLayout.operationsRoot(
        packId,
        LocalStorageBoard.ACTION
    )
        .let { root ->
            if (!Files.isDirectory(root)) return emptyMap()
            Files.list(root).use { children ->
                children.toList().filter { Files.isDirectory(it) }
                    .map { it.fileName.toString() to it.resolve(GROUP_OPERATION_FILE) }
                    .filter { Files.isRegularFile(it.second) }
                    .associate { (group, file) -> group to GroupOperation.valueOf(Files.readString(file).trim()) }
            }
        }

    private fun writeGroupOperation(group: String, operation: GroupOperation) {
        val file = groupOperationFile(group)
        Files.createDirectories(file.parent)
        // The marker holds only the enum name, so a later write replaces the group's earlier
        // operation.
        Files.writeString(file, operation.name)
    }

    private fun stageGroupDelete(group: String) {
        // A group created only as a draft is dropped instead of being staged for deletion
        if (pendingGroupOperations()[group] == GroupOperation.CREATE && !Files.exists(root().resolve(group))) {
            Files.deleteIfExists(groupOperationFile(group))
            Files.deleteIfExists(groupOperationFile(group).resolveSibling("group.rename-source"))
            removeEmptyDirectories(LocalPackLayout.draftRoot(packId, LocalStorageBoard.ACTION).resolve(group))
        } else writeGroupOperation(group, GroupOperation.DELETE)
    }

    /**
     * Both marker files are removed, then the group's empty operation and draft directories are
     * pruned.
     */
    private fun clearGroupOperations(groups: Set<String>) = groups.forEach {
        Files.deleteIfExists(groupOperationFile(it))
        Files.deleteIfExists(groupOperationFile(it).resolveSibling("group.rename-source"))
        removeEmptyDirectories(LocalPackLayout.operationsRoot(packId, LocalStorageBoard.ACTION).resolve(it))
        removeEmptyDirectories(LocalPackLayout.draftRoot(packId, LocalStorageBoard.ACTION).resolve(it))
    }

    private fun groupOperationFile(group: String) = LocalPackLayout
        .operationsRoot(packId, LocalStorageBoard.ACTION)
        .resolve(group)
        .resolve(GROUP_OPERATION_FILE)

    /**
     * Reverse path order visits children before parents, so nested empty directories collapse
     * bottom-up and dir itself goes if it ends empty; files are never deleted.
     */
    private fun removeEmptyDirectories(dir: Path) {
        if (!Files.exists(dir)) return
        Files.walk(dir).use { stream ->
            stream.sorted(Comparator.reverseOrder()).forEach { path ->
                if (Files.isDirectory(path) && Files.list(path).use { it.findAny().isEmpty }) Files.delete(path)
            }
        }
    }

    private fun validName(value: String): String {
        val name = value.trim()
        // Rejects empty names, "." and "..", a trailing dot, any of \ / : * ? " < > |, and control
        // characters below code 32. The trimmed name is returned.
        require(name.isNotEmpty() && name != "." && name != ".." && name.none { it in "\\/:*?\"<>|" || it.code < 32 } && !name.endsWith('.')) {
            "分组名称不能包含路径或文件名非法字符。"
        }
        return name
    }

    /**
     * Backslashes become slashes, blank segments are dropped so "a//b" gives "a/b", and each
     * remaining segment must pass validName.
     */
    private fun validActionId(value: String): String = value.replace('\\', '/').trim('/').split('/')
        .filter { it.isNotBlank() }
        .joinToString("/") { validName(it) }
        .also { require(it.isNotBlank()) { "动作名称不能为空。" } }

    private fun root(): Path = LocalPackLayout.officialRoot(packId, LocalStorageBoard.ACTION)

    internal fun file(): Path = root().resolve(FILE_NAME)

    /**
     * The enum names are the literal marker contents written by writeGroupOperation and parsed by
     * pendingGroupOperations.
     */
    private enum class GroupOperation { CREATE, DELETE }

    /**
     * Official subdirectories count as groups only when they are neither an action id nor hold an
     * action.json. Pending CREATE groups are added, DELETE groups are removed, and the result is
     * sorted by name.
     */
    private fun readSession(): ActionCategoryAsset {
        val root = root()
        val actionIds = ActionAssetStorage(packId).listIds()
        val groups = linkedSetOf<String>()
        listOf(root).forEach { actionRoot ->
            if (Files.isDirectory(actionRoot)) Files.list(actionRoot).use { children ->
                children.filter { Files.isDirectory(it) && it.fileName.toString() !in actionIds && !Files.exists(it.resolve("action.json")) }
                    .forEach { groups.add(it.fileName.toString()) }
            }
        }
        // Only the first segment of a nested id names a group: both "g/run" and "g/sub/run" give
        // "g".
        groups.addAll(actionIds.mapNotNull { id -> id.substringBefore('/').takeIf { '/' in id } })
        val pendingGroups = pendingGroupOperations()
        groups.addAll(pendingGroups.filterValues { it == GroupOperation.CREATE }.keys)
        val deletedGroups = pendingGroups.filterValues { it == GroupOperation.DELETE }.keys
        return ActionCategoryAsset(
            categories = groups.filterNot { it in deletedGroups }.sorted().map { group ->
                    ActionCategoryDefinition(group, group, actionIds.filter { it.startsWith("$group/") })
            }
        )
    }

    companion object {
        const val FILE_NAME = "action_categories.json"
        private const val GROUP_OPERATION_FILE = "group.operation"
    }
}
