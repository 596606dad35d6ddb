/*
 * Adapts a typed player workspace session for its view: most owner calls forward straight to the
 * session, while refresh reads the session snapshot and rebuilds the binding cards, mounted asset
 * rows, hint, status and action buttons. The active section string ("attributes", "model",
 * "state_tree" or "animation_graph") decides which rows, panels and actions appear. Mounted rows
 * are identified as "section:asset" and compared with the session's selectedMountedRow. Each
 * refresh stores a closure in session.refreshView so the session can redraw the same view later,
 * and calls onRefresh last.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.ui.skill_editor.skillText
import net.minecraft.network.chat.Component

class DbePlayerWorkspacePresenter(
    private val session: DbePlayerWorkspaceTypedSession,
) : DbePlayerWorkspaceTypedOwner {
    /**
     * Called at the very end of refresh, after every view update; the default does nothing.
     */
    var onRefresh: () -> Unit = {}
    override val activeSection: String get() = session.activeSection
    override val nameDraft: String get() = session.nameDraft
    override fun setPack(packId: String) { session.setPack(packId) }
    override fun selectSection(section: String) { session.selectSection(section) }
    override fun selectMountedAsset(rowId: String) { session.selectMountedAsset(rowId) }

    override fun mountedAssetContextActions(rowId: String): List<DbeWorkspaceContextAction> =
        cn.velvatec.ui.workspace.mountedAssetContextActions(session, rowId)

    override fun runMountedAssetContextAction(rowId: String, action: String) = session.runMountedAssetContextAction(rowId, action)
    /**
     * Writes straight into the session without redrawing; the view shows the new value on the next
     * refresh.
     */
    override fun setNameDraft(value: String) { session.nameDraft = value }
    override fun runAction(action: String) { session.runAction(action) }

    override fun refresh(view: DbePlayerWorkspaceTypedView) {
        // Re-registered on every call, so the session always holds a closure for the most recently
        // refreshed view.
        session.refreshView = { refresh(view) }
        // The snapshot may be null; every read below uses ?. and falls back to empty lists, the
        // "default" owner or the unbound label.
        val payload = session.snapshot
        val stateTreeBindings = payload?.stateTreeBindings.orEmpty()
        // Built in the same order as stateTreeBindings, so the state_tree rows below can look up
        // their label by index.
        val mountedStateTrees = stateTreeBindings.map { asset ->
            cn.velvatec.tools.storage.pack.LocalPackAssetIdentity.label(payload?.assetPackId ?: "default", stateTreeBindingLabel(session, asset, payload))
        }
        // The owner comes from currentAnimationGraphId through LocalPackAssetIdentity.owner, and
        // is "default" when that id or its owner is null.
        val mountedAnimationGraph = session.animationGraphBindingLabel(payload)?.let { label ->
            cn.velvatec.tools.storage.pack.LocalPackAssetIdentity.label(payload?.currentAnimationGraphId?.let(cn.velvatec.tools.storage.pack.LocalPackAssetIdentity::owner) ?: "default", label)
        }
        // Only the active section gets rows; "attributes" and any other section get an empty list.
        // A blank or missing id also gives no row, and the model row is left out when
        // currentModelIndex equals vanillaPlayerModelId, even though the model card below still
        // shows that model's label.
        val mountedRows = when (session.activeSection) {
            "animation_graph" -> payload?.currentAnimationGraphId
                ?.takeIf(String::isNotBlank)
                ?.let { asset ->
                    listOf(
                        DbeWorkspaceOptionRow(
                            id = "animation_graph:$asset",
                            value = Component.literal(mountedAnimationGraph ?: ""),
                            selected = session.selectedMountedRow == "animation_graph:$asset",
                        )
                    )
                }.orEmpty()
            "state_tree" -> stateTreeBindings.mapIndexed { index, asset ->
                DbeWorkspaceOptionRow("state_tree:$asset", Component.literal(mountedStateTrees[index]), selected = session.selectedMountedRow == "state_tree:$asset")
            }
            "model" -> payload?.currentModelIndex
                ?.takeIf(String::isNotBlank)
                ?.takeIf { it != session.vanillaPlayerModelId(payload) }
                ?.let { asset ->
                    listOf(
                        DbeWorkspaceOptionRow(
                            id = "model:$asset",
                            value = modelBindingLabel(session, asset, payload),
                            selected = session.selectedMountedRow == "model:$asset",
                        )
                    )
                }.orEmpty()
            else -> emptyList()
        }
        // Local helper, so each card that has no binding gets its own unbound component.
        fun unbound(): Component = Component.translatable("screen.dbe_npc.workspace.common.unbound")
        // Always four cards in this order. The attributes card shows the select/load text whatever
        // the payload holds, and the state tree card joins all labels with "、", so two bindings
        // read "a、b".
        view.replaceBindingCards(this, listOf(
            DbeWorkspaceBindingCard("attributes", Component.literal(skillText("text.profile","属性表").string), Component.literal(skillText("text.select_load","选择 / 加载").string)),
            DbeWorkspaceBindingCard("model", Component.translatable("screen.dbe_npc.workspace.asset.model"), payload?.currentModelIndex?.takeIf { it.isNotBlank() }?.let { modelBindingLabel(session, it, payload) } ?: unbound()),
            DbeWorkspaceBindingCard("state_tree", Component.translatable("screen.dbe_npc.workspace.board.state_tree"), if (mountedStateTrees.isNotEmpty()) Component.literal(mountedStateTrees.joinToString("、")) else unbound()),
            DbeWorkspaceBindingCard("animation_graph", Component.translatable("screen.dbe_npc.workspace.npc.field.animation_graph"), mountedAnimationGraph?.let(Component::literal) ?: unbound()),
        ))
        view.replaceMountedAssets(this, mountedRows)
        view.showAttributes(session.activeSection == "attributes")
        view.showNativePlayer(session.activeSection == "model")
        view.updateModelPreview(true)
        view.updateSelection(cn.velvatec.ui.workspace.selectedTitle(session, payload), session.selectedRow != null)
        // Name editing is enabled only when a row is selected and the section is state_tree or
        // animation_graph.
        view.updateNameDraft(session.nameDraft, session.selectedRow != null && (session.activeSection == "state_tree" || session.activeSection == "animation_graph"))
        // The hint key is built from the section name, so "model" reads
        // screen.dbe_npc.workspace.player.tab_hint.model.
        view.hint.text = if (session.activeSection == "attributes") Component.literal(skillText("text.player_attributes_help", "选择玩家属性表，查看当前资源值与属性值").string)
        else Component.translatable("screen.dbe_npc.workspace.player.tab_hint.${session.activeSection}")
        // The attributes section shows no status text.
        view.panelStatus.text = if (session.activeSection == "attributes") Component.empty() else cn.velvatec.ui.workspace.selectionStatus(session, payload)
        val actions = mutableListOf<Pair<String, Component>>()
        // "model" and "attributes" get no action buttons.
        when (session.activeSection) {
            "state_tree" -> if (session.selectedPackageId() != null && session.selectedTreeId() == null) {
                // A package selected with no tree offers the package actions. This branch is
                // checked before the tree branch, and the no-tree test keeps the two branches
                // apart.
                actions += "create_tree" to Component.translatable("screen.dbe_npc.workspace.common.create")
                actions += "rename_package" to Component.translatable("screen.dbe_npc.workspace.common.rename")
                actions += "copy_package" to Component.translatable("screen.dbe_npc.workspace.common.copy")
                actions += "delete_package" to Component.translatable("screen.dbe_npc.workspace.common.delete")
            } else if (session.selectedTree() != null) {
                actions += "create_tree" to Component.translatable("screen.dbe_npc.workspace.common.create")
                actions += "open_tree" to Component.translatable("screen.dbe_npc.workspace.common.open")
                actions += "rename_tree" to Component.translatable("screen.dbe_npc.workspace.common.rename")
                actions += "copy_tree" to Component.translatable("screen.dbe_npc.workspace.common.copy")
                actions += "delete_tree" to Component.translatable("screen.dbe_npc.workspace.common.delete")
            } else {
                // With neither a package-only selection nor a selected tree, the only action is
                // creating a package.
                actions += "create_package" to Component.translatable("screen.dbe_npc.workspace.common.create")
            }
            "animation_graph" -> {
                actions += "create_graph" to Component.translatable("screen.dbe_npc.workspace.common.create")
                // Create is always offered; open, rename, copy and delete need a selected graph.
                if (session.selectedAnimationGraph() != null) {
                    actions += "open_graph" to Component.translatable("screen.dbe_npc.workspace.common.open")
                    actions += "rename_graph" to Component.translatable("screen.dbe_npc.workspace.common.rename")
                    actions += "copy_graph" to Component.translatable("screen.dbe_npc.workspace.common.copy")
                    actions += "delete_graph" to Component.translatable("screen.dbe_npc.workspace.common.delete")
                }
            }
        }
        // Each button sends its action key to session.runAction, the same path that runAction
        // above uses.
        view.replaceActions(actions, session::runAction)
        onRefresh()
    }
}
