/*
 * Registers a data component under the mod's register with id custom_item_model, mapping each item
 * display context to an AnimationItemAnimatable.
 */
package cn.velvatec.animation.registry

import cn.velvatec.animation.AnimationItemAnimatable
import cn.velvatec.npc.DbeNpc
import cn.velvatec.registry.dataComponentBuilder
import com.mojang.serialization.Codec
import net.minecraft.world.item.ItemDisplayContext
import java.util.HashMap

@Suppress("UnstableApiUsage")
object AnimationDataComponents {
    val CUSTOM_ITEM_MODEL = DbeNpc.REGISTER.dataComponentType<HashMap<ItemDisplayContext, AnimationItemAnimatable>> {
        id = "custom_item_model"
        factory = dataComponentBuilder {
            // Codec.unit encodes nothing, so decoding yields the one map instance built here, with
            // initial capacity 6.
            persistent(Codec.unit(HashMap<ItemDisplayContext, AnimationItemAnimatable>(6))).cacheEncoding()
        }
    }

    @JvmStatic
    fun register() = Unit
}
