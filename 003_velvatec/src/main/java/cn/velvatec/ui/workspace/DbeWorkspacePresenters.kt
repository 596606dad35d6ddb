/*
 * Extension functions that turn workspace session state and an optional server snapshot into UI
 * option rows, context actions, labels and status text. Faction helpers read the NPC session's
 * snapshot and yield empty lists when it is null. Player helpers combine the session's active
 * section and selection with the snapshot payload. Where a display name is missing or blank,
 * labels fall back to the asset id.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.animation_graph.validation.GraphValidationMessages
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import net.minecraft.network.chat.Component

/**
 * A null snapshot gives an empty list; enabled is true only for the faction whose id equals
 * factionManagerSelectedId.
 */
fun DbeNpcWorkspaceTypedSession.factionManagerRows(): List<DbeWorkspaceOptionRow> =
    snapshot?.factions.orEmpty()
        .map { faction ->
            DbeWorkspaceOptionRow(
                id = faction.id,
                label = Component.literal(faction.displayName.ifBlank { faction.id }),
                detail = Component.literal(faction.id),
                enabled = faction.id == factionManagerSelectedId
            )
        }

/**
 * Each action id is the prefix "select_faction:" followed by the faction id, e.g.
 * "select_faction:guards".
 */
fun DbeNpcWorkspaceTypedSession.factionActions(): List<DbeWorkspaceContextAction> =
    snapshot?.factions.orEmpty()
        .map { faction ->
            DbeWorkspaceContextAction(
                id = "select_faction:${faction.id}",
                label = Component.literal(faction.displayName.ifBlank { faction.id })
            )
        }

/**
 * The prefix test runs first, so isMountedRow is consulted only for state_tree: or
 * animation_graph: rows; any other row gets no actions.
 */
fun DbePlayerWorkspaceTypedSession.mountedAssetContextActions(rowId: String): List<DbeWorkspaceContextAction> =
    when {
        rowId.startsWith("state_tree:") && isMountedRow(rowId) ->
            dbeWorkspaceAssetContextActions(DbeWorkspaceTreeItemKind.STATE_TREE)
        rowId.startsWith("animation_graph:") && isMountedRow(rowId) ->
            dbeWorkspaceAssetContextActions(DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT)
        else -> emptyList()
    }

fun DbePlayerWorkspaceTypedSession.stateTreeBindingLabel(
    id: String,
    payload: S2CPlayerWorkspaceSnapshotPayload?
): String {
    // Session trees come before payload trees, so when an id appears in both, the session entry's
    // name wins.
    val options = availableStateTrees(payload)
        .plus(payload?.availableStateTrees.orEmpty())
    // A missing or blank name falls back to the id's last segment, e.g. "mod:trees/idle" becomes
    // "idle" after '/', and "mod:idle" becomes "idle" after ':'.
    return options.firstOrNull { it.id == id }?.displayName?.takeIf(String::isNotBlank)
        ?: id.substringAfterLast('/').substringAfterLast(':')
}

fun DbePlayerWorkspaceTypedSession.modelBindingLabel(
    id: String,
    payload: S2CPlayerWorkspaceSnapshotPayload?
): Component {
    // Takes the display name of the payload model whose modelIndex matches id; with no payload or
    // no match, the id itself is used.
    val raw = payload?.models.orEmpty().firstOrNull { it.modelIndex == id }?.displayName ?: id
    return workspaceAssetLabel(id, raw)
}

fun DbePlayerWorkspaceTypedSession.packAssetDetail(kind: DbeWorkspaceTreeItemKind, assetId: String): Component {
    val active = isPackAssetActive(kind, assetId)
    // Only animation blueprints are validated; other kinds, or a graph id absent from
    // graphEntries, give no errors.
    val errors = when (kind) {
        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT ->
            graphEntries().firstOrNull { it.graphId == assetId }?.let { animationGraphErrors(it) }.orEmpty()
        else -> emptyList()
    }
    // The summary is built even for an empty list but only appears when errors exist.
    val problem = Component.literal(GraphValidationMessages.summary(errors))
    return when {
        // Active with errors gives "bound · summary"; neither active nor failing gives an empty
        // component.
        active && errors.isNotEmpty() -> Component.translatable("screen.dbe_npc.workspace.pack.asset.bound").append(" · ").append(problem)
        active -> Component.translatable("screen.dbe_npc.workspace.pack.asset.bound")
        errors.isNotEmpty() -> problem
        else -> Component.empty()
    }
}

/**
 * Unknown sections and null results in any branch all end in the "not selected" text; a model
 * missing from the payload is labelled from its id alone.
 */
fun DbePlayerWorkspaceTypedSession.selectedTitle(payload: S2CPlayerWorkspaceSnapshotPayload?): Component =
    when (activeSection) {
        "state_tree" -> selectedTree()?.let { workspaceAssetLabel(it.id, it.displayName) }
        "model" -> selectedModelAsset()?.let { assetId ->
            payload?.models.orEmpty().firstOrNull { it.modelIndex == assetId }?.let { workspaceAssetLabel(assetId, it.displayName) }
                ?: workspaceAssetLabel(assetId)
        }
        "animation_graph" -> selectedAnimationGraph()?.let { workspaceAssetLabel(it.graphId, it.displayName) }
        else -> null
    } ?: Component.translatable("screen.dbe_npc.workspace.common.not_selected")

/**
 * Branches are tried in order and the first match wins; once the null check passes, payload is
 * non-null below.
 */
fun DbePlayerWorkspaceTypedSession.selectionStatus(payload: S2CPlayerWorkspaceSnapshotPayload?): Component =
    when {
        payload == null -> Component.translatable("screen.dbe_npc.workspace.player.status.loading_data")
        selectedRow == null -> Component.translatable("screen.dbe_npc.workspace.common.not_selected")
        // A model that is selected but differs from the payload's current model reports "selected"
        // rather than "active".
        activeSection == "model" && selectedModelAsset() != payload.currentModelIndex ->
            Component.translatable("screen.dbe_npc.workspace.player.status.model_selected")
        activeSection == "model" ->
            Component.translatable("screen.dbe_npc.workspace.player.status.model_active")
        activeSection == "animation_graph" && selectedAnimationGraph() != null ->
            Component.translatable("screen.dbe_npc.workspace.player.status.graph_selected")
        // Package rows are tested before tree selection, so they show the saved name instead of a
        // tree name.
        selectedRow?.startsWith("package:") == true ->
            Component.translatable(
                "screen.dbe_npc.workspace.player.status.state_tree_package_selected",
                savedSelectedName()
            )
        selectedTree() != null ->
            Component.translatable("screen.dbe_npc.workspace.player.status.state_tree_selected", selectedTree()?.displayName.orEmpty())
        else -> Component.translatable("screen.dbe_npc.workspace.common.synced")
    }
