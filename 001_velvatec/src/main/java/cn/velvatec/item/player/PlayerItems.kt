/*
 * Declares the two wand items through DbeNpc.REGISTER. Each is a single-stack, uncommon item built
 * by its factory lambda. register only touches both properties, so calling it initialises this
 * object and runs both item declarations.
 */
package cn.velvatec.item.player

import cn.velvatec.npc.DbeNpc
import kotlin.jvm.JvmStatic
import net.minecraft.world.item.Item
import net.minecraft.world.item.Rarity
import net.neoforged.neoforge.registries.DeferredHolder

/**
 * 玩家物品注册集合。
 */
object PlayerItems {
    /**
     * 模型切换棒，用于打开模型选择 UI。
     */
    @JvmStatic
    val MODEL_SWITCH: DeferredHolder<Item, ModelSwitchWandItem> = DbeNpc.REGISTER.item {
        id = "model_switch"
        factory = {
            val properties = Item.Properties()
                .stacksTo(1)
                .rarity(Rarity.UNCOMMON)
            ModelSwitchWandItem(properties)
        }
    }

    /**
     * 玩家编辑器棒，用于打开玩家基础编辑器。
     */
    @JvmStatic
    val PLAYER_EDITOR: DeferredHolder<Item, PlayerEditorWandItem> = DbeNpc.REGISTER.item {
        id = "player_editor"
        factory = {
            val properties = Item.Properties()
                .stacksTo(1)
                .rarity(Rarity.UNCOMMON)
            PlayerEditorWandItem(properties)
        }
    }

    /**
     * Reading each property forces this object's initialiser, which performs the REGISTER.item
     * calls. Without it, nothing is declared until some other code reads these fields.
     */
    @JvmStatic
    fun register() {
        MODEL_SWITCH
        PLAYER_EDITOR
    }
}
