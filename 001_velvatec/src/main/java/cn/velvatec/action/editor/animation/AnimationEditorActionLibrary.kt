/*
 * Connects the animation editor document to action asset storage. It lists actions and categories,
 * opens, creates, saves, discards, renames, copies and deletes actions, and converts notifications
 * to and from a library transfer form. Most operations that change storage then call refresh, so
 * items and categories match what is stored, and updateSelection, so selectedId and the document's
 * selected action stay in step. Saving turns NOTIFY_STATE nodes into windows and every other node
 * into a marker, and opening reverses this, with node details carried in a JSON parameters object.
 * Rename and delete edit the category file first and write the earlier version back if the storage
 * step throws.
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
import cn.velvatec.action.authoring.ActionCategoryAsset
import cn.velvatec.action.authoring.ActionCategoryDefinition
import cn.velvatec.action.authoring.ActionRenamer
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.notifications.registry.ActionEntryTypeRegistry
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.action.storage.ActionAssetStorage
import cn.velvatec.action.storage.ActionCategoryStorage
import cn.velvatec.ui.animation_editor.AnimationEditorDocument
import cn.velvatec.ui.animation_editor.AnimationEditorNodeType
import cn.velvatec.ui.animation_editor.AnimationEditorNotificationTransfer
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyGraphCopyTracker
import cn.velvatec.ui.animation_editor.AnimationEditorNotifyNode
import cn.velvatec.ui.animation_editor.AnimationEditorPasteMode
import cn.velvatec.ui.animation_editor.aeText
import cn.velvatec.ui.animation_editor.currentAnimationDisplayName
import cn.velvatec.ui.animation_editor.existingNotifyGraphCopies
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import java.util.Locale
import java.util.UUID

/**
 * A missing draft counts as success without calling discard; otherwise the result is whatever
 * discard reports.
 */
internal fun discardActionDraftIfPresent(
    hasDraft: Boolean,
    discard: () -> Boolean,
): Boolean = !hasDraft || discard()

/**
 * After a discard reloads the official asset, the document is marked saved only if its blend still
 * equals the official one once the action has been reopened.
 */
internal fun shouldMarkDiscardReloadSaved(
    officialBlend: ActionBlendConfig,
    openedBlend: ActionBlendConfig,
): Boolean = officialBlend == openedBlend

/**
 * Resolution order: an exact window-type match wins; any other NOTIFY_STATE node falls back to the
 * default window; then the entry-type registry is consulted; only after that are keywords matched.
 * For example, a NOTIFY node named "Left Foot Down" with an unregistered type resolves to
 * "dbe:footstep".
 */
internal fun resolveActionTypeIdForStorage(node: AnimationEditorNotifyNode): String {
    val registry = ActionEntryTypeRegistry.standard()
    val windowType = ActionWindowTypeRegistry.standard().definitions().firstOrNull { it.id == node.typedNotifyType }
    if (windowType != null) return windowType.id
    if (node.nodeType == AnimationEditorNodeType.NOTIFY_STATE) return "dbe:default_window"
    // The type, payload class and name are lowercased together with Locale.ROOT, so keyword checks
    // ignore case and do not depend on the default locale. Each keyword is checked in both English
    // and Chinese.
    val text = "${node.typedNotifyType} ${node.payloadClass} ${node.name}".lowercase(Locale.ROOT)
    registry.find(node.typedNotifyType)?.let { return it.id }
    return when {
        // Branch order decides ties: a node whose text contains both "foot" and "sound" becomes
        // "dbe:footstep". A sync marker is only reached here if the registry did not match its
        // type first.
        node.nodeType == AnimationEditorNodeType.SYNC_MARKER -> "dbe:sync"
        "foot" in text || "脚步" in text -> "dbe:footstep"
        "sound" in text || "声音" in text -> "dbe:sound"
        "command" in text || "指令" in text -> "dbe:command"
        "finished" in text || "结束" in text -> "dbe:action_finished"
        else -> "dbe:custom_marker"
    }
}

/**
 * items, categories and selectedId are cached views that are only as current as the last refresh.
 */
internal class AnimationEditorActionLibrary(
    private val document: AnimationEditorDocument,
    private val storage: ActionAssetStorage = ActionAssetStorage(),
    private val categoryStorage: ActionCategoryStorage = ActionCategoryStorage(),
) {
    /**
     * This instance serializes the typedFields and customPayload maps in toActionParameters and
     * reads them back in toEditorNode.
     */
    private val gson = Gson()

    var items: List<AnimationEditorActionItem> = emptyList()
        private set
    var categories: List<ActionCategoryDefinition> = emptyList()
        private set
    /**
     * While this is set, readableCategories returns null, so rename and delete leave the category
     * file untouched.
     */
    var categoryLoadError: String? = null
        private set
    var selectedId: String? = null
        private set

    /**
     * Derived from the storage instance, so ActionRenamer works on the same pack as every other
     * call here.
     */
    private val packId: String
        get() = storage.packId

    /**
     * Loading happens at construction, so the lists are filled before any other call.
     */
    init {
        refresh()
    }

    /**
     * A failure in either ensureDefaults or read clears categories and stores the message, or
     * localized text when the exception has no message. Items are listed even when the categories
     * fail to load.
     */
    fun refresh() {
        categoryStorage.ensureDefaults()
            .mapCatching { categoryStorage.read().getOrThrow() }
            .onSuccess {
                categories = it.categories
                categoryLoadError = null
            }
            .onFailure {
                categories = emptyList()
                categoryLoadError = it.message ?: aeText("action.status.category_failed")
            }
        items = storage.listIds().map(::AnimationEditorActionItem)
        // If the selected ID has vanished from storage, the selection is cleared both here and in
        // the document.
        if (selectedId != null && selectedId !in items.map { it.id }.toSet()) {
            updateSelection(null)
        }
    }

    /**
     * Only IDs present in the cached items can be selected; an unknown ID returns false and leaves
     * the selection as it was.
     */
    fun select(id: String): Boolean = if (items.any { it.id == id }) {
        updateSelection(id)
        true
    } else {
        false
    }

    /**
     * This is the only place selectedId changes, which keeps the document's selected action ID
     * identical to it.
     */
    private fun updateSelection(id: String?) {
        selectedId = id
        document.setSelectedActionAssetId(id)
    }

    /**
     * Fails with select_first when nothing is selected. A false return from openAction is reported
     * as a missing animation, naming the first segment's animation or nothing.
     */
    fun openSelected(): Result<Unit> = runCatching {
        val id = selectedId ?: throw IllegalArgumentException(aeText("action.status.select_first"))
        // An unsaved draft is preferred over the committed version; the official one is read only
        // when no draft exists.
        val draft = storage.readDraft(id).getOrThrow()
        val asset = draft ?: storage.readOfficial(id).getOrThrow()
            ?: throw IllegalArgumentException(aeText("action.status.missing"))
        // The asset's bound model ID and type must both match the document's model, otherwise it
        // is rejected with model_mismatch.
        require(asset.model.modelId == document.modelIndex.location.toString()) { aeText("action.status.model_mismatch") }
        require(asset.model.modelType == document.modelIndex.type) { aeText("action.status.model_mismatch") }
        require(
            document.openAction(
                id,
                asset.segments,
                asset.blend,
                asset.rootMotion,
                toEditorNodes(asset),
                asset.slotId,
                asset.tagRules,
                asset.headLook,
                asset.camera,
            )
        ) {
            aeText("action.status.animation_missing", asset.segments.firstOrNull()?.animationName.orEmpty())
        }
        // A stored asset draft, or a draft of any of its notify graphs, marks the document dirty,
        // so unsaved work stays flagged after reopening.
        if (draft != null || hasNotifyGraphDraft(id, asset)) document.markExternalDraftDirty()
    }

    /**
     * nextId("action") yields "action", or "action_2", "action_3" and so on if taken. The empty
     * asset is committed, opened with no nodes and then passed through saveActive.
     */
    fun createEmpty(): Result<String> = runCatching {
        val id = nextId("action")
        val asset = ActionAsset(id = id, model = ActionModelBinding(document.modelIndex.location.toString(), document.modelIndex.type))
        require(storage.writeDraft(id, asset).getOrThrow().ok) { aeText("action.status.failed") }
        require(storage.commit(id).ok) { aeText("action.status.failed") }
        // Refreshing before selecting puts the new ID into items first.
        refresh()
        updateSelection(id)
        require(document.openAction(id, asset.segments, asset.blend, asset.rootMotion, emptyList(), asset.slotId))
        require(saveActive().getOrThrow()) { aeText("action.status.failed") }
        id
    }

    /**
     * If several categories list the action, the first one in order is returned.
     */
    fun categoryForAction(actionId: String): ActionCategoryDefinition? =
        categories.firstOrNull { actionId in it.actions }

    /**
     * The category mutators refresh only on success, so a failed call leaves the cached lists
     * unchanged.
     */
    fun createCategory(displayName: String): Result<ActionCategoryDefinition> =
        categoryStorage.createCategory(displayName).also { if (it.isSuccess) refresh() }

    fun renameCategory(categoryId: String, displayName: String): Result<ActionCategoryDefinition> =
        categoryStorage.renameCategory(categoryId, displayName).also { if (it.isSuccess) refresh() }

    fun deleteCategory(categoryId: String): Result<Unit> =
        categoryStorage.deleteCategory(categoryId).also { if (it.isSuccess) refresh() }

    fun assignAction(actionId: String, categoryId: String?): Result<Unit> =
        categoryStorage.assignAction(actionId, categoryId).also { if (it.isSuccess) refresh() }

    /**
     * The ID comes from the current animation's display name, falling back to its raw name, so
     * "Attack Heavy" becomes "attack_heavy". The single segment plays the current animation.
     */
    fun createForCurrentAnimation(): Result<String> = runCatching {
        val id = nextId(currentAnimationDisplayName())
        val asset = ActionAsset(
            id = id,
            model = ActionModelBinding(document.modelIndex.location.toString(), document.modelIndex.type),
            segments = listOf(ActionAnimationSegment(animationName = document.currentAnimationName)),
        )
        require(storage.writeDraft(id, asset).getOrThrow().ok) { aeText("action.status.failed") }
        require(storage.commit(id).ok) { aeText("action.status.failed") }
        refresh()
        updateSelection(id)
        require(document.openAction(id, asset.segments, asset.blend, asset.rootMotion, emptyList(), asset.slotId)) {
            aeText("action.status.animation_missing", asset.segments.first().animationName)
        }
        require(saveActive().getOrThrow()) { aeText("action.status.failed") }
        id
    }

    /**
     * Fails with select_first when nothing is selected.
     */
    fun renameSelected(actionId: String): Result<AnimationEditorActionItem> =
        selectedId?.let { rename(it, actionId) } ?: Result.failure(IllegalStateException(aeText("action.status.select_first")))

    /**
     * A blank name after trimming is rejected before anything is written.
     */
    fun rename(sourceId: String, actionId: String): Result<AnimationEditorActionItem> = runCatching {
        val nextName = actionId.trim()
        require(nextName.isNotBlank()) { aeText("field.name") }
        val categoryBefore = readableCategories()
        val categoryAfter = categoryBefore?.let { replaceActionReference(it, sourceId, nextName) }
        // The category file is written only when substitution actually changed an entry, relying
        // on data-class equality.
        if (categoryAfter != null && categoryAfter != categoryBefore) categoryStorage.write(categoryAfter).getOrThrow()
        try {
            ActionRenamer.rename(packId, sourceId, nextName).getOrThrow()
        } catch (throwable: Throwable) {
            // The earlier category asset is written back and its own Result is not checked, so the
            // caller sees the original rename error.
            categoryBefore?.let { categoryStorage.write(it) }
            throw throwable
        }
        // After a successful rename the cache is refreshed, the new ID is selected, and the open
        // editor is told. The method fails with missing if the new ID is not then listed.
        refresh()
        updateSelection(nextName)
        document.renameActiveAction(sourceId, nextName)
        items.firstOrNull { it.id == nextName } ?: throw IllegalArgumentException(aeText("action.status.missing"))
    }

    /**
     * Returns false when no action is open. It validates against timeline length, bones and
     * minimum durations, joining errors with a full-width semicolon.
     */
    fun saveActive(): Result<Boolean> = runCatching {
        val id = document.activeActionId ?: return@runCatching false
        // A clean document with no stored draft counts as saved without writing anything.
        if (!document.dirty && !hasStoredDraft(id)) return@runCatching true
        val asset = toActionAsset(document, id)
        document.actionReactionTableValidationError()?.let { throw IllegalArgumentException(it) }
        val validation = ActionAssetValidator().validate(
            asset,
            duration = document.timelineLength.toDouble(),
            bones = document.bones.toSet(),
            minimumSegmentDuration = { document.actionSegmentMinimumDuration(it).toDouble() },
            minimumActionDuration = document.minimumActionTimelineLength(),
        )
        require(validation.valid) { validation.errors.joinToString("；") }
        // associateBy keeps the last node when two nodes share a graph reference.
        val nodesByGraphRef = document.nodes.filter { it.notifyGraphRef.isNotBlank() }.associateBy(AnimationEditorNotifyNode::notifyGraphRef)
        // Pending graph copies from the tracker are matched against the graph references still on
        // the timeline. getValue throws if a returned copy's targetRef is not among those keys.
        existingNotifyGraphCopies(AnimationEditorNotifyGraphCopyTracker.pending(document), id, nodesByGraphRef.keys)
            .forEach { copy ->
                storage.copyNotifyGraphDraft(
                    destinationActionId = id,
                    sourceGraphName = copy.sourceRef,
                    destinationGraphName = copy.targetRef,
                    displayName = nodesByGraphRef.getValue(copy.targetRef).name,
                    asset = copy.sourceJson,
                ).getOrThrow()
            }
        // Graph copies are written before the asset draft and commit, so an exception in any copy
        // aborts the save before the asset changes.
        require(storage.writeDraft(id, asset).getOrThrow().ok) { aeText("action.status.failed") }
        require(storage.commit(id).ok) { aeText("action.status.failed") }
        // The tracker is cleared only after the commit succeeds, so a failed save keeps its
        // pending copies.
        AnimationEditorNotifyGraphCopyTracker.clear(document, id)
        document.markSaved()
        refresh()
        updateSelection(id)
        true
    }

    /**
     * Reports unsaved work for the open action, whether it is in memory or in storage.
     */
    fun hasUnsavedActive(): Boolean {
        val id = document.activeActionId ?: return false
        // If the storage check throws, the action is treated as unsaved.
        return document.dirty || runCatching { hasStoredDraft(id) }.getOrDefault(true)
    }

    /**
     * Returns false when no action is open. Otherwise it drops any stored draft and pending graph
     * copies, then reopens the official asset, failing with missing if there is none.
     */
    fun discardActive(): Result<Boolean> = runCatching {
        val id = document.activeActionId ?: return@runCatching false
        // When there is no draft, the discard lambda is not run and the requirement passes.
        require(discardActionDraftIfPresent(hasStoredDraft(id)) { storage.discard(id).ok }) { aeText("action.status.failed") }
        AnimationEditorNotifyGraphCopyTracker.clear(document, id)
        val official = storage.readOfficial(id).getOrThrow() ?: throw IllegalArgumentException(aeText("action.status.missing"))
        require(
            document.openAction(
                id,
                official.segments,
                official.blend,
                official.rootMotion,
                toEditorNodes(official),
                official.slotId,
                official.tagRules,
                official.headLook,
                official.camera,
            )
        ) { aeText("action.status.animation_missing", official.segments.firstOrNull()?.animationName.orEmpty()) }
        // The document is only marked saved here; if the reopened blend differs from the official
        // one, it stays dirty.
        if (shouldMarkDiscardReloadSaved(official.blend, document.actionBlend)) document.markSaved()
        true
    }

    /**
     * Requires an open action and a node with this GUID on the timeline. Sections are refused, and
     * sync markers fail through error with an IllegalStateException.
     */
    fun snapshotNotificationForLibrary(nodeGuid: UUID): Result<AnimationEditorNotificationTransfer> = runCatching {
        val actionId = document.activeActionId
            ?: throw IllegalArgumentException(aeText("action.status.open_action_first"))
        val node = document.nodes.firstOrNull { it.guid == nodeGuid }
            ?: throw IllegalArgumentException(aeText("notification.status.failed"))
        // Action sections carry no subgraph, so they cannot be exported.
        require(!node.isActionSection) { aeText("action.status.section_has_no_subgraph") }
        val kind = when (node.nodeType) {
            AnimationEditorNodeType.NOTIFY -> ActionEntryKind.MARKER
            AnimationEditorNodeType.NOTIFY_STATE -> ActionEntryKind.WINDOW
            AnimationEditorNodeType.SYNC_MARKER -> error(aeText("notification.status.graph_unsupported"))
        }
        val supportsGraph = kind == ActionEntryKind.MARKER ||
            ActionWindowTypeRegistry.standard().supportsNotifyGraph(node.typedNotifyType)
        val graphJson = if (supportsGraph) {
            // The graph is looked up in this order: the draft, then the official graph, then a
            // pending copy's JSON, then the copy source's draft or official graph. If all are
            // absent, the call fails with graph_missing.
            val pendingCopy = AnimationEditorNotifyGraphCopyTracker.find(document, actionId, node.notifyGraphRef)
            storage.readNotifyGraphDraft(actionId, node.notifyGraphRef).getOrThrow()
                ?: storage.readNotifyGraphOfficial(actionId, node.notifyGraphRef).getOrThrow()
                ?: pendingCopy?.sourceJson
                ?: pendingCopy?.sourceRef?.let {
                    storage.readNotifyGraphDraft(actionId, it).getOrThrow()
                        ?: storage.readNotifyGraphOfficial(actionId, it).getOrThrow()
                }
                ?: error(aeText("notification.status.graph_missing"))
        } else {
            null
        }
        AnimationEditorNotificationTransfer(
            kind = kind,
            displayName = node.name,
            typeId = actionTypeId(node),
            defaultDuration = node.duration.toDouble(),
            parameters = toActionParameters(node).deepCopy(),
            graphJson = graphJson,
        )
    }

    /**
     * Creates an action for the current animation if none is open, and reports its ID as
     * createdActionId. The node is built at time 0 on track 0, then pasted at the requested time
     * and track.
     */
    fun importNotificationFromLibrary(
        transfer: AnimationEditorNotificationTransfer,
        time: Float,
        trackIndex: Int,
    ): Result<AnimationEditorActionNotificationImportResult> = runCatching {
        // createdActionId stays null when an action was already open.
        val createdActionId = if (document.activeActionId == null) createForCurrentAnimation().getOrThrow() else null
        require(document.activeActionId != null) { aeText("action.status.open_action_first") }
        val nodeType = if (transfer.kind == ActionEntryKind.MARKER) {
            AnimationEditorNodeType.NOTIFY
        } else {
            AnimationEditorNodeType.NOTIFY_STATE
        }
        val temporaryGuid = UUID.randomUUID()
        val temporaryGraphRef = UUID.randomUUID().toString()
        // A fresh random graph reference is assigned only for markers and for window types that
        // support notify graphs; otherwise the node gets none.
        val notifyGraphRef = temporaryGraphRef.takeIf {
            transfer.kind == ActionEntryKind.MARKER ||
                ActionWindowTypeRegistry.standard().supportsNotifyGraph(transfer.typeId)
        }
        // The transfer kind overrides any nodeType stored in the parameters. The owner key is
        // blanked, and the transfer's graph JSON rides on the node.
        val source = toEditorNode(
            json = transfer.parameters,
            guid = temporaryGuid,
            name = transfer.displayName,
            fallbackType = nodeType,
            trackIndex = 0,
            startTime = 0f,
            duration = transfer.defaultDuration.toFloat(),
            fallbackTypedNotifyType = transfer.typeId,
            notifyGraphRef = notifyGraphRef.orEmpty(),
        ).copy(
            nodeType = nodeType,
            typedNotifyType = transfer.typeId,
            notifyGraphOwnerKey = "",
            notifyGraphJson = transfer.graphJson,
        )
        // The disabled reason is checked first so its specific message reaches the caller; pasting
        // runs only when there is none.
        val disabledReason = document.pasteNodesDisabledReason(
            source = listOf(source),
            targetTime = time,
            targetTrackIndex = trackIndex,
            mode = AnimationEditorPasteMode.ABSOLUTE_TIME,
        )
        require(disabledReason == null) { disabledReason ?: aeText("notification.status.failed") }
        require(
            document.pasteNodesAt(
                source = listOf(source),
                targetTime = time,
                targetTrackIndex = trackIndex,
                mode = AnimationEditorPasteMode.ABSOLUTE_TIME,
                false,
            ) == 1,
        ) { aeText("notification.status.failed") }
        // The selected node is taken to be the pasted one; requireNotNull throws if nothing is
        // selected.
        AnimationEditorActionNotificationImportResult(requireNotNull(document.selectedNode()), createdActionId)
    }

    /**
     * True when an asset draft exists; otherwise true only if the official asset has a
     * notify-graph draft. False when neither is stored. Storage errors propagate.
     */
    private fun hasStoredDraft(id: String): Boolean {
        val draft = storage.readDraft(id).getOrThrow()
        if (draft != null) return true
        val official = storage.readOfficial(id).getOrThrow() ?: return false
        return hasNotifyGraphDraft(id, official)
    }

    /**
     * nextCopyId turns "run" into "run_copy", then "run_copy_2" if taken. The copy becomes the
     * selection.
     */
    fun copySelected(): Result<String> = runCatching {
        val source = selectedId ?: throw IllegalArgumentException(aeText("action.status.select_first"))
        val destination = nextCopyId(source)
        require(storage.copyAndCommit(source, destination).ok) { aeText("action.status.failed") }
        refresh()
        updateSelection(destination)
        destination
    }

    fun deleteSelected(): Result<Unit> =
        selectedId?.let { delete(it) } ?: Result.failure(IllegalStateException(aeText("action.status.select_first")))

    /**
     * Fails with missing for IDs not in the cached items. The category entry is removed first and
     * restored if the storage delete throws.
     */
    fun delete(id: String): Result<Unit> = runCatching {
        require(items.any { it.id == id }) { aeText("action.status.missing") }
        val categoryBefore = readableCategories()
        val categoryAfter = categoryBefore?.let { removeActionReference(it, id) }
        if (categoryAfter != null && categoryAfter != categoryBefore) categoryStorage.write(categoryAfter).getOrThrow()
        try {
            require(storage.deleteAndCommit(id).ok) { aeText("action.status.failed") }
        } catch (throwable: Throwable) {
            categoryBefore?.let { categoryStorage.write(it) }
            throw throwable
        }
        // The selection is cleared when it pointed at the deleted action.
        if (selectedId == id) updateSelection(null)
        // If the deleted action is open, the document switches back to the plain current
        // animation.
        if (document.activeActionId == id) document.selectAnimation(document.currentAnimationName)
        refresh()
    }

    /**
     * Returns null when categories failed at the last refresh or cannot be read now, so callers
     * skip category edits.
     */
    private fun readableCategories(): ActionCategoryAsset? {
        if (categoryLoadError != null) return null
        return categoryStorage.read().getOrNull()
    }

    /**
     * Replaces every occurrence in every category. With no match the result equals the input, so
     * callers skip the write.
     */
    private fun replaceActionReference(
        asset: ActionCategoryAsset,
        sourceId: String,
        destinationId: String,
    ): ActionCategoryAsset {
        return asset.copy(
            categories = asset.categories.map { category ->
                category.copy(actions = category.actions.map { actionId ->
                    if (actionId == sourceId) destinationId else actionId
                })
            },
        )
    }

    /**
     * Drops every occurrence of the ID from every category, including duplicates.
     */
    private fun removeActionReference(
        asset: ActionCategoryAsset,
        actionId: String,
    ): ActionCategoryAsset {
        return asset.copy(
            categories = asset.categories.map { category ->
                category.copy(actions = category.actions.filterNot { value -> value == actionId })
            },
        )
    }

    /**
     * Stops at the first window or marker whose graph has a draft. Blank references are skipped
     * without reading, and read failures throw.
     */
    private fun hasNotifyGraphDraft(id: String, asset: ActionAsset): Boolean {
        return asset.windows.any { window ->
            window.notifyGraphRef.isNotBlank() &&
                storage.readNotifyGraphDraft(id, window.notifyGraphRef).getOrThrow() != null
        } || asset.markers.any { marker ->
            marker.notifyGraphRef.isNotBlank() &&
                storage.readNotifyGraphDraft(id, marker.notifyGraphRef).getOrThrow() != null
        }
    }

    /**
     * Example: "Attack Heavy!" becomes "attack_heavy_", then "attack_heavy" after trimming; if
     * that is taken, "attack_heavy_2" and so on. "!!!" reduces to blank, which becomes "action".
     */
    private fun nextId(animationName: String): String {
        val normalized = animationName.lowercase(Locale.ROOT)
            .replace(Regex("[^a-z0-9_./-]+"), "_")
            .trim('_', '/', '.')
            .ifBlank { "action" }
        val existing = storage.listIds().toSet()
        if (normalized !in existing) return normalized
        var index = 2
        while ("${normalized}_$index" in existing) index++
        return "${normalized}_$index"
    }

    /**
     * Tries "<source>_copy" first, then "<source>_copy_2", "_copy_3" and onward until the name is
     * unused.
     */
    private fun nextCopyId(source: String): String {
        val existing = storage.listIds().toSet()
        var index = 2
        var candidate = "${source}_copy"
        // also runs before index++ takes effect, so the first suffixed candidate uses 2.
        while (candidate in existing) candidate = "${source}_copy_$index".also { index++ }
        return candidate
    }

    /**
     * NOTIFY_STATE nodes become windows; every other node, including sync markers and sections,
     * becomes a marker.
     */
    private fun toActionAsset(
        document: AnimationEditorDocument,
        actionId: String,
    ): ActionAsset {
        val binding = ActionModelBinding(document.modelIndex.location.toString(), document.modelIndex.type)
        // Blend keys are resolved against the current timeline length when saving.
        val blend = document.actionBlend.let { it.copy(resolvedKeys = it.resolvedKeys(document.timelineLength)) }
        val segments = document.actionSegments
        // A window keeps its graph reference only when its type supports notify graphs; otherwise
        // it is stored blank.
        val windows = document.nodes.filter { it.nodeType == AnimationEditorNodeType.NOTIFY_STATE }.map { node ->
            val typeId = actionTypeId(node)
            ActionWindow(
                id = node.guid,
                typeId = typeId,
                name = node.name,
                startTime = node.startTime.toDouble(),
                endTime = node.endTime.toDouble(),
                trackIndex = node.trackIndex,
                parameters = toActionParameters(node),
                notifyGraphRef = ActionWindowTypeRegistry.standard()
                    .takeIf { it.supportsNotifyGraph(typeId) }
                    ?.let { node.notifyGraphRef }
                    .orEmpty(),
            )
        }
        // Sections are forced onto track 0 with no graph reference, mirroring toEditorNodes.
        val markers = document.nodes.filter { it.nodeType != AnimationEditorNodeType.NOTIFY_STATE }.map { node ->
            ActionMarker(
                id = node.guid,
                typeId = actionTypeId(node),
                name = node.name,
                time = node.startTime.toDouble(),
                trackIndex = if (node.isActionSection) 0 else node.trackIndex,
                parameters = toActionParameters(node),
                notifyGraphRef = if (node.isActionSection) "" else node.notifyGraphRef,
            )
        }
        return ActionAsset(
            id = actionId,
            model = binding,
            blend = blend,
            rootMotion = document.actionRootMotion,
            headLook = document.actionHeadLook,
            camera = document.actionCamera,
            segments = segments,
            windows = windows,
            markers = markers,
            slotId = document.actionSlotId,
            tagRules = document.actionTagRules,
        )
    }

    /**
     * Windows come before markers in the returned list.
     */
    private fun toEditorNodes(asset: ActionAsset): List<AnimationEditorNotifyNode> {
        val windows = asset.windows.map { window ->
            toEditorNode(
                json = window.parameters,
                guid = window.id,
                name = window.name,
                fallbackType = AnimationEditorNodeType.NOTIFY_STATE,
                trackIndex = window.trackIndex,
                startTime = window.startTime.toFloat(),
                // Windows are never shorter than 1/30 s
                duration = (window.endTime - window.startTime).coerceAtLeast(
                    1.0 / 30.0
                ).toFloat(),
                fallbackTypedNotifyType = window.typeId,
                notifyGraphRef = window.notifyGraphRef,
            )
        }
        // Markers become nodes whose duration is always 1/30 s. Sections go on track 0 without a
        // graph reference.
        val markers = asset.markers.map { marker ->
            toEditorNode(
                json = marker.parameters,
                guid = marker.id,
                name = marker.name,
                fallbackType = AnimationEditorNodeType.NOTIFY,
                trackIndex = if (ActionSectionMarkers.isSection(marker)) {
                    // Sections always sit on track 0, whatever track is stored for them.
                    0
                } else {
                    marker.trackIndex
                },
                startTime = marker.time.toFloat(),
                duration = 1f / 30f,
                fallbackTypedNotifyType = marker.typeId,
                notifyGraphRef = if (ActionSectionMarkers.isSection(marker)) "" else marker.notifyGraphRef,
            )
        }
        // Concatenation keeps the window-then-marker order.
        return windows + markers
    }

    private fun actionTypeId(node: AnimationEditorNotifyNode): String =
        resolveActionTypeIdForStorage(node)

    /**
     * Writes the keys that toEditorNode reads back, so parameters round-trip between the editor
     * and storage.
     */
    private fun toActionParameters(node: AnimationEditorNotifyNode): JsonObject =
        JsonObject().apply {
            addProperty("nodeType", node.nodeType.name)
            addProperty("payloadClass", node.payloadClass)
            addProperty("triggerWeight", node.triggerWeight)
            add("typedFields", gson.toJsonTree(node.typedFields))
            add("customPayload", gson.toJsonTree(node.customPayload))
            addProperty("branching", node.branching)
        }

    /**
     * typedNotifyType always comes from the fallback argument, never from the JSON. The owner key
     * is "action:<guid>".
     */
    private fun toEditorNode(
        json: JsonObject,
        guid: UUID,
        name: String,
        fallbackType: AnimationEditorNodeType,
        trackIndex: Int,
        startTime: Float,
        duration: Float,
        fallbackTypedNotifyType: String,
        notifyGraphRef: String,
    ): AnimationEditorNotifyNode {
        // An unknown or absent nodeType string falls back to fallbackType instead of throwing.
        val nodeType = json.get("nodeType")?.asString
            ?.let { runCatching { AnimationEditorNodeType.valueOf(it) }.getOrNull() }
            ?: fallbackType
        // Gson reads JSON numbers in these untyped maps as Double.
        val mapType = object : TypeToken<Map<String, Any?>>() {}.type
        val typedFields = json.get("typedFields")?.let { gson.fromJson<Map<String, Any?>>(it, mapType) } ?: emptyMap()
        val customPayload = json.get("customPayload")?.let { gson.fromJson<Map<String, Any?>>(it, mapType) } ?: emptyMap()
        // Missing keys default to an empty payloadClass, a triggerWeight of 0 and false branching.
        return AnimationEditorNotifyNode(
            guid = guid,
            name = name,
            nodeType = nodeType,
            trackIndex = trackIndex,
            startTime = startTime,
            duration = duration,
            payloadClass = json.get("payloadClass")?.asString.orEmpty(),
            triggerWeight = json.get("triggerWeight")?.asFloat ?: 0f,
            typedNotifyType = fallbackTypedNotifyType,
            typedFields = typedFields,
            customPayload = customPayload,
            branching = json.get("branching")?.asBoolean ?: false,
            notifyGraphRef = notifyGraphRef,
            notifyGraphOwnerKey = "action:$guid",
        )
    }

    /**
     * A blank display name falls back to the raw current animation name.
     */
    private fun currentAnimationDisplayName(): String {
        return currentAnimationDisplayName(document).ifBlank { document.currentAnimationName }
    }

}
