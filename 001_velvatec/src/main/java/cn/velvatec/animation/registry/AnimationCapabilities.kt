/*
 * Defines a NeoForge item capability through which items expose an AnimationItemAnimatable,
 * queried with a Level as context.
 */
package cn.velvatec.animation.registry

import cn.velvatec.animation.AnimationItemAnimatable
import cn.velvatec.npc.DbeNpc
import net.minecraft.resources.ResourceLocation
import net.minecraft.world.level.Level
import net.neoforged.neoforge.capabilities.ItemCapability

object AnimationCapabilities {

    @JvmStatic
    val ITEM_ANIMATABLE: ItemCapability<AnimationItemAnimatable, Level> = ItemCapability.create(
        ResourceLocation.fromNamespaceAndPath(DbeNpc.REGISTER.modId, "item_animatable"),
        AnimationItemAnimatable::class.java,
        Level::class.java
    )

    /**
     * Does nothing itself; calling it forces the object's initialisation, so the capability gets
     * created.
     */
    @JvmStatic
    fun register() = Unit
}
