package cn.velvatec.ui.animation_editor

import cn.velvatec.model.ModelDefaultHumanoid
import cn.velvatec.model.ModelIndex
import net.minecraft.network.chat.Component

/**
 * The name the editor shows for a model: the animated player and the generic humanoid by their
 * translated names, any other model by the last segment of its path.
 */
internal val ModelIndex.displayName: String
    get() = when {
        ModelDefaultHumanoid.isAnimatedPlayer(this) -> Component.translatable("screen.dbe_npc.workspace.player.model.animated_vanilla").string
        ModelDefaultHumanoid.isGenericHumanoid(this) -> Component.translatable("screen.dbe_npc.model.generic_humanoid").string
        else -> location.path.substringAfterLast('/')
    }
