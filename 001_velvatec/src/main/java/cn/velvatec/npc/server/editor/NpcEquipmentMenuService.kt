package cn.velvatec.npc.server.editor

import cn.velvatec.npc.entity.inventory.NpcEquipmentMenu
import cn.velvatec.npc.network.editor.equipment.C2SOpenEquipmentMenu
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.SimpleMenuProvider
import net.minecraft.world.entity.Mob
import net.neoforged.neoforge.network.handling.IPayloadContext

/**
 * Opens the equipment menu of an NPC for an editor. The menu data starts with the NPC's entity id,
 * which the client menu factory (NpcMenus) reads back.
 */
object NpcEquipmentMenuService {
    fun handle(payload: C2SOpenEquipmentMenu, context: IPayloadContext) {
        val player = context.player() as? ServerPlayer ?: return
        // A player without edit permission gets no menu and no reply.
        if (!DbeEditorPermissions.canEdit(player)) return
        // Only entities in the player's own level are found. An id from another level, or one that
        // is not a Mob, ends here silently.
        val npc = player.level().getEntity(payload.entityId) as? Mob ?: return
        player.openMenu(
            SimpleMenuProvider({ windowId, inventory, _ -> NpcEquipmentMenu(windowId, inventory, npc) }, npc.displayName),
        ) { buf -> buf.writeVarInt(npc.id) }
    }
}
