/*
 * Defines a wand item that opens the model selection screen on the client when used. It reports a
 * sided success on both client and server. Its companion builds the selectable model list from the
 * vanilla player index plus registered origins, then filters and sorts it.
 */
package cn.velvatec.item.player

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import cn.velvatec.model.origin.ModelOrigin
import net.minecraft.network.chat.Component
import net.minecraft.world.InteractionHand
import net.minecraft.world.InteractionResultHolder
import net.minecraft.world.entity.player.Player
import net.minecraft.world.item.Item
import net.minecraft.world.item.ItemStack
import net.minecraft.world.item.TooltipFlag
import net.minecraft.world.level.Level

/**
 * 模型切换棒。
 *
 * 右键时客户端打开模型选择界面。
 */
class ModelSwitchWandItem(properties: Properties) : Item(properties) {

    override fun use(level: Level, player: Player, usedHand: InteractionHand): InteractionResultHolder<ItemStack> {
        val stack = player.getItemInHand(usedHand)
        // Only the client opens the screen; on the server this branch is skipped.
        if (level.isClientSide) {
            ModelSwitchScreenOpener.open(player)
        }
        // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide)
    }

    override fun appendHoverText(
        stack: ItemStack,
        context: TooltipContext,
        tooltipComponents: MutableList<Component>,
        tooltipFlag: TooltipFlag
    ) {
        tooltipComponents.add(Component.translatable("item.dbe_npc.model_switch.tooltip"))
        super.appendHoverText(stack, context, tooltipComponents, tooltipFlag)
    }

    companion object {
        /**
         * 可切换模型列表：原版玩家模型与已注册模型中类型为 `entity` 的条目，
         * 去重并排除内部玩家身体变体后按名称排序。
         */
        fun getAvailableModels(): List<ModelIndex> {
            // Duplicates are removed before filtering, so a vanilla index that is also an ORIGINS
            // key appears once. Sorting by toString gives alphabetical order.
            return (listOf(ModelDefaultHumanoid.playerVanillaIndex) + ModelOrigin.ORIGINS.keys)
                .distinct()
                .filter { it.type == "entity" }
                .filterNot(ModelDefaultHumanoid::isInternalPlayerBodyVariant)
                .sortedBy(ModelIndex::toString)
        }
    }
}
