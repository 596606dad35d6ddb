package cn.velvatec.effect.visual.trail

import org.joml.Vector3f
import java.awt.Color

/** One cross-section of a ribbon trail, from [start] to [end], living [TrailInfo.lifeTime] ticks. */
class TrailPoint(val start: Vector3f, val end: Vector3f, val info: TrailInfo) {
    var lifeTime: Int = info.lifeTime
        private set

    val isExpired: Boolean get() = lifeTime <= 0

    fun tick() {
        lifeTime--
    }

    fun getColor(partialTicks: Float): Color = trailColor(info, lifeTime, partialTicks)
}
