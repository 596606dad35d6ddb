package cn.velvatec.animation

import net.minecraft.world.item.ItemStack

/** 物品专用动画接口: an item stack drawn with an animated model. */
interface AnimationItemAnimatable : AnimationAnimatable<ItemStack>
