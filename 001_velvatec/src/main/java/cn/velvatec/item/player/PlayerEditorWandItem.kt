/*
 * Defines a wand item that opens the basic player editor on the server when used. use passes the
 * ServerPlayer to PlayerBasicEditorService and returns a sided success. The tooltip adds one
 * translated line before the default text.
 */
package cn.velvatec.item.player

import cn.velvatec.npc.server.editor.PlayerBasicEditorService
import net.minecraft.network.chat.Component
import net.minecraft.server.level.ServerPlayer
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

/**
 * 玩家编辑器棒。
 *
 * 右键时在服务端为玩家打开玩家基础编辑器。
 */
class PlayerEditorWandItem(properties: Properties = Properties()) : Item(properties) {

    override fun use(level: Level, player: Player, usedHand: InteractionHand): InteractionResultHolder<ItemStack> {
        val stack = player.getItemInHand(usedHand)
        // The is-check smart-casts player to ServerPlayer for the service call. On the client
        // nothing is opened, and a non-ServerPlayer server player is ignored.
        if (!level.isClientSide && player is ServerPlayer) {
            PlayerBasicEditorService.openEditor(player)
        }
        // The client gets SUCCESS and the server gets CONSUME.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide)
    }

    override fun appendHoverText(
        stack: ItemStack,
        context: TooltipContext,
        tooltipComponents: MutableList<Component>,
        tooltipFlag: TooltipFlag
    ) {
        tooltipComponents.add(Component.translatable("item.dbe_npc.player_editor.tooltip"))
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag)
    }
}
