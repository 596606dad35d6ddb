/*
 * Keeps pairs of an item model id and its in-hand model id, and hands the list to a posted event
 * when items register so other code can add to it. The in-hand ids are then registered as extra
 * models. After baking, each item model is wrapped together with its in-hand model. register must
 * add these listeners to the bus before those events fire.
 */
package cn.velvatec.model.registry

import cn.velvatec.model.renderer.ModelPerspectiveBakedModel
import net.minecraft.client.resources.model.ModelResourceLocation
import net.minecraft.core.registries.Registries
import net.neoforged.bus.api.IEventBus
import net.neoforged.fml.ModLoader
import net.neoforged.neoforge.client.event.ModelEvent
import net.neoforged.neoforge.registries.RegisterEvent

/**
 * 模型物品注册支持。
 * 它会在物品注册时让其它模块登记物品模型与对应的手持模型；
 * 模型烘焙完成后，再把两套模型包装成同一个物品的显示感知模型；
 * 额外模型注册阶段则会注册这些手持模型。
 */
object ModelItemRegistration {
    private val perspectiveModelList = mutableListOf<Pair<ModelResourceLocation, ModelResourceLocation>>()

    private fun registerItems(event: RegisterEvent) {
        if (event.registryKey == Registries.ITEM) ModLoader.postEvent(
            ModelItemInHandRegistrationEvent(perspectiveModelList)
        )
    }

    private fun onBaked(event: ModelEvent.BakingCompleted) {
        val models = event.modelBakery.bakedTopLevelModels
        perspectiveModelList.forEach { (id, inHandId) ->
            val bakedModel = models[id] ?: return@forEach
            // Pairs whose item model was not baked are skipped. The in-hand model must exist, or
            // the !! assertion throws.
            models[id] = ModelPerspectiveBakedModel(bakedModel, models[inHandId]!!)
        }
    }

    private fun registerAdditional(event: ModelEvent.RegisterAdditional) {
        perspectiveModelList.forEach { (_, inHandId) ->
            event.register(inHandId)
        }
    }

    @JvmStatic
    fun register(bus: IEventBus) {
        bus.addListener(ModelItemRegistration::onBaked)
        bus.addListener(ModelItemRegistration::registerAdditional)
        bus.addListener(ModelItemRegistration::registerItems)
    }
}
