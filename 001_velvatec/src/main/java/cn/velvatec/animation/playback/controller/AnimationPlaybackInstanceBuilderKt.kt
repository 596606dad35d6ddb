/*
 * Builds an AnimationPlaybackInstance for a holder from either an animation name or a ready
 * AnimationIndex. The name overload resolves the name against the holder's model index and
 * delegates to the index overload, which constructs the instance, applies the provider and turns
 * any exception into null.
 */
@file:JvmName("AnimationPlaybackInstanceBuilderKt")

package cn.velvatec.animation.playback.controller

import cn.velvatec.DbeCore
import cn.velvatec.animation.AnimationAnimatable
import cn.velvatec.animation.asset.AnimationIndex

/**
 * Requires the holder's model and its index to be non-null, because the !! throws here, before the
 * index overload's try is reached.
 */
fun animInstance(
    holder: AnimationAnimatable<*>,
    name: String,
    logger: Boolean = true,
    provider: AnimationPlaybackInstance.() -> Unit = {},
): AnimationPlaybackInstance? = animInstance(
    holder, AnimationIndex(holder.modelController.model?.index!!, name), logger, provider
)

/**
 * 根据具体索引创建动画实例
 *
 * - [provider] 在实例构造完成后对其进行配置注入.
 * - 构造或配置失败时返回 null, [logger] 为 true 时记录错误信息.
 */
fun animInstance(
    holder: AnimationAnimatable<*>,
    index: AnimationIndex,
    logger: Boolean = true,
    provider: AnimationPlaybackInstance.() -> Unit = {},
): AnimationPlaybackInstance? {
    return try {
        val instance = AnimationPlaybackInstance(holder, index)
        provider.invoke(instance)

        instance
    } catch (e: Exception) {
        // Only the exception message is logged; null is returned whether or not logging is
        // enabled.
        if (logger) DbeCore.logger("动画").error(e.message)
        null
    }
}
