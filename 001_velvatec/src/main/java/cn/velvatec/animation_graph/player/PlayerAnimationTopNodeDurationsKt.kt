/*
 * Collection is on only when the context's inner animatable is a Player; a null context or
 * animatable gives false.
 */
@file:JvmName("PlayerAnimationTopNodeDurationsKt")

package cn.velvatec.animation_graph.player

import cn.velvatec.animation_graph.execution.GraphContext

import net.minecraft.world.entity.player.Player

@Suppress("DEPRECATION")
internal fun shouldCollectPlayerAnimationNodeDurations(context: GraphContext?): Boolean =
    context?.animatable?.animatable is Player
