/*
 * Adapts a typed player workspace session to the workspace owner interface by sending edits,
 * section changes and row selections to the session. It also rebuilds the view from the session's
 * snapshot. Each refresh reads the snapshot once, labels state trees and the animation graph with
 * their owning pack, and builds binding cards and mounted-asset rows for the active section. It
 * then pushes visibility, selection, name draft, hint, status and create-action state to the view.
 * Refresh registers itself as the session's refreshView, so later session changes redraw the same
 * view, and then calls onRefresh.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.tools.editor.workspace.DbePlayerWorkspaceTypedSession
import cn.velvatec.tools.storage.pack.LocalPackAssetIdentity
import cn.velvatec.ui.skill_editor.skillText

import net.minecraft.network.chat.Component

/**
 * contextAction receives the mounted row id and the action name, in that order.
 */
internal class DbePlayerWorkspacePresenter(
    private val session: DbePlayerWorkspaceTypedSession,
    private val contextAction: (String, String) -> Unit
) : DbePlayerWorkspaceTypedOwner {
    /**
     * Called once at the end of every refresh, after all view updates. Defaults to a no-op.
     */
    var onRefresh: () -> Unit = {}
    /**
     * When non-null, takes over create_graph, create_tree and create_package from runAction.
     */
    var createAction: ((String) -> Unit)? = null

    override val activeSection: String
        get() = session.activeSection

    /**
     * The draft lives in the session, so every presenter on the same session sees the same text.
     */
    override var nameDraft: String
        get() = session.nameDraft
        set(value) = session.setNameDraft(value)

    override fun setPack(packId: String) {
        session.setPack(packId)
    }

    override fun selectSection(section: String) {
        session.selectSection(section)
    }

    override fun selectMountedAsset(rowId: String) {
        session.selectMountedAsset(rowId)
    }

    override fun mountedAssetContextActions(rowId: String): List<DbeWorkspaceContextAction> {
        return session.mountedAssetContextActions(rowId)
    }

    /**
     * Rows the session does not report as mounted are dropped silently, so contextAction never
     * sees them.
     */
    override fun runMountedAssetContextAction(rowId: String, action: String) {
        if (session.isMountedRow(rowId)) {
            contextAction(rowId, action)
        }
    }

    /**
     * Every other action, and create actions while createAction is null, goes to
     * session.runAction.
     */
    override fun runAction(action: String) {
        // Create actions go to the external handler when one is set
        if (action in setOf("create_graph", "create_tree", "create_package") && createAction != null) {
            createAction?.invoke(action)
        } else {
            session.runAction(action)
        }
    }

    override fun refresh(view: DbePlayerWorkspaceTypedView) {
        // Re-run this refresh whenever the session asks for a redraw
        session.refreshView = { refresh(view) }
        // summary may be null. Then there are no state trees and no mounted rows, and owner
        // lookups fall back to "default".
        val summary = session.snapshot
        // Keeps the binding order, so mountedRows can look up the label by the same index.
        val stateTrees = summary?.stateTreeBindings.orEmpty().map {
            val ownerPackId = LocalPackAssetIdentity.owner(it) ?: "default"
            LocalPackAssetIdentity.label(ownerPackId, session.stateTreeBindingLabel(it, summary))
        }
        val animationGraph = session.animationGraphBindingLabel(summary)?.let {
            val ownerPackId = summary?.currentAnimationGraphId?.let(LocalPackAssetIdentity::owner)
                ?: "default"
            LocalPackAssetIdentity.label(ownerPackId, it)
        }
        // Row ids take the form section:assetId, for example "model:abc". Blank ids give no row. A
        // model equal to vanillaPlayerModelId is not listed, and unknown sections give an empty
        // list.
        val mountedRows = when (session.activeSection) {
            "state_tree" -> summary?.stateTreeBindings.orEmpty().mapIndexed { index, treeId ->
                DbeWorkspaceOptionRow(
                    "state_tree:$treeId",
                    Component.literal(stateTrees[index]),
                    selected = session.selectedMountedRow == "state_tree:$treeId"
                )
            }
            "animation_graph" -> summary?.currentAnimationGraphId?.takeIf(String::isNotBlank)?.let { graphId ->
                listOf(
                    DbeWorkspaceOptionRow(
                        "animation_graph:$graphId",
                        Component.literal(animationGraph.orEmpty()),
                        selected = session.selectedMountedRow == "animation_graph:$graphId"
                    )
                )
            }.orEmpty()
            "model" -> summary?.currentModelIndex?.takeIf(String::isNotBlank)
                ?.takeIf { it != session.vanillaPlayerModelId(summary) }
                ?.let { modelId ->
                    listOf(
                        DbeWorkspaceOptionRow(
                            "model:$modelId",
                            session.modelBindingLabel(modelId, summary),
                            selected = session.selectedMountedRow == "model:$modelId"
                        )
                    )
                }.orEmpty()
            else -> emptyList()
        }
        // The four cards always appear in this order. A missing model, tree or graph shows the
        // shared unbound text.
        view.replaceBindingCards(
            this,
            listOf(
                DbeWorkspaceBindingCard(
                    "attributes",
                    Component.literal(skillText("text.profile", "属性表").string),
                    Component.literal(skillText("text.select_load", "选择 / 加载").string)
                ),
                DbeWorkspaceBindingCard(
                    "model",
                    Component.translatable("screen.dbe_npc.workspace.asset.model"),
                    summary?.currentModelIndex?.takeIf(String::isNotBlank)
                        ?.let { session.modelBindingLabel(it, summary) }
                        ?: Component.translatable("screen.dbe_npc.workspace.common.unbound")
                ),
                DbeWorkspaceBindingCard(
                    "state_tree",
                    Component.translatable("screen.dbe_npc.workspace.board.state_tree"),
                    if (stateTrees.isEmpty()) {
                        Component.translatable("screen.dbe_npc.workspace.common.unbound")
                    } else {
                        // Several trees are joined with 、, so labels "a" and "b" show as "a、b".
                        Component.literal(stateTrees.joinToString("、"))
                    }
                ),
                DbeWorkspaceBindingCard(
                    "animation_graph",
                    Component.translatable("screen.dbe_npc.workspace.npc.field.animation_graph"),
                    animationGraph?.let(Component::literal) ?: Component.translatable("screen.dbe_npc.workspace.common.unbound")
                )
            )
        )
        view.replaceMountedAssets(this, mountedRows)
        view.showAttributes(session.activeSection == "attributes")
        view.showNativePlayer(session.activeSection == "model")
        // Always passes true, whatever the active section.
        view.updateModelPreview(true)
        view.updateSelection(
            session.selectedTitle(summary),
            session.selectedRow != null
        )
        // The draft is editable only when a row is selected in the state_tree or animation_graph
        // section.
        view.updateNameDraft(
            session.nameDraft,
            session.selectedRow != null && session.activeSection in setOf("state_tree", "animation_graph")
        )
        // The attributes section uses skillText. Other sections use a key that ends in the section
        // name, for example tab_hint.model.
        view.hint.text = if (session.activeSection == "attributes") {
            Component.literal(
                skillText(
                    "text.player_attributes_help",
                    "选择玩家属性表，查看当前资源值与属性值"
                ).string
            )
        } else {
            Component.translatable("screen.dbe_npc.workspace.player.tab_hint.${session.activeSection}")
        }
        // The attributes section clears the status line.
        view.panelStatus.text = if (session.activeSection == "attributes") {
            Component.empty()
        } else {
            session.selectionStatus(summary)
        }
        // In state_tree, create_tree is offered only when a package is selected, and
        // create_package otherwise. The handler given is session::runAction, so this button does
        // not go through createAction.
        view.updateCreateAction(
            when (session.activeSection) {
                "state_tree" -> if (session.selectedPackageId() != null) "create_tree" else "create_package"
                "animation_graph" -> "create_graph"
                else -> null
            },
            session::runAction
        )
        onRefresh()
    }
}
