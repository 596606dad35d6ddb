/*
 * Defines the contract between the NPC workspace view and its owner. It covers section selection,
 * model options and model choice, basic-field drafts keyed by field name, and faction context
 * actions. It also covers faction-manager state (open flag, rows, draft name, selected faction)
 * and named actions dispatched as strings.
 */
package cn.velvatec.ui.workspace

import cn.velvatec.npc.network.editor.basic.NpcModelOptionPayload

internal interface DbeNpcWorkspaceTypedOwner {
    val activeSection: String

    fun refresh(view: DbeNpcWorkspaceTypedView)

    fun selectSection(section: String)

    fun modelOptions(): List<NpcModelOptionPayload>

    fun selectModel(modelIndex: String)

    fun basicDraft(field: String): String

    fun setBasicDraft(field: String, value: String)

    fun factionActions(): List<DbeWorkspaceContextAction>

    fun isFactionManagerOpen(): Boolean

    fun factionManagerRows(): List<DbeWorkspaceOptionRow>

    fun factionManagerDraftName(): String

    fun setFactionManagerDraftName(value: String)

    fun selectFactionManagerFaction(factionId: String)

    fun runFactionManagerAction(action: String)

    fun runAction(action: String)
}
