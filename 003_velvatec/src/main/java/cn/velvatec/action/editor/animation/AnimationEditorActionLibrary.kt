/*
 * Connects the animation editor document to action asset storage and category storage, holding the
 * actions bound to the document's current model, the category tree and the selected action id.
 * Opening reads an asset (draft preferred) into document.openAction. stageActive validates the
 * editor state and writes it as a draft with its notify graph drafts. saveActive stages, then
 * commits pending category changes and rewrites stored action references through the id mapping
 * that commit returns. discardActive drops drafts and pending moves and reopens the official
 * asset. Mutating calls end with refresh, which reloads items and categories, and most public
 * calls report errors as Result failures instead of throwing.
 */
package cn.velvatec.action.editor.animation

import cn.velvatec.action.asset.ActionAnimationSegment
import cn.velvatec.action.asset.ActionAsset
import cn.velvatec.action.asset.ActionAssetValidator
import cn.velvatec.action.asset.ActionBlendConfig
import cn.velvatec.action.asset.ActionMarker
import cn.velvatec.action.asset.ActionModelBinding
import cn.velvatec.action.asset.ActionSectionMarkers
import cn.velvatec.action.asset.ActionWindow
import cn.velvatec.action.authoring.ActionCategoryDefinition
import cn.velvatec.action.authoring.ActionReferenceUpdates
import cn.velvatec.action.authoring.AttackWindowParameters
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.notifications.registry.ActionEntryTypeRegistry
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.storage.ActionCategoryStorage
import cn.velvatec.tools.storage.core.board.LocalAssetMoveConflictChoice
import cn.velvatec.ui.animation_editor.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.AnimationEditorNodeType
import cn.velvatec.ui.animation_editor.AnimationEditorNotificationTransfer
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyGraphCopyTracker
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode
import cn.velvatec.ui.animation_editor.AnimationEditorPasteMode
import cn.velvatec.ui.animation_editor.existingNotifyGraphCopies
import cn.velvatec.ui.animation_editor.aeText
import cn.velvatec.ui.animation_editor.currentAnimationDisplayName

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

import java.util.HashSet
import java.util.Locale
import java.util.UUID

/**
 * With no draft this returns true without calling discard; otherwise the result is whatever
 * discard reports, so discardActive only fails when an existing draft could not be removed.
 */
fun discardActionDraftIfPresent(hasDraft: Boolean, discard: () -> Boolean): Boolean =
    !hasDraft || discard()

/**
 * discardActive marks the reloaded document saved only when the official blend equals the blend
 * the document now holds, compared with the type's own equality.
 */
fun shouldMarkDiscardReloadSaved(officialBlend: ActionBlendConfig, openedBlend: ActionBlendConfig): Boolean =
    officialBlend == openedBlend

/**
 * Resolution order: a standard window type whose id equals typedNotifyType wins, then any
 * NOTIFY_STATE node maps to the default window id, then an entry type registered under
 * typedNotifyType, then keyword matching. A NOTIFY_STATE node with an unknown type therefore never
 * reaches the keyword rules.
 */
fun resolveActionTypeIdForStorage(node: AnimationEditorNotifyNode): String {
    val registry = ActionEntryTypeRegistry.standard()
    val windowType = ActionWindowTypeRegistry.standard().definitions().firstOrNull { it.id == node.typedNotifyType }
    if (windowType != null) return windowType.id
    if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) return "dbe:default_window"
    // Joins type, payload class and name with spaces and lowercases them under Locale.ROOT, so
    // matching does not depend on the default locale. For example, an empty type and payload with
    // the name "Left Foot" gives "  left foot", which later matches "foot".
    val normalized = "${node.typedNotifyType} ${node.payloadClass} ${node.name}".lowercase(Locale.ROOT)
    registry.find(node.typedNotifyType)?.let { return it.id }
    // Fall back to keyword matching (English and Chinese) on the node's type, payload class and name.
    return when {
        // Branches are tried top to bottom and the first keyword found wins, so a name containing
        // both "sound" and "foot" maps to the footstep id. Sync markers map to the sync id
        // whatever their text.
        node.nodeType == AnimationEditorNodeType.SYNC_MARKER -> "dbe:sync"
        "foot" in normalized || "脚步" in normalized -> "dbe:footstep"
        "sound" in normalized || "声音" in normalized -> "dbe:sound"
        "command" in normalized || "指令" in normalized -> "dbe:command"
        "finished" in normalized || "结束" in normalized -> "dbe:action_finished"
        else -> "dbe:custom_marker"
    }
}

/**
 * Each public operation works on the shared document and on the two storages. Changes to the item
 * list, categories and selection are visible only after refresh, so operations call refresh before
 * they select or look up new ids.
 */
internal class AnimationEditorActionLibrary(
    private val document: AnimationEditorDocument,
    private val storage: ActionAssetStorage = ActionAssetStorage(),
    private val categoryStorage: ActionCategoryStorage = ActionCategoryStorage(),
) {
    /**
     * Converts typedFields and customPayload maps to and from JSON trees when nodes are serialized
     * and rebuilt.
     */
    private val gson = Gson()
    /**
     * Only actions whose stored model binding matches the document's model location and type, as
     * filtered by listDisplayNames. The list is replaced as a whole on each refresh.
     */
    var items: List<AnimationEditorActionItem> = emptyList()
        private set
    var categories: List<ActionCategoryDefinition> = emptyList()
        private set
    /**
     * Null after a successful category read. After a failure it holds the exception message, or a
     * localized fallback when there is none, and categories is emptied.
     */
    var categoryLoadError: String? = null
        private set
    /**
     * Changed only through updateSelection, so the document's selected action asset id always
     * mirrors it.
     */
    var selectedId: String? = null
        private set

    /**
     * Recomputed from categoryStorage on each refresh and forced to true by stageActive. It feeds
     * hasUnsavedActive.
     */
    private var pendingLibraryChanges = false

    /**
     * Loads both lists at construction, so creating the library already reads storage.
     */
    init {
        refresh()
    }

    fun refresh() {
        // If the pending-changes query throws, the library assumes changes are pending rather than
        // reporting none.
        pendingLibraryChanges = runCatching { categoryStorage.hasPendingChanges(false) }.getOrDefault(true)
        categoryStorage.read().onSuccess {
            categories = it.categories
            categoryLoadError = null
        }.onFailure {
            categories = emptyList()
            categoryLoadError = it.message ?: aeText("action.status.category_failed")
        }
        // listDisplayNames yields id and name pairs for the current model binding; each pair
        // becomes one list item.
        items = storage.listDisplayNames(ActionModelBinding(document.modelIndex.location.toString(), document.modelIndex.type))
            .map { (id, name) -> AnimationEditorActionItem(id, name) }
        // Clears a selection whose id disappeared in this reload, for example after a delete or a
        // move to another id.
        selectedId?.let { current ->
            if (current !in items.mapTo(HashSet()) { it.id }) updateSelection(null)
        }
    }

    /**
     * Unknown ids return false and leave the current selection untouched.
     */
    fun select(id: String): Boolean {
        if (items.none { it.id == id }) return false
        updateSelection(id)
        return true
    }

    fun openSelected(): Result<Unit> = runCatching {
        // Each failure thrown here becomes the Result failure: nothing selected, readForEditing
        // returning null, a model mismatch, or openAction refusing the asset because its first
        // segment's animation is missing.
        val id = selectedId ?: throw IllegalArgumentException(aeText("action.status.select_first"))
        val asset = storage.readForEditing(id).getOrThrow() ?: throw IllegalArgumentException(aeText("action.status.missing"))
        val model = asset.model
        // Rejects assets bound to another model; the message is shown to the user as is.
        require(model.matches(ActionModelBinding(document.modelIndex.location.toString(), document.modelIndex.type))) {
            "技能的模型与当前模型不一致，请切换到该技能的模型后编辑"
        }
        require(
            document.openAction(
                id,
                asset.segments,
                asset.blend,
                asset.rootMotion,
                asset.toEditorNodes(),
                asset.slotId,
                asset.tagRules,
                asset.headLook,
                asset.camera,
                asset.skill,
                asset.duration,
            )
        ) { aeText("action.status.animation_missing", asset.segments.firstOrNull()?.animationName.orEmpty()) }
        // A draft stored for this action or for any of its node graphs means the loaded content
        // differs from the official asset, so the document is flagged dirty to count it as
        // unsaved.
        if (hasStoredDraft(id)) {
            document.markExternalDraftDirty()
        }
    }

    /**
     * The draft is written first so that refresh lists the new id; only then can updateSelection
     * point at an existing item and the document open it.
     */
    fun createEmpty(): Result<String> = runCatching {
        // Gives "skill", or "skill_2", "skill_3" and so on when that id is already stored.
        val id = nextId("skill")
        val asset = ActionAsset(id = id, model = ActionModelBinding(document.modelIndex.location.toString(), document.modelIndex.type))
        require(storage.writeDraft(id, asset).getOrThrow().ok) { aeText("action.status.failed") }
        refresh()
        updateSelection(id)
        require(document.openAction(id, asset.segments, asset.blend, asset.rootMotion, emptyList(), asset.slotId, asset.tagRules, asset.headLook, asset.camera))
        id
    }

    /**
     * Returns the first category whose action list contains the id, or null when the action is in
     * no category.
     */
    fun categoryForAction(actionId: String): ActionCategoryDefinition? =
        categories.firstOrNull { category -> actionId in category.actions }

    /**
     * Lists are reloaded only on success; a failed creation leaves them unchanged.
     */
    fun createCategory(displayName: String): Result<ActionCategoryDefinition> =
        categoryStorage.createCategory(displayName).also { result ->
            if (result.isSuccess) refresh()
        }

    /**
     * Gathers the actions of the category and of every nested category by the "id/" prefix.
     * "melee" matches "melee" and "melee/light" but not "meleeX". The check fails if any of those
     * actions is not in items, that is, it belongs to another model.
     */
    private fun requireCategoryInView(categoryId: String) {
        val visibleIds = items.mapTo(HashSet()) { it.id }
        val actions = categories
            .filter { category -> category.id == categoryId || category.id.startsWith("$categoryId/") }
            .flatMap { it.actions }
        require(actions.all { it in visibleIds }) { "此分组还包含其他模型的技能，请选择当前模型的子分组" }
    }

    /**
     * When the open action sits inside the renamed category, its id is rebuilt from the returned
     * category id. Example: category "melee" renamed to "blades" turns "melee/slash" into
     * "blades/slash".
     */
    fun renameCategory(categoryId: String, displayName: String): Result<ActionCategoryDefinition> =
        runCatching {
            requireCategoryInView(categoryId)
            categoryStorage.renameCategory(categoryId, displayName).getOrThrow()
        }.also { result ->
            result.onSuccess { category ->
                document.activeActionId?.takeIf { it.startsWith("$categoryId/") }?.let { old ->
                    document.renameActiveAction(old, category.id + old.removePrefix(categoryId))
                }
                // Runs after the document rename so the reloaded items and the document agree on
                // the new ids.
                refresh()
            }
        }

    /**
     * The same visibility check as renaming applies, so a category holding actions of other models
     * cannot be deleted from this view.
     */
    fun deleteCategory(categoryId: String): Result<Unit> = runCatching {
        requireCategoryInView(categoryId)
        categoryStorage.deleteCategory(categoryId).getOrThrow()
    }.also { result ->
        result.onSuccess {
            // The open action under the deleted category gets its id with only that category
            // prefix removed: "melee/light/slash" under "melee" becomes "light/slash".
            document.activeActionId?.takeIf { it.startsWith("$categoryId/") }?.let { old ->
                document.renameActiveAction(old, old.removePrefix("$categoryId/"))
            }
            refresh()
        }
    }

    /**
     * Moves an action into categoryId, or out of all categories when it is null. The returned id
     * is the one storage chose, which can differ from the intended id depending on conflictChoice.
     */
    fun assignAction(
        actionId: String,
        categoryId: String?,
        conflictChoice: LocalAssetMoveConflictChoice = LocalAssetMoveConflictChoice.SKIP,
    ): Result<String> = runCatching {
        val source = requireNotNull(items.firstOrNull { it.id == actionId }) { aeText("action.status.missing") }
        // Snapshot of ids before the move, used below to spot items that appeared because of it.
        val before = items.mapTo(HashSet()) { it.id }
        // Captured before any rename, because the document's active id may change on the next
        // lines.
        val activeBeforeMove = document.activeActionId
        // Example: "melee/slash" moved into "ranged" gives "ranged/slash"; with a null category it
        // gives "slash".
        val intendedId = listOfNotNull(categoryId, source.id.substringAfterLast('/')).joinToString("/")
        val id = categoryStorage.assignAction(source.id, categoryId, conflictChoice).getOrThrow()
        // If the moved action is the open one, the document follows it to its new id.
        if (document.activeActionId == source.id) document.renameActiveAction(source.id, id)
        refresh()
        // The open action was pushed aside by the move; follow it to the id it was renamed to.
        if (conflictChoice == LocalAssetMoveConflictChoice.RENAME_EXISTING && activeBeforeMove == intendedId) {
            items.firstOrNull { item ->
                item.id !in before && categoryStorage.pendingMoveSourceId(item.id) == activeBeforeMove
            }?.let { renamed -> document.renameActiveAction(activeBeforeMove, renamed.id) }
        }
        // Selection goes to the moved action's id, not to the renamed existing one.
        updateSelection(id)
        id
    }

    /**
     * The id comes from the current animation's display name, or from its raw name when that is
     * blank. The asset gets a single segment for the current animation.
     */
    fun createForCurrentAnimation(): Result<String> = runCatching {
        val id = nextId(currentAnimationDisplayName())
        val asset = ActionAsset(
            id = id,
            model = ActionModelBinding(document.modelIndex.location.toString(), document.modelIndex.type),
            segments = listOf(ActionAnimationSegment(animationName = document.currentAnimationName)),
        )
        require(storage.writeDraft(id, asset).getOrThrow().ok) { aeText("action.status.failed") }
        refresh()
        updateSelection(id)
        require(document.openAction(id, asset.segments, asset.blend, asset.rootMotion, emptyList(), asset.slotId, asset.tagRules, asset.headLook, asset.camera)) {
            // first() cannot fail here because the segments list was built with exactly one
            // element.
            aeText("action.status.animation_missing", asset.segments.first().animationName)
        }
        id
    }

    /**
     * Returns a failure instead of throwing when nothing is selected.
     */
    fun renameSelected(actionId: String): Result<AnimationEditorActionItem> {
        val current = selectedId ?: return Result.failure(IllegalStateException(aeText("action.status.select_first")))
        return rename(current, actionId)
    }

    /**
     * The new id is trimmed, and a blank one fails with the name field's label as message. After
     * the storage rename the lists are reloaded and selection moves before the document is told
     * about the rename. The result is the reloaded item for the new id, or a failure if it is not
     * listed.
     */
    fun rename(sourceId: String, actionId: String): Result<AnimationEditorActionItem> = runCatching {
        val trimmed = actionId.trim()
        require(trimmed.isNotBlank()) { aeText("field.name") }
        categoryStorage.renameAction(sourceId, trimmed).getOrThrow()
        refresh()
        updateSelection(trimmed)
        document.renameActiveAction(sourceId, trimmed)
        items.firstOrNull { it.id == trimmed } ?: throw IllegalArgumentException(aeText("action.status.missing"))
    }

    /**
     * Returns true whenever something was saved or there was nothing left to save. It returns
     * false only when no action is open and no category changes are pending.
     */
    fun saveActive(): Result<Boolean> = runCatching {
        val id = document.activeActionId
        when {
            id == null -> if (categoryStorage.hasPendingChanges()) { commitPending(); refresh(); true } else false
            // A clean document with a stored draft still goes through this branch. stageActive
            // returns early for it, so only the existing draft is committed.
            document.dirty || hasStoredDraft(id) -> {
                stageActive().getOrThrow()
                commitPending()
                // Cleared after the commit, because any tracked graph copies were already written
                // during staging.
                AnimationEditorNotifyGraphCopyTracker.clear(document, id)
                document.markSaved()
                refresh()
                // refresh may have dropped the selection, so the saved id is selected again.
                updateSelection(id)
                true
            }
            categoryStorage.hasPendingChanges() -> { commitPending(); refresh(); true }
            else -> true
        }
    }

    /**
     * Does nothing without an open action or when the document is clean. Otherwise it validates
     * the asset against timeline length, bones and per-segment minimum durations. It then writes
     * pending notify graph copies, the asset draft and attack window parameters into graph drafts.
     */
    fun stageActive(): Result<Unit> = runCatching {
        val id = document.activeActionId ?: return@runCatching
        if (!document.dirty) return@runCatching
        val asset = document.toActionAsset(id)
        document.actionReactionTableValidationError()?.let { error -> throw IllegalArgumentException(error) }
        val validation = ActionAssetValidator().validate(
            asset,
            animationLength = document.timelineLength.toDouble(),
            availableBones = document.bones.toSet(),
            animationDurationOf = { segment -> document.actionSegmentMinimumDuration(segment).toDouble() },
        )
        // All validator errors are reported together, joined with a full-width semicolon.
        if (!validation.valid) throw IllegalArgumentException(validation.errors.joinToString("；"))
        // Maps each non-blank graph ref to its node; if two nodes share a ref, associateBy keeps
        // the last one.
        val nodesByGraph = document.nodes.filter { it.notifyGraphRef.isNotBlank() }.associateBy { it.notifyGraphRef }
        val committedGraphs = nodesByGraph.keys
        existingNotifyGraphCopies(AnimationEditorNotifyGraphCopyTracker.pending(document), id, committedGraphs)
            .forEach { copy ->
                val currentName = nodesByGraph.getValue(copy.targetRef).name
                storage.copyNotifyGraphDraft(id, copy.sourceRef, copy.targetRef, currentName, copy.sourceJson).getOrThrow()
            }
        require(storage.writeDraft(id, asset).getOrThrow().ok) { aeText("action.status.failed") }
        document.nodes
            .filter { it.typedNotifyType == "dbe:attack_window" && it.notifyGraphRef.isNotBlank() }
            .forEach { node ->
                val draft = storage.readNotifyGraphDraft(id, node.notifyGraphRef).getOrThrow()
                // The attack parameters are merged into the draft graph, or the official one when
                // there is no draft. Graphs missing from both are skipped.
                val base = draft ?: storage.readNotifyGraphOfficial(id, node.notifyGraphRef).getOrThrow()
                if (base != null) {
                    val written = AttackWindowParameters.write(base, node.typedFields)
                    // Written only when the merge changed the JSON, so unchanged graphs get no new
                    // draft.
                    if (written != base) storage.writeNotifyGraphDraft(id, node.notifyGraphRef, written).getOrThrow()
                }
            }
        AnimationEditorNotifyGraphCopyTracker.clear(document, id)
        // Reports the staged draft as unsaved in hasUnsavedActive until the next refresh
        // recomputes this flag from category storage.
        pendingLibraryChanges = true
    }

    /**
     * Commits pending category changes. When the returned mapping is non-empty, every stored
     * action reference in the document's nodes is rewritten through it.
     */
    private fun commitPending() {
        val mapping = categoryStorage.commitPending().getOrThrow()
        if (mapping.isEmpty()) return
        document.transformStoredActionReferences { node ->
            val json = node.toActionParameters(includeAttackGraphFields = true)
            // rewriteJson edits the JSON in place and reports whether it changed anything;
            // unchanged nodes are returned as the same instance.
            if (!ActionReferenceUpdates.rewriteJson(json, storage.packId, mapping)) return@transformStoredActionReferences node
            // A TypeToken keeps the generic map type, which erasure would otherwise lose, for Gson
            // deserialization.
            val mapType = object : TypeToken<MutableMap<String, Any?>>() {}.type
            node.copy(
                payloadClass = json["payloadClass"]?.asString.orEmpty(),
                typedFields = json["typedFields"]?.let {
                    gson.fromJson<MutableMap<String, Any?>>(it, mapType)
                }.orEmpty(),
                customPayload = json["customPayload"]?.let {
                    gson.fromJson<MutableMap<String, Any?>>(it, mapType)
                }.orEmpty(),
            )
        }
    }

    /**
     * && binds tighter than ||, so this reads as (open action and dirty) or pending library
     * changes.
     */
    fun hasUnsavedActive(): Boolean = document.activeActionId != null && document.dirty || pendingLibraryChanges

    fun discardActive(): Result<Boolean> = runCatching {
        val id = document.activeActionId
        // Read before discardPending runs below, while the open action's move is still pending.
        val pendingMoveSource = id?.let(categoryStorage::pendingMoveSourceId)
        // With no open action only pending category changes are discarded; false means there was
        // nothing to discard.
        if (id == null) {
            if (!categoryStorage.hasPendingChanges()) return@runCatching false
            categoryStorage.discardPending().getOrThrow()
            refresh()
            return@runCatching true
        }
        // The action's draft is removed first and is required to succeed. When there is no draft
        // this step is skipped.
        require(discardActionDraftIfPresent(hasStoredDraft(id)) {
            storage.discard(id).ok
        }) {
            aeText("action.status.failed")
        }
        categoryStorage.discardPending().getOrThrow()
        AnimationEditorNotifyGraphCopyTracker.clear(document, id)
        // If the open action had a pending move, the move is now undone, so it is reopened under
        // its source id.
        val draftId = pendingMoveSource ?: id
        // includeDraft = false reads the official asset only. Null means it was never saved, so
        // the editor falls back to the plain animation and clears the selection.
        val official = storage.readForEditing(draftId, includeDraft = false).getOrThrow()
        if (official == null) {
            document.selectAnimation(document.currentAnimationName)
            refresh()
            updateSelection(null)
            return@runCatching true
        }
        require(
            document.openAction(
                draftId,
                official.segments,
                official.blend,
                official.rootMotion,
                official.toEditorNodes(),
                official.slotId,
                official.tagRules,
                official.headLook,
                official.camera,
                official.skill,
                official.duration,
            )
        ) { aeText("action.status.animation_missing", official.segments.firstOrNull()?.animationName.orEmpty()) }
        refresh()
        updateSelection(draftId)
        // The reopened official asset is treated as saved only when its blend equals the
        // document's current blend.
        if (shouldMarkDiscardReloadSaved(official.blend, document.actionBlend)) document.markSaved()
        true
    }

    /**
     * Builds a transfer of one node for pasting into another action. Section nodes and sync
     * markers are refused. Markers, and windows whose type supports notify graphs, must supply a
     * graph JSON.
     */
    fun snapshotNotificationForLibrary(nodeGuid: UUID): Result<AnimationEditorNotificationTransfer> = runCatching {
        val actionId = document.activeActionId ?: throw IllegalArgumentException(aeText("action.status.open_action_first"))
        val node = document.nodes.firstOrNull { it.guid == nodeGuid }
            ?: throw IllegalArgumentException(aeText("notification.status.failed"))
        if (node.isActionSection) throw IllegalArgumentException(aeText("action.status.section_has_no_subgraph"))
        val kind = when (node.nodeType) {
            cn.velvatec.ui.animation_editor.AnimationEditorNodeType.NOTIFY_STATE -> ActionEntryKind.WINDOW
            cn.velvatec.ui.animation_editor.AnimationEditorNodeType.NOTIFY -> ActionEntryKind.MARKER
            cn.velvatec.ui.animation_editor.AnimationEditorNodeType.SYNC_MARKER -> throw IllegalStateException(aeText("notification.status.graph_unsupported"))
        }
        val requiresGraph = kind == ActionEntryKind.MARKER ||
            ActionWindowTypeRegistry.standard().supportsNotifyGraph(node.typedNotifyType)
        val graph = if (requiresGraph) {
            // Lookup order: the node's graph draft, then its official graph, then a pending copy's
            // captured JSON, then the draft or official graph at that copy's source ref. If none
            // is found the call fails.
            val pendingCopy = AnimationEditorNotifyGraphCopyTracker.find(document, actionId, node.notifyGraphRef)
            storage.readNotifyGraphDraft(actionId, node.notifyGraphRef).getOrThrow()
                ?: storage.readNotifyGraphOfficial(actionId, node.notifyGraphRef).getOrThrow()
                ?: pendingCopy?.sourceJson
                ?: pendingCopy?.let {
                    storage.readNotifyGraphDraft(actionId, it.sourceRef).getOrThrow()
                        ?: storage.readNotifyGraphOfficial(actionId, it.sourceRef).getOrThrow()
                }
                ?: throw IllegalStateException(aeText("notification.status.graph_missing"))
        } else null
        AnimationEditorNotificationTransfer(
            kind = kind,
            displayName = node.name,
            typeId = node.actionTypeId(),
            defaultDuration = node.duration.toDouble(),
            parameters = node.toActionParameters().deepCopy(),
            graphJson = graph?.let {
                // For attack windows the node's current typed fields are written into the graph,
                // so the copy carries any unstaged edits.
                if (node.typedNotifyType == "dbe:attack_window") AttackWindowParameters.write(it, node.typedFields) else it
            },
        )
    }

    /**
     * Pastes a transfer at an absolute time and track. If no action is open, one is first created
     * for the current animation, and its id is returned as createdActionId; otherwise that field
     * is null.
     */
    fun importNotificationFromLibrary(
        transfer: AnimationEditorNotificationTransfer,
        time: Float,
        trackIndex: Int,
    ): Result<AnimationEditorActionNotificationImportResult> = runCatching {
        val createdActionId = if (document.activeActionId == null) createForCurrentAnimation().getOrThrow() else null
        // Guards the case where creation succeeded but left no action open.
        if (document.activeActionId == null) throw IllegalArgumentException(aeText("action.status.open_action_first"))
        val type = if (transfer.kind == ActionEntryKind.MARKER) {
            cn.velvatec.ui.animation_editor.AnimationEditorNodeType.NOTIFY
        } else {
            cn.velvatec.ui.animation_editor.AnimationEditorNodeType.NOTIFY_STATE
        }
        // Track 0 and start 0 are placeholders; the real position comes from the paste call below.
        // Every import gets a fresh guid.
        val node = transfer.parameters.toEditorNode(
            guid = UUID.randomUUID(),
            name = transfer.displayName,
            fallbackType = type,
            trackIndex = 0,
            startTime = 0f,
            duration = transfer.defaultDuration.toFloat(),
            fallbackTypedNotifyType = transfer.typeId,
            notifyGraphRef = UUID.randomUUID().toString().takeIf {
                // A fresh graph ref is generated only for markers and graph-capable window types;
                // other windows get an empty ref.
                transfer.kind == ActionEntryKind.MARKER ||
                    ActionWindowTypeRegistry.standard().supportsNotifyGraph(transfer.typeId)
            }.orEmpty(),
        ).copy(
            nodeType = type,
            typedNotifyType = transfer.typeId,
            clipboardNotifyGraphJson = transfer.graphJson,
        ).also { imported ->
            transfer.graphJson?.takeIf { imported.typedNotifyType == "dbe:attack_window" }?.let {
                val parameters = AttackWindowParameters.read(it)
                // Graph values override the node's attack fields. Default keys not in the graph
                // are dropped. Example: fields {a, damage} with damage a default key and graph
                // {damage: 5} become {a, damage: 5}.
                imported.typedFields = imported.typedFields.minus(AttackWindowParameters.defaults.keys) + parameters
                imported.attackParameterFields = parameters.keys.toMutableSet()
            }
        }
        // The disabled reason is checked first so the user sees the specific message; the paste
        // itself must then report exactly one node placed.
        document.pasteNodesDisabledReason(
            listOf(node),
            time,
            trackIndex,
            AnimationEditorPasteMode.ABSOLUTE_TIME,
        )?.let { throw IllegalArgumentException(it) }
        require(
            document.pasteNodesAt(
                listOf(node),
                time,
                trackIndex,
                AnimationEditorPasteMode.ABSOLUTE_TIME,
            ) == 1
        ) { aeText("notification.status.failed") }
        // Relies on the paste leaving the new node selected; otherwise requireNotNull fails the
        // whole import.
        AnimationEditorActionNotificationImportResult(
            node = requireNotNull(document.selectedNode()),
            createdActionId = createdActionId,
        )
    }

    /**
     * Passes every node's graph ref, blank ones included, so drafts of the action's graphs also
     * count as a stored draft.
     */
    private fun hasStoredDraft(id: String): Boolean = storage.hasPendingDraft(
        id,
        document.nodes.map { it.notifyGraphRef },
    )

    /**
     * Copies the selected action under a fresh id, then reloads and selects the copy.
     */
    fun copySelected(): Result<String> = runCatching {
        val source = selectedId ?: throw IllegalArgumentException(aeText("action.status.select_first"))
        // Example: source "slash" gives "slash_copy", then "slash_copy_2", "slash_copy_3" when
        // those ids are taken.
        val id = nextCopyId(source)
        require(storage.copy(source, id).ok) { aeText("action.status.failed") }
        refresh()
        updateSelection(id)
        id
    }

    fun deleteSelected(): Result<Unit> {
        val id = selectedId ?: return Result.failure(IllegalStateException(aeText("action.status.select_first")))
        return delete(id)
    }

    /**
     * Only ids in the current list can be deleted. A deleted open action returns the document to
     * its current plain animation.
     */
    fun delete(id: String): Result<Unit> = runCatching {
        if (items.none { it.id == id }) throw IllegalArgumentException(aeText("action.status.missing"))
        require(storage.delete(id).ok) { aeText("action.status.failed") }
        if (selectedId == id) updateSelection(null)
        if (document.activeActionId == id) document.selectAnimation(document.currentAnimationName)
        refresh()
    }

    /**
     * Lowercases, replaces each run of characters outside a-z, 0-9, _, ., / and - with one
     * underscore, and trims _, / and . at both ends. "Attack Heavy!" becomes "attack_heavy", and
     * then "attack_heavy_2" if that id is taken. A name with no allowed characters falls back to
     * "skill".
     */
    private fun nextId(animationName: String): String {
        val base = animationName.lowercase()
            .replace(Regex("[^a-z0-9_./-]+"), "_")
            .trim('_', '/', '.')
            .ifBlank { "skill" }
        val ids = storage.listIds().toSet()
        if (base !in ids) return base
        // Numbering starts at 2 so the first duplicate reads as a second instance.
        var index = 2
        while ("${base}_$index" in ids) index += 1
        return "${base}_$index"
    }

    /**
     * The unnumbered "_copy" candidate is tried first, then "_copy_2" onward, until an id not in
     * storage is found.
     */
    private fun nextCopyId(source: String): String {
        val ids = storage.listIds().toSet()
        var index = 2
        var candidate = "${source}_copy"
        while (candidate in ids) {
            candidate = "${source}_copy_$index"
            index += 1
        }
        return candidate
    }

    /**
     * Serializes the document: NOTIFY_STATE nodes become windows with start and end times, and all
     * other nodes become markers with a single time. Blend keys are resolved against the timeline
     * length, and the display name comes from storage.
     */
    private fun AnimationEditorDocument.toActionAsset(actionId: String): ActionAsset {
        val displayName = storage.displayName(actionId)
        return ActionAsset(
            id = actionId,
            displayName = displayName,
            model = ActionModelBinding(modelIndex.location.toString(), modelIndex.type),
            blend = actionBlend.copy(keys = actionBlend.resolvedKeys(timelineLength.toDouble())),
            rootMotion = actionRootMotion,
            headLook = actionHeadLook,
            camera = actionCamera,
            segments = actionSegments,
            duration = getActionDuration(),
            windows = nodes.filter { it.nodeType == cn.velvatec.ui.animation_editor.AnimationEditorNodeType.NOTIFY_STATE }.map { node ->
                ActionWindow(
                    id = node.guid,
                    typeId = node.actionTypeId(),
                    name = node.name,
                    startTime = node.startTime.toDouble(),
                    endTime = node.endTime.toDouble(),
                    trackIndex = node.trackIndex,
                    parameters = node.toActionParameters(),
                    notifyGraphRef = node.notifyGraphRef.takeIf {
                        // A window keeps its graph ref only when its resolved type supports notify
                        // graphs; otherwise the stored ref is empty.
                        ActionWindowTypeRegistry.standard().supportsNotifyGraph(node.actionTypeId())
                    }.orEmpty(),
                )
            },
            markers = nodes.filter { it.nodeType != cn.velvatec.ui.animation_editor.AnimationEditorNodeType.NOTIFY_STATE }.map { node ->
                ActionMarker(
                    id = node.guid,
                    typeId = node.actionTypeId(),
                    name = node.name,
                    time = node.startTime.toDouble(),
                    trackIndex = if (node.isActionSection) 0 else node.trackIndex,
                    parameters = node.toActionParameters(),
                    notifyGraphRef = node.notifyGraphRef.takeUnless { node.isActionSection }.orEmpty(),
                )
            },
            slotId = actionSlotId,
            tagRules = actionTagRules,
            // Keep the stored enabled/input/priority settings, take the rest from the editor.
            skill = storage.readForEditing(actionId).getOrThrow()?.skill?.let { latest ->
                skillRules.copy(enabled = latest.enabled, inputTag = latest.inputTag, priority = latest.priority)
            } ?: skillRules,
        )
    }

    /**
     * Rebuilds editor nodes from a stored asset, windows first and then markers. Window durations
     * are clamped to at least 1/30, so a window from 1.0 to 1.0 gets about 0.0333. Markers always
     * get 1/30, and section markers are placed on track 0 without a graph ref.
     */
    private fun ActionAsset.toEditorNodes(): List<AnimationEditorNotifyNode> =
        windows.map { window ->
            window.parameters.toEditorNode(
                guid = window.id,
                name = window.name,
                fallbackType = cn.velvatec.ui.animation_editor.AnimationEditorNodeType.NOTIFY_STATE,
                trackIndex = window.trackIndex,
                startTime = window.startTime.toFloat(),
                duration = (window.endTime - window.startTime).coerceAtLeast(1.0 / 30.0).toFloat(),
                fallbackTypedNotifyType = window.typeId,
                notifyGraphRef = window.notifyGraphRef,
            ).apply {
                if (window.typeId == "dbe:attack_window") {
                    val graph = storage.readNotifyGraphDraft(this@toEditorNodes.id, window.notifyGraphRef).getOrThrow()
                        ?: storage.readNotifyGraphOfficial(this@toEditorNodes.id, window.notifyGraphRef).getOrThrow()
                    graph?.let {
                        val parameters = AttackWindowParameters.read(it)
                        typedFields = typedFields.minus(AttackWindowParameters.defaults.keys) + parameters
                        attackParameterFields = parameters.keys.toMutableSet()
                    }
                }
            }
        } + markers.map { marker ->
            marker.parameters.toEditorNode(
                guid = marker.id,
                name = marker.name,
                fallbackType = cn.velvatec.ui.animation_editor.AnimationEditorNodeType.NOTIFY,
                trackIndex = if (ActionSectionMarkers.isSection(marker)) 0 else marker.trackIndex,
                startTime = marker.time.toFloat(),
                duration = 1f / 30f,
                fallbackTypedNotifyType = marker.typeId,
                notifyGraphRef = marker.notifyGraphRef.takeUnless { ActionSectionMarkers.isSection(marker) }.orEmpty(),
            )
        }

    /**
     * Delegates to the top-level resolver so storage and transfers use the same type id rules.
     */
    private fun AnimationEditorNotifyNode.actionTypeId(): String =
        resolveActionTypeIdForStorage(this)

    /**
     * For attack windows, the default attack keys that live in the graph are left out unless
     * includeAttackGraphFields is set. The payloadClass property then holds those stored fields as
     * JSON text instead of the node's payload class.
     */
    private fun AnimationEditorNotifyNode.toActionParameters(includeAttackGraphFields: Boolean = false): JsonObject =
        JsonObject().apply {
            val storedFields = if (typedNotifyType == "dbe:attack_window" && !includeAttackGraphFields) {
                typedFields.minus(AttackWindowParameters.defaults.keys)
            } else {
                typedFields
            }
            addProperty("nodeType", nodeType.name)
            addProperty(
                "payloadClass",
                if (typedNotifyType == "dbe:attack_window") gson.toJson(storedFields) else payloadClass,
            )
            addProperty("triggerWeight", triggerWeight)
            add("typedFields", gson.toJsonTree(storedFields))
            add("customPayload", gson.toJsonTree(customPayload))
            addProperty("branching", branching)
        }

    /**
     * nodeType comes from the JSON when it names a valid enum constant, otherwise fallbackType.
     * typedNotifyType always comes from fallbackTypedNotifyType, never from the JSON. Missing
     * fields default to empty maps, 0 and false.
     */
    private fun JsonObject.toEditorNode(
        guid: UUID,
        name: String,
        fallbackType: cn.velvatec.ui.animation_editor.AnimationEditorNodeType,
        trackIndex: Int,
        startTime: Float,
        duration: Float,
        fallbackTypedNotifyType: String,
        notifyGraphRef: String,
    ): AnimationEditorNotifyNode {
        val mapType = object : TypeToken<MutableMap<String, Any?>>() {}.type
        return AnimationEditorNotifyNode(
            guid = guid,
            name = name,
            nodeType = get("nodeType")?.asString?.let { value ->
                runCatching { cn.velvatec.ui.animation_editor.AnimationEditorNodeType.valueOf(value) }.getOrElse { fallbackType }
            } ?: fallbackType,
            trackIndex = trackIndex,
            startTime = startTime,
            duration = duration,
            payloadClass = get("payloadClass")?.asString.orEmpty(),
            triggerWeight = get("triggerWeight")?.asFloat ?: 0f,
            typedNotifyType = fallbackTypedNotifyType,
            typedFields = get("typedFields")?.let {
                gson.fromJson<MutableMap<String, Any?>>(it, mapType)
            }.orEmpty(),
            customPayload = get("customPayload")?.let {
                gson.fromJson<MutableMap<String, Any?>>(it, mapType)
            }.orEmpty(),
            branching = get("branching")?.asBoolean ?: false,
            notifyGraphRef = notifyGraphRef,
        )
    }

    /**
     * Falls back to the raw animation name when the display name is blank.
     */
    private fun currentAnimationDisplayName(): String =
        document.currentAnimationDisplayName().ifBlank { document.currentAnimationName }

    /**
     * The only writer of selectedId, keeping the library and the document's selected action asset
     * id together.
     */
    private fun updateSelection(id: String?) {
        selectedId = id
        document.setSelectedActionAssetId(id)
    }
}
