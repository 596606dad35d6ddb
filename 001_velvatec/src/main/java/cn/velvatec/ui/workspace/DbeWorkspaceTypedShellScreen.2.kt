package cn.velvatec.ui.workspace

import net.minecraft.client.Minecraft
import net.minecraft.world.phys.EntityHitResult

/**
 * Returns -1 when the crosshair is on a block, on nothing, or when no hit result exists yet.
 */
internal fun Minecraft.crosshairPickEntityId(): Int =
    (hitResult as? EntityHitResult)?.entity?.id ?: -1
