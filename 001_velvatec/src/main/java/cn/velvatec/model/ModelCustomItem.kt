package cn.velvatec.model

import cn.velvatec.animation.AnimationItemAnimatable
import cn.velvatec.animation.registry.AnimationDataComponents
import net.minecraft.world.item.ItemDisplayContext
import net.minecraft.world.item.ItemStack
import net.minecraft.world.level.Level
import org.joml.Vector3f
import java.awt.Color

/**
 * An item drawn with an animated model by ModelItemRenderer. By default the model for a display
 * context is the one the stack carries in its custom item model component, drawn untransformed
 * and untinted.
 */
interface ModelCustomItem {
    /** The animatable to draw for [stack] in [context]; null draws nothing. */
    fun getRenderInstance(stack: ItemStack, level: Level, context: ItemDisplayContext): AnimationItemAnimatable? =
        stack.get(AnimationDataComponents.CUSTOM_ITEM_MODEL.get())?.get(context)

    /**
     * Overrides get the same stack, level and context as the render instance lookup. The default
     * moves nothing.
     */
    fun getRenderOffset(stack: ItemStack, level: Level, context: ItemDisplayContext): Vector3f = Vector3f()

    /** Euler angles in radians, applied Z, then Y, then X. */
    fun getRenderRotation(stack: ItemStack, level: Level, context: ItemDisplayContext): Vector3f = Vector3f()

    /**
     * These are per-axis factors. The default of 1 keeps the model's size, and 0 on an axis would
     * flatten it.
     */
    fun getRenderScale(stack: ItemStack, level: Level, context: ItemDisplayContext): Vector3f = Vector3f(1f, 1f, 1f)

    /**
     * White leaves the model's texture colours as they are.
     */
    fun getColor(stack: ItemStack, level: Level, context: ItemDisplayContext): Color = Color.WHITE
}
