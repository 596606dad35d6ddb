package cn.velvatec.effect.visual.trail

import net.minecraft.resources.ResourceLocation
import java.awt.Color

/** How a trail looks: its texture, how many ticks each point lives, and its colour when new. */
data class TrailInfo(
    val textureLocation: ResourceLocation,
    val lifeTime: Int,
    val color: Color,
)

/** The colour of a point with [lifeTime] of [info]'s ticks left, fading out as it ages. */
internal fun trailColor(info: TrailInfo, lifeTime: Int, partialTicks: Float): Color {
    val total = info.lifeTime.coerceAtLeast(1).toFloat()
    val remaining = ((lifeTime - partialTicks) / total).coerceIn(0f, 1f)
    return Color(info.color.red, info.color.green, info.color.blue, (info.color.alpha * remaining).toInt().coerceIn(0, 255))
}
