package cn.velvatec.animation.camera.client

/**
 * 一个渲染帧中的帧键、游戏刻、游戏刻偏移与帧时间。
 *
 * [key] 用于区分渲染更新；同一渲染帧内的重复调用共享该值。
 */
data class CameraRenderFrame(
    val key: Long,
    val tick: Long,
    val partialTick: Float,
    val frameTime: Double,
)
