/*
 * Posts a first-person arm animation render event for this player to the NeoForge bus and returns
 * the posted event.
 */
package cn.velvatec.animation.vanilla.player

import cn.velvatec.animation.camera.event.CameraFirstPersonAnimationRenderEvent
import cn.velvatec.animation.camera.integration.CameraFirstPersonModelBridge
import cn.velvatec.animation.camera.integration.CameraRealCameraBridge
import net.minecraft.client.Minecraft
import net.minecraft.client.player.AbstractClientPlayer
import net.neoforged.neoforge.common.NeoForge

internal fun AbstractClientPlayer.postFirstPersonArmAnimationRenderEvent(): CameraFirstPersonAnimationRenderEvent {
	val isInFirstPerson =
		Minecraft.getInstance().options.cameraType.isFirstPerson
	val isMainCamera = Minecraft.getInstance().cameraEntity == this
	return NeoForge.EVENT_BUS.post(
		CameraFirstPersonAnimationRenderEvent(
			player = this,
			isActive = isInFirstPerson && isMainCamera &&
				!CameraRealCameraBridge.isActive &&
				!CameraFirstPersonModelBridge.isActive,
		),
	)
}
