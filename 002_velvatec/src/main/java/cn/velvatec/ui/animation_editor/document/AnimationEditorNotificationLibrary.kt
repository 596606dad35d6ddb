/*
 * Keeps an in-memory list of notification library items read from NotificationLibraryStorage,
 * filters it for display, and runs create, edit, import, rename, copy, promote-to-default and
 * delete requests against that storage. The current selection is held in the shared
 * AnimationEditorCentralSelection, so this class only asks it to select or clear an id.
 * entriesById and items are filled by refresh, which must run before selection, details or updates
 * can find anything. Most writes go through a draft followed by a commit, then either refresh
 * everything or patch the cached entry, and finally reselect the affected id. Every public
 * operation returns a Result whose failure messages are user-facing text.
 */
package cn.velvatec.ui.animation_editor.document

import cn.velvatec.action.authoring.AttackWindowParameters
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
import cn.velvatec.ui.animation_editor.shared.aeText

import com.google.gson.JsonObject

import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

internal class AnimationEditorNotificationLibrary(
    private val selection: AnimationEditorCentralSelection,
    private val storage: NotificationLibraryStorage = NotificationLibraryStorage(),
) {
    /**
     * Full unfiltered list; it is replaced as a whole by refresh and patched in place only for
     * display-name changes in updateSelectedAsset.
     */
    var items: List<AnimationEditorNotificationItem> = emptyList()
        private set
    /**
     * The stored value is trimmed. Each filter setter clears the shared selection when the
     * selected item drops out of visibleItems, so the editor never shows a hidden selection.
     */
    var searchQuery: String = ""
        set(value) {
            field = value.trim()
            if (selectedId != null && visibleItems.none { it.id == selectedId }) selection.selectNotificationAsset(null)
        }
    var sourceFilter: AnimationEditorNotificationSourceFilter = AnimationEditorNotificationSourceFilter.ALL
        set(value) { field = value; if (selectedId != null && visibleItems.none { it.id == selectedId }) selection.selectNotificationAsset(null) }
    var typeFilter: AnimationEditorNotificationTypeFilter = AnimationEditorNotificationTypeFilter.WINDOW
        set(value) { field = value; if (selectedId != null && visibleItems.none { it.id == selectedId }) selection.selectNotificationAsset(null) }
    /**
     * Read through to the shared selection on every access, so other views changing it are seen
     * here at once.
     */
    val selectedId: String? get() = selection.notificationAssetId
    /**
     * Search is case-insensitive and matches displayName or localId; a blank query skips matching.
     * For example, query "step" matches localId "footstep_l" even if its display name does not
     * contain it.
     */
    val visibleItems: List<AnimationEditorNotificationItem>
        get() = items.filter { sourceFilter.accepts(it.source) && typeFilter.accepts(it.type) && (searchQuery.isBlank() || it.displayName.contains(searchQuery, true) || it.localId.contains(searchQuery, true)) }
    /**
     * Full entries keyed by storage id; selectedEntry, selectedDetails and updateSelectedAsset
     * read from here instead of storage.
     */
    private var entriesById: Map<String, NotificationLibraryEntry> = emptyMap()

    /**
     * A location that cannot be read is counted and skipped instead of aborting. items and
     * entriesById are still replaced before the final require throws, so with three locations and
     * one unreadable, items holds two and the Result fails with a count of 1.
     */
    fun refresh(): Result<Unit> = runCatching {
        val failures = mutableListOf<String>()
        val refreshed = storage.listLocations().getOrThrow().mapNotNull { location ->
            runCatching {
                // The draft is preferred over the official file, so uncommitted edits are the ones
                // listed.
                val entry = storage.readDraft(location.storageId).getOrThrow() ?: storage.readOfficial(location.storageId).getOrThrow() ?: error("通知文件不存在。")
                // Window entries whose type is no longer registered are skipped.
                if (entry.asset.kind == ActionEntryKind.WINDOW && ActionWindowTypeRegistry.standard().definitions().none { it.id == entry.asset.typeId }) return@mapNotNull null
                entry to AnimationEditorNotificationItem(location.storageId, location.localId, entry.asset.displayName, location.source, editorType(location.kind), entry.asset.typeId)
            }.getOrElse { failures += location.storageId; null }
        }
        entriesById = refreshed.associate { (entry, item) -> item.id to entry }
        items = refreshed.map { it.second }
        // Also runs when nothing is selected, because a null id is never in the set; it then just
        // clears again.
        if (selectedId !in items.map { it.id }.toSet()) selection.selectNotificationAsset(null)
        require(failures.isEmpty()) { "有 ${failures.size} 个通知文件无法读取。" }
    }

    /**
     * The default type follows the type filter, so a new item is normally visible under the
     * current filter.
     */
    fun create(): Result<AnimationEditorNotificationItem> = create(if (typeFilter == AnimationEditorNotificationTypeFilter.MARKER) "dbe:custom_marker" else "dbe:default_window")
    fun create(typeId: String): Result<AnimationEditorNotificationItem> = runCatching {
        val requestedTypeId = typeId.trim()
        // "Footstep" in any letter case is an alias for the dbe:footstep id; every other id is
        // used as typed after trimming.
        val canonicalTypeId = if (requestedTypeId.equals("Footstep", true)) "dbe:footstep" else requestedTypeId
        if (canonicalTypeId == "dbe:section") throw IllegalArgumentException("Section 只能在 Action 时间轴中创建。")
        val windowDefinition = ActionWindowTypeRegistry.standard().find(canonicalTypeId)
        val actionDefinition = ActionEntryTypeRegistry.standard().find(canonicalTypeId)
        // The descriptor is looked up by the requested id; the built-in Footstep descriptor is
        // used only when the alias was mapped.
        val animationDescriptor = AnimationEditorNotifyCatalog.descriptor(requestedTypeId) ?: AnimationNotifyCatalog.descriptor("Footstep")?.takeIf { canonicalTypeId == "dbe:footstep" }
        // Order decides the kind: a registered window type wins over an action marker, then POINT
        // notifies become markers and STATE notifies become windows. An id known to none of these
        // fails.
        val kind = when {
            windowDefinition != null -> ActionEntryKind.WINDOW
            actionDefinition?.kind == ActionEntryKind.MARKER -> ActionEntryKind.MARKER
            animationDescriptor?.kind == AnimationNotifyKind.POINT -> ActionEntryKind.MARKER
            animationDescriptor?.kind == AnimationNotifyKind.STATE -> ActionEntryKind.WINDOW
            else -> error("不支持的通知类型。")
        }
        // New items always go to the CUSTOM source under the first free notification_N id.
        val location = nextLocation(kind); val id = location.storageId
        // Duration falls back to 1.0 / 30.0 s (about 0.0333) for markers and 0.2 s for other
        // windows when the window registry has no default.
        val asset = NotificationLibraryAsset(
            displayName = "新通知 ${items.size + 1}",
                kind = kind,
                typeId = canonicalTypeId,
                defaultDuration = windowDefinition?.defaultDuration ?: if (kind == ActionEntryKind.MARKER) 1.0 / 30.0 else DEFAULT_DURATION_SECONDS,
                parameters = windowDefinition?.defaultParameters() ?: defaultParameters(kind, animationDescriptor?.normalizeFields(emptyMap()).orEmpty())
        )
        // The result of refresh is ignored here; create fails only if the new id is missing
        // afterwards.
        require(storage.createDraft(id, asset).getOrThrow().ok) { "通知创建失败。" }
        require(storage.commit(id).ok) { "通知保存失败。" }
        refresh(); selection.selectNotificationAsset(id); requireNotNull(items.firstOrNull { it.id == id }) { "通知创建后未能重新读取。" }
    }
    /**
     * Builds the parameter object with the keys that selectedDetails later reads, with nodeType
     * chosen by kind.
     */
    private fun defaultParameters(kind: ActionEntryKind, typedFields: Map<String, Any?>) = JsonObject().apply { addProperty("nodeType", if (kind == ActionEntryKind.MARKER) "NOTIFY" else "NOTIFY_STATE"); addProperty("payloadClass", ""); addProperty("triggerWeight", 0.0); add("typedFields", AnimationNotifyPayloadJson.toJsonObject(typedFields)); add("customPayload", JsonObject()); addProperty("branching", false) }
    /**
     * An unknown id returns false and leaves the current selection untouched.
     */
    fun select(id: String): Boolean { if (items.none { it.id == id }) return false; selection.selectNotificationAsset(id); return true }
    fun selected(): AnimationEditorNotificationItem? = selectedId?.let { id -> items.find { it.id == id } }
    fun selectedEntry(): NotificationLibraryEntry? = selectedId?.let(entriesById::get)
    /**
     * Returns null unless the selected id has both a list item and a cached entry. Typed fields
     * are normalized by the type's descriptor when one exists, otherwise copied as stored.
     */
    fun selectedDetails(): AnimationEditorNotificationDetails? {
        val item = selected() ?: return null; val entry = selectedEntry() ?: return null
        val descriptor = AnimationEditorNotifyCatalog.descriptor(entry.asset.typeId)
        val rawFields = entry.asset.parameters["typedFields"]?.takeIf { it.isJsonObject }?.asJsonObject?.let(AnimationNotifyPayloadJson::jsonObjectToMap).orEmpty()
        val typed = descriptor?.normalizeFields(rawFields) ?: LinkedHashMap(rawFields)
        val attackParameters = if (entry.asset.typeId == "dbe:attack_window") {
            entry.graphJson?.let(AttackWindowParameters::read)
        } else null
        if (attackParameters != null) {
            // Attack window values come from the graph and replace the stored default fields.
            AttackWindowParameters.defaults.keys.forEach { typed.remove(it) }
            typed.putAll(attackParameters)
        }
        val parameters = entry.asset.parameters
        // A name-based UUID from the storage id gives the same node id on every call for the same
        // item.
        return AnimationEditorNotificationDetails(item, AnimationEditorNotifyNode(
            UUID.nameUUIDFromBytes(item.id.toByteArray(StandardCharsets.UTF_8)),
            entry.asset.displayName,
            if (entry.asset.kind == ActionEntryKind.MARKER) AnimationEditorNodeType.NOTIFY else AnimationEditorNodeType.NOTIFY_STATE,
            0, 0f, entry.asset.defaultDuration.toFloat(),
            parameters["payloadClass"]?.asString ?: "",
            parameters["triggerWeight"]?.asFloat ?: 0f,
            entry.asset.typeId,
            typed,
            parameters["customPayload"]?.takeIf { it.isJsonObject }?.asJsonObject?.let(AnimationNotifyPayloadJson::jsonObjectToMap).orEmpty(),
            parameters["branching"]?.asBoolean ?: false,
            item.id,
            directlyControlledFieldNames = attackParameters?.keys,
        ))
    }
    /**
     * A blank name returns false without touching storage; an unchanged name returns the same
     * asset, which updateSelectedAsset treats as no change.
     */
    fun updateSelectedDisplayName(raw: String): Result<Boolean> = runCatching { val name = raw.trim(); if (name.isBlank()) false else updateSelectedAsset { if (it.displayName == name) it else it.copy(displayName = name) } }
    /**
     * A trailing "s" is allowed, so "0.5s" becomes 0.5; zero, negative, NaN, infinite or
     * unparsable input returns false.
     */
    fun updateSelectedDuration(raw: String): Result<Boolean> = runCatching { val duration=raw.trim().removeSuffix("s").trim().toDoubleOrNull()?.takeIf{ it > 0 && it.isFinite() } ?: return@runCatching false; updateSelectedAsset { if (it.defaultDuration == duration) it else it.copy(defaultDuration = duration) } }
    /**
     * Starts from selectedDetails rather than the raw entry, so for attack windows the current
     * graph values are the base. Only fields declared by the descriptor can be set, and the whole
     * map is renormalized after merging.
     */
    fun updateSelectedTypedField(fieldName: String, rawValue: Any?): Result<Boolean> = runCatching {
        val entry = selectedEntry() ?: return@runCatching false
        val descriptor = AnimationEditorNotifyCatalog.descriptor(entry.asset.typeId) ?: return@runCatching false
        if (descriptor.fields.none { it.name == fieldName }) return@runCatching false
        val details = selectedDetails() ?: return@runCatching false
        val node = details.node ?: return@runCatching false
        val currentFields = node.typedFields ?: return@runCatching false
        val nextFields = descriptor.normalizeFields(currentFields + (fieldName to rawValue))
        // Normalization can turn the new value back into the old one, in which case nothing is
        // written.
        if (nextFields == currentFields) return@runCatching false
        // The field name is passed on so that only this field is written into an attack window
        // graph.
        updateSelectedAsset(changedField = fieldName) { asset ->
            val parameters = asset.parameters.deepCopy()
            parameters.add("typedFields", AnimationNotifyPayloadJson.toJsonObject(nextFields))
            asset.copy(parameters = parameters)
        }
    }
    /**
     * Applies transform to the cached asset and writes the result only when the asset or graph
     * actually changed. It returns false if nothing is selected or cached.
     */
    private fun updateSelectedAsset(
        changedField: String? = null,
        transform: (NotificationLibraryAsset) -> NotificationLibraryAsset,
    ): Boolean {
        val id=selectedId ?: return false; val entry=entriesById[id] ?: return false; var next=transform(entry.asset)
        var nextGraph = entry.graphJson
        // For attack windows with a graph, the graph holds the attack values and the stored
        // typedFields keep only the remaining keys.
        if (next.typeId == "dbe:attack_window" && nextGraph != null) {
            val parameters = next.parameters.deepCopy()
            val typed = parameters.getAsJsonObject("typedFields")
                ?.let(AnimationNotifyPayloadJson::jsonObjectToMap)
                ?.filterKeys { it == changedField }
                .orEmpty()
            nextGraph = AttackWindowParameters.write(nextGraph, typed)
            val payload = parameters.getAsJsonObject("typedFields")
                ?.let(AnimationNotifyPayloadJson::jsonObjectToMap)
                ?.filterKeys { it !in AttackWindowParameters.defaults }
                .orEmpty()
            parameters.add("typedFields", AnimationNotifyPayloadJson.toJsonObject(payload))
            // payloadClass is rewritten as the JSON string of the non-attack fields.
            parameters.addProperty("payloadClass", AnimationNotifyPayloadJson.toJsonString(payload))
            next = next.copy(parameters = parameters)
        }
        // Compares both the asset and the graph, so a graph-only change is still saved.
        if (next==entry.asset && nextGraph == entry.graphJson) return false
        require(storage.writeDraft(id, next, nextGraph).getOrThrow().ok && storage.commit(id).ok) { "通知保存失败。" }
        // The committed file is read back so the cache holds what storage returns rather than the
        // local copy.
        val committed=requireNotNull(storage.readOfficial(id).getOrThrow())
        // Only displayName is patched in items, without a full refresh.
        entriesById=entriesById+(id to committed); items=items.map { if (it.id==id) it.copy(displayName=next.displayName) else it }; selection.selectNotificationAsset(id); return true
    }

    /**
     * Reads straight from storage, draft first, instead of the cache, and deep-copies the
     * parameters so the transfer is detached from the read entry.
     */
    fun snapshot(id: String): Result<AnimationEditorNotificationTransfer> = runCatching {
        val entry = storage.readDraft(id).getOrThrow() ?: storage.readOfficial(id).getOrThrow() ?: error("通知不存在。")
        AnimationEditorNotificationTransfer(entry.asset.kind, entry.asset.displayName, entry.asset.typeId, entry.asset.defaultDuration, entry.asset.parameters.deepCopy(), entry.graphJson)
    }

    /**
     * The imported item always gets a new CUSTOM id and a copy-style name, so importing the same
     * transfer twice gives two entries.
     */
    fun importEntry(transfer: AnimationEditorNotificationTransfer): Result<AnimationEditorNotificationItem> = runCatching {
        val source = transfer.independentCopy()
        val id = nextLocation(source.kind).storageId
        val displayName = nextCopyDisplayName(source.displayName)
        val asset = NotificationLibraryAsset(displayName = displayName, kind = source.kind, typeId = source.typeId, defaultDuration = source.defaultDuration, parameters = source.parameters)
        require(storage.writeDraft(id, asset, source.graphJson).getOrThrow().ok) { "通知复制失败。" }
        require(storage.commit(id).ok) { "通知保存失败。" }
        val refreshFailure = refresh().exceptionOrNull()
        selection.selectNotificationAsset(id)
        // When the new item cannot be found, the refresh error message is reported if there was
        // one.
        requireNotNull(selected()) { refreshFailure?.message ?: "通知复制后未能重新读取。" }
    }

    /**
     * Keeps the current local id and changes only the display name.
     */
    fun renameSelected(displayName: String): Result<AnimationEditorNotificationItem> =
        selected()?.let { renameSelected(displayName, it.localId) }
            ?: Result.failure(IllegalStateException("请先选择通知。"))

    /**
     * Default items are read-only. The new local id is normalized and checked before any storage
     * call.
     */
    fun renameSelected(displayName: String, localId: String): Result<AnimationEditorNotificationItem> = runCatching {
        val sourceId = requireNotNull(selectedId) { "请先选择通知。" }
        val sourceItem = requireNotNull(items.firstOrNull { it.id == sourceId }) { "通知不存在。" }
        require(sourceItem.editable) { aeText("notification.status.default_read_only") }
        val newName = displayName.trim()
        require(newName.isNotBlank()) { "通知名称不能为空。" }
        val newLocalId = normalizeLocalId(localId)
        require(isValidLocalId(newLocalId)) { aeText("notification.rename.id_invalid") }
        val source = requireNotNull(NotificationLibraryLocation.parse(sourceId)) { "通知目录分类无效。" }
        // A local id equal to the current one ignoring case keeps the source id, so a case-only
        // change such as "Hit" to "hit" does not move the file.
        val destinationId = if (newLocalId.equals(sourceItem.localId, true)) sourceId else source.copy(localId = newLocalId).storageId
        // Conflicts are checked case-insensitively only among locations with the same source and
        // kind, ignoring the item itself.
        val available = storage.listLocations().getOrThrow().none { location ->
            location.storageId != sourceId && location.source == source.source && location.kind == source.kind &&
                location.localId.equals(newLocalId, true)
        }
        require(available) { aeText("notification.rename.id_conflict", destinationId) }
        // Nothing changed, so the existing item is returned without touching storage.
        if (newName == sourceItem.displayName && destinationId == sourceId) return@runCatching sourceItem
        val entry = storage.readDraft(sourceId).getOrThrow() ?: storage.readOfficial(sourceId).getOrThrow() ?: error("通知不存在。")
        if (destinationId == sourceId) {
            require(storage.writeDraft(sourceId, entry.asset.copy(displayName = newName), entry.graphJson).getOrThrow().ok) { "通知改名失败。" }
            require(storage.commit(sourceId).ok) { "通知保存失败。" }
        } else {
            // After a move, the name is written into the draft at the new id. On any failure that
            // destination draft is discarded, and a failing discard is added to the original error
            // as suppressed.
            require(storage.rename(sourceId, destinationId).ok) { "通知文件改名失败。" }
            try {
                val renamed = requireNotNull(storage.readDraft(destinationId).getOrThrow()) { "通知改名草稿不存在。" }
                require(storage.writeDraft(destinationId, renamed.asset.copy(displayName = newName), renamed.graphJson).getOrThrow().ok) { "通知名称更新失败。" }
                require(storage.commit(destinationId).ok) { "通知保存失败。" }
            } catch (failure: Throwable) { runCatching { storage.discard(destinationId) }.onFailure(failure::addSuppressed); throw failure }
        }
        val refreshFailure = refresh().exceptionOrNull()
        selection.selectNotificationAsset(destinationId)
        requireNotNull(selected()) { refreshFailure?.message ?: "通知改名后未能重新读取。" }
    }

    /**
     * The copy keeps the source's kind, goes to a new CUSTOM id, and gets a copy-style display
     * name.
     */
    fun copySelected(): Result<AnimationEditorNotificationItem> = runCatching {
        val source = requireNotNull(selected()) { "请先选择通知。" }
        val target = nextLocation(libraryKind(source.type)).storageId
        require(storage.copy(source.id, target).ok) { "通知复制失败。" }
        val copy=requireNotNull(storage.readDraft(target).getOrThrow()) { "通知副本不存在。" }
        val copyName = nextCopyDisplayName(source.displayName)
        require(storage.writeDraft(target, copy.asset.copy(displayName = copyName), copy.graphJson).getOrThrow().ok && storage.commit(target).ok) { "通知副本保存失败。" }
        val refreshFailure = refresh().exceptionOrNull(); selection.selectNotificationAsset(target); requireNotNull(selected()) { refreshFailure?.message ?: "通知复制后未能重新读取。" }
    }

    /**
     * Only a CUSTOM window can be promoted. It becomes a DEFAULT window with the same local id,
     * and an id already loaded, compared ignoring case, is rejected.
     */
    fun createDefaultFromSelected(): Result<AnimationEditorNotificationItem> = runCatching {
        val source = requireNotNull(selected()) { aeText("notification.status.select_custom_window") }
        require(source.source == NotificationLibrarySource.CUSTOM && source.type == AnimationEditorNotificationType.WINDOW) { aeText("notification.status.select_custom_window") }
        val destination = NotificationLibraryLocation(NotificationLibrarySource.DEFAULT, ActionEntryKind.WINDOW, source.localId)
        require(items.none { it.id.equals(destination.storageId, true) }) { aeText("notification.status.default_id_conflict", source.localId) }
        // The draft is preferred, so uncommitted edits are what gets installed.
        val entry = storage.readDraft(source.id).getOrThrow() ?: storage.readOfficial(source.id).getOrThrow() ?: error("通知不存在。")
        storage.installDefault(source.localId, entry.asset, entry.graphJson).getOrThrow()
        val refreshFailure = refresh().exceptionOrNull(); selection.selectNotificationAsset(destination.storageId)
        requireNotNull(selected()) { refreshFailure?.message ?: "默认通知创建后未能重新读取。" }
    }

    fun deleteSelected(): Result<Unit> = selectedId?.let(::delete) ?: Result.failure(IllegalStateException("请先选择通知。"))

    /**
     * Refuses ids not in items and read-only items.
     */
    fun delete(id: String): Result<Unit> = runCatching {
        val item = requireNotNull(items.find { it.id == id }) { "通知不存在。" }
        require(item.editable) { aeText("notification.status.default_read_only") }
        require(storage.delete(id).ok && storage.commit(id).ok) { "通知删除失败。" }
        if (selectedId == id) selection.selectNotificationAsset(null)
        // The id is filtered out after refresh as well, because refresh's Result is ignored and a
        // failed listing would leave the old list in place.
        refresh(); items = items.filterNot { visible -> visible.id == id }
    }

    /**
     * Finds the lowest free notification_N among CUSTOM locations of this kind, compared ignoring
     * case; with notification_1 and notification_3 taken, notification_2 is returned.
     */
    private fun nextLocation(kind: ActionEntryKind): NotificationLibraryLocation {
        val occupied = storage.listLocations().getOrThrow().filter { it.source == NotificationLibrarySource.CUSTOM && it.kind == kind }.map { it.localId.lowercase(Locale.ROOT) }.toHashSet()
        var index = 1
        while (true) { val id = "notification_$index"; if (id.lowercase(Locale.ROOT) !in occupied) return NotificationLibraryLocation(NotificationLibrarySource.CUSTOM, kind, id); index++ }
    }

    /**
     * The first candidate uses the unindexed template and later ones use the indexed template from
     * 2 upward. Names are compared ignoring case against every loaded item, of any source or kind.
     */
    private fun nextCopyDisplayName(sourceName: String): String {
        val occupied = items.map { it.displayName.lowercase(Locale.ROOT) }.toHashSet()
        var index = 1
        while (true) {
            val candidate = if (index == 1) aeText("notification.copy_name", sourceName) else aeText("notification.copy_name_indexed", sourceName, index)
            if (candidate.lowercase(Locale.ROOT) !in occupied) return candidate
            index++
        }
    }

    /**
     * Backslashes become forward slashes, so "a\b" and "a/b" name the same path.
     */
    private fun normalizeLocalId(value: String): String = value.trim().replace('\\', '/')

    /**
     * Requires '/'-separated segments that are not blank, not "." or "..", do not end with a dot
     * or space, and contain no control or forbidden characters. "hits/heavy" passes, while
     * "hits/../x" and "hits." fail.
     */
    private fun isValidLocalId(value: String): Boolean {
        if (value.isBlank() || value.length > MAX_LOCAL_ID_LENGTH || value.startsWith('/') || value.endsWith('/')) return false
        return value.split('/').all { segment ->
            segment.isNotBlank() && segment != "." && segment != ".." && !segment.endsWith('.') &&
                !segment.endsWith(' ') && segment.none { it.isISOControl() || it in LOCAL_ID_FORBIDDEN }
        }
    }

    private companion object {
        /**
         * Fallback duration in seconds for new non-marker items without a registry default.
         */
        const val DEFAULT_DURATION_SECONDS = 0.2
        /**
         * Limit on the normalized local id length, counted in characters.
         */
        const val MAX_LOCAL_ID_LENGTH = 128
        /**
         * Characters rejected anywhere in a local id segment.
         */
        const val LOCAL_ID_FORBIDDEN = "<>:\"|?*"
    }
}
