/*
 * Keeps an in-memory list of notification library entries read from NotificationLibraryStorage,
 * and lets the animation editor filter, select, create, edit, copy, rename, import, promote and
 * delete them. The selected id is never stored here: it is read from and written to the injected
 * AnimationEditorCentralSelection. Each storage change writes a draft, commits it, calls refresh
 * to rebuild items and entriesById, and then selects the affected id again, because refresh clears
 * a selection whose id has disappeared. The public operations that touch storage return Result, so
 * storage errors reach callers as failures.
 */
package cn.velvatec.ui.animation_editor

import cn.velvatec.action.notifications.asset.NotificationLibraryAsset
import cn.velvatec.action.notifications.asset.NotificationLibraryEntry
import cn.velvatec.action.notifications.asset.NotificationLibraryLocation
import cn.velvatec.action.notifications.asset.NotificationLibrarySource
import cn.velvatec.action.notifications.registry.ActionEntryKind
import cn.velvatec.action.notifications.registry.ActionEntryTypeRegistry
import cn.velvatec.action.notifications.window.ActionWindowTypeRegistry
import cn.velvatec.animation.playback.notify.AnimationNotifyCatalog
import cn.velvatec.animation.playback.notify.AnimationNotifyKind
import cn.velvatec.animation.playback.notify.AnimationNotifyPayloadJson
import cn.velvatec.tools.storage.notification.NotificationLibraryStorage

import com.google.gson.JsonObject

import java.util.Locale
import java.util.UUID

/**
 * The storage parameter defaults to a new NotificationLibraryStorage, so callers only pass one
 * when they need a different instance.
 */
internal class AnimationEditorNotificationLibrary(
    private val selection: AnimationEditorCentralSelection,
    private val storage: NotificationLibraryStorage = NotificationLibraryStorage()
) {
    /**
     * Rebuilt by refresh with one item per readable location, in the order the locations are
     * listed. Window entries whose type id is not in the standard window registry are left out.
     * The list can be changed only from inside this class.
     */
    var items: List<AnimationEditorNotificationItem> = emptyList()
        private set
    /**
     * Keyed by storage id with the same keys as items after each refresh. It caches the full asset
     * and graphJson that the item rows omit, for selectedEntry and updateSelectedAsset.
     */
    private var entriesById: Map<String, NotificationLibraryEntry> = emptyMap()

    var searchQuery: String = ""
        set(value) {
            // Trimming makes "  run " match like "run", and a blank query matches every item.
            field = value.trim()
            // The field is assigned first, so visibleItems already applies the new query. If the
            // selected item is now hidden, the selection is cleared.
            selectedId?.let { id ->
                if (visibleItems.none { it.id == id }) {
                    selection.selectNotificationAsset(null)
                }
            }
        }

    /**
     * Changing the source filter clears a selection that it hides, in the same way as the search
     * query.
     */
    var sourceFilter: AnimationEditorNotificationSourceFilter = AnimationEditorNotificationSourceFilter.ALL
        set(value) {
            field = value
            selectedId?.let { id ->
                if (visibleItems.none { it.id == id }) {
                    selection.selectNotificationAsset(null)
                }
            }
        }

    /**
     * The default WINDOW filter also makes create() start with a window type.
     */
    var typeFilter: AnimationEditorNotificationTypeFilter = AnimationEditorNotificationTypeFilter.WINDOW
        set(value) {
            field = value
            selectedId?.let { id ->
                if (visibleItems.none { it.id == id }) {
                    selection.selectNotificationAsset(null)
                }
            }
        }

    val selectedId: String?
        get() = selection.notificationAssetId

    /**
     * Recomputed on each access and never cached. The query is a case-insensitive substring match
     * on either the display name or the local id, so "foot" matches a local id of "Footstep_L".
     */
    val visibleItems: List<AnimationEditorNotificationItem>
        get() {
            return items.filter { item ->
                sourceFilter.accepts(item.source) &&
                    typeFilter.accepts(item.type) &&
                    (searchQuery.isBlank() ||
                        item.displayName.contains(searchQuery, ignoreCase = true) ||
                        item.localId.contains(searchQuery, ignoreCase = true))
            }
        }

    /**
     * Reads each listed location from its draft first and falls back to the official file; a
     * location with neither counts as a failure. A single unreadable location does not stop the
     * others: items and entriesById still hold every entry that was read, and the Result fails
     * afterwards with the failure count. Only a failure of listLocations itself leaves the old
     * items in place.
     */
    fun refresh(): Result<Unit> = runCatching {
        val failures = ArrayList<String>()
        val refreshedEntries = LinkedHashMap<String, NotificationLibraryEntry>()
        items = storage.listLocations().getOrThrow().mapNotNull { location ->
            runCatching {
                val entry = storage.readDraft(location.storageId).getOrThrow()
                    ?: storage.readOfficial(location.storageId).getOrThrow()
                    ?: error("通知文件不存在。")
                // Windows with a type the registry does not know are skipped silently and are not
                // counted as failures.
                if (
                    entry.asset.kind == ActionEntryKind.WINDOW &&
                    ActionWindowTypeRegistry.standard().definitions().none { it.id == entry.asset.typeId }
                ) {
                    return@runCatching null
                }
                // Entries are only added here, after the registry check, so the cache never holds
                // an entry that items omits.
                refreshedEntries[location.storageId] = entry
                AnimationEditorNotificationItem(
                    id = location.storageId,
                    localId = location.localId,
                    displayName = entry.asset.displayName,
                    source = location.source,
                    type = editorType(location.kind),
                    typeId = entry.asset.typeId
                )
            }.onFailure {
                failures.add(location.storageId)
            }.getOrNull()
        }
        // The cache is swapped in one assignment, after every location has been processed.
        entriesById = refreshedEntries
        // The comparison is true when nothing is selected (null != false) and when the selected id
        // is gone, so in both cases the selection is reset to null.
        if (selectedId?.let { id -> items.none { it.id == id } } != false) {
            selection.selectNotificationAsset(null)
        }
        // This check runs after items and the selection have been updated, so callers get a
        // failure together with partially refreshed data.
        require(failures.isEmpty()) {
            "有 ${failures.size} 个通知文件无法读取。"
        }
    }

    fun create(): Result<AnimationEditorNotificationItem> {
        // A MARKER filter starts a custom marker; any other filter value starts the default window
        // type.
        val initialTypeId = if (typeFilter == AnimationEditorNotificationTypeFilter.MARKER) {
            "dbe:custom_marker"
        } else {
            "dbe:default_window"
        }
        return create(initialTypeId)
    }

    fun create(typeId: String): Result<AnimationEditorNotificationItem> = runCatching {
        val requestedTypeId = typeId.trim()
        // Any casing of "Footstep" is turned into "dbe:footstep"; every other id passes through
        // unchanged after trimming.
        val normalizedTypeId = requestedTypeId.let { id ->
            if (id.equals("Footstep", ignoreCase = true)) "dbe:footstep" else id
        }
        require(normalizedTypeId != "dbe:section") { "Section 只能在 Action 时间轴中创建。" }
        val windowDefinition = ActionWindowTypeRegistry.standard().find(normalizedTypeId)
        val entryDefinition = ActionEntryTypeRegistry.standard().find(normalizedTypeId)
        // The editor catalog is looked up with the raw id. When it has no descriptor and the id
        // was normalized to dbe:footstep, the playback catalog's "Footstep" descriptor is used
        // instead.
        val notifyDescriptor = AnimationEditorNotifyCatalog.descriptor(requestedTypeId)
            ?: AnimationNotifyCatalog.descriptor("Footstep").takeIf { normalizedTypeId == "dbe:footstep" }
        // Registry definitions take priority over the notify descriptor. A point notify becomes a
        // marker and a state notify becomes a window, which must be in the standard window registry.
        val kind = when {
            windowDefinition != null -> ActionEntryKind.WINDOW
            entryDefinition?.kind == ActionEntryKind.MARKER -> ActionEntryKind.MARKER
            notifyDescriptor?.kind == AnimationNotifyKind.POINT -> ActionEntryKind.MARKER
            notifyDescriptor?.kind == AnimationNotifyKind.STATE -> ActionEntryKind.WINDOW
            else -> error("不支持的通知类型。")
        }
        // With the when above, this check can only fail for a STATE descriptor whose type has no
        // window definition.
        require(kind != ActionEntryKind.WINDOW || windowDefinition != null) { "不支持的通知类型。" }
        // The next free custom local id is chosen before anything is written.
        val location = nextLocation(kind)
        // The display name number is the item count plus one, so 4 loaded items give 5. A marker
        // without a window definition lasts 1/30 s, about 0.033 s. Any other type without a
        // definition lasts DEFAULT_DURATION_SECONDS.
        val asset = NotificationLibraryAsset(
            displayName = "新通知 ${items.size + 1}",
            kind = kind,
            typeId = normalizedTypeId,
            defaultDuration = windowDefinition?.defaultLengthSeconds
                ?: if (kind == ActionEntryKind.MARKER) 1.0 / 30.0 else DEFAULT_DURATION_SECONDS,
            // A window type starts with its definition's default parameters.
            parameters = windowDefinition?.defaultParameters()
                ?: defaultParameters(kind, notifyDescriptor?.normalizeFields(emptyMap()) ?: emptyMap())
        )
        // A new entry needs two steps, draft creation and then commit; each step fails the Result
        // if its status is not ok.
        require(storage.createDraft(location.storageId, asset).getOrThrow().ok) { "通知创建失败。" }
        require(storage.commit(location.storageId).ok) { "通知保存失败。" }
        // This refresh result is ignored, so other unreadable files do not fail the creation. Only
        // a new entry that cannot be read back fails, at the last line.
        refresh()
        // The new id is selected after refresh, because refresh clears any selection it cannot
        // find in items.
        selection.selectNotificationAsset(location.storageId)
        requireNotNull(items.firstOrNull { it.id == location.storageId }) { "通知创建后未能重新读取。" }
    }

    fun select(id: String): Boolean {
        // Ids are checked against all items, not visibleItems, so an item hidden by the filters
        // can still be selected. An unknown id leaves the selection unchanged.
        if (items.none { it.id == id }) return false
        selection.selectNotificationAsset(id)
        return true
    }

    fun selected(): AnimationEditorNotificationItem? {
        // Returns null when nothing is selected or when the selected id is not among the loaded
        // items.
        val id = selectedId ?: return null
        return items.firstOrNull { it.id == id }
    }

    /**
     * Reads from the cache filled by the last refresh, not from storage.
     */
    fun selectedEntry(): NotificationLibraryEntry? = selectedId?.let { entriesById[it] }

    /**
     * Builds a throwaway AnimationEditorNotifyNode view of the cached asset, placed at track 0 and
     * time 0. When a descriptor exists, typedFields are normalized through it; otherwise the
     * stored map is copied as it is. Parameters that are absent fall back to an empty payload
     * class, a weight of 0 and branching false.
     */
    fun selectedDetails(): AnimationEditorNotificationDetails? {
        val item = selected() ?: return null
        val entry = selectedEntry() ?: return null
        val descriptor = AnimationEditorNotifyCatalog.descriptor(entry.asset.typeId)
        val typedFields = descriptor?.normalizeFields(
            entry.asset.parameters["typedFields"]
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.let(AnimationNotifyPayloadJson::jsonObjectToMap)
                .orEmpty()
        ) ?: LinkedHashMap(
            entry.asset.parameters["typedFields"]
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.let(AnimationNotifyPayloadJson::jsonObjectToMap)
                .orEmpty()
        )
        // nameUUIDFromBytes builds a name-based MD5 UUID, so the same storage id always gives the
        // same guid, and a rename that moves the entry gives a different one.
        val node = AnimationEditorNotifyNode(
            guid = UUID.nameUUIDFromBytes(item.id.toByteArray(Charsets.UTF_8)),
            name = entry.asset.displayName,
            nodeType = if (entry.asset.kind == ActionEntryKind.MARKER) {
                AnimationEditorNodeType.NOTIFY
            } else {
                AnimationEditorNodeType.NOTIFY_STATE
            },
            trackIndex = 0,
            startTime = 0.0f,
            duration = entry.asset.defaultDuration.toFloat(),
            payloadClass = entry.asset.parameters["payloadClass"]?.asString.orEmpty(),
            triggerWeight = entry.asset.parameters["triggerWeight"]?.asFloat ?: 0.0f,
            typedNotifyType = entry.asset.typeId,
            typedFields = typedFields,
            customPayload = entry.asset.parameters["customPayload"]
                ?.takeIf { it.isJsonObject }
                ?.asJsonObject
                ?.let(AnimationNotifyPayloadJson::jsonObjectToMap)
                .orEmpty(),
            branching = entry.asset.parameters["branching"]?.asBoolean ?: false,
            sourceKey = item.id
        )
        return AnimationEditorNotificationDetails(item, node)
    }

    fun updateSelectedDisplayName(raw: String): Result<Boolean> = runCatching {
        val displayName = raw.trim()
        // A blank name succeeds with false and writes nothing.
        if (displayName.isBlank()) return@runCatching false
        updateSelectedAsset { asset ->
            if (asset.displayName == displayName) asset else asset.copy(displayName = displayName)
        }
    }

    fun updateSelectedDuration(raw: String): Result<Boolean> = runCatching {
        // Strips one trailing "s": " 2 s " becomes "2 s", then "2 ", then 2.0, while "0.5ss" still
        // ends as "0.5s" and fails to parse. NaN, infinity, zero and negative values make the call
        // return false.
        val duration = raw.trim().removeSuffix("s").trim().toDoubleOrNull()
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: return@runCatching false
        updateSelectedAsset { asset ->
            if (asset.defaultDuration == duration) asset else asset.copy(defaultDuration = duration)
        }
    }

    fun updateSelectedTypedField(fieldName: String, rawValue: Any?): Result<Boolean> = runCatching {
        val entry = selectedEntry() ?: return@runCatching false
        // Entries with no editor descriptor, or a field name the descriptor does not declare,
        // cannot be edited and return false.
        val descriptor = AnimationEditorNotifyCatalog.descriptor(entry.asset.typeId) ?: return@runCatching false
        if (descriptor.fields.none { it.name == fieldName }) return@runCatching false
        // The current values come from selectedDetails, so they are already normalized, and the
        // comparison below matches like with like.
        val current = selectedDetails()?.node?.typedFields ?: return@runCatching false
        val nextFields = LinkedHashMap(current)
        nextFields[fieldName] = rawValue
        val normalized = descriptor.normalizeFields(nextFields)
        // If normalization turns the new value back into the stored one, nothing is written.
        if (normalized == current) return@runCatching false
        updateSelectedAsset { asset ->
            val updatedParameters = asset.parameters.deepCopy()
            // JsonObject.add replaces an existing typedFields member.
            updatedParameters.add("typedFields", AnimationNotifyPayloadJson.toJsonObject(normalized))
            asset.copy(parameters = updatedParameters)
        }
    }

    /**
     * Returns false without writing when nothing is selected, when the entry is not cached, or
     * when the transform returns an equal asset. Otherwise it writes a draft that keeps the old
     * graphJson, commits it, refreshes and selects the id again. It throws instead of returning
     * Result; every caller wraps it in runCatching. Unlike create, it calls getOrThrow on refresh,
     * so any unreadable file elsewhere also fails the edit.
     */
    private fun updateSelectedAsset(transform: (NotificationLibraryAsset) -> NotificationLibraryAsset): Boolean {
        val id = selectedId ?: return false
        val entry = entriesById[id] ?: return false
        val updatedAsset = transform(entry.asset)
        if (updatedAsset == entry.asset) return false
        require(storage.writeDraft(id, updatedAsset, entry.graphJson).getOrThrow().ok) { "通知保存失败。" }
        require(storage.commit(id).ok) { "通知保存失败。" }
        refresh().getOrThrow()
        selection.selectNotificationAsset(id)
        return true
    }

    /**
     * Reads storage directly and ignores the cache, so ids that refresh filtered out can still be
     * exported. The deep copy keeps the transfer's parameters separate from the entry that was
     * read.
     */
    fun snapshot(id: String): Result<AnimationEditorNotificationTransfer> = runCatching {
        val entry = storage.readDraft(id).getOrThrow()
            ?: storage.readOfficial(id).getOrThrow()
            ?: error("通知不存在。")
        AnimationEditorNotificationTransfer(
            kind = entry.asset.kind,
            displayName = entry.asset.displayName,
            typeId = entry.asset.typeId,
            defaultDuration = entry.asset.defaultDuration,
            parameters = entry.asset.parameters.deepCopy(),
            graphJson = entry.graphJson
        )
    }

    /**
     * The imported entry always goes to a new custom location with a copy name, and it is written
     * with writeDraft followed by commit.
     */
    fun importEntry(transfer: AnimationEditorNotificationTransfer): Result<AnimationEditorNotificationItem> = runCatching {
        val independent = transfer.independentCopy()
        val location = nextLocation(independent.kind)
        val copyName = nextCopyDisplayName(independent.displayName)
        require(
            storage.writeDraft(
                location.storageId,
                NotificationLibraryAsset(
                    displayName = copyName,
                    kind = independent.kind,
                    typeId = independent.typeId,
                    defaultDuration = independent.defaultDuration,
                    parameters = independent.parameters
                ),
                independent.graphJson
            ).getOrThrow().ok
        ) { "通知复制失败。" }
        require(storage.commit(location.storageId).ok) { "通知保存失败。" }
        val refreshFailure = refresh().exceptionOrNull()
        selection.selectNotificationAsset(location.storageId)
        // A refresh failure message is reported only when the imported item cannot be found
        // afterwards.
        requireNotNull(selected()) { refreshFailure?.message ?: "通知复制后未能重新读取。" }
    }

    fun renameSelected(displayName: String): Result<AnimationEditorNotificationItem> {
        val selected = selected() ?: return Result.failure(IllegalStateException("请先选择通知。"))
        // Passes the current local id, so only the display name can change.
        return renameSelected(displayName, selected.localId)
    }

    fun renameSelected(displayName: String, localId: String): Result<AnimationEditorNotificationItem> = runCatching {
        val currentId = requireNotNull(selectedId) { "请先选择通知。" }
        val current = requireNotNull(items.firstOrNull { it.id == currentId }) { "通知不存在。" }
        // Entries that are not editable are rejected before any input is checked.
        require(current.editable) { aeText("notification.status.default_read_only") }

        val trimmedName = displayName.trim()
        require(trimmedName.isNotBlank()) { "通知名称不能为空。" }
        // Backslashes become forward slashes; case and inner spacing are kept.
        val normalizedLocalId = normalizeLocalId(localId)
        require(isValidLocalId(normalizedLocalId)) { aeText("notification.rename.id_invalid") }
        val location = requireNotNull(NotificationLibraryLocation.parse(currentId)) { "通知目录分类无效。" }
        // A change in case alone, such as Notification_1 to notification_1, keeps the current
        // storage id, so the file does not move.
        val destinationId = if (normalizedLocalId.equals(current.localId, ignoreCase = true)) {
            currentId
        } else {
            location.copy(localId = normalizedLocalId).storageId
        }
        // Conflicts are checked against storage listings rather than items, so entries that
        // refresh skipped or could not read still block a clash.
        val conflict = storage.listLocations().getOrThrow().any {
            it.storageId != currentId &&
                it.source == location.source &&
                it.kind == location.kind &&
                it.localId.equals(normalizedLocalId, ignoreCase = true)
        }
        require(!conflict) {
            aeText("notification.rename.id_conflict", destinationId)
        }
        // Returns before any storage access when neither the name nor the location would change.
        if (trimmedName == current.displayName && destinationId == currentId) return@runCatching current
        val currentEntry = storage.readDraft(currentId).getOrThrow()
            ?: storage.readOfficial(currentId).getOrThrow()
            ?: error("通知不存在。")
        if (destinationId == currentId) {
            require(
                storage.writeDraft(
                    currentId,
                    currentEntry.asset.copy(displayName = trimmedName),
                    currentEntry.graphJson
                ).getOrThrow().ok
            ) { "通知改名失败。" }
            require(storage.commit(currentId).ok) { "通知保存失败。" }
        } else {
            // After a move, the code requires a draft at the destination and writes the new name
            // into that draft.
            require(storage.rename(currentId, destinationId).ok) { "通知文件改名失败。" }
            try {
                val movedEntry = requireNotNull(storage.readDraft(destinationId).getOrThrow()) {
                    "通知改名草稿不存在。"
                }
                require(
                    storage.writeDraft(
                        destinationId,
                        movedEntry.asset.copy(displayName = trimmedName),
                        movedEntry.graphJson
                    ).getOrThrow().ok
                ) { "通知名称更新失败。" }
                require(storage.commit(destinationId).ok) { "通知保存失败。" }
            } catch (failure: Throwable) {
                // Drop the pending draft at the destination before rethrowing.
                runCatching { storage.discard(destinationId) }
                    .exceptionOrNull()
                    ?.let { cause -> failure.addSuppressed(cause) }
                throw failure
            }
        }
        // As in the other operations, refresh problems matter only when the renamed entry cannot
        // be found at its destination.
        val refreshFailure = refresh().exceptionOrNull()
        selection.selectNotificationAsset(destinationId)
        requireNotNull(selected()) { refreshFailure?.message ?: "通知改名后未能重新读取。" }
    }

    fun copySelected(): Result<AnimationEditorNotificationItem> = runCatching {
        val source = requireNotNull(selected()) { "请先选择通知。" }
        // The copy always goes to a new custom location for the kind mapped from the source's
        // editor type, even when the source is a default entry.
        val target = nextLocation(libraryKind(source.type))
        require(storage.copy(source.id, target.storageId).ok) { "通知复制失败。" }
        // The code requires storage.copy to leave a draft at the target, which is then renamed and
        // committed.
        val copiedEntry = requireNotNull(storage.readDraft(target.storageId).getOrThrow()) { "通知副本不存在。" }
        val copyName = nextCopyDisplayName(source.displayName)
        require(
            storage.writeDraft(
                target.storageId,
                copiedEntry.asset.copy(displayName = copyName),
                copiedEntry.graphJson
            ).getOrThrow().ok
        ) { "通知副本保存失败。" }
        require(storage.commit(target.storageId).ok) { "通知副本保存失败。" }
        val refreshFailure = refresh().exceptionOrNull()
        selection.selectNotificationAsset(target.storageId)
        requireNotNull(selected()) { refreshFailure?.message ?: "通知复制后未能重新读取。" }
    }

    /**
     * Only custom windows can be promoted. The new default entry keeps the same local id under the
     * DEFAULT source, and the custom entry remains.
     */
    fun createDefaultFromSelected(): Result<AnimationEditorNotificationItem> = runCatching {
        val source = requireNotNull(selected()) { aeText("notification.status.select_custom_window") }
        require(source.source == NotificationLibrarySource.CUSTOM && source.type == AnimationEditorNotificationType.WINDOW) {
            aeText("notification.status.select_custom_window")
        }
        val defaultLocation = NotificationLibraryLocation(
            source = NotificationLibrarySource.DEFAULT,
            kind = ActionEntryKind.WINDOW,
            localId = source.localId
        )
        // The conflict check compares full storage ids without regard to case, but only against
        // loaded items.
        require(items.none { it.id.equals(defaultLocation.storageId, ignoreCase = true) }) {
            aeText("notification.status.default_id_conflict", source.localId)
        }
        val entry = storage.readDraft(source.id).getOrThrow()
            ?: storage.readOfficial(source.id).getOrThrow()
            ?: error("通知不存在。")
        // installDefault is given the asset and graph directly, and no commit call follows it
        // here.
        storage.installDefault(source.localId, entry.asset, entry.graphJson).getOrThrow()
        val refreshFailure = refresh().exceptionOrNull()
        // Selection moves to the new default entry, not the custom entry it came from.
        selection.selectNotificationAsset(defaultLocation.storageId)
        requireNotNull(selected()) { refreshFailure?.message ?: "默认通知创建后未能重新读取。" }
    }

    fun deleteSelected(): Result<Unit> {
        val id = selectedId ?: return Result.failure(IllegalStateException("请先选择通知。"))
        return delete(id)
    }

    fun delete(id: String): Result<Unit> = runCatching {
        val item = requireNotNull(items.firstOrNull { it.id == id }) { "通知不存在。" }
        // Read-only entries are refused before anything is deleted.
        require(item.editable) { aeText("notification.status.default_read_only") }
        require(storage.delete(id).ok) { "通知删除失败。" }
        require(storage.commit(id).ok) { "通知删除失败。" }
        // The selection is cleared before refresh, so it never points at the deleted id.
        if (selectedId == id) {
            selection.selectNotificationAsset(null)
        }
        // This refresh result is discarded, so failures to read other files do not fail the
        // delete.
        refresh()
        // Removes the id again in case refresh left it in items, for example when listLocations
        // failed and items were not rebuilt.
        items = items.filterNot { it.id == id }
    }

    /**
     * Only custom locations of the same kind are considered, compared in lowercase. The search
     * starts at 1 and returns the first free number, so existing notification_1 and Notification_2
     * give notification_3, and notification_2 alone gives notification_1. The loop ends because
     * the set is finite.
     */
    private fun nextLocation(kind: ActionEntryKind): NotificationLibraryLocation {
        val existing = storage.listLocations().getOrThrow()
            .filter { it.source == NotificationLibrarySource.CUSTOM && it.kind == kind }
            .map { it.localId.lowercase(Locale.ROOT) }
            .toHashSet()
        var sequence = 1
        while (true) {
            val id = "notification_$sequence"
            if (id.lowercase(Locale.ROOT) !in existing) {
                return NotificationLibraryLocation(
                    source = NotificationLibrarySource.CUSTOM,
                    kind = kind,
                    localId = id
                )
            }
            sequence++
        }
    }

    private fun nextCopyDisplayName(sourceName: String): String {
        // Compared against every loaded item's name regardless of source or kind, ignoring case.
        val existing = items.map { it.displayName.lowercase(Locale.ROOT) }.toHashSet()
        var sequence = 1
        while (true) {
            // The first candidate has no index; later candidates are indexed from 2 upward until
            // one is free.
            val candidate = if (sequence == 1) {
                aeText("notification.copy_name", sourceName)
            } else {
                aeText("notification.copy_name_indexed", sourceName, sequence)
            }
            if (candidate.lowercase(Locale.ROOT) !in existing) return candidate
            sequence++
        }
    }

    /**
     * Used only when the type has no window definition. The keys match those that selectedDetails
     * reads back, and the nodeType string follows the entry kind.
     */
    private fun defaultParameters(
        kind: ActionEntryKind,
        typedFields: Map<String, Any?>
    ): JsonObject {
        return JsonObject().apply {
            addProperty("nodeType", if (kind == ActionEntryKind.MARKER) "NOTIFY" else "NOTIFY_STATE")
            addProperty("payloadClass", "")
            addProperty("triggerWeight", 0.0)
            add("typedFields", AnimationNotifyPayloadJson.toJsonObject(typedFields))
            add("customPayload", JsonObject())
            addProperty("branching", false)
        }
    }

    private fun normalizeLocalId(value: String): String {
        return value.trim().replace('\\', '/')
    }

    private fun isValidLocalId(value: String): Boolean {
        // The length limit applies to the whole id, slashes included, and leading or trailing
        // slashes are rejected.
        if (
            value.isBlank() ||
            value.length > MAX_LOCAL_ID_LENGTH ||
            value.startsWith('/') ||
            value.endsWith('/')
        ) {
            return false
        }
        // Each segment split on '/' must be non-blank, must not be "." or "..", must not end with
        // a dot or a space, and must not contain control or forbidden characters. So "a/b" passes,
        // while "a//b", "a/..", "name." and "x:y" fail.
        return value.split('/').all { segment ->
            segment.isNotBlank() &&
                segment != "." &&
                segment != ".." &&
                !segment.endsWith('.') &&
                !segment.endsWith(' ') &&
                segment.none { character -> character.isISOControl() || character in LOCAL_ID_FORBIDDEN }
        }
    }

    private companion object {
        /**
         * Default duration in seconds for new non-marker entries without a window definition.
         */
        const val DEFAULT_DURATION_SECONDS: Double = 0.2
        /**
         * Counted in string characters across the whole local id.
         */
        const val MAX_LOCAL_ID_LENGTH: Int = 128
        /**
         * Any of these characters anywhere in a segment makes the local id invalid.
         */
        const val LOCAL_ID_FORBIDDEN: String = "<>:\"|?*"
    }
}
