/*
 * Both interactions lead to open(), which checks edit permission and then sends the template
 * screen payload. Using the wand on an NPC passes that NPC's id, no spawn position and its source
 * template id as the suggestion. Using it on a block passes -1 as the entity id and the block next
 * to the clicked face, with an empty suggestion.
 */
package cn.velvatec.item.npc

import cn.velvatec.npc.entity.BlankNpcEntity
import cn.velvatec.npc.network.preset.S2COpenNpcCopyWandScreenPayload
import cn.velvatec.npc.network.preset.npcTemplateOptions
import cn.velvatec.npc.server.editor.DbeEditorPermissions
import cn.velvatec.npc.server.preset.NpcLocalFileService
import net.minecraft.core.BlockPos
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResult
import net.minecraft.world.entity.LivingEntity
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.context.UseOnContext
import net.neoforged.neoforge.network.PacketDistributor

/**
 * Used on a blank NPC, opens the template screen to save it; used on a block, opens it to load a
 * template there. The server sends the screen with the current template list.
 */
class NpcCopyWandItem(properties: Properties) : Item(properties) {
    override fun interactLivingEntity(stack: ItemStack, player: Player, target: LivingEntity, hand: InteractionHand): InteractionResult {
        // PASS on any other entity lets normal interaction with that entity continue.
        val npc = target as? BlankNpcEntity ?: return InteractionResult.PASS
        // On the client side the wand reports SUCCESS without sending anything, because only the
        // server opens the screen.
        val serverPlayer = player as? ServerPlayer ?: return InteractionResult.SUCCESS
        // The suggested id is the template this NPC came from, or empty if it has none.
        open(serverPlayer, npc.id, null, NpcLocalFileService.sourceTemplateId(npc).orEmpty())
        return InteractionResult.CONSUME
    }

    override fun useOn(context: UseOnContext): InteractionResult {
        val player = context.player as? ServerPlayer ?: return InteractionResult.sidedSuccess(context.level.isClientSide)
        // -1 stands for "no target entity", so the screen loads a template at spawnPos instead of
        // saving an NPC.
        open(player, -1, context.clickedPos.relative(context.clickedFace), "")
        return InteractionResult.CONSUME
    }

    private fun open(player: ServerPlayer, targetEntityId: Int, spawnPos: BlockPos?, suggestedId: String) {
        // Without edit permission nothing is sent, but both callers still return CONSUME.
        if (!DbeEditorPermissions.canEdit(player)) return
        PacketDistributor.sendToPlayer(
            player,
            S2COpenNpcCopyWandScreenPayload(targetEntityId, spawnPos, suggestedId, npcTemplateOptions()),
        )
    }
}
