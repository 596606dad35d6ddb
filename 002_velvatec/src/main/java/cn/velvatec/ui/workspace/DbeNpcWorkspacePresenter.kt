/*
 * Adapts DbeNpcWorkspaceTypedSession to the DbeNpcWorkspaceTypedOwner interface. Nearly every
 * member forwards straight to the session. refresh is the one that does work: it reads the
 * session's state and pushes tabs, detail fields, the faction manager and the action buttons into
 * the view. It also registers itself as the session's redraw callback, so later session changes
 * can repaint the same view.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload
import cn.velvatec.tools.editor.workspace.DbeNpcWorkspaceTypedSession
import net.minecraft.network.chat.Component

internal class DbeNpcWorkspacePresenter(
    private val session: DbeNpcWorkspaceTypedSession
) : DbeNpcWorkspaceTypedOwner {
    override val activeSection: String get() = session.activeSection

    override fun selectSection(section: String) = session.selectSection(section)

    override fun modelOptions(): List<NpcModelOptionPayload> = session.modelOptions()

    override fun selectModel(modelIndex: String) = session.selectModel(modelIndex)

    override fun basicDraft(field: String): String = session.basicDraft(field)

    override fun setBasicDraft(field: String, value: String) = session.setBasicDraft(field, value)

    override fun factionActions(): List<DbeWorkspaceContextAction> = session.factionActions()

    override fun isFactionManagerOpen(): Boolean = session.isFactionManagerOpen

    override fun factionManagerRows(): List<DbeWorkspaceOptionRow> = session.factionManagerRows()

    override fun factionManagerDraftName(): String = session.factionManagerDraftName()

    override fun setFactionManagerDraftName(value: String) {
        session.setFactionManagerDraftName(value)
    }

    override fun selectFactionManagerFaction(factionId: String) =
        session.selectFactionManagerFaction(factionId)

    override fun runFactionManagerAction(action: String) = session.runFactionManagerAction(action)

    override fun runAction(action: String) = session.runAction(action)

    override fun refresh(view: DbeNpcWorkspaceTypedView) {
        // The callback holds this view; each refresh call overwrites it, so the view passed to the
        // most recent refresh receives later redraws.
        session.refreshView = { refresh(view) }
        view.replaceTabs(
            this,
            listOf(
                "appearance" to Component.translatable("screen.dbe_npc.workspace.npc.tab.appearance"),
                "attributes" to Component.translatable("screen.dbe_npc.workspace.npc.tab.attributes"),
                "ai" to Component.translatable("screen.dbe_npc.workspace.npc.tab.ai"),
                "equipment" to Component.translatable("screen.dbe_npc.workspace.npc.tab.equipment"),
                "advanced" to Component.translatable("screen.dbe_npc.workspace.npc.tab.advanced")
            )
        )
        // The snapshot is read once. When it is null, the details receive false, the name falls
        // back to "not selected", and only the "create" action is offered.
        val snapshot = session.snapshot
        val activeSection = session.activeSection
        view.refreshDetails(
            this,
            activeSection,
            snapshot != null,
            snapshot?.name?.takeIf { it.isNotBlank() }?.let(Component::literal)
                ?: Component.translatable("screen.dbe_npc.workspace.common.not_selected"),
            session.basicError,
            session.currentModelId() ?: "",
            snapshot?.currentAnimationGraphId ?: "",
            session.draftFactionId.ifBlank { snapshot?.factionId ?: "" },
            session.modelOptions(),
            session.draftStateTrees,
            when (session.sourceKind) {
                "draft" -> Component.translatable("screen.dbe_npc.workspace.npc.source.draft")
                "template" -> Component.translatable("screen.dbe_npc.workspace.npc.source.template")
                else -> Component.translatable("screen.dbe_npc.workspace.npc.source.placed")
            },
            session.sourceId,
            session.isDirty,
            session.sourceKind == "entity" && snapshot != null && snapshot.entityId > 0
        )
        view.refreshFactionManager(this)
        view.replaceActions(
            buildList {
                add("create" to Component.translatable("screen.dbe_npc.workspace.common.create"))
                if (snapshot != null) {
                    add("generate" to Component.translatable("screen.dbe_npc.workspace.npc.generate"))
                    add("copy" to Component.translatable("screen.dbe_npc.workspace.common.copy"))
                    add("delete" to Component.translatable("screen.dbe_npc.workspace.common.delete"))
                    // The save label gets a trailing " *" while the session is dirty; button
                    // clicks go directly to session.runAction.
                    add("save_basic" to Component.translatable("screen.dbe_npc.workspace.action.save").copy()
                        .append(if (session.isDirty) " *" else ""))
                }
            },
            session::runAction
        )
    }
}
