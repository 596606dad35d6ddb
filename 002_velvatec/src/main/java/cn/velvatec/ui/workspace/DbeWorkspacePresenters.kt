/*
 * Extension functions on the NPC and player workspace sessions that turn session state and the
 * snapshot payload into UI text: option rows, context actions, binding labels, detail lines,
 * titles and status lines. Where a display name is missing or blank, most of them show the id with
 * its prefix stripped. A null payload or snapshot gives empty lists or fallback text rather than
 * failing.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.animation_graph.validation.GraphValidationMessages
import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.npc.network.editor.player.S2CPlayerWorkspaceSnapshotPayload
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.editor.workspace.DbeWorkspaceTreeItemKind
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import net.minecraft.network.chat.Component

/**
 * A null snapshot gives no rows; a blank display name shows the faction id, and a row is marked
 * selected when its id equals factionManagerSelectedId.
 */
internal fun DbeNpcWorkspaceTypedSession.factionManagerRows(): List<DbeWorkspaceOptionRow> = snapshot?.factions.orEmpty().map { row ->
    DbeWorkspaceOptionRow(row.id, Component.literal(row.displayName.ifBlank { row.id }), Component.literal(row.id), row.id == factionManagerSelectedId)
}

/**
 * The action id carries the faction id after the select_faction: prefix.
 */
internal fun DbeNpcWorkspaceTypedSession.factionActions(): List<DbeWorkspaceContextAction> = snapshot?.factions.orEmpty()
    .map { row -> DbeWorkspaceContextAction("select_faction:${row.id}", Component.literal(row.displayName.ifBlank { row.id })) }

/**
 * Only rows that are mounted and prefixed state_tree: or animation_graph: get asset actions; any
 * other row gets none.
 */
internal fun DbePlayerWorkspaceTypedSession.mountedAssetContextActions(rowId: String): List<DbeWorkspaceContextAction> = when {
    rowId.startsWith("state_tree:") && isMountedRow(rowId) -> dbeWorkspaceAssetContextActions(DbeWorkspaceTreeItemKind.STATE_TREE)
    rowId.startsWith("animation_graph:") && isMountedRow(rowId) -> dbeWorkspaceAssetContextActions(DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT)
    else -> emptyList()
}

internal fun DbePlayerWorkspaceTypedSession.stateTreeBindingLabel(
    id: String,
    payload: S2CPlayerWorkspaceSnapshotPayload?,
): String {
    // The session's trees are searched before the payload's, so the first match wins; with no
    // usable name, "pack:trees/idle" and "pack:idle" both show as "idle".
    val match = (availableStateTrees(payload) + payload?.availableStateTrees.orEmpty()).firstOrNull { it.id == id }
    val name = match?.displayName
    return if (name.isNullOrBlank()) id.substringAfterLast('/').substringAfterLast(':') else name
}

// Built-in models carry a translation key as their display name; everything else is shown verbatim.
private fun modelDisplayName(displayName: String): Component = if (displayName in setOf(
        "screen.dbe_npc.workspace.player.model.vanilla",
        "screen.dbe_npc.workspace.player.model.animated_vanilla",
    )
) {
    Component.translatable(displayName)
} else {
    Component.literal(displayName)
}

internal fun DbePlayerWorkspaceTypedSession.modelBindingLabel(id: String, payload: S2CPlayerWorkspaceSnapshotPayload?): Component {
    val model = payload?.models.orEmpty().firstOrNull { it.modelIndex == id }
    val name = model?.displayName?.let(::modelDisplayName)
        ?: Component.literal(id.substringAfterLast(':'))
    // The vanilla and animated player models keep their plain name; every other model is labelled
    // with its pack, and "default" is used when the payload is null.
    return if (id == vanillaPlayerModelId(payload) || id == ModelDefaultHumanoid.animatedPlayerIndex.toString()) {
        name
    } else {
        Component.literal(LocalPackAssetIdentity.label(payload?.assetPackId ?: "default", LocalPackAssetIdentity.display(name.string)))
    }
}

internal fun DbePlayerWorkspaceTypedSession.packAssetDetail(
    kind: DbeWorkspaceTreeItemKind,
    assetId: String,
): Component {
    val bound = isPackAssetActive(kind, assetId)
    // Validation errors are gathered only for animation blueprints with a matching graph entry;
    // other kinds never report errors.
    val errors = when (kind) {
        DbeWorkspaceTreeItemKind.ANIMATION_BLUEPRINT -> graphEntries().firstOrNull { it.graphId == assetId }?.let { animationGraphErrors(it) }.orEmpty()
        else -> emptyList()
    }
    val validation = Component.literal(GraphValidationMessages.summary(errors))
    // A bound asset with errors joins both parts with " · "; an unbound asset with no errors shows
    // nothing.
    return when {
        bound && errors.isNotEmpty() -> Component.translatable("screen.dbe_npc.workspace.pack.asset.bound").append(" · ").append(validation)
        bound -> Component.translatable("screen.dbe_npc.workspace.pack.asset.bound")
        errors.isNotEmpty() -> validation
        else -> Component.empty()
    }
}

/**
 * A null title from any section, including an unknown one, falls back to the not-selected text.
 */
internal fun DbePlayerWorkspaceTypedSession.selectedTitle(payload: S2CPlayerWorkspaceSnapshotPayload?): Component = when (activeSection) {
    "state_tree" -> selectedTree()?.displayName?.let { Component.literal(it) }
    "animation_graph" -> selectedAnimationGraph()?.let {
        // A blank graph name shows the last path segment of the graph id.
        Component.literal(it.displayName.ifBlank { it.graphId.substringAfterLast('/') })
    }
    "model" -> selectedModelAsset()?.let {
        payload?.models.orEmpty().firstOrNull { model -> model.modelIndex == it }?.displayName?.let(::modelDisplayName)
            ?: Component.literal(it.substringAfterLast(':'))
    }
    else -> null
} ?: Component.translatable("screen.dbe_npc.workspace.common.not_selected")

/**
 * Branch order matters: with a null payload nothing else is checked, which lets later branches
 * read currentModelIndex directly, and package rows are matched before a plain tree selection.
 */
internal fun DbePlayerWorkspaceTypedSession.selectionStatus(payload: S2CPlayerWorkspaceSnapshotPayload?): Component = when {
    payload == null -> Component.translatable("screen.dbe_npc.workspace.player.status.loading_data")
    selectedRow == null -> Component.translatable("screen.dbe_npc.workspace.common.not_selected")
    // In the model section, a selection that differs from the current model reads as selected
    // rather than active.
    activeSection == "model" && selectedModelAsset() != payload.currentModelIndex -> Component.translatable("screen.dbe_npc.workspace.player.status.model_selected")
    activeSection == "model" -> Component.translatable("screen.dbe_npc.workspace.player.status.model_active")
    activeSection == "animation_graph" && selectedAnimationGraph() != null -> Component.translatable("screen.dbe_npc.workspace.player.status.graph_selected")
    selectedRow?.startsWith("package:") == true -> Component.translatable("screen.dbe_npc.workspace.player.status.state_tree_package_selected", savedSelectedName())
    selectedTree() != null -> Component.translatable("screen.dbe_npc.workspace.player.status.state_tree_selected", selectedTree()?.displayName.orEmpty())
    else -> Component.translatable("screen.dbe_npc.workspace.common.synced")
}
