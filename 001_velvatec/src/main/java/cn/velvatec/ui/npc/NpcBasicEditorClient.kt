/*
 * Handles server payloads on the client. Open requests show NpcBasicEditorScreen only after the
 * client level resolves the payload's entity id to the expected entity type. Settings refreshes
 * write the payload values onto the mob's search config, combat config and attack-damage
 * attribute. Faction library snapshots are forwarded to whichever editor screen is currently open.
 */
package cn.velvatec.ui.npc

import cn.velvatec.npc.client.gui.BasicEditorOpenSnapshot
import cn.velvatec.npc.control.combat_spacing.CombatSpacingService
import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.entity.data.getNpcCombatConfig
import cn.velvatec.npc.entity.data.getNpcSearchConfig
import cn.velvatec.npc.network.editor.basic.S2COpenNpcBasicEditorPayload
import cn.velvatec.npc.network.editor.basic.S2CRefreshNpcBasicSettingsPayload
import cn.velvatec.npc.network.editor.faction.S2CSyncFactionLibraryPayload
import cn.velvatec.npc.network.editor.player.S2COpenPlayerBasicEditorPayload
import cn.velvatec.ui.workspace.DbeWorkspaceTypedShellScreen
import net.minecraft.client.Minecraft
import net.minecraft.world.entity.Mob
import net.minecraft.world.entity.ai.attributes.Attributes
import net.minecraft.world.entity.player.Player
import net.neoforged.neoforge.network.handling.IPayloadContext

object NpcBasicEditorClient {
    fun openEditor(payload: S2COpenNpcBasicEditorPayload, context: IPayloadContext) {
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level ?: return
        val entity = level.getEntity(payload.entityId)
        // The entity is used only as a gate: if it is unloaded or of another type, nothing opens,
        // and the screen is built from the payload snapshot, not from the entity.
        if (entity !is BlankNpcEntity) {
            return
        }
        minecraft.setScreen(NpcBasicEditorScreen(BasicEditorOpenSnapshot.npc(payload)))
    }

    fun openPlayerEditor(payload: S2COpenPlayerBasicEditorPayload, context: IPayloadContext) {
        val minecraft = Minecraft.getInstance()
        val level = minecraft.level ?: return
        val entity = level.getEntity(payload.entityId)
        if (entity !is Player) {
            return
        }
        minecraft.setScreen(NpcBasicEditorScreen(BasicEditorOpenSnapshot.player(payload)))
    }

    fun applyBasicSettingsSnapshot(payload: S2CRefreshNpcBasicSettingsPayload, context: IPayloadContext) {
        // The level comes from the payload context's player, and an id that does not resolve to a
        // Mob leaves everything unchanged.
        val level = context.player().level() ?: return
        val mob = level.getEntity(payload.entityId) as? Mob ?: return
        val searchConfig = mob.getNpcSearchConfig()
        searchConfig.visionFov = payload.visionFov
        searchConfig.visionRange = payload.visionRange
        val combatConfig = mob.getNpcCombatConfig()
        // The attribute is written only when the mob has attack damage. Attack distance goes
        // through CombatSpacingService rather than a config field.
        mob.getAttribute(Attributes.ATTACK_DAMAGE)?.baseValue = payload.attackDamage.toDouble()
        combatConfig.meleeRange = payload.meleeRange
        CombatSpacingService.setAttackDistance(mob, payload.attackDistance)
        combatConfig.baseMeleeInterval = payload.baseMeleeInterval
        combatConfig.replanBackoffTicks = payload.replanBackoffTicks
        combatConfig.attackCooldownTicks = payload.attackCooldownTicks
    }

    fun applyFactionLibrarySnapshot(payload: S2CSyncFactionLibraryPayload, context: IPayloadContext) {
        // With no else branch, the snapshot is dropped when any other screen, or none, is open.
        // The two screen types take it through differently named methods.
        when (val currentScreen = Minecraft.getInstance().screen) {
            is NpcFactionEditorScreen -> currentScreen.applyFactionLibrarySnapshot(payload)
            is DbeWorkspaceTypedShellScreen -> currentScreen.acceptFactionLibrarySnapshot(payload)
        }
    }
}
