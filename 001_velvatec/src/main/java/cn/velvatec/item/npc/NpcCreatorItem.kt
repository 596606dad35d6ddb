/*
 * On the server, this item creates a new entity and places it at the block next to the clicked
 * face. The yaw is the player's plus 180 degrees, so the NPC faces the player. Any exception from
 * creating or placing the entity is shown to the player as a chat message.
 */
package cn.velvatec.item.npc

import cn.velvatec.npc.server.preset.NpcLocalFileService
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionResult
import net.minecraft.world.item.Item
import net.minecraft.world.item.context.UseOnContext
import net.minecraft.world.phys.Vec3

/**
 * Used on a block, places a new blank NPC on the clicked face, facing the player.
 */
class NpcCreatorItem(properties: Properties) : Item(properties) {
    override fun useOn(context: UseOnContext): InteractionResult {
        val player = context.player as? ServerPlayer ?: return InteractionResult.sidedSuccess(context.level.isClientSide)
        val pos = context.clickedPos.relative(context.clickedFace)
        // A failure in either call is caught here, and the item returns CONSUME whether or not
        // placement worked.
        runCatching {
            val loaded = NpcLocalFileService.createNewEntity(player)
            // Adding 0.5 to x and z centres the NPC on the block, and y is the block's bottom
            // face. For example, pos (3, 64, -2) gives (3.5, 64.0, -1.5).
            NpcLocalFileService.placeTemplateEntity(
                player,
                loaded,
                Vec3(pos.x + 0.5, pos.y.toDouble(), pos.z + 0.5),
                player.yRot + 180.0F,
            )
        }.onFailure { error ->
            player.sendSystemMessage(Component.literal(error.message ?: error.javaClass.simpleName))
        }
        return InteractionResult.CONSUME
    }
}
