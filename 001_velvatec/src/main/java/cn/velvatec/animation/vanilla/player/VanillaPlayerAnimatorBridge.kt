/*
 * Reports whether the playeranimator mod is loaded and whether an entity's current animation from
 * it is active.
 */
package cn.velvatec.animation.vanilla.player

import dev.kosmx.playerAnim.impl.IAnimatedPlayer
import net.minecraft.world.entity.Entity
import net.neoforged.fml.ModList

internal object VanillaPlayerAnimatorBridge {
	fun isLoaded(): Boolean = ModList.get().isLoaded("playeranimator")

	fun isAnimActive(player: Entity): Boolean {
		// When the mod is absent this returns false before the cast. Entities without an animation
		// also give false.
		if (!isLoaded()) return false
		return (player as? IAnimatedPlayer)?.playerAnimator_getAnimation()?.isActive == true
	}
}
