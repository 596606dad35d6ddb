package cn.velvatec.animation.camera.event

import net.minecraft.client.player.AbstractClientPlayer
import net.neoforged.bus.api.Event

/**
 * Posted before [player]'s first-person arms are drawn with its animation; [isActive] says whether
 * the animated arms are drawn, and listeners may change it.
 */
class CameraFirstPersonAnimationRenderEvent(
    val player: AbstractClientPlayer,
    var isActive: Boolean,
) : Event()
