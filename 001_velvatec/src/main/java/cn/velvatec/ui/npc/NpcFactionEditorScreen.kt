/*
 * Edits an NPC's faction library by drawing the data held in an NpcFactionEditorState onto a
 * prebuilt NpcFactionEditorView. User actions are sent to the server as C2S payloads, and each one
 * is tagged with a request id made by beginRequest. applyFactionLibrarySnapshot accepts only the
 * S2C snapshot carrying that same id. It then loads the snapshot into the state, tells the owner
 * through the callback when the snapshot is ok, and redraws. The state is the single source of
 * truth, and refreshSurface rebuilds the widgets from it after each change instead of patching
 * them.
 */
package cn.velvatec.ui.npc

import cn.velvatec.npc.client.gui.screen.faction.NpcFactionEditorState
import cn.velvatec.npc.network.editor.basic.NpcFactionOptionPayload
import cn.velvatec.npc.network.editor.faction.C2SCreateFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SDeleteFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SRenameFactionPayload
import cn.velvatec.npc.network.editor.faction.C2SSetFactionRelationPayload
import cn.velvatec.npc.network.editor.faction.C2SSetNpcFactionPayload
import cn.velvatec.npc.network.editor.faction.NpcFactionRequestIds
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI
import com.lowdragmc.lowdraglib2.gui.ui.UI
import com.lowdragmc.lowdraglib2.gui.ui.UIElement
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label

import dev.vfyjxf.taffy.style.FlexDirection

import net.minecraft.client.gui.screens.Screen
import net.minecraft.network.chat.Component
import net.neoforged.neoforge.network.PacketDistributor

/**
 * The primary constructor receives the UI object itself, so ModularUI wraps the same instance
 * whose root element is read below.
 */
class NpcFactionEditorScreen private constructor(
    private val entityId: Int,
    currentFactionId: String,
    initialFactions: List<NpcFactionOptionPayload>,
    private val parent: Screen,
    private val onLibrarySnapshot: (String, List<NpcFactionOptionPayload>) -> Unit,
    private val applySelectionToEntity: Boolean,
    private val editorUi: UI
) : ModularUIScreen(ModularUI.of(editorUi), Component.translatable("screen.dbe_npc.faction_editor.title")) {
    /**
     * Holds the faction list, the selection, the rename text and whether the relation panel is
     * open; the widgets only reflect this object.
     */
    private val state = NpcFactionEditorState(currentFactionId, initialFactions)
    /**
     * The root element is cast here, so editorUi must come from NpcFactionEditorView().createUi(),
     * as both secondary constructors supply.
     */
    private val editorView = editorUi.rootElement as NpcFactionEditorView
    /**
     * Id of the one request whose reply may be applied; 0 means nothing is pending, and since
     * replies with ids at or below 0 are rejected, resetting to 0 drops any late reply.
     */
    private var pendingRequestId = 0L

    /**
     * Used from NpcBasicEditorScreen: that screen's applyFactionLibrarySnapshot becomes the
     * snapshot callback, and selecting a row always sends the choice to the entity.
     */
    constructor(
        entityId: Int,
        currentFactionId: String,
        initialFactions: List<NpcFactionOptionPayload>,
        parent: NpcBasicEditorScreen
    ) : this(
        entityId,
        currentFactionId,
        initialFactions,
        parent,
        parent::applyFactionLibrarySnapshot,
        true,
        NpcFactionEditorView().createUi()
    )

    /**
     * With applySelectionToEntity set to false, clicking a row changes only the local selection
     * and sends no C2SSetNpcFactionPayload.
     */
    constructor(
        entityId: Int,
        currentFactionId: String,
        initialFactions: List<NpcFactionOptionPayload>,
        parent: Screen,
        onLibrarySnapshot: (String, List<NpcFactionOptionPayload>) -> Unit,
        applySelectionToEntity: Boolean = true
    ) : this(
        entityId,
        currentFactionId,
        initialFactions,
        parent,
        onLibrarySnapshot,
        applySelectionToEntity,
        NpcFactionEditorView().createUi()
    )

    /**
     * This block runs after the property initializers above it, so state and editorView already
     * exist; the first render happens at construction, before Screen.init.
     */
    init {
        bindView()
        refreshSurface()
    }

    override fun init() {
        super.init()
    }

    private fun bindView() {
        editorView.brand.text = Component.literal("SPARK")
        editorView.title.text = title
        editorView.context.text = Component.literal("NPC  #$entityId")
        editorView.close.text = Component.literal("×")
        editorView.close.setOnClick { onClose() }
        editorView.toggleRelations.setOnClick {
            state.toggleRelationPanel()
            refreshSurface()
        }
        editorView.empty.text = Component.translatable("screen.dbe_npc.faction_editor.empty")
        setStatus("Ready", false)

        // Names longer than 64 characters are rejected, and each accepted edit is copied into the
        // state, which renameSelectedFaction reads instead of the widget.
        editorView.name.setTextValidator { it.length <= 64 }
        editorView.name.setTextResponder { state.renameFactionName = it }

        bindButton(editorView.create, "screen.dbe_npc.faction_editor.button.create", ::createFaction)
        bindButton(editorView.rename, "screen.dbe_npc.faction_editor.button.rename", ::renameSelectedFaction)
        bindButton(editorView.delete, "screen.dbe_npc.faction_editor.button.delete", ::deleteSelectedFaction)
        bindButton(editorView.back, "screen.dbe_npc.faction_editor.button.back", ::onClose)
    }

    /**
     * Normalizes the relation target before anything is drawn. The class is removed before the
     * conditional add, so the view never keeps a stale "relations-open".
     */
    private fun refreshSurface() {
        state.normalizeRelationTarget()
        editorView.removeClass("relations-open")
        if (state.relationPanelOpen) {
            editorView.addClass("relations-open")
        }
        editorView.toggleRelations.text = Component.literal(if (state.relationPanelOpen) "«" else "»")

        // Rows are rebuilt on each refresh, so every click closure holds the faction object from
        // the latest state.
        editorView.factionList.clearAllChildren()
        for (faction in state.factions) {
            editorView.factionList.addChild(createFactionRow(faction))
        }
        editorView.empty.setDisplay(state.factions.isEmpty())
        editorView.name.setText(state.renameFactionName, false)
        // Delete is enabled from the same check that deleteSelectedFaction repeats before it sends
        // anything.
        editorView.delete.isActive = state.canDeleteSelectedFaction()
        editorView.relationPanel.setDisplay(state.relationPanelOpen)
        // The relation panel is rebuilt only while it is shown.
        if (state.relationPanelOpen) {
            refreshRelationPanel()
        }
    }

    private fun createFactionRow(faction: NpcFactionOptionPayload): Button {
        val selected = faction.id == state.selectedFactionId
        // A blank display name falls back to the id, so a faction "faction_3" named "  " is listed
        // as "faction_3", with meta like "faction_3 · hostile".
        val title = Component.literal(faction.displayName.ifBlank { faction.id })
        val meta = Component.literal("${faction.id} · ${faction.defaultPlayerRelation.lowercase()}")
        return selectionRow(selected, title, meta) {
            // The selection changes locally first. When it is also sent to the entity, the new
            // request id replaces any earlier pending one, so a reply to the older request is
            // ignored.
            state.selectFaction(faction)
            if (applySelectionToEntity) {
                PacketDistributor.sendToServer(
                    C2SSetNpcFactionPayload(entityId, faction.id, beginRequest("Applying faction…"))
                )
            }
            refreshSurface()
        }
    }

    /**
     * Rebuilds only the target list, the current-relation label and the action buttons, so
     * clicking a target does not redraw the faction list.
     */
    private fun refreshRelationPanel() {
        editorView.selectedTitle.text = state.selectedFactionName()

        editorView.targetList.clearAllChildren()
        // The player target is always the first row and is marked when the target kind is
        // "player".
        editorView.targetList.addChild(selectionRow(
            state.selectedRelationTargetKind == "player",
            Component.translatable("screen.dbe_npc.faction_editor.target.player")
        ) {
            state.selectPlayerRelationTarget()
            refreshRelationPanel()
        })
        // The selected faction is left out, so it cannot be chosen as its own relation target.
        for (faction in state.factions.filter { it.id != state.selectedFactionId }) {
            val selected = state.selectedRelationTargetKind == "faction" && state.selectedRelationFactionId == faction.id
            editorView.targetList.addChild(selectionRow(selected, Component.literal(faction.displayName.ifBlank { faction.id }), Component.literal(faction.id)) {
                state.selectFactionRelationTarget(faction.id)
                refreshRelationPanel()
            })
        }

        editorView.currentRelation.text = Component.translatable("screen.dbe_npc.faction_editor.relation.current", state.selectedRelationTargetName())
        editorView.relationActions.clearAllChildren()
        // Adds one button for each entry in RELATION_VALUES, labelled by the state for the current
        // target.
        for (relation in NpcFactionEditorState.RELATION_VALUES) {
            val action = Button().apply {
                addClass("faction-relation-button")
                setText(state.relationButtonLabel(relation))
            }
            action.setOnClick { setSelectedRelation(relation) }
            editorView.relationActions.addChild(action)
        }
    }

    /**
     * Builds a text-less button whose content is a column holding a title label and, only when
     * meta is given, a second label; "selected" marks the current choice.
     */
    private fun selectionRow(selected: Boolean, title: Component, meta: Component? = null, click: () -> Unit): Button {
        val row = Button().apply {
            noText()
            addClass("faction-row")
        }
        if (selected) {
            row.addClass("selected")
        }
        row.setOnClick { click() }

        val copy = UIElement().addClass("faction-row-copy").layout { it.flexDirection(FlexDirection.COLUMN) }
        val titleLabel = Label().apply { addClass("faction-row-title") }
        titleLabel.text = title
        copy.addChild(titleLabel)
        if (meta != null) {
            val metaLabel = Label().apply { addClass("faction-row-meta") }
            metaLabel.text = meta
            copy.addChild(metaLabel)
        }
        row.addChild(copy)
        return row
    }

    /**
     * Sets a translated label and routes clicks to the given action.
     */
    private fun bindButton(button: Button, translationKey: String, click: () -> Unit): Button {
        button.setText(Component.translatable(translationKey))
        button.setOnClick { click() }
        return button
    }

    private fun createFaction() {
        // Both the id and the default name come from the next index, so index 4 sends "faction_4"
        // and "阵营 4". The list itself changes only when the snapshot arrives.
        val nextIndex = state.nextFactionIndex()
        PacketDistributor.sendToServer(
            C2SCreateFactionPayload(
                entityId,
                "faction_$nextIndex",
                "阵营 $nextIndex",
                beginRequest("Creating faction…")
            )
        )
    }

    private fun renameSelectedFaction() {
        val factionId = state.selectedFactionIdOrNull() ?: return
        // Trimming means "  Guards " is sent as "Guards", while an all-space name sends nothing;
        // with no faction selected it also returns early.
        val displayName = state.renameFactionName.trim()
        if (displayName.isEmpty()) {
            return
        }
        PacketDistributor.sendToServer(
            C2SRenameFactionPayload(
                entityId,
                factionId,
                displayName,
                beginRequest("Renaming faction…")
            )
        )
    }

    private fun deleteSelectedFaction() {
        val factionId = state.selectedFactionIdOrNull() ?: return
        // Checked again even though the button is disabled, and the state's replacement faction id
        // is sent along with the request.
        if (!state.canDeleteSelectedFaction()) {
            return
        }
        PacketDistributor.sendToServer(
            C2SDeleteFactionPayload(
                entityId,
                factionId,
                state.deleteReplacementFactionId(),
                beginRequest("Deleting faction…")
            )
        )
    }

    private fun setSelectedRelation(relation: String) {
        // The state returns a normalized relation, and that value, not the raw argument, is the
        // one sent; only the relation panel is redrawn.
        val normalizedRelation = state.setSelectedRelation(relation)
        PacketDistributor.sendToServer(
            C2SSetFactionRelationPayload(
                entityId,
                state.selectedFactionId,
                state.selectedRelationTargetKind,
                state.selectedRelationFactionId,
                normalizedRelation,
                beginRequest("Updating relation…")
            )
        )
        refreshRelationPanel()
    }

    fun applyFactionLibrarySnapshot(payload: S2CSyncFactionLibraryPayload) {
        // Only the response to the request currently in flight is applied.
        if (payload.entityId != entityId || payload.requestId <= 0L || payload.requestId != pendingRequestId) {
            return
        }
        // Cleared before applying, so a second copy of the same reply is rejected. The snapshot is
        // loaded even when not ok, keeping the local list in line with the server's, but the owner
        // is told only on success.
        pendingRequestId = 0L
        state.applySnapshot(payload.currentFactionId, payload.selectedFactionId, payload.factions)
        if (payload.ok) {
            onLibrarySnapshot(payload.currentFactionId, state.factions)
        }
        // A blank server message is replaced by a generic success or failure text, and failure
        // adds the error style.
        setStatus(payload.message.ifBlank { if (payload.ok) "Faction library updated." else "Faction operation failed." }, !payload.ok)
        refreshSurface()
    }

    /**
     * Every action takes a new id and overwrites the pending one, so only the newest request's
     * reply is applied.
     */
    private fun beginRequest(message: String): Long {
        val requestId = NpcFactionRequestIds.next()
        pendingRequestId = requestId
        setStatus(message, false)
        return requestId
    }

    private fun setStatus(message: String, error: Boolean) {
        editorView.status.text = Component.literal(message)
        // Removing the class first means a later non-error status clears the earlier error
        // styling.
        editorView.status.removeClass("error")
        if (error) {
            editorView.status.addClass("error")
        }
    }

    override fun onClose() {
        // Clearing the pending id makes any reply that arrives after closing be ignored; the
        // parent screen is then shown again.
        pendingRequestId = 0L
        minecraft?.setScreen(parent)
    }

    /**
     * Reports the screen as pausing.
     */
    override fun isPauseScreen(): Boolean = true
}
