package cn.velvatec.model.renderer

import net.minecraft.client.resources.model.BakedModel
import net.minecraft.world.item.ItemDisplayContext

/**
 * An item's baked model that switches with how the item is shown: [itemModel] in menus, on the
 * ground and in item frames, [inHandModel] when it is held or worn.
 */
class ModelPerspectiveBakedModel(
    val itemModel: BakedModel,
    val inHandModel: BakedModel,
) : BakedModel by itemModel {
    /**
     * Every context other than menus, ground and frames gets inHandModel. All other BakedModel
     * calls go to itemModel.
     */
    fun modelFor(context: ItemDisplayContext): BakedModel = when (context) {
        ItemDisplayContext.GUI, ItemDisplayContext.GROUND, ItemDisplayContext.FIXED -> itemModel
        else -> inHandModel
    }
}
