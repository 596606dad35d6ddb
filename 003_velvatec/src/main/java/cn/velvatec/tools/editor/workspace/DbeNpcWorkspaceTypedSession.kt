/*
 * Keeps the client-side editing state for one NPC: the last server snapshot, a text draft of the
 * basic fields, the chosen model, faction and state tree, and the faction manager's selection.
 * Server data enters through acceptSnapshot and acceptFactionSnapshot, which rebuild the draft
 * unless a newer local edit must survive. Edits mark the draft dirty and push a parsed copy to
 * commands.syncLive. A save sets a pending flag that the next snapshot or acceptSaveFailure
 * clears. Outgoing requests go through the commands object, and most changes end by invoking
 * refreshView.
 */
package cn.velvatec.tools.editor.workspace

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.tools.storage.pack.LocalPackRoots
import net.minecraft.network.chat.Component

/**
 * NPC 类型化工作区的会话状态：基础属性草稿、阵营管理器以及 pack/模板选择。
 */
class DbeNpcWorkspaceTypedSession internal constructor(
    private val commands: DbeNpcWorkspaceTypedCommands,
) {
    /**
     * The code compares this against "entity", "template" and "draft"; only acceptSnapshot and
     * openTemplateFromPack assign it.
     */
    internal var sourceKind: String = "entity"
        private set
    internal var sourceId: String = ""
        private set
    /**
     * Every assignment passes the id through LocalPackRoots.safePackId first.
     */
    var packId: String = "default"
        private set
    /**
     * The template id that delete, copy and generate act on; acceptSnapshot sets it to sourceId
     * only when the source kind is "template", otherwise to null.
     */
    private var selectedRow: String? = null
    var activeSection: String = "appearance"
        private set

    /**
     * Null means nothing is loaded: buildBasicSettings then yields null, and the faction and model
     * actions return early.
     */
    internal var snapshot: S2COpenNpcBasicEditorPayload? = null
        private set

    /**
     * Blank means buildBasicSettings falls back to the snapshot's factionId.
     */
    internal var draftFactionId: String = ""
        private set
    /**
     * selectNextStateTreeSync keeps this at zero or one id, but resetBasicDraft copies the
     * payload's list unchanged.
     */
    internal var draftStateTrees: List<String> = emptyList()
        private set
    /**
     * Blank means the snapshot's currentModelIndex is used, both for display and for the built
     * settings.
     */
    private var draftModelIndex: String = ""
    /**
     * Raw text per field name; values are parsed only in buildBasicSettings, so invalid text can
     * sit here until a save or sync is attempted.
     */
    private val basicDraft = linkedMapOf<String, String>()
    /**
     * Shown in the bottom error line; any edit or a successful reset clears it.
     */
    internal var basicError: Component = Component.empty()
        private set
    /**
     * Set by every draft edit and cleared only by resetBasicDraft or discardChanges, so a failed
     * save leaves it true.
     */
    private var basicDirty = false
    /**
     * 保存请求发出后到收到快照或失败前为 true，期间忽略重复保存。
     */
    private var basicSavePending = false
    /**
     * 代码编写的同步原因：
     * pending 下如果用户继续编辑，后续 ack 只能证明旧草稿保存成功，不能覆盖新 baseline。
     * Reason: 用保存请求里的原始 payload 与当前编辑设置比较，区分旧 ack 和新修改。
     */
    private var pendingBasicSettings: NpcEditableSettingsPayload? = null

    private var factionManagerOpen = false
    internal var factionManagerSelectedId: String = ""
        private set
    private var factionManagerDraftName: String = ""

    /**
     * Optional redraw callback; a null value simply skips redrawing.
     */
    internal var refreshView: (() -> Unit)? = null

    val isDirty: Boolean get() = basicDirty
    val isSavePending: Boolean get() = basicSavePending

    /**
     * The draft is rebuilt when the entity changes, when nothing is dirty, or when a pending save
     * is acknowledged, except when the user has edited since that save. Example: save sends health
     * "20", the user types "25" before the ack, and the built draft differs from
     * pendingBasicSettings, so "25" stays and is not overwritten by the acknowledged snapshot.
     */
    fun acceptSnapshot(
        payload: S2COpenNpcBasicEditorPayload,
        sourceKind: String = this.sourceKind,
        sourceId: String = this.sourceId,
    ) {
        // Built silently so that an invalid current draft yields null, which then also counts as
        // differing from the pending settings.
        val currentDraft = buildBasicSettings(showErrors = false)
        val isDraftEditedWhileSaving = basicSavePending && currentDraft != pendingBasicSettings
        if (!isDraftEditedWhileSaving && (snapshot?.entityId != payload.entityId || !basicDirty || basicSavePending)) {
            resetBasicDraft(payload)
        }
        // The pending state ends on any snapshot, even when the draft was kept, so a later save is
        // allowed again.
        basicSavePending = false
        pendingBasicSettings = null
        snapshot = payload
        this.sourceKind = sourceKind
        this.sourceId = sourceId
        // Only template sources get a selected row; entity and draft sources clear it.
        selectedRow = sourceId.takeIf { sourceKind == "template" }
        refreshView?.invoke()
    }

    /**
     * Returns null and changes nothing when no snapshot is loaded; otherwise it replaces the
     * faction list and chooses the faction that is still present.
     */
    fun acceptFactionSnapshot(
        currentFactionId: String,
        selectedFactionId: String,
        factions: List<NpcFactionOptionPayload>,
    ): S2COpenNpcBasicEditorPayload? {
        // Example: the server's "guards" is missing from the list while the draft's "bandits" is
        // present, so "bandits" wins; an empty list gives "".
        val selectedFaction = currentFactionId.takeIf { id -> factions.any { it.id == id } }
            ?: draftFactionId.takeIf { id -> factions.any { it.id == id } }
            ?: factions.firstOrNull()?.id.orEmpty()
        val updated = snapshot?.copy(factionId = selectedFaction, factions = factions) ?: return null
        snapshot = updated
        // Overwrites the faction draft without setting basicDirty.
        draftFactionId = selectedFaction
        if (factionManagerOpen) {
            // The manager selection prefers the server's pick, then the old selection, then the
            // chosen faction, then the first entry, each only if present in the new list.
            factionManagerSelectedId = selectedFactionId.takeIf { id -> factions.any { it.id == id } }
                ?: factionManagerSelectedId.takeIf { id -> factions.any { it.id == id } }
                    ?: selectedFaction.takeIf { id -> factions.any { it.id == id } }
                    ?: factions.firstOrNull()?.id.orEmpty()
            factionManagerDraftName = factionDisplayName(factionManagerSelectedId)
        }
        refreshView?.invoke()
        return updated
    }

    /**
     * 只替换快照中的阵营，不清 basicDraft 或 dirty。
     */
    fun selectFaction(factionId: String): S2COpenNpcBasicEditorPayload? {
        // The id is not checked against the faction list here.
        val updated = snapshot?.copy(factionId = factionId) ?: return null
        snapshot = updated
        refreshView?.invoke()
        return updated
    }

    val isFactionManagerOpen: Boolean get() = factionManagerOpen
    fun factionManagerDraftName(): String = factionManagerDraftName

    /**
     * Leaves packId, activeSection, sourceKind and sourceId as they are.
     */
    fun clearSnapshot() {
        snapshot = null
        selectedRow = null
        basicDraft.clear()
        basicError = Component.empty()
        basicDirty = false
        basicSavePending = false
        pendingBasicSettings = null
        draftModelIndex = ""
        draftFactionId = ""
        draftStateTrees = emptyList()
        factionManagerOpen = false
        factionManagerSelectedId = ""
        factionManagerDraftName = ""
        refreshView?.invoke()
    }

    fun setPack(id: String) {
        packId = LocalPackRoots.safePackId(id)
        refreshView?.invoke()
    }

    fun openTemplateFromPack(packId: String, templateId: String) {
        // All updates run inside the block handed to requestContextChange, so they take effect
        // only when commands runs that block.
        commands.requestContextChange {
            this.packId = LocalPackRoots.safePackId(packId)
            selectedRow = templateId
            sourceKind = "template"
            sourceId = templateId
            // this.packId is used because the parameter shadows the field and only the field holds
            // the sanitized id.
            commands.openTemplate(this.packId, templateId)
            refreshView?.invoke()
        }
    }

    /**
     * 分区切换只改变 activeSection 并刷新，不影响未保存的草稿。
     */
    fun selectSection(section: String) {
        activeSection = section
        refreshView?.invoke()
    }

    fun setFactionManagerDraftName(value: String) {
        // Input is capped at 64 characters.
        factionManagerDraftName = value.take(64)
    }

    fun selectFactionManagerFaction(factionId: String) {
        val snapshot = snapshot ?: return
        // Ids missing from the snapshot are ignored without any status message.
        if (snapshot.factions.none { it.id == factionId }) return
        factionManagerSelectedId = factionId
        factionManagerDraftName = factionDisplayName(factionId)
        refreshView?.invoke()
    }

    fun runFactionManagerAction(action: String) {
        val current = snapshot ?: return
        when (action) {
            "create" -> {
                // A blank name falls back to the translated default faction name.
                val displayName = factionManagerDraftName.trim().ifBlank {
                    Component.translatable("screen.dbe_npc.workspace.faction.default_name").string
                }
                // Example: "Iron Guard!" lowercases to "iron guard!", contains ASCII letters, and
                // each run of other characters becomes "_", giving "iron_guard_". A name with no
                // ASCII letters, digits, "_" or "-" becomes "new_faction".
                val factionId = displayName.lowercase()
                    .takeIf { name -> name.any { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '-' } }
                    ?.replace(Regex("[^a-z0-9_\\-]+"), "_") ?: "new_faction"
                commands.createFaction(factionId, displayName)
            }
            "delete" -> {
                val selected = factionManagerSelectedId
                if (current.factions.none { it.id == selected }) {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.faction.error.select_first"))
                    return
                }
                // The fallback is the first other faction; with only one faction it is the
                // snapshot's factionId, which may be the faction being deleted.
                val fallback = current.factions.firstOrNull { it.id != selected }?.id ?: current.factionId
                commands.deleteFaction(selected, fallback)
            }
            "rename" -> {
                val selected = factionManagerSelectedId
                if (current.factions.none { it.id == selected }) {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.faction.error.select_first"))
                    return
                }
                // A blank draft name renames the faction to its own id.
                commands.renameFaction(selected, factionManagerDraftName.trim().ifBlank { selected })
            }
            "relation" -> {
                val faction = current.factions.firstOrNull { it.id == factionManagerSelectedId }
                if (faction == null) {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.faction.error.select_first"))
                    return
                }
                // Cycles FRIENDLY to NEUTRAL to HOSTILE to FRIENDLY, ignoring case; any other
                // value moves to FRIENDLY.
                val relation = faction.defaultPlayerRelation.uppercase()
                val next = when (relation) {
                    "FRIENDLY" -> "NEUTRAL"
                    "NEUTRAL" -> "HOSTILE"
                    else -> "FRIENDLY"
                }
                commands.cycleFactionPlayerRelation(faction.id, next)
            }
            "close" -> {
                // Closing keeps the selected id and draft name; reopening through
                // "faction_manager" recomputes both.
                factionManagerOpen = false
                refreshView?.invoke()
            }
        }
    }

    /**
     * Falls back to the id itself when the faction is absent or its display name is blank.
     */
    private fun factionDisplayName(factionId: String): String {
        val faction = snapshot?.factions?.firstOrNull { it.id == factionId }
        return faction?.displayName?.takeIf { it.isNotBlank() } ?: factionId
    }

    /**
     * Unset fields read as an empty string.
     */
    fun basicDraft(field: String): String = basicDraft[field].orEmpty()

    /**
     * Any field name is stored, but buildBasicSettings reads only its fixed set of names.
     */
    fun setBasicDraft(field: String, value: String) {
        basicDraft[field] = value
        basicDirty = true
        basicError = Component.empty()
        // The live sync is skipped silently while any field fails to parse, so the preview keeps
        // the last valid settings.
        syncBasicDraft()
        commands.showStatus(
            npcChangedStatus(
                when (field) {
                    "name" -> "screen.dbe_npc.workspace.npc.status.name_changed"
                    "health" -> "screen.dbe_npc.workspace.npc.status.health_changed"
                    "speed" -> "screen.dbe_npc.workspace.npc.status.speed_changed"
                    "collision_width", "collision_height" -> "screen.dbe_npc.workspace.npc.status.collision_changed"
                    "vision_fov" -> "screen.dbe_npc.workspace.npc.status.fov_changed"
                    "vision_range" -> "screen.dbe_npc.workspace.npc.status.vision_changed"
                    "attack_damage" -> "screen.dbe_npc.workspace.npc.status.damage_changed"
                    "attack_range" -> "screen.dbe_npc.workspace.npc.status.range_changed"
                    "attack_interval" -> "screen.dbe_npc.workspace.npc.status.interval_changed"
                    else -> "screen.dbe_npc.workspace.npc.status.input_changed"
                },
            ),
        )
        refreshView?.invoke()
    }

    /**
     * Blank draft text shows the snapshot name, although buildBasicSettings sends the blank name
     * as typed.
     */
    fun currentName(): String = basicDraft("name").ifBlank { snapshot?.name.orEmpty() }

    fun currentModelId(): String? = draftModelIndex.takeIf { it.isNotBlank() } ?: snapshot?.currentModelIndex

    fun modelOptions(): List<NpcModelOptionPayload> = snapshot?.models.orEmpty()

    /**
     * 切换模型后立即同步 live draft。
     */
    fun selectModel(modelIndex: String) {
        // Unknown model indexes are ignored, so the draft never holds a model missing from the
        // snapshot.
        if (modelOptions().none { it.modelIndex == modelIndex }) {
            return
        }
        draftModelIndex = modelIndex
        basicDirty = true
        syncBasicDraft()
        commands.showStatus(npcChangedStatus("screen.dbe_npc.workspace.npc.status.model_changed"))
        refreshView?.invoke()
    }

    /**
     * Dispatches by action string; an unknown action without the "select_faction:" prefix does
     * nothing.
     */
    fun runAction(action: String) {
        when (action) {
            "create" -> commands.requestContextChange {
                commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.status.creating_draft"))
                commands.beginDraft()
            }
            "equipment" -> commands.openEquipment()
            "delete" -> {
                // Deletion needs a selected template row, which exists only when the source kind
                // is "template".
                val templateId = selectedRow
                if (templateId != null) {
                    commands.requestContextChange {
                        commands.deleteTemplate(packId, templateId)
                    }
                } else {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first"))
                }
            }
            "copy" -> {
                val templateId = selectedRow
                // Building with errors shown means invalid input blocks the copy and sets the
                // error line.
                val settings = if (templateId != null) buildBasicSettings() else null
                if (templateId != null && settings != null) {
                    commands.copyTemplate(packId, templateId, settings)
                } else {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first"))
                }
            }
            "save_basic" -> saveBasicSettings()
            "next_state_tree" -> selectNextStateTreeSync()
            "next_model" -> selectNextModelSync()
            "faction_empty" -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.faction.error.empty"))
            "faction_manager" -> {
                val snapshot = snapshot ?: return
                factionManagerOpen = true
                // Opens on the draft faction, or on the snapshot's faction when the draft is
                // blank, or on the first faction if that id is not listed.
                factionManagerSelectedId = draftFactionId.ifBlank { snapshot.factionId }.takeIf { id -> snapshot.factions.any { it.id == id } }
                    ?: snapshot.factions.firstOrNull()?.id.orEmpty()
                factionManagerDraftName = factionDisplayName(factionManagerSelectedId)
                refreshView?.invoke()
            }
            "generate" -> {
                val settings = buildBasicSettings()
                if (settings != null) {
                    // Draft sources and missing rows both send an empty template id.
                    val templateId = selectedRow.takeUnless { sourceKind == "draft" }.orEmpty()
                    commands.beginPlacement(packId, templateId, settings)
                }
            }
            else -> if (action.startsWith("select_faction:")) {
                selectFactionDraft(action.removePrefix("select_faction:"))
            }
        }
    }

    /**
     * A failure keeps the draft and its dirty flag, so the user can correct the input and save
     * again.
     */
    fun acceptSaveFailure(message: Component) {
        basicSavePending = false
        pendingBasicSettings = null
        basicError = message
        refreshView?.invoke()
    }

    /**
     * 用快照重建基础属性草稿，并清除 dirty 与错误行。
     */
    private fun resetBasicDraft(payload: S2COpenNpcBasicEditorPayload) {
        basicDraft.clear()
        basicDraft["name"] = payload.name
        basicDraft["health"] = payload.health.toString()
        basicDraft["speed"] = payload.speed.toString()
        basicDraft["collision_width"] = payload.collisionWidth.toString()
        basicDraft["collision_height"] = payload.collisionHeight.toString()
        basicDraft["attack_damage"] = payload.attackDamage.toString()
        basicDraft["attack_range"] = payload.attackRange.toString()
        basicDraft["vision_fov"] = payload.visionFov.toString()
        basicDraft["vision_range"] = payload.visionRange.toString()
        basicDraft["attack_interval"] = payload.attackInterval.toString()
        basicError = Component.empty()
        basicDirty = false
        // Model, faction and state tree drafts also return to the payload's values, discarding
        // unsaved selections.
        draftModelIndex = payload.currentModelIndex
        draftFactionId = payload.factionId
        draftStateTrees = payload.stateTreeBindings
    }

    private fun saveBasicSettings() {
        // A second save while one is pending is dropped rather than queued.
        if (basicSavePending) {
            return
        }
        val settings = buildBasicSettings() ?: return
        basicError = Component.empty()
        basicSavePending = true
        // Kept so that acceptSnapshot can tell an acknowledgement of this exact draft from later
        // edits.
        pendingBasicSettings = settings
        commands.saveBasic(settings)
        refreshView?.invoke()
    }

    /**
     * Any exception from field parsing or from validated() turns into null; showErrors is false
     * for background syncs and snapshot comparison.
     */
    private fun buildBasicSettings(showErrors: Boolean = true): NpcEditableSettingsPayload? {
        val snapshot = snapshot ?: run {
            if (showErrors) commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.status.settings_loading"))
            return null
        }
        return runCatching {
            // Attack interval must parse as an Int, so "20" passes and "20.5" fails, while every
            // other numeric field is a finite Float.
            NpcEditableSettingsPayload(
                name = basicDraft["name"].orEmpty(),
                health = parseFloatField("health"),
                visionFov = parseFloatField("vision_fov"),
                visionRange = parseFloatField("vision_range"),
                speed = parseFloatField("speed"),
                collisionWidth = parseFloatField("collision_width"),
                collisionHeight = parseFloatField("collision_height"),
                attackDamage = parseFloatField("attack_damage"),
                attackInterval = basicDraft["attack_interval"]?.trim()?.toIntOrNull() ?: error("invalid"),
                attackRange = parseFloatField("attack_range"),
                factionId = draftFactionId.ifBlank { snapshot.factionId },
                stateTreeBindings = draftStateTrees,
                currentModelIndex = draftModelIndex.ifBlank { snapshot.currentModelIndex },
            ).validated()
        }.getOrElse {
            /**
             * 非法输入不关闭编辑器，只把错误写入底部错误行。
             */
            if (showErrors) {
                // Only the error line is set; the draft text is left as typed.
                basicError = Component.translatable("screen.dbe_npc.workspace.npc.error.invalid_settings")
                refreshView?.invoke()
            }
            null
        }
    }

    /**
     * 循环切换到下一个模型。
     */
    private fun selectNextModelSync() {
        val models = modelOptions()
        if (models.isEmpty()) {
            commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.no_model_switch"))
            return
        }
        // Example with three models: an unknown or blank draftModelIndex gives -1 + 1 = 0, the
        // first model, and index 2 gives 3 mod 3 = 0, wrapping to the start.
        val nextIndex = (models.indexOfFirst { it.modelIndex == draftModelIndex } + 1).mod(models.size)
        selectModel(models[nextIndex].modelIndex)
    }

    private fun selectFactionDraft(factionId: String) {
        // Returns when there is no snapshot or the id is not in its faction list, since both make
        // the comparison differ from false.
        if (snapshot?.factions?.none { it.id == factionId } != false) return
        draftFactionId = factionId
        basicDirty = true
        syncBasicDraft()
        refreshView?.invoke()
    }

    private fun selectNextStateTreeSync() {
        val options = snapshot?.availableStateTreeOptions.orEmpty()
        if (options.isEmpty()) {
            commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.no_state_tree"))
            return
        }
        // Only the first binding is considered, so extra bindings copied from a payload are
        // replaced by a single one or cleared.
        val currentId = draftStateTrees.firstOrNull().orEmpty()
        val selectedIndex = options.indexOfFirst { it.id == currentId }
        // Example with options [a, b, c]: from "c" the index 3 is out of range and the binding is
        // cleared; from an empty or unknown binding the index is -1 + 1 = 0, which gives "a".
        val nextIndex = selectedIndex + 1
        /**
         * 代码编写的同步原因：
         * 用户在选完最后一项后继续前进代表显式取消绑定，而不是循环回到第一项。
         */
        draftStateTrees = if (nextIndex in options.indices) {
            listOf(options[nextIndex].id)
        } else {
            emptyList()
        }
        basicDirty = true
        syncBasicDraft()
        commands.showStatus(
            npcChangedStatus(
                if (draftStateTrees.isEmpty()) {
                    "screen.dbe_npc.workspace.npc.status.state_tree_cleared"
                } else {
                    "screen.dbe_npc.workspace.npc.status.state_tree_changed"
                },
            ),
        )
        refreshView?.invoke()
    }

    /**
     * Nothing is sent while the draft is invalid or no snapshot is loaded.
     */
    private fun syncBasicDraft(dirty: Boolean = true) {
        commands.syncLive(buildBasicSettings(showErrors = false) ?: return, dirty)
    }

    /**
     * Syncs with dirty = false so the live preview returns to the saved values without reporting
     * unsaved changes.
     */
    fun discardChanges() {
        val snapshot = snapshot
        if (snapshot != null) {
            resetBasicDraft(snapshot)
        } else {
            basicDraft.clear()
            basicDirty = false
            basicError = Component.empty()
        }
        syncBasicDraft(dirty = false)
        refreshView?.invoke()
    }

    /**
     * Blank or non-numeric text fails, and so do "NaN" and "Infinity", which toFloatOrNull accepts
     * but isFinite rejects.
     */
    private fun parseFloatField(field: String): Float {
        val text = basicDraft[field]?.trim().orEmpty()
        val value = text.toFloatOrNull() ?: error("invalid")
        if (!value.isFinite()) {
            error("invalid")
        }
        return value
    }
}
