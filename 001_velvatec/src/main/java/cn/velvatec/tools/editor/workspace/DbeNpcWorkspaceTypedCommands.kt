/*
 * Declares the commands the typed NPC workspace issues: saving and live-syncing editable settings,
 * template actions keyed by a pack id plus a template id, faction writes keyed by a faction id,
 * status messages, and guarded context switches.
 */
package cn.velvatec.tools.editor.workspace

import cn.velvatec.npc.network.ui.NpcEditableSettingsPayload
import net.minecraft.network.chat.Component

/** NPC typed workspace 的命令入口。 */
internal interface DbeNpcWorkspaceTypedCommands {
    fun saveBasic(settings: NpcEditableSettingsPayload)

    /**
     * Unlike saveBasic, this carries a dirty flag alongside the settings.
     */
    fun syncLive(settings: NpcEditableSettingsPayload, dirty: Boolean)

    fun showStatus(message: Component)

    fun openTemplate(packId: String, templateId: String)

    fun beginDraft()

    fun beginPlacement(packId: String, templateId: String, settings: NpcEditableSettingsPayload)

    fun copyTemplate(packId: String, templateId: String, settings: NpcEditableSettingsPayload)

    fun deleteTemplate(packId: String, templateId: String)

    // 阵营管理写入口。
    fun createFaction(factionId: String, displayName: String)

    fun renameFaction(factionId: String, displayName: String)

    fun deleteFaction(factionId: String, replacementFactionId: String)

    fun cycleFactionPlayerRelation(factionId: String, relation: String)

    /** 打开装备部分。 */
    fun openEquipment()

    /** 请求切换上下文，切换时执行 [action]。 */
    fun requestContextChange(action: () -> Unit)

}
