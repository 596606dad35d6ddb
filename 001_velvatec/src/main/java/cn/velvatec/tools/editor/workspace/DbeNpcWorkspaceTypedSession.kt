/*
 * Keeps the editing state for one NPC shown in a workspace view: the last server snapshot, a
 * string draft of its basic fields, and draft choices of model, faction and state trees. Snapshots
 * come in through acceptSnapshot and acceptFactionSnapshot, and the view calls back through the
 * owner interface. Draft edits mark the session dirty, push a silently built settings payload to
 * commands.syncLive and redraw the mounted view. Saving sets a pending flag that the next snapshot
 * or acceptSaveFailure clears. A faction manager mode keeps its own selected faction and name
 * draft, and sends faction changes to commands without editing the local list until a new faction
 * snapshot arrives.
 */
package cn.velvatec.tools.editor.workspace

import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import cn.velvatec.tools.storage.pack.LocalPackRoots
import cn.velvatec.ui.workspace.DbeNpcWorkspaceTypedOwner
import cn.velvatec.ui.workspace.DbeNpcWorkspaceTypedView
import cn.velvatec.ui.workspace.DbeWorkspaceContextAction
import cn.velvatec.ui.workspace.DbeWorkspaceOptionRow
import net.minecraft.network.chat.Component
import kotlin.math.abs

class DbeNpcWorkspaceTypedSession(
    private val commands: DbeNpcWorkspaceTypedCommands,
) : DbeNpcWorkspaceTypedOwner {
    /**
     * Always stored after LocalPackRoots.safePackId, both in setPack and in openTemplateFromPack.
     */
    var packId: String = "default"
        private set
    /**
     * Null until a snapshot is accepted and again after clearSnapshot; most actions return early
     * or report "settings loading" while it is null.
     */
    private var snapshot: S2COpenNpcBasicEditorPayload? = null
    private var mountedView: DbeNpcWorkspaceTypedView? = null
    /**
     * Set only for template sources, so the delete and copy actions work only on templates and
     * report "select first" otherwise.
     */
    private var selectedRow: String? = null
    /**
     * Raw text per field, kept as typed so invalid input can stay on screen; it is parsed only
     * when buildSettings runs.
     */
    private val basicDraft = linkedMapOf<String, String>()
    private var basicError: Component = Component.empty()
    private var basicDirty: Boolean = false
    /**
     * True from saveBasic until the server answers with a snapshot or a save failure.
     */
    private var basicSavePending: Boolean = false
    /**
     * The draft model, faction and state trees win over the snapshot's values when they are not
     * blank or empty.
     */
    private var draftModelIndex: String = ""
    private var draftFactionId: String = ""
    private var draftStateTrees: List<String> = emptyList()
    /**
     * The faction manager has its own selection and name draft, separate from the NPC's draft
     * faction.
     */
    private var factionManagerOpen: Boolean = false
    private var factionManagerSelectedId: String = ""
    private var factionManagerDraftName: String = ""
    /**
     * One of "entity", "draft" or "template" as used by refresh and the generate action; only
     * "entity" can enable saving a placed NPC.
     */
    private var sourceKind: String = "entity"
    private var sourceId: String = ""
    override var activeSection: String = "appearance"
        private set

    fun acceptSnapshot(payload: S2COpenNpcBasicEditorPayload, sourceKind: String = this.sourceKind, sourceId: String = this.sourceId) {
        // Unsaved edits survive a re-sent snapshot of the same entity unless a save was pending.
        if (snapshot?.entityId != payload.entityId || !basicDirty || basicSavePending) {
            resetBasicDraft(payload)
        }
        basicSavePending = false
        snapshot = payload
        this.sourceKind = sourceKind
        this.sourceId = sourceId
        // Only a template source has a row to select; other sources clear it.
        selectedRow = if (sourceKind == "template") sourceId else null
        mountedView?.let(::refresh)
    }

    /**
     * Falls back to the raw id when the faction is missing from the snapshot or has a blank
     * display name.
     */
    private fun factionDisplayName(factionId: String): String =
        snapshot?.factions.orEmpty()
            .firstOrNull { faction -> faction.id == factionId }
            ?.displayName
            .orEmpty()
            .ifBlank { factionId }

    fun acceptSaveFailure(message: Component) {
        basicSavePending = false
        basicError = message
        mountedView?.let(::refresh)
    }

    /**
     * Preference order for the NPC's faction: the server's current id, then the draft id, then the
     * first listed faction, else an empty id. Returns null without changing anything when no
     * snapshot is loaded.
     */
    fun acceptFactionSnapshot(currentFactionId: String, selectedFactionId: String, factions: List<NpcFactionOptionPayload>): S2COpenNpcBasicEditorPayload? {
        val resolvedFactionId = when {
            factions.any { faction -> faction.id == currentFactionId } -> currentFactionId
            factions.any { faction -> faction.id == draftFactionId } -> draftFactionId
            else -> factions.firstOrNull()?.id.orEmpty()
        }
        val updated = snapshot?.copy(factionId = resolvedFactionId, factions = factions) ?: return null
        snapshot = updated
        // The draft faction is overwritten even if the user had picked another one, so a deleted
        // draft faction cannot survive.
        draftFactionId = resolvedFactionId
        if (factionManagerOpen) {
            // Keeps the manager's selection on the server's chosen id, then the old selection,
            // then the NPC's faction, then the first entry, so deleting the selected faction moves
            // the selection to a surviving one.
            factionManagerSelectedId = when {
                factions.any { faction -> faction.id == selectedFactionId } -> selectedFactionId
                factions.any { faction -> faction.id == factionManagerSelectedId } -> factionManagerSelectedId
                factions.any { faction -> faction.id == resolvedFactionId } -> resolvedFactionId
                else -> factions.firstOrNull()?.id.orEmpty()
            }
            factionManagerDraftName = factionDisplayName(factionManagerSelectedId)
        }
        mountedView?.let(::refresh)
        return updated
    }

    /**
     * Changes only the snapshot's faction; the draft faction, the dirty flag and the live sync are
     * left alone.
     */
    fun selectFaction(factionId: String): S2COpenNpcBasicEditorPayload? {
        val updated = snapshot?.copy(factionId = factionId) ?: return null
        snapshot = updated
        mountedView?.let(::refresh)
        return updated
    }

    /**
     * The draft model wins when not blank, so a model picked before saving is what the view shows.
     */
    fun currentModelId(): String? = draftModelIndex.takeIf { it.isNotBlank() } ?: snapshot?.currentModelIndex

    override fun modelOptions(): List<NpcModelOptionPayload> = snapshot?.models.orEmpty()

    /**
     * Ignores ids that are not in the snapshot's model list, so a stale view cannot select an
     * unknown model.
     */
    override fun selectModel(modelIndex: String) {
        val models = snapshot?.models.orEmpty()
        if (models.none { model -> model.modelIndex == modelIndex }) return
        draftModelIndex = modelIndex
        basicDirty = true
        syncDraft()
        commands.showStatus(npcChangedStatus("screen.dbe_npc.workspace.npc.status.model_changed"))
        mountedView?.let(::refresh)
    }

    /**
     * Reads the draft name first; a blank draft falls back to the snapshot's name.
     */
    fun currentName(): String = basicDraft["name"].orEmpty().ifBlank { snapshot?.name.orEmpty() }

    /**
     * Resets all draft and faction manager state but keeps the pack, the source kind and id and
     * the active section.
     */
    fun clearSnapshot() {
        snapshot = null
        selectedRow = null
        basicDraft.clear()
        basicError = Component.empty()
        basicDirty = false
        basicSavePending = false
        draftModelIndex = ""
        draftFactionId = ""
        draftStateTrees = emptyList()
        factionManagerOpen = false
        factionManagerSelectedId = ""
        factionManagerDraftName = ""
        mountedView?.let(::refresh)
    }

    fun setPack(id: String) {
        packId = LocalPackRoots.safePackId(id)
        mountedView?.let(::refresh)
    }

    /**
     * All changes happen inside the callback given to requestContextChange, so if commands does
     * not run it, the pack and selection stay as they were.
     */
    fun openTemplateFromPack(packId: String, templateId: String) {
        commands.requestContextChange {
            this.packId = LocalPackRoots.safePackId(packId)
            selectedRow = templateId
            sourceKind = "template"
            sourceId = templateId
            commands.openTemplate(this.packId, templateId)
            mountedView?.let(::refresh)
        }
    }

    /**
     * Remembers the view as mountedView, so every later change redraws the view that was refreshed
     * last.
     */
    override fun refresh(view: DbeNpcWorkspaceTypedView) {
        mountedView = view
        view.replaceTabs(
            this,
            listOf(
                "appearance" to Component.translatable("screen.dbe_npc.workspace.npc.tab.appearance"),
                "attributes" to Component.translatable("screen.dbe_npc.workspace.npc.tab.attributes"),
                "ai" to Component.translatable("screen.dbe_npc.workspace.npc.tab.ai"),
                "equipment" to Component.translatable("screen.dbe_npc.workspace.npc.tab.equipment"),
                "advanced" to Component.translatable("screen.dbe_npc.workspace.npc.tab.advanced"),
            ),
        )

        // The header name comes from the snapshot, not the draft, while the faction and state
        // trees prefer the draft.
        val settings = snapshot
        val activeSourceKind = sourceKind
        val activeSourceId = sourceId
        view.refreshDetails(
            owner = this,
            activeSection = activeSection,
            loaded = settings != null,
            name = settings?.name?.ifBlank { null }?.let { Component.literal(it) }
                ?: Component.translatable("screen.dbe_npc.workspace.common.not_selected"),
            basicError = basicError,
            modelId = currentModelId().orEmpty(),
            animationGraphId = settings?.currentAnimationGraphId.orEmpty(),
            factionId = draftFactionId.ifBlank { settings?.factionId.orEmpty() },
            modelOptions = modelOptions(),
            stateTreeIds = draftStateTrees.ifEmpty { settings?.stateTreeBindings.orEmpty() },
            sourceName = when (activeSourceKind) {
                "draft" -> Component.translatable("screen.dbe_npc.workspace.npc.source.draft")
                "template" -> Component.translatable("screen.dbe_npc.workspace.npc.source.template")
                else -> Component.translatable("screen.dbe_npc.workspace.npc.source.placed")
            },
            sourcePath = activeSourceId,
            basicDirty = basicDirty,
            canSavePlaced = activeSourceKind == "entity" && (settings?.entityId ?: 0) > 0,
        )
        view.refreshFactionManager(this)

        view.replaceActions(
            buildList {
                // "create" is always offered; the other actions need a loaded snapshot, and the
                // save label gains " *" while the draft is dirty.
                add("create" to Component.translatable("screen.dbe_npc.workspace.common.create"))
                if (settings != null) {
                    add("generate" to Component.translatable("screen.dbe_npc.workspace.npc.generate"))
                    add("copy" to Component.translatable("screen.dbe_npc.workspace.common.copy"))
                    add("delete" to Component.translatable("screen.dbe_npc.workspace.common.delete"))
                    add("save_basic" to Component.translatable("screen.dbe_npc.workspace.action.save").copy().append(if (basicDirty) " *" else ""))
                }
            },
            ::runAction,
        )
    }

    override fun selectSection(section: String) {
        activeSection = section
        mountedView?.let(::refresh)
    }

    override fun basicDraft(field: String): String = basicDraft[field].orEmpty()

    /**
     * Any edit clears the previous validation error, even if the new text is invalid again; the
     * error comes back only when a reporting build fails.
     */
    override fun setBasicDraft(field: String, value: String) {
        basicDraft[field] = value
        basicDirty = true
        basicError = Component.empty()
        syncDraft()
        commands.showStatus(
            npcChangedStatus(
                when (field) {
                    "name" -> "screen.dbe_npc.workspace.npc.status.name_changed"
                    "health" -> "screen.dbe_npc.workspace.npc.status.health_changed"
                    "speed" -> "screen.dbe_npc.workspace.npc.status.speed_changed"
                    "collision_width", "collision_height" -> "screen.dbe_npc.workspace.npc.status.collision_changed"
                    "attack_damage" -> "screen.dbe_npc.workspace.npc.status.damage_changed"
                    "attack_range" -> "screen.dbe_npc.workspace.npc.status.range_changed"
                    "vision_fov" -> "screen.dbe_npc.workspace.npc.status.fov_changed"
                    "vision_range" -> "screen.dbe_npc.workspace.npc.status.vision_changed"
                    "attack_interval" -> "screen.dbe_npc.workspace.npc.status.interval_changed"
                    else -> "screen.dbe_npc.workspace.npc.status.input_changed"
                },
            ),
        )
        mountedView?.let(::refresh)
    }

    override fun factionActions(): List<DbeWorkspaceContextAction> =
        snapshot?.factions.orEmpty().map { faction ->
            DbeWorkspaceContextAction("select_faction:${faction.id}", Component.literal(faction.displayName.ifBlank { faction.id }))
        }

    override fun isFactionManagerOpen(): Boolean = factionManagerOpen

    override fun factionManagerRows(): List<DbeWorkspaceOptionRow> =
        snapshot?.factions.orEmpty().map { faction ->
            DbeWorkspaceOptionRow(
                id = faction.id,
                label = Component.literal(faction.displayName.ifBlank { faction.id }),
                detail = Component.literal(faction.id),
                selected = faction.id == factionManagerSelectedId,
            )
        }

    override fun factionManagerDraftName(): String = factionManagerDraftName

    /**
     * Truncates to 64 characters and does not redraw, so the text field keeps its own display.
     */
    override fun setFactionManagerDraftName(value: String) {
        factionManagerDraftName = value.take(64)
    }

    override fun selectFactionManagerFaction(factionId: String) {
        if (snapshot?.factions.orEmpty().none { faction -> faction.id == factionId }) return
        factionManagerSelectedId = factionId
        factionManagerDraftName = factionDisplayName(factionId)
        mountedView?.let(::refresh)
    }

    /**
     * Does nothing without a snapshot; create, delete, rename and relation only send commands, and
     * the list changes when acceptFactionSnapshot is called with the result.
     */
    override fun runFactionManagerAction(action: String) {
        val current = snapshot ?: return
        when (action) {
            "create" -> {
                val name = factionManagerDraftName.trim()
                    .ifBlank { Component.translatable("screen.dbe_npc.workspace.faction.default_name").string }
                // Builds an id from the name: "Forest Guard!" becomes "forest guard!", then each
                // run of characters other than a-z, 0-9, "_" and "-" becomes one "_", giving
                // "forest_guard_".
                val id = name.lowercase().replace(Regex("[^a-z0-9_\\-]+"), "_").ifBlank { "new_faction" }
                commands.createFaction(id, name)
            }
            "delete" -> {
                val factionId = factionManagerSelectedId.takeIf { id -> current.factions.any { faction -> faction.id == id } }
                    ?: run {
                        commands.showStatus(Component.translatable("screen.dbe_npc.workspace.faction.error.select_first"))
                        return
                    }
                // Offers the first other faction as the new faction for NPCs of the deleted one;
                // with only one faction it falls back to the snapshot's faction id, which can be
                // the deleted one.
                val fallbackFactionId = current.factions.firstOrNull { faction -> faction.id != factionId }?.id
                    ?: current.factionId
                commands.deleteFaction(factionId, fallbackFactionId)
            }
            "rename" -> {
                val factionId = factionManagerSelectedId.takeIf { id -> current.factions.any { faction -> faction.id == id } }
                    ?: run {
                        commands.showStatus(Component.translatable("screen.dbe_npc.workspace.faction.error.select_first"))
                        return
                    }
                commands.renameFaction(factionId, factionManagerDraftName.trim().ifBlank { factionId })
            }
            "relation" -> {
                val faction = current.factions.firstOrNull { candidate -> candidate.id == factionManagerSelectedId }
                    ?: run {
                        commands.showStatus(Component.translatable("screen.dbe_npc.workspace.faction.error.select_first"))
                        return
                    }
                // Cycles FRIENDLY to NEUTRAL to HOSTILE and back to FRIENDLY, ignoring case; any
                // other value restarts at FRIENDLY.
                val next = when (faction.defaultPlayerRelation.uppercase()) {
                    "FRIENDLY" -> "NEUTRAL"
                    "NEUTRAL" -> "HOSTILE"
                    else -> "FRIENDLY"
                }
                commands.cycleFactionPlayerRelation(faction.id, next)
            }
            "close" -> {
                factionManagerOpen = false
                mountedView?.let(::refresh)
            }
        }
    }

    override fun runAction(action: String) {
        when (action) {
            "faction_manager" -> {
                val current = snapshot ?: return
                factionManagerOpen = true
                // Opens on the draft faction, else the snapshot's faction, and uses the first
                // listed faction when that id is not in the list.
                factionManagerSelectedId = (draftFactionId.ifBlank { current.factionId }).takeIf { id ->
                    current.factions.any { faction -> faction.id == id }
                } ?: current.factions.firstOrNull()?.id.orEmpty()
                factionManagerDraftName = factionDisplayName(factionManagerSelectedId)
                mountedView?.let(::refresh)
            }
            "create" -> commands.requestContextChange {
                commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.status.creating_draft"))
                commands.beginDraft()
            }
            "delete" -> {
                val id = selectedRow
                if (id != null) {
                    commands.requestContextChange { commands.deleteTemplate(packId, id) }
                } else {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first"))
                }
            }
            "next_model" -> cycleModel()
            "copy" -> {
                val id = selectedRow
                // buildSettings runs only when a row is selected, so an invalid draft shows its
                // error only when copying is possible.
                val settings = if (id != null) buildSettings() else null
                if (id != null && settings != null) {
                    commands.copyTemplate(packId, id, settings)
                } else {
                    commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.select_first"))
                }
            }
            "next_state_tree" -> cycleStateTree()
            "equipment" -> commands.openEquipment()
            "save_basic" -> saveBasic()
            "generate" -> {
                val settings = buildSettings() ?: return
                // A draft source passes an empty template id; other sources pass the selected row,
                // which is empty when none is selected.
                commands.beginPlacement(packId, selectedRow.takeIf { sourceKind != "draft" }.orEmpty(), settings)
            }
            "faction_empty" -> commands.showStatus(Component.translatable("screen.dbe_npc.workspace.faction.error.empty"))
        }
        // Checked after the when, because faction actions carry the id after the prefix, as built
        // by factionActions.
        if (action.startsWith("select_faction:")) selectFactionDraft(action.removePrefix("select_faction:"))
    }

    /**
     * Loads every basic field as text from the payload and drops the dirty flag and the error, so
     * the draft equals the snapshot again.
     */
    private fun resetBasicDraft(payload: S2COpenNpcBasicEditorPayload) {
        basicDraft.clear()
        basicDraft += mapOf(
            "name" to payload.name,
            "health" to payload.health.toString(),
            "speed" to payload.speed.toString(),
            "collision_width" to payload.collisionWidth.toString(),
            "collision_height" to payload.collisionHeight.toString(),
            "attack_damage" to payload.attackDamage.toString(),
            "attack_range" to payload.attackRange.toString(),
            "vision_fov" to payload.visionFov.toString(),
            "vision_range" to payload.visionRange.toString(),
            "attack_interval" to payload.attackInterval.toString(),
        )
        basicError = Component.empty()
        basicDirty = false
        draftModelIndex = payload.currentModelIndex
        draftFactionId = payload.factionId
        draftStateTrees = payload.stateTreeBindings
    }

    /**
     * Nothing is sent and the flag stays unchanged when the draft does not build; buildSettings
     * has already shown the error.
     */
    private fun saveBasic() {
        val settings = buildSettings() ?: return
        basicError = Component.empty()
        basicSavePending = true
        commands.saveBasic(settings)
        mountedView?.let(::refresh)
    }

    /**
     * Returns null when no snapshot is loaded or any field fails to parse; with reportError false
     * it fails without status or error text, which syncDraft relies on.
     */
    private fun buildSettings(reportError: Boolean = true): NpcEditableSettingsPayload? {
        val current = snapshot ?: run {
            if (reportError) commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.status.settings_loading"))
            return null
        }
        return runCatching {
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
                factionId = draftFactionId.ifBlank { current.factionId },
                stateTreeIds = draftStateTrees,
                modelIndex = draftModelIndex.ifBlank { current.currentModelIndex },
            ).validated()
        }.onFailure {
            if (reportError) {
                basicError = Component.translatable("screen.dbe_npc.workspace.npc.error.invalid_settings")
                mountedView?.let(::refresh)
            }
        }.getOrNull()
    }

    private fun cycleModel() {
        val models = snapshot?.models.orEmpty()
        if (models.isEmpty()) {
            commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.no_model_switch"))
            return
        }
        // When the draft model is not in the list, indexOfFirst gives -1 and the cycle starts at
        // the first model; with three models, index 2 wraps to (2 + 1) mod 3 = 0.
        val index = models.indexOfFirst { model -> model.modelIndex == draftModelIndex }
        selectModel(models[(index + 1).mod(models.size)].modelIndex)
    }

    private fun selectFactionDraft(factionId: String) {
        if (snapshot?.factions.orEmpty().none { faction -> faction.id == factionId }) return
        draftFactionId = factionId
        basicDirty = true
        syncDraft()
        mountedView?.let(::refresh)
    }

    private fun cycleStateTree() {
        val bindings = snapshot?.availableStateTreeOptions.orEmpty()
        if (bindings.isEmpty()) {
            commands.showStatus(Component.translatable("screen.dbe_npc.workspace.npc.error.no_state_tree"))
            return
        }
        // Only the first bound state tree is compared, and the result replaces the whole list with
        // a single id.
        val current = bindings.indexOfFirst { binding -> binding.id == draftStateTrees.firstOrNull().orEmpty() }
        // Past the last option the list becomes empty, meaning cleared; with options a and b the
        // cycle goes a, b, cleared, and then usually back to a, because an empty draft matches no
        // id.
        draftStateTrees = bindings.getOrNull(current + 1)?.let { listOf(it.id) }.orEmpty()
        basicDirty = true
        syncDraft()
        commands.showStatus(
            npcChangedStatus(
                if (draftStateTrees.isEmpty()) "screen.dbe_npc.workspace.npc.status.state_tree_cleared"
                else "screen.dbe_npc.workspace.npc.status.state_tree_changed",
            ),
        )
        mountedView?.let(::refresh)
    }

    /**
     * Sends nothing while the draft does not parse, so the live preview keeps the last valid
     * settings.
     */
    private fun syncDraft(dirty: Boolean = true) {
        val settings = buildSettings(reportError = false) ?: return
        commands.syncLive(settings, dirty)
    }
    fun isDirty(): Boolean = basicDirty

    fun isSavePending(): Boolean = basicSavePending

    /**
     * With a snapshot the draft is rebuilt from it; without one the fields are just emptied. The
     * sync then passes dirty as false.
     */
    fun discardChanges() {
        snapshot?.let(::resetBasicDraft) ?: run {
            basicDraft.clear()
            basicDirty = false
            basicError = Component.empty()
        }
        syncDraft(dirty = false)
        mountedView?.let(::refresh)
    }

    /**
     * Missing, unparsable and non-finite values such as NaN or Infinity all throw, which
     * buildSettings turns into a null result.
     */
    private fun parseFloatField(field: String): Float =
        basicDraft[field]
            ?.trim()
            ?.toFloatOrNull()
            ?.takeIf { value -> value.isFinite() && abs(value) <= Float.MAX_VALUE }
            ?: error("invalid")

}
